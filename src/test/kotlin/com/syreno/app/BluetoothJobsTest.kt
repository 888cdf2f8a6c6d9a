/*
 * Each test drives one bridge job through BridgeTest's call helpers and checks the reply and the
 * event maps against Robolectric's Bluetooth shadows. Requests that need the user, such as
 * permissions or enabling the radio, leave the reply pending until the test answers the system
 * dialog, so those tests check `done` is false first. Socket work replies from other threads, so
 * those tests use callAndWait and await rather than a plain call.
 */
package com.syreno.app

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** One test for each thing the Dart side asks of the bridge, start and stop aside. */
class BluetoothJobsTest : BridgeTest() {
    @Test
    fun supportAndEnabledComeFromTheAdapter() {
        assertEquals(true, call("isSupported").value)
        assertEquals(true, call("isEnabled").value)
        // isEnabled reads the adapter on every call, so switching the shadow off changes the next
        // answer.
        shadowOf(adapter).setEnabled(false)
        assertEquals(false, call("isEnabled").value)
    }

    @Test
    fun permissionRequestIsAnsweredByTheUser() {
        // Nothing is granted at launch in Robolectric, so this starts out false.
        assertEquals(false, call("hasPermissions").value)
        val reply = call("requestPermissions")
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE,
            ),
            request.requestedPermissions,
        )
        assertFalse(reply.done)
        // The shadow grant backs the hasPermissions check below, and the three GRANTED results
        // answer the pending dialog.
        grantPermissions()
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)
        assertEquals(true, reply.value)
        assertEquals(true, call("hasPermissions").value)
    }

    @Test
    fun enableRequestIsAnsweredThroughActivityResult() {
        grantPermissions()
        shadowOf(adapter).setEnabled(false)
        val reply = call("requestEnable")
        // The enable dialog is an activity started for result, and its result reaches the bridge
        // through MainActivity.onActivityResult.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.action)
        assertFalse(reply.done)
        // RESULT_OK resolves the held reply to true.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals(true, reply.value)
    }

    @Test
    fun pairedDevicesAreListedWithPlaceholderForBlankName() {
        // The second device's name is a single space, which counts as blank.
        shadowOf(adapter).setBondedDevices(setOf(device("00:11:22:33:44:01", "Ana"), device("00:11:22:33:44:02", " ")))
        // Without permissions the listing is refused with an error code instead of a list.
        assertEquals("PERMISSION_DENIED", call("getPairedDevices").code)
        grantPermissions()
        // The devices are compared as a set, so the order of the bonded list does not matter.
        assertEquals(
            setOf(
                mapOf("name" to "Ana", "address" to "00:11:22:33:44:01", "bonded" to true),
                mapOf("name" to "Bluetooth Device", "address" to "00:11:22:33:44:02", "bonded" to true),
            ),
            (call("getPairedDevices").value as List<*>).toSet(),
        )
    }

    @Test
    fun discoveryReportsFoundPhonesUntilStopped() {
        grantPermissions()
        assertEquals(true, call("startDiscovery").value)
        found(device("00:11:22:33:44:03", "Luis"))
        // A device with no name gets "Nearby Phone", a different placeholder from the paired
        // list's "Bluetooth Device".
        found(device("00:11:22:33:44:04", null))
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        // Broadcast receivers run on the main looper, so idle delivers them before the events are
        // read.
        idle()
        assertEquals(
            listOf(
                mapOf("type" to "device_found", "name" to "Luis", "address" to "00:11:22:33:44:03", "bonded" to false),
                mapOf("type" to "device_found", "name" to "Nearby Phone", "address" to "00:11:22:33:44:04", "bonded" to false),
                mapOf("type" to "discovery_finished"),
            ),
            events,
        )
        // After stopDiscovery a further ACTION_FOUND adds nothing, and the count stays at the
        // three events above.
        assertEquals(true, call("stopDiscovery").value)
        found(device("00:11:22:33:44:05", "Eva"))
        assertEquals(3, events.size)
    }

    /**
     * Sends the broadcast the system sends for each device found during discovery, then idles so
     * the receiver runs.
     */
    private fun found(device: BluetoothDevice) {
        activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        idle()
    }

    @Test
    fun hostingReportsEachGuestThatConnects() {
        // Each guest connection yields one connected state after the hosting state.
        hostWith(device("00:11:22:33:44:06", "Guest"))
        assertEquals(listOf("hosting", "connected"), states().map { it["status"] })
        // Although hostWith passes the room name Mesa, the expected hosting deviceName is the
        // shadow adapter's default name.
        assertEquals("DefaultBluetoothDeviceName", states()[0]["deviceName"])
        assertEquals(
            mapOf(
                "type" to "state",
                "status" to "connected",
                "deviceAddress" to "00:11:22:33:44:06",
                "deviceName" to "Guest",
                "peerCount" to 1,
            ),
            states()[1],
        )
    }

    @Test
    fun joiningConnectsToTheHost() {
        grantPermissions()
        // The connect reply comes from an IO thread, so a plain call would still be pending here.
        assertEquals(true, callAndWait("connectToDevice", "address" to "00:11:22:33:44:07").value)
        // A joiner goes from connecting to connected and counts the host as its single peer.
        assertEquals(listOf("connecting", "connected"), states().map { it["status"] })
        assertEquals(1, states()[1]["peerCount"])
    }

    @Test
    fun messagesGoToEveryPeerOrOneAndComeBackAsEvents() {
        val (ana, luis) = hostWith(device("00:11:22:33:44:08", "Ana"), device("00:11:22:33:44:09", "Luis"))
        // Without targetAddress the message goes to every peer, and each copy is written with a
        // trailing newline.
        assertEquals(true, callAndWait("sendMessage", "data" to "roll").value)
        assertEquals("roll\n", received(ana))
        assertEquals("roll\n", received(luis))
        // With targetAddress only that peer is written to.
        assertEquals(true, callAndWait("sendMessage", "data" to "your turn", "targetAddress" to "00:11:22:33:44:09").value)
        // received drains whatever bytes are available, so the empty string means Ana got nothing
        // since the broadcast was read.
        assertEquals("", received(ana))
        assertEquals("your turn\n", received(luis))

        // The incoming line comes back without its newline, tagged with the sender's address and
        // name.
        feed(ana, "moved 5\n")
        // The socket reader runs on another thread, so the test polls until the event appears.
        await { events.any { it["type"] == "message" } }
        assertEquals(
            mapOf("type" to "message", "data" to "moved 5", "fromAddress" to "00:11:22:33:44:08", "fromName" to "Ana"),
            events.last(),
        )
    }

    @Test
    fun leavingClosesAllAndReportsIdle() {
        val (guest) = hostWith(device("00:11:22:33:44:10", "Guest"))
        // disconnect closes every socket and reports idle with zero peers.
        assertEquals(true, call("disconnect").value)
        assertEquals(mapOf("type" to "state", "status" to "idle", "peerCount" to 0), events.last())
        assertFalse(guest.isConnected)
        // With no peers left, sending answers false rather than an error code.
        assertEquals(false, call("sendMessage", "data" to "anyone?").value)
    }
}
