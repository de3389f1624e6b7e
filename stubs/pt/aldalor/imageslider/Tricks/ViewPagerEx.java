// Stand-in for the image slider library's pager (that library is not to be had): the support library's
// ViewPager, with its page change listener under this name.
package pt.aldalor.imageslider.Tricks;

import android.content.Context;
import android.support.v4.view.ViewPager;

public class ViewPagerEx extends ViewPager {
    public ViewPagerEx(Context context) {
        super(context);
    }

    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }
}
