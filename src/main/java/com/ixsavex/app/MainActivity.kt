/*
 * Bridges a Flutter UI to Android platform features through four MethodChannels registered when
 * the engine is configured: picture-in-picture control, TV detection, security checks and device
 * capability reporting. Each handler dispatches on the method name and answers through its Result,
 * replying notImplemented for unknown names. The root check and the device-capability collection
 * run on new threads and post their replies back with runOnUiThread, while the emulator check and
 * the secure-flag toggles answer inline. collectDeviceInfo builds one mutable map: the put helpers
 * write keys straight into it, and the query helpers return lists that become its entries. Replies
 * are built only from booleans, numbers, strings, lists and maps.
 */
package com.ixsavex.app

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.PictureInPictureParams
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

class MainActivity : FlutterActivity() {
    /**
     * Messages are routed by this exact string, so each name must equal the one the Dart side
     * opens.
     */
    val pipChannelName = "com.ixsavex/pip"
    val tvChannelName = "com.ixsavex/tv"
    val securityChannelName = "com.ixsavex/security"
    val deviceChannelName = "com.ixsavex/device"

    /**
     * super runs first so the base class finishes its own engine setup before these four handlers
     * are attached.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, pipChannelName).setMethodCallHandler { call, result ->
            when (call.method) {
                "enterPip" -> {
                    // PictureInPictureParams exists only from API 26, so older releases get an
                    // UNSUPPORTED error reply instead of a missing-class failure.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val params = PictureInPictureParams.Builder().setAspectRatio(android.util.Rational(16, 9)).build()
                        enterPictureInPictureMode(params)
                        // The Boolean returned by enterPictureInPictureMode is not used, so true
                        // here only means the request was issued.
                        result.success(true)
                    } else {
                        result.error("UNSUPPORTED", "PiP requires Android 8.0+", null)
                    }
                }
                "isPipSupported" -> {
                    // Uses the same API-level test as enterPip, so true here means enterPip will
                    // not answer UNSUPPORTED.
                    result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                }
                "isInPipMode" -> {
                    result.success(isInPictureInPictureMode)
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, tvChannelName).setMethodCallHandler { call, result ->
            when (call.method) {
                "isTvDevice" -> {
                    // Either feature flag is enough; the television flag covers devices that
                    // declare it without the leanback flag.
                    val isTv = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || packageManager.hasSystemFeature("android.hardware.type.television")
                    result.success(isTv)
                }
                else -> result.notImplemented()
            }
        }

        // ── Security channel ──────────────────────────────────────────────────
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, securityChannelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "checkEmulatorStatus" -> result.success(detectEmulator())
                    "checkRootStatus" -> {
                        // Root checks run on a background thread; the result is
                        // delivered back on the UI thread.
                        Thread {
                            // detectRoot starts a child process and waits for it, so it is kept
                            // off the thread that runs the channel handler.
                            val payload = detectRoot()
                            runOnUiThread { result.success(payload) }
                        }.start()
                    }
                    "enableSecureFlag"  -> { window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);   result.success(true) }
                    "disableSecureFlag" -> { window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE); result.success(true) }
                    else -> result.notImplemented()
                }
            }

        // ── Device capabilities channel ───────────────────────────────────────
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, deviceChannelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getDeviceCapabilities" -> {
                        // Collected on a background thread; the result is delivered
                        // back on the UI thread.
                        Thread {
                            // Any exception from the collection becomes a DEVICE_ERROR reply, so
                            // the Dart call completes with an error rather than never getting an
                            // answer.
                            try {
                                val payload = collectDeviceInfo()
                                runOnUiThread { result.success(payload) }
                            } catch (e: Exception) {
                                runOnUiThread { result.error("DEVICE_ERROR", e.message, null) }
                            }
                        }.start()
                    }
                    else -> result.notImplemented()
                }
            }
    }

    /**
     * Checks common emulator indicators.
     *
     * Two or more matching indicators count as an emulator; the matched
     * indicators and their count are returned as well.
     */
    fun detectEmulator(): Map<String, Any> {
        // Each matched check appends one tag of the form category:value, so the list size doubles
        // as the score.
        val indicators = mutableListOf<String>()

        // Build.FINGERPRINT
        val fingerprint = Build.FINGERPRINT
        // Tests run on lowercased copies while the tag keeps the original text.
        val fingerprintLower = fingerprint.lowercase()
        // A field adds at most one indicator however many substrings match; a fingerprint
        // containing both generic and test-keys still adds a single entry.
        if (fingerprintLower.contains("generic") || fingerprintLower.contains("vbox") || fingerprintLower.contains("test-keys")) {
            indicators.add("fingerprint:$fingerprint")
        }

        // Build.MODEL
        val model = Build.MODEL
        val modelLower = model.lowercase()
        if (modelLower.contains("google_sdk") || modelLower.contains("emulator") || modelLower.contains("android sdk built for x86") || modelLower.contains("sdk_gphone")) {
            indicators.add("model:$model")
        }

        // Build.MANUFACTURER
        val manufacturer = Build.MANUFACTURER
        val manufacturerLower = manufacturer.lowercase()
        // unknown must match the whole manufacturer string, not just part of it.
        if (manufacturerLower.contains("genymotion") || manufacturerLower == "unknown") {
            indicators.add("manufacturer:$manufacturer")
        }

        // Build.BRAND
        val brand = Build.BRAND
        val brandLower = brand.lowercase()
        // The google brand counts only when the model also contains sdk, so that brand with an
        // ordinary model does not match.
        if (brandLower == "generic" || brandLower == "android" || (brandLower == "google" && modelLower.contains("sdk"))) {
            indicators.add("brand:$brand")
        }

        // Build.HARDWARE
        val hardware = Build.HARDWARE
        val hardwareLower = hardware.lowercase()
        if (hardwareLower.contains("goldfish") || hardwareLower.contains("ranchu") || hardwareLower.contains("vbox86")) {
            indicators.add("hardware:$hardware")
        }

        // Build.PRODUCT
        val product = Build.PRODUCT
        val productLower = product.lowercase()
        // Any product containing sdk already matches, which takes in google_sdk and sdk_gphone as
        // well.
        if (productLower.contains("sdk") || productLower.contains("emulator") || productLower.contains("google_sdk") || productLower.contains("sdk_gphone")) {
            indicators.add("product:$product")
        }

        // Build.BOARD
        val board = Build.BOARD
        val boardLower = board.lowercase()
        if (boardLower == "unknown" || boardLower.contains("goldfish")) {
            indicators.add("board:$board")
        }

        // Known emulator files
        val knownEmuFiles = listOf(
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/qemu-props"
        )
        // Each existing path adds its own indicator, so two of these files alone reach the
        // threshold.
        for (path in knownEmuFiles) {
            if (File(path).exists()) {
                indicators.add("emu_file:$path")
            }
        }

        // Threshold: 2+ indicators = emulator.
        val isEmulator = indicators.size >= 2
        // score equals the indicator count; hardware ranchu plus an existing /dev/qemu_pipe gives
        // score 2 and isEmulator true, while one match alone gives false.
        return mapOf("isEmulator" to isEmulator, "indicators" to indicators, "score" to indicators.size)
    }

