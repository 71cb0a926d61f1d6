// Stand-in for the translation library's logger (com.cylerex.translate.face), which no registry
// serves here.
package com.cylerex.translate.face.common

import android.util.Log

object Logcat {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
