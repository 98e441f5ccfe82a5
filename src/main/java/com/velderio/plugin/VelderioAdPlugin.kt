/*
 * Connects the Dart side to VelderioAdManager. Attaching to the engine opens the channel, stores
 * it on the manager and registers the native ad view factory, while the activity callbacks keep
 * the manager's activity current. Each Dart call is routed by method name: initSdk and login hand
 * the reply to the manager, and the four ad loads share loadAd, which needs an attached activity.
 */
package com.velderio.plugin

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter 插件入口：Dart 的方法调用交给 VelderioAdManager 中同名的函数
 */
class VelderioAdPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        // Dart's calls and the manager share this one channel; onDetachedFromEngine unsets its
        // handler and clears it.
        VelderioAdManager.channel = MethodChannel(binding.binaryMessenger, CHANNEL).also { it.setMethodCallHandler(this) }
        binding.platformViewRegistry.registerViewFactory(NATIVE_AD_VIEW_TYPE, NativeAdViewFactory())
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        VelderioAdManager.channel?.setMethodCallHandler(null)
        VelderioAdManager.channel = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        VelderioAdManager.activity = binding.activity
    }

    /**
     * Across a configuration change the activity is null until reattachment, so ad loads in
     * between answer NO_ACTIVITY.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        VelderioAdManager.activity = null
    }

    /**
     * Missing arguments default to empty strings or false, and unknown methods answer
     * notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initSdk" -> VelderioAdManager.initSdk(context, call.argument("appKey") ?: "",
                call.argument("appSecret") ?: "", call.argument("isDebug") ?: false, result)
            "login" -> VelderioAdManager.login(call.argument("userId") ?: "", result)
            "loadSplashAd" -> loadAd(call, result, VelderioAdManager::loadSplashAd)
            "loadRewardAd" -> loadAd(call, result, VelderioAdManager::loadRewardAd)
            "loadFullScreenVideoAd" -> loadAd(call, result, VelderioAdManager::loadFullScreenVideoAd)
            "loadInterstitialAd" -> loadAd(call, result, VelderioAdManager::loadInterstitialAd)
            else -> result.notImplemented()
        }
    }

    /**
     * The reply is true as soon as load returns, even for a blank adId. In the tests, loadSplashAd
     * without an adId answers true, and the failure arrives later as an on_js_event.
     */
    private fun loadAd(call: MethodCall, result: MethodChannel.Result, load: (Activity, String, String) -> Unit) {
        val activity = VelderioAdManager.activity
            ?: return result.error("NO_ACTIVITY", "no activity is attached", null)
        load(activity, call.argument("viewId") ?: "", call.argument("adId") ?: "")
        result.success(true)
    }

    companion object {
        const val CHANNEL = "velderio_ad"
        const val NATIVE_AD_VIEW_TYPE = "velderio_native_ad_view"
    }
}
