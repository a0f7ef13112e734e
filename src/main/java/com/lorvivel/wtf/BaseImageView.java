package com.lorvivel.wtf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * An image view that can load its image from a web address, off the main thread; a newer image
 * or a reset drops the load still running.
 */
public class BaseImageView extends ImageView {

    /** Whether an image is being loaded. */
    public boolean loadingResource;
    private int loadNumber;

    public BaseImageView(Context context) {
        super(context);
        init();
    }

    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /** Sets the view up; subclasses load what they draw with. */
    public void init() {
        loadingResource = false;
    }

    /** Drops the image load still running. */
    public void reset() {
        loadNumber++;
        loadingResource = false;
    }

    /** Loads the image at that address and shows it. */
    public void setImageUrl(final String url) {
        reset();
        loadingResource = true;
        final int load = loadNumber;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    // No image: the view keeps what it shows.
                }
                final Bitmap image = bitmap;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (load == loadNumber) {
                            loadingResource = false;
                            if (image != null) {
                                setImageBitmap(image);
                            }
                        }
                    }
                });
            }
        }, "BaseImageView").start();
    }
}
