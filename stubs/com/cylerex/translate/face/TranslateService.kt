// Stand-in for the translation and speech-output service (com.cylerex.translate.face), which can't
// be had here. No translator is to be had: a translation is the text marked with its target
// language, and it comes back later on the main thread. Speech lasts as long as the text would take
// to say; its start and end go to the callbacks that the view models add.
package com.cylerex.translate.face

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.cylerex.translate.face.common.Constants
import com.hiservice.aidl.UtteranceProgressCallback
import com.hiservice.connect.HiServiceConnection
import com.hiservice.connect.isLanguageAvailable
import java.util.concurrent.CopyOnWriteArraySet

class TranslateService private constructor() {

    private val handler = Handler(Looper.getMainLooper())
    private val callbacks = CopyOnWriteArraySet<UtteranceProgressCallback>()

    @Volatile
    private var speaking = false
    private val spoken = Runnable {
        speaking = false
        callbacks.forEach { it.onDone(UTTERANCE_ID) }
    }

    fun translateFromText(text: String, from: String, to: String): LiveData<Result<CompleteTextResult>> {
        val result = if (text.isBlank() || from !in Constants.supportLanguages || to !in Constants.supportLanguages) {
            Result.failure(IllegalArgumentException("can't translate from '$from' to '$to': $text"))
        } else {
            Result.success(CompleteTextResult(0, "[$to] ${text.trim()}", from, to))
        }
        return MutableLiveData<Result<CompleteTextResult>>().apply { postValue(result) }
    }

    fun startSpeak(text: String, lang: String): Boolean {
        handler.removeCallbacks(spoken)
        speaking = text.isNotBlank() && HiServiceConnection.isLanguageAvailable(lang)
        if (speaking) {
            callbacks.forEach { it.onStart(UTTERANCE_ID) }
            handler.postDelayed(spoken, MILLIS_PER_CHAR * text.length)
        }
        return speaking
    }

    fun stopSpeak() {
        handler.removeCallbacks(spoken)
        speaking = false
    }

    fun isSpeaking(): Boolean = speaking

    fun addCallback(callback: UtteranceProgressCallback) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: UtteranceProgressCallback) {
        callbacks.remove(callback)
    }

    companion object {
        private const val UTTERANCE_ID = "face"
        private const val MILLIS_PER_CHAR = 80L
        private val instance = TranslateService()

        fun getInstance(): TranslateService = instance
    }
}
