/*
 * Draws the text "P2" and fills it with two sine waves that only paint over the glyphs. An
 * infinite ValueAnimator sweeps phase through 0..2π every 1.5 s. Each tick moves both waves
 * sideways and slowly raises and lowers the fill level, then redraws. onSizeChanged must set the
 * text size and the top/bottom band before onDraw can paint anything. update() starts the animator
 * only while the view is attached, shown, and system animations are enabled, and cancels it
 * otherwise.
 */
package com.lorvilio.turbo

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import kotlin.math.sin

/**
 * Loader "liquid": las letras P2 rellenadas por dos olas a contrafase con color de acento.
 * Respeta animaciones desactivadas del sistema y solo anima mientras es visible.
 */
class WaveLoaderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val accent: Int

    /**
     * This block must come before the wave paints, because Kotlin runs initializers in declaration
     * order and those paints read accent.
     */
    init {
        val tv = TypedValue()
        context.theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, tv, true)
        accent = tv.data
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.surface_focus)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-black", Typeface.BOLD_ITALIC)
        textSkewX = -0.12f
    }
    private val backWave = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // An alpha of 115 out of 255 makes the back wave a lighter, roughly 45% version of the
        // accent.
        color = ColorUtils.setAlphaComponent(accent, 115)
        // SRC_ATOP paints only where destination pixels already exist, meaning the text drawn just
        // before, so the waves take the shape of the letters.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    }
    private val frontWave = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accent
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    }
    private val wave = Path()

    private var phase = 0f
    private var baseline = 0f
    /**
     * top and bottom bound the approximate capital height of the text. While bottom <= top the
     * view has not been measured.
     */
    private var top = 0f
    private var bottom = 0f

    /**
     * Since sin(0) equals sin(2π), each repeat joins the previous cycle without a visible jump.
     */
    private val animator = ValueAnimator.ofFloat(0f, (Math.PI * 2).toFloat()).apply {
        duration = 1500
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            phase = it.animatedValue as Float
            invalidate()
        }
    }

    init {
        contentDescription = context.getString(R.string.loading)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The text starts at the full view height, then shrinks to fit 92% of the width. For
        // example, w=200 and a measure of 250 give a scale of 184/250 ≈ 0.74.
        textPaint.textSize = h.toFloat()
        val measure = textPaint.measureText("P2")
        if (measure > w * 0.92f) textPaint.textSize *= w * 0.92f / measure
        // Cap height is taken as 72% of the font ascent, and the baseline is set so that band is
        // centred vertically.
        val cap = -textPaint.fontMetrics.ascent * 0.72f
        baseline = h / 2f + cap / 2f
        top = baseline - cap
        bottom = baseline
    }

    private fun drawWave(canvas: Canvas, paint: Paint, offset: Float, amp: Float, level: Float) {
        val w = width.toFloat()
        val wavelength = (bottom - top) * 1.1f
        wave.reset()
        // The path starts at the bottom-left, follows the sine curve in 3 dp steps, then drops to
        // the bottom-right and closes, so everything below the curve is filled.
        wave.moveTo(0f, height.toFloat())
        var x = 0f
        while (x <= w) {
            val y = level + sin((x * 2 * Math.PI / wavelength) + offset).toFloat() * amp
            wave.lineTo(x, y)
            x += 3 * density
        }
        wave.lineTo(w, height.toFloat())
        wave.close()
        canvas.drawPath(wave, paint)
    }

    override fun onDraw(canvas: Canvas) {
        if (bottom <= top) return  //  aún sin medida válida
        // The offscreen layer holds only the text, so SRC_ATOP clips the waves to the glyphs and
        // not to whatever lies behind the view.
        val save = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        canvas.drawText("P2", width / 2f, baseline, textPaint)
        val range = bottom - top
        // The level sits 45% down the band, plus or minus 5%. With top 0 and range 100 it moves
        // between 40 and 50, so the lower half or so of the letters is filled.
        val level = top + range * 0.45f + range * 0.05f * sin(phase) //  sube/baja lento
        val amp = range * 0.07f                                       //  amplitud pequeña
        // The back wave moves the opposite way, is shifted 1.8 rad, has 20% more amplitude, and
        // rides 6% of the band higher.
        drawWave(canvas, backWave, -phase + 1.8f, amp * 1.2f, level - range * 0.06f)
        drawWave(canvas, frontWave, phase, amp, level)
        canvas.restoreToCount(save)
    }

    private fun update() {
        // areAnimatorsEnabled exists only from API 26, so older devices treat animations as
        // enabled.
        val animOff = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !ValueAnimator.areAnimatorsEnabled()
        if (isAttachedToWindow && isShown && !animOff) {
            // The isStarted check stops repeated visibility callbacks from restarting the
            // animation and resetting the phase.
            if (!animator.isStarted) animator.start()
        } else animator.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow(); update()
    }

    override fun onDetachedFromWindow() {
        animator.cancel(); super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility); update()
    }
}
