package com.lorvilio.turbo

/** Один вариант качества фильма: метка, URL и stream_id. */
data class QualityOption(val label: String, val url: String, val streamId: String)
