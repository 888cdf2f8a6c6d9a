/*
 * Base for the bridge tests. Before each test it launches MainActivity through Robolectric, takes
 * the stub engine's messenger, listens on the event channel so every event map lands in `events`,
 * and turns the shadow adapter on. After each test it destroys the activity unless the test
 * already did. Calls go through `call`, which drains the main looper; replies finished on other
 * threads need `await`. The other helpers play the user and the remote phones: granting or
 * answering permission dialogs, making named devices, connecting guests to the bridge's server
 * socket, and reading and writing the shadow sockets.
 */
package com.syreno.app

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Launches MainActivity as Android does and plays the Dart side through the engine's messenger, listening on
 * the event channel; the radio and the other phones are Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner::class)
abstract class BridgeTest {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var messenger: BinaryMessenger
    /**
     * Every event map the bridge has sent, in arrival order; tests index and filter it.
     */
    val events = ArrayList<Map<*, *>>()
    val activity: MainActivity get() = controller.get()
    val adapter: BluetoothAdapter
        get() = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * Keeps whichever of the three outcomes arrives; `done` tells a pending reply from one
     * answered with null.
     */
    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var code: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            done = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            done = true
            // Only the code is kept; the message and details are dropped.
            code = errorCode
        }

        override fun notImplemented() {
            done = true
            notImplemented = true
        }
    }

    @Before
    fun launch() {
        // setup() takes the activity through create, start and resume, so configureFlutterEngine
        // has built the bridge before the messenger is read.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // Listening here makes events flow from the first call; StartStopTest cancels this to
        // check the unlistened case.
        messenger.listen(BluetoothParchisBridge.EVENT_CHANNEL, null) { events.add(it as Map<*, *>) }
        // Tests start with the radio on, and those that need it off switch it off.
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun destroy() {
        // Skips the destroy when a test has already destroyed the activity itself.
        if (!activity.isDestroyed) controller.destroy()
    }

    fun call(method: String, vararg arguments: Pair<String, Any?>): Reply =
        Reply().also {
            // The pairs become the argument map. With none, the map is empty and every key reads
            // as missing, which is how connectToDevice gets INVALID_ADDRESS.
            messenger.invokeMethod(BluetoothParchisBridge.METHOD_CHANNEL, method, mapOf(*arguments), it)
            // The stub messenger runs the handler synchronously, and idle then runs whatever it
            // posted to the main looper.
            idle()
        }

    /** A call whose reply comes from an IO thread. */
    fun callAndWait(method: String, vararg arguments: Pair<String, Any?>): Reply =
        call(method, *arguments).also { reply -> await { reply.done } }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, for five seconds at most. */
    fun await(condition: () -> Boolean) {
        // Each pass idles first, so results that IO threads posted to the main looper run before
        // the condition is tested.
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            idle()
            if (condition()) return
            // On timeout this throws IllegalStateException with the events so far in the message.
            check(System.currentTimeMillis() < deadline) { "timed out; events: $events" }
            Thread.sleep(5)
        }
    }

    fun states() = events.filter { it["type"] == "state" }

    /**
     * The same three permissions the bridge requests, granted directly in the shadow with no
     * dialog.
     */
    fun grantPermissions() =
        shadowOf(activity.application).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
        )

    /** The user answers the system's permission dialog; no answer stands for a cancelled dialog. */
    fun answerPermissions(vararg results: Int) {
        // nextStartedActivityForResult takes the request off the queue, so each answer consumes
        // exactly one dialog.
        val dialog = shadowOf(activity).nextStartedActivityForResult.intent
        val answer =
            if (results.isEmpty()) null
            else Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadowOf(activity).lastRequestedPermission.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        // The result code is OK even for a cancel; only the null data intent marks the dialog as
        // cancelled.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer)
    }

    /**
     * A null name models a device that reports none.
     */
    fun device(address: String, name: String?): BluetoothDevice =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    /**
     * getDeclaredField searches only the exact class, not its superclasses.
     */
    fun privateField(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /** The socket the host listens on, which the bridge keeps to itself. */
    fun serverSocket() = privateField(privateField(activity, "bluetoothBridge")!!, "serverSocket") as BluetoothServerSocket

    /** Hosts a table and lets each guest connect, returning the host's socket to each. */
    fun hostWith(vararg guests: BluetoothDevice): List<BluetoothSocket> {
        grantPermissions()
        call("startHostServer", "roomName" to "Mesa")
        return guests.mapIndexed { index, guest ->
            shadowOf(serverSocket()).deviceConnected(guest).also {
                // Waiting for index + 1 connected states admits guests one at a time, so the
                // returned list follows connection order.
                await { states().count { it["status"] == "connected" } == index + 1 }
            }
        }
    }

    /** The other phone writes to this one. */
    fun feed(socket: BluetoothSocket, text: String) =
        shadowOf(socket).inputStreamFeeder.run {
            // Bytes written to the feeder appear on the socket's input stream, where the bridge
            // reads them.
            write(text.toByteArray())
            flush()
        }

    /** What this phone has written to the other one. */
    fun received(socket: BluetoothSocket): String =
        shadowOf(socket).outputStreamSink.let { String(it.readNBytes(it.available())) }
}
