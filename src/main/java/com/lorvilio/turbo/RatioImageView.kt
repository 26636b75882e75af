/*
 * Sizes the image so its height always follows its measured width at 3:2, replacing whatever
 * height the parent allowed, and clips drawing to the view outline.
 */
package com.lorvilio.turbo

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** Картинка фиксированного соотношения 2:3 (постер). Клип по контуру. */
class RatioImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    init {
        clipToOutline = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val w = measuredWidth
        // Integer division truncates, so a width of 201 gives a height of 301.
        val h = w * 3 / 2          // высота = ширина × 1.5
        setMeasuredDimension(w, h)
    }
}
