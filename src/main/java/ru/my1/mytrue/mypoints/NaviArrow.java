/*
 * Draws a tinted navigation arrow centred in the view and rotated by the public angle d. Init must
 * run first with a size factor of at least 1; until then, or after any drawing error, ArrowSize is
 * below 1 and onDraw draws nothing. A change to d shows on the next onDraw.
 */
package ru.my1.mytrue.mypoints;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

public class NaviArrow extends View {

    Paint paint;
    ColorMatrix cm;
    ColorFilter filter;
    Bitmap source;
    Bitmap scaled;
    /**
     * Heading in degrees; the arrow is rotated by 360 - d, which is d degrees counter-clockwise.
     */
    public float d;
    Matrix m;
    public int ArrowSize;
    private int centerX;
    private int centerY;
    private int width;  // available w/h on device
    private int height;

    public NaviArrow(Context context) {
        this(context, null);
    }

    public NaviArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered sizes whatever the measure mode, so the view fills what its parent
        // allows.
        height = MeasureSpec.getSize(heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * IAS is an integer scale factor for the 36dp icon: 1 uses it as decoded, 3 makes it three
     * times wider and taller. Values below 1 return early and leave the arrow disabled.
     */
    public void Init(int IAS, int ArrowColor) {

        if (IAS < 1) return;

        try {
            ArrowSize = IAS;

            if (IAS == 1) {
                scaled = BitmapFactory.decodeResource(getResources(), R.drawable.ic_navigation_white_36dp);
            } else {
                source = BitmapFactory.decodeResource(getResources(), R.drawable.ic_navigation_white_36dp);
                scaled = Bitmap.createScaledBitmap(source, source.getWidth() * ArrowSize, source.getHeight() * ArrowSize, false);
                // The unscaled source is no longer needed once the scaled copy exists.
                source.recycle();
            }

            // tint the bitmap with the given colour at 80% alpha
            float[] cmArray = new float[]{0, 0, 0, 0, Color.red(ArrowColor), //0
                    0, 0, 0, 0, Color.green(ArrowColor),              //1
                    0, 0, 0, 0, Color.blue(ArrowColor),                //2
                    0, 0, 0, 0.8F, 0};                      //3
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Each matrix row maps R, G, B, A to one output channel plus an offset: RGB become the
            // fixed colour values and alpha becomes 0.8 of the icon's alpha, so the icon keeps its
            // shape while its colour is replaced.
            cm = new ColorMatrix(cmArray);
            filter = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(filter);

            m = new Matrix();

        } catch (Exception error) {
            // Zero makes onDraw return early from now on.
            ArrowSize = 0;
            Toast.makeText(this.getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if ((ArrowSize < 1) || (getVisibility() == View.INVISIBLE)) return;

        try {

            int l, t;
            // l and t are the top-left corner that puts the bitmap's centre on the view's centre
            // (centerX, centerY).
            l = width / 2 - scaled.getWidth() / 2;
            // Example: a 400 by 600 view with a 72 px bitmap gives l = 164, t = 264 and centre
            // (200, 300).
            t = (height) / 2 - scaled.getHeight() / 2;
            m.setTranslate(l, t);
            centerX = l + (scaled.getWidth() / 2);
            centerY = t + (scaled.getHeight() / 2);

            // The rotation is applied after the translation and about the bitmap centre, so the
            // arrow spins in place; d = 90 rotates it 270 degrees clockwise.
            m.postRotate(360 - d, centerX, centerY);

            // The circle uses the same paint, so the colour filter tints it too.
            canvas.drawCircle(centerX, centerY, 10, paint);//central circle

            canvas.drawBitmap(scaled, m, paint);

        } catch (Exception e) {
            // A drawing error disables later draws instead of failing again on each frame.
            ArrowSize = 0;
            Toast.makeText(this.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }


}
