// Stand-in for the microphone and speech recogniser (com.cylerex.translate.face), which can't be
// had here. What it hears comes from the queue `heard`, which runs and tests fill: each start takes
// one phrase, which is heard for as long as it would take to say, or until stopSpeech. With nothing
// heard it reports error 6 after a silence, or at once on stopSpeech.
package com.cylerex.translate.face.stt

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.cylerex.translate.face.common.Logcat
import java.util.concurrent.ConcurrentLinkedQueue

class STSEngine(context: Context, private val listener: EventListener) {

    private val handler = Handler(Looper.getMainLooper())
    private var language: String? = null
    private var phrase: String? = null
    private var listening = false
    private val speechEnd = Runnable { stopSpeech() }

    fun setLanguage(language: String) {
        this.language = language
    }

    fun startSpeech() {
        cancelSpeech()
        listening = true
        phrase = heard.poll()
        Logcat.d("STSEngine", "listening in $language, hears: $phrase")
        send(CALLBACK_READY)
        send(CALLBACK_BEGIN)
        phrase?.let { send(CALLBACK_PARTIAL, Bundle().apply { putString(EXTRA_TEXT, it) }) }
        handler.postDelayed(speechEnd, phrase?.let { MILLIS_PER_CHAR * it.length } ?: SILENCE_MILLIS)
    }

    fun stopSpeech() {
        if (!listening) {
            return
        }
        listening = false
        handler.removeCallbacks(speechEnd)
        val text = phrase
        if (text == null) {
            send(CALLBACK_ERROR, Bundle().apply { putInt("extra_error_code", ERROR_NO_SPEECH) })
        } else {
            send(CALLBACK_END)
            send(CALLBACK_FINISH, Bundle().apply { putString(EXTRA_TEXT, text) })
        }
    }

    fun cancelSpeech() {
        listening = false
        handler.removeCallbacksAndMessages(null)
    }

    private fun send(eventType: Int, bundle: Bundle? = null) {
        handler.post { listener.onEvent(eventType, bundle) }
    }

    companion object {
        /** What the microphone will hear, a phrase for each start. */
        val heard = ConcurrentLinkedQueue<String>()

        private const val CALLBACK_READY = 100
        private const val CALLBACK_BEGIN = 101
        private const val CALLBACK_PARTIAL = 102
        private const val CALLBACK_END = 103
        private const val CALLBACK_FINISH = 104
        private const val CALLBACK_ERROR = 108
        private const val ERROR_NO_SPEECH = 6
        private const val EXTRA_TEXT = "extra_stt_partial"
        private const val MILLIS_PER_CHAR = 100L
        private const val SILENCE_MILLIS = 5000L

        /** The recogniser service is this stand-in itself, so it is always there. */
        fun isAvailable(context: Context): Boolean = true
    }
}
