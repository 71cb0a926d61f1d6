/*
 * True only when an active network exists and reports itself connected; with no active network the
 * result is false. Needs App.instance to be set.
 */
package utils

import android.content.Context
import android.net.ConnectivityManager
import app.App

object NetworkUtils {
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val manager = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
