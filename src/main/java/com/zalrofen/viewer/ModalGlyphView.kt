package com.zalrofen.viewer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** One solid glyph in [color]: 1 a chevron (›), 6 a file, 10 a folder. */
class ModalGlyphView(context: Context, private val glyph: Int, color: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        path.reset()
        when (glyph) {
            1 -> {
                path.moveTo(w * 0.3f, h * 0.15f); path.lineTo(w * 0.45f, h * 0.15f)
                path.lineTo(w * 0.8f, h * 0.5f); path.lineTo(w * 0.45f, h * 0.85f)
                path.lineTo(w * 0.3f, h * 0.85f); path.lineTo(w * 0.65f, h * 0.5f)
            }
            6 -> {
                path.moveTo(w * 0.2f, h * 0.08f); path.lineTo(w * 0.6f, h * 0.08f)
                path.lineTo(w * 0.82f, h * 0.3f); path.lineTo(w * 0.82f, h * 0.92f)
                path.lineTo(w * 0.2f, h * 0.92f)
            }
            10 -> {
                path.moveTo(w * 0.06f, h * 0.18f); path.lineTo(w * 0.4f, h * 0.18f)
                path.lineTo(w * 0.5f, h * 0.3f); path.lineTo(w * 0.94f, h * 0.3f)
                path.lineTo(w * 0.94f, h * 0.85f); path.lineTo(w * 0.06f, h * 0.85f)
            }
            else -> return
        }
        path.close()
        canvas.drawPath(path, paint)
    }
}
