package com.zalrofen.viewer

/**
 * The math of the renderer's vertex shader: quad corner `aPos` lands at
 * `aPos * scale * zoom + pan` in GL's normalized coordinates (x right, y up, -1..1), and the top
 * edge of the quad shows the top of the picture. Normalized video coordinates run 0..1 from the
 * picture's top-left corner.
 */
object ViewportMath {
    const val MAX_ZOOM = 5f

    /** Letterbox: one axis is 1, the other the ratio of the two aspects (at most 1). */
    fun fitScale(surfaceW: Int, surfaceH: Int, videoW: Int, videoH: Int): FloatArray {
        val surfaceAspect = surfaceW.toFloat() / surfaceH.toFloat()
        val videoAspect = videoW.toFloat() / videoH.toFloat()
        return if (videoAspect > surfaceAspect) {
            floatArrayOf(1f, surfaceAspect / videoAspect)
        } else {
            floatArrayOf(videoAspect / surfaceAspect, 1f)
        }
    }

    fun viewToVideo(
        px: Float, py: Float, viewW: Int, viewH: Int, scale: FloatArray,
        zoom: Float, panX: Float, panY: Float, clamp: Boolean,
    ): Pair<Double, Double> {
        val gx = 2.0 * px / viewW - 1.0
        val gy = 1.0 - 2.0 * py / viewH
        val nx = ((gx - panX) / (scale[0] * zoom) + 1.0) / 2.0
        val ny = (1.0 - (gy - panY) / (scale[1] * zoom)) / 2.0
        return if (clamp) nx.coerceIn(0.0, 1.0) to ny.coerceIn(0.0, 1.0) else nx to ny
    }

    fun videoToView(
        nx: Double, ny: Double, viewW: Int, viewH: Int, scale: FloatArray,
        zoom: Float, panX: Float, panY: Float,
    ): Pair<Float, Float> {
        val gx = (2.0 * nx - 1.0) * scale[0] * zoom + panX
        val gy = (1.0 - 2.0 * ny) * scale[1] * zoom + panY
        return ((gx + 1.0) / 2.0 * viewW).toFloat() to ((1.0 - gy) / 2.0 * viewH).toFloat()
    }

    /**
     * Returns `[zoom, panX, panY]`: the picture point under the previous focus ends under the new
     * one, then pan is clamped so that no edge of a picture larger than the view comes inside it.
     */
    fun pinch(
        zoom: Float, panX: Float, panY: Float, scale: FloatArray, viewW: Int, viewH: Int,
        factor: Float, prevFx: Float, prevFy: Float, fx: Float, fy: Float,
    ): FloatArray {
        val newZoom = (zoom * factor).coerceIn(1f, MAX_ZOOM)
        // The quad position under the previous focus, and the pan that puts it under the new one.
        val ax = (2f * prevFx / viewW - 1f - panX) / (scale[0] * zoom)
        val ay = (1f - 2f * prevFy / viewH - panY) / (scale[1] * zoom)
        val newPanX = 2f * fx / viewW - 1f - ax * scale[0] * newZoom
        val newPanY = 1f - 2f * fy / viewH - ay * scale[1] * newZoom
        return floatArrayOf(
            newZoom,
            clampPan(newPanX, scale[0] * newZoom),
            clampPan(newPanY, scale[1] * newZoom),
        )
    }

    /** True when a drag by dx, dy pixels would move the picture within the pan limits. */
    fun swipeCanMovePicture(
        zoom: Float, panX: Float, panY: Float, scale: FloatArray, viewW: Int, viewH: Int,
        dx: Float, dy: Float,
    ): Boolean {
        val movedX = clampPan(panX + 2f * dx / viewW, scale[0] * zoom) != panX
        val movedY = clampPan(panY - 2f * dy / viewH, scale[1] * zoom) != panY
        return movedX || movedY
    }

    // A half extent over 1 lets the picture move until its edge meets the view's edge.
    private fun clampPan(pan: Float, halfExtent: Float): Float {
        val limit = (halfExtent - 1f).coerceAtLeast(0f)
        return pan.coerceIn(-limit, limit)
    }
}
