/*
 * Checks the plugin end to end through FlutterHost: each test feeds command lines and compares the
 * replies and on_js_event lines they print. Because the manager's state outlives a test, start
 * resets its initialised flag before making a new host. run clears the captured output first, so
 * each assertion sees only its own lines.
 */
package com.velderio.plugin

import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VelderioAdPluginTest {
    private val out = ArrayList<String>()
    private lateinit var flutter: FlutterHost

    @Before
    fun start() {
        // The manager is an object that outlives a test: each test starts with the SDK not initialised.
        VelderioAdManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        flutter = FlutterHost { out += it }
    }

    private fun run(vararg lines: String): List<String> {
        out.clear()
        lines.forEach(flutter::run)
        return out.toList()
    }

    private fun init() = run("""initSdk {"appKey": "k", "appSecret": "s"}""")

    @Test
    fun initSdkOnceThenLogin() {
        // A blank appKey is refused; once initialised, a later initSdk answers true even with
        // empty keys.
        assertEquals(listOf("initSdk -> {status=false, message=init failed: appKey and appSecret are required}"),
            run("""initSdk {"appKey": " ", "appSecret": "s"}"""))
        assertEquals(listOf("initSdk -> {status=true}"), init())
        assertEquals(listOf("initSdk -> {status=true}"), run("""initSdk {"appKey": "", "appSecret": ""}"""))
        assertEquals(listOf("login -> {status=true, uid=u1}", "login -> {status=false, message=userId is blank}"),
            run("""login {"userId": "u1"}""", "login {}"))
        assertEquals(listOf("destroy -> not implemented"), run("destroy"))
        // Clearing the manager's activity acts as a detach, so ad loads answer NO_ACTIVITY.
        VelderioAdManager.activity = null
        assertEquals(listOf("loadSplashAd -> error NO_ACTIVITY: no activity is attached"), run("""loadSplashAd {"adId": "a1"}"""))
    }

    @Test
    fun splashShowsThenClosesOrFails() {
        init()
        val root = flutter.activity.window.decorView as ViewGroup
        val children = root.childCount
        // A splash goes into the decor view and its close button removes it, so the child count
        // returns to its start.
        assertEquals(listOf("loadSplashAd -> true", "on_js_event {type=splashAd, viewId=s1, action=onAdShow}",
            "on_js_event {type=splashAd, viewId=s1, action=onAdClose}"),
            run("""loadSplashAd {"viewId": "s1", "adId": "a1"}""", "tap close"))
        assertEquals(children, root.childCount)
        // The open dialog checks that a failed splash, given 200 ms to finish, leaves that other
        // window attached.
        val dialog = android.app.Dialog(flutter.activity).apply { show() }
        assertEquals(listOf("loadSplashAd -> true",
            "on_js_event {type=splashAd, viewId=s2, action=onError, code=1002, message=adId is blank}"),
            run("""loadSplashAd {"viewId": "s2"}""", "wait 200"))
        assertEquals(children, root.childCount)
        assertEquals(true, dialog.window!!.decorView.isAttachedToWindow)
    }

    @Test
    fun nativeViewShowsAtDensityAndClicksOrFails() {
        init()
        // At density 2, a 160 by 50 view is laid out at 320 by 100 pixels, as asserted below.
        flutter.activity.resources.displayMetrics.density = 2f
        assertEquals(listOf("on_js_event {type=nativeAdView, viewId=n1, action=onAdShow}",
            "on_js_event {type=nativeAdView, viewId=n1, action=onAdClick}"),
            run("""view {"viewId": "n1", "adId": "a1", "width": 160, "height": 50}""", "tap Native ad"))
        // The first child of content is the view's container, and its first child is the ad box.
        val ad = flutter.activity.findViewById<ViewGroup>(android.R.id.content)!!.let { (it.getChildAt(0) as ViewGroup).getChildAt(0) }
        assertEquals(320 to 100, ad.layoutParams.width to ad.layoutParams.height)
        assertEquals(listOf("on_js_event {type=nativeAdView, viewId=n2, action=onError, code=1002, message=adId is blank}"),
            run("""view {"viewId": "n2"}"""))
    }

    @Test
    fun rewardRunsToCloseOrIsRefused() {
        init()
        // A refused reward ad reports no code, unlike the other ad types.
        assertEquals(listOf("loadRewardAd -> true", "on_js_event {type=rewardAd, viewId=r0, action=onError, message=adId is blank}"),
            run("""loadRewardAd {"viewId": "r0"}"""))
        assertEquals(listOf("onAdLoad", "onVideoCompleted", "onReward", "onAdClose"),
            actions(run("""loadRewardAd {"viewId": "r1", "adId": "a1"}""", "tap close")))
    }

    @Test
    fun fullScreenAndInterstitial() {
        init()
        assertEquals(listOf("onAdShow", "onAdClick", "onAdClose"),
            actions(run("""loadFullScreenVideoAd {"viewId": "f1", "adId": "a1"}""", "tap Full-screen video ad", "tap close")))
        // Index 1 is the event after the "-> true" reply; an empty adId is refused like a missing
        // one.
        val error = run("""loadInterstitialAd {"viewId": "i1", "adId": ""}""")[1]
        listOf("type=interstitialAd", "viewId=i1", "action=onError", "code=1002", "message=adId is blank")
            .forEach { assert(error.contains(it)) { error } }
    }

    /**
     * Lines without an action, such as the replies, are dropped.
     */
    private fun actions(lines: List<String>) = lines.mapNotNull { Regex("action=(\\w+)").find(it)?.groupValues?.get(1) }
}
