/*
 * Fills its whole bounds with a capsule in the theme's drag-handle colour. The handle's width and
 * height come entirely from the layout params the parent assigns.
 */
package com.solreza.sdk.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.solreza.sdk.utils.Theme

/**
 * DragHandleView - Draggable indicator at top of sheet
 */
class DragHandleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Theme.Colors.dragHandle
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw capsule-shaped rounded rectangle
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // A corner radius of half the height turns both short ends into semicircles; for example,
        // 36x4 px gives a radius of 2.
        canvas.drawRoundRect(rect, height / 2f, height / 2f, paint)
    }

    companion object {
        fun create(context: Context): DragHandleView {
            return DragHandleView(context)
        }
    }
}
