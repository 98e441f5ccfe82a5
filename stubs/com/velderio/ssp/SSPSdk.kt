// Stand-in for the ad and sign-in SDK (an ad service, not rebuilt). It keeps the app key, signs a
// user in by id, and for each load shows a plain ad view with a word on it, reporting through
// the SDK's callbacks: a tap on the word is a click, a tap on "close" removes it.
package com.velderio.ssp

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.velderio.ssp.ad.bean.SSPAd
import com.velderio.ssp.ad.listener.AdLoadAdapter
import com.velderio.ssp.ad.listener.RewardVideoAdAdapter
import com.velderio.ssp.base.listener.LoginCallback

object SSPSdk {
    const val ERROR_NOT_INITIALIZED = 1001
    const val ERROR_NO_AD_ID = 1002

    private var appKey: String? = null

    /** Keeps the app key; refuses a blank key or secret. */
    fun init(context: Context, appKey: String, appSecret: String, isDebug: Boolean): Boolean {
        if (appKey.isBlank() || appSecret.isBlank()) return false
        this.appKey = appKey
        return true
    }

    fun login(userId: String, callback: LoginCallback) = when {
        appKey == null -> callback.fail("sdk not initialized")
        userId.isBlank() -> callback.fail("userId is blank")
        else -> callback.suc(userId)
    }

    fun loadSplash(adId: String, container: ViewGroup, listener: AdLoadAdapter) =
        load(adId, container, "Splash ad", true, listener)

    fun loadNative(adId: String?, container: ViewGroup, width: Int, height: Int, listener: AdLoadAdapter) =
        load(adId, container, "Native ad", false, listener, width, height)

    fun loadFullScreenVideo(activity: Activity, adId: String, listener: AdLoadAdapter) =
        load(adId, root(activity), "Full-screen video ad", true, listener)

    fun loadInterstitial(activity: Activity, adId: String, listener: AdLoadAdapter) =
        load(adId, root(activity), "Interstitial ad", true, listener)

    fun loadReward(activity: Activity, adId: String, listener: RewardVideoAdAdapter) {
        refusal(adId)?.let { return listener.loadRewardAdFail(it.second) }
        listener.loadRewardAdSuc(SSPAd(adId))
        show(root(activity), "Reward video ad", MATCH_PARENT, MATCH_PARENT, null) {
            listener.playRewardVideoCompleted(0)
            listener.onReward(1)
            listener.rewardVideoClosed()
        }
    }

    private fun root(activity: Activity) = activity.window.decorView as ViewGroup

    private fun refusal(adId: String?) = when {
        appKey == null -> ERROR_NOT_INITIALIZED to "sdk not initialized"
        adId.isNullOrBlank() -> ERROR_NO_AD_ID to "adId is blank"
        else -> null
    }

    private fun load(
        adId: String?, container: ViewGroup, word: String, closable: Boolean, listener: AdLoadAdapter,
        width: Int = MATCH_PARENT, height: Int = MATCH_PARENT
    ) {
        refusal(adId)?.let { return listener.onError(it.first, it.second) }
        val ad = SSPAd(adId!!)
        listener.onAdLoad(ad)
        show(container, word, width, height, { listener.onAdClick(ad) },
            if (closable) { { listener.onAdDismiss(ad) } } else null)
        listener.onAdShow(ad)
    }

    private fun show(parent: ViewGroup, word: String, width: Int, height: Int, onClick: (() -> Unit)?, onClose: (() -> Unit)?) {
        val box = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }
        box.addView(TextView(parent.context).apply {
            text = word
            setTextColor(Color.BLACK)
            onClick?.let { click -> setOnClickListener { click() } }
        })
        if (onClose != null) box.addView(Button(parent.context).apply {
            text = "close"
            setOnClickListener { parent.removeView(box); onClose() }
        })
        parent.addView(box, width, height)
    }
}
