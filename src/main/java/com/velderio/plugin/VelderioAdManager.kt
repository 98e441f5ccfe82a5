/*
 * Connects a Flutter method channel to the SSP ad SDK on Android. Each load call starts an SDK
 * request with its own listener object, and that listener turns SDK callbacks into maps with
 * "type", "viewId" and "action" keys. sendCallback posts each map to the main thread and delivers
 * it as an "on_js_event" call. initSdk's outcome is kept in isInitialized, and login answers its
 * pending Result through LoginListener. The splash path does the most: it lays a full-window
 * FrameLayout over the decor view, races a 5-second timeout against SDK callbacks through a shared
 * flag, and after an error detaches windows attached since the load began.
 */
package com.velderio.plugin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.velderio.ssp.SSPSdk
import com.velderio.ssp.ad.bean.SSPAd
import com.velderio.ssp.ad.listener.AdLoadAdapter
import com.velderio.ssp.ad.listener.RewardVideoAdAdapter
import com.velderio.ssp.base.listener.LoginCallback
import io.flutter.plugin.common.MethodChannel
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import npdcc0.DtcLoader
import npdcc0.hidden.Hidden0

/**
 * 广告插件 - Android 平台实现
 * 开屏 / 信息流 / 插屏 / 激励视频 / 全屏视频
 */
object VelderioAdManager {

    // 注册本地方法
    init {
        // Registration for the code protector; every function below has its body in Kotlin, so
        // none of them waits on it.
        DtcLoader.registerNativesForClass(1, VelderioAdManager::class.java)
        Hidden0.special_clinit_1_30(VelderioAdManager::class.java)
    }

    /**
     * Set only from SSPSdk.init's return value. Once it is true, later initSdk calls skip the SDK
     * and report success; a false result lets the next call try init again.
     */
    private var isInitialized: Boolean = false

