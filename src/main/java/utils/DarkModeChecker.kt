/*
 * Device checks: night mode from the app's configuration, whether the speech engine is available,
 * and whether a call holds the microphone. isDarkMode and checkLightTheme read App.instance, so
 * App.onCreate must have run.
 */
package utils

import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import app.App
import com.cylerex.translate.face.stt.STSEngine

object DarkModeChecker {
    /**
     * uiMode is masked first, so other bits, such as the UI type, cannot change the answer.
     */
    fun isDarkMode(): Boolean =
        App.instance.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    fun checkLightTheme(): Boolean = !isDarkMode()

    fun isSpeechServiceAvailable(context: Context): Boolean = STSEngine.isAvailable(context)

    /** A call holds the microphone. */
    fun isMicrophoneBusy(context: Context): Boolean {
        val mode = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
    }
}
