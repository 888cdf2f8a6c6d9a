/*
 * Covers the guards and failure paths behind the jobs. It checks which pending request wins when
 * two overlap, and how dialog answers map to true or false. It also checks the error codes
 * returned before any radio work starts, line framing of incoming data, the three-guest cap, how a
 * lost peer is reported to a host and to a joiner, and how the room name defaults and is
 * shortened.
 */
package com.syreno.app

import android.app.Activity
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

/** The rules and error paths that the jobs rest on. */
class BluetoothRulesTest : BridgeTest() {
    @Test
    fun newerPermissionOrEnableRequestAnswersTheOlderFalse() {
        val olderPermission = call("requestPermissions")
        call("requestPermissions") // Android itself answers this one false while a dialog is open.
        // Only one permission reply is held at a time: a newer request answers the older one
        // false.
        assertEquals(false, olderPermission.value)

        grantPermissions()
        shadowOf(adapter).setEnabled(false)
        val olderEnable = call("requestEnable")
        // The enable request follows the same rule: the older reply becomes false and the newer
        // stays pending.
        val newerEnable = call("requestEnable")
        assertEquals(false, olderEnable.value)
        assertFalse(newerEnable.done)
    }

    @Test
    fun permissionAnswerIsTrueOnlyWhenAllAreGranted() {
        val cancelled = call("requestPermissions")
        // No results sends a null data intent, which is how a cancelled dialog answers.
        answerPermissions()
        assertEquals(false, cancelled.value)

        val denied = call("requestPermissions")
        // One DENIED among the three results is enough for false.
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
        assertEquals(false, denied.value)

        grantPermissions()
        // With everything already granted, the answer is true at once, with no dialog and no
        // waiting.
        assertEquals(true, call("requestPermissions").value)
    }

    @Test
    fun enableAnswerFollowsPermissionsAndTheAdapter() {
        // Without permissions the enable request answers false rather than an error code.
        assertEquals(false, call("requestEnable").value)
        grantPermissions()
        // With the adapter already on, the answer is true at once.
        assertEquals(true, call("requestEnable").value)

        shadowOf(adapter).setEnabled(false)
        val cancelled = call("requestEnable")
        // A cancelled dialog with the adapter still off gives false.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(false, cancelled.value)

        // The answer follows the adapter's state rather than the result code: RESULT_CANCELED
        // still gives true when the radio came on meanwhile.
        val onAnyway = call("requestEnable")
        shadowOf(adapter).setEnabled(true)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(true, onAnyway.value)
    }

    @Test
    fun callsNeedPermissionsAnEnabledAdapterAndAnAddress() {
        val address = "address" to "00:11:22:33:44:20"
        for (method in listOf("startDiscovery", "startHostServer", "connectToDevice")) {
            // Permissions are checked first, so PERMISSION_DENIED comes back even though the
            // adapter is on.
            assertEquals(method, "PERMISSION_DENIED", call(method, address).code)
        }
        grantPermissions()
        shadowOf(adapter).setEnabled(false)
        for (method in listOf("startDiscovery", "startHostServer", "connectToDevice")) {
            // The enabled check comes second, then the address check below.
            assertEquals(method, "DISABLED", call(method, address).code)
        }
        shadowOf(adapter).setEnabled(true)
        // A blank address and a missing address both give INVALID_ADDRESS.
        assertEquals("INVALID_ADDRESS", call("connectToDevice", "address" to " ").code)
        assertEquals("INVALID_ADDRESS", call("connectToDevice").code)
        // None of these refused calls emits an event.
        assertTrue(events.isEmpty())
    }

    @Test
    fun withoutAdapterCallsAnswerUnsupported() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        grantPermissions()
        // With no adapter, the queries answer false or an empty list, and the radio jobs give
        // UNSUPPORTED even with permissions granted.
        assertEquals(false, call("isSupported").value)
        assertEquals(false, call("requestEnable").value)
        assertEquals(emptyList<Any>(), call("getPairedDevices").value)
        for (method in listOf("startDiscovery", "startHostServer", "connectToDevice")) {
            assertEquals(method, "UNSUPPORTED", call(method, "address" to "00:11:22:33:44:21").code)
        }
    }

    @Test
    fun connectThatFailsReportsDisconnected() {
        grantPermissions()
        // A malformed but non-blank address gets past the INVALID_ADDRESS check and fails in the
        // connect attempt instead, after a connecting state.
        assertEquals("CONNECT_FAILED", callAndWait("connectToDevice", "address" to "not-an-address").code)
        assertEquals(listOf("connecting", "disconnected"), states().map { it["status"] })
    }

    @Test
    fun eachNonBlankLineIsOneMessage() {
        val (guest) = hostWith(device("00:11:22:33:44:22", "Guest"))
        // Of the four lines, the empty one and the spaces-only one give no event, so exactly two
        // messages arrive.
        feed(guest, "one\n\n  \ntwo\n")
        await { events.count { it["type"] == "message" } == 2 }
        assertEquals(listOf("one", "two"), events.filter { it["type"] == "message" }.map { it["data"] })
    }

    @Test
    fun hostAcceptsThreeGuestsAtMost() {
        hostWith(device("00:11:22:33:44:23", "A"), device("00:11:22:33:44:24", "B"), device("00:11:22:33:44:25", "C"))
        // A fourth guest is queued on the server socket, yet it gets nothing of the broadcast and
        // peerCount stays at 3.
        val fourth = shadowOf(serverSocket()).deviceConnected(device("00:11:22:33:44:26", "D"))
        assertEquals(true, callAndWait("sendMessage", "data" to "full").value)
        assertEquals("", received(fourth))
        assertEquals(3, states().last()["peerCount"])
    }

    @Test
    fun peerHangingUpReportsByRole() {
        val (ana, luis) = hostWith(device("00:11:22:33:44:27", "Ana"), device("00:11:22:33:44:28", "Luis"))
        // Closing a guest's feeder ends the host's read from that peer, as a hang-up would. The
        // host stays connected while one peer remains.
        shadowOf(ana).inputStreamFeeder.close()
        await { states().last()["peerCount"] == 1 }
        assertEquals("connected", states().last()["status"])
        // At zero peers the host falls back to hosting rather than disconnected.
        shadowOf(luis).inputStreamFeeder.close()
        await { states().last()["peerCount"] == 0 }
        assertEquals("hosting", states().last()["status"])

        callAndWait("connectToDevice", "address" to "00:11:22:33:44:29")
        val host = adapter.getRemoteDevice("00:11:22:33:44:29")
            .createRfcommSocketToServiceRecord(java.util.UUID.randomUUID())
        // As a joiner, losing the host's stream reports disconnected with no peers.
        shadowOf(host).inputStreamFeeder.close()
        await { states().last()["status"] == "disconnected" }
        assertEquals(0, states().last()["peerCount"])
    }

    @Test
    fun roomNameDefaultsToParchisAndIsCutTo32() {
        grantPermissions()
        // With no adapter name and no roomName, the expected name is Parchis.
        adapter.setName(null)
        call("startHostServer")
        call("startHostServer", "roomName" to "M".repeat(40))
        // The 40-character room name keeps its first 32 characters, and each startHostServer call
        // emits its own hosting state.
        assertEquals(listOf("Parchis", "M".repeat(32)), states().map { it["deviceName"] })
    }
}
