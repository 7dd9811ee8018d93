package city.time.app

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import city.time.model.Language
import java.util.Locale

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        /**
         * The billing key handed to KinAppManager: none is made here.
         */
        const val LICENCE_KEY = ""

        const val googlePlayLink = "https://play.google.com/store/apps/details?id=city.time"

        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context

        /**
         * The device language when the app has data for it, else "en".
         */
        fun lang(): String = Locale.getDefault().language
                .takeIf { lang -> Language.values().any { it.name.equals(lang, true) } } ?: "en"
    }
}
