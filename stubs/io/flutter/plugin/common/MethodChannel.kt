// Stand-in for Flutter's engine (not served by any registry here): the called members of its
// channel types, under the real package and names. No binary codec: calls, replies and events
// are handed to the messenger as they are.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /**
     * A non-map argument gives null in this stub, unlike Flutter, whose MethodCall also reads a
     * JSONObject and throws ClassCastException for other types.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

/** Carries channel traffic between the platform side and Dart (played by the host). */
interface BinaryMessenger {
    fun send(channel: String, message: Any?)
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}

interface MessageCodec<T>

class StandardMessageCodec : MessageCodec<Any?> {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, MethodCall(method, arguments))

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)
}
