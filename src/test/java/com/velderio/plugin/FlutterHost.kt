/*
 * Drives the plugin the way the Flutter engine would, inside a Robolectric activity. Construction
 * attaches a new plugin to the engine and then the activity, with this object as both messenger
 * and view registry. The messenger side keeps the plugin's one call handler and prints outgoing
 * calls. run turns each text line into a Dart call, a platform view, a tap or a pause, then drains
 * the main looper.
 */
package com.velderio.plugin

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.platform.PlatformViewRegistry
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Plays Flutter's part for the example and the tests, and no more: the engine that creates and
 * attaches the plugin and makes its platform views, the Dart side of its channel, and the user
 * who taps. Every reply and every on_js_event goes to [out].
 */
class FlutterHost(private val out: (String) -> Unit) : BinaryMessenger, PlatformViewRegistry {
    /**
     * setup() carries the activity through to visible, so its views are shown and taps can find
     * them.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var handler: MethodChannel.MethodCallHandler? = null
    private val factories = HashMap<String, PlatformViewFactory>()
    private var nextViewId = 0

    init {
        val plugin = VelderioAdPlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, this, this))
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
    }

    override fun send(channel: String, message: Any?) {
        val call = message as MethodCall
        out("${call.method} ${call.arguments}")
    }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        this.handler = handler
    }

    override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory) =
        factories.put(viewTypeId, factory) == null

    /** Runs one input line: `METHOD {json args}`, `view {json creation params}`, `tap TEXT` or `wait MS`. */
    fun run(line: String) {
        val command = line.substringBefore(' ')
        // For "tap Native ad" this gives "tap" and "Native ad"; for a bare "destroy" the rest is
        // empty, so args are null.
        val rest = line.substringAfter(' ', "").trim()
        when (command) {
            "view" -> activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(
                factories.getValue(VelderioAdPlugin.NATIVE_AD_VIEW_TYPE).create(activity, nextViewId++, args(rest)).getView())
            "tap" -> (find(activity.window.decorView, rest) ?: error("no shown view says \"$rest\"")).performClick()
            "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest.toLong()))
            else -> handler!!.onMethodCall(MethodCall(command, args(rest)), object : MethodChannel.Result {
                override fun success(result: Any?) = out("$command -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    out("$command -> error $errorCode: $errorMessage")
                override fun notImplemented() = out("$command -> not implemented")
            })
        }
        // Idling runs whatever the command posted to the main thread, so its events print before
        // the next line runs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A JSON null becomes a Kotlin null; an empty string gives no arguments at all.
     */
    private fun args(json: String): Map<String, Any?>? = if (json.isEmpty()) null else JSONObject(json).let { o ->
        o.keys().asSequence().associateWith { key -> o.get(key).takeUnless { it == JSONObject.NULL } }
    }

    /**
     * Searches depth-first in child order and returns the first shown TextView, buttons included,
     * whose text matches exactly; a hidden group hides its whole subtree.
     */
    private fun find(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }
}
