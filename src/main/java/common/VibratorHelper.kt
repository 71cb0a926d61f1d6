/*
 * Buzzes once for 50 ms at default strength through the system vibrator. It reaches the vibrator
 * via App.instance, so App.onCreate must have run first.
 */
package common

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import app.App

/** A short buzz, to tell that the microphone is ready. */
object VibratorHelper {
    fun vibrate() {
        val vibrator = App.instance.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(VibrationEffect.createOneShot(50L, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
