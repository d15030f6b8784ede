package com.ixsavex.app

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A reply as the Dart side sees it: "success", "error" or "notImplemented", with its value. */
class Reply(val kind: String, val value: Any? = null) {
    override fun toString() = if (value == null) kind else "$kind $value"
}

/** Sends one call as the Dart side does, idling the main looper until its reply has come (ten seconds at most). */
fun MainActivity.callFromDart(channel: String, method: String): Reply? {
    var reply: Reply? = null
    flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, null), object : MethodChannel.Result {
        override fun success(result: Any?) { reply = Reply("success", result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply("error", "$errorCode $errorMessage") }
        override fun notImplemented() { reply = Reply("notImplemented") }
    })
    val deadline = System.currentTimeMillis() + 10_000
    while (reply == null && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return reply
}

/**
 * The start: launches MainActivity as Android does and plays its Dart side, printing one line a call.
 * -Dcalls=<channel>:<method>,... picks the calls; without it, every method of the four channels.
 */
@RunWith(RobolectricTestRunner::class)
class DartSide {
    private val everyCall = listOf(
        "com.ixsavex/pip:isPipSupported", "com.ixsavex/pip:enterPip", "com.ixsavex/pip:isInPipMode",
        "com.ixsavex/tv:isTvDevice",
        "com.ixsavex/security:checkEmulatorStatus", "com.ixsavex/security:checkRootStatus",
        "com.ixsavex/security:enableSecureFlag", "com.ixsavex/security:disableSecureFlag",
        "com.ixsavex/device:getDeviceCapabilities"
    )

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (call in System.getProperty("calls")?.split(",") ?: everyCall) {
            val channel = call.substringBeforeLast(":")
            val method = call.substringAfterLast(":")
            println("$channel $method -> ${activity.callFromDart(channel, method) ?: "no reply"}")
        }
    }
}
