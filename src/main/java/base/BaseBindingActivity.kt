/*
 * Base for data-bound screens. onCreate prepares the window, inflates the subclass layout through
 * DataBindingUtil, colours the content and the system bars, then hands over to the subclass hooks.
 * Subclasses supply the layout id and init. The other hooks have defaults: no fullscreen, no
 * window background and a light theme.
 */
package base

import android.os.Bundle
import android.view.WindowManager
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import app.window.WindowBackgroundActivity
import com.cylerex.master.R

/**
 * Sets the content to the bound layout of getLayoutId, colours it and the system bars, then calls
 * init and bindClickListeners.
 */
abstract class BaseBindingActivity<T : ViewDataBinding> : WindowBackgroundActivity() {

    /**
     * Set in onCreate before init runs; reading it earlier throws.
     */
    lateinit var binding: T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any content is set; its return value is not used here.
        lockOrientation()
        // The fullscreen flag is added before the content view is set.
        if (isFullscreen()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        // Zero means no window background. The default override returns 0, so only subclasses that
        // return a drawable resource get one.
        if (getThemeResId() != 0) {
            window.setBackgroundDrawableResource(getThemeResId())
        }
        // Inflates getLayoutId into the window and returns its binding. The root then takes the
        // colour resource from getBackgroundColor, which both system bars also use.
        binding = DataBindingUtil.setContentView(this, getLayoutId())
        binding.root.setBackgroundResource(getBackgroundColor())
        SystemBarHelper.setBarColors(this, statusBarColor(), navigationBarColor(), isLightSystemBar())
        // init runs only after the binding exists and the bars are coloured. bindClickListeners
        // always runs after init, so listeners can use whatever init set up.
        init()
        bindClickListeners()
    }

    abstract fun getLayoutId(): Int

    abstract fun init()

    open fun bindClickListeners() {}

    open fun isLightTheme(): Boolean = true

    /** Sets the orientation; true when it did. */
    open fun lockOrientation(): Boolean = false

    /** The window background, none when 0 (this hides the framework's theme getter). */
    override fun getThemeResId(): Int = 0

    /** The colour resource of the content background. */
    open fun getBackgroundColor(): Int = R.color.background_base

    open fun isFullscreen(): Boolean = false

    /**
     * Not open: both bars always follow getBackgroundColor, and their icon shade follows
     * isLightTheme.
     */
    fun statusBarColor(): Int = getBackgroundColor()

    fun navigationBarColor(): Int = getBackgroundColor()

    fun isLightSystemBar(): Boolean = isLightTheme()
}
