package pt.aldalor.nature_benefits

import pt.aldalor.backend.Backend
import pt.aldalor.backend.services.BackOffice

/**
 * The application, which is also the backend: its preferences, database and back office serve the
 * whole app through App.instance.
 */
class App : Backend() {
    lateinit var backOffice: BackOffice

    override val versionCode: Int
        get() = Utils.getVersionCode(this)

    override fun onCreate() {
        super.onCreate()
        instance = this
        initBackend()
    }

    /**
     * A new back office, after the language changed.
     */
    fun initBackend() {
        backOffice = BackOffice(this)
    }

    companion object {
        lateinit var instance: App
    }
}
