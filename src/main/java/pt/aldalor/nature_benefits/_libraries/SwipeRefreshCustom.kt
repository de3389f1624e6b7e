/*
 * The pull decision goes through canChildScrollUp, which asks the registered view instead of the
 * direct child.
 */
package pt.aldalor.nature_benefits._libraries

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import android.view.View

/**
 * A SwipeRefreshLayout whose pull starts only when the given scrollable view, which need not be its
 * direct child, is scrolled to its top.
 */
class SwipeRefreshCustom(context: Context, attrs: AttributeSet?) : SwipeRefreshLayout(context, attrs) {
    private var myScrollableView: View? = null

    fun setMyScrollableView(view: View) {
        myScrollableView = view
    }

    /**
     * -1 asks about scrolling up; with no view set, the default check on the direct child applies.
     */
    override fun canChildScrollUp(): Boolean =
            myScrollableView?.canScrollVertically(-1) ?: super.canChildScrollUp()
}
