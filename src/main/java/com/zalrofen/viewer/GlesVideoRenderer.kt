/*
 * Plays a video session inside a GLSurfaceView by drawing one quad, scaled to fit the video's
 * aspect ratio and then zoomed and panned. On each draw call, encoded packets polled from
 * NativeBridge are converted to Annex-B, given codec config data where needed, and queued into a
 * MediaCodec that renders into a SurfaceTexture backed by an external OES texture. Raw RGBA frames
 * polled from the same session are uploaded to a 2D texture instead. Frames the decoder releases
 * trigger onFrameAvailable, which sets a flag and requests a render, so the next onDrawFrame
 * latches the image and switches to OES drawing. onSurfaceCreated must run before any codec can be
 * configured, because it creates the Surface the decoder draws into. onSurfaceCreated, onDrawFrame
 * and release share the object lock, while gesture and session calls write volatile fields that
 * drawing reads.
 */
package com.zalrofen.viewer

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.SystemClock
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * OpenGL ES renderer for the embedded viewer. Hardware decode is done by a MediaCodec that
 * renders into a SurfaceTexture; the native side delivers encoded packets. A software RGBA
 * frame may be uploaded as a fallback.
 * Pinch/pan math lives in [ViewportMath]; this class owns the
 * GL textures, shaders, decoder codec, and the native poll loop.
 */
