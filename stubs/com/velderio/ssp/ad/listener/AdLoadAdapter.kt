// Stand-in for the ad SDK (an ad service, not rebuilt): its ad callbacks, empty by default.
package com.velderio.ssp.ad.listener

import com.velderio.ssp.ad.bean.SSPAd

open class AdLoadAdapter {
    open fun onAdLoad(ad: SSPAd?) {}
    open fun onAdShow(ad: SSPAd?) {}
    open fun onAdClick(ad: SSPAd?) {}
    open fun onAdDismiss(ad: SSPAd?) {}
    open fun onError(code: Int, msg: String?) {}
}

open class RewardVideoAdAdapter {
    open fun loadRewardAdFail(msg: String?) {}
    open fun loadRewardVideoFail(code: Int, p1: Int) {}
    open fun loadRewardAdSuc(ad: SSPAd?) {}
    open fun rewardVideoClosed() {}
    open fun onReward(msg: Int) {}
    open fun playRewardVideoCompleted(p0: Int) {}
}
