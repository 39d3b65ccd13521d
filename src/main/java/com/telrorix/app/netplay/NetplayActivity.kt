/*
 * Reads the role, port, core and ROM paths from the intent extras, stacks the diagnostics text
 * above the emulator view, and builds a NetplaySession wired to both through callbacks. The
 * session's frame controller is handed to the view, so frames step only when the session allows,
 * and then hosting or joining begins. Once the session reports ready, a single-thread scheduler
 * sends a state hash and a ping every TICK_MS and redraws the text. Gamepad keys go straight to
 * the local view and, as a button bitmask, to the session. On destroy, stop() is queued on that
 * same thread.
 */
package com.telrorix.app.netplay

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.TextView
import com.swordfish.libretrodroid.GLRetroView
import com.telrorix.app.netplay.LanNetplayCoordinator.Role
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The app's start: builds the emulator view and the diagnostics text, joins them through a
 * NetplaySession and hosts or joins as the intent extras say.
 */
class NetplayActivity : Activity() {
    companion object {
        /** "host" or "guest"; anything else hosts. */
        const val EXTRA_ROLE = "role"
        /** The host's address, read by the guest only. */
        const val EXTRA_HOST_IP = "host_ip"
        const val EXTRA_PORT = "port"
        const val EXTRA_CORE_ID = "core_id"
        const val EXTRA_CORE_PATH = "core_path"
        const val EXTRA_ROM_PATH = "rom_path"
        private const val TICK_MS = 1000L
    }

    lateinit var retroView: GLRetroView
    lateinit var diagnostics: TextView
    private lateinit var session: NetplaySession

    // Network writes may not run on the UI thread, so the tick and stop() run on this one.
    private val worker = Executors.newSingleThreadScheduledExecutor()

    @Volatile
    private var lastMessage = ""

    private var heldButtons = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the exact string "guest" picks GUEST; a missing extra is null and so hosts.
        val role = if (intent.getStringExtra(EXTRA_ROLE) == "guest") Role.GUEST else Role.HOST
        retroView = GLRetroView(this)
        diagnostics = TextView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(diagnostics)
            // Height 0 with weight 1 gives the view all the height the text leaves.
            addView(retroView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
        session = NetplaySession(
            retroView, role,
            intent.getStringExtra(EXTRA_CORE_ID).orEmpty(),
            File(intent.getStringExtra(EXTRA_CORE_PATH).orEmpty()),
            File(intent.getStringExtra(EXTRA_ROM_PATH).orEmpty()),
            onDiagnostic = { lastMessage = it; refreshText() },
            onReady = {
                worker.scheduleAtFixedRate({
                    session.sendPeriodicHash()
                    session.sendPing()
                    refreshText()
                }, 0, TICK_MS, TimeUnit.MILLISECONDS)
            },
            onFinished = { runOnUiThread { finish() } },
        )
        retroView.frameExecutionController = session.frameController
        // Falls back to the coordinator's DEFAULT_PORT when no port extra is given.
        val port = intent.getIntExtra(EXTRA_PORT, LanNetplayCoordinator.DEFAULT_PORT)
        if (role == Role.HOST) session.startHost(port)
        else session.startGuest(intent.getStringExtra(EXTRA_HOST_IP).orEmpty(), port)
    }

    /**
     * Callers include the worker and session callbacks, so the TextView write is posted to the UI
     * thread; lastMessage is volatile so each thread sees the newest message.
     */
    private fun refreshText() = runOnUiThread {
        diagnostics.text = "$lastMessage\n${session.diagnosticText}"
    }

    /**
     * Mapped gamepad keys are consumed here; any other key falls through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent) =
        onGamepadKey(keyCode, event) || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent) =
        onGamepadKey(keyCode, event) || super.onKeyUp(keyCode, event)

    private fun onGamepadKey(keyCode: Int, event: KeyEvent): Boolean {
        // Reverse lookup from keycode to bit index by scanning the map; unmapped keys return
        // false.
        val bit = NetplaySession.BUTTON_KEYCODES.entries.find { it.value == keyCode }?.key ?: return false
        retroView.sendKeyEvent(event.action, keyCode, session.localPort)
        // With bit 3, DOWN turns a mask of 0 into 8 and the matching UP clears it back to 0.
        heldButtons = if (event.action == KeyEvent.ACTION_DOWN) heldButtons or (1 shl bit)
        else heldButtons and (1 shl bit).inv()
        // The whole mask goes to the session on every change, not just the changed bit.
        session.setLocalButtons(heldButtons)
        return true
    }

    override fun onDestroy() {
        // stop() waits behind any running tick on the same thread and stays off the UI thread;
        // shutdown still runs this queued task, while a ScheduledThreadPoolExecutor by default
        // drops its periodic tick on shutdown.
        worker.execute { session.stop() }
        worker.shutdown()
        super.onDestroy()
    }
}