class GlesVideoRenderer(
    private val requestRenderCallback: () -> Unit,
) : GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Native session handle. 0 means no session, and onDrawFrame then skips all polling.
     */
    private val sessionHandle = AtomicLong(0L)
    /**
     * Set by onFrameAvailable and cleared with compareAndSet in onDrawFrame, so each batch of
     * decoder frames is latched by exactly one draw.
     */
    private val newOesFrameAvailable = AtomicBoolean(false)
    /**
     * Gates safeRequestRender. It is true only from the end of a successful onSurfaceCreated until
     * release.
     */
    private val surfaceReady = AtomicBoolean(false)

    /**
     * Source size used for aspect fitting. It is updated from packet metadata, from the decoder's
     * output crop or from RGBA frame dimensions, and is 1920x1080 until one of those arrives.
     */
    @Volatile private var videoWidth = 1920
    @Volatile private var videoHeight = 1080

    @Volatile var zoomScale: Float = 1f
        private set
    @Volatile var panOffsetX: Float = 0f
        private set
    @Volatile var panOffsetY: Float = 0f
        private set

    /**
     * Kept at 1 or more by onSurfaceChanged so the viewport math never divides by zero.
     */
    private var surfaceWidth = 1
    private var surfaceHeight = 1

    private val quadBuffer: FloatBuffer = createQuadBuffer()

    /**
     * A value of 0 means the program failed to build or the texture was not generated, and the
     * matching draw method then returns without drawing.
     */
    private var oesProgram = 0
    private var nv12Program = 0
    private var rgbaProgram = 0
    private var oesTexId = 0
    private var yTexId = 0
    private var uvTexId = 0
    private var rgbaTexId = 0
    /**
     * Both are recreated in every onSurfaceCreated. decoderSurface stays null when no OES texture
     * could be made, and configureCodec then refuses to configure.
     */
    private var surfaceTexture: SurfaceTexture? = null
    private var decoderSurface: Surface? = null
    /**
     * Latest SurfaceTexture transform. It is reset to identity on each surface creation until the
     * first frame is latched.
     */
    private val stMatrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    /**
     * Scratch matrix for stMatrix × FLIP_V, reused every frame to avoid allocating.
     */
    private val oesMatrix = FloatArray(16)

    private var mediaCodec: MediaCodec? = null
    /**
     * What the live codec was configured with. pumpEncodedPackets compares each packet's codec and
     * clamped size with these values to decide whether to reconfigure.
     */
    private var configuredCodec = 0
    private var configuredWidth = 0
    private var configuredHeight = 0
    /**
     * Color-space code from the most recent packet, passed to the NV12 shader as uColorSpace.
     */
    private var activeColorSpace = 0
    /**
     * Last complete codec config block received from native. It is the csd-0 fallback when a
     * packet carries no csd-0 length, and it is prepended to keyframes that lack their own
     * parameter sets. release clears it.
     */
    private var activeCsdSnapshot = ByteArray(0)

    /**
     * Selects the draw path in onDrawFrame. MODE_NONE only clears the screen.
     */
    private var renderMode = MODE_NONE

    /**
     * Native poll buffers. encodedBuf doubles up to MAX_PACKET_BUFFER_BYTES, csdBuf grows to the
     * reported need plus 256, and rgbaBuf is resized to exactly width × height × 4.
     */
    private var encodedBuf = ByteArray(512 * 1024)
    private val encodedMeta = IntArray(PACKET_META_INTS)
    private var csdBuf = ByteArray(1024)
    private var rgbaBuf = ByteArray(4096)
    private val rgbaDims = IntArray(2)
    private val bufferInfo = MediaCodec.BufferInfo()

    /**
     * A packet the codec had no free input buffer for. sinceMs marks the first failed attempt, so
     * the retry timeout counts from then and not from the latest retry.
     */
    private class PendingPacket(val payload: ByteArray, val ptsUs: Long, val flags: Int) {
        val sinceMs: Long = SystemClock.uptimeMillis()
    }
    private var pendingPacket: PendingPacket? = null

    /** Number of frames the decoder has released to its Surface. */
    val decodedFrames = AtomicLong(0L)

    /**
     * Only raises the flag and asks for a render: latching with updateTexImage happens in
     * onDrawFrame, on the thread that owns the GL context.
     */
    override fun onFrameAvailable(st: SurfaceTexture) {
        newOesFrameAvailable.set(true)
        safeRequestRender()
    }

    /** Best-effort render request. Safe to call before the GL surface exists. */
    private fun safeRequestRender() {
        // Before the surface exists, or after release, the request is dropped. Any exception from
        // the callback is swallowed.
        if (!surfaceReady.get()) return
        try {
            requestRenderCallback.invoke()
        } catch (_: Throwable) {
        }
    }

    /**
     * Switching sessions resets zoom and pan. Detaching (handle 0) also sets MODE_NONE, so the
     * next draw is a blank clear.
     */
    fun attachSession(handle: Long) {
        sessionHandle.set(handle)
        if (handle == 0L) renderMode = MODE_NONE
        zoomScale = 1f
        panOffsetX = 0f
        panOffsetY = 0f
        safeRequestRender()
    }

    fun resetZoom() {
        zoomScale = 1f
        panOffsetX = 0f
        panOffsetY = 0f
        safeRequestRender()
    }

    fun pinch(factor: Float, prevFx: Float, prevFy: Float, fx: Float, fy: Float, viewW: Int, viewH: Int) {
        // ViewportMath returns the new zoom, pan x and pan y in that order, computed from the
        // current state and the current fit scale.
        val r = ViewportMath.pinch(
            zoomScale, panOffsetX, panOffsetY, computeViewportScale(),
            viewW, viewH, factor, prevFx, prevFy, fx, fy,
        )
        zoomScale = r[0]
        panOffsetX = r[1]
        panOffsetY = r[2]
        safeRequestRender()
    }

    fun currentVideoAspect(): Float {
        // Both sides are clamped to at least 1 to avoid dividing by zero. For example, 1920 by
        // 1080 gives about 1.778.
        val h = videoHeight.coerceAtLeast(1)
        return videoWidth.coerceAtLeast(1).toFloat() / h.toFloat()
    }

    @Synchronized
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        try {
            // A new GL context invalidates the old OES texture, so the codec bound to the old
            // Surface is released before that Surface and its SurfaceTexture.
            teardownCodec()
            try { decoderSurface?.release() } catch (_: Throwable) {}
            decoderSurface = null
            try { surfaceTexture?.release() } catch (_: Throwable) {}
            surfaceTexture = null
            renderMode = MODE_NONE
            newOesFrameAvailable.set(false)
            Matrix.setIdentityM(stMatrix, 0)

            // Dark background shown around letterboxed video and while nothing is drawn.
            GLES20.glClearColor(0.04f, 0.05f, 0.08f, 1f)
            GLES20.glDisable(GLES20.GL_DEPTH_TEST)

            oesProgram = buildProgram(VERTEX_SHADER, FRAGMENT_OES_SHADER)
            nv12Program = buildProgram(VERTEX_SHADER, FRAGMENT_NV12_SHADER)
            rgbaProgram = buildProgram(VERTEX_SHADER, FRAGMENT_RGBA_SHADER)

            // All four texture ids come from one call. An id of 0 is skipped by
            // configureTextureParams and disables its draw path.
            val tex = IntArray(4)
            GLES20.glGenTextures(4, tex, 0)
            oesTexId = tex[0]
            yTexId = tex[1]
            uvTexId = tex[2]
            rgbaTexId = tex[3]

            configureTextureParams(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexId)
            configureTextureParams(GLES20.GL_TEXTURE_2D, yTexId)
            configureTextureParams(GLES20.GL_TEXTURE_2D, uvTexId)
            configureTextureParams(GLES20.GL_TEXTURE_2D, rgbaTexId)

            // The SurfaceTexture wraps the OES texture. Its Surface is what configureCodec hands
            // to MediaCodec, so without an OES texture only the RGBA path can render.
            if (oesTexId != 0) {
                val st = SurfaceTexture(oesTexId)
                st.setOnFrameAvailableListener(this)
                surfaceTexture = st
                decoderSurface = Surface(st)
            }
            // Set last, so an exception during setup leaves render requests suppressed.
            surfaceReady.set(true)
        } catch (_: Throwable) {
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // The size is clamped to at least 1 before glViewport and the fit math see it.
        surfaceWidth = width.coerceAtLeast(1)
        surfaceHeight = height.coerceAtLeast(1)
        try {
            GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight)
        } catch (_: Throwable) {
        }
    }

    @Synchronized
    override fun onDrawFrame(gl: GL10?) {
        try {
            // Order per frame: feed encoded packets, poll an RGBA frame, release decoded outputs
            // to the Surface, then latch a new OES image if one arrived, then draw.
            val handle = sessionHandle.get()
            if (handle != 0L) {
                pumpEncodedPackets(handle)
                pumpRgbaFallback(handle)
            }
            // Releases any frames decoded since the last pump with render = true, which in turn
            // triggers onFrameAvailable.
            drainDecoderOutputs()

            // compareAndSet clears the flag atomically, so a frame arriving during this draw sets
            // it again and is latched next time.
            if (newOesFrameAvailable.compareAndSet(true, false)) {
                val st = surfaceTexture
                if (st != null) {
                    try {
                        st.updateTexImage()
                        // The transform can change with each latched buffer, so it is read after
                        // every updateTexImage. A successful latch switches the display to OES
                        // even if RGBA was showing.
                        st.getTransformMatrix(stMatrix)
                        renderMode = MODE_OES
                    } catch (_: Throwable) {
                    }
                }
            }

            // The clear happens before the MODE_NONE check, so a detached session shows only the
            // background color.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            if (renderMode == MODE_NONE) return

            val viewport = computeViewportScale()
            when (renderMode) {
                MODE_OES -> drawOes(viewport)
                MODE_NV12 -> drawNv12(viewport)
                MODE_RGBA -> drawRgba(viewport)
            }
        } catch (_: Throwable) {
        }
    }

    @Synchronized
    fun release() {
        // surfaceReady is cleared first so no render request is issued while the codec and
        // surfaces are torn down. The GL programs and textures are not deleted here.
        surfaceReady.set(false)
        sessionHandle.set(0L)
        renderMode = MODE_NONE
        newOesFrameAvailable.set(false)
        activeCsdSnapshot = ByteArray(0)
        teardownCodec()
        try { decoderSurface?.release() } catch (_: Throwable) {}
        decoderSurface = null
        try { surfaceTexture?.release() } catch (_: Throwable) {}
        surfaceTexture = null
    }

    private fun pumpEncodedPackets(handle: Long) {
        // Frees decoded output before queueing new input.
        drainDecoderOutputs()
        val pending = pendingPacket
        if (pending != null) {
            // A packet that could not be queued last tick is retried before any new packet is
            // polled, which keeps input in order.
            when (queueToDecoder(handle, pending.payload, pending.ptsUs, pending.flags)) {
                1 -> {
                    // Example: a packet pending for 400 ms stops this tick and retries on the next
                    // frame. Once 1000 ms pass, the codec is torn down (which also drops the
                    // pending packet), the loss is reported, and polling continues so the next
                    // packet forces a reconfigure.
                    if (SystemClock.uptimeMillis() - pending.sinceMs < PENDING_INPUT_TIMEOUT_MS) return
                    teardownCodec()
                    NativeBridge.nativeDecoderLostFrame(handle)
                }
                else -> pendingPacket = null
            }
        }

        // At most MAX_PACKETS_PER_TICK polls per frame, including retries after a buffer grow, so
        // one draw cannot stall on a backlog.
        repeat(MAX_PACKETS_PER_TICK) {
            val size = NativeBridge.nativePollEncodedPacket(handle, encodedBuf, encodedMeta, csdBuf)
            // A result of -2 is answered by enlarging the buffers. return@repeat moves on to the
            // next iteration, which polls again with the larger buffers.
            if (size == -2) {
                // Example: 512 KiB becomes 1 MiB. Once the cap is reached the size stays at 16
                // MiB.
                encodedBuf = ByteArray((encodedBuf.size * 2).coerceAtMost(MAX_PACKET_BUFFER_BYTES))
                val need = encodedMeta[META_CSD_BUF_LEN]
                // csdBuf is only replaced when the reported CSD length is at least the current
                // size and at most 256 KiB, with 256 bytes of slack added.
                if (need >= csdBuf.size && need <= 256 * 1024) {
                    csdBuf = ByteArray(need + 256)
                }
                return@repeat
            }
            // Zero or any other negative result ends this frame's polling.
            if (size <= 0) return

            val w = encodedMeta[META_WIDTH].coerceIn(MIN_VIDEO_DIMENSION, MAX_VIDEO_DIMENSION)
            val h = encodedMeta[META_HEIGHT].coerceIn(MIN_VIDEO_DIMENSION, MAX_VIDEO_DIMENSION)
            val codec = encodedMeta[META_CODEC]
            val nalLayout = encodedMeta[META_NAL_LAYOUT]
            // Both halves are masked to 32 bits before combining, so a negative low word is not
            // sign-extended. Example: low −1 and high 0 give 4294967295 µs.
            val ptsUs = (encodedMeta[META_PTS_LO].toLong() and 0xFFFFFFFFL) or
                ((encodedMeta[META_PTS_HI].toLong() and 0xFFFFFFFFL) shl 32)
            activeColorSpace = encodedMeta[META_COLOR_SPACE]
            val csdTotalLen = encodedMeta[META_CSD_BUF_LEN]
            val csd0Len = encodedMeta[META_CSD0_LEN]
            val csd1Len = encodedMeta[META_CSD1_LEN]

            // Raw dimensions are checked before the clamped ones are stored, so packets without a
            // size do not override the known size.
            if (encodedMeta[META_WIDTH] > 0 && encodedMeta[META_HEIGHT] > 0) {
                videoWidth = w
                videoHeight = h
            }
            // A config block is cached only when it fits inside csdBuf.
            if (csdTotalLen > 0 && csdTotalLen <= csdBuf.size) {
                activeCsdSnapshot = csdBuf.copyOfRange(0, csdTotalLen)
            }

            val isKeyframe = (nalLayout and KEYFRAME_FLAG) != 0
            val requestedReset = (nalLayout and RESET_FLAG) != 0
            val queueFlags = if (isKeyframe) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
            // Reconfiguring happens when there is no codec, when native sets the reset bit, or
            // when codec type or clamped size changed.
            val needConfigure = mediaCodec == null ||
                requestedReset ||
                codec != configuredCodec ||
                w != configuredWidth ||
                h != configuredHeight
            if (needConfigure) {
                // Without config data in this packet or in the cache, no decoder can be
                // configured, so the frame is reported lost and the tick ends.
                if (!(csd0Len > 0 || activeCsdSnapshot.isNotEmpty())) {
                    NativeBridge.nativeDecoderLostFrame(handle)
                    return
                }
                if (!configureCodec(codec, w, h, csd0Len, csd1Len)) {
                    NativeBridge.nativeDecoderLostFrame(handle)
                    return
                }
            }

            // Packets may arrive length-prefixed, and the decoder is fed start-code form.
            val annexB = ensureAnnexBNalus(encodedBuf, size)
            // Keyframes that don't start with their own parameter sets get the cached CSD prepended.
            val payload = if (isKeyframe && activeCsdSnapshot.isNotEmpty() && !startsWithCsd(annexB, codec)) {
                activeCsdSnapshot + annexB
            } else {
                annexB
            }
            // Result 1 (no input buffer) parks the packet for retry and ends the tick. Result 2
            // (dropped and already reported) ends the tick. Result 0 falls through.
            when (queueToDecoder(handle, payload, ptsUs, queueFlags)) {
                1 -> {
                    pendingPacket = PendingPacket(payload, ptsUs, queueFlags)
                    return
                }
                2 -> return
            }

            // Draining after each queued packet releases finished frames promptly.
            drainDecoderOutputs()
        }
    }

    /**
     * Returns 0 when the packet was queued, 1 when no input buffer freed up within
     * INPUT_DEQUEUE_TIMEOUT_US, and 2 when the packet was dropped, in which case the loss has
     * already been reported to native.
     */
    private fun queueToDecoder(handle: Long, payload: ByteArray, ptsUs: Long, flags: Int): Int {
        val codec = mediaCodec
        if (codec == null) {
            NativeBridge.nativeDecoderLostFrame(handle)
            return 2
        }
        return try {
            val inputIndex = codec.dequeueInputBuffer(INPUT_DEQUEUE_TIMEOUT_US)
            if (inputIndex < 0) return 1
            val inputBuffer = codec.getInputBuffer(inputIndex)
            if (inputBuffer != null && inputBuffer.capacity() >= payload.size) {
                inputBuffer.clear()
                inputBuffer.put(payload)
                codec.queueInputBuffer(inputIndex, 0, payload.size, ptsUs, flags)
                0
            } else {
                // The dequeued buffer is handed back empty so its index returns to the codec
                // instead of being held.
                codec.queueInputBuffer(inputIndex, 0, 0, 0L, 0)
                NativeBridge.nativeDecoderLostFrame(handle)
                2
            }
        } catch (_: Throwable) {
            // Any codec exception discards the codec. The next packet sees mediaCodec == null and
            // reconfigures.
            teardownCodec()
            NativeBridge.nativeDecoderLostFrame(handle)
            2
        }
    }

    /** True when the first NAL unit is an H.264 SPS (codec 1) or an HEVC VPS (codec 2). */
    private fun startsWithCsd(annexB: ByteArray, codec: Int): Boolean {
        // Only the byte after a 3-byte or 4-byte start code position is tested for the value 1.
        // The preceding zero bytes are not checked.
        if (annexB.size < 5) return false
        val headerIndex = when {
            annexB[2].toInt() == 1 -> 3
            annexB[3].toInt() == 1 -> 4
            else -> return false
        }
        if (headerIndex >= annexB.size) return false
        val header = annexB[headerIndex].toInt()
        return when (codec) {
            // The H.264 type is the low 5 bits, so 0x67 gives 7. The HEVC type is bits 1 to 6, so
            // 0x40 gives 32.
            1 -> (header and 0x1f) == 7
            2 -> (((header and 0xff) ushr 1) and 0x3f) == 32
            else -> false
        }
    }

    private fun configureCodec(codec: Int, width: Int, height: Int, csd0Len: Int, csd1Len: Int): Boolean {
        // Returns false until onSurfaceCreated has produced a decoder Surface, and false for codec
        // values other than 1 and 2.
        val surface = decoderSurface ?: return false
        val mime = when (codec) {
            1 -> MediaFormat.MIMETYPE_VIDEO_AVC
            2 -> MediaFormat.MIMETYPE_VIDEO_HEVC
            else -> return false
        }
        // The old codec is released before a new one is created. A failed attempt therefore leaves
        // no codec, not the previous one.
        teardownCodec()
        // Clamped, then rounded up to even. Example: 1921 gives 1922, and 1920 stays 1920.
        val alignedWidth = (width.coerceIn(MIN_VIDEO_DIMENSION, MAX_VIDEO_DIMENSION) + 1) and -2
        val alignedHeight = (height.coerceIn(MIN_VIDEO_DIMENSION, MAX_VIDEO_DIMENSION) + 1) and -2
        // One byte per aligned pixel, clamped to 64 KiB to 16 MiB. Example: 1920×1080 gives
        // 2,073,600 bytes.
        val maxInputSize = (alignedWidth.toLong() * alignedHeight.toLong())
            .coerceIn(MIN_INPUT_BUFFER_BYTES.toLong(), MAX_INPUT_BUFFER_BYTES.toLong())
            .toInt()

        // Uses csd-0, and csd-1 when present, sliced from csdBuf when the lengths fit. Otherwise
        // the cached snapshot becomes csd-0 on its own.
        fun populateCsd(format: MediaFormat) {
            if (csd0Len > 0 && csd0Len <= csdBuf.size) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(csdBuf.copyOfRange(0, csd0Len)))
                if (csd1Len > 0 && (csd0Len + csd1Len) <= csdBuf.size) {
                    format.setByteBuffer(
                        "csd-1",
                        ByteBuffer.wrap(csdBuf.copyOfRange(csd0Len, csd0Len + csd1Len)),
                    )
                }
            } else if (activeCsdSnapshot.isNotEmpty()) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(activeCsdSnapshot))
            }
        }

        fun openDecoder(candidate: DecoderCandidate?): MediaCodec =
            if (candidate != null) {
                MediaCodec.createByCodecName(candidate.name)
            } else {
                MediaCodec.createDecoderByType(mime)
            }

        // Takes the top-ranked decoder from LowLatencyCodecConfig. When the list is empty,
        // openDecoder falls back to the platform default for the MIME type.
        val candidate = LowLatencyCodecConfig.queryRankedDecoders(mime, alignedWidth, alignedHeight).firstOrNull()
        // First try with the vendor-specific low-latency keys, then without them.
        for (withVendorKeys in listOf(true, false)) {
            var created: MediaCodec? = null
            try {
                created = openDecoder(candidate)
                val format = MediaFormat.createVideoFormat(mime, alignedWidth, alignedHeight)
                populateCsd(format)
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize)
                val vendorTypes = if (withVendorKeys) {
                    LowLatencyCodecConfig.inspectSupportedVendorTypes(created)
                } else {
                    emptyMap()
                }
                // The vendor key set is chosen by the candidate's name, or by the created codec's
                // name when there is no candidate.
                val decoderName = candidate?.name ?: created.name
                val supportsLowLatency = candidate?.supportsLowLatencyFeature == true
                val keys = LowLatencyCodecConfig.buildLowLatencyKeys(
                    decoderName, supportsLowLatency, vendorTypes, withVendorKeys,
                )
                LowLatencyCodecConfig.applyKeysToFormat(format, keys)
                created.configure(format, surface, null, 0)
                created.start()
                // State is committed only after start succeeds, so configured* always describe the
                // running codec.
                mediaCodec = created
                configuredCodec = codec
                configuredWidth = width
                configuredHeight = height
                return true
            } catch (_: Throwable) {
                // Releases a codec that was created but failed to configure or start, before the
                // next attempt.
                try { created?.release() } catch (_: Throwable) {}
            }
        }

        // Last resort: the platform's default decoder for the MIME type, without extra keys.
        var fallback: MediaCodec? = null
        try {
            val format = MediaFormat.createVideoFormat(mime, alignedWidth, alignedHeight)
            populateCsd(format)
            fallback = MediaCodec.createDecoderByType(mime)
            fallback.configure(format, surface, null, 0)
            fallback.start()
            mediaCodec = fallback
            configuredCodec = codec
            configuredWidth = width
            configuredHeight = height
            return true
        } catch (_: Throwable) {
            try { fallback?.release() } catch (_: Throwable) {}
        }
        // Every attempt failed, so mediaCodec is left null and the caller reports a lost frame.
        teardownCodec()
        return false
    }

    /**
     * Non-blocking: each dequeue uses a zero timeout, and the loop runs until the codec has
     * nothing more to hand back.
     */
    private fun drainDecoderOutputs() {
        val codec = mediaCodec ?: return
        while (true) {
            val index = try {
                codec.dequeueOutputBuffer(bufferInfo, 0L)
            } catch (_: Throwable) {
                return
            }
            // A format change reports the decoded picture size. The crop rectangle is preferred
            // over the plain width and height.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                try {
                    val format = codec.outputFormat
                    if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
                        // Crop bounds are inclusive. Example: crop-left 0 and crop-right 1919 give
                        // 1920.
                        val cropWidth = format.getInteger("crop-right") - format.getInteger("crop-left") + 1
                        if (cropWidth > 0) videoWidth = cropWidth
                    } else if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                        videoWidth = format.getInteger(MediaFormat.KEY_WIDTH)
                    }
                    if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
                        val cropHeight = format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1
                        if (cropHeight > 0) videoHeight = cropHeight
                    } else if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
                        videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT)
                    }
                } catch (_: Throwable) {
                }
                continue
            }
            // Other negative codes, such as try-again-later, end the drain.
            if (index < 0) return
            decodedFrames.incrementAndGet()
            try {
                // render = true sends the buffer to the SurfaceTexture, which leads to
                // onFrameAvailable and a latch on a later draw.
                codec.releaseOutputBuffer(index, true)
            } catch (_: Throwable) {
                return
            }
        }
    }

    private fun pumpRgbaFallback(handle: Long) {
        val size = NativeBridge.nativePollRgbaFrame(handle, rgbaBuf, rgbaDims)
        // For -2, rgbaDims holds the frame size, and the buffer is replaced only for 1..7680 by
        // 1..4320 within MAX_RGBA_BYTES. The frame itself is picked up on a later poll.
        if (size == -2) {
            val width = rgbaDims[0]
            val height = rgbaDims[1]
            if (width in 1..MAX_RGBA_WIDTH &&
                height in 1..MAX_RGBA_HEIGHT
            ) {
                // Computed in Long to avoid Int overflow. Example: 1920×1080×4 = 8,294,400 bytes.
                val need = width.toLong() * height.toLong() * 4L
                if (need in 1L..MAX_RGBA_BYTES.toLong()) rgbaBuf = ByteArray(need.toInt())
            }
            return
        }
        if (size <= 0) return
        val w = rgbaDims[0]
        val h = rgbaDims[1]
        // Without positive dimensions or an RGBA texture, the frame is skipped and the current
        // mode is kept.
        if (w <= 0 || h <= 0 || rgbaTexId == 0) return
        videoWidth = w
        videoHeight = h
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rgbaTexId)
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        // Uploads the first size bytes as a full texture every frame. Row 0 lands at v = 0, which
        // the quad maps to the top of the screen.
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
            w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
            ByteBuffer.wrap(rgbaBuf, 0, size),
        )
        // RGBA stays on screen until a decoder frame is latched, which switches back to OES.
        renderMode = MODE_RGBA
    }

    private fun drawOes(scale: FloatArray) {
        if (oesProgram == 0 || oesTexId == 0) return
        GLES20.glUseProgram(oesProgram)
        if (!bindQuadAttributes(oesProgram)) return
        // The fit scale is multiplied by zoom on both axes. Uniform locations are looked up on
        // every draw.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(oesProgram, "uScale"), scale[0] * zoomScale, scale[1] * zoomScale)
        GLES20.glUniform2f(GLES20.glGetUniformLocation(oesProgram, "uPan"), panOffsetX, panOffsetY)
        // Flips v before the SurfaceTexture transform so the quad's top-row v = 0 layout matches
        // the decoder image orientation.
        Matrix.multiplyMM(oesMatrix, 0, stMatrix, 0, FLIP_V, 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(oesProgram, "uTexMatrix"), 1, false, oesMatrix, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexId)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(oesProgram, "uOesTex"), 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun drawNv12(scale: FloatArray) {
        if (nv12Program == 0 || yTexId == 0 || uvTexId == 0) return
        GLES20.glUseProgram(nv12Program)
        if (!bindQuadAttributes(nv12Program)) return
        GLES20.glUniform2f(GLES20.glGetUniformLocation(nv12Program, "uScale"), scale[0] * zoomScale, scale[1] * zoomScale)
        GLES20.glUniform2f(GLES20.glGetUniformLocation(nv12Program, "uPan"), panOffsetX, panOffsetY)
        // The NV12 and RGBA textures need no extra transform, so identity is passed.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(nv12Program, "uTexMatrix"), 1, false, IDENTITY_MATRIX, 0)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(nv12Program, "uColorSpace"), activeColorSpace)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yTexId)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(nv12Program, "uTexY"), 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uvTexId)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(nv12Program, "uTexUV"), 1)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun drawRgba(scale: FloatArray) {
        if (rgbaProgram == 0 || rgbaTexId == 0) return
        GLES20.glUseProgram(rgbaProgram)
        if (!bindQuadAttributes(rgbaProgram)) return
        GLES20.glUniform2f(GLES20.glGetUniformLocation(rgbaProgram, "uScale"), scale[0] * zoomScale, scale[1] * zoomScale)
        GLES20.glUniform2f(GLES20.glGetUniformLocation(rgbaProgram, "uPan"), panOffsetX, panOffsetY)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(rgbaProgram, "uTexMatrix"), 1, false, IDENTITY_MATRIX, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rgbaTexId)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(rgbaProgram, "uRgbaTex"), 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Returns false when the program lacks either attribute, and the caller then skips the draw.
     */
    private fun bindQuadAttributes(program: Int): Boolean {
        val posLoc = GLES20.glGetAttribLocation(program, "aPos")
        val uvLoc = GLES20.glGetAttribLocation(program, "aUv")
        if (posLoc < 0 || uvLoc < 0) return false
        quadBuffer.position(0)
        GLES20.glEnableVertexAttribArray(posLoc)
        // Vertices are interleaved x, y, u, v with a 16-byte stride. Position 2 points the UV
        // attribute at the third float.
        GLES20.glVertexAttribPointer(posLoc, 2, GLES20.GL_FLOAT, false, 4 * 4, quadBuffer)
        quadBuffer.position(2)
        GLES20.glEnableVertexAttribArray(uvLoc)
        GLES20.glVertexAttribPointer(uvLoc, 2, GLES20.GL_FLOAT, false, 4 * 4, quadBuffer)
        return true
    }

    /**
     * Delegates to ViewportMath with the current surface and video sizes. Elements 0 and 1 scale
     * the quad's x and y in the vertex shader.
     */
    fun computeViewportScale(): FloatArray =
        ViewportMath.fitScale(surfaceWidth, surfaceHeight, videoWidth, videoHeight)

    /**
     * Converts a view pixel to video coordinates under the current fit, zoom and pan. With clamp,
     * points outside the picture are clamped by ViewportMath.
     */
    fun mapTouchToNormalizedVideo(
        px: Float,
        py: Float,
        viewWidth: Int,
        viewHeight: Int,
        clamp: Boolean = true,
    ): Pair<Double, Double> = ViewportMath.viewToVideo(
        px, py, viewWidth, viewHeight, computeViewportScale(),
        zoomScale, panOffsetX, panOffsetY, clamp,
    )

    /**
     * Lets a gesture handler ask whether a drag of dx, dy would move the zoomed picture under the
     * current zoom and pan.
     */
    fun swipeCanMovePicture(dx: Float, dy: Float, viewW: Int, viewH: Int): Boolean =
        ViewportMath.swipeCanMovePicture(
            zoomScale, panOffsetX, panOffsetY, computeViewportScale(),
            viewW, viewH, dx, dy,
        )

    fun mapNormalizedVideoToScreen(nx: Double, ny: Double, viewWidth: Int, viewHeight: Int): Pair<Float, Float> =
        ViewportMath.videoToView(nx, ny, viewWidth, viewHeight, computeViewportScale(), zoomScale, panOffsetX, panOffsetY)

    /**
     * mediaCodec is cleared before stop and release, and a pending packet is dropped with it. Each
     * call has its own try, so release runs even if stop throws.
     */
    private fun teardownCodec() {
        pendingPacket = null
        val codec = mediaCodec
        mediaCodec = null
        if (codec != null) {
            try { codec.stop() } catch (_: Throwable) {}
            try { codec.release() } catch (_: Throwable) {}
        }
    }

    companion object {
        private const val MODE_NONE = -1
        private const val MODE_OES = 0
        private const val MODE_NV12 = 1
        private const val MODE_RGBA = 2

        /**
         * Column-major matrix that maps v to 1 − v and leaves u unchanged.
         */
        private val FLIP_V = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, -1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 1f, 0f, 1f,
        )

        private val IDENTITY_MATRIX = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f,
        )

        /**
         * Scales the unit quad by uScale, offsets it by uPan in clip space, and transforms the UVs
         * by uTexMatrix.
         */
        private const val VERTEX_SHADER = """attribute vec2 aPos;
attribute vec2 aUv;
uniform vec2 uScale;
uniform vec2 uPan;
uniform mat4 uTexMatrix;
varying vec2 vUv;
void main() {
    gl_Position = vec4(aPos * uScale + uPan, 0.0, 1.0);
    vUv = (uTexMatrix * vec4(aUv, 0.0, 1.0)).xy;
}
"""

        /** Fallback path: software RGBA frames uploaded into a GL_TEXTURE_2D texture. */
        private const val FRAGMENT_RGBA_SHADER = """precision mediump float;
varying vec2 vUv;
uniform sampler2D uRgbaTex;
void main() {
    gl_FragColor = texture2D(uRgbaTex, vUv);
}
"""

        private const val FRAGMENT_OES_SHADER = """#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vUv;
uniform samplerExternalOES uOesTex;
void main() {
    gl_FragColor = texture2D(uOesTex, vUv);
}
"""

        /**
         * Expands limited-range luma: Y of 16/255 maps to 0 and 235/255 maps to 1. Chroma is read
         * from the .r and .a channels. uColorSpace 2 uses the BT.2020 coefficients, and any other
         * value uses BT.709.
         */
        private const val FRAGMENT_NV12_SHADER = """precision mediump float;
varying vec2 vUv;
uniform sampler2D uTexY;
uniform sampler2D uTexUV;
uniform int uColorSpace;
void main() {
    float y = clamp((texture2D(uTexY, vUv).r - (16.0 / 255.0)) * (255.0 / 219.0), 0.0, 1.0);
    vec2 uv = texture2D(uTexUV, vUv).ra - vec2(0.5, 0.5);
    vec3 rgb;
    if (uColorSpace == 2) {
        rgb = vec3(
            y + 1.4746 * uv.y,
            y - 0.16455 * uv.x - 0.57135 * uv.y,
            y + 1.8814 * uv.x
        );
    } else {
        rgb = vec3(
            y + 1.5748 * uv.y,
            y - 0.1873 * uv.x - 0.4681 * uv.y,
            y + 1.8556 * uv.x
        );
    }
    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), 1.0);
}
"""

        /**
         * Slot indices into encodedMeta, which nativePollEncodedPacket fills. NAL_LAYOUT carries
         * the keyframe and reset bit flags.
         */
        private const val PACKET_META_INTS = 10
        private const val META_WIDTH = 0
        private const val META_HEIGHT = 1
        private const val META_CODEC = 2
        private const val META_NAL_LAYOUT = 3
        private const val META_PTS_LO = 4
        private const val META_PTS_HI = 5
        private const val META_COLOR_SPACE = 6
        private const val META_CSD_BUF_LEN = 7
        private const val META_CSD0_LEN = 8
        private const val META_CSD1_LEN = 9
        private const val KEYFRAME_FLAG = 1
        private const val RESET_FLAG = 2
        /**
         * Input dequeue waits at most 2 ms per attempt. A parked packet is abandoned after 1000
         * ms.
         */
        private const val INPUT_DEQUEUE_TIMEOUT_US = 2_000L
        private const val PENDING_INPUT_TIMEOUT_MS = 1_000L
        private const val MAX_PACKETS_PER_TICK = 8
        private const val MAX_PACKET_BUFFER_BYTES = 16 * 1024 * 1024
        private const val MAX_RGBA_WIDTH = 7680
        private const val MAX_RGBA_HEIGHT = 4320
        /**
         * Limits the RGBA buffer. The largest allowed frame, 7680×4320×4 = 132,710,400 bytes, fits
         * under this cap.
         */
        private const val MAX_RGBA_BYTES = 140 * 1024 * 1024
        private const val MIN_INPUT_BUFFER_BYTES = 64 * 1024
        private const val MAX_INPUT_BUFFER_BYTES = 16 * 1024 * 1024
        private const val MIN_VIDEO_DIMENSION = 16
        private const val MAX_VIDEO_DIMENSION = 8192

        /**
         * Converts four-byte big-endian length-prefixed NAL units to Annex-B start codes when
         * the length prefixes exactly cover [length] bytes. Any other input is returned as a
         * plain copy of its first [length] bytes.
         */
        fun ensureAnnexBNalus(src: ByteArray, length: Int): ByteArray {
            // Inputs shorter than 4 bytes are returned as a copy, and a negative length yields an
            // empty array.
            if (length < 4) return src.copyOfRange(0, length.coerceAtLeast(0))
            var lengthPrefixed = true
            var cursor = 0
            // The first pass only validates. Each 4-byte prefix must be positive and fit in the
            // remaining data. A prefix with the top bit set reads as negative and fails the check.
            while (cursor + 4 <= length) {
                val nalLength = ((src[cursor].toInt() and 0xff) shl 24) or
                    ((src[cursor + 1].toInt() and 0xff) shl 16) or
                    ((src[cursor + 2].toInt() and 0xff) shl 8) or
                    (src[cursor + 3].toInt() and 0xff)
                if (nalLength <= 0 || cursor + 4 + nalLength > length) {
                    lengthPrefixed = false
                    break
                }
                cursor += 4 + nalLength
            }
            // Example: bytes 00 00 00 02 AA BB with length 6 parse exactly and become 00 00 00 01
            // AA BB. Leftover bytes shorter than a prefix make cursor differ from length, so the
            // input is copied unchanged.
            if (!lengthPrefixed || cursor != length) {
                return src.copyOfRange(0, length)
            }

            // The output has the same size because each 4-byte prefix is replaced by a 4-byte
            // start code.
            val output = ByteArray(length)
            cursor = 0
            while (cursor + 4 <= length) {
                val nalLength = ((src[cursor].toInt() and 0xff) shl 24) or
                    ((src[cursor + 1].toInt() and 0xff) shl 16) or
                    ((src[cursor + 2].toInt() and 0xff) shl 8) or
                    (src[cursor + 3].toInt() and 0xff)
                output[cursor] = 0
                output[cursor + 1] = 0
                output[cursor + 2] = 0
                output[cursor + 3] = 1
                System.arraycopy(src, cursor + 4, output, cursor + 4, nalLength)
                cursor += 4 + nalLength
            }
            return output
        }

        private fun createQuadBuffer(): FloatBuffer {
            // A triangle-strip quad ordered bottom-left, bottom-right, top-left, top-right, with v
            // = 0 on the top edge.
            val data = floatArrayOf(
                -1f, -1f, 0f, 1f,
                1f, -1f, 1f, 1f,
                -1f, 1f, 0f, 0f,
                1f, 1f, 1f, 0f,
            )
            // glVertexAttribPointer reads client arrays from a direct, native-order buffer.
            return ByteBuffer.allocateDirect(data.size * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .apply {
                    put(data)
                    position(0)
                }
        }

        private fun configureTextureParams(target: Int, texId: Int) {
            // Ids of 0 are skipped. Linear filtering with clamp-to-edge is set on every texture.
            if (texId == 0) return
            GLES20.glBindTexture(target, texId)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }

        /**
         * Returns 0 on any compile, create or link failure, cleaning up what was created. The draw
         * methods treat 0 as unavailable.
         */
        private fun buildProgram(vertexSrc: String, fragmentSrc: String): Int {
            val vs = compileShader(GLES20.GL_VERTEX_SHADER, vertexSrc)
            if (vs == 0) return 0
            val fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSrc)
            if (fs == 0) {
                GLES20.glDeleteShader(vs)
                return 0
            }
            val program = GLES20.glCreateProgram()
            if (program == 0) {
                GLES20.glDeleteShader(vs)
                GLES20.glDeleteShader(fs)
                return 0
            }
            GLES20.glAttachShader(program, vs)
            GLES20.glAttachShader(program, fs)
            GLES20.glLinkProgram(program)
            // The shaders are deleted right after linking. They stay attached and are freed
            // together with the program.
            GLES20.glDeleteShader(vs)
            GLES20.glDeleteShader(fs)
            val linkStatus = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
            if (linkStatus[0] == 0) {
                GLES20.glDeleteProgram(program)
                return 0
            }
            return program
        }

        private fun compileShader(type: Int, src: String): Int {
            // Returns 0 when creation or compilation fails, deleting the shader object on failure.
            val shader = GLES20.glCreateShader(type)
            if (shader == 0) return 0
            GLES20.glShaderSource(shader, src)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            if (status[0] == 0) {
                GLES20.glDeleteShader(shader)
                return 0
            }
            return shader
        }
    }
}
