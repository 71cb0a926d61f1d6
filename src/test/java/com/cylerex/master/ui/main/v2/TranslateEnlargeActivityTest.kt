/*
 * Tests the enlarged-text screen. Each test opens it as another screen would: a bare host activity
 * calls the launcher, and the intent Robolectric records builds the screen. The first test checks
 * the shown text, that the voice animation runs while reading and stops once the looper clock
 * passes the end, and that back closes the screen. The second test checks the failure toast for a
 * language listed as having no voice, and that empty content closes the screen during setup.
 */
package com.cylerex.master.ui.main.v2

import android.app.Activity
import android.graphics.drawable.AnimationDrawable
import android.os.Looper
import app.facetoface.forgetEarlierTests
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TranslateEnlargeActivityTest {

    /**
     * Robolectric makes a new Application for every test, so the cached view model factory is
     * cleared first.
     */
    @Before
    fun setUp() = forgetEarlierTests()

    private fun open(content: String, language: String): TranslateEnlargeActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        TranslateEnlargeActivity.TranslateEnlargeLauncher.start(host, content, language)
        // Building from the recorded intent lets the extras the launcher put in reach the screen.
        return Robolectric.buildActivity(TranslateEnlargeActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    @Test
    fun showsTheTextAndAnimatesWhileItIsRead() {
        val screen = open("Hello there", "en")
        assertEquals("Hello there", screen.binding.contentText.text.toString())
        screen.binding.playButton.performClick()
        // idle runs only the tasks due now and does not move the clock, so the delayed end of
        // reading has not fired yet.
        shadowOf(Looper.getMainLooper()).idle()
        val animation = screen.binding.voiceImage.drawable as AnimationDrawable
        assertTrue(animation.isRunning)
        // Two seconds covers up to 25 characters at TranslateService's 80 ms a character, and
        // "Hello there" has 11.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(animation.isRunning)
        // Once reading ends, the animated drawable has been swapped for a different drawable.
        assertFalse(screen.binding.voiceImage.drawable is AnimationDrawable)
        screen.binding.backButton.performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun failedPlayShowsItsToastAndNoContentCloses() {
        // "sw" is in Constants.noSupportVoiceLanguages.
        open("Habari", "sw").binding.playButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // getTextOfLatestToast gives null when no toast was shown, which fails this assertion.
        assertEquals("Playback failed", ShadowToast.getTextOfLatestToast())
        // isFinishing turns true as soon as finish has been called, here during setup.
        assertTrue(open("", "en").isFinishing)
    }
}
