/*
 * Reads one string resource in a chosen language without touching the app's own configuration. It
 * copies the current configuration, sets the locale from the tag, and resolves the string through
 * a context made for that copy. For example, a resource "Hello %s" with appName "X" gives "Hello
 * X".
 */
package i18n

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

object TextFormatter {
    /**
     * The string [resId] in the language that [languageTag] names (the device language when it is
     * empty), with [appName] as its format argument; [fallback] when there is no such string.
     */
    fun format(resId: Int, context: Context, languageTag: String?, fallback: String?, appName: String? = null): String? {
        // Works on a copy, so the context's own configuration stays as it was.
        val configuration = Configuration(context.resources.configuration)
        if (!languageTag.isNullOrEmpty()) {
            configuration.setLocale(Locale.forLanguageTag(languageTag))
        }
        val resources = context.createConfigurationContext(configuration).resources
        return try {
            if (appName == null) resources.getString(resId) else resources.getString(resId, appName)
        } catch (e: Resources.NotFoundException) {
            fallback
        }
    }
}
