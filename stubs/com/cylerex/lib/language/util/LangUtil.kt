// Stand-in for the language library's string helpers (com.cylerex.lib.language), which no registry
// serves here: the hint under a speak button, in the language of that side.
package com.cylerex.lib.language.util

import android.content.Context
import android.content.res.Configuration
import com.cylerex.lib.language.R
import java.util.Locale

object LangUtil {
    fun getStringId(languageTag: String): Int = R.string.lib_language_tap_to_speak
}

/** This string resource in the language that [code] names. */
fun Int.getStringByCode(context: Context, code: String): String {
    val configuration = Configuration(context.resources.configuration)
    configuration.setLocale(Locale.forLanguageTag(code))
    return context.createConfigurationContext(configuration).getString(this)
}
