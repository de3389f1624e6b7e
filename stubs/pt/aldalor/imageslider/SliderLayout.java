// Stand-in for the image slider library (that library is not to be had): a layout that keeps the child
// views given in XML and shows its pages under them, with a page indicator; it cycles every 4 s until stopped.
package pt.aldalor.imageslider;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.imageslider.Indicators.PagerIndicator;
import pt.aldalor.imageslider.SliderTypes.BaseSliderView;
import pt.aldalor.imageslider.Tricks.ViewPagerEx;

/**
 * Holds the pages in a list that the anonymous adapter reads, so addSlider and removeAllSliders
 * notify it and redraw the indicator; the cycle runnable advances the pager, wrapping to the first
 * page, and reposts itself until stopAutoCycle or detaching removes it.
 */
public class SliderLayout extends RelativeLayout {
    private static final long CYCLE_MS = 4000;
    private final List<BaseSliderView> sliders = new ArrayList<>();
    private final ViewPagerEx pager;
    private final PagerIndicator indicator;
    private boolean interactive = true;

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() { return sliders.size(); }

        @Override
        public boolean isViewFromObject(View view, Object object) { return view == object; }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = sliders.get(position).getView();
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }

        @Override
        public int getItemPosition(Object object) { return POSITION_NONE; }
    };

    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            if (!sliders.isEmpty()) pager.setCurrentItem((pager.getCurrentItem() + 1) % sliders.size());
            postDelayed(this, CYCLE_MS);
        }
    };

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicator = new PagerIndicator(context);
        pager = new ViewPagerEx(context);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) { indicator.show(sliders.size(), position); }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(CENTER_HORIZONTAL);
        addView(indicator, params);
        startAutoCycle();
    }

    public void addSlider(BaseSliderView slider) {
        sliders.add(slider);
        changed();
    }

    public void removeAllSliders() {
        sliders.clear();
        changed();
    }

    private void changed() {
        adapter.notifyDataSetChanged();
        indicator.show(sliders.size(), pager.getCurrentItem());
    }

    public int getSliderCount() { return sliders.size(); }

    public int getCurrentPosition() { return pager.getCurrentItem(); }

    public void startAutoCycle() {
        removeCallbacks(cycle);
        postDelayed(cycle, CYCLE_MS);
    }

    public void stopAutoCycle() { removeCallbacks(cycle); }

    /** The pages then take no touches, and they go to the parent. */
    public void disableInteractions() { interactive = false; }

    public void enableInteractions() { interactive = true; }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) { return interactive && super.dispatchTouchEvent(event); }

    @Override
    protected void onDetachedFromWindow() {
        stopAutoCycle();
        super.onDetachedFromWindow();
    }

    public PagerIndicator getPagerIndicator() { return indicator; }

    public PagerIndicator.IndicatorVisibility getIndicatorVisibility() {
        return indicator.getVisibility() == VISIBLE ? PagerIndicator.IndicatorVisibility.Visible : PagerIndicator.IndicatorVisibility.Invisible;
    }

    public void setIndicatorVisibility(PagerIndicator.IndicatorVisibility visibility) {
        indicator.setVisibility(visibility == PagerIndicator.IndicatorVisibility.Visible ? VISIBLE : INVISIBLE);
    }

    public void addOnPageChangeListener(ViewPagerEx.OnPageChangeListener listener) { pager.addOnPageChangeListener(listener); }

    public void removeOnPageChangeListener(ViewPagerEx.OnPageChangeListener listener) { pager.removeOnPageChangeListener(listener); }
}
