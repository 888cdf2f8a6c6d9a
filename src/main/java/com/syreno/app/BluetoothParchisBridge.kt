/*
 * Exposes Android Bluetooth Classic to a Flutter layer: requests arrive on a method channel, and
 * asynchronous notifications go out as maps on an event channel. onMethodCall checks the adapter,
 * permissions and enabled state before it starts discovery, hosting or a connection. Blocking
 * accept, connect and read loops run on a cached thread pool, while writes go through one
 * single-thread executor. Every connected socket becomes a PeerLink in a shared list that reader
 * threads, sends and disconnects all touch. emitEvent posts every event to the main thread. The
 * owning activity must forward onActivityResult and onRequestPermissionsResult so pending results
 * complete, and must call dispose at the end.
 */
package com.syreno.app

import android.Manifest
import android.annotation.SuppressLint
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Native bridge for Bluetooth Table discovery, paired devices, server/client sockets, and line-based messaging.
 */
class BluetoothParchisBridge(
    private val activity: Activity,
    messenger: BinaryMessenger,
) :
    MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler {

    /**
     * Channel names come from the companion object, and a channel only connects if the Dart side
     * registers the same name.
     */
    private val methodChannel = MethodChannel(messenger, METHOD_CHANNEL)
    private val eventChannel = EventChannel(messenger, EVENT_CHANNEL)
    /**
     * Results and event-sink calls produced on executor threads are posted through this
     * main-looper handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A cached pool adds threads as blocking tasks need them: the accept loop, each connect
     * attempt and one reader loop per peer.
     */
    private val ioExecutor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * One thread runs sends in submission order, so a send has written to every peer before the
     * next send starts.
     */
    private val writeExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Resolved on first use and null when there is no BluetoothManager or the lookup throws; every
     * handler treats null as unsupported.
     */
    private val adapter: BluetoothAdapter? by lazy {
        runCatching {
            val manager =
                activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            manager?.adapter
        }.getOrNull()
    }

    /**
     * disconnectInternal clears it. The accept loop checks it before each accept, and a reader's
     * finally block uses it to choose the status it reports.
     */
    private val isHosting = AtomicBoolean(false)
    /**
     * Volatile because the accept thread compares this field with its own socket to tell a
     * replaced listener from a real failure.
     */
    @Volatile
    private var serverSocket: BluetoothServerSocket? = null
    /**
     * Copy-on-write lets sends and disconnects iterate while reader threads add and remove peers,
     * without ConcurrentModificationException.
     */
    private val activePeers = CopyOnWriteArrayList<PeerLink>()
    /**
     * Holds a Flutter result until onActivityResult answers it; a newer request first completes
     * the older one with false.
     */
    private var pendingEnableResult: MethodChannel.Result? = null
    /**
     * Holds a Flutter result until onRequestPermissionsResult answers it, with the same
     * replace-and-answer-false rule as the enable request.
     */
    private var pendingPermResult: MethodChannel.Result? = null
    /**
     * Guards registration so the receiver is registered once and unregistered only when
     * registered, because unregistering an unknown receiver throws.
     */
    private var discoveryReceiverRegistered = false
    /** Counts disconnects, so a connect attempt that was overtaken by one can tell. */
    @Volatile
    private var disconnectCount = 0

    /**
     * onListen sets it and onCancel clears it; while it is null, emitEvent drops events.
     */
    @Volatile
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Both channels are bound at construction, so calls can arrive as soon as the bridge exists.
     */
    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    /**
     * Turns discovery broadcasts into events; handleStartDiscovery registers it lazily and
     * stopDiscoveryInternal removes it.
     */
    private val discoveryReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) return
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        // From API 33 the typed getParcelableExtra overload is used; older
                        // releases only have the deprecated untyped form.
                        val device: BluetoothDevice? =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                intent.getParcelableExtra(
                                    BluetoothDevice.EXTRA_DEVICE,
                                    BluetoothDevice::class.java,
                                )
                            } else {
                                @Suppress("DEPRECATION") intent
                                    .getParcelableExtra<BluetoothDevice>(
                                        BluetoothDevice.EXTRA_DEVICE,
                                    )
                            }
                        if (device == null) return
                        try {
                            // A missing or blank name falls back to a fixed label. Reading name or
                            // bondState can throw SecurityException, and the catch then drops that
                            // device silently.
                            val name = device.name?.takeIf { it.isNotBlank() } ?: "Nearby Phone"
                            emitEvent(
                                mapOf(
                                    "type" to "device_found",
                                    "name" to name,
                                    "address" to device.address,
                                    "bonded" to (device.bondState == BluetoothDevice.BOND_BONDED),
                                ),
                            )
                        } catch (_: SecurityException) {
                        }
                    }
                    // Tells Flutter that the scan ended; the bridge does not restart discovery by
                    // itself.
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        emitEvent(mapOf("type" to "discovery_finished"))
                    }
                }
            }
        }

    /**
     * Each branch either answers result at once or passes it to a handler or a pending field that
     * answers it later.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isSupported" -> result.success(adapter != null)
            "hasPermissions" -> result.success(hasAllPermissions())
            "requestPermissions" -> {
                // When every permission is already granted, no system dialog is shown and true
                // returns immediately.
                if (hasAllPermissions()) {
                    result.success(true)
                    return
                }
                // An unanswered earlier request is completed with false so its caller is not left
                // waiting forever.
                pendingPermResult?.success(false)
                pendingPermResult = result
                ActivityCompat.requestPermissions(
                    activity,
                    requiredPermissions(),
                    REQ_BT_PERMISSIONS,
                )
            }
            "isEnabled" -> {
                try {
                    // isEnabled can throw SecurityException when permission is missing, and that
                    // case is reported as off.
                    result.success(adapter?.isEnabled == true)
                } catch (_: SecurityException) {
                    result.success(false)
                }
            }
            "requestEnable" -> handleRequestEnable(result)
            "getPairedDevices" -> handleGetPairedDevices(result)
            "startDiscovery" -> handleStartDiscovery(result)
            "stopDiscovery" -> {
                stopDiscoveryInternal()
                result.success(true)
            }
            "startHostServer" -> {
                // A missing room name defaults, and longer names are cut to 32 characters, so a
                // 40-character name keeps its first 32.
                val roomName = call.argument<String>("roomName") ?: "Parchis"
                handleStartHostServer(roomName.take(32), result)
            }
            "connectToDevice" -> {
                val address = call.argument<String>("address")
                // A null address becomes empty, which handleConnectToDevice rejects as
                // INVALID_ADDRESS.
                handleConnectToDevice(address.orEmpty(), result)
            }
            "sendMessage" -> {
                val data = call.argument<String>("data").orEmpty()
                // A null target means the line goes to every peer.
                val targetAddress = call.argument<String>("targetAddress")
                handleSendMessage(data, targetAddress, result)
            }
            "disconnect" -> {
                // emitIdle true sends an idle state with peerCount 0 after the teardown.
                disconnectInternal(emitIdle = true)
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Closes sessions without an idle event, detaches both channels and interrupts executor
     * threads; later submissions to either executor are rejected.
     */
    fun dispose() {
        disconnectInternal(emitIdle = false)
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        ioExecutor.shutdownNow()
        writeExecutor.shutdownNow()
    }

    /**
     * Returns true for the bridge's own request codes so the activity can stop routing the result.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        when (requestCode) {
            REQ_BT_ENABLE -> {
                val pending = pendingEnableResult
                pendingEnableResult = null
                pending?.success(
                    when {
                        resultCode == Activity.RESULT_OK -> true
                        adapter?.isEnabled == true -> true
                        else -> false
                    },
                )
                return true
            }
            // The discoverable outcome is claimed but ignored, because hosting does not wait on
            // it.
            REQ_BT_DISCOVERABLE -> return true
            else -> return false
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        if (requestCode != REQ_BT_PERMISSIONS) return false
        // Every permission must be granted, and an empty grant array counts as denied.
        val granted =
            grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        val pending = pendingPermResult
        pendingPermResult = null
        pending?.success(granted)
        return true
    }

    private fun handleRequestEnable(result: MethodChannel.Result) {
        val btAdapter = adapter
        if (btAdapter == null) {
            result.success(false)
            return
        }
        // On API 31 and later the enable intent needs BLUETOOTH_CONNECT, so missing permissions
        // answer false instead of launching the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasAllPermissions()) {
            result.success(false)
            return
        }
        try {
            if (btAdapter.isEnabled) {
                result.success(true)
                return
            }
            // Any earlier pending enable request is answered false before this one takes its
            // place.
            pendingEnableResult?.success(false)
            pendingEnableResult = result
            activity.startActivityForResult(
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                REQ_BT_ENABLE,
            )
        } catch (e: SecurityException) {
            // Clearing the field keeps a later onActivityResult from answering a result that has
            // already received an error.
            pendingEnableResult = null
            result.error("PERMISSION_DENIED", e.message, null)
        } catch (e: Throwable) {
            pendingEnableResult = null
            result.error("BT_ENABLE_ERROR", e.message, null)
        }
    }

    @SuppressLint("MissingPermission")
    private fun handleGetPairedDevices(result: MethodChannel.Result) {
        val btAdapter = adapter
        if (btAdapter == null) {
            // No adapter gives an empty list here, whereas discovery, hosting and connecting
            // report UNSUPPORTED.
            result.success(emptyList<Map<String, Any>>())
            return
        }
        if (!hasAllPermissions()) {
            result.error("PERMISSION_DENIED", "Bluetooth permissions are required.", null)
            return
        }
        try {
            // A null bonded set becomes empty, and every entry is reported with bonded true and a
            // fallback name when blank.
            val bonded =
                (btAdapter.bondedDevices ?: emptySet()).map { device ->
                    mapOf(
                        "name" to
                            (device.name?.takeIf { it.isNotBlank() } ?: "Bluetooth Device"),
                        "address" to device.address,
                        "bonded" to true,
                    )
                }
            result.success(bonded)
        } catch (e: SecurityException) {
            result.error("PERMISSION_DENIED", e.message, null)
        } catch (e: Throwable) {
            result.error("BT_PAIRED_ERROR", e.message, null)
        }
    }

    @SuppressLint("MissingPermission")
    private fun handleStartDiscovery(result: MethodChannel.Result) {
        val btAdapter = adapter
        if (btAdapter == null) {
            result.error("UNSUPPORTED", "Bluetooth is not supported on this device.", null)
            return
        }
        if (!hasAllPermissions()) {
            result.error("PERMISSION_DENIED", "Grant Bluetooth permissions to scan nearby phones.", null)
            return
        }
        if (!btAdapter.isEnabled) {
            result.error("DISABLED", "Turn on Bluetooth first.", null)
            return
        }
        try {
            // The receiver is registered once across repeated scans; on API 33 and later it is
            // registered as not exported.
            if (!discoveryReceiverRegistered) {
                val filter =
                    IntentFilter().apply {
                        addAction(BluetoothDevice.ACTION_FOUND)
                        addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                    }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity.registerReceiver(
                        discoveryReceiver,
                        filter,
                        Context.RECEIVER_NOT_EXPORTED,
                    )
                } else {
                    activity.registerReceiver(discoveryReceiver, filter)
                }
                discoveryReceiverRegistered = true
            }
            // A running scan is cancelled so that startDiscovery begins a fresh one, and its
            // boolean return goes straight back to Flutter.
            if (btAdapter.isDiscovering) {
                btAdapter.cancelDiscovery()
            }
            result.success(btAdapter.startDiscovery())
        } catch (e: SecurityException) {
            result.error("PERMISSION_DENIED", e.message, null)
        } catch (e: Throwable) {
            result.error("DISCOVERY_ERROR", e.message, null)
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopDiscoveryInternal() {
        // Errors while cancelling are swallowed so the receiver still gets unregistered.
        try {
            if (hasAllPermissions()) {
                adapter?.let { btAdapter ->
                    if (btAdapter.isDiscovering) {
                        btAdapter.cancelDiscovery()
                    }
                }
            }
        } catch (_: Throwable) {
        }
        if (discoveryReceiverRegistered) {
            try {
                activity.unregisterReceiver(discoveryReceiver)
            } catch (_: Throwable) {
            }
            discoveryReceiverRegistered = false
        }
    }

    @SuppressLint("MissingPermission")
    private fun handleStartHostServer(roomName: String, result: MethodChannel.Result) {
        val btAdapter = adapter
        if (btAdapter == null) {
            result.error("UNSUPPORTED", "Bluetooth is not supported on this device.", null)
            return
        }
        if (!hasAllPermissions()) {
            result.error("PERMISSION_DENIED", "Grant Bluetooth permissions to host a table.", null)
            return
        }
        if (!btAdapter.isEnabled) {
            result.error("DISABLED", "Turn on Bluetooth first.", null)
            return
        }

        // Any earlier host or client session closes first. This also bumps disconnectCount, which
        // makes a connect attempt still in flight drop its socket.
        disconnectInternal(emitIdle = false)
        stopDiscoveryInternal()

        try {
            // Asks for 180 seconds of discoverability without waiting; the listener opens while
            // the dialog is still showing.
            activity.startActivityForResult(
                Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE).apply {
                    putExtra(
                        BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                        180,
                    )
                },
                REQ_BT_DISCOVERABLE,
            )
        } catch (_: Throwable) {
            // Non-fatal if discoverable request is blocked on some devices.
        }

        try {
            // The service record name embeds the room name, but clients in handleConnectToDevice
            // find the service by SPP_UUID only.
            val socket = btAdapter.listenUsingRfcommWithServiceRecord(
                "Syreno_${roomName}",
                SPP_UUID,
            )
            serverSocket = socket
            isHosting.set(true)
            emitEvent(
                mapOf(
                    "type" to "state",
                    "status" to "hosting",
                    "deviceName" to (btAdapter.name ?: roomName),
                    "message" to "Waiting for nearby players...",
                ),
            )

            ioExecutor.execute {
                // Accepts until hosting stops or MAX_GUESTS peers are attached; once the third
                // peer attaches, the loop and its thread end, and a guest leaving later does not
                // restart it.
                while (isHosting.get() && activePeers.size < MAX_GUESTS) {
                    try {
                        val clientSocket = socket.accept() ?: break
                        val clientName =
                            try {
                                clientSocket.remoteDevice?.name ?: "Nearby Player"
                            } catch (_: SecurityException) {
                                "Nearby Player"
                            }
                        val clientAddress =
                            clientSocket.remoteDevice?.address ?: "bt_peer_${activePeers.size}"
                        attachPeerSocket(clientSocket, clientAddress, clientName)
                    } catch (e: IOException) {
                        // A listener that a newer hosting session replaced ends quietly.
                        if (!isHosting.get() || serverSocket !== socket) break
                        emitEvent(
                            mapOf(
                                "type" to "error",
                                "code" to "ACCEPT_CLOSED",
                                "message" to (e.message ?: "Host listener stopped."),
                            ),
                        )
                        break
                    }
                }
            }
            // Success is returned once the listener exists, before any guest connects.
            result.success(true)
        } catch (e: SecurityException) {
            result.error("PERMISSION_DENIED", e.message, null)
        } catch (e: Throwable) {
            // Closes anything set up before the failure, including a server socket assigned before
            // the error.
            disconnectInternal(emitIdle = false)
            result.error("HOST_ERROR", e.message ?: "Unable to start Bluetooth host.", null)
        }
    }

    @SuppressLint("MissingPermission")
    private fun handleConnectToDevice(address: String, result: MethodChannel.Result) {
        val btAdapter = adapter
        if (btAdapter == null) {
            result.error("UNSUPPORTED", "Bluetooth is not supported on this device.", null)
            return
        }
        if (!hasAllPermissions()) {
            result.error("PERMISSION_DENIED", "Grant Bluetooth permissions to connect.", null)
            return
        }
        if (!btAdapter.isEnabled) {
            result.error("DISABLED", "Turn on Bluetooth first.", null)
            return
        }
        if (address.isBlank()) {
            result.error("INVALID_ADDRESS", "Invalid Bluetooth device address.", null)
            return
        }

        // The teardown increments disconnectCount, so attempt captures the value after it, and
        // only a later disconnect makes the two differ.
        disconnectInternal(emitIdle = false)
        stopDiscoveryInternal()
        val attempt = disconnectCount
        emitEvent(
            mapOf(
                "type" to "state",
                "status" to "connecting",
                "deviceAddress" to address,
                "message" to "Connecting via Bluetooth...",
            ),
        )

        // The connect blocks, so it runs on the pool, and results come back through mainHandler.
        ioExecutor.execute {
            try {
                // A malformed address makes getRemoteDevice throw IllegalArgumentException, which
                // the Throwable branch reports as CONNECT_FAILED.
                val device = btAdapter.getRemoteDevice(address)
                val deviceName =
                    try {
                        device.name?.takeIf { it.isNotBlank() } ?: address
                    } catch (_: SecurityException) {
                        address
                    }

                var socket: BluetoothSocket? = null
                try {
                    // The secure socket is tried first. The failed socket is closed before the
                    // insecure one is created. If the insecure connect also throws, its socket is
                    // closed too and the outer handler reports CONNECT_FAILED.
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                    socket.connect()
                } catch (_: IOException) {
                    runCatching { socket?.close() }
                    // Fall back to an insecure socket when the secure one fails to connect.
                    socket =
                        device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                    try {
                        socket.connect()
                    } catch (e: IOException) {
                        runCatching { socket.close() }
                        throw e
                    }
                }

                // A disconnect during the attempt cancels it, so its socket is not attached.
                if (attempt != disconnectCount) {
                    runCatching { socket?.close() }
                    throw IOException("Connection cancelled.")
                }
                // attachPeerSocket emits the connected state and starts the reader before success
                // is posted.
                attachPeerSocket(socket!!, address, deviceName)
                mainHandler.post { result.success(true) }
            } catch (e: SecurityException) {
                // Permission failures report a disconnected state and answer PERMISSION_DENIED
                // instead of CONNECT_FAILED.
                emitEvent(
                    mapOf(
                        "type" to "state",
                        "status" to "disconnected",
                        "message" to "Bluetooth permission denied.",
                    ),
                )
                mainHandler.post { result.error("PERMISSION_DENIED", e.message, null) }
            } catch (e: Throwable) {
                emitEvent(
                    mapOf(
                        "type" to "state",
                        "status" to "disconnected",
                        "message" to (e.message ?: "Could not connect to host."),
                    ),
                )
                mainHandler.post {
                    result.error(
                        "CONNECT_FAILED",
                        "Could not connect to Bluetooth host. Make sure the host opened Nearby Play -> Host Bluetooth Table.",
                        null,
                    )
                }
            }
        }
    }

    private fun handleSendMessage(
        data: String,
        targetAddress: String?,
        result: MethodChannel.Result,
    ) {
        // With no peers, false returns immediately and nothing is queued.
        if (activePeers.isEmpty()) {
            result.success(false)
            return
        }
        writeExecutor.execute {
            var sent = false
            // With a target, only peers whose address matches are written. sent becomes true if
            // any single write succeeds, so two peers with one failure still give true.
            for (peer in activePeers) {
                if (targetAddress != null && peer.address != targetAddress) continue
                try {
                    // println ends each message with a line separator and the reader splits on
                    // lines, so data containing newlines arrives as several messages.
                    peer.writer.println(data)
                    peer.writer.flush()
                    // PrintWriter swallows write errors; checkError tells if the line got out.
                    if (!peer.writer.checkError()) sent = true
                } catch (_: Throwable) {
                }
            }
            mainHandler.post { result.success(sent) }
        }
    }

    private fun attachPeerSocket(
        socket: BluetoothSocket,
        address: String,
        displayName: String,
    ) {
        // The writer is built with autoflush true, and handleSendMessage still flushes explicitly
        // after each line.
        val writer = PrintWriter(
            OutputStreamWriter(socket.outputStream, StandardCharsets.UTF_8),
            true,
        )
        val peer = PeerLink(
            socket = socket,
            writer = writer,
            address = address,
            name = displayName,
        )
        // The peer is added before its reader starts, so sends reach it right away, and the
        // connected event carries the count after the add.
        activePeers.add(peer)
        emitEvent(
            mapOf(
                "type" to "state",
                "status" to "connected",
                "deviceAddress" to address,
                "deviceName" to displayName,
                "peerCount" to activePeers.size,
            ),
        )
        ioExecutor.execute {
            try {
                val reader = BufferedReader(
                    InputStreamReader(socket.inputStream, StandardCharsets.UTF_8),
                )
                // Reads until end of stream; blank lines are skipped instead of being emitted.
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.isNotBlank()) {
                        emitEvent(
                            mapOf(
                                "type" to "message",
                                "data" to line,
                                "fromAddress" to address,
                                "fromName" to displayName,
                            ),
                        )
                    }
                }
            } catch (_: IOException) {
            } finally {
                // Removes the peer, closes its socket and reports the resulting status. If a host
                // loses one of two guests, it reports connected with peerCount 1. The last guest
                // leaving gives hosting, and on a client it gives disconnected.
                activePeers.remove(peer)
                runCatching { socket.close() }
                val status =
                    if (isHosting.get() && activePeers.isNotEmpty()) {
                        "connected"
                    } else if (isHosting.get()) {
                        "hosting"
                    } else {
                        "disconnected"
                    }
                emitEvent(
                    mapOf(
                        "type" to "state",
                        "status" to status,
                        "deviceAddress" to address,
                        "deviceName" to displayName,
                        "peerCount" to activePeers.size,
                    ),
                )
            }
        }
    }

    /**
     * isHosting is cleared first, so closing the server socket ends the accept loop quietly and
     * readers report disconnected; the counter bump cancels pending connects.
     */
    private fun disconnectInternal(emitIdle: Boolean) {
        isHosting.set(false)
        disconnectCount++
        stopDiscoveryInternal()
        runCatching { serverSocket?.close() }
        serverSocket = null
        for (peer in activePeers) {
            runCatching { peer.socket.close() }
        }
        // After the clear, each reader's later remove in its finally block finds nothing to
        // remove.
        activePeers.clear()
        if (emitIdle) {
            emitEvent(mapOf("type" to "state", "status" to "idle", "peerCount" to 0))
        }
    }

    /**
     * True only when every permission from requiredPermissions is granted.
     */
    private fun hasAllPermissions(): Boolean =
        requiredPermissions().all {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * API 31 and later need the three runtime Bluetooth permissions; older releases need fine
     * location for discovery results.
     */
    private fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE,
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * Events are posted to the main thread before reaching the sink; failures are dropped, and
     * events sent with no listener are lost.
     */
    private fun emitEvent(payload: Map<String, Any?>) {
        mainHandler.post {
            runCatching { eventSink?.success(payload) }
        }
    }

    /**
     * One connected remote socket together with its writer, where the address selects the peer for
     * targeted sends.
     */
    class PeerLink(
        val socket: BluetoothSocket,
        val writer: PrintWriter,
        val address: String,
        val name: String,
    )

    /**
     * The request codes are distinct so that each result callback can recognise its own request,
     * and MAX_GUESTS caps the accept loop.
     */
    companion object {
        const val METHOD_CHANNEL = "com.syreno.app/bluetooth"
        const val EVENT_CHANNEL = "com.syreno.app/bluetooth_events"
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val MAX_GUESTS = 3
        private const val REQ_BT_PERMISSIONS = 45401
        private const val REQ_BT_ENABLE = 45402
        private const val REQ_BT_DISCOVERABLE = 45403
    }
}
