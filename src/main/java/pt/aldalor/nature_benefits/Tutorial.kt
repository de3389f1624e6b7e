/*
 * Shows a five-page image walkthrough and hands off to MainActivity when the user taps skip.
 * onCreate resets the SliderLayout found by image_slider_main, fills it with five slides built by
 * newSlider, and registers a page listener. That listener updates the description text, the
 * slide2_icons row and the image view according to the selected page index. The base context is
 * wrapped with a locale from the "Language" preference before onCreate runs, so the getString
 * calls in the listener resolve in that language. startMain forwards this activity's extras to
 * MainActivity and then finishes.
 */
package pt.aldalor.nature_benefits

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx
import pt.aldalor.nature_benefits._libraries.ContextWrapper

class Tutorial: AppCompatActivity() {

    /**
     * Runs before onCreate, so every resource lookup in this activity uses the wrapped locale; a
     * missing "Language" preference falls back to "en".
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "en"))))
    }

    /**
     * image_not_found is passed for both fallback images.
     */
    fun newSlider(drawableRes: Int): BaseSliderView {
        // Each call builds a fresh slide view; CenterCrop scales the drawable to fill the slide
        // and crops whatever overflows.
        val textSliderView = DefaultSliderView(this)
        // configure the slide image and its fallbacks
        textSliderView
                .setUrl(drawableRes, R.drawable.image_not_found, R.drawable.image_not_found)
        textSliderView
                .setScaleType(BaseSliderView.ScaleType.CenterCrop)


        return textSliderView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tutorial)

        Utils.resizeSliderPageIndicators(findViewById<SliderLayout>(R.id.image_slider_main))
        // Existing slides are cleared before the five below are added, and auto-cycling is
        // stopped, so pages change only when the user swipes.
        findViewById<SliderLayout>(R.id.image_slider_main).removeAllSliders()
        findViewById<SliderLayout>(R.id.image_slider_main).stopAutoCycle()
        findViewById<SliderLayout>(R.id.image_slider_main).indicatorVisibility = PagerIndicator.IndicatorVisibility.Visible

        // The order of these calls sets page indices 0 to 4, which the when branches in
        // onPageSelected key on. Reordering slides means reordering those branches too; for
        // example, the third call here is what position 2 refers to.
        findViewById<SliderLayout>(R.id.image_slider_main).addSlider(newSlider(R.drawable.slider1))
        findViewById<SliderLayout>(R.id.image_slider_main).addSlider(newSlider(R.drawable.slider2))
        findViewById<SliderLayout>(R.id.image_slider_main).addSlider(newSlider(R.drawable.slider3))
        findViewById<SliderLayout>(R.id.image_slider_main).addSlider(newSlider(R.drawable.slider4))
        findViewById<SliderLayout>(R.id.image_slider_main).addSlider(newSlider(R.drawable.slider5))


        // The skip TextView is looked up inside the slider layout, so activity_tutorial must place
        // it as a descendant of image_slider_main.
        findViewById<SliderLayout>(R.id.image_slider_main).findViewById<TextView>(R.id.skip).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startMain()
            }
        })

        findViewById<SliderLayout>(R.id.image_slider_main).addOnPageChangeListener(object:
            ViewPagerEx.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Only positions 0 to 4 have branches; any other index leaves the text, icons and
                // image as they were.
                when (position) {
                    0 -> {
                        findViewById<SliderLayout>(R.id.image_slider_main).findViewById<TextView>(R.id.description)
                            .setText(
                                getString(R.string.slider1_message)
                            )
                        // Page 0 hides the image with INVISIBLE, which keeps its space in the
                        // layout, while pages 1 and 2 use GONE, which removes it.
                        findViewById<SliderLayout>(R.id.image_slider_main).findViewById<LinearLayout>(R.id.slide2_icons)
                            .visibility = View.GONE
                        findViewById<SliderLayout>(R.id.image_slider_main).findViewById<ImageView>(R.id.image)
                            .visibility = View.INVISIBLE
                    }
                    1 -> {
                        findViewById<SliderLayout>(R.id.image_slider_main).findViewById<TextView>(R.id.description)
                            .setText(
                                getString(R.string.slider2_message)
                            )
                        // Page 1 is the only page that shows the slide2_icons row; every other
                        // branch sets it to GONE.
                        findViewById<SliderLayout>(R.id.image_slider_main).findViewById<LinearLayout>(R.id.slide2_icons)
                            .visibility = View.VISIBLE
                        findViewById<SliderLayout>(R.id.image_slider_main).findViewById<ImageView>(R.id.image)
                            .visibility = View.GONE
                    }
                    2 -> {
                        findViewById<SliderLayout>(R.id.image_slider_main).findViewById<TextView>(R.id.description)
                            .setText(
                                getString(R.string.slider3_message)
                            )
                        findViewById<SliderLayout>(R.id.image_slider_main).findViewById<LinearLayout>(R.id.slide2_icons)
                            .visibility = View.GONE
                        findViewById<SliderLayout>(R.id.image_slider_main).findViewById<ImageView>(R.id.image)
                            .visibility = View.GONE
                    }
                    3 -> {
                        findViewById<SliderLayout>(R.id.image_slider_main).findViewById<TextView>(R.id.description)
                            .setText(
                                getString(R.string.slider4_message)
                            )
                        findViewById<SliderLayout>(R.id.image_slider_main).findViewById<LinearLayout>(R.id.slide2_icons)
                            .visibility = View.GONE
                        // Pages 3 and 4 share one ImageView, so the drawable is swapped before the
                        // view is made visible. This way the image left over from the other page
                        // is not shown.
                        findViewById<SliderLayout>(R.id.image_slider_main).findViewById<ImageView>(R.id.image).setImageResource(R.drawable.camadas)
                        findViewById<SliderLayout>(R.id.image_slider_main).findViewById<ImageView>(R.id.image)
                            .visibility = View.VISIBLE
                    }
                    4 -> {
                        findViewById<SliderLayout>(R.id.image_slider_main).findViewById<TextView>(R.id.description)
                            .setText(
                                getString(R.string.slider5_message)
                            )
                        findViewById<SliderLayout>(R.id.image_slider_main).findViewById<LinearLayout>(R.id.slide2_icons)
                            .visibility = View.GONE
                        findViewById<SliderLayout>(R.id.image_slider_main).findViewById<ImageView>(R.id.image).setImageResource(R.drawable.camara)
                        findViewById<SliderLayout>(R.id.image_slider_main).findViewById<ImageView>(R.id.image)
                            .visibility = View.VISIBLE
                    }
                }
            }
            // Left empty because only the settled page selection drives the UI.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })



    }
    private fun startMain(){
        val intent = Intent(this, MainActivity::class.java)

        // pass on any extras this activity was started with
        if (getIntent() != null && getIntent().extras != null) {
            // The non-null assertion holds because of the null check on the line above.
            intent.putExtras(getIntent().extras!!)
        }

        // start next activity
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
        finish()
    }
}
