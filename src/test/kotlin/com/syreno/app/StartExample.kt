/*
 * Runs a scripted session. The calls property holds ';'-separated calls, each a method name
 * followed by whitespace-separated key=value words, for example `connectToDevice
 * address=00:11:22:33:44:07`. Each call waits until replied, answering system dialogs as it goes.
 */
package com.syreno.app

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The start command of README.md, left out of the default test run: MainActivity launched as Android does, the
 * calls given in -Dcalls sent through the engine's messenger, each reply and event printed. The system's
 * permission and enable-Bluetooth requests are answered with allow, as a user tapping Allow would.
 */
class StartExample : BridgeTest() {
    @Test
    fun run() {
        messenger.listen(BluetoothParchisBridge.EVENT_CHANNEL, null) { println("  event: $it") }
        // Without the property, only isSupported runs; blank segments are skipped.
        for (line in System.getProperty("calls", "isSupported").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = line.split(Regex("\\s+"))
            // Every value stays a String. A word with no '=' maps to itself, so "roll" gives
            // "roll" to "roll".
            val arguments = words.drop(1).map { it.substringBefore('=') to it.substringAfter('=') }
            println("> $line")
            val reply = call(words[0], *arguments.toTypedArray())
            await {
                // Answering inside the wait catches dialogs that the call opens only after it
                // returns.
                allowSystemRequest()
                reply.done
            }
            // Prints notImplemented first, then an error code, otherwise the value.
            println("< " + (if (reply.notImplemented) "not implemented" else reply.code?.let { "error $it" } ?: reply.value))
        }
        controller.destroy()
        idle()
    }

    private fun allowSystemRequest() {
        // peek leaves the request queued, so the answer below still finds it.
        val request = shadowOf(activity).peekNextStartedActivityForResult() ?: return
        println("  the system asks: ${request.intent.action} -> allow")
        // Turning the shadow adapter on before answering makes the enable reply true.
        if (request.intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE) shadowOf(adapter).setEnabled(true)
        if (request.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
            grantPermissions()
            // A fresh IntArray is all zeros, and 0 is PERMISSION_GRANTED, so every permission is
            // answered granted.
            answerPermissions(*IntArray(shadowOf(activity).lastRequestedPermission.requestedPermissions.size))
        } else {
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        }
    }
}
