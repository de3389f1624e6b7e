/*
 * Gives every app built on it shared preferences and a database, both ready once onCreate has run.
 * Neither may be read before then. The context getter hands back the application itself.
 */
package pt.aldalor.backend

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import pt.aldalor.backend.database.DBHelper

/**
 * The application that hosts the backend: BackOffice reads its preferences, database, context and
 * version code. Both are set in onCreate. lateinit keeps preferences a public field for Java
 * callers.
 */
abstract class Backend : Application() {
    lateinit var preferences: SharedPreferences
    lateinit var database: DBHelper
        private set
    val context: Context
        get() = this
    /** Sent to the server when asking whether an update is due. */
    abstract val versionCode: Int

    override fun onCreate() {
        super.onCreate()
        preferences = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        // DBHelper.getHelper receives the preferences, so they are assigned first.
        database = DBHelper.getHelper(this, preferences)
    }
}
