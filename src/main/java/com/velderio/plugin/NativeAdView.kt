/*
 * Shows a native ad inside a Flutter platform view. The factory turns the creation arguments into
 * a map, and each view hands its FrameLayout to VelderioAdManager for loading. Loading happens
 * only if an activity is attached at creation; otherwise the view stays empty.
 */
package com.velderio.plugin

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * 信息流广告 PlatformView：FrameLayout 即广告容器
 * 创建参数：viewId, adId, width, height（Flutter 逻辑尺寸）
 */
class NativeAdView(context: Context, params: Map<*, *>) : PlatformView {
    private val container = FrameLayout(context)

    init {
        VelderioAdManager.activity?.let {
            // A missing viewId becomes an empty string, and a missing or non-numeric width or
            // height becomes 0.
            VelderioAdManager.loadNativeAdIntoView(it, params["viewId"]?.toString() ?: "", params["adId"] as String?,
                container, (params["width"] as? Number)?.toInt() ?: 0, (params["height"] as? Number)?.toInt() ?: 0)
        }
    }

    override fun getView(): View = container

    override fun dispose() {
        container.removeAllViews()
    }
}

class NativeAdViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        NativeAdView(context, args as? Map<*, *> ?: emptyMap<String, Any>())
}