    /**
     * Read when each posted event runs, not when it is queued; if it is null at that moment,
     * invokeMethod is skipped and the event is lost.
     */
    var channel: MethodChannel? = null
    /**
     * Shared by sendCallback, LoginListener and the splash timeout. Channel traffic and the
     * timeout therefore all run on the main looper, in the order they were posted.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    // ──────────────────────────────────────────────────────
    // sendCallback：通过 MethodChannel 向 Flutter 发送事件
    //   统一在此处 post 到主线程
    // ──────────────────────────────────────────────────────
    private fun sendCallback(data: Map<String, Any>) {
        // Flutter platform-channel calls must be made on the main thread. Posting here lets
        // listeners call this from any thread; the copy keeps the payload as it is now, though
        // the caller may reuse its map.
        val payload = LinkedHashMap(data)
        mainHandler.post {
            // Every ad type uses this one method name, so the Dart side tells events apart only by
            // the "type" and "viewId" entries in the payload.
            channel?.invokeMethod("on_js_event", payload)
        }
    }

    var activity: Activity? = null

    // ──────────────────────────────────────────────────────
    // initSdk：初始化广告 SDK
    // ──────────────────────────────────────────────────────
    fun initSdk(
        context: Context,
        appKey: String,
        appSecret: String,
        isDebug: Boolean,
        result: MethodChannel.Result
    ) {
        // SSPSdk.init runs only while the flag is false. Its Boolean decides both the stored flag
        // and the reply: if the first call returns false, Dart gets status false and the next call
        // retries.
        if (!isInitialized) isInitialized = SSPSdk.init(context, appKey, appSecret, isDebug)
        // The reply is sent at once on the calling thread, not through sendCallback. It is always
        // success(...), so a failed init reaches Dart as a map with status false rather than as a
        // channel error.
        result.success(
            if (isInitialized) mapOf("status" to true)
            else mapOf("status" to false, "message" to "init failed: appKey and appSecret are required")
        )
    }

    // ──────────────────────────────────────────────────────
    // login：用户登录
    // ──────────────────────────────────────────────────────
    fun login(userId: String, result: MethodChannel.Result) {
        // The Result is held by LoginListener until the SDK calls suc or fail. Both answer with
        // success(...), so a failed login arrives as status false with the SDK's message.
        SSPSdk.login(userId, LoginListener(result))
    }

    // ──────────────────────────────────────────────────────
    // loadRewardAd：激励视频
    // ──────────────────────────────────────────────────────
    fun loadRewardAd(activity: Activity, viewId: String, adId: String) {
        // Each reward callback builds a fresh map from viewId, so no payload state is shared
        // between reward events.
        SSPSdk.loadReward(activity, adId, RewardAdListener(viewId))
    }

    // ──────────────────────────────────────────────────────
    // loadFullScreenVideoAd：全屏视频
    // ──────────────────────────────────────────────────────
    fun loadFullScreenVideoAd(activity: Activity, viewId: String, adId: String) {
        // This map belongs to the listener for the whole ad's life. "type" and "viewId" stay
        // fixed, while each callback overwrites "action" before sending.
        val map = hashMapOf<String, Any>("type" to "fullScreenVideoAd", "viewId" to viewId)
        SSPSdk.loadFullScreenVideo(activity, adId, FullScreenVideoAdListener(map))
    }

    // ──────────────────────────────────────────────────────
    // loadSplashAd：开屏广告
    // ──────────────────────────────────────────────────────
    fun loadSplashAd(activity: Activity, viewId: String, adId: String) {
        // The overlay is attached to the decor view so it covers the whole window, Flutter's view
        // included. It is added before loadSplash so the SDK has a container to render into.
        val root = activity.window.decorView as ViewGroup
        val adLayout = FrameLayout(activity)
        root.addView(adLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Shared by the timeout runnable and SplashAdListener. Once the listener sets it, the
        // timeout finds it true and does nothing.
        val isHandled = Ref.BooleanRef()
        val timeoutRunnable = Runnable {
            if (!isHandled.element) {
                isHandled.element = true
                root.removeView(adLayout)
                sendCallback(mapOf(
                    "type" to "splashAd",
                    "viewId" to viewId,
                    "action" to "onError",
                    "message" to "splash ad timeout"
                ))
            }
        }
        // The timeout is armed before loadSplash, so a load that never calls back still loses its
        // overlay. For example, with no callback within 5000 ms the layout is removed and Dart
        // gets onError with "splash ad timeout". onAdLoad, onAdShow, onAdDismiss and onError each
        // cancel it.
        mainHandler.postDelayed(timeoutRunnable, SPLASH_TIMEOUT_MS)
        SSPSdk.loadSplash(adId, adLayout,
            SplashAdListener(isHandled, mainHandler, timeoutRunnable, viewId, root, adLayout, activity))
    }

    /**
     * Milliseconds, counted from just before the loadSplash call.
     */
    private const val SPLASH_TIMEOUT_MS = 5000L

    // ──────────────────────────────────────────────────────
    // loadNativeAdIntoView：信息流广告
    // ──────────────────────────────────────────────────────
    fun loadNativeAdIntoView(
        activity: Activity,
        viewId: String,
        adId: String?,
        container: ViewGroup,
        flutterWidth: Int,
        flutterHeight: Int
    ) {
        // Flutter passes logical pixels; multiplying by density and truncating gives physical
        // pixels. For example, 360 x 250 at density 2.75 becomes 990 x 687, since 687.5 is cut
        // down.
        val density = activity.resources.displayMetrics.density
        SSPSdk.loadNative(adId, container, (flutterWidth * density).toInt(), (flutterHeight * density).toInt(),
            NativeAdListener(container, viewId))
    }

    // ──────────────────────────────────────────────────────
    // loadInterstitialAd：插屏广告
    // ──────────────────────────────────────────────────────
    fun loadInterstitialAd(activity: Activity, viewId: String, adId: String) {
        // Same per-listener mutable map as the full-screen video path, with only the "type" value
        // differing.
        val map = hashMapOf<String, Any>("type" to "interstitialAd", "viewId" to viewId)
        SSPSdk.loadInterstitial(activity, adId, InterstitialAdListener(map))
    }

    // ──────────────────────────────────────────────────────
    // 回调处理器
    // ──────────────────────────────────────────────────────

    private class LoginListener(val result: MethodChannel.Result) : LoginCallback {
        /**
         * MethodChannel.Result must be answered on the main thread, so the reply is posted. "uid"
         * is whatever the SDK passes, null included.
         */
        override fun suc(userId: String?) {
            mainHandler.post {
                result.success(mapOf("status" to true, "uid" to userId))
            }
        }

