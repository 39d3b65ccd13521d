// Stand-in for LibretroDroid's GLRetroView, which no registry here serves. It is a plain View: it
// loads no core and draws and plays nothing. It keeps the keys held on each port as its whole
// state, and runs frames on its own thread through the FrameExecutionController handed to it.
package com.swordfish.libretrodroid

import android.content.Context
import android.view.KeyEvent
import android.view.View
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.TreeMap
import java.util.TreeSet
import kotlin.concurrent.thread

class GLRetroView(context: Context) : View(context) {

    interface FrameExecutionController {
        fun shouldStepOneFrame(): Boolean
        fun onFrameCompleted(frame: Int)
    }

    @Volatile
    var frameExecutionController: FrameExecutionController? = null

    // Port -> held keycodes, both sorted, so equal holdings serialize to equal bytes.
    private val heldKeys = TreeMap<Int, TreeSet<Int>>()

    @Volatile
    private var renderThread: Thread? = null

    private var frame = 0

    fun sendKeyEvent(action: Int, keyCode: Int, port: Int) {
        synchronized(heldKeys) {
            val keys = heldKeys.getOrPut(port) { TreeSet() }
            if (action == KeyEvent.ACTION_DOWN) keys.add(keyCode) else keys.remove(keyCode)
            if (keys.isEmpty()) heldKeys.remove(port)
        }
    }

    fun serializeState(ignored: Boolean): ByteArray = synchronized(heldKeys) {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(heldKeys.size)
            for ((port, keys) in heldKeys) {
                out.writeInt(port)
                out.writeInt(keys.size)
                keys.forEach { out.writeInt(it) }
            }
        }
        bytes.toByteArray()
    }

    fun unserializeState(state: ByteArray, ignored: Boolean): Boolean = synchronized(heldKeys) {
        val input = DataInputStream(state.inputStream())
        heldKeys.clear()
        repeat(input.readInt()) {
            val port = input.readInt()
            heldKeys[port] = TreeSet(List(input.readInt()) { input.readInt() })
        }
        true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val render = thread(start = false, isDaemon = true, name = "retro-render") {
            while (renderThread == Thread.currentThread()) {
                val controller = frameExecutionController
                if (controller != null && controller.shouldStepOneFrame()) {
                    controller.onFrameCompleted(++frame)
                }
                Thread.sleep(16)
            }
        }
        renderThread = render
        render.start()
    }

    override fun onDetachedFromWindow() {
        renderThread = null
        super.onDetachedFromWindow()
    }
}
