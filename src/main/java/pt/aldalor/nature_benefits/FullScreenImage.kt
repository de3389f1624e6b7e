/*
 * Builds its whole layout in code from one ImageView, then hands the path to Glide, choosing a
 * File load when the path names an existing file.
 */
package pt.aldalor.nature_benefits

import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import com.bumptech.glide.Glide
import java.io.File

/**
 * Shows the image of the extra "ImagePath", a file path or a URL, whole on a black screen.
 */
class FullScreenImage : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageView = ImageView(this)
        imageView.setBackgroundColor(Color.BLACK)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        setContentView(imageView)

        val path = intent.getStringExtra("ImagePath")
        // A path that is not an existing file, null included, goes to Glide's string load, which
        // covers URLs.
        if (path != null && File(path).exists())
            Glide.with(this).load(File(path)).into(imageView)
        else
            Glide.with(this).load(path).into(imageView)
        // A tap anywhere on the image closes the screen.
        imageView.setOnClickListener { finish() }
    }
}
