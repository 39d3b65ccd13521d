/*
 * Runs one TCP session between two peers for lockstep play. A host accepts a single connection, a
 * guest dials it, and both complete a fixed handshake before any input flows. The factory host or
 * guest opens the socket on the calling thread. start then spawns a handshake thread, and on
 * success that thread starts the receive thread, which decodes each message and forwards it to the
 * Listener. All writes go through outLock so messages never interleave on the stream, and
 * handshakeDone gates the public senders. Every failure path ends in close, which flips running
 * once so later errors stay silent.
 */
package com.telrorix.app.netplay

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Arrays
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * Coordinador del handshake y canal de inputs lockstep para netplay nativo
 * sobre TCP. Una instancia = una sesión activa entre host y guest.
 *
 * Protocolo (todos los enteros en big-endian):
 *
 *   Byte MAGIC = 'C'
 *   Byte MAGIC = 'T'
 *   Byte MAGIC = 'N'
 *   Byte MAGIC = 'L'
 *   Short VERSION = 1
 *
 *   Byte MSG_HELLO = 1
 *   Short  coreId_utf8_length
 *   bytes...
 *   bytes  coreSha256 (32 bytes)
 *   bytes  romSha256  (32 bytes)
 *   Byte   role (0=host, 1=guest)
 *
 *   Byte MSG_HELLO_ACK = 2
 *   Byte status (0=ok, 1=rom_mismatch, 2=core_mismatch, 3=version_unsupported)
 *   Int   state_size (solo si status==0 y role==guest)
 *   bytes state        (solo si status==0 y role==guest)
 *
 *   Byte MSG_READY = 3       <- guest lo manda tras un ack aceptado
 *
 *   Byte MSG_INPUT = 4
 *   Int  frame
 *   Byte buttons
 *   Int  aux
 *   Short stick_x
 *   Short stick_y
 *
 *   Byte MSG_HASH = 5
 *   Int   frame
 *   bytes sha256 (32)
 *
 *   Byte MSG_HASH_ACK = 6
 *   Int   frame
 *   Byte  matches
 *   bytes sha256 (32)
 *
 *   Byte MSG_PING = 7
 *   Long timestamp_ms
 *
 *   Byte MSG_PONG = 8
 *   Long timestamp_ms_echo
 *
 *   Byte MSG_BYE = 9
 *   Byte reason   (1=desconexion limpia, 2=timeout, 3=error de protocolo)
 */
