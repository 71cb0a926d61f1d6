package common

import android.content.Context
import i18n.TextFormatter

/** This string resource in the language that [languageTag] names, or [fallback]. */
fun Int.getLocalizedString(context: Context, languageTag: String?, fallback: String = ""): String =
    TextFormatter.format(this, context, languageTag, fallback) ?: fallback
