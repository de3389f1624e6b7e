/*
 * Locale wrapper used in attachBaseContext: wrap copies the current configuration, swaps its
 * locale and returns a context built from the copy.
 */
package pt.aldalor.nature_benefits._libraries

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

class ContextWrapper(base: Context) : android.content.ContextWrapper(base) {

    companion object {
        /**
         * A context whose resources use the given locale.
         */
        fun wrap(context: Context, locale: Locale): ContextWrapper {
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(locale)
            // This also changes the process's default Locale, which drives formatting outside
            // resources, such as dates and numbers.
            Locale.setDefault(locale)
            return ContextWrapper(context.createConfigurationContext(configuration))
        }
    }
}
