/*
 * Stateless helper that changes two display settings of a BottomNavigationView and nothing else.
 */
package pt.aldalor.nature_benefits._libraries

import android.support.design.bottomnavigation.LabelVisibilityMode
import android.support.design.widget.BottomNavigationView

object BottomNavigationViewHelper {

    /**
     * Every item keeps its label and place, instead of the shifting animation of four or more items.
     */
    fun disableShiftMode(view: BottomNavigationView) {
        view.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        // Turning off horizontal translation keeps the selected item from shifting sideways.
        view.isItemHorizontalTranslationEnabled = false
    }
}
