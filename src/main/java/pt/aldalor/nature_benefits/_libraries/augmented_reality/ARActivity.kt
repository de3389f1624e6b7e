/*
 * Static holder of the live activity: onCreate stores it and onDestroy clears it.
 */
package pt.aldalor.nature_benefits._libraries.augmented_reality

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * The augmented reality screen. MainActivity only asks whether one is alive (getInstance) and
 * brings it back to the front; it keeps that instance while it lives.
 */
class ARActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only when it still points here, so a newer instance, created before an older one
        // is destroyed, stays recorded.
        if (instance === this) instance = null
    }

    companion object {
        private var instance: ARActivity? = null

        /**
         * The live instance, or null when none is open.
         */
        @JvmStatic
        fun getInstance(): ARActivity? = instance
    }
}
