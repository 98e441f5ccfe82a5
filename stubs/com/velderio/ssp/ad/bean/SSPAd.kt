// Stand-in for the ad SDK (an ad service, not rebuilt): one loaded ad.
package com.velderio.ssp.ad.bean

class SSPAd(val adId: String)