    /**
     * Checks common root indicators.
     */
    fun detectRoot(): Map<String, Any> {
        val indicators = mutableListOf<String>()

        // su binary locations
        val suPaths = listOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/data/local/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/vendor/bin/su",
            "/su/bin/su"
        )
        // Every existing su path is recorded separately.
        for (path in suPaths) {
            if (File(path).exists()) indicators.add("su_binary:$path")
        }

        // Root manager apps
        val rootPackages = listOf(
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.noshufou.android.su",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "com.kingroot.kinguser",
            "com.kingo.root",
            "com.smedialink.onecleanmaster",
            "com.zhiqupk.root.global"
        )
        for (pkg in rootPackages) {
            try {
                // getPackageInfo throws NameNotFoundException for an absent package, so reaching
                // the add means the package was found; from API 30 the result also depends on
                // package visibility rules.
                packageManager.getPackageInfo(pkg, 0)
                indicators.add("root_app:$pkg")
            } catch (_: PackageManager.NameNotFoundException) {}
        }

        // Root APK files on /system/app
        val sysApkPaths = listOf(
            "/system/app/Superuser.apk",
            "/system/app/SuperSU.apk",
            "/system/app/Superuser",
            "/system/app/SuperSU"
        )
        for (path in sysApkPaths) {
            if (File(path).exists()) indicators.add("root_file:$path")
        }

        // Dangerous system properties
        try {
            // getSystemProperty returns null on any failure, and null equals neither "1" nor "0",
            // so nothing is added then.
            val roDebuggable = getSystemProperty("ro.debuggable")
            if (roDebuggable == "1") indicators.add("prop:ro.debuggable=1")
            val roSecure = getSystemProperty("ro.secure")
            if (roSecure == "0") indicators.add("prop:ro.secure=0")
        } catch (_: Exception) {}

