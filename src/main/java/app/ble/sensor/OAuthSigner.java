package app.ble.sensor;

import android.util.Base64;

import app.billing.tasks.ActionDialogHandler;
import app.billing.tasks.WorkGenerationalId;

import androidx.work.impl.model.WorkSpec;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a FatSecret REST request the OAuth 1.0 way (HMAC-SHA1, sent by POST). The result goes into
 * the request holder: host the URL without query, text the sorted parameter string, extra the
 * signature, which the caller appends URL-encoded as oauth_signature.
 */
public final class OAuthSigner {

    private static final SecureRandom random = new SecureRandom();

    public static void sign(URL url, String consumerKey, String consumerSecret, String token, String tokenSecret,
                            ActionDialogHandler request) throws Exception {
        List<String> params = new ArrayList<>();
        if (url.getQuery() != null) {
            for (String pair : url.getQuery().split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.add(encode(key) + "=" + encode(value));
            }
        }
        params.add("oauth_consumer_key=" + encode(consumerKey));
        params.add("oauth_nonce=" + Long.toHexString(random.nextLong() & Long.MAX_VALUE));
        params.add("oauth_signature_method=HMAC-SHA1");
        params.add("oauth_timestamp=" + System.currentTimeMillis() / 1000L);
        params.add("oauth_version=1.0");
        if (token != null) {
            params.add("oauth_token=" + encode(token));
        }
        Collections.sort(params);

        StringBuilder paramString = new StringBuilder();
        for (String param : params) {
            if (paramString.length() > 0) paramString.append('&');
            paramString.append(param);
        }
        String baseUrl = url.getProtocol() + "://" + url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : "") + url.getPath();
        String baseString = "POST&" + encode(baseUrl) + "&" + encode(paramString.toString());
        String key = encode(consumerSecret) + "&" + (tokenSecret != null ? encode(tokenSecret) : "");

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        String signature = Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP);

        request.host = baseUrl;
        request.text = paramString.toString();
        request.extra = signature;
    }

    /**
     * RFC 3986 percent-encoding, as OAuth requires.
     */
    static String encode(String value) throws UnsupportedEncodingException {
        if (value == null) return "";
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /*
        Meter protocol state of the glucose meter read through SensorManager. It is shared by the
        manager, which sends the commands, and DeviceDataCallback, which parses the replies under
        this class's lock.
     */

    /** A full import was asked for: every stored record is requested. */
    public static boolean fullSyncRequested = false;
    /** Only records newer than the last one read are requested. */
    public static boolean syncRequested = false;
    public static boolean busy = false;
    public static boolean initialized = false;

    /** Milliseconds to add to a meter time to get the phone time; null until the clock is read. */
    public static Long meterTimeOffset = null;
    public static int meterCounter = 0;
    public static int recordCount = 0;
    /** Index of the record asked for by the command sent last, 0 when none. */
    public static int requestedRecord = 0;
    public static int lastRecordId = 0;
    /** Last reading, mmol/L. */
    public static double lastGlucose = 0;

    public static void setLastGlucose(double mmol) {
        lastGlucose = mmol;
    }

    /**
     * CRC-16/CCITT (initial value 0xFFFF) of the packet, little-endian. With excludeTail the two
     * trailing checksum bytes of a received packet are left out.
     */
    public static byte[] computeChecksum(byte[] packet, boolean excludeTail) {
        int length = excludeTail ? packet.length - 2 : packet.length;
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (packet[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return new byte[] { (byte) (crc & 0xFF), (byte) (crc >> 8) };
    }

    /**
     * Frames a command: start byte, flags, length (packet length minus one), two reserved bytes,
     * the payload, an end byte and the checksum.
     */
    public static byte[] trivialCommand(byte[] payload) {
        byte[] packet = new byte[payload.length + 8];
        packet[0] = 1;
        packet[1] = 2;
        packet[2] = (byte) (packet.length - 1);
        packet[3] = 0;
        packet[4] = 4;
        System.arraycopy(payload, 0, packet, 5, payload.length);
        packet[packet.length - 3] = 3;
        byte[] checksum = computeChecksum(packet, true);
        packet[packet.length - 2] = checksum[0];
        packet[packet.length - 1] = checksum[1];
        return packet;
    }

    /**
     * Queues a request for each record to read once the record count is known: all of them for a
     * full import, those after lastRecordId for a sync, else only the newest.
     */
    public static void requestRecords(SensorManager manager) {
        int first = fullSyncRequested ? 1 : syncRequested ? lastRecordId + 1 : recordCount;
        for (int index = Math.max(first, 1); index <= recordCount; index++) {
            SensorCommand command = new SensorCommand(trivialCommand(new byte[] { 0x31, 0x02, (byte) (index & 0xFF), (byte) (index >> 8) }), true);
            command.recordIndex = index;
            manager.commandQueue.add(command);
        }
        fullSyncRequested = false;
        syncRequested = false;
    }

    /**
     * The key of one generation of a work spec; WorkManager 2.7 keeps no generation, so it is 0.
     */
    public static WorkGenerationalId generationalId(WorkSpec spec) {
        return new WorkGenerationalId(spec.id, 0);
    }
}
