package sk.obvatra.zonecode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round coupon cover inside a ring of stamps: one ring segment per required stamp, the collected
 * ones filled (setProgressBarMax / setProgress). setGrayScale greys the ring and the cover for an
 * inactive coupon, resetScale brings the colours back. A cover set with setLogoWithoutGrey (the
 * default or error image) is never greyed.
 */
public class CircularProgressBar extends View {

    // colours of collected stamps, missing stamps and collected stamps when greyed
    private static final int COLOR_PROGRESS = 0xff2d7fc1;
    private static final int COLOR_TRACK = 0xffdde3e8;
    private static final int COLOR_PROGRESS_GREY = 0xff98aab5;
    // gap between two stamp segments, in degrees
    private static final float SEGMENT_GAP = 4f;

    private int max = 0;
    private int progress = 0;
    private boolean grayScale = false;

    private Bitmap logo;
    // false for the default/error image, which keeps its colours
    private boolean logoGreyable = true;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final ColorMatrixColorFilter greyFilter;
    private final RectF ringRect = new RectF();
    private final Matrix shaderMatrix = new Matrix();

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        ringPaint.setStyle(Paint.Style.STROKE);

        // saturation 0 gives greyscale
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        greyFilter = new ColorMatrixColorFilter(matrix);
    }

    // number of stamps needed (ring segments)
    public void setProgressBarMax(int max) {
        this.max = max;
        invalidate();
    }

    // number of stamps collected
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    // cover image; greyed while setGrayScale is on
    public void setLogo(Bitmap bitmap) {
        logo = bitmap;
        logoGreyable = true;
        updateShader();
        invalidate();
    }

    // cover from a drawable resource, shown in colour even when greyed
    public void setLogoWithoutGrey(int resId) {
        logo = BitmapFactory.decodeResource(getResources(), resId);
        logoGreyable = false;
        updateShader();
        invalidate();
    }

    // inactive coupon: grey ring and cover
    public void setGrayScale() {
        grayScale = true;
        invalidate();
    }

    // active coupon: normal colours
    public void resetScale() {
        grayScale = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    // ring stroke width: a tenth of the diameter
    private float getStrokeWidth() {
        return getDiameter() / 10f;
    }

    private float getDiameter() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(0, Math.min(width, height));
    }

    private float getCenterX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float getCenterY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    // radius of the cover inside the ring (a small gap is left between them)
    private float getLogoRadius() {
        return getDiameter() / 2f - getStrokeWidth() * 1.5f;
    }

    // scales the cover's centred square to the inner circle
    private void updateShader() {
        float radius = getLogoRadius();
        if (logo == null || radius <= 0) {
            logoPaint.setShader(null);
            return;
        }

        BitmapShader shader = new BitmapShader(logo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        float size = Math.min(logo.getWidth(), logo.getHeight());
        float scale = (radius * 2) / size;
        shaderMatrix.reset();
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(getCenterX() - logo.getWidth() * scale / 2f,
                getCenterY() - logo.getHeight() * scale / 2f);
        shader.setLocalMatrix(shaderMatrix);
        logoPaint.setShader(shader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float diameter = getDiameter();
        if (diameter <= 0) {
            return;
        }

        float cx = getCenterX();
        float cy = getCenterY();
        float stroke = getStrokeWidth();
        float radius = (diameter - stroke) / 2f;

        // cover
        if (logoPaint.getShader() != null) {
            logoPaint.setColorFilter(grayScale && logoGreyable ? greyFilter : null);
            canvas.drawCircle(cx, cy, getLogoRadius(), logoPaint);
        }

        // ring, starting at the top and going clockwise
        ringPaint.setStrokeWidth(stroke);
        ringRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        int progressColor = grayScale ? COLOR_PROGRESS_GREY : COLOR_PROGRESS;

        if (max <= 1) {
            // no stamps or a single stamp: one full circle
            ringPaint.setColor(max == 1 && progress >= 1 ? progressColor : COLOR_TRACK);
            canvas.drawArc(ringRect, -90, 360, false, ringPaint);
            return;
        }

        float segment = 360f / max;
        // many stamps: the gap must not eat the segment
        float gap = Math.min(SEGMENT_GAP, segment / 3f);
        for (int i = 0; i < max; i++) {
            ringPaint.setColor(i < progress ? progressColor : COLOR_TRACK);
            canvas.drawArc(ringRect, -90 + i * segment + gap / 2f, segment - gap, false, ringPaint);
        }
    }
}
