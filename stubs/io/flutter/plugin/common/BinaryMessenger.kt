// Stand-in for the Flutter engine's BinaryMessenger, which no registry here serves. No bytes cross
// it: each channel is routed by name to the handler that its MethodChannel or EventChannel set, and
// the Dart side's part is played through invokeMethod, listen and cancel.
package io.flutter.plugin.common

class BinaryMessenger {
    private val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    internal fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    internal fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    /** A call from Dart; a channel with no handler answers notImplemented, as the engine does. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel]
        // The handler runs at once on the caller's thread, whereas Flutter's engine delivers Dart
        // calls on the platform thread.
        if (handler == null) result.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** Dart starts listening to an event channel; false when the channel has no handler. */
    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink): Boolean =
        streamHandlers[channel]?.onListen(arguments, events) != null

    /** Dart stops listening; false when the channel has no handler. */
    fun cancel(channel: String, arguments: Any?): Boolean =
        streamHandlers[channel]?.onCancel(arguments) != null
}
