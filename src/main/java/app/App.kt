/*
 * Keeps the running Application and its single HistoryStore in static fields, which onCreate sets.
 * Both are lateinit, so reading either one before onCreate has run throws.
 */
package app

import android.app.Application
import history.HistoryStore

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        store = HistoryStore(this)
    }

    companion object {
        lateinit var instance: App
            private set

        private lateinit var store: HistoryStore

        /** The one history store: the saved translations and the two guides. */
        fun historyStore(): HistoryStore = store
    }
}
