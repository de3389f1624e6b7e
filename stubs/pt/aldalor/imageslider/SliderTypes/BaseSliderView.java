// Stand-in for the image slider library's page (that library is not to be had): an image from a URL or a
// drawable, loaded with Glide, with its placeholder and error drawables, scale type and click listener.
package pt.aldalor.imageslider.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public abstract class BaseSliderView {
    public enum ScaleType { CenterCrop, CenterInside }

    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }

    protected final Context context;
    private Object image;
    private int errorRes, emptyRes;
    private ScaleType scaleType = ScaleType.CenterCrop;
    private OnSliderClickListener listener;

    protected BaseSliderView(Context context) {
        this.context = context;
    }

    public void setUrl(String url, int errorRes, int emptyRes) {
        setImage(url, errorRes, emptyRes);
    }

    public void setUrl(int drawableRes, int errorRes, int emptyRes) {
        setImage(drawableRes, errorRes, emptyRes);
    }

    public void image(int drawableRes) {
        image = drawableRes;
    }

    private void setImage(Object image, int errorRes, int emptyRes) {
        this.image = image;
        this.errorRes = errorRes;
        this.emptyRes = emptyRes;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setOnSliderClickListener(OnSliderClickListener listener) {
        this.listener = listener;
    }

    /** A new view of this page, for the slider's pager. */
    public abstract View getView();

    protected void bindImage(ImageView view) {
        view.setScaleType(scaleType == ScaleType.CenterCrop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
        RequestOptions options = new RequestOptions();
        if (emptyRes != 0) options = options.placeholder(emptyRes);
        if (errorRes != 0) options = options.error(errorRes);
        Glide.with(context).load(image).apply(options).into(view);
        if (listener != null) view.setOnClickListener(v -> listener.onSliderClick(this));
    }
}
