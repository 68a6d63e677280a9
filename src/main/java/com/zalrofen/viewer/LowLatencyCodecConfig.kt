/*
 * Picks video decoders for low-latency playback and builds the format keys used to configure them.
 * queryRankedDecoders reads the platform codec list into DecoderCandidate records and orders them
 * with rankDecoders. After a codec is created, inspectSupportedVendorTypes reports its vendor
 * parameter types, which buildLowLatencyKeys passes to selectVendorLowLatencyParams.
 * applyKeysToFormat then writes the resulting map into a MediaFormat, and every name check
 * lowercases the name first, so matching ignores case.
 */
package com.zalrofen.viewer

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build

/**
 * Low-latency decoder selection and [MediaFormat] configuration helpers.
 */
object LowLatencyCodecConfig {
    // Decoders that are never selected for playback.
    private val KNOWN_BAD_DECODERS = setOf(
        "omx.qcom.video.decoder.hevcswvdec"
    )

    /**
     * Vendor keys paired with the value to request; a key is used only if the codec reports it,
     * bare or with a .value or .enable suffix, with a long or integer type.
     */
    private val VENDOR_LOW_LATENCY_KEYS: List<Pair<String, Int>> = listOf(
        "vendor.qti-ext-dec-low-latency.enable" to 1,
        "vendor.qti-ext-dec-picture-order.enable" to 1,
        "vendor.mtk.vdec.low-latency.mode" to 1,
        "vendor.mtk.vdec.no-reorder" to 1,
        "vendor.sec.dec.low-latency.enable" to 1,
        "vendor.sec.dec.output-order.enable" to 1,
        "vendor.hisi-ext-dec-low-latency.enable" to 1,
        "vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-req" to 1,
        "vendor.nvidia.low-latency.enable" to 1,
        "vendor.amlogic.lowlatency.mode" to 1,
        "vendor.low-latency.enable" to 1,
        "vendor.rtc-ext-dec-low-latency.enable" to 1
    )

    /**
     * The set holds lowercase names, so lowercasing the input makes the match case-insensitive.
     */
    fun isKnownBad(name: String): Boolean = name.lowercase() in KNOWN_BAD_DECODERS

    /**
     * Any name not starting with omx. or c2. counts as software, as do the listed software
     * prefixes and sw markers; e.g. c2.qti.avc.decoder is hardware, while
     * OMX.qcom.video.decoder.hevcswvdec is software.
     */
    fun isSoftwareByName(name: String): Boolean {
        val n = name.lowercase()
        return n.startsWith("omx.google.")
            || n.startsWith("c2.android.")
            || n.startsWith("c2.google.")
            || n.startsWith("omx.ffmpeg.")
            || ".sw." in n
            || n.endsWith(".sw")
            || "swvdec" in n
            || !(n.startsWith("omx.") || n.startsWith("c2."))
    }

    fun isHardware(candidate: DecoderCandidate): Boolean {
        // Without the platform flag (null before Q), the name check decides; with it, the codec
        // must be hardware-accelerated and not flagged software-only.
        val hardware = candidate.isHardware ?: return !isSoftwareByName(candidate.name)
        return hardware && candidate.isSoftwareOnly != true
    }

    /**
     * Only non-software decoders with a c2.qti. or omx.qcom. prefix qualify, e.g.
     * c2.qti.hevc.decoder yes, omx.qcom.video.decoder.hevcswvdec no.
     */
    fun usesMaxOperatingRate(decoderName: String): Boolean {
        val n = decoderName.lowercase()
        return (n.startsWith("c2.qti.") || n.startsWith("omx.qcom."))
            && !isKnownBad(n)
            && !isSoftwareByName(n)
    }

    fun rankDecoders(candidates: List<DecoderCandidate>): List<DecoderCandidate> {
        // Hardware decoders first (size-supported, then low-latency ones ahead),
        // then the rest with c2 before omx; known-bad and duplicate names dropped.
        val filtered = candidates
            .filter { !it.isEncoder && !it.isAlias && !it.isSecureOrTunneled && !isKnownBad(it.name) }
        // Both sorts are stable, so candidates with equal keys keep their incoming order.
        val hardware = filtered.filter { isHardware(it) }
            .sortedWith(compareByDescending<DecoderCandidate> { it.sizeSupported }
                .thenByDescending { it.supportsLowLatencyFeature })
        val soft = filtered.filter { !isHardware(it) }.sortedBy { if (it.name.lowercase().startsWith("c2.")) 0 else 1 }
        // distinctBy keeps the first occurrence, so a repeated name stays at its highest-ranked
        // position.
        return (hardware + soft).distinctBy { it.name }
    }

