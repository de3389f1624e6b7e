/*
 * BottomSheetBehavior subclass that is inflated from XML through its context-and-attrs
 * constructor.
 */
package pt.aldalor.nature_benefits._libraries

import android.content.Context
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.View

/**
 * The bottom sheet of the map screen (state 3 expanded, 4 collapsed), set on its view with
 * app:layout_behavior.
 */
class MapBehavior<V : View>(context: Context, attrs: AttributeSet?) : BottomSheetBehavior<V>(context, attrs) {

    companion object {
        /**
         * from throws if the view's parent is not a CoordinatorLayout or its behavior is not a
         * MapBehavior; the cast to V is unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        fun <V : View> from(view: V): MapBehavior<V> =
                (view.layoutParams as CoordinatorLayout.LayoutParams).behavior as MapBehavior<V>
    }
}
