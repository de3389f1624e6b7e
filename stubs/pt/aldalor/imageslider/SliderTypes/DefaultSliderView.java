// Stand-in for the image slider library's plain page (that library is not to be had): just the image.
package pt.aldalor.imageslider.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class DefaultSliderView extends BaseSliderView {
    public DefaultSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        ImageView view = new ImageView(context);
        bindImage(view);
        return view;
    }
}
