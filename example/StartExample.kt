// Example, not a test: the host's part, run by the README's start command (Maven profile "start").
// A host activity starts the face-to-face screen, which is created from that intent with the extras
// given as -Dsrc, -Ddst and -Dcontent (each optional), set going, and what it shows is printed.
package example

import app.facetoface.FaceConversationActivity
import app.facetoface.idleUntil
import app.facetoface.rows
import app.facetoface.startScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        // Pairs each intent extra key with the system property that feeds it. An unset or empty
        // property is dropped, so the screen starts with only the extras given, or with none.
        val extras = listOf("_key_input_source_code" to "src", "_key_input_target_code" to "dst", "_key_input_source_content" to "content")
            .mapNotNull { (key, property) -> System.getProperty(property)?.takeIf { it.isNotEmpty() }?.let { key to it } }
        // The spread turns the pairs into startScreen's varargs, and get returns the activity once
        // it has started.
        val screen = startScreen(*extras.toTypedArray()).get()
        show(screen, "started")
        // Only non-blank content is waited for. idleUntil polls until some row contains the
        // content followed by " |", the form a translated row takes, and then the rows are printed
        // again.
        System.getProperty("content")?.takeIf { it.isNotBlank() }?.let { content ->
            idleUntil { rows(screen).any { it.contains("$content |") } }
            show(screen, "content translated")
        }
    }

    private fun show(screen: FaceConversationActivity, moment: String) {
        // Prints the two language names, then each row as the rows helper renders it.
        println("Face-to-face screen, $moment: ${screen.binding.sourceLanguageName.text} | ${screen.binding.targetLanguageName.text}")
        rows(screen).forEach { println("  $it") }
    }
}
