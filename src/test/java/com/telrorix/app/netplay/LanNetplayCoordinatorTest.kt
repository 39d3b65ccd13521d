/*
 * Checks how the coordinator, acting as guest, reports protocol errors. Each test opens a server
 * socket on a free port, starts the guest toward it with a fixed fingerprint, and writes raw bytes
 * in the host's place. A dynamic-proxy listener records every callback as "method: first argument"
 * in a queue. awaitError drains that queue until an error entry appears.
 */
package com.telrorix.app.netplay

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.DataInputStream
import java.io.DataOutputStream
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The coordinator's error paths, as a guest facing a raw socket that plays the host. */
class LanNetplayCoordinatorTest {
    private val events = LinkedBlockingQueue<String>()

    /**
     * Every Listener method gets the same handler, which records the name and the first argument
     * (null when there are none).
     */
    private val listener = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(LanNetplayCoordinator.Listener::class.java)
    ) { _, method, args -> events.add("${method.name}: ${args?.firstOrNull()}"); null } as LanNetplayCoordinator.Listener

    /**
     * Other events are skipped. Each poll waits up to 5 s, so the test fails only if 5 s pass with
     * no event at all.
     */
    private fun awaitError(): String {
        while (true) {
            val event = events.poll(5, TimeUnit.SECONDS) ?: error("no error reported")
            if (event.startsWith("onError")) return event
        }
    }

    /**
     * The guest is started before accept(); its connection waits in the backlog until it is
     * accepted. The server socket closes once talk returns.
     */
    private fun rawHost(talk: (DataInputStream, DataOutputStream) -> Unit) = ServerSocket(0).use { server ->
        val fingerprint = LanNetplayCoordinator.Fingerprint("core", ByteArray(32), ByteArray(32))
        LanNetplayCoordinator.guest("127.0.0.1", server.localPort, fingerprint, listener = listener)
        server.accept().use { talk(DataInputStream(it.getInputStream()), DataOutputStream(it.getOutputStream())) }
    }

    /**
     * The magic's bytes followed by the version as a 2-byte big-endian short; the defaults are
     * what the guest accepts.
     */
    private fun DataOutputStream.header(magic: String = "CTNL", version: Int = 1) {
        write(magic.toByteArray())
        writeShort(version)
        flush()
    }

    @Test
    fun handshakeRefusesAnotherMagicOrVersion() {
        // Each block uses a fresh socket and guest, so each mismatch is checked on its own.
        rawHost { _, out ->
            out.header(magic = "XTNL")
            assertEquals("onError: Handshake: magic mismatch", awaitError())
        }
        rawHost { _, out ->
            out.header(version = 2)
            assertEquals("onError: Handshake: version mismatch: 2", awaitError())
        }
    }

    @Test
    fun unknownMessageAfterHandshakeEndsTheSession() = rawHost { input, out ->
        // magic, version, HELLO, coreId "core", both hashes, role
        input.readFully(ByteArray(4 + 2 + 1 + 2 + 4 + 64 + 1))
        // The guest's hello is 78 bytes (4+2+1+2+4+64+1): the coreId "core" with a 2-byte length,
        // plus two 32-byte hashes. The host then answers with a valid header.
        out.header()
        // An OK HELLO_ACK followed by four zero bytes completes the handshake.
        out.write(byteArrayOf(LanNetplayCoordinator.MSG_HELLO_ACK, LanNetplayCoordinator.STATUS_OK, 0, 0, 0, 0))
        assertEquals(LanNetplayCoordinator.MSG_READY, input.readByte())
        // 42 is no known message type, so the guest must report the error and then send BYE.
        out.write(42)
        out.flush()
        assertEquals("onError: Mensaje desconocido: 42", awaitError())
        assertEquals(LanNetplayCoordinator.MSG_BYE, input.readByte())
    }
}
