/*
 * Manages the keyboard panel inside a container that the screen owns. show inflates the panel,
 * replaces whatever the container held and records the view model. The getters expose the text,
 * cursor, keyboard state and chosen side, so a caller can save them and pass them back to show
 * after recreation. dismiss empties the container and tells the view model to show loading again,
 * undoing the hideLoading call in show.
 */
package input

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RadioButton
import com.cylerex.master.R
import conversation.ConversationViewModel

/**
 * The keyboard input panel, shown inside the screen's dialog layout: a text field, the side that is
 * typing, and send. Send hands the text to the view model for translation on that side and closes
 * the panel; an empty field sends nothing.
 */
class DialogHolder private constructor() {

    /**
     * True from show until dismiss; hide alone leaves it true.
     */
    var isShowing = false
        private set
    private var keyboardShown = false
    private var container: ViewGroup? = null
    private var inputText: EditText? = null
    private var selectLeft: RadioButton? = null
    private var viewModel: ConversationViewModel? = null

    /**
     * A readable summary of the panel and keyboard state.
     */
    val recordingState: String
        get() = "showing:$isShowing, keyboard:$keyboardShown"

    fun show(
        activity: Activity,
        inflater: LayoutInflater,
        container: ViewGroup,
        viewModel: ConversationViewModel,
        text: String = "",
        selection: Int = 0,
        keyboardShown: Boolean = true,
        isSelectLeft: Boolean = true
    ) {
        val view = inflater.inflate(R.layout.mol_dialog_face_input, container, false)
        // The old content is cleared first, so calling show twice still leaves only one panel.
        container.removeAllViews()
        container.addView(view)
        this.container = container
        this.viewModel = viewModel
        val left: RadioButton = view.findViewById(R.id.input_left)
        val right: RadioButton = view.findViewById(R.id.input_right)
        // The labels are the view model's current language names; a null value leaves its button
        // blank.
        left.text = viewModel.sourceName.value
        right.text = viewModel.targetName.value
        (if (isSelectLeft) left else right).isChecked = true
        selectLeft = left
        val input: EditText = view.findViewById(R.id.input_text)
        input.setText(text)
        // selection must lie within the text, from 0 to its length, or setSelection throws.
        input.setSelection(selection)
        inputText = input
        view.findViewById<View>(R.id.input_send).setOnClickListener { send() }
        isShowing = true
        // This hideLoading pairs with the showLoading call in dismiss.
        viewModel.hideLoading()
        // When keyboardShown is false, no focus or soft keyboard is requested.
        if (keyboardShown) {
            input.requestFocus()
            inputMethodManager(activity).showSoftInput(input, 0)
        }
        this.keyboardShown = keyboardShown
    }

    /** Hides the soft keyboard; the panel stays. */
    fun hide() {
        inputText?.let { inputMethodManager(it.context).hideSoftInputFromWindow(it.windowToken, 0) }
        keyboardShown = false
    }

    fun dismiss() {
        hide()
        container?.removeAllViews()
        isShowing = false
        viewModel?.showLoading()
    }

    fun getInputText(): String = inputText?.text?.toString() ?: ""

    /**
     * 0 when no panel has been shown.
     */
    fun getSelection(): Int = inputText?.selectionStart ?: 0

    fun isKeyboardShown(): Boolean = keyboardShown

    /**
     * Defaults to the left side when no panel exists; the left side sends input as source-side
     * text.
     */
    fun isSelectLeft(): Boolean = selectLeft?.isChecked ?: true

    private fun send() {
        // The text is trimmed. Blank input returns without sending, and the panel stays open.
        val text = getInputText().trim()
        if (text.isEmpty()) {
            return
        }
        // The keyboard flag is set before posting, and the panel closes only after the text has
        // been handed over.
        viewModel?.setFromKeyboard(true)
        viewModel?.postTranslation(text, isSelectLeft())
        dismiss()
    }

    private fun inputMethodManager(context: Context) =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    companion object {
        /**
         * The constructor is private, so this is the only way to get an instance.
         */
        fun create() = DialogHolder()
    }
}
