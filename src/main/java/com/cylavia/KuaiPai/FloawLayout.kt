/*
 * Arranges child views in rows that wrap to the available width. onMeasure measures every visible
 * child with its margins, then runs flow without placing anything to learn the size the rows need.
 * onLayout runs flow again with the width it was given, this time calling layout on each child.
 * Both passes therefore break rows at the same children whenever the widths match. Gone children
 * take no space in either pass, and every child must carry MarginLayoutParams.
 */
package com.cylavia.KuaiPai

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Lays its children out left to right in rows, starting a new row when the next child would not
 * fit; each child's margins are kept.
 */
class FloawLayout(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no width limit from the parent, flow gets Int.MAX_VALUE, so rows never break and
        // all children go in one row.
        val unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != View.GONE) measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
        }
        val size = flow(if (unbounded) Int.MAX_VALUE else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight)
        // resolveSize lets an EXACTLY spec replace the content size and caps it under AT_MOST. For
        // example, rows 300 wide plus 16 padding on each side give 332, which an AT_MOST 250 spec
        // cuts to 250.
        setMeasuredDimension(
                resolveSize(size.x + paddingLeft + paddingRight, widthMeasureSpec),
                resolveSize(size.y + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        flow(r - l - paddingLeft - paddingRight) { child, left, top ->
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
    }

    /**
     * Places the measured children in rows no wider than maxWidth and gives the width and height
     * that the rows take, padding left out.
     */
    private fun flow(maxWidth: Int, place: (child: View, left: Int, top: Int) -> Unit = { _, _, _ -> }): Point {
        var x = 0
        var y = 0
        var rowHeight = 0
        var width = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            // The cast holds because checkLayoutParams rejects other params, and
            // generateLayoutParams converts them when a child is added.
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // A row breaks only once it already holds a child, so a child wider than maxWidth sits
            // alone at x 0. With maxWidth 200 and widths 120 and 90, 120 + 90 = 210 > 200, so the
            // second child starts row two at y = the first row's height.
            if (x > 0 && x + w > maxWidth) {
                y += rowHeight
                x = 0
                rowHeight = 0
            }
            // flow works in content coordinates, so padding is added only here, and margins move
            // the child inside its slot.
            place(child, paddingLeft + x + lp.leftMargin, paddingTop + y + lp.topMargin)
            x += w
            width = maxOf(width, x)
            rowHeight = maxOf(rowHeight, h)
        }
        // The height is the rows already closed plus the last row. With no visible children the
        // result is 0 by 0.
        return Point(width, y + rowHeight)
    }

    override fun generateLayoutParams(attrs: AttributeSet?) = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams() =
            MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?) = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?) = p is MarginLayoutParams
}
