/*
 * Drives MainActivity's four method channels the way the Dart side would and checks each reply,
 * with Robolectric shadows arranging the device state. A fresh activity is launched before every
 * test, so the handlers are registered before any call. Each call goes through callFromDart, which
 * idles the main looper until the reply arrives. Tests that change global shadow state (Build
 * values, the codec list, StatFs) set it before calling and read the report afterwards.
 */
package com.ixsavex.app

import android.app.ActivityManager
import android.bluetooth.BluetoothManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Environment
import android.view.Display
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWifiInfo

/** Launches MainActivity as the app does and calls it through the Flutter messenger as the Dart side does. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Replaced before every test, so no test sees another test's window flags or channel state.
     */
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        // setup() drives onCreate, which creates the engine and runs configureFlutterEngine, so
        // every channel handler exists before the first call.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Fails the test on an error reply, a notImplemented reply or no reply (null kind), and
     * otherwise returns the success value.
     */
    private fun call(channel: String, method: String): Any? {
        val reply = activity.callFromDart(channel, method)
        assertEquals("success", reply?.kind)
        return reply?.value
    }

    /**
     * Used for methods whose success value is a map; any other value fails with a cast exception.
     */
    private fun report(channel: String, method: String) = call(channel, method) as Map<*, *>

    @Test
    fun startsAsTheAppAndEachChannelAnswersUnknownMethods() {
        assertEquals("com.ixsavex.app", activity.packageName)
        for (channel in listOf(activity.pipChannelName, activity.tvChannelName, activity.securityChannelName, activity.deviceChannelName)) {
            // "enterPiP" differs in case from "enterPip", so it is unknown on every channel,
            // including the pip channel, and each handler must answer notImplemented rather than
            // error.
            assertEquals("notImplemented", activity.callFromDart(channel, "enterPiP")?.kind)
        }
    }

    @Test
    fun pipIsSupportedAndEntered() {
        assertEquals(true, call(activity.pipChannelName, "isPipSupported"))
        // Under Robolectric, entering PiP is reflected at once, so the mode flips from false to
        // true in the next call.
        assertEquals(false, call(activity.pipChannelName, "isInPipMode"))
        assertEquals(true, call(activity.pipChannelName, "enterPip"))
        assertEquals(true, call(activity.pipChannelName, "isInPipMode"))
    }

    @Test
    fun tvIsLeanbackOrTelevision() {
        val packageManager = shadowOf(activity.packageManager)
        assertEquals(false, call(activity.tvChannelName, "isTvDevice"))
        packageManager.setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals(true, call(activity.tvChannelName, "isTvDevice"))
        // Leanback is turned off again so that the next assertion shows television alone is
        // enough.
        packageManager.setSystemFeature(PackageManager.FEATURE_LEANBACK, false)
        packageManager.setSystemFeature(PackageManager.FEATURE_TELEVISION, true)
        assertEquals(true, call(activity.tvChannelName, "isTvDevice"))
    }

    @Test
    fun emulatorNeedsTwoIndicators() {
        ShadowBuild.setFingerprint("generic/sdk_x86/x86")
        var status = report(activity.securityChannelName, "checkEmulatorStatus")
        assertEquals(false, status["isEmulator"])
        // One indicator yields score 1 but isEmulator stays false; the hardware value below raises
        // the score to 2, which flips the result.
        assertEquals(1, status["score"])
        ShadowBuild.setHardware("ranchu")
        status = report(activity.securityChannelName, "checkEmulatorStatus")
        assertEquals(true, status["isEmulator"])
        assertEquals(2, status["score"])
        // Each indicator is recorded as "kind:value", in the order the checks run.
        assertEquals(listOf("fingerprint:generic/sdk_x86/x86", "hardware:ranchu"), status["indicators"])
    }

    @Test
    fun rootAppOrTestKeysMarkRooted() {
        // The machine itself may have su on its PATH: only what the test sets is asserted.
        var indicators = report(activity.securityChannelName, "checkRootStatus")["indicators"] as List<*>
        // Before the package and tags are set, neither kind of indicator may appear, so the later
        // assertions show that these two changes produced them.
        assertFalse(indicators.any { "$it".startsWith("root_app:") || "$it".startsWith("build_tags:") })
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.topjohnwu.magisk" })
        // Only one of the comma-separated tags matches, and the indicator carries that tag rather
        // than the whole tags string.
        ShadowBuild.setTags("release-keys,test-keys")
        val status = report(activity.securityChannelName, "checkRootStatus")
        indicators = status["indicators"] as List<*>
        assertEquals(true, status["isRooted"])
        assertTrue(indicators.containsAll(listOf("root_app:com.topjohnwu.magisk", "build_tags:test-keys")))
    }

    @Test
    fun secureFlagBlocksAndAllowsScreenshots() {
        assertEquals(true, call(activity.securityChannelName, "enableSecureFlag"))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertEquals(true, call(activity.securityChannelName, "disableSecureFlag"))
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    /**
     * Sets the encoder flag on both the codec info and its capabilities, and gives a color format
     * only to video MIME types; audio codecs get null.
     */
    private fun decoder(name: String, hardware: Boolean, format: MediaFormat, encoder: Boolean = false): MediaCodecInfo =
        MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setIsHardwareAccelerated(hardware)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(encoder)
                .setColorFormats(if (format.getString(MediaFormat.KEY_MIME)!!.startsWith("video/")) intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) else null)
                .build())
            .build()

    @Test
    fun deviceReportsCodecsStorageMemoryWifiBluetoothAndHdr() {
        ShadowMediaCodecList.addCodec(decoder("c2.android.avc.decoder", false, MediaFormat.createVideoFormat("video/avc", 1920, 1080)))
        ShadowMediaCodecList.addCodec(decoder("c2.vendor.avc.decoder", true, MediaFormat.createVideoFormat("video/avc", 3840, 2160)))
        // The only HEVC codec is an encoder, and the report still marks HEVC unsupported, so
        // encoders are not counted.
        ShadowMediaCodecList.addCodec(decoder("c2.vendor.hevc.encoder", true, MediaFormat.createVideoFormat("video/hevc", 3840, 2160), encoder = true))
        ShadowMediaCodecList.addCodec(decoder("c2.android.opus.decoder", false, MediaFormat.createAudioFormat("audio/opus", 48000, 2)))
        // Registers a block count of 1000 with 400 free and 300 available blocks; the report's
        // free bytes are expected from the 300 available blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300)
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            // 8 GiB total and 3 GiB available, read back unchanged as byte counts.
            totalMem = 8L shl 30
            availMem = 3L shl 30
        })
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        val wifiCaps = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifiCaps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifiCaps).setLinkDownstreamBandwidthKbps(50_000)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifiCaps)
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply {
            // The IPv6 address is added first, yet the report is expected to give the IPv4 one.
            addLinkAddress(LinkAddress("2001:db8::5/64"))
            addLinkAddress(LinkAddress("192.0.2.5/24"))
        })
        val wifiInfo = ShadowWifiInfo.newInstance()
        // The SSID is set with surrounding quotes, and the report is expected to strip them to
        // Home.
        shadowOf(wifiInfo).setSSID("\"Home\"")
        shadowOf(wifiInfo).setLinkSpeed(433)
        shadowOf(wifiInfo).setRssi(-55)
        shadowOf(activity.applicationContext.getSystemService(WifiManager::class.java)).setConnectionInfo(wifiInfo)
        val speaker = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(speaker).setName("Speaker")
        shadowOf(activity.getSystemService(BluetoothManager::class.java)!!.adapter)
            .setBondedDevices(setOf(speaker, ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB")))
        // Maximum, maximum-average and minimum luminance of 1000, 500 and 0.1, then the two HDR
        // types, which the report should list by name in this order.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0.1f,
            Display.HdrCapabilities.HDR_TYPE_HDR10, Display.HdrCapabilities.HDR_TYPE_HLG)

        val device = report(activity.deviceChannelName, "getDeviceCapabilities")

        // Two AVC decoders exist, a software one at 1920x1080 and a hardware one at 3840x2160, so
        // the single AVC entry must show hardware acceleration and the larger resolution.
        val video = (device["videoCodecs"] as List<*>).associateBy { (it as Map<*, *>)["name"] }
        assertEquals(mapOf("name" to "H.264 / AVC", "supported" to true, "hardwareAccelerated" to true, "maxResolution" to "3840x2160"), video["H.264 / AVC"])
        assertEquals(false, (video["H.265 / HEVC"] as Map<*, *>)["supported"])
        val audio = (device["audioCodecs"] as List<*>).associateBy { (it as Map<*, *>)["name"] }
        assertEquals(true, (audio["Opus"] as Map<*, *>)["supported"])
        // No AAC codec is registered, yet the entry is still listed and marked unsupported.
        assertEquals(false, (audio["AAC"] as Map<*, *>)["supported"])
        assertEquals(ShadowStatFs.BLOCK_SIZE * 1000L, device["storageTotalBytes"])
        assertEquals(ShadowStatFs.BLOCK_SIZE * 300L, device["storageFreeBytes"])
        assertEquals(8L shl 30, device["totalRamBytes"])
        assertEquals(3L shl 30, device["availableRamBytes"])
        assertEquals("wifi", device["networkType"])
        assertEquals("Home", device["wifiName"])
        assertEquals(433, device["linkSpeed"])
        assertEquals(-55, device["signalStrength"])
        assertEquals("192.0.2.5", device["ipAddress"])
        assertEquals(setOf("Speaker", "66:77:88:99:AA:BB"), (device["bluetoothDevices"] as List<*>).toSet())
        assertEquals(listOf("HDR10", "HLG"), device["hdrCapabilities"])
    }

    @Test
    fun deviceReportWithoutNetworkKeepsFallbackKeys() {
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        // With no active network, the report must still hold every network key, with "unknown",
        // empty strings and zeros.
        shadowOf(connectivity).clearAllNetworks()
        val device = report(activity.deviceChannelName, "getDeviceCapabilities")
        assertEquals(mapOf("networkType" to "unknown", "wifiName" to "", "ipAddress" to "", "signalStrength" to 0, "linkSpeed" to 0),
            device.filterKeys { it in listOf("networkType", "wifiName", "ipAddress", "signalStrength", "linkSpeed") })
    }
}
