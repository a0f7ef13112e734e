/*
 * Static helpers for the app, grouped around a few jobs: day boundaries and daylight-saving shifts
 * on Calendar and epoch milliseconds, lenient number parsing and locale-independent formatting,
 * small file and stream I/O, and a reminder list kept in default shared preferences. The reminder
 * methods share one format, in which each Reminder.serialize() result is joined by "|" under one
 * preference key. addReminder appends to that string, saveReminders and removeReminder rewrite it,
 * and scheduleSavedReminders parses it to schedule alarms. roundToStep depends on
 * formatWithPattern producing '.'-separated text that Float.valueOf can read. The escapeNonAscii
 * flag is shared state read by replaceTokens and toHtml.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import app.diary.list.Reminder;
import app.diary.list.ReminderAdapter;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import com.garrotix.activities.BaseActivity;

import app.util.StringUtils;
import text.StringBuilders;

import com.garrotix.receivers.RemindersBroadcastReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public abstract class AppUtils {

    /**
     * Computed once at class load by filterAllowedChars with no extra allowed set, so only ASCII
     * letters and digits that survive its skip rule remain.
     */
    public static final String encodedTag = filterAllowedChars("q #s %k6n $x $%^^ e3c &a f5f %z #q m3s +110w", null);
    public static boolean enabledFlag = false;
    /**
     * Read by replaceTokens and toHtml on every call; clearing it makes both leave non-ASCII
     * characters as they are.
     */
    public static boolean escapeNonAscii = true;
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Last millisecond of today (23:59:59.999) in the default time zone, taken from setEndOfDay on
     * a fresh Calendar.
     */
    public static long endOfDayMillis() {
        Calendar calendar = Calendar.getInstance();
        setEndOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the SIM's two-letter country code in lowercase, falling back to the network's code
     * except on phone type 2 (CDMA). Returns an empty string when neither code is exactly two
     * characters or the lookup throws.
     */
    public static String getSimCountry(BaseActivity activity) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService("phone");
            String networkCountryIso = telephonyManager.getSimCountryIso();
            if (networkCountryIso != null && networkCountryIso.length() == 2) {
                return networkCountryIso.toLowerCase(Locale.US);
            }
            if (telephonyManager.getPhoneType() != 2) {
                networkCountryIso = telephonyManager.getNetworkCountryIso();
                if (networkCountryIso != null && networkCountryIso.length() == 2) {
                    return networkCountryIso.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        return "";
    }

    /**
     * Formats as versionName, a space, then versionCode in parentheses; returns "-" when the
     * package lookup fails.
     */
    public static String getAppVersionWithCode(Context context) {
        String str = "-";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                str = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.getMessage();
        }
        return str;
    }

    /**
     * Same lookup as getAppVersionWithCode but returns only the name, with "-" on failure.
     */
    public static String getAppVersionName(Context context) {
        String str = "-";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                str = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.getMessage();
        }
        return str;
    }

    public static boolean isSdkAtLeast(int i) {
        return Build.VERSION.SDK_INT >= i;
    }

    public static boolean isAmazonKindle() {
        return Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"));
    }

    /**
     * Compares year, month and day-of-month as each calendar reports them, so two calendars in
     * different time zones can disagree about the same instant.
     */
    public static boolean isSameDay(Calendar calendar, Calendar other) {
        if (calendar.get(Calendar.YEAR) != other.get(Calendar.YEAR) || calendar.get(Calendar.MONTH) != other.get(Calendar.MONTH) || calendar.get(Calendar.DAY_OF_MONTH) != other.get(Calendar.DAY_OF_MONTH)) {
            return false;
        }
        return true;
    }

    public static float parseLocalizedFloat(String str) {
        // Null or empty text gives 0. Every comma becomes a dot and a leading dot gets a zero, so
        // ",5" turns into "0.5" and parses as 0.5.
        if (str != null && !str.isEmpty()) {
            str = str.replaceAll(",", ".");
            if (str.startsWith(".")) {
                str = "0" + str;
            }
            try {
                return Float.parseFloat(str);
            } catch (NumberFormatException e) {
                // map Arabic-Indic digits and decimal separator to ASCII
                char i;
                StringBuilder sb = new StringBuilder();
                for (int pos = 0; pos < str.length(); pos++) {
                    char charAt = str.charAt(pos);
                    // For example "١٫٥" maps to "1.5". If the mapped text still isn't a number,
                    // the NumberFormatException from this second parse reaches the caller.
                    switch (charAt) {
                        case '٠':
                            i = 48;
                            break;
                        case '١':
                            i = 49;
                            break;
                        case '٢':
                            i = 50;
                            break;
                        case '٣':
                            i = 51;
                            break;
                        case '٤':
                            i = 52;
                            break;
                        case '٥':
                            i = 53;
                            break;
                        case '٦':
                            i = 54;
                            break;
                        case '٧':
                            i = 55;
                            break;
                        case '٨':
                            i = 56;
                            break;
                        case '٩':
                            i = 57;
                            break;
                        case '٫':
                            i = 46;
                            break;
                        default:
                            i = charAt;
                            break;
                    }
                    sb.append(i);
                }
                return Float.parseFloat(sb.toString());
            }
        } else {
            return 0.0f;
        }
    }

    /**
     * Tries a plain integer parse first, then falls back to parseLocalizedFloat and truncates
     * toward zero: "12,7" gives 12.7 and then 12. Null or empty text gives 0.
     */
    public static int parseIntLenient(String str) {
        int parseIntLenient;
        if (str == null || str.isEmpty()) {
            parseIntLenient = 0;
        } else {
            try {
                parseIntLenient = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                parseIntLenient = (int) parseLocalizedFloat(str);
            }
        }
        return parseIntLenient;
    }

    /**
     * Returns part as a whole percentage of total. For example, (25, 200) gives round(25 / 2.0) =
     * 13. A zero total gives 0.
     */
    public static int percentage(float part, float total) {
        total /= 100.0f;
        return Math.round(total == 0.0f ? 0.0f : part / total);
    }

    /**
     * Returns the whole file, or null when the file is empty, can't be opened or a read fails; the
     * stack trace is printed in the failure cases.
     */
    public static byte[] readFileBytes(String path) {
        try {
            byte[] bArr = null;
            File file = new File(path);
            FileInputStream fileInputStream = new FileInputStream(path);
            int length = (int) file.length();
            if (length <= 0) {
                fileInputStream.close();
            } else {
                try {
                    bArr = new byte[length];
                    int offset = 0;
                    int read = 0;
                    // A single read may return fewer bytes than asked for, so this loops until the
                    // buffer is full or read reports end of stream with -1.
                    while (offset < length && read >= 0) {
                        read = fileInputStream.read(bArr, offset, length - offset);
                        offset += read;
                    }
                } finally {
                    fileInputStream.close();
                }
            }
            return bArr;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The buffer is sized from available() and filled by one read call; if available() throws, the
     * empty array is returned. The stream is closed in every case.
     */
    public static byte[] readRawResource(Context context, int i) {
        InputStream openRawResource = context.getResources().openRawResource(i);
        byte[] bArr = new byte[0];
        try {
            bArr = new byte[openRawResource.available()];
            openRawResource.read(bArr);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                openRawResource.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bArr;
    }

    /**
     * Removes only the first reminder whose requestId matches, then rewrites the stored list from
     * the remaining ones in order. With no match the preferences are left untouched.
     */
    public static void removeReminder(Context context, int requestId) {
        ArrayList loadAll = Reminder.loadAll(context);
        int index = 0;
        Reminder reminder = null;
        while (index < loadAll.size()) {
            Reminder candidate = (Reminder) loadAll.get(index);
            if (requestId == candidate.requestId) {
                reminder = candidate;
                break;
            }
            index++;
        }
        if (reminder != null) {
            loadAll.remove(reminder);
            StringBuilder stringBuilder = new StringBuilder();
            for (index = 0; index < loadAll.size(); index++) {
                Reminder remaining = (Reminder) loadAll.get(index);
                // The separator goes only between entries, so remaining entries A and B are stored
                // as "A|B" with no leading or trailing bar.
                String str = stringBuilder.length() > 0 ? "|" : "";
                stringBuilder.append(str).append(remaining.serialize());
            }
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            edit.putString("com.garrotix.REMINDERS", stringBuilder.toString());
            // commit writes synchronously, so the removal is saved before this method returns.
            edit.commit();
        }
    }

    /**
     * Steps are compared with exact float literals, so callers must pass exactly 1, 2, 0.1, 0.01,
     * 0.001, 0.5, 0.05, 0.005 or 0.025. Any other step returns amount unchanged.
     */
    public static float roundToStep(float amount, float step) {
        float scale = 1.0f;
        if (step == 1.0f) {
            return (float) Math.round(amount);
        }
        if (step == 2.0f) {
            // Truncates toward zero, then bumps an odd result up by one: 3.7 becomes 3 and then 4,
            // while 4.9 becomes 4.
            int i = (int) amount;
            return (float) (i % 2 != 0 ? i + 1 : i);
        }
        // The decimal steps round through DecimalFormat text and parse it back; for example 2.37
        // with "#.#" gives "2.4". formatWithPattern always writes '.', so Float.valueOf can read
        // the text.
        if (step == 0.1f) {
            return Float.valueOf(formatWithPattern("#.#", amount)).floatValue();
        }
        if (step == 0.01f) {
            return Float.valueOf(formatWithPattern("#.##", amount)).floatValue();
        }
        if (step == 0.001f) {
            return Float.valueOf(formatWithPattern("#.###", amount)).floatValue();
        }
        if (step != 0.5f && step != 0.05f && step != 0.005f) {
            if (step == 0.025f) {
                int round;
                if (step == 1.0f) {
                    round = Math.round(amount);
                } else {
                    if (step != 2.0f) {
                        float value = Float.valueOf(formatWithPattern("#.####", amount)).floatValue();
                        double whole = Math.floor(value);
                        // Rounds only the fractional part to the nearest multiple of 0.025 and
                        // adds the whole part back. For 1.337 the fraction is 0.337, and 0.337 /
                        // 0.025 + 0.5 = 13.98 floors to 13, giving about 1.325.
                        return (int) Math.floor((value - (float) whole) / step + 0.5f) * step + (float) whole;
                    }
                    round = (int) amount;
                    if (round % 2 != 0) {
                        round++;
                    }
                }
                amount = round;
            }
            return amount;
        }
        // half-steps: scale so the step becomes 0.5, round, then scale back
        if (step != 0.5f) {
            // 0.05 is scaled by 10 and 0.005 by 100 so each becomes a half step; 0.5 keeps scale
            // 1.
            scale = step == 0.05f ? 10 : 100;
        }
        float scaled = Float.valueOf(formatWithPattern(step == 0.005f ? "#.###" : "#.##", amount)).floatValue() * scale;
        double fraction = Math.abs(scaled - (float) Math.floor(scaled));
        // Quarter thresholds pick the nearest half. Below 0.25 rounds down to the whole, 0.25 up
        // to 0.75 rounds to .5, and 0.75 or more goes to the next whole. With step 0.05, 1.237
        // formats to 1.24 and scales to 12.4; its fraction 0.4 gives 12.5, and dividing by 10
        // returns 1.25.
        if (fraction < 0.5d) {
            float whole = (int) scaled;
            return (!(fraction < 0.25d) ? whole + 0.5f : whole) / scale;
        }
        int i = (int) scaled;
        float rounded;
        if (fraction < 0.75d) {
            rounded = i + 0.5f;
        } else {
            i++;
            rounded = i;
        }
        return rounded / scale;
    }

    /**
     * Creates or overwrites the file at path with data; any failure is printed and swallowed, so
     * callers can't tell whether the write happened.
     */
    public static void writeFile(String path, byte[] data) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(path);
            fileOutputStream.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the time fields in place and keeps the calendar's date and time zone;
     * getHistoryStartMillis and getTriggerStartTime build on it.
     */
    public static void setStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static void setEndOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

    /**
     * Reads the stored "|"-joined list and hands each reminder's serialized form to
     * RemindersBroadcastReceiver.scheduleAlarm; when parsing yields no reminders, nothing is
     * scheduled.
     */
    public static void scheduleSavedReminders(Context context) {
        ArrayList parseList = Reminder.parseList(PreferenceManager.getDefaultSharedPreferences(context).getString("com.garrotix.REMINDERS", ""));
        if (parseList.size() != 0) {
            new RemindersBroadcastReceiver();
            Iterator it = parseList.iterator();
            while (it.hasNext()) {
                RemindersBroadcastReceiver.scheduleAlarm(context, ((Reminder) it.next()).serialize());
            }
        }
    }

    /**
     * Appends to the stored text without parsing it into Reminder objects. An empty stored string
     * becomes just the new entry; otherwise "|" and the entry are added, so "A" becomes "A|B".
     */
    public static void addReminder(Context context, Reminder reminder) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String str = "";
        String string = defaultSharedPreferences.getString("com.garrotix.REMINDERS", str);
        StringBuilder fromString = StringBuilders.of(string);
        if (string.length() > 0) {
            str = "|";
        }
        String stringBuilder = fromString.append(str).append(reminder.serialize()).toString();
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putString("com.garrotix.REMINDERS", stringBuilder);
        edit.commit();
    }

    /**
     * Replaces the whole stored list with the adapter's items in adapter order; an empty adapter
     * stores an empty string.
     */
    public static void saveReminders(Context context, ReminderAdapter reminderAdapter) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < reminderAdapter.getCount(); i++) {
            Reminder reminder = reminderAdapter.getItem(i);
            String str = stringBuilder.length() > 0 ? "|" : "";
            stringBuilder.append(str).append(reminder.serialize());
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString("com.garrotix.REMINDERS", stringBuilder.toString());
        edit.commit();
    }

    /**
     * Cuts to one decimal by scaling by 10 and casting, which truncates toward zero: 3.79 gives 37
     * and then 3.7, and -3.79 gives -3.7.
     */
    public static float truncateOneDecimal(float f) {
        int pow = (int) Math.pow(10.0d, 1.0d);
        return ((float) ((int) (f * ((float) pow)))) / ((float) pow);
    }

    /**
     * Replaces only the first "__placeholder__" occurrence.
     */
    public static void replacePlaceholder(StringBuilder stringBuilder, String placeholder, String value) {
        replaceTokens(stringBuilder, placeholder, value, false);
    }

    /**
     * Wraps placeholder in double underscores, so placeholder "NAME" matches "__NAME__"; with
     * replaceAll false only the first match changes.
     */
    public static void replaceTokens(StringBuilder sb, String placeholder, String value, boolean replaceAll) {
        if (escapeNonAscii) {
            // Unlike toHtml, which escapes everything above 127, only characters above 255 trigger
            // escaping here, and once it is triggered, characters 128 to 255 still stay as they
            // are.
            boolean shouldEscape = false;
            for (int i = 0; i < value.length(); i++) {
                // Characters above 255 become decimal entities such as "&#1488;". Values without
                // such characters are inserted unchanged.
                if (value.charAt(i) > 255) {
                    shouldEscape = true;
                    break;
                }
            }
            
            if (shouldEscape) {
                StringBuilder escaped = new StringBuilder();
                for (int i = 0; i < value.length(); i++) {
                    char c = value.charAt(i);
                    if (c > 255) {
                        escaped.append("&#");
                        escaped.append((int) c);
                        escaped.append(";");
                    } else {
                        escaped.append(c);
                    }
                }
                value = escaped.toString();
            }
        }
        
        String pattern = StringUtils.concat("__", placeholder, "__");
        // Each pass searches again from the start of the builder, after the previous replacement
        // has shifted later text.
        for (int index = sb.indexOf(pattern); index != -1; index = sb.indexOf(pattern)) {
            sb.replace(index, pattern.length() + index, value);
            if (!replaceAll) {
                return;
            }
        }
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first. Masking with 255 makes byte -1
     * read as 255, giving "FF", and 0x3A gives "3A". A null array returns "<empty>".
     */
    public static String toHex(byte[] bArr) {
        if (bArr == null) {
            return "<empty>";
        }
        char[] cArr = new char[(bArr.length * 2)];
        for (int i = 0; i < bArr.length; i++) {
            int value = bArr[i] & 255;
            cArr[i * 2] = HEX_DIGITS[value >>> 4];
            cArr[(i * 2) + 1] = HEX_DIGITS[value & 15];
        }
        return new String(cArr);
    }

    /**
     * Deletes only the directory's direct entries and ignores each result, so a subdirectory that
     * still has contents is not removed. A missing path or a plain file does nothing.
     */
    public static void clearDirectory(String path) {
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            for (File delete : file.listFiles()) {
                delete.delete();
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or -1. Both streams are flushed or closed in
     * the finally block even when an exception escapes, so callers must not reuse them.
     */
    public static void copyStream(InputStream inputStream, FileOutputStream outputStream) throws IOException {
        byte[] bArr = new byte[1024];
        try {
            while (true) {
                int read = inputStream.read(bArr);
                if (read > 0) {
                    outputStream.write(bArr, 0, read);
                } else {
                    return;
                }
            }
        } finally {
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        }
    }

    // Keeps alphanumerics and allowed characters; any other character also drops the one after it
    public static String filterAllowedChars(final String s, final HashSet<Character> hashSet) {
        final StringBuilder sb = new StringBuilder();
        // b marks that the previous character was rejected, so the current one is dropped and the
        // flag reset; spaces are dropped without setting it. With a null set, "a#bc" keeps a,
        // rejects #, drops b, keeps c and returns "ac".
        boolean b = false;
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            if (!b && char1 != ' ') {
                b = (hashSet != null && hashSet.contains(char1));
                if ((char1 < '0' || char1 > '9') && (char1 < 'A' || char1 > 'Z') && (char1 < 'a' || char1 > 'z') && !b) {
                    b = true;
                }
                else {
                    b = false;
                    sb.append(char1);
                }
            }
            else {
                b = false;
            }
        }
        return sb.toString();
    }

    public static void logTimestamp(long timestamp) {
        DateFormat.format("yyyy-MM-dd kk:mm:ss", timestamp).toString();
    }

    public static float decodeFloat(String encoded) {
        if (encoded.isEmpty()) {
            return 0.0f;
        }
        // Flag 2 is Base64.NO_WRAP, matching the encoders. The bytes are read big-endian,
        // ByteBuffer's default, so text from encodeFloat round-trips. Non-empty input that decodes
        // to fewer than 4 bytes makes getFloat throw BufferUnderflowException.
        byte[] bytes = Base64.decode(encoded, 2);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return buffer.getFloat();
    }

    public static int decodeInt(String encoded) {
        if (encoded.isEmpty()) {
            return 0;
        }
        // Needs at least 4 decoded bytes; shorter input makes getInt throw
        // BufferUnderflowException.
        byte[] bytes = Base64.decode(encoded, 2);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return buffer.getInt();
    }

    public static long decodeLong(String encoded) {
        if (encoded.isEmpty()) {
            return 0L;
        }
        // Needs 8 decoded bytes and pairs with encodeLong, whose empty result for zero comes back
        // here as 0.
        byte[] bytes = Base64.decode(encoded, 2);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return buffer.getLong();
    }

    public static String encodeFloat(float value) {
        if (value == 0.0f) {
            return "";
        }
        // The buffer is 8 bytes but putFloat fills only the first 4, so the text carries 4
        // trailing zero bytes that decodeFloat never reads.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putFloat(value);
        return Base64.encodeToString(buffer.array(), 2);
    }

    public static String encodeInt(int value) {
        if (value == 0) {
            return "";
        }
        // 1 becomes bytes 00 00 00 01 and then "AAAAAQ=="; zero returns an empty string, which
        // decodeInt maps back to 0.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(value);
        return Base64.encodeToString(buffer.array(), 2);
    }

    public static String encodeLong(long value) {
        if (value == 0L) {
            return "";
        }
        // Writes 8 big-endian bytes as Base64 without line breaks; zero again maps to an empty
        // string.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(value);
        return Base64.encodeToString(buffer.array(), 2);
    }

    /**
     * Escapes characters above 127 as decimal entities when escapeNonAscii is set and turns each
     * newline into a line break tag, so "é\n" becomes "&#233;<br/>". Other characters, including
     * markup characters, are copied unchanged.
     */
    public static String toHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c > 127 && escapeNonAscii) {
                sb.append("&#");
                sb.append((int) c);
                sb.append(';');
            } else if (c == '\n') {
                sb.append("<br/>");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static int findStringIndex(Context context, int i, String str) {
        return findStringIndexInArray(context.getResources(), i, str);
    }

    /**
     * Returns the index of the first entry equal to str; a string not in the array also yields 0,
     * the same as a match at the first entry.
     */
    public static int findStringIndexInArray(Resources resources, int i, String str) {
        String[] stringArray = resources.getStringArray(i);
        int index = 0;
        while (index < stringArray.length) {
            if (!stringArray[index].equals(str)) {
                index++;
            } else {
                return index;
            }
        }
        return 0;
    }

    /**
     * Uses English symbols with '.' and '-' and no grouping, so output such as "1234.5" is always
     * readable by Float.valueOf whatever the device locale.
     */
    public static String formatWithPattern(String format, float value) {
        final DecimalFormatSymbols instance = new DecimalFormatSymbols(Locale.ENGLISH);
        instance.setDecimalSeparator('.');
        instance.setMinusSign('-');
        final DecimalFormat decimalFormat = new DecimalFormat(format, instance);
        decimalFormat.setGroupingUsed(false);
        decimalFormat.setNegativeSuffix("");
        decimalFormat.setPositiveSuffix("");
        decimalFormat.setPositivePrefix("");
        return decimalFormat.format(value);
    }

    public static String formatOneDecimal(float value) {
        return formatFloat(value, true, 1);
    }

    public static String formatFloat(float value, boolean stripTrailingZeroes, final int n) {
        final StringBuilder sb = new StringBuilder();
        // Formatter uses the default locale here, so the decimal separator may be a comma; n is
        // the count of decimals.
        new Formatter(sb).format(StringUtils.concat(n, "%.", "f"), value);
        if (!stripTrailingZeroes || n == 0) {
            return sb.toString();
        }
        // Walks back over trailing zeros. Index 0 is never examined, so "0.000" stops at the
        // separator and gives "0".
        int n2 = sb.length() - 1;
        char c = ' ';
        while (n2 > 0) {
            c = sb.charAt(n2);
            if (c != '0') {
                break;
            }
            --n2;
        }
        int substringEnd;
        // Stopping on a separator drops it too, so "3.00" gives "3". Otherwise the zeros go and
        // any comma becomes a dot, so "2,50" gives "2.5". Text from the first branch has no
        // separator left, so the result never contains a comma.
        if (c == '.' || c == ',') {
            substringEnd = n2 - 1;
            n2 = 1;
        }
        else {
            substringEnd = n2;
            n2 = 0;
        }
        final String substring = sb.substring(0, substringEnd + 1);
        if (n2 == 0) {
            return substring.replaceAll(",", ".");
        }
        return substring;
    }

    public static String formatNumber(float value) {
        return formatTrimmed(value, 1);
    }

    /**
     * Whole values skip decimals by going through formatIntPadded with a minimum of one digit, so
     * 4.0 gives "4". Other values are formatted with trailing zeros stripped, and a trailing ".0"
     * is cut.
     */
    public static String formatTrimmed(float value, int decimals) {
        if ((double) value == Math.floor(value)) {
            return formatIntPadded((int)value, 1);
        }
        String formatted = formatFloat(value, true, decimals);
        return formatted.endsWith(".0") ? StringUtils.trimEnd(2, 0, formatted) : formatted;
    }

    /**
     * When isGlucoseUnitMgDl() is true, converts the original value rather than the truncated one
     * and shows it as an integer by casting, which truncates. Otherwise shows the truncated value
     * with at most one decimal.
     */
    public static String formatDisplayValue(float value) {
        float truncated = truncateOneDecimal(value);
        if (PreferenceHelper.isGlucoseUnitMgDl()) {
            truncated = StatsEngine.toMgDl(value);
        }
        return PreferenceHelper.isGlucoseUnitMgDl() ? "" + (int) truncated : formatFloat(truncated, true, 1);
    }

    public static String formatWithUnit(float value, int decimals) {
        String formatted = formatFloat(value, true, decimals);
        // Parses the formatted text back so the unit label follows the number as displayed;
        // formatFloat returns either '.' or no separator, so parseFloat accepts it.
        return StringBuilders.of(formatted, " ").append(PreferenceHelper.getUnitLabelForCount(Float.parseFloat(formatted))).toString();
    }

    /**
     * decimals is the minimum count of integer digits from 1 to 4, so 7 with 3 gives "007". Any
     * other count uses "#00.###", which shows at least two digits. DecimalFormat takes its symbols
     * from the default locale.
     */
    public static String formatIntPadded(int value, int decimals) {
        String pattern;
        if (decimals == 1) {
            pattern = "#0";
        } else if (decimals == 2) {
            pattern = "#00";
        } else if (decimals == 3) {
            pattern = "#000";
        } else if (decimals == 4) {
            pattern = "#0000";
        } else {
            pattern = "#00.###";
        }
        DecimalFormat formatter = new DecimalFormat(pattern);
        formatter.setDecimalSeparatorAlwaysShown(false);
        return formatter.format(value);
    }

    /**
     * Compares the default time zone's daylight-saving state at date and at timestamp. Returns
     * minus one hour when date is in daylight time and timestamp isn't, plus one hour for the
     * reverse, and 0 when both agree.
     */
    public static long getDstShiftMillis(long timestamp, long date) {
        TimeZone timeZone = TimeZone.getDefault();
        boolean entryInDst = timeZone.inDaylightTime(new Date(date));
        boolean exitInDst = timeZone.inDaylightTime(new Date(timestamp));

        if (entryInDst && !exitInDst) {
            return (long) (-(60 * 60 * 1000));
        }
        if (!entryInDst && exitInDst) {
            return (long) (60 * 60 * 1000);
        }
        return 0;
    }

    /**
     * Maps selection positions 0 to 5 to 7, 14, 30, 90, 365 and 730 days; any other index gives 0.
     */
    public static int intervalDays(int selectedIndex) {
        if (selectedIndex == 0) {
            return 7;
        }
        if (selectedIndex == 1) {
            return 14;
        }
        if (selectedIndex == 2) {
            return 30;
        }
        if (selectedIndex == 3) {
            return 90;
        }
        if (selectedIndex == 4) {
            return 365;
        }
        return selectedIndex == 5 ? 730 : 0;
    }

    public static long adjustForDstNow(long timestamp) {
        return adjustForDst(timestamp, System.currentTimeMillis());
    }

    public static long adjustForDst(long timestamp, long date) {
        long shift = getDstShiftMillis(timestamp, date);
        // Subtracts the shift when date is at or before timestamp and adds it otherwise. With date
        // in daylight time and a later timestamp outside it, the shift is -3600000 and the result
        // is timestamp plus one hour.
        return timestamp + (date <= timestamp ? -shift : shift);
    }

    /**
     * Start of the day nine weeks (63 days) ago: the oldest time the "last 9 weeks" statistics
     * include.
     */
    public static long getHistoryStartMillis() {
        Calendar calendar = Calendar.getInstance();
        // Subtracting days through DAY_OF_YEAR lets Calendar roll back across month and year ends
        // before the time is cleared.
        calendar.add(Calendar.DAY_OF_YEAR, -63);
        setStartOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    /**
     * First time of the daily usage-reminder alarm: today at 20:00, or tomorrow at 20:00 when
     * that has passed.
     */
    public static long getTriggerStartTime() {
        Calendar calendar = Calendar.getInstance();
        setStartOfDay(calendar);
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        // setStartOfDay clears minutes and seconds first, so this is exactly 20:00:00.000; because
        // of <=, a call made at that very millisecond moves to tomorrow.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar.getTimeInMillis();
    }
}
