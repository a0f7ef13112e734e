package com.garrotix.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.WindowInsets;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each watch face, made by its service as the Wear system would, draws the time, the phone's
 * glucose and the active insulin onto a canvas.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFacesTest {

    private static MessageEvent stats(final String data) {
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return "/message_stats"; }
            public String getSourceNodeId() { return "phone"; }
            public byte[] getData() { return data.getBytes(); }
        };
    }

    /** Draws one face with the phone's values onto the returned canvas. */
    private static Canvas draw(BaseWatchFaceService service) {
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(null);
        ((CanvasWatchFaceService.Engine) engine).onApplyWindowInsets(new WindowInsets.Builder().build());
        engine.onSurfaceChanged(null, 0, 320, 320);
        service.onMessageReceived(stats("1.5 U|08:10|142|09:00|45 g|09:05|4 U|"));
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
        ((CanvasWatchFaceService.Engine) engine).onDraw(canvas, new Rect(0, 0, 320, 320));
        return canvas;
    }

    @Test
    public void analogFaceDrawsTheValues() {
        AnalogWatchFaceService service = Robolectric.buildService(AnalogWatchFaceService.class).create().get();
        Canvas canvas = draw(service);
        // second, minute and hour hands
        assertEquals(3, shadowOf(canvas).getLinePaintHistoryCount());
        assertTrue(service.glucoseText.toString().startsWith("142"));
        assertTrue(service.activeInsulinText.toString().endsWith("1.5 U"));
        assertEquals(new SimpleDateFormat("d").format(new Date()), service.dateText.toString());
    }

    @Test
    public void digitalFaceDrawsTheValues() {
        DigitalWatchFaceService service = Robolectric.buildService(DigitalWatchFaceService.class).create().get();
        Canvas canvas = draw(service);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            texts.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        assertTrue(texts.toString(), texts.contains(new SimpleDateFormat("mm").format(new Date())));
        assertTrue(service.activeInsulinText.toString().endsWith("1.5 U"));
        // the glucose detail is drawn last through the glucose layout
        assertEquals("08:10", service.glucoseText.toString());
    }
}