class LanNetplayCoordinator private constructor(
    private val role: Role,
    private val socket: Socket,
    private val inputDelayFrames: Int,
    private val initialState: ByteArray?,
    private val listener: Listener,
) {
    /**
     * Its ordinal is the role byte written in HELLO, so HOST is 0 and GUEST is 1; reordering the
     * constants changes the wire value.
     */
    enum class Role { HOST, GUEST }

    /**
     * Most callbacks run on the handshake or receive threads. The exceptions are the onStatus
     * calls made inside host and guest, and onError from a failed send, which run on whatever
     * thread called those methods.
     */
    interface Listener {
        fun onStatus(message: String)
        fun onConnected(role: Role)
        fun onReady()
        fun onRemoteInput(frame: Int, buttons: Int, aux: Int, stickX: Int, stickY: Int)
        fun onHashResult(frame: Int, matches: Boolean, remoteSha256: ByteArray)
        fun onInitialStateReceived(state: ByteArray)
        fun onRtt(rttMs: Long)
        fun onDisconnected(reason: String)
        fun onError(message: String)
        fun onDiagnostic(message: String)
    }

    /**
     * Both hashes must be exactly 32 bytes or sendHello throws. Only the two hashes, not coreId,
     * decide compareFingerprints. The generated equals compares arrays by reference, which is why
     * the comparison uses Arrays.equals.
     */
    data class Fingerprint(
        val coreId: String,
        val coreSha256: ByteArray,
        val romSha256: ByteArray,
    )

    /**
     * Starts true and turns false only in close. The catch blocks and the receive loop check it so
     * that a deliberate close does not also report an error.
     */
    private val running = AtomicBoolean(true)
    /**
     * Guards output for every writer: the handshake thread, the receive thread sending pongs, and
     * callers of the send methods. A partial message from two writers at once would desynchronise
     * the peer's parser.
     */
    private val outLock = Object()
    private val output = DataOutputStream(socket.getOutputStream())
    private val input = DataInputStream(socket.getInputStream())
    /**
     * Highest frame passed to sendLocalInput; remoteFrameCounter is the highest frame read from
     * MSG_INPUT.
     */
    private val localFrameCounter = AtomicInteger(0)
    private val remoteFrameCounter = AtomicInteger(0)
    /**
     * Wall-clock time at which the last PONG was read.
     */
    private val lastPongTs = AtomicLong(0)
    /**
     * Set only after READY has been sent or received; until then the input and hash senders return
     * without writing.
     */
    private val handshakeDone = AtomicBoolean(false)

    val inputDelay: Int get() = inputDelayFrames
    val localFrame: Int get() = localFrameCounter.get()
    val remoteFrame: Int get() = remoteFrameCounter.get()
    val isHandshakeDone: Boolean get() = handshakeDone.get()
    val isRunning: Boolean get() = running.get()

    companion object {
        private const val TAG = "LanNetplay"
        const val DEFAULT_PORT = 50121
        private const val VERSION = 1
        private const val HANDSHAKE_TIMEOUT_MS = 10000
        // Applied as SO_TIMEOUT, so any blocking read, including the idle wait in the receive
        // loop, throws after 5 s without bytes and ends the session.
        private const val READ_TIMEOUT_MS = 5000
        private const val INPUT_DELAY_DEFAULT = 2
        // Upper bound the guest accepts for the state length in HELLO_ACK, checked before
        // allocating the array.
        private const val MAX_STATE_SIZE = 16 * 1024 * 1024 // 16 MB

        const val MSG_HELLO: Byte = 1
        const val MSG_HELLO_ACK: Byte = 2
        const val MSG_READY: Byte = 3
        const val MSG_INPUT: Byte = 4
        const val MSG_HASH: Byte = 5
        const val MSG_HASH_ACK: Byte = 6
        const val MSG_PING: Byte = 7
        const val MSG_PONG: Byte = 8
        const val MSG_BYE: Byte = 9

        const val STATUS_OK: Byte = 0
        const val STATUS_ROM_MISMATCH: Byte = 1
        const val STATUS_CORE_MISMATCH: Byte = 2
        const val STATUS_VERSION: Byte = 3

        private const val MAGIC = "CTNL"

        // Blocks the calling thread until a guest connects, since accept has no timeout. use
        // closes the listening socket right after the first accept, so no second guest can connect
        // on it. The handshake continues on a background thread, so the returned coordinator is
        // not yet ready.
        fun host(
            port: Int = DEFAULT_PORT,
            fingerprint: Fingerprint,
            initialState: ByteArray,
            inputDelay: Int = INPUT_DELAY_DEFAULT,
            listener: Listener,
        ): LanNetplayCoordinator {
            listener.onStatus("Esperando invitado en puerto $port ...")
            val server = ServerSocket(port)
            server.soTimeout = 0 // accept blocking
            val clientSocket = server.use { it.accept() }
            clientSocket.tcpNoDelay = true
            clientSocket.soTimeout = READ_TIMEOUT_MS
            listener.onStatus("Invitado conectado: ${clientSocket.inetAddress.hostAddress}")

            val coordinator = LanNetplayCoordinator(
                Role.HOST, clientSocket, inputDelay, initialState, listener
            )
            coordinator.start(fingerprint)
            return coordinator
        }

        // Connecting may block up to HANDSHAKE_TIMEOUT_MS (10 s) before throwing. Like host, it
        // returns before the handshake finishes, and the ack outcome arrives through the listener.
        fun guest(
            hostIp: String,
            port: Int = DEFAULT_PORT,
            fingerprint: Fingerprint,
            inputDelay: Int = INPUT_DELAY_DEFAULT,
            listener: Listener,
        ): LanNetplayCoordinator {
            listener.onStatus("Conectando a $hostIp:$port ...")
            val socket = Socket()
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(hostIp, port), HANDSHAKE_TIMEOUT_MS)
            socket.soTimeout = READ_TIMEOUT_MS
            listener.onStatus("Conectado al host")

            val coordinator = LanNetplayCoordinator(
                Role.GUEST, socket, inputDelay, null, listener
            )
            coordinator.start(fingerprint)
            return coordinator
        }

        // Returns a fresh 32-byte digest, the size that sendHash and sendHashAck require.
        fun sha256(data: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(data)

        // Two lowercase hex digits per byte, so a 32-byte digest gives 64 characters and a byte of
        // -1 prints as ff.
        fun sha256Hex(data: ByteArray): String = sha256(data).joinToString("") { "%02x".format(it) }
    }

    // ── start ──────────────────────────────────────────────────────────────

    private fun start(fingerprint: Fingerprint) {
        // The guest writes first and the host reads before writing, so neither side waits on the
        // other. A wrong magic or version throws inside recvMagic and ends in the catch below.
        thread(isDaemon = true, name = "netplay-handshake") {
            try {
                if (role == Role.GUEST) {
                    // Guest: enviar magic y hello, recibir magic y ack
                    sendMagic()
                    sendHello(fingerprint)
                    recvMagic()
                    val ack = recvHelloAck()
                    // A non-OK ack carries no state, so recvHelloAck read nothing further and the
                    // stream stays aligned while the session ends.
                    if (ack.status != STATUS_OK) {
                        val msg = when (ack.status) {
                            STATUS_ROM_MISMATCH -> "ROM no coincide"
                            STATUS_CORE_MISMATCH -> "Core no coincide"
                            STATUS_VERSION -> "Version de protocolo no compatible"
                            else -> "Error desconocido (${ack.status})"
                        }
                        listener.onError("Handshake fallido: $msg")
                        close("handshake_failed")
                        return@thread
                    }
                    if (ack.state != null) {
                        listener.onInitialStateReceived(ack.state)
                    }
                    listener.onConnected(role)
                    // READY is the last handshake step; the host is blocked in recvReady until it
                    // arrives.
                    sendReady()
                } else {
                    // Host: recibir magic, recibir hello, verificar, enviar magic, ack
                    recvMagic()
                    val remoteFp = recvHello()
                    val status = compareFingerprints(fingerprint, remoteFp)
                    sendMagic()
                    // The ack goes out even on mismatch so the guest can report the specific
                    // reason before both sides close. The state travels only with an OK status.
                    sendHelloAck(status, if (status == STATUS_OK) initialState else null)
                    if (status != STATUS_OK) {
                        listener.onError("Handshake fallido: fingerprint mismatch")
                        close("handshake_failed")
                        return@thread
                    }
                    listener.onConnected(role)
                    recvReady()
                }

                // Set before onReady so that senders called from that callback are not dropped.
                handshakeDone.set(true)
                listener.onReady()
                listener.onStatus("Lockstep activo (delay=${inputDelayFrames}f)")

                // Ya que el handshake terminó, iniciar el loop de recepción.
                startIoLoop()
            } catch (e: Exception) {
                // When close already ran, the exception comes from the socket closing and is not
                // reported.
                if (running.get()) {
                    listener.onError("Handshake: ${e.message}")
                    close("handshake_exception")
                }
            }
        }
    }

    private fun startIoLoop() {
        thread(isDaemon = true, name = "netplay-recv") {
            try {
                while (running.get()) {
                    // Blocks here between messages; the read timeout turns a silent peer into an
                    // IOException.
                    val msgType = input.readByte()
                    when (msgType) {
                        MSG_INPUT -> {
                            val frame = input.readInt()
                            val buttons = input.readUnsignedByte()
                            val aux = input.readInt()
                            val sx = input.readShort()
                            val sy = input.readShort()
                            // Keeps only the highest frame. Inputs for frame 7 then 5 leave
                            // remoteFrame at 7, though both still reach the listener.
                            if (frame > remoteFrameCounter.get())
                                remoteFrameCounter.set(frame)
                            listener.onRemoteInput(frame, buttons, aux, sx.toInt(), sy.toInt())
                        }
                        MSG_HASH -> {
                            val frame = input.readInt()
                            val sha = ByteArray(32)
                            input.readFully(sha)
                            // The peer's own state hash reaches the listener with its full 32
                            // bytes and matches=false. The non-empty array is what sets it apart
                            // from a HASH_ACK.
                            listener.onHashResult(frame, false, sha)
                        }
                        MSG_HASH_ACK -> {
                            val frame = input.readInt()
                            val matches = input.readUnsignedByte() == 1
                            val sha = ByteArray(32)
                            input.readFully(sha)
                            // The echoed hash is not passed on: an empty one tells the listener
                            // that this is the peer's verdict, to record and not to answer.
                            listener.onHashResult(frame, matches, ByteArray(0))
                        }
                        MSG_PING -> {
                            val ts = input.readLong()
                            // Answered directly from this thread; an IOException thrown by
                            // sendPong lands in the catch below.
                            sendPong(ts)
                        }
                        MSG_PONG -> {
                            val ts = input.readLong()
                            val now = System.currentTimeMillis()
                            lastPongTs.set(now)
                            // The timestamp is the one this side wrote in its own PING, so both
                            // ends of the subtraction use the local clock. For example, sent at
                            // 1000 and read back at 1042 gives 42 ms.
                            listener.onRtt(now - ts)
                        }
                        MSG_BYE -> {
                            val reason = input.readUnsignedByte()
                            val reasonStr = when (reason) {
                                1 -> "desconexion limpia"
                                2 -> "timeout"
                                3 -> "error de protocolo"
                                else -> "razon $reason"
                            }
                            listener.onDisconnected(reasonStr)
                            // close marks the session stopped before the loop returns, so there is
                            // no second report.
                            close("remote_bye")
                            return@thread
                        }
                        else -> {
                            // With an unknown type the payload length is unknown, so the stream
                            // position can no longer be trusted and the session ends.
                            listener.onError("Mensaje desconocido: $msgType")
                            close("unknown_msg")
                            return@thread
                        }
                    }
                }
            } catch (e: IOException) {
                // Covers both network loss and the read timeout. After a local close, the closed
                // socket also lands here but is ignored.
                if (running.get()) {
                    listener.onDisconnected("conexion perdida: ${e.message}")
                    close("recv_io")
                }
            }
        }
    }

    // ── Handshake helpers ──────────────────────────────────────────────────

    private fun sendMagic() {
        synchronized(outLock) {
            // Four ASCII bytes followed by a 2-byte version, six bytes in all.
            output.write(MAGIC.toByteArray(Charsets.US_ASCII))
            output.writeShort(VERSION)
            output.flush()
        }
    }

    private fun recvMagic() {
        val magic = ByteArray(4)
        input.readFully(magic)
        if (String(magic, Charsets.US_ASCII) != MAGIC)
            throw IOException("magic mismatch")
        val ver = input.readUnsignedShort()
        if (ver != VERSION)
            throw IOException("version mismatch: $ver")
    }

    private fun sendHello(fp: Fingerprint) {
        synchronized(outLock) {
            output.writeByte(MSG_HELLO.toInt())
            val coreBytes = fp.coreId.toByteArray(Charsets.UTF_8)
            // writeShort keeps only the low 16 bits and the reader treats the value as unsigned;
            // recvHello accepts lengths up to 1024.
            output.writeShort(coreBytes.size)
            output.write(coreBytes)
            // A wrong size throws IOException part-way through the message, and the handshake
            // catch in start reports it and closes.
            if (fp.coreSha256.size != 32) throw IOException("coreSha256 size")
            output.write(fp.coreSha256)
            if (fp.romSha256.size != 32) throw IOException("romSha256 size")
            output.write(fp.romSha256)
            output.writeByte(role.ordinal)
            output.flush()
        }
    }

    private fun recvHello(): Fingerprint {
        val msgType = input.readByte()
        if (msgType != MSG_HELLO) throw IOException("expected HELLO, got $msgType")

        val coreLen = input.readUnsignedShort()
        // Caps an allocation sized by the peer; a longer id ends the handshake.
        if (coreLen > 1024) throw IOException("coreId too long: $coreLen")
        val coreBytes = ByteArray(coreLen)
        input.readFully(coreBytes)
        val coreId = String(coreBytes, Charsets.UTF_8)

        val coreSha = ByteArray(32)
        input.readFully(coreSha)
        val romSha = ByteArray(32)
        input.readFully(romSha)

        // Read only to consume the byte and keep the stream aligned; its value is not checked.
        input.readUnsignedByte() // role remoto (0=host, 1=guest)

        return Fingerprint(coreId, coreSha, romSha)
    }

    private fun sendHelloAck(status: Byte, state: ByteArray?) {
        synchronized(outLock) {
            output.writeByte(MSG_HELLO_ACK.toInt())
            output.writeByte(status.toInt())
            // Matches recvHelloAck's layout: a length-prefixed state follows only an OK status.
            if (status == STATUS_OK && state != null) {
                output.writeInt(state.size)
                output.write(state)
            }
            output.flush()
        }
    }

    private fun recvHelloAck(): HelloAck {
        val msgType = input.readByte()
        if (msgType != MSG_HELLO_ACK) throw IOException("expected HELLO_ACK, got $msgType")
        val status = input.readByte()
        var state: ByteArray? = null
        // Only the guest expects state, matching the host being the only side that sends an ack.
        if (status == STATUS_OK && role == Role.GUEST) {
            val size = input.readInt()
            // A negative length, or one over 16 MB, is rejected before the ByteArray is allocated.
            if (size < 0 || size > MAX_STATE_SIZE) throw IOException("state size out of bounds: $size")
            state = ByteArray(size)
            input.readFully(state)
        }
        return HelloAck(status, state)
    }

    private fun sendReady() {
        synchronized(outLock) {
            output.writeByte(MSG_READY.toInt())
            output.flush()
        }
    }

    private fun recvReady() {
        val msgType = input.readByte()
        if (msgType != MSG_READY) throw IOException("expected READY, got $msgType")
    }

    /**
     * Core is checked first, so when both hashes differ the status is core mismatch.
     */
    private fun compareFingerprints(local: Fingerprint, remote: Fingerprint): Byte {
        if (!Arrays.equals(local.coreSha256, remote.coreSha256))
            return STATUS_CORE_MISMATCH
        if (!Arrays.equals(local.romSha256, remote.romSha256))
            return STATUS_ROM_MISMATCH
        return STATUS_OK
    }

    private data class HelloAck(val status: Byte, val state: ByteArray?)

    // ── Envío en tiempo de ejecución ───────────────────────────────────────

    fun sendLocalInput(frame: Int, buttons: Int, aux: Int, stickX: Int, stickY: Int) {
        /**
         * Calls made before the handshake completes are dropped, not queued.
         */
        if (!handshakeDone.get()) return
        synchronized(outLock) {
            try {
                output.writeByte(MSG_INPUT.toInt())
                output.writeInt(frame)
                // Only the low 8 bits of buttons go on the wire, and the peer reads them back as
                // 0–255, so 300 arrives as 44. stickX and stickY are likewise cut to 16 bits and
                // read back signed.
                output.writeByte(buttons)
                output.writeInt(aux)
                output.writeShort(stickX)
                output.writeShort(stickY)
                output.flush()
            } catch (e: IOException) {
                listener.onError("sendInput: ${e.message}")
                close("send_io")
            }
        }
        /**
         * Moves only forward, the same rule as remoteFrame.
         */
        if (frame > localFrameCounter.get()) localFrameCounter.set(frame)
    }

    fun sendHash(frame: Int, stateHash: ByteArray) {
        // A hash that is not exactly 32 bytes is ignored, since the reader always consumes 32
        // bytes. Any call before the handshake is also ignored.
        if (!handshakeDone.get() || stateHash.size != 32) return
        synchronized(outLock) {
            try {
                output.writeByte(MSG_HASH.toInt())
                output.writeInt(frame)
                output.write(stateHash)
                output.flush()
            } catch (e: IOException) {
                listener.onError("sendHash: ${e.message}")
                close("send_io")
            }
        }
    }

    /**
     * remoteHash is sent back as received, and the peer's receive loop reads the bytes but
     * discards them.
     */
    fun sendHashAck(frame: Int, matches: Boolean, remoteHash: ByteArray) {
        if (!handshakeDone.get() || remoteHash.size != 32) return
        synchronized(outLock) {
            try {
                output.writeByte(MSG_HASH_ACK.toInt())
                output.writeInt(frame)
                output.writeByte(if (matches) 1 else 0)
                output.write(remoteHash)
                output.flush()
            } catch (e: IOException) {
                listener.onError("sendHashAck: ${e.message}")
                close("send_io")
            }
        }
    }

    /**
     * The timestamp written here comes back unchanged in PONG and becomes the onRtt value.
     */
    fun sendPing() {
        synchronized(outLock) {
            try {
                output.writeByte(MSG_PING.toInt())
                output.writeLong(System.currentTimeMillis())
                output.flush()
            } catch (e: IOException) {
                listener.onError("sendPing: ${e.message}")
                close("send_io")
            }
        }
    }

    /**
     * Has no catch of its own; it runs only on the receive thread, whose IOException handler
     * covers it.
     */
    private fun sendPong(ts: Long) {
        synchronized(outLock) {
            output.writeByte(MSG_PONG.toInt())
            output.writeLong(ts)
            output.flush()
        }
    }

    // ── Cierre ─────────────────────────────────────────────────────────────

    fun close(reason: String) {
        // compareAndSet lets only the first caller proceed, so close called from several threads
        // sends at most one BYE.
        if (!running.compareAndSet(true, false)) return
        try {
            synchronized(outLock) {
                output.writeByte(MSG_BYE.toInt())
                // The reason argument is not sent; every BYE from this side carries 1.
                output.writeByte(1) // reason = desconexion limpia
                output.flush()
            }
        } catch (_: Exception) {}
        try {
            // Closing the socket unblocks the receive thread's pending read, which then throws and
            // exits quietly because running is already false.
            socket.close()
        } catch (_: Exception) {}
    }
}
