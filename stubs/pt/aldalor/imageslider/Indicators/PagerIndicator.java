// Stand-in for the image slider library's page indicator (that library is not to be had): a row of dots,
// one per page, the current one white.
package pt.aldalor.imageslider.Indicators;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

public class PagerIndicator extends LinearLayout {
    public enum IndicatorVisibility { Visible, Invisible }

    public enum Unit { DP }

    private int selectedWidth, selectedHeight, unselectedWidth, unselectedHeight;

    public PagerIndicator(Context context) {
        super(context);
        setDefaultSelectedIndicatorSize(6, 6, Unit.DP);
        setDefaultUnselectedIndicatorSize(6, 6, Unit.DP);
    }

    public void setDefaultSelectedIndicatorSize(int width, int height, Unit unit) {
        selectedWidth = dp(width);
        selectedHeight = dp(height);
    }

    public void setDefaultUnselectedIndicatorSize(int width, int height, Unit unit) {
        unselectedWidth = dp(width);
        unselectedHeight = dp(height);
    }

    /** Shows one dot for each of count pages, current one selected. */
    public void show(int count, int current) {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == current ? 0xFFFFFFFF : 0x80FFFFFF);
            View view = new View(getContext());
            view.setBackground(dot);
            LayoutParams params = i == current ? new LayoutParams(selectedWidth, selectedHeight)
                    : new LayoutParams(unselectedWidth, unselectedHeight);
            params.setMargins(dp(3), dp(3), dp(3), dp(3));
            addView(view, params);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
