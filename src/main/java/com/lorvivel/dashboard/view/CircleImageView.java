package com.lorvivel.dashboard.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.garrotix.R;
import com.lorvivel.wtf.BaseImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Draws its image center-cropped into a circle, with an optional shadow bitmap underneath and a
 * stroke on top.
 */
public class CircleImageView extends BaseImageView {
    public Paint fillPaint;
    public Paint strokePaint;
    public Bitmap image;
    public boolean strokeEnabled = true;
    /**
     * -1 means no resource is waiting to be loaded.
     */
    public int resourceId = -1;
    /**
     * Set when an image arrives before the view has a size. onSizeChanged consumes it and builds
     * the shader then.
     */
    public boolean shaderPending = false;
    public Rect    srcRect;
    public Rect    dstRect;
    public boolean shadowEnabled   =   false;
    public Bitmap  shadow;
    public Paint   shadowPaint;

    public CircleImageView(Context context) {
        super(context);

        fillPaint       =   new Paint();
        strokePaint     =   new Paint();
        shaderPending   =   false;
        srcRect         =   new Rect();
        dstRect         =   new Rect();
        shadowEnabled   =   false;
        shadowPaint     =   new Paint();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint       =   new Paint();
        strokePaint     =   new Paint();
        shaderPending   =   false;
        srcRect         =   new Rect();
        dstRect         =   new Rect();
        shadowEnabled   =   false;
        shadowPaint     =   new Paint();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        fillPaint       =   new Paint();
        strokePaint     =   new Paint();
        shaderPending   =   false;
        srcRect         =   new Rect();
        dstRect         =   new Rect();
        shadowEnabled   =   false;
        shadowPaint     =   new Paint();
    }

    @Override
    public void init() {
        super.init();

        if(shadow   ==  null)
        {
            // onSizeChanged reads the shadow's width and height, so it must be loaded before the
            // first size change.
            shadow  =   BitmapFactory.decodeResource(getResources(), R.drawable.lorvivel_sdk_circle_image_shadow);
        }
    }

    private Bitmap getBitmapFromResource(int resId, int width, int height) {
        Bitmap tmp = null;
        InputStream inputStream = null;

        try {
            inputStream = getContext().getResources().openRawResource(resId);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(inputStream, null, options);
            int myOptionsWidth = options.outWidth;
            int myOptionsHeight = options.outHeight;
            int myOptionsSize = 1;
            // Example: a 1000x800 resource for a 200x200 view gives ratios 5 and 4. The smaller
            // one, 4, decodes to 250x200, which still covers the view.
            if (myOptionsHeight > height || myOptionsWidth > width) {
                // Calculate ratios of height and width to requested height and width
                final int heightRatio = Math.round((float) myOptionsHeight / (float) height);
                final int widthRatio = Math.round((float) myOptionsWidth / (float) width);
                myOptionsSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            }

            // Rewinds the stream for the second, real decode after the bounds-only pass.
            inputStream.reset();

            options = new BitmapFactory.Options();

            options.inSampleSize = myOptionsSize;

            Bitmap bmp = BitmapFactory.decodeStream(inputStream, null, options);

            tmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight() );

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Null when decoding ran out of memory or the resource could not be read.
        return tmp;
    }

    public final void loadBitmapFromResource() {
        image = getBitmapFromResource(resourceId, getWidth(), getHeight());
        resourceId = -1;
        updateShader();
    }

    public final void updateShader() {
        if (image != null) {
            int drawableWidth = image.getWidth();
            int drawableHeight = image.getHeight();

            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();

            float scale;
            float dx = 0, dy = 0;

            Shader shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            Matrix matrix = new Matrix();
            // Cross-multiplying compares aspect ratios without dividing. Example: a 400x200 image
            // in a 100x100 area scales by 0.5 to 200x100, giving dx = -50 so the centre is shown.
            if (drawableWidth * height > width * drawableHeight) {
                scale = (float) height / (float) drawableHeight;
                dx = (width - drawableWidth * scale) * 0.5f;
            }
            else {
                scale = (float) width / (float) drawableWidth;
                dy = (height - drawableHeight * scale) * 0.5f;
            }
            matrix.setScale(scale, scale);
            matrix.postTranslate(dx, dy);

            shader.setLocalMatrix(matrix);

            fillPaint.setAntiAlias(true);
            fillPaint.setShader(shader);
        }

        resourceId = -1;

        invalidate();
    }

    public Bitmap getBitmap() { return image;}

    @Override
    public void onDraw(Canvas canvas) {
        // The centre uses half the width on both axes and the radius is half the height, so the
        // circle fits only in a square view.
        int radius = getWidth()/2;

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.TRANSPARENT);
        strokePaint.setAntiAlias(true);

        if(shadowEnabled)
        {
            if((image != null) && (fillPaint != null)) {
                canvas.drawBitmap(shadow, srcRect, dstRect, shadowPaint);
            }
        }

        if((image != null) && (fillPaint != null)) {
            canvas.drawCircle(radius, radius, getHeight() / 2, fillPaint);
        }

        if (strokeEnabled) {
            canvas.drawCircle(radius, radius, getHeight() / 2, strokePaint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isInEditMode()) return;

        dstRect.left    =   0;
        dstRect.right   =   w - 1;
        dstRect.top     =   0;
        dstRect.bottom  =   h - 1;

        srcRect.left    =   0;
        srcRect.right   =   shadow.getWidth() - 1;
        srcRect.top     =   0;
        srcRect.bottom  =   shadow.getHeight() - 1;

        // A pending shader takes precedence over a pending resource load.
        if (shaderPending) {
            shaderPending = false;
            updateShader();
        }
        else if (resourceId != -1) {
            loadBitmapFromResource();
            invalidate();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        image = bm;
        resourceId = -1;

        if (image != null) {
            if (getWidth() == 0 || getHeight() == 0) {
                shaderPending = true;
                return;
            }
            updateShader();
        }
        else {
            shaderPending = true;
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable == null) {
            image = null;
            resourceId = -1;
            invalidate();

            return;
        }

        resourceId = -1;

        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        else {
            // Other drawables are rasterized at their intrinsic size. A drawable reporting -1,
            // such as a plain color, makes createBitmap throw.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

            drawable.draw(canvas);
        }

        image = bitmap;

        // No size yet. onSizeChanged builds the shader once the view is laid out.
        if (getWidth() == 0 || getHeight() == 0) {
            shaderPending = true;
            return;
        }

        updateShader();

        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        reset();
        loadingResource  =   true;
        resourceId = resId;
        image = null;

        // No size yet. resourceId stays set so onSizeChanged loads the resource at the real view
        // size.
        if (getWidth() == 0 || getHeight() == 0) {
            resourceId = resId;
            shaderPending = false;
            return;
        }

        loadBitmapFromResource();

        invalidate();
    }

    public void setStrokeEnabled(boolean strokeEnabled) {
        this.strokeEnabled = strokeEnabled;
        invalidate();
    }
}
