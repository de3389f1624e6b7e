/*
 * Bitmap helpers for map imagery: a power-of-two sample size for decoding large images at reduced
 * resolution, two ways of scaling a bitmap to an exact size, a circular crop with a colored ring,
 * grayscale conversion, and dp-to-pixel conversion. Only dpToPx reads the Context held by an
 * instance; the other helpers depend only on their arguments and can be called in any order.
 */
package pt.aldalor.nature_benefits.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import pt.aldalor.nature_benefits.R;

public class MapUtils {

    private Context context;

    public MapUtils(Context context)
    {
        this.context = context;
    }

    /**
     * The options must already carry outWidth and outHeight. The result is 1 unless the image is
     * larger than required in some dimension. For example, for 4000x3000 and a target of
     * 1000x1000, the halves are 2000x1500; at 1 both exceed the target, so the size becomes 2; at
     * 2, 2000/2 is not above 1000, so the method returns 2 and decoding yields 2000x1500.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int requiredWidth, int requiredHeight)
    {
        int width = options.outWidth, height = options.outHeight, inSampleSize = 1;
        if (height > requiredHeight || width > requiredWidth)
        {
            int halfHeight = height / 2, halfWidth = width / 2;

            // The loop has an empty body and stops as soon as either halved side, divided by the
            // current size, is no longer above its target.
            for (; (halfHeight / inSampleSize) > requiredHeight && ((halfWidth / inSampleSize) > requiredWidth); inSampleSize *= 2) ;
        }
        return inSampleSize;
    }

    /**
     * Stretches to exactly finalWidth x finalHeight without keeping the aspect ratio. The input
     * bitmap is recycled, unless it is returned itself (same size), so callers must not use it
     * afterwards.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int finalWidth, int finalHeight)
    {
        Matrix matrix = new Matrix();
        if(bitmap == null)
        {
            return null;
        }
        RectF source = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF dest = new RectF(0, 0, finalWidth, finalHeight);

        // FILL scales each axis independently, so 200x100 into 50x50 scales x by 0.25 and y by
        // 0.5.
        matrix.setRectToRect(source, dest, Matrix.ScaleToFit.FILL);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can hand back the source itself when nothing changes, and recycling it then
        // would destroy the returned bitmap.
        if (resizedBitmap != bitmap) {
            bitmap.recycle();
        }

        return resizedBitmap;
    }

    /**
     * This stretches to the exact size without keeping the aspect ratio, and it leaves the input
     * bitmap alone rather than recycling it.
     */
    public Bitmap resizeBitmapFit(Bitmap bitmap, int finalWidth, int finalHeight)
    {
        if(bitmap == null)
        {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap,finalWidth, finalHeight,true);
    }

    /**
     * The bitmap must not be null. The output is 8 px larger in each direction, with the image
     * drawn at offset 4, so the 3 px ring has room at the edges. The radius is half the shorter
     * side: a 100x60 bitmap gives a circle of radius 30 centred at (54, 34).
     */
    public static Bitmap getRoundedBitmap(Activity activity, Bitmap bitmap)
    {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int halfHeight = height / 2, halfWidth = width / 2;
        int smallerSide = Math.min(halfHeight, halfWidth);

        Bitmap output = Bitmap.createBitmap(width + 8, height + 8, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(output);
        canvas.drawARGB(0,0,0,0);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(halfWidth + 4, halfHeight + 4, smallerSide, paint);
        // With SRC_IN, only the bitmap pixels that fall inside the filled circle are kept.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 4, 4, paint);
        // The transfer mode is cleared so that the ring is painted normally on top of the cropped
        // image.
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(activity.getResources().getColor(R.color.colorPrimary));
        paint.setStrokeWidth(3);
        canvas.drawCircle(halfWidth + 4, halfHeight + 4, smallerSide, paint);
        return output;
    }

    public int dpToPx(int dp)
    {
        // For example, 45 dp at density 2.625 gives 118.125, which rounds to 118.
        return Math.round(dp * (context.getApplicationContext().getResources().getDisplayMetrics().density));
    }

    public static Bitmap toGrayScale(Bitmap bitmap)
    {
        if(bitmap == null)
        {
            return null;
        }

        // Each of the three colour rows yields the same weighted sum of R, G and B, and the
        // weights add up to 1.0, so white stays white. The last row passes alpha through
        // unchanged.
        float array[] =
                {0.213f, 0.715f, 0.072f, 0, 0,
                0.213f, 0.715f, 0.072f, 0, 0,
                0.213f, 0.715f, 0.072f, 0, 0,
                0,      0,      0,      1, 0};

        ColorMatrix colorMatrix = new ColorMatrix(array);
        // The result is a new bitmap of the same size, and the input is neither modified nor
        // recycled.
        Bitmap bitmapGrayScale = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapGrayScale);
        Paint paint = new Paint();
        ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(colorMatrixColorFilter);
        canvas.drawBitmap(bitmap,0, 0, paint);

        return bitmapGrayScale;
    }
}
