/*
 * Backend Listener for one like request, holding the count TextView and heart icon of the screen
 * that sent it. On success the local database stores both the user's like and the item's new
 * count.
 */
package pt.aldalor.nature_benefits

import android.support.v4.app.Fragment
import android.widget.ImageView
import android.widget.TextView
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.services.Listener

/**
 * Answer to a like of a news item or an agenda event: the server's like count (an Int) is stored
 * with the user's like; anything else is an error, and the empty heart comes back.
 */
class LikeItemListener(
        private val likesNum: TextView?, private val item: Item, private val userId: Int,
        private val fragment: Fragment, private val likeIcon: ImageView
) : Listener<Any> {

    override fun onResponse(response: Any?) {
        if (response is Int) {
            App.instance.database.likeItem(item, userId)
            // Only InfoItem and CalendarItem get the new count here; any other Item keeps its
            // count, though the like is still recorded and the item updated.
            when (item) {
                is InfoItem -> item.likes = response
                is CalendarItem -> item.likes = response
            }
            App.instance.database.updateItem(item)
            // Views are touched only while the fragment is attached, since the answer may arrive
            // after it is gone; the database is updated either way.
            if (fragment.isAdded) likesNum?.text = response.toString()
        } else if (fragment.isAdded) {
            likeIcon.setImageResource(R.drawable.baseline_favorite_border_24px)
        }
    }
}