        // su in PATH
        try {
            // Runs which su; a non-empty first line of its output is the location of an su found
            // on the PATH.
            val process = Runtime.getRuntime().exec(arrayOf("which", "su"))
            val result = BufferedReader(InputStreamReader(process.inputStream)).use { it.readLine() }
            // waitFor blocks until the child exits, one reason this method must run on a worker
            // thread.
            process.waitFor()
            process.destroy()
            // Only the first output line was read, so at most one su_executable entry is added.
            if (!result.isNullOrEmpty()) indicators.add("su_executable:$result")
        } catch (_: Exception) {}

        // Build.TAGS containing "test-keys"
        val tags = Build.TAGS ?: ""
        if (tags.contains("test-keys")) indicators.add("build_tags:test-keys")

        // Unlike the emulator check, a single indicator of any kind is enough to report isRooted
        // true.
        return mapOf("isRooted" to indicators.isNotEmpty(), "indicators" to indicators)
    }

    /** Reads an Android system property using reflection. */
    fun getSystemProperty(key: String): String? {
        // android.os.SystemProperties is not in the public SDK, so it is looked up by name and its
        // static get(String) is invoked with a null receiver; any reflection failure yields null.
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java)
            // as? gives null instead of throwing when the result is not a String.
            method.invoke(null, key) as? String
        } catch (_: Exception) {
            null
        }
    }

    // ── Device info collection ────────────────────────────────────────────────

    /**
     * Collects all device capability and status information.
     * Called on a background thread.
     */
    fun collectDeviceInfo(): Map<String, Any> {
        // The helpers write into this map directly, so their key names must stay distinct; a later
        // write to the same key replaces the earlier value.
        val info = mutableMapOf<String, Any>()

        // OS name + version
        info["deviceName"]  = "${Build.MANUFACTURER} ${Build.MODEL}"
        // Produces text of the form Android <release> (API <level>).
        info["osVersion"]   = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

        // Display + HDR + refresh rate
        putDisplayInfo(info)

        // Video decoder codecs
        info["videoCodecs"] = queryVideoCodecs()

        // Audio codecs
        info["audioCodecs"] = queryAudioCodecs()

        // Storage
        putStorageInfo(info)

        // RAM
        putMemoryInfo(info)

        // Network type + Wi-Fi name + Link Speed + IP Address
        putNetworkInfo(info)

        // Paired Bluetooth devices
        info["bluetoothDevices"] = queryBluetoothDevices()

        return info
    }

    /** Reads physical display resolution, active refresh rate, and HDR support. */
    fun putDisplayInfo(info: MutableMap<String, Any>) {
        // The display and window metrics below come from this manager.
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val metrics = DisplayMetrics()

        // From API 30 the display bounds come from maximumWindowMetrics, which stay the full
        // display in multi-window or PiP; older releases use the deprecated getRealMetrics().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = wm.maximumWindowMetrics.bounds
            info["displayWidth"]  = bounds.width()
            info["displayHeight"] = bounds.height()
        } else {
            @Suppress("DEPRECATION")
            display.getRealMetrics(metrics)
            info["displayWidth"]   = metrics.widthPixels
            info["displayHeight"]  = metrics.heightPixels
        }
        // refreshRate is a Float in hertz, widened to Double before it goes into the map.
        info["refreshRate"]    = display.refreshRate.toDouble()

        // HDR — display.hdrCapabilities is nullable
        val hdrTypes = mutableListOf<String>()
        val hdrCaps = display.hdrCapabilities
        if (hdrCaps != null) {
            // Types other than the four listed are skipped, so the list can be empty even when
            // capabilities are reported.
            for (type in hdrCaps.supportedHdrTypes) {
                when (type) {
                    Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION -> hdrTypes.add("Dolby Vision")
                    Display.HdrCapabilities.HDR_TYPE_HDR10       -> hdrTypes.add("HDR10")
                    Display.HdrCapabilities.HDR_TYPE_HLG         -> hdrTypes.add("HLG")
                    Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS  -> hdrTypes.add("HDR10+")
                }
            }
        }
        info["hdrCapabilities"] = hdrTypes
    }

    /**
     * Uses [MediaCodecList] to find a decoder for each known video MIME type,
     * preferring a hardware-accelerated one, and queries its maximum supported
     * resolution via [MediaCodecInfo.VideoCapabilities].
     */
    fun queryVideoCodecs(): List<Map<String, Any?>> {
        // ALL_CODECS also lists codecs left out of REGULAR_CODECS, such as ones meant only for
        // special playback modes.
        val list = MediaCodecList(MediaCodecList.ALL_CODECS)
        val result = mutableListOf<Map<String, Any?>>()
        val seen = mutableSetOf<String>()

        val videoMimes = mapOf(
            "video/avc"             to "H.264 / AVC",
            "video/hevc"            to "H.265 / HEVC",
            "video/av01"            to "AV1",
            "video/x-vnd.on2.vp9"  to "VP9",
            "video/x-vnd.on2.vp8"  to "VP8",
            "video/mp4v-es"         to "MPEG-4",
            "video/mpeg2"           to "MPEG-2"
        )

        // mapOf keeps insertion order, so entries come out in the order the MIME types are listed.
        for ((mime, displayName) in videoMimes) {
            var chosenDecoder: MediaCodecInfo? = null
            var isHardware = false
            
            // Example: for decoders listed as software S1, hardware H1, hardware H2, S1 is taken
            // first, H1 replaces it, then H2 replaces H1; with only software decoders the first
            // one stays.
            for (codecInfo in list.codecInfos) {
                if (codecInfo.isEncoder) continue
                for (type in codecInfo.supportedTypes) {
                    if (!type.equals(mime, ignoreCase = true)) continue
                    
                    // Before API 29 there is no isHardwareAccelerated, so names starting with
                    // OMX.google. or containing sw in any case are treated as software.
                    val currentHardware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        codecInfo.isHardwareAccelerated
                    } else {
                        !codecInfo.name.startsWith("OMX.google.", ignoreCase = true) && 
                        !codecInfo.name.contains("sw", ignoreCase = true)
                    }
                    
                    // A later decoder replaces the chosen one only if it is hardware-accelerated
                    if (chosenDecoder != null && !currentHardware) break
                    isHardware = currentHardware
                    chosenDecoder = codecInfo
                    // This break leaves only the loop over types; the outer loop goes on to the
                    // next codec.
                    break
                }
            }

            val maxRes: String? = if (chosenDecoder == null) {
                null
            } else {
                try {
                    // videoCapabilities is null for entries without video capabilities, and any
                    // exception is caught below, leaving maxResolution null in both cases.
                    chosenDecoder.getCapabilitiesForType(mime)?.videoCapabilities?.let { vc ->
                        val maxW = vc.supportedWidths.upper
                        val maxH = vc.supportedHeights.upper
                        "${maxW}x$maxH"
                    }
                } catch (_: Exception) {
                    null
                }
            }

            // supported is true whenever a decoder was chosen, even when maxResolution stayed
            // null.
            result.add(mapOf("name" to displayName, "supported" to (chosenDecoder != null), "hardwareAccelerated" to isHardware, "maxResolution" to maxRes))
        }
        
        return result
    }

    /**
     * Queries audio decoder support for each known audio MIME type.
     *
     * Each entry reports whether a decoder exists and whether the first
     * matching decoder is hardware-accelerated.
     */
    fun queryAudioCodecs(): List<Map<String, Any>> {
        val decoderList = MediaCodecList(MediaCodecList.ALL_CODECS)

        // ── Codec list — decoder-based ───────────────────────────────────────
        val audioMimes = mapOf(
            "audio/mp4a-latm" to "AAC",
            "audio/ac3"       to "AC3 (Dolby Digital)",
            "audio/eac3"      to "EAC3 (Dolby Digital+)",
            "audio/raw"       to "PCM",
            "audio/opus"      to "Opus",
            "audio/flac"      to "FLAC",
            "audio/mpeg"      to "MP3",
            "audio/vorbis"    to "Vorbis"
        )

        val codecs = mutableListOf<Map<String, Any>>()
        for ((mime, label) in audioMimes) {
            var supported = false
            var hardware  = false

            // Stops at the first decoder that supports the MIME type
            search@ for (codecInfo in decoderList.codecInfos) {
                if (codecInfo.isEncoder) continue
                for (type in codecInfo.supportedTypes) {
                    if (!type.equals(mime, ignoreCase = true)) continue
                    supported = true
                    // Before API 29 hardware stays false, since no name-based guess is made here
                    // as in the video path.
                    hardware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        codecInfo.isHardwareAccelerated else false
                    break@search
                }
            }

            codecs.add(mapOf<String, Any>(
                "name"                to label,
                "supported"           to supported,
                "hardwareAccelerated" to hardware
            ))
        }

        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        // Spatializer query — API 32+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
            try {
                audioManager.javaClass
                    .getMethod("isSpatializerEnabled")
                    .invoke(audioManager)
            } catch (_: Exception) {}
        }
        audioManager.getProperty("android.media.property.SUPPORT_AUDIO_SOURCE_UNPROCESSED")

        return codecs
    }

    /**
     * Lists names of currently paired Bluetooth devices, falling back to the
     * device address when no name is set.
     * Returns an empty list if Bluetooth is unavailable or unsupported.
     */
    @SuppressLint("MissingPermission")
    fun queryBluetoothDevices(): List<String> {
        val devices = mutableListOf<String>()
        try {
            // as? yields null instead of throwing if the service is missing, and the safe calls
            // turn a missing adapter or null bondedDevices into an empty list.
            val manager = getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager
            // From API 31 reading bonded devices needs the Bluetooth connect permission; a
            // SecurityException from that is swallowed and whatever was already collected is
            // returned.
            manager?.adapter?.bondedDevices?.forEach { devices.add(it.name ?: it.address) }
        } catch (_: Exception) {}
        return devices
    }

    /** Reads total and available internal storage using [StatFs]. */
    fun putStorageInfo(info: MutableMap<String, Any>) {
        try {
            // Measures the filesystem that holds the data directory.
            val stat = StatFs(Environment.getDataDirectory().path)
            // Bytes are block size times block count; 4096-byte blocks times 1,000,000 blocks
            // gives 4,096,000,000.
            info["storageTotalBytes"] = stat.blockSizeLong * stat.blockCountLong
            // Available blocks are those usable by apps, which can be fewer than the free blocks.
            info["storageFreeBytes"]  = stat.blockSizeLong * stat.availableBlocksLong
        } catch (_: Exception) {
            // Zero for both keys marks a failed read while keeping the keys present.
            info["storageTotalBytes"] = 0L
            info["storageFreeBytes"]  = 0L
        }
    }

    /** Reads total and available physical RAM using [ActivityManager.getMemoryInfo]. */
    fun putMemoryInfo(info: MutableMap<String, Any>) {
        try {
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            // getMemoryInfo fills the passed object in place rather than returning values.
            am.getMemoryInfo(mi)
            info["totalRamBytes"]     = mi.totalMem
            info["availableRamBytes"] = mi.availMem
        } catch (_: Exception) {
            info["totalRamBytes"]     = 0L
            info["availableRamBytes"] = 0L
        }
    }

    /**
     * Reads network type, Wi-Fi SSID, IP address, link speed, and signal strength
     * using [ConnectivityManager] and [WifiManager].
     */
    fun putNetworkInfo(info: MutableMap<String, Any>) {
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetwork is null when no network is active, and getNetworkCapabilities then
            // returns null, which leads to the placeholder branch.
            val network = cm.activeNetwork
            val caps = cm.getNetworkCapabilities(network)

            if (caps != null) {
                // Order matters: a network with both Wi-Fi and cellular transports is reported as
                // wifi.
                val type = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                    else -> "unknown"
                }
                info["networkType"] = type
                
                // Downstream bandwidth estimate in Mbps; replaced by the Wi-Fi link speed below
                info["linkSpeed"] = caps.linkDownstreamBandwidthKbps / 1000
                
                if (type == "wifi") {
                    val wms = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                    @Suppress("DEPRECATION")
                    val wi = wms.connectionInfo
                    // The SSID comes wrapped in double quotes when it decodes as UTF-8, and those
                    // quotes are stripped; without location access the platform returns a
                    // placeholder name, which passes through unchanged.
                    info["wifiName"]       = wi?.ssid?.replace("\"", "") ?: ""
                    info["signalStrength"] = wi?.rssi ?: 0
                    // WifiInfo reports link speed in Mbps, matching the unit of the estimate it
                    // replaces.
                    info["linkSpeed"]      = wi?.linkSpeed ?: 0
                }

                // First address whose text form contains a '.'
                val lp = cm.getLinkProperties(network)
                // IPv4 text uses dots and IPv6 text uses colons, so this normally picks the first
                // IPv4 address and yields an empty string when there is none.
                val ipStr = lp?.linkAddresses
                    ?.filter { it.address.hostAddress?.contains('.') == true }
                    ?.map { it.address.hostAddress }
                    ?.firstOrNull()
                info["ipAddress"] = ipStr ?: ""
            } else {
                // With no active network, every network key is still written with a placeholder
                // value.
                info["networkType"] = "unknown"
                info["wifiName"]    = ""
                info["ipAddress"]   = ""
                info["signalStrength"] = 0
                info["linkSpeed"]      = 0
            }
        } catch (_: Exception) {
            // The same placeholders are used on failure, overwriting any keys written before the
            // exception.
            info["networkType"] = "unknown"
            info["wifiName"]    = ""
            info["ipAddress"]   = ""
            info["signalStrength"] = 0
            info["linkSpeed"]      = 0
        }
    }
}
