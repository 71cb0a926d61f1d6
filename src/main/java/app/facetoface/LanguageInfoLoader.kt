/*
 * Turns language tags into named entries. load names the service's supported tags in the device's
 * first locale, while convert names codes in the JVM default locale. For example, on a device set
 * to French the tag "de" is named "allemand".
 */
package app.facetoface

import android.content.Context
import com.cylerex.lib.language.bean.LanguageInfo
import com.cylerex.translate.face.common.Constants
import model.LanguageInfo2
import java.util.Locale

/** The languages that the translation service takes, named in the device language. */
object LanguageInfoLoader {
    fun load(context: Context): List<LanguageInfo2> {
        val deviceLocale = context.resources.configuration.locales[0]
        return Constants.supportLanguages.map { LanguageInfo2(it, Locale.forLanguageTag(it).getDisplayName(deviceLocale)) }
    }
}

/** Language codes as the language picker's entries. */
object LanguageListHelper {
    fun convert(codes: List<String>): List<LanguageInfo> =
        codes.map { LanguageInfo(it, Locale.forLanguageTag(it).displayLanguage) }
}
