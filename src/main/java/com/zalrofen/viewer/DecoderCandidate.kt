package com.zalrofen.viewer

/**
 * One decoder that MediaCodecList offers for a MIME type, as [LowLatencyCodecConfig] ranks it.
 * [isHardware] and [isSoftwareOnly] are null where the platform (before API 29) cannot tell.
 */
data class DecoderCandidate(
    val name: String,
    val isEncoder: Boolean,
    val isAlias: Boolean,
    val isSecureOrTunneled: Boolean,
    val isHardware: Boolean?,
    val isSoftwareOnly: Boolean?,
    val supportsLowLatencyFeature: Boolean,
    val sizeSupported: Boolean,
)
