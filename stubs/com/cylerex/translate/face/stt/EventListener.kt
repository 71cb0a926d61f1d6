// Stand-in for the speech recogniser's listener (com.cylerex.translate.face), which no registry
// serves here.
package com.cylerex.translate.face.stt

import android.os.Bundle

interface EventListener {
    fun onEvent(eventType: Int, bundle: Bundle?)
}
