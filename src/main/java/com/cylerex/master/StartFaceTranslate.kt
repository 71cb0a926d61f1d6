/*
 * Starts the face-to-face conversation screen in a new task, and closes whichever instance of that
 * screen is currently registered.
 */
package com.cylerex.master

import android.app.Activity
import android.content.Intent

import androidx.annotation.Keep

import com.cylerex.master.ui.main.CommunicationActivity

@Keep
object  StartFaceTranslate{
    fun startFaceTranslate(context: Activity){
        val intent = Intent(context, CommunicationActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)

    }
    fun finishFaceTranslate(){
        // Does nothing when no instance is registered; CommunicationActivity also clears this
        // reference in onDestroy.
        CommunicationActivity.current?.let {
            it.finish()
            CommunicationActivity.current=null
        }

    }
}
