package pt.aldalor.nature_benefits

import android.support.v4.app.Fragment
import android.widget.ImageView
import android.widget.TextView
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.services.Listener

/**
 * Answer to a like: the server's like count (an Int) is stored with the user's like; anything else
 * is an error, and the empty heart comes back.
 */
class LikeAgendaListener(
        private val likesNum: TextView?, private val item: CalendarItem, private val userId: Int,
        private val fragment: Fragment, private val likeIcon: ImageView
) : Listener<Any> {

    override fun onResponse(response: Any?) {
        if (response is Int) {
            App.instance.database.likeItem(item, userId)
            item.likes = response
            App.instance.database.updateItem(item)
            if (fragment.isAdded) likesNum?.text = response.toString()
        } else if (fragment.isAdded) {
            likeIcon.setImageResource(R.drawable.baseline_favorite_border_24px)
        }
    }
}
