// Stand-in for the connection to the speech service (com.hiservice.connect), which can't be had
// here: it speaks every translated language but those listed without a voice.
package com.hiservice.connect

import com.cylerex.translate.face.common.Constants

object HiServiceConnection

fun HiServiceConnection.isLanguageAvailable(language: String): Boolean =
    language in Constants.supportLanguages && language !in Constants.noSupportVoiceLanguages
