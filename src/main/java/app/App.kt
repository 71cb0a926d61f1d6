package app

import android.app.Application
import history.HistoryStore

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: App
            private set

        private val store by lazy { HistoryStore(instance) }

        /** The one history store: the saved translations and the two guides. */
        fun historyStore(): HistoryStore = store
    }
}
