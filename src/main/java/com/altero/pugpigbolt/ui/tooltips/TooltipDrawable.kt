/*
 * Draws the tooltip as one filled path: a rounded rectangle plus a triangle in the strip that
 * box() leaves free. draw() rebuilds the reused path from the current bounds each time, and
 * outlineProvider shares box(), so the shadow matches the rectangle. Callers attach
 * outlineProvider to the view themselves.
 */
package com.altero.pugpigbolt.ui.tooltips

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Tooltip background: a rounded box with an arrow of arrowSize on its top (UP) or bottom (DOWN)
 * edge, centred and then moved sideways by arrowOffset pixels. The arrow lies in the view's
 * padding, so the box fills the rest.
 */
class TooltipDrawable(
    colour: Int,
    private val arrowOffset: Int,
    private val arrowSize: Int,
    private val arrowDirection: ArrowDirection
) : Drawable() {
    enum class ArrowDirection { UP, DOWN }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colour }
    private val path = Path()

    /**
     * Outlines the box only, for the popup's elevation shadow.
     */
    val outlineProvider: ViewOutlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // Uses the view's size from the origin, so the outline lines up only when this
            // drawable fills the whole view as its background.
            val box = box(0f, 0f, view.width.toFloat(), view.height.toFloat())
            outline.setRoundRect(box.left.toInt(), box.top.toInt(), box.right.toInt(), box.bottom.toInt(), arrowSize.toFloat())
        }
    }

    /**
     * Reserves an arrowSize strip on the arrow's side; the corner radius also equals arrowSize.
     */
    private fun box(left: Float, top: Float, right: Float, bottom: Float) =
        if (arrowDirection == ArrowDirection.UP) RectF(left, top + arrowSize, right, bottom)
        else RectF(left, top, right, bottom - arrowSize)

    override fun draw(canvas: Canvas) {
        val b = bounds
        val box = box(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat())
        // Example: bounds 200 by 100, arrowSize 10, arrowOffset 30 and UP give box (0,10,200,100)
        // and a triangle at (120,10), (130,0), (140,10). arrowOffset isn't clamped, so an offset
        // near half the width puts the arrow over a corner.
        val arrowX = b.exactCenterX() + arrowOffset
        val baseY = if (arrowDirection == ArrowDirection.UP) box.top else box.bottom
        val tipY = if (arrowDirection == ArrowDirection.UP) b.top.toFloat() else b.bottom.toFloat()
        // Reset on every draw because the bounds may have changed since the last one.
        path.reset()
        path.addRoundRect(box, arrowSize.toFloat(), arrowSize.toFloat(), Path.Direction.CW)
        path.moveTo(arrowX - arrowSize, baseY)
        path.lineTo(arrowX, tipY)
        path.lineTo(arrowX + arrowSize, baseY)
        path.close()
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
