package com.garrotix.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.text.DynamicLayout;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;

import com.garrotix.AppConstants;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

/**
 * What the watch faces share: the phone's values of the day ("/message_stats": active insulin,
 * then time and value of glucose, carbs and insulin), asked for while a face is visible and on a
 * tap, the paints and the text layouts they draw with.
 */
public abstract class BaseWatchFaceService extends CanvasWatchFaceService implements MessageClient.OnMessageReceivedListener {

    /** Surface width the offsets and text sizes are made for. */
    private static final float BASE_WIDTH = 320f;

    protected Context context;

    // Values from the phone; null until the first reply.
    protected String activeInsulinValue;
    protected String glucoseValue;
    protected String glucoseDetail;
    protected String carbsValue;
    protected String carbsDetail;
    protected String bolusValue;
    protected String bolusDetail;

    protected final Typeface normalTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    protected final Typeface boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    protected final TextPaint textPaint = createPaint(0xFFFFFFFF, normalTypeface);
    protected final TextPaint smallTextPaint = createPaint(0xFFFFFFFF, normalTypeface);
    /** Greys the ambient background in mute mode. */
    protected final Paint mutedPaint = new Paint();
    protected float scaleFactor = 1f;
    protected boolean burnInProtection;
    protected boolean lowBitAmbient;

    protected Bitmap backgroundBitmap;
    protected Bitmap dimmedBackgroundBitmap;
    protected Bitmap ambientBackgroundBitmap;
    protected Bitmap scaledBackgroundBitmap;
    protected Bitmap scaledDimmedBackgroundBitmap;
    protected Bitmap scaledAmbientBackgroundBitmap;

    protected float activeInsulinXOffset;
    protected float activeInsulinYOffset;
    protected float glucoseXOffset;
    protected float glucoseYOffset;
    protected float bolusXOffset;
    protected float bolusYOffset;
    protected float carbsXOffset;
    protected float carbsYOffset;

    // Texts the layouts show; drawText replaces them before each draw.
    protected final SpannableStringBuilder activeInsulinText = new SpannableStringBuilder();
    protected final SpannableStringBuilder glucoseText = new SpannableStringBuilder();
    protected final SpannableStringBuilder extraText = new SpannableStringBuilder();
    protected final SpannableStringBuilder bolusText = new SpannableStringBuilder();
    protected final SpannableStringBuilder secondExtraText = new SpannableStringBuilder();
    protected final SpannableStringBuilder carbsText = new SpannableStringBuilder();
    protected final SpannableStringBuilder dateText = new SpannableStringBuilder();
    protected final SpannableStringBuilder weekdayText = new SpannableStringBuilder();
    protected DynamicLayout activeInsulinLayout;
    protected DynamicLayout glucoseLayout;
    protected DynamicLayout extraLayout;
    protected DynamicLayout bolusLayout;
    protected DynamicLayout secondExtraLayout;
    protected DynamicLayout carbsLayout;
    protected DynamicLayout dateLayout;
    protected DynamicLayout weekdayLayout;

    public BaseWatchFaceService() {
        ColorMatrix grey = new ColorMatrix();
        grey.setSaturation(0);
        mutedPaint.setColorFilter(new ColorMatrixColorFilter(grey));
        mutedPaint.setAlpha(100);
    }

    /** Keeps the context the faces read the phone's settings with. */
    protected void initialize(Context context) {
        this.context = context;
        AppConstants.setContext(context);
    }

    /** Listens for the phone's replies and asks for the values. */
    protected void onWatchFaceVisible() {
        Wearable.getMessageClient(context).addListener(this);
        requestValues();
    }

    protected void onWatchFaceHidden() {
        Wearable.getMessageClient(context).removeListener(this);
    }

    /** A tap asks the phone again. */
    protected void onTapCommand(int tapType, int x, int y) {
        requestValues();
    }

    private void requestValues() {
        Wearable.getNodeClient(context).getConnectedNodes().addOnSuccessListener(new OnSuccessListener<List<Node>>() {
            @Override
            public void onSuccess(List<Node> nodes) {
                for (Node node : nodes) {
                    Wearable.getMessageClient(context).sendMessage(node.getId(), "/message_stats", null);
                }
            }
        });
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equals("/message_info")) {
            AppConstants.isInfoMessage(new String(messageEvent.getData()));
        } else if (messageEvent.getPath().equals("/message_stats")) {
            String[] fields = new String(messageEvent.getData()).split("\\|", -1);
            activeInsulinValue = fields[0];
            glucoseDetail = fields[1];
            glucoseValue = fields[2];
            carbsDetail = fields[3];
            carbsValue = fields[4];
            bolusDetail = fields[5];
            bolusValue = fields[6];
        }
    }

    /** Text sizes and offsets scale with the surface width, e.g. 1.25 at 400 px. */
    protected static float getScaleFactor(int width) {
        return width / BASE_WIDTH;
    }

    protected static TextPaint createPaint(int color, Typeface typeface) {
        TextPaint paint = new TextPaint();
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    /** Draws the html text through its layout, centred on x with its top at y. */
    protected static void drawText(Canvas canvas, String html, DynamicLayout layout, SpannableStringBuilder text, float x, float y) {
        text.clear();
        text.append(Html.fromHtml(html));
        canvas.save();
        canvas.translate(x - layout.getWidth() / 2f, y);
        layout.draw(canvas);
        canvas.restore();
    }
}
