/*
 * Holds the views, the bitmap and two integers for one chart entry; ReportsUpdateRunnable later
 * copies each bitmap into its image view.
 */
package app.listeners;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public final class ChartItemHolder {

    public View itemView;
    public ImageView image;
    public TextView label;
    public FrameLayout frame;
    public Bitmap bitmap;
    public int position;
    public int index;
}
