// Stand-in for Flutter's engine (not served by any registry here): the activity callbacks the
// engine makes, under the real package and names.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * Unlike Flutter's interface of the same name, this class only holds the activity.
 */
class ActivityPluginBinding(val activity: Activity)
