/*
 * Keeps the source and target language tags in one private preference file and returns them as
 * Locales. ensureDefaults writes English and Chinese together only when no source is stored, so it
 * never overwrites a stored pair. The getters fall back to the same defaults when a key is
 * missing.
 */
package language

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/** The stored language pair of the face-to-face screen; English and Chinese on the first start. */
object LanguageStore {
    private const val SOURCE = "source_language"
    private const val TARGET = "target_language"
    private const val DEFAULT_SOURCE = "en"
    private const val DEFAULT_TARGET = "zh"

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("sp_language_src_dst", Context.MODE_PRIVATE)

    fun ensureDefaults(context: Context) {
        val preferences = preferences(context)
        // Checks only the source key. A stored source with no target is left alone, and the target
        // getter then supplies its default.
        if (!preferences.contains(SOURCE)) {
            preferences.edit().putString(SOURCE, DEFAULT_SOURCE).putString(TARGET, DEFAULT_TARGET).apply()
        }
    }

    fun getSourceLocale(context: Context): Locale =
        Locale.forLanguageTag(preferences(context).getString(SOURCE, DEFAULT_SOURCE)!!)

    fun getTargetLocale(context: Context): Locale = getTargetLocaleWithDefault(context, DEFAULT_TARGET)

    /**
     * defaultTag is used only when no target is stored; a stored tag always wins.
     */
    fun getTargetLocaleWithDefault(context: Context, defaultTag: String): Locale =
        Locale.forLanguageTag(preferences(context).getString(TARGET, defaultTag)!!)

    /**
     * apply writes in the background, but later reads through the same preferences see the new tag
     * at once.
     */
    fun storeSourceTag(context: Context, tag: String) {
        preferences(context).edit().putString(SOURCE, tag).apply()
    }

    fun storeTargetTag(context: Context, tag: String) {
        preferences(context).edit().putString(TARGET, tag).apply()
    }
}
