package app.window

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.PersistableBundle
import androidx.appcompat.app.AppCompatActivity
import com.cylerex.master.R

@SuppressLint("Registered")
open class WindowBackgroundActivity : AppCompatActivity() {

    /**
     * Final so subclasses keep the background; Android calls this overload only for
     * persistable-mode activities.
     */
    final override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        window.setBackgroundDrawableResource(R.color.background_base)
    }

}
