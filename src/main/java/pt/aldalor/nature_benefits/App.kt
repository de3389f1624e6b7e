/*
 * The running application. It sets the shared instance and builds the back office in the stored
 * language.
 */
package pt.aldalor.nature_benefits

import pt.aldalor.backend.Backend
import pt.aldalor.backend.services.BackOffice
import java.util.Locale

/**
 * The application, which is also the backend: its preferences, database and back office serve the
 * whole app through App.instance.
 */
class App : Backend() {
    lateinit var backOffice: BackOffice

    override val versionCode: Int
        get() = Utils.getVersionCode(this)

    override fun onCreate() {
        // Runs Backend's setup first, since initBackend reads the preferences assigned there.
        super.onCreate()
        instance = this
        initBackend()
    }

    /**
     * A new back office, after the language changed. Its dates take the default locale when it is
     * made, so that locale is the stored language first.
     */
    fun initBackend() {
        // With no stored language, "en" is used.
        Locale.setDefault(Locale(preferences.getString("Language", "en")))
        backOffice = BackOffice(this)
    }

    companion object {
        lateinit var instance: App
    }
}
