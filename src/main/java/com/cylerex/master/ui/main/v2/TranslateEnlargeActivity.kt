/*
 * Shows one translated text full screen with automatic text sizing, plus an optional play button
 * that speaks the text. init reads the text and language code from the intent and finishes at once
 * when the text is missing. It then applies light or dark styling and binds a TranslateViewModel
 * whose play state drives the play icon and its animation. Playback is resumed in onResume, and
 * paused then released in onPause. TranslateEnlargeLauncher builds the intent this screen reads.
 */
package com.cylerex.master.ui.main.v2

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.util.TypedValue
import android.view.View
import android.widget.Toast

import androidx.core.widget.TextViewCompat
import androidx.lifecycle.ViewModelProvider

import app.facetoface.FaceFeatureFlags
import app.facetoface.TranslateViewModel
import app.facetoface.TranslateViewModel.PlayState

import com.cylerex.lib.language.open.getAttrColor
import com.cylerex.lib.language.util.FoldUtils
import com.cylerex.master.R

import utils.DarkModeChecker

import base.BaseBindingActivity
import common.TranslateResultBinding

class TranslateEnlargeActivity : BaseBindingActivity<TranslateResultBinding>() {

    /**
     * Set from the system theme in init; it selects the drawables, text color and background in
     * every themed branch.
     */
    private var isLightTheme = true
    private var content: String? = null
    private var languageCode: String? = null
	/**
	 * A placeholder until the first PLAYING state replaces it with the icon's drawable, so that
	 * stop acts on the animation that is actually running.
	 */
	private var voiceAnimation: AnimationDrawable = AnimationDrawable()

    /**
     * Tablets may rotate freely; other devices are held in landscape, following the sensor.
     */
    override fun lockOrientation(): Boolean {
        if (FoldUtils.isTabletType(this)){
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        }else{
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        return true
    }

    override fun getThemeResId(): Int {
        return android.R.color.transparent
    }

    /**
     * Because isLightTheme starts as true, the light color is returned if this is read before init
     * sets the flag.
     */
    override fun getBackgroundColor(): Int {
        return if (isLightTheme) {
            R.color.mol_color_F8F8F8
        } else {
            com.transsion.widgetslib.R.color.os_platform_basic_color_xos
        }
    }

    override fun isFullscreen(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.mol_fragment_translate_result
    }

    override fun bindClickListeners() {
        binding.backButton.setOnClickListener { view -> onBackClicked(this, view) }
        binding.playButton.setOnClickListener { view -> onPlayClicked(this, view) }
    }

    override fun onResume() {
        super.onResume()
        binding.viewModel?.resume()
    }

    override fun onPause() {
        super.onPause()
        binding.viewModel?.pause()
        // Release follows pause, so the player is let go each time the screen leaves the
        // foreground; onResume calls resume on the same view model.
        binding.viewModel?.release()
    }

    override fun init() {
        isLightTheme = DarkModeChecker.checkLightTheme()
        if (isLightTheme) {
            setTheme(R.style.MolFullscreenHiOs)
        }
        intent?.let {
            content = it.getStringExtra("key_intent_content")
            languageCode = it.getStringExtra("key_intent_language_code")
        }
        // Missing text closes the screen before any view model is bound, so binding.viewModel
        // stays null and the lifecycle calls on it do nothing.
        if (content.isNullOrEmpty()) {
            finish()
            return
        }
        updateTheme()
        val viewModel = ViewModelProvider(this,ViewModelProvider.AndroidViewModelFactory.getInstance(application)).get(TranslateViewModel::class.java)
        binding.viewModel = viewModel
        observeViewModel(viewModel)
        binding.contentText.text = content
        // The text is sized in 1 px steps between 21 and 120 px to fit the view: a short word can
        // grow to 120 px, while a long paragraph drops toward 21 px.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            binding.contentText,
            21,
            120,
            1,
            TypedValue.COMPLEX_UNIT_PX
        )
    }

