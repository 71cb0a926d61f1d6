// Stand-in for the translation library's constants (com.cylerex.translate.face), which no registry
// serves here: the languages it translates, and those of them that have no voice.
package com.cylerex.translate.face.common

object Constants {
    val supportLanguages = listOf("en", "zh", "fr", "de", "es", "it", "pt", "ru", "ja", "ko", "ar", "sw")
    val noSupportVoiceLanguages = listOf("sw")
}
