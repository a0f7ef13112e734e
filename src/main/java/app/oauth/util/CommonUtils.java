package app.oauth.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;

import app.chart.HttpStatusException;
import app.ui2.DialogClickHandler;
import app.ui2.ItemPickListener;
import app.ui2.ListEntry;
import app.ui2.OptionsAdapter;
import blur.BlurParams;
import com.garrotix.activities.BaseActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kotlin.ResultKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the sync clients, food searches and screens: plain HTTP requests, the BEDCA
 * query, a single-choice options dialog, bitmap blurring and Location field-mask access.
 */
public final class CommonUtils {

    /** The BEDCA food database query endpoint; the system property "bedca.url" overrides it. */
    public static final String BEDCA_URL = "https://www.bedca.net/bdpub/procquery.php";

    private CommonUtils() {
    }

    /**
     * Sends one request and returns the body as text. headers and cookies may be null; with
     * useCookies the cookies stored for the URL are sent and the ones the server sets are kept.
     * A status other than 2xx throws {@link HttpStatusException}; network errors throw
     * UncheckedIOException.
     */
    public static String requestString(String url, String method, Map<String, String> headers, CookieManager cookies,
            String body, boolean useCookies, String contentType) {
        try {
            URI uri = URI.create(url);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (contentType != null) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            if (useCookies && cookies != null) {
                List<HttpCookie> stored = cookies.getCookieStore().get(uri);
                if (!stored.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (HttpCookie cookie : stored) {
                        if (sb.length() > 0) {
                            sb.append("; ");
                        }
                        sb.append(cookie.getName()).append('=').append(cookie.getValue());
                    }
                    conn.setRequestProperty("Cookie", sb.toString());
                }
            }
            if (body != null && !body.isEmpty() && !"GET".equals(method)) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status;
            String text;
            try {
                status = conn.getResponseCode();
                if (useCookies && cookies != null) {
                    cookies.put(uri, conn.getHeaderFields());
                }
                try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                    text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
                }
            } finally {
                conn.disconnect();
            }
            if (status < 200 || status >= 300) {
                throw new HttpStatusException(status, text);
            }
            return text;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** {@link #requestString} with the body read as a JSON object. */
    public static JSONObject requestJsonObject(String url, String method, Map<String, String> headers,
            CookieManager cookies, String body, boolean useCookies, String contentType) throws JSONException {
        return new JSONObject(requestString(url, method, headers, cookies, body, useCookies, contentType));
    }

    /** GETs a JSON object. */
    public static JSONObject getJson(String url, Map<String, String> headers, CookieManager cookies) throws JSONException {
        return requestJsonObject(url, "GET", headers, cookies, null, cookies != null, null);
    }

    /** GETs a JSON array. */
    public static JSONArray getJsonArray(String url, Map<String, String> headers) throws JSONException {
        return new JSONArray(requestString(url, "GET", headers, null, null, false, null));
    }

    /** The text of a web page. */
    public static String fetchUrlText(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        try (InputStream in = conn.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    /** POSTs a BEDCA XML food query and returns the XML answer. */
    public static InputStream openBedcaStream(String query) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("bedca.url", BEDCA_URL)).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(query.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            return new ByteArrayInputStream(readAll(in));
        } finally {
            conn.disconnect();
        }
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * The value of name in a "&name=value&..." text, up to the next '&'; null when absent.
     */
    public static String getQueryParam(String text, String name) {
        String key = "&" + name + "=";
        int start = text.indexOf(key);
        if (start < 0) {
            return null;
        }
        start += key.length();
        int end = text.indexOf('&', start);
        return end < 0 ? text.substring(start) : text.substring(start, end);
    }

    /** The failed Kotlin Result holding the exception, for resumeWith. */
    public static Object wrapException(Throwable throwable) {
        return ResultKt.createFailure(throwable);
    }

    /**
     * Shows a dialog with a title, an icon and one row per entry; a tap hands the entry to the
     * listener.
     */
    public static void showSingleChoiceDialog(BaseActivity activity, String title, int iconRes, ListEntry[] entries,
            ItemPickListener listener) {
        OptionsAdapter adapter = new OptionsAdapter(activity, new ArrayList<>(Arrays.asList(entries)));
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setIcon(iconRes)
                .setAdapter(adapter, new DialogClickHandler(1, listener, entries))
                .show();
    }

    /**
     * The image scaled down by params.sampling, box-blurred with params.radius and scaled to
     * params.width x params.height. The image itself is left as it is.
     */
    public static Bitmap blurScaled(Context context, Bitmap image, BlurParams params) {
        int sampling = Math.max(1, params.sampling);
        int w = Math.max(1, params.width / sampling);
        int h = Math.max(1, params.height / sampling);
        Bitmap small = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(small);
        canvas.scale(1f / sampling, 1f / sampling);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(image, 0, 0, paint);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        boxBlur(pixels, w, h, params.radius, true);
        boxBlur(pixels, w, h, params.radius, false);
        small.setPixels(pixels, 0, w, 0, 0, w, h);
        Bitmap result = Bitmap.createScaledBitmap(small, Math.max(1, params.width), Math.max(1, params.height), true);
        if (result != small) {
            small.recycle();
        }
        return result;
    }

    /** One pass of a box blur over rows (horizontal) or columns, each channel averaged. */
    private static void boxBlur(int[] pixels, int w, int h, int radius, boolean horizontal) {
        if (radius < 1) {
            return;
        }
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                line[i] = pixels[horizontal ? l * w + i : i * w + l];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = line[k];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                pixels[horizontal ? l * w + i : i * w + l] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    /** Location's private field holding the has-value bits. */
    public static Field getFieldsMaskField() throws NoSuchFieldException {
        Field field = Location.class.getDeclaredField("mFieldsMask");
        field.setAccessible(true);
        return field;
    }

    /** The fields-mask bit of the bearing accuracy. */
    public static int getBearingAccuracyMask() throws NoSuchFieldException, IllegalAccessException {
        return getLocationMask("HAS_BEARING_ACCURACY_MASK");
    }

    /** The fields-mask bit of the speed accuracy. */
    public static int getSpeedAccuracyMask() throws NoSuchFieldException, IllegalAccessException {
        return getLocationMask("HAS_SPEED_ACCURACY_MASK");
    }

    /** The fields-mask bit of the vertical accuracy. */
    public static int getVerticalAccuracyMask() throws NoSuchFieldException, IllegalAccessException {
        return getLocationMask("HAS_VERTICAL_ACCURACY_MASK");
    }

    private static int getLocationMask(String name) throws NoSuchFieldException, IllegalAccessException {
        Field field = Location.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(null);
    }
}
