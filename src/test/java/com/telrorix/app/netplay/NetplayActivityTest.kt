/*
 * Runs two NetplayActivity instances under Robolectric in one process, a host and a guest, on the
 * loopback at a free port, each with its own temporary core and ROM files. Tests read the
 * diagnostics text and the view's serialized held-key state. waitFor polls a condition while
 * idling the main looper, so texts posted through runOnUiThread land. After each test, every
 * activity not yet destroyed is torn down so its sockets and threads end.
 */
package com.telrorix.app.netplay

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class NetplayActivityTest {
    @get:Rule
    val files = TemporaryFolder()

    /**
     * A free port is found by binding port 0 and closing that socket right away.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val started = mutableListOf<ActivityController<NetplayActivity>>()

    /**
     * Filtering is needed because some tests already destroy the host themselves.
     */
    @After
    fun leave() = started.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }

    /**
     * Both sides write the same core text, and the ROM text defaults to "rom", so only a guestRom
     * argument makes the two files differ.
     */
    private fun start(role: String, rom: String = "rom"): ActivityController<NetplayActivity> {
        val intent = Intent(Intent.ACTION_MAIN)
            .putExtra(NetplayActivity.EXTRA_ROLE, role)
            .putExtra(NetplayActivity.EXTRA_HOST_IP, "127.0.0.1")
            .putExtra(NetplayActivity.EXTRA_PORT, port)
            .putExtra(NetplayActivity.EXTRA_CORE_ID, "core")
            .putExtra(NetplayActivity.EXTRA_CORE_PATH, files.newFile().apply { writeText("core") }.path)
            .putExtra(NetplayActivity.EXTRA_ROM_PATH, files.newFile().apply { writeText(rom) }.path)
        // setup() drives create through resume and visible, so the view is attached and its frame
        // thread starts.
        return Robolectric.buildActivity(NetplayActivity::class.java, intent).setup().also { started.add(it) }
    }

    private fun text(a: NetplayActivity) = a.diagnostics.text.toString()

    /**
     * Throws if the text has no "Frame: n" part.
     */
    private fun frame(a: NetplayActivity) = Regex("Frame: (\\d+)").find(text(a))!!.groupValues[1].toInt()

    /**
     * Polls every 20 ms for up to 10 s; idling the main looper runs the posted text refreshes.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * These bytes list the held keycodes per port in sorted order, so equal bytes mean the same
     * keys held on the same ports.
     */
    private fun state(a: NetplayActivity) = a.retroView.serializeState(false)

    private fun connect(guestRom: String = "rom"): Pair<ActivityController<NetplayActivity>, ActivityController<NetplayActivity>> {
        val host = start("host")
        waitFor("host listening") { text(host.get()).contains("Esperando invitado") }
        // The pause gives the host's frame thread time to run, so still showing Frame: 0 shows no
        // frame steps before a guest joins.
        Thread.sleep(300)
        assertTrue(text(host.get()).contains("Frame: 0"))
        return host to start("guest", guestRom)
    }

    private fun ready(): Pair<NetplayActivity, NetplayActivity> {
        val (host, guest) = connect()
        waitFor("frames on both") { frame(host.get()) > 0 && frame(guest.get()) > 0 }
        return host.get() to guest.get()
    }

    @Test
    fun hostAndGuestJoinWithTheHostStateAndStepFrames() {
        val (host, guest) = ready()
        // Right after joining, the guest's state must equal the host's byte for byte.
        assertTrue(state(guest).contentEquals(state(host)))
    }

    @Test
    fun anotherRomOnTheGuestFailsTheHandshakeAndStepsNoFrame() {
        val (host, guest) = connect(guestRom = "other rom")
        waitFor("mismatch on both") {
            text(guest.get()).contains("Handshake fallido: ROM no coincide") &&
                text(host.get()).contains("Handshake fallido: fingerprint mismatch")
        }
        Thread.sleep(300)
        // A sum of 0 means neither side stepped a single frame.
        assertEquals(0, frame(host.get()) + frame(guest.get()))
    }

    @Test
    fun keysReachThePeerViewOnTheSenderPort() {
        val (host, guest) = ready()
        host.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        // The host's own view already holds A, so this snapshot is what the guest must reach for
        // the key to count as applied on the same port.
        val held = state(host)
        waitFor("DOWN on port 0 of the guest") { state(guest).contentEquals(held) }
        host.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A))
        waitFor("UP on port 0 of the guest") { state(guest).contentEquals(state(host)) }
        guest.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B))
        val guestHeld = state(guest)
        // The guest's B must show up on the host under the guest's port.
        waitFor("DOWN on port 1 of the host") { state(host).contentEquals(guestHeld) }
    }

    @Test
    fun tickShowsRtt() {
        val (host, _) = ready()
        // RTT appears only after the one-second tick's ping is answered.
        waitFor("RTT") { text(host).contains(Regex("RTT: \\d+ms")) }
    }

    @Test
    fun leavingFinishesThePeer() {
        val (host, guest) = connect()
        waitFor("ready") { frame(guest.get()) > 0 }
        // Destroying the host runs its stop(); the guest must report the clean disconnect and
        // finish.
        host.pause().stop().destroy()
        waitFor("guest finished") { guest.get().isFinishing }
        assertTrue(text(guest.get()).contains("Desconectado: desconexion limpia"))
    }

    @Test
    fun aHostLeftBeforeAnyGuestSaysByeToTheGuestThatComesLater() {
        val host = start("host")
        waitFor("host listening") { text(host.get()).contains("Esperando invitado") }
        host.pause().stop().destroy()
        Thread.sleep(300)
        // A 3 s read timeout makes a missing BYE fail instead of hanging.
        Socket("127.0.0.1", port).use {
            it.soTimeout = 3000
            assertEquals(LanNetplayCoordinator.MSG_BYE, DataInputStream(it.getInputStream()).readByte())
        }
    }

    @Test
    fun aGuestWithNoHostShowsTheConnectError() {
        val guest = start("guest")
        // Nothing listens on the port, so the guest's connect fails.
        waitFor("connect error") { text(guest.get()).contains("ERROR:") }
    }

    @Test
    fun hashCheckShowsSyncOkThenDesyncOnBothSides() {
        val (host, guest) = ready()
        waitFor("SYNC OK") { text(host).contains("SYNC OK") && text(guest).contains("SYNC OK") }
        // This key goes only into the host's view on port 3 and never through the session, so the
        // states differ and the periodic hash check must flag it on both sides.
        host.retroView.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 3)
        waitFor("DESYNC") { text(host).contains("DESYNC!") && text(guest).contains("DESYNC!") }
        // 2.5 s covers more than two ticks, showing DESYNC stays rather than going back to SYNC
        // OK.
        Thread.sleep(2500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(text(host).contains("DESYNC!") && text(guest).contains("DESYNC!"))
    }
}