    fun selectVendorLowLatencyParams(supportedTypesByName: Map<String, Int>): Map<String, Number> {
        val selected = mutableMapOf<String, Number>()
        for ((key, value) in VENDOR_LOW_LATENCY_KEYS) {
            // The bare key is tried before the .value and .enable forms, and the first one the
            // codec reports wins.
            val actualKey = listOf(key, key + ".value", key + ".enable").firstOrNull { it in supportedTypesByName } ?: continue
            // Keys the codec reports with any other type, such as float or string, are skipped.
            when (supportedTypesByName[actualKey]) {
                // Storing a Long makes applyKeysToFormat call setLong for this key.
                MediaFormat.TYPE_LONG -> selected[actualKey] = value.toLong()
                MediaFormat.TYPE_INTEGER -> selected[actualKey] = value
            }
        }
        return selected
    }

    fun buildLowLatencyKeys(
        decoderName: String,
        supportsLowLatencyFeature: Boolean,
        supportedVendorTypes: Map<String, Int>,
        includeVendorAndOperatingRate: Boolean
    ): Map<String, Number> {
        val keys = mutableMapOf<String, Number>()
        // Priority 0 is the realtime priority in MediaFormat.
        keys["priority"] = 0
        // On R and later, low-latency is requested even when the codec does not advertise the
        // feature.
        if (supportsLowLatencyFeature || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            keys["low-latency"] = 1
        }
        if (includeVendorAndOperatingRate) {
            // Qualcomm hardware decoders get Short.MAX_VALUE (32767); any other decoder gets a
            // fixed 120.
            keys["operating-rate"] = if (usesMaxOperatingRate(decoderName)) Short.MAX_VALUE.toInt() else 120
            keys += selectVendorLowLatencyParams(supportedVendorTypes)
        }
        return keys
    }

    fun queryRankedDecoders(mime: String, width: Int, height: Int): List<DecoderCandidate> {
        // If the codec list cannot be read, an empty list is returned instead of an exception.
        val codecInfos = runCatching { MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos }.getOrNull() ?: return emptyList()
        return codecInfos.mapNotNull { info ->
            if (info.isEncoder || mime !in info.supportedTypes) return@mapNotNull null
            val caps = runCatching { info.getCapabilitiesForType(mime) }.getOrNull() ?: return@mapNotNull null
            // The feature is only queried on R and later, so older devices report false.
            val lowlat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && caps.isFeatureSupported("low-latency")
            val secure = caps.isFeatureRequired(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)
                || caps.isFeatureRequired(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback)
                || info.name.lowercase().contains(".secure")
            // Before Q, hw and sw are null, so isHardware falls back to the name check, and alias
            // is false.
            val hw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.isHardwareAccelerated else null
            val sw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.isSoftwareOnly else null
            val alias = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.isAlias else false
            // A codec without video capabilities is treated as supporting the size.
            val sizeOk = caps.videoCapabilities?.isSizeSupported(width, height) ?: true
            DecoderCandidate(info.name, false, alias, secure, hw, sw, lowlat, sizeOk)
        }.let { rankDecoders(it) }
    }

    fun inspectSupportedVendorTypes(codec: MediaCodec): Map<String, Int> {
        // Vendor parameters need S; earlier versions and any failure yield an empty map, and a key
        // whose descriptor lookup fails is dropped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return emptyMap()
        return runCatching {
            codec.supportedVendorParameters.mapNotNull { key ->
                runCatching { codec.getParameterDescriptor(key) }.getOrNull()?.let { key to it.type }
            }.toMap()
        }.getOrDefault(emptyMap())
    }

    fun applyKeysToFormat(format: MediaFormat, keys: Map<String, Number>) {
        // Long values go through setLong; every other Number is truncated to Int for setInteger.
        keys.forEach { (k, v) ->
            when (v) {
                is Long -> format.setLong(k, v)
                else -> format.setInteger(k, v.toInt())
            }
        }
    }
}
