package com.lorvilio.turbo

import android.view.View

/**
 * Efeitos de foco da TV; atualmente os dois métodos não fazem nada.
 */
object FocusFx {

    fun attach(view: View, scale: Float) {
    }

    fun attachSlide(view: View) {
    }
}