    /**
     * Only the fields are updated here and the displayed text is left as it was, but a later play
     * tap uses the new values.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            content = intent.getStringExtra("key_intent_content")
            languageCode = intent.getStringExtra("key_intent_language_code")
        }
    }

    /**
     * Without playback support the icon is hidden but keeps its space; in dark mode the background
     * color comes from a theme attribute and is left unchanged when that attribute does not
     * resolve.
     */
    fun updateTheme() {
        if (isLightTheme) {
            binding.closeImage.setImageResource(R.drawable.mol_face_enlarge_close)
            binding.contentText.setTextColor(Color.BLACK)
            if (FaceFeatureFlags.Playback.isSupported()) {
                binding.voiceImage.setImageResource(R.drawable.face_left_play_horizontal)
            } else {
                binding.voiceImage.visibility = View.INVISIBLE
            }
            binding.container.setBackgroundResource(R.drawable.mol_face_enlarge_dialog_bg)
        } else {
            binding.closeImage.setImageResource(R.drawable.mol_face_enlarge_dialog_close)
            binding.contentText.setTextColor(Color.WHITE)
            if (FaceFeatureFlags.Playback.isSupported()) {
                binding.voiceImage.setImageResource(R.drawable.mol_face_right_play_normal)
            } else {
                binding.voiceImage.visibility = View.INVISIBLE
            }
            val color = getAttrColor(com.transsion.widgetslib.R.attr.os_platform_basic_color)
            if (color != null) {
                binding.container.setBackgroundColor(color)
            }
        }
    }

    fun observeViewModel(viewModel: TranslateViewModel) {
        viewModel.playState.observe(this) { state -> onPlayStateChanged(this, state) }
    }

    object TranslateEnlargeLauncher {
        @JvmStatic
        fun start(activity: Activity, msg: String, languageCode: String) {
            val intent = Intent(activity, TranslateEnlargeActivity::class.java)
            intent.putExtra("key_intent_content", msg)
            intent.putExtra("key_intent_language_code", languageCode)
            activity.startActivity(intent)
        }
    }

    companion object {

		private fun onBackClicked(activity: TranslateEnlargeActivity, view: View?) {
			activity.onBackPressed()
		}

		private fun onPlayClicked(activity: TranslateEnlargeActivity, view: View?) {
			// If a later intent cleared the text, the tap closes the screen; a missing language
			// code makes the tap do nothing, so the non-null assertions below cannot fail.
			if (activity.content.isNullOrEmpty()) {
				activity.finish()
				return
			}
			if (activity.languageCode.isNullOrEmpty()) {
				return
			}
			activity.binding.viewModel?.play(activity.content!!, activity.languageCode!!)
		}

		private fun onPlayStateChanged(activity: TranslateEnlargeActivity, state: PlayState?) {
			// PLAYING swaps in the animated drawable for the theme and starts it; every other
			// state, null included, stops the animation and restores the static icon.
			when (state) {
				PlayState.PLAYING -> {
					if (activity.isLightTheme) {
						activity.binding.voiceImage.setImageResource(R.drawable.mol_voice_start_anim)
					} else {
						activity.binding.voiceImage.setImageResource(R.drawable.mol_voice_start_anim_black)
					}
					// The cast requires both animated resources to inflate to an
					// AnimationDrawable.
					activity.voiceAnimation = activity.binding.voiceImage.drawable as AnimationDrawable
					activity.voiceAnimation.start()
				}
				else -> {
					activity.voiceAnimation.stop()
					if (activity.isLightTheme) {
						activity.binding.voiceImage.setImageResource(R.drawable.face_left_play_horizontal)
					} else {
						activity.binding.voiceImage.setImageResource(R.drawable.mol_face_right_play_normal)
					}
					// Only ERROR also shows a short toast.
					if (state == PlayState.ERROR) {
						Toast.makeText(activity.application,
							R.string.play_error,
							Toast.LENGTH_SHORT
						).show()
					}
				}
			}
		}
	}
}
