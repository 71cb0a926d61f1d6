/*
 * Extends the conversation screen so that it can be opened with an initial source text and two
 * language codes passed as intent extras. The extras are read in onCreate and onNewIntent. Once
 * the base class starts playback, playTranslation applies each code that passes the support check
 * and then translates the content. The companion holds the live instance so that other code can
 * close it.
 */
package com.cylerex.master.ui.main

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.lifecycle.lifecycleScope

import app.facetoface.FaceConversationActivity
import app.facetoface.FaceToFaceViewModel
import app.facetoface.isSupportedLanguage
import app.facetoface.translateContent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CommunicationActivity : FaceConversationActivity() {
	private var sourceContent: String? = null
	private var sourceCode: String? = null
	private var targetCode: String? = null

	/**
	 * Extras are read before super.onCreate, so the fields are already set when base setup runs;
	 * the instance is registered only after that setup.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		intent?.let {
			sourceContent = it.getStringExtra("_key_input_source_content")
			sourceCode = it.getStringExtra("_key_input_source_code")
			targetCode = it.getStringExtra("_key_input_target_code")
		}
		Log.i("FaceToFace","input param:srcCode:$sourceCode, dstCode:$targetCode, content:$sourceContent")
		super.onCreate(savedInstanceState)
		current = this
	}

	/**
	 * All three fields are overwritten, so an extra missing from the new intent becomes null
	 * instead of keeping its old value; a null intent leaves them unchanged.
	 */
	override fun onNewIntent(intent: Intent?) {

		intent?.let {

			sourceContent = intent.getStringExtra("_key_input_source_content")
			sourceCode = intent.getStringExtra("_key_input_source_code")
			targetCode = intent.getStringExtra("_key_input_target_code")
		}
		Log.i("FaceToFace","input param:srcCode:$sourceCode, dstCode:$targetCode, content:$sourceContent")
		super.onNewIntent(intent)
	}

	/**
	 * The language setup and translation run in a coroutine tied to this activity's lifecycle,
	 * after the base class has started its own playback.
	 */
	override fun startPlayback() {
		super.startPlayback()
		lifecycleScope.launch(Dispatchers.Main) {
			playTranslation()
		}
	}

	/**
	 * Clears the shared reference before teardown, so a later close call does not act on this
	 * destroyed instance.
	 */
	override fun onDestroy() {
		current=null
		super.onDestroy()
	}

	// Applies the requested language codes once their check succeeds, then plays the initial content.
	private suspend fun playTranslation(){
		// The field is copied to a local so that the null check still holds across the suspending
		// support check.
		val srcCode = sourceCode
		if (!srcCode.isNullOrEmpty()) {
			// The check runs on the IO dispatcher; an unsupported code leaves the current language
			// as it is.
			val supported = withContext(Dispatchers.IO){
				isSupportedLanguage(this@CommunicationActivity,srcCode)
			}
			if (supported) {
				FaceToFaceViewModel.applySourceLanguage(faceViewModel, srcCode)
			}
		}
		val dstCode = targetCode
		if (!dstCode.isNullOrEmpty()) {
			val supported = withContext(Dispatchers.IO){
				isSupportedLanguage(this@CommunicationActivity,dstCode)
			}
			if (supported) {
				FaceToFaceViewModel.applyTargetLanguage(faceViewModel, dstCode)
			}
		}
		// Translation is launched as a separate coroutine, so playTranslation returns without
		// waiting for it; null or empty content is skipped.
		sourceContent?.let {
			if(it.isNotEmpty()){
				lifecycleScope.launch(Dispatchers.Main) {
					translateContent(this@CommunicationActivity,it)
				}
			}
		}
	}

	override fun finish() {
		super.finish()
		// Logs the call stack of each finish call.
		Log.i("MOL_SDK","face_finish:${Log.getStackTraceString(Throwable())}")
	}

	enum class LanguageSide {
		SOURCE,
		TARGET
	}

	enum class RecognitionState {
		LISTENER,
		RECORD_TIMEOUT,
		NETWORK_ERROR,
		EMPTY,
		COMPLATE
	}

	companion object {
		/**
		 * Set in onCreate and cleared in onDestroy and by StartFaceTranslate.finishFaceTranslate;
		 * it refers to the most recently created instance.
		 */
		internal var current:CommunicationActivity?=null
	}
}
