/*
 * Follows the two channels through the activity's life. With the event listener cancelled, a call
 * emits nothing, and listening again brings events back. Unknown methods answer notImplemented.
 * After destroy the method channel has no handler and the event channel refuses listeners.
 */
package com.syreno.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartStopTest : BridgeTest() {
    @Test
    fun channelsAttachAtLaunchCarryEventsWhileListenedAndDetachOnDestroy() {
        // true shows that a stream handler was registered at launch.
        assertTrue(messenger.cancel(BluetoothParchisBridge.EVENT_CHANNEL, null))
        call("disconnect")
        assertEquals(emptyList<Any>(), events)

        messenger.listen(BluetoothParchisBridge.EVENT_CHANNEL, null) { events.add(it as Map<*, *>) }
        assertEquals(true, call("disconnect").value)
        assertEquals(listOf(mapOf("type" to "state", "status" to "idle", "peerCount" to 0)), events)
        assertTrue(call("noSuchMethod").notImplemented)

        controller.destroy()
        // After destroy the handler has been removed, so even a known method answers
        // notImplemented.
        assertTrue(call("isSupported").notImplemented)
        assertFalse(messenger.listen(BluetoothParchisBridge.EVENT_CHANNEL, null) {})
    }
}
