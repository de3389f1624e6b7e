package pt.aldalor.nature_benefits

import android.app.Activity
import android.content.Intent
import android.view.View

import pt.aldalor.nature_benefits.social_networks.youtube.YoutubeDetailActivity

class StartYoutubeWithFullscreenOptionListener2(
    private val activity: Activity,
    private val videoId2: String
) : View.OnClickListener {

    override fun onClick(view: View) {
        val intent = Intent(activity, YoutubeDetailActivity::class.java)
        // Keep the "videoId" extra key the same in all four listeners, since they all open the
        // same activity.
        intent.putExtra("videoId", videoId2)
        // Started from an Activity context, so no FLAG_ACTIVITY_NEW_TASK is needed.
        activity.startActivity(intent)
    }
}