        override fun fail(message: String?) {
            mainHandler.post {
                result.success(mapOf("status" to false, "message" to message))
            }
        }
    }

    /**
     * Both load-failure callbacks map to "onError". Only loadRewardVideoFail adds a numeric
     * "code", and its second Int is not passed on.
     */
    private class RewardAdListener(val viewId: String) : RewardVideoAdAdapter() {
        override fun loadRewardAdFail(msg: String?) {
            sendCallback(mapOf(
                "type" to "rewardAd",
                "viewId" to viewId,
                "action" to "onError",
                "message" to (msg ?: "load ad fail")
            ))
        }

        /**
         * Unlike loadRewardAdFail, the message here is fixed; the SDK supplies no text on this
         * path.
         */
        override fun loadRewardVideoFail(code: Int, p1: Int) {
            sendCallback(mapOf(
                "type" to "rewardAd",
                "viewId" to viewId,
                "action" to "onError",
                "code" to code,
                "message" to "load reward video fail"
            ))
        }

        override fun loadRewardAdSuc(ad: SSPAd?) {
            sendCallback(mapOf(
                "type" to "rewardAd",
                "viewId" to viewId,
                "action" to "onAdLoad"
            ))
        }

        override fun rewardVideoClosed() {
            sendCallback(mapOf(
                "type" to "rewardAd",
                "viewId" to viewId,
                "action" to "onAdClose"
            ))
        }

        /**
         * The SDK's Int argument is dropped; Flutter only learns that a reward was granted.
         */
        override fun onReward(msg: Int) {
            sendCallback(mapOf(
                "type" to "rewardAd",
                "viewId" to viewId,
                "action" to "onReward"
            ))
        }

        /**
         * Sent when playback finishes, which is separate from onAdClose sent by rewardVideoClosed.
         */
        override fun playRewardVideoCompleted(p0: Int) {
            sendCallback(mapOf(
                "type" to "rewardAd",
                "viewId" to viewId,
                "action" to "onVideoCompleted"
            ))
        }
    }

    /**
     * Each override calls super first and then sets "action" on the shared map. sendCallback takes
     * a snapshot, so events already queued keep the values they were sent with.
     */
    private class FullScreenVideoAdListener(val map: HashMap<String, Any>) : AdLoadAdapter() {
        override fun onAdShow(ad: SSPAd?) {
            super.onAdShow(ad)
            map["action"] = "onAdShow"
            sendCallback(map)
        }

        override fun onError(code: Int, msg: String?) {
            super.onError(code, msg)
            map["action"] = "onError"
            map["code"] = code
            map["message"] = msg ?: "unknown error"
            sendCallback(map)
        }

        override fun onAdDismiss(ad: SSPAd?) {
            super.onAdDismiss(ad)
            map["action"] = "onAdClose"
            sendCallback(map)
        }

        override fun onAdClick(ad: SSPAd?) {
            super.onAdClick(ad)
            map["action"] = "onAdClick"
            sendCallback(map)
        }
    }

    /**
     * Behaves the same as FullScreenVideoAdListener; only the "type" set in loadInterstitialAd
     * differs.
     */
    private class InterstitialAdListener(val map: HashMap<String, Any>) : AdLoadAdapter() {
        override fun onAdShow(ad: SSPAd?) {
            super.onAdShow(ad)
            map["action"] = "onAdShow"
            sendCallback(map)
        }

        override fun onError(code: Int, msg: String?) {
            super.onError(code, msg)
            map["action"] = "onError"
            map["code"] = code
            map["message"] = msg ?: "unknown error"
            sendCallback(map)
        }

        override fun onAdDismiss(ad: SSPAd?) {
            super.onAdDismiss(ad)
            map["action"] = "onAdClose"
            sendCallback(map)
        }

        override fun onAdClick(ad: SSPAd?) {
            super.onAdClick(ad)
            map["action"] = "onAdClick"
            sendCallback(map)
        }
    }

