/*
 * Click listener that opens YoutubeDetailActivity on the given video id, which that activity
 * appends to its embed URL.
 */
package pt.aldalor.nature_benefits

import android.app.Activity
import android.content.Intent
import android.view.View

import pt.aldalor.nature_benefits.social_networks.youtube.YoutubeDetailActivity

class StartYoutubeWithFullscreenListener(
    private val activity: Activity,
    private val videoId: String
) : View.OnClickListener {

    /**
     * The clicked view is not read; only the stored id matters.
     */
    override fun onClick(view: View) {
        val intent = Intent(activity, YoutubeDetailActivity::class.java)
        // "videoId" is the extra key that YoutubeDetailActivity reads.
        intent.putExtra("videoId", videoId)
        // Started from an Activity context, so no FLAG_ACTIVITY_NEW_TASK is needed.
        activity.startActivity(intent)
    }
}
