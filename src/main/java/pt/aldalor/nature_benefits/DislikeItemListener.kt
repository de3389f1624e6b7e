/*
 * Finishes an unlike once the server answers. On success the like count is saved and shown. On
 * failure the icon goes back to the liked state.
 */
package pt.aldalor.nature_benefits

import android.widget.ImageView
import android.widget.TextView
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.services.Listener

/**
 * Answer to an unlike of a news item or an agenda event: the server's like count (an Int) is
 * stored and the user's like removed; anything else is an error, and the full heart comes back.
 */
class DislikeItemListener(
        private val likesNum: TextView?, private val item: Item, private val userId: Int,
        private val likeIcon: ImageView
) : Listener<Any> {

    override fun onResponse(response: Any?) {
        // Only an Int counts as success; null and error text both take the else branch.
        if (response is Int) {
            App.instance.database.dislikeItem(item, userId)
            // Only these two kinds carry a like count; any other Item is updated unchanged.
            when (item) {
                is InfoItem -> item.likes = response
                is CalendarItem -> item.likes = response
            }
            // Runs after the count is set, so the stored row holds the server's count.
            App.instance.database.updateItem(item)
            // A null label just skips the display update.
            likesNum?.text = response.toString()
        } else {
            likeIcon.setImageResource(R.drawable.baseline_favorite_24px)
        }
    }
}