    /**
     * Holds everything needed to undo the splash overlay: the shared flag and timeout to cancel,
     * the root and layout to detach, and the activity whose windows are scanned after an error.
     */
    private class SplashAdListener(
        private val isHandled: Ref.BooleanRef,
        private val timeoutHandler: Handler,
        private val timeoutRunnable: Runnable,
        private val viewId: String,
        private val root: ViewGroup,
        private val adLayout: FrameLayout,
        private val activity: Activity
    ) : AdLoadAdapter() {

        // Windows already attached when the splash load starts (the app's dialogs, other
        // activities) are not the ad's; the cleanup in onError leaves them alone.
        private val windowsBefore: List<View> = try {
            // Reads the framework's list of attached window views through reflection, when the
            // listener is built just before loadSplash. Any failure yields an empty list, and then
            // the onError filter relies only on its decor-view and parent checks.
            val wmgClass = Class.forName("android.view.WindowManagerGlobal")
            val mViewsField = wmgClass.getDeclaredField("mViews")
            mViewsField.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            ArrayList(mViewsField.get(wmgClass.getDeclaredMethod("getInstance").invoke(null)) as ArrayList<View>)
        } catch (e: Exception) {
            emptyList()
        }

        /**
         * Marking the load handled here keeps the timeout from removing an ad that is already
         * visible.
         */
        override fun onAdShow(ad: SSPAd?) {
            super.onAdShow(ad)
            isHandled.element = true
            timeoutHandler.removeCallbacks(timeoutRunnable)
            Log.d("VelderioAd", "[开屏] onAdShow 广告展示")
            sendCallback(mapOf(
                "type" to "splashAd",
                "viewId" to viewId,
                "action" to "onAdShow"
            ))
        }

        override fun onAdClick(ad: SSPAd?) {
            super.onAdClick(ad)
            Log.d("VelderioAd", "[开屏] onAdClick 广告点击")
            sendCallback(mapOf(
                "type" to "splashAd",
                "viewId" to viewId,
                "action" to "onAdClick"
            ))
        }

        /**
         * The normal end of a splash. A removeView exception is only logged, so the onAdClose
         * event still reaches Flutter.
         */
        override fun onAdDismiss(ad: SSPAd?) {
            super.onAdDismiss(ad)
            isHandled.element = true
            timeoutHandler.removeCallbacks(timeoutRunnable)
            Log.d("VelderioAd", "[开屏] onAdDismiss 广告关闭")
            try {
                root.removeView(adLayout)
            } catch (e: Exception) {
                Log.e("VelderioAd", "[开屏] 移除容器失败: ${e.message}")
            }
            sendCallback(mapOf(
                "type" to "splashAd",
                "viewId" to viewId,
                "action" to "onAdClose"
            ))
        }

        /**
         * Only stops the timeout; no event is sent, so on success the first splash event Dart sees
         * is onAdShow.
         */
        override fun onAdLoad(ad: SSPAd?) {
            super.onAdLoad(ad)
            isHandled.element = true
            timeoutHandler.removeCallbacks(timeoutRunnable)
            Log.d("VelderioAd", "[开屏] onAdLoad 广告加载成功")
        }

        /**
         * The overlay is detached at once, a window scan follows 100 ms later on the decor view,
         * and the error event is sent without waiting for that scan.
         */
        override fun onError(code: Int, msg: String?) {
            super.onError(code, msg)
            isHandled.element = true
            timeoutHandler.removeCallbacks(timeoutRunnable)
            Log.e("VelderioAd", "[开屏] onError 广告错误: code=$code, msg=$msg")
            try {
                root.removeView(adLayout)
                Log.d("VelderioAd", "[开屏] 已移除广告容器")
            } catch (e: Exception) {
                Log.e("VelderioAd", "[开屏] 移除容器失败: ${e.message}")
            }
            // 清理残留 Window
            activity.window?.decorView?.postDelayed({
                // The whole scan sits inside one try, so a reflection failure at any step is
                // logged and the relayout below still runs.
                try {
                    val windowManager =
                        activity.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                    // The activity's own decor view is read through the window's field so it can
                    // be compared by identity and left attached.
                    val decorField = activity.window.javaClass.getDeclaredField("mDecor")
                    decorField.isAccessible = true
                    val activityDecorView: View? = decorField.get(activity.window) as? View

                    val wmgClass = Class.forName("android.view.WindowManagerGlobal")
                    val wmgInstance = wmgClass.getDeclaredMethod("getInstance").invoke(null)
                    val mViewsField = wmgClass.getDeclaredField("mViews")
                    mViewsField.isAccessible = true
                    @Suppress("UNCHECKED_CAST")
                    val views = mViewsField.get(wmgInstance) as? ArrayList<View>

                    views?.let {
                        // The loop runs over a copy because removeViewImmediate changes the
                        // framework list being read.
                        for (view in ArrayList(it)) {
                            // Only windows attached since the splash load started are removed,
                            // never this activity's own decor view. Views with no parent are
                            // skipped.
                            if (view != activityDecorView && view.parent != null && view !in windowsBefore) {
                                try {
                                    // Each removal is tried alone; a failure on one view is
                                    // swallowed and the loop moves on to the next.
                                    windowManager?.removeViewImmediate(view)
                                    Log.d("VelderioAd", "[开屏] (onError)已移除Window: ${view.javaClass.simpleName}")
                                } catch (e: Exception) { }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.w("VelderioAd", "[开屏] (onError)反射移除Window失败: ${e.message}")
                }
                try {
                    // Runs whether or not the scan succeeded, asking the activity window to lay
                    // out and redraw after windows were removed.
                    activity.window?.decorView?.requestLayout()
                    activity.window?.decorView?.postInvalidate()
                    Log.d("VelderioAd", "[开屏] (onError)已刷新主窗口布局")
                } catch (e: Exception) {
                    Log.e("VelderioAd", "[开屏] (onError)刷新窗口失败: ${e.message}")
                }
            }, 100)
            // Sent right away, before the delayed cleanup; a null message becomes "unknown error".
            sendCallback(mapOf(
                "type" to "splashAd",
                "viewId" to viewId,
                "action" to "onError",
                "code" to code,
                "message" to (msg ?: "unknown error")
            ))
        }
    }

    /**
     * 信息流广告回调
     */
    class NativeAdListener(
        private val container: ViewGroup,
        private val viewId: String
    ) : AdLoadAdapter() {

        /**
         * Only logs; Flutter learns of a native ad's success through onAdShow.
         */
        override fun onAdLoad(ad: SSPAd?) {
            super.onAdLoad(ad)
            Log.d("VelderioAd", "[信息流] onAdLoad 广告加载成功")
        }

        override fun onAdShow(ad: SSPAd?) {
            super.onAdShow(ad)
            Log.d("VelderioAd", "[信息流] onAdShow 广告展示")
            // The SDK was handed this container in loadNativeAdIntoView, so its first child is
            // taken as the ad view. An empty container skips the relayout, but onAdShow is still
            // sent.
            if (container.childCount > 0) {
                val adView = container.getChildAt(0)
                Log.d("VelderioAd", "[信息流] 广告View: ${adView.javaClass.simpleName}, " +
                        "初始尺寸=${adView.width}x${adView.height}")
                // 在下一帧请求广告 View 和容器重新布局
                adView.post {
                    adView.requestLayout()
                    container.requestLayout()
                    Log.d("VelderioAd", "[信息流] 已请求重新布局")
                }
            }
            sendCallback(mapOf(
                "type" to "nativeAdView",
                "viewId" to viewId,
                "action" to "onAdShow"
            ))
        }

        /**
         * The container is left as it is on error; only the event goes to Flutter, with "unknown
         * error" in place of a null message.
         */
        override fun onError(code: Int, msg: String?) {
            super.onError(code, msg)
            Log.e("VelderioAd", "[信息流] onError 广告错误: code=$code, msg=$msg")
            sendCallback(mapOf(
                "type" to "nativeAdView",
                "viewId" to viewId,
                "action" to "onError",
                "code" to code,
                "message" to (msg ?: "unknown error")
            ))
        }

        /**
         * Clicks are forwarded with no change to the container or layout.
         */
        override fun onAdClick(ad: SSPAd?) {
            super.onAdClick(ad)
            Log.d("VelderioAd", "[信息流] onAdClick 广告点击")
            sendCallback(mapOf(
                "type" to "nativeAdView",
                "viewId" to viewId,
                "action" to "onAdClick"
            ))
        }
    }
}
