/*
 * Runs a two-player LAN lockstep session on top of a GLRetroView. startHost or startGuest builds a
 * coordinator on a worker thread and gives it a fingerprint made from the core id and the core and
 * ROM hashes; the host also sends its current serialized state. frameController allows stepping
 * only after the listener's onReady and while the session runs. After each frame, the local
 * buttons go out tagged with that frame, and the latest remote bitmask becomes key events on the
 * remote port. Volatile fields carry state between the network callbacks, the frame loop and the
 * readers of diagnosticText.
 */
package com.telrorix.app.netplay

import android.view.KeyEvent
import com.telrorix.app.netplay.LanNetplayCoordinator.Role
import com.swordfish.libretrodroid.GLRetroView
import java.io.File
import java.io.IOException
import java.security.MessageDigest

class NetplaySession(
    private val view: GLRetroView,
    private val role: Role,
    private val coreId: String,
    private val coreFile: File,
    private val romFile: File,
    private val onDiagnostic: (String) -> Unit,
    private val onReady: () -> Unit,
    private val onFinished: () -> Unit,
) {
    companion object {
        private const val TAG = "NetplaySession"

        /**
         * These are bit indices into the buttons bitmask, not masks. The mask is 1 shl index, so
         * BTN_A = 9 gives 0x200 and BTN_UP = 5 gives 0x20. Bit 0 is never used.
         */
        const val BTN_B = 1
        const val BTN_Y = 2
        const val BTN_SELECT = 3
        const val BTN_START = 4
        const val BTN_UP = 5
        const val BTN_DOWN = 6
        const val BTN_LEFT = 7
        const val BTN_RIGHT = 8
        const val BTN_A = 9
        const val BTN_X = 10
        const val BTN_L = 11
        const val BTN_R = 12
        const val BTN_L2 = 13
        const val BTN_R2 = 14

        // Button bit index -> Android keycode sent to the core for the remote player
        val BUTTON_KEYCODES = mapOf(
            BTN_UP to KeyEvent.KEYCODE_DPAD_UP,
            BTN_DOWN to KeyEvent.KEYCODE_DPAD_DOWN,
            BTN_LEFT to KeyEvent.KEYCODE_DPAD_LEFT,
            BTN_RIGHT to KeyEvent.KEYCODE_DPAD_RIGHT,
            BTN_A to KeyEvent.KEYCODE_BUTTON_A,
            BTN_B to KeyEvent.KEYCODE_BUTTON_B,
            BTN_X to KeyEvent.KEYCODE_BUTTON_X,
            BTN_Y to KeyEvent.KEYCODE_BUTTON_Y,
            BTN_START to KeyEvent.KEYCODE_BUTTON_START,
            BTN_SELECT to KeyEvent.KEYCODE_BUTTON_SELECT,
            BTN_L to KeyEvent.KEYCODE_BUTTON_L1,
            BTN_R to KeyEvent.KEYCODE_BUTTON_R1,
            BTN_L2 to KeyEvent.KEYCODE_BUTTON_L2,
            BTN_R2 to KeyEvent.KEYCODE_BUTTON_R2,
        )
    }

    /**
     * The worker thread in startCoordinator sets this once the connection exists, and stop()
     * clears it. Every use goes through ?., so calls made before connecting do nothing.
     */
    @Volatile
    private var coordinator: LanNetplayCoordinator? = null

    @Volatile
    private var running = false

    @Volatile
    private var ready = false

    /**
     * Only onReady sets this, together with ready. stop() and onDisconnected clear ready but leave
     * this flag set.
     */
    @Volatile
    private var handshakeDone = false

    @Volatile
    private var localButtons = 0

    @Volatile
    private var remoteButtonsCurrent = 0

    /**
     * This field is not volatile, because only applyRemoteInput reads and writes it, from
     * onFrameCompleted.
     */
    private var remoteButtonsApplied = 0

    @Volatile
    private var currentFrame = 0

    /**
     * This stays -1 until the first remote input arrives. After that it holds the highest frame
     * number seen.
     */
    @Volatile
    private var lastRemoteFrame = -1

    @Volatile
    private var lastRttMs = -1L

    @Volatile
    private var lastHashFrame = -1

    /**
     * A null value means no hash result has arrived yet, and diagnosticText then shows "sin hash".
     */
    @Volatile
    private var lastHashMatch: Boolean? = null

    /**
     * The host drives port 0 (P1) and the guest port 1 (P2). Each side's remotePort is the other
     * side's localPort.
     */
    val localPort: Int = if (role == Role.HOST) 0 else 1
    val remotePort: Int = if (role == Role.HOST) 1 else 0

    /**
     * This is built while the object is constructed, so both files are read and hashed on the
     * constructing thread before any start call.
     */
    private val fingerprint = LanNetplayCoordinator.Fingerprint(
        coreId = coreId,
        coreSha256 = sha256(coreFile),
        romSha256 = sha256(romFile),
    )

    val frameController: GLRetroView.FrameExecutionController = object : GLRetroView.FrameExecutionController {
        override fun shouldStepOneFrame(): Boolean {
            // All three flags must hold. Before the handshake, after stop() or after a disconnect,
            // frames do not advance.
            return handshakeDone && ready && running
        }

        override fun onFrameCompleted(frame: Int) {
            currentFrame = frame
            // Sticks are always sent as 0, so only buttons cross the network. The frame number
            // comes from the view's completed frame.
            coordinator?.sendLocalInput(frame, localPort, localButtons, 0, 0)
            applyRemoteInput()
        }
    }

    val isRunning: Boolean get() = running && handshakeDone

    val diagnosticText: String
        get() = buildString {
            val r = if (role == Role.HOST) "HOST" else "GUEST"
            appendLine("NETPLAY $r | P${localPort + 1}")
            appendLine("Frame: $currentFrame (remoto: $lastRemoteFrame)")
            appendLine("RTT: ${if (lastRttMs >= 0) "${lastRttMs}ms" else "-"}")
            val hashStr = when (lastHashMatch) {
                null -> "sin hash"
                true -> "SYNC OK"
                false -> "DESYNC!"
            }
            appendLine("Hash f$lastHashFrame: $hashStr")
            append("Local: 0x${localButtons.toString(16)} Remoto: 0x${remoteButtonsCurrent.toString(16)}")
        }

    fun setLocalButtons(localButtons: Int) {
        this.localButtons = localButtons
    }

    private fun applyRemoteInput() {
        // Example: applied 0x220 (UP, A) and current 0x1200 (A, R) give changed 0x1020, newDown
        // 0x1000 (R) and newUp 0x20 (UP). A stays held and gets no repeat event.
        // Read once: the network thread may store a newer state while the events go out.
        val current = remoteButtonsCurrent
        val changed = current xor remoteButtonsApplied
        if (changed == 0) return
        val newDown = current and changed
        val newUp = changed and remoteButtonsApplied

        // A single pass over the map handles presses and releases. One bit can never be both down
        // and up in the same call, because newDown takes bits from current and newUp takes bits
        // from the applied state.
        for ((bit, keycode) in BUTTON_KEYCODES) {
            val mask = 1 shl bit
            if (newDown and mask != 0) {
                view.sendKeyEvent(KeyEvent.ACTION_DOWN, keycode, remotePort)
            }
            if (mask and newUp != 0) {
                view.sendKeyEvent(KeyEvent.ACTION_UP, keycode, remotePort)
            }
        }

        remoteButtonsApplied = current
    }

    private fun createListener(): LanNetplayCoordinator.Listener {
        return object : LanNetplayCoordinator.Listener {
            override fun onConnected(role: Role) {
                onDiagnostic("Conectado como ${if (role == Role.HOST) "HOST" else "GUEST"}")
            }

            override fun onDiagnostic(message: String) {
                this@NetplaySession.onDiagnostic(message)
            }

            override fun onStatus(message: String) {
                onDiagnostic(message)
            }

            /**
             * The state is loaded on whichever thread the coordinator calls from. Because ready is
             * still false, no frame steps while it loads.
             */
            override fun onInitialStateReceived(state: ByteArray) {
                onDiagnostic("Cargando estado inicial (${state.size} bytes)...")
                view.unserializeState(state, false)
                onDiagnostic("Estado inicial cargado")
            }

            override fun onReady() {
                handshakeDone = true
                ready = true
                onDiagnostic("Ready! Iniciando lockstep...")
                this@NetplaySession.onReady()
            }

            override fun onRemoteInput(
                frame: Int, port: Int, buttons: Int,
                leftStickX: Int, leftStickY: Int
            ) {
                // Only the frame counter is ordered. The buttons are overwritten by every message,
                // whatever its frame, and the next completed frame applies them.
                if (frame > lastRemoteFrame) {
                    lastRemoteFrame = frame
                }
                remoteButtonsCurrent = buttons
            }

            override fun onRtt(rttMs: Long) {
                lastRttMs = rttMs
            }

            override fun onHashResult(frame: Int, matches: Boolean, remoteSha256: ByteArray) {
                lastHashFrame = frame
                lastHashMatch = matches
                // Only a HASH carries the peer's hash: it is compared against the state as it is
                // now and answered. A HASH_ACK comes with an empty hash and is only recorded.
                if (!matches && remoteSha256.isNotEmpty()) {
                    // The hash is taken from the state as it is now, which may be later than the
                    // frame that was reported.
                    val localHash = computeStateHash()
                    coordinator?.sendHashAck(frame, localHash.contentEquals(remoteSha256), remoteSha256)
                    lastHashMatch = localHash.contentEquals(remoteSha256)
                }
            }

            override fun onDisconnected(reason: String) {
                onDiagnostic("Desconectado: $reason")
                // Clearing these flags stops frameController from stepping before onFinished runs.
                running = false
                ready = false
                onFinished()
            }

            override fun onError(message: String) {
                onDiagnostic("ERROR: $message")
            }
        }
    }

    private fun sha256(file: File): ByteArray {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { stream ->
                val buffer = ByteArray(8192)
                var read: Int
                // The loop ends when read returns -1 at end of stream.
                while (stream.read(buffer).also { read = it } > 0) {
                    digest.update(buffer, 0, read)
                }
            }
            digest.digest()
        } catch (_: Exception) {
            // Any failure to open or read the file gives a 32-byte zero array instead of an
            // exception.
            ByteArray(32)
        }
    }

    private fun sha256Bytes(bytes: ByteArray): ByteArray {
        return MessageDigest.getInstance("SHA-256").digest(bytes)
    }

    fun computeStateHash(): ByteArray {
        return sha256Bytes(view.serializeState(false))
    }

    fun sendPeriodicHash() {
        if (!running || !handshakeDone) return
        val hash = computeStateHash()
        // currentFrame is the last frame onFrameCompleted reported, so the hash is labelled with
        // that frame.
        coordinator?.sendHash(currentFrame, hash)
    }

    // Keeps the peer's read timeout from ending the session while frames pause, and feeds RTT.
    fun sendPing() {
        if (running && handshakeDone) coordinator?.sendPing()
    }

    fun startGuest(hostIp: String, port: Int) {
        // running is set before the worker starts. That way a stop() during the connect leaves it
        // false, and the worker closes the late coordinator.
        running = true
        onDiagnostic("Calculando fingerprints...")
        startCoordinator { listener ->
            LanNetplayCoordinator.guest(hostIp, port, fingerprint, listener = listener)
        }
    }

    fun startHost(port: Int) {
        running = true
        onDiagnostic("Calculando fingerprints...")
        // The host captures its state here, on the calling thread and before connecting. The guest
        // therefore starts from the state as it was at this call.
        val serializedState = view.serializeState(false)
        startCoordinator { listener ->
            LanNetplayCoordinator.host(port, fingerprint, serializedState, listener = listener)
        }
    }

    // Connects on a worker thread. A failed connect goes to the listener's onError, not thrown,
    // and a coordinator that arrives after stop() is closed at once.
    private fun startCoordinator(create: (LanNetplayCoordinator.Listener) -> LanNetplayCoordinator) {
        val listener = createListener()
        Thread {
            try {
                val started = create(listener)
                // The coordinator is stored before running is checked. Either stop() finds it and
                // closes it, or the worker sees running false and closes it itself.
                coordinator = started
                if (!running) started.close("session_stop")
            } catch (e: IOException) {
                // Only IOException is caught. Any other exception ends the worker thread without
                // reaching the listener.
                listener.onError("${e.message}")
            }
        }.start()
    }

    fun stop() {
        running = false
        ready = false
        // Clearing running and ready first stops frame stepping before the connection is closed.
        coordinator?.close("session_stop")
        coordinator = null
    }
}
