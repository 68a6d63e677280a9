/*
 * Checks the pure geometry and codec helpers of GlesVideoRenderer under Robolectric. It covers how
 * the default 1920x1080 picture fits a 1000x1000 view, how touches map to normalized picture
 * coordinates and back, and how pinch and swipe keep a zoomed picture covering the view. It also
 * covers the static helpers for Annex B conversion, decoder ranking and low-latency format keys.
 * Each geometry test builds a fresh renderer through renderer(), which calls onSurfaceChanged
 * first, since computeViewportScale takes no size of its own.
 */
package com.zalrofen.viewer

import android.media.MediaFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RendererTest {
    // A 1920x1080 picture (the renderer's default size) on a square 1000x1000 view.
    private fun renderer() = GlesVideoRenderer {}.apply { onSurfaceChanged(null, 1000, 1000) }

    @Test
    fun widePictureIsLetterboxedAndTouchMappingRoundTrips() {
        val r = renderer()
        // Height scale 1080 / 1920 = 0.5625 with width kept at 1, so the picture is 1000 wide and
        // 562.5 tall, leaving (1000 − 562.5) / 2 = 218.75 px of bar above it, which is where
        // normalized (0, 0) lands.
        assertArrayEquals(floatArrayOf(1f, 0.5625f), r.computeViewportScale(), 1e-6f)
        val topLeft = r.mapNormalizedVideoToScreen(0.0, 0.0, 1000, 1000)
        assertEquals(0f, topLeft.first, 1e-3f)
        assertEquals(218.75f, topLeft.second, 1e-3f)

        // A touch mapped to normalized coordinates and back must give the same point within a
        // thousandth of a pixel.
        val (nx, ny) = r.mapTouchToNormalizedVideo(300f, 400f, 1000, 1000)
        val back = r.mapNormalizedVideoToScreen(nx, ny, 1000, 1000)
        assertEquals(300f, back.first, 1e-3f)
        assertEquals(400f, back.second, 1e-3f)

        // y = 10 lies in the top bar above 218.75, so by default the result is clamped to 0; with
        // clamp = false it comes out negative.
        assertEquals(0.0, r.mapTouchToNormalizedVideo(500f, 10f, 1000, 1000).second, 0.0)
        assertTrue(r.mapTouchToNormalizedVideo(500f, 10f, 1000, 1000, clamp = false).second < 0.0)
    }

    @Test
    fun pinchKeepsTheFocusedPointStaysAtLeastOneAndShowsNoGap() {
        val r = renderer()
        // Records which picture point sits under (700, 450), so the test can check it is still
        // there after a 2x pinch whose focus does not move.
        val under = r.mapTouchToNormalizedVideo(700f, 450f, 1000, 1000)
        r.pinch(2f, 700f, 450f, 700f, 450f, 1000, 1000)
        assertEquals(2f, r.zoomScale, 1e-6f)
        val after = r.mapNormalizedVideoToScreen(under.first, under.second, 1000, 1000)
        assertEquals(700f, after.first, 1e-2f)
        assertEquals(450f, after.second, 1e-2f)

        // 2 × 0.1 = 0.2 would make the picture smaller than the view, so the zoom is expected to
        // floor at 1 and the pan to return to 0.
        r.pinch(0.1f, 500f, 500f, 500f, 500f, 1000, 1000)
        assertEquals(1f, r.zoomScale, 0f)
        assertEquals(0f, r.panOffsetX, 0f)

        // The focus drags left further than the picture can go: its right edge stops at the view's.
        r.pinch(1.2f, 500f, 500f, 100f, 500f, 1000, 1000)
        // At 1.2 the picture is 1200 px wide, 100 px past each side, so a 400 px move can use only
        // 100 and x = 1.0 maps to 1000. Its height, 562.5 × 1.2 = 675, stays under 1000, so no
        // vertical pan is allowed.
        assertEquals(1000f, r.mapNormalizedVideoToScreen(1.0, 0.5, 1000, 1000).first, 1e-2f)
        assertEquals(0f, r.panOffsetY, 0f)
    }

    @Test
    fun swipeMovesThePictureOnlyWhenZoomedAndNotPastAnEdge() {
        val r = renderer()
        // At zoom 1 the picture exactly fits the width, so there is nothing to swipe.
        assertFalse(r.swipeCanMovePicture(50f, 0f, 1000, 1000))
        r.pinch(1.5f, 500f, 500f, 500f, 500f, 1000, 1000)
        assertTrue(r.swipeCanMovePicture(50f, 0f, 1000, 1000))
        // At 1.5 the picture is 843.75 px tall, still shorter than the view, so a vertical swipe
        // cannot move it while a horizontal one can.
        assertFalse(r.swipeCanMovePicture(0f, 50f, 1000, 1000))
        // Moving the focus 500 px right asks for more than the 250 px of overhang at 1.5, so the
        // left edge stops at the view's left edge: +50 is then refused and −50 accepted.
        r.pinch(1f, 500f, 500f, 1000f, 500f, 1000, 1000)
        assertFalse(r.swipeCanMovePicture(50f, 0f, 1000, 1000))
        assertTrue(r.swipeCanMovePicture(-50f, 0f, 1000, 1000))
    }

    @Test
    fun ensureAnnexBConvertsLengthPrefixedAndCopiesTheRest() {
        // Only the first 11 bytes count: a unit of 2 bytes and one of 1 byte, whose 4-byte length
        // prefixes each become 0,0,0,1; the trailing byte lies past the length and is dropped.
        val prefixed = byteArrayOf(0, 0, 0, 2, 0x67, 0x42, 0, 0, 0, 1, 0x68, 9)
        assertArrayEquals(
            byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68),
            GlesVideoRenderer.ensureAnnexBNalus(prefixed, 11),
        )
        val annexB = byteArrayOf(0, 0, 0, 1, 0x67, 0x42)
        // Input already in start-code form comes back unchanged, and a length of 2 returns just
        // those 2 bytes.
        assertArrayEquals(annexB, GlesVideoRenderer.ensureAnnexBNalus(annexB, 6))
        assertArrayEquals(byteArrayOf(0, 0), GlesVideoRenderer.ensureAnnexBNalus(annexB, 2))
    }

    @Test
    fun decodersRankHardwareFirstAndDropBadOnes() {
        // Builds a candidate from a name, a hardware flag (null for unknown) and the low-latency
        // and encoder flags, with the other constructor arguments held fixed.
        fun c(name: String, hw: Boolean?, lowLatency: Boolean = false, encoder: Boolean = false) =
            DecoderCandidate(name, encoder, false, false, hw, hw?.not(), lowLatency, true)
        val ranked = LowLatencyCodecConfig.rankDecoders(listOf(
            c("omx.google.h264.decoder", false),
            c("c2.android.avc.decoder", false),
            c("omx.qcom.video.decoder.avc", true),
            c("c2.qti.avc.decoder", true, lowLatency = true),
            c("omx.qcom.video.decoder.hevcswvdec", true),
            c("c2.qti.avc.encoder", true, encoder = true),
            c("c2.qti.avc.decoder", true),
            c("c2.exynos.h264.decoder", null),
        ))
        // The encoder and the hevcswvdec entry are dropped and the repeated name appears once.
        // Hardware comes first, then unknown, then software, and within each group c2. names
        // precede omx. names in this list.
        assertEquals(
            listOf("c2.qti.avc.decoder", "omx.qcom.video.decoder.avc", "c2.exynos.h264.decoder", "c2.android.avc.decoder", "omx.google.h264.decoder"),
            ranked.map { it.name },
        )
    }

    @Test
    fun lowLatencyKeysPickVendorSpellingsAndTheQualcommOperatingRate() {
        val vendor = LowLatencyCodecConfig.selectVendorLowLatencyParams(mapOf(
            "vendor.qti-ext-dec-low-latency.enable" to MediaFormat.TYPE_INTEGER,
            "vendor.mtk.vdec.low-latency.mode.value" to MediaFormat.TYPE_LONG,
            "vendor.sec.dec.low-latency.enable" to MediaFormat.TYPE_STRING,
        ))
        // Only the integer- and long-typed keys are kept, each set to 1 in its own type; the
        // string-typed key is left out.
        assertEquals(setOf("vendor.qti-ext-dec-low-latency.enable", "vendor.mtk.vdec.low-latency.mode.value"), vendor.keys)
        assertEquals(1, vendor["vendor.qti-ext-dec-low-latency.enable"])
        assertEquals(1L, vendor["vendor.mtk.vdec.low-latency.mode.value"])

        // With the last flag set, the operating rate depends on the decoder name: 32767 for this
        // c2 name, 120 for the omx one.
        assertEquals(32767, LowLatencyCodecConfig.buildLowLatencyKeys("c2.qti.avc.decoder", false, emptyMap(), true)["operating-rate"])
        assertEquals(120, LowLatencyCodecConfig.buildLowLatencyKeys("omx.qcom.video.decoder.hevcswvdec", false, emptyMap(), true)["operating-rate"])
        val plain = LowLatencyCodecConfig.buildLowLatencyKeys("c2.qti.avc.decoder", false, emptyMap(), false)
        // With the flag cleared only the standard MediaFormat keys remain: priority 0, the
        // realtime level, and low-latency 1.
        assertEquals(mapOf("priority" to 0, "low-latency" to 1), plain)
    }
}
