/*
 * Renders byte data as text for debugging. hexDump lays a buffer out in 16-byte lines, each with
 * an offset column, hex bytes and a printable-character column. intToHex and bytesToHex supply the
 * fixed-width hex strings it uses. logTimestamps walks both record lists of a reading and formats
 * each timestamp with the user's date and time patterns.
 */
package app.debug;

import cgm.CgmReading;
import app.cgm.TimestampedRecord;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.insulin.PreferenceHelper;

public abstract class HexUtils {
    /**
     * Indexed by a nibble value from 0 to 15 to get its upper-case hex character.
     */
    public static final char[] HEX_DIGITS = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    /**
     * Reads buffer[0] through buffer[length-1], so a length past the buffer's end throws. A line's
     * character column is written only when the seventeenth byte arrives, which means the last
     * line, full or partial, is completed after the loop.
     */
    public static String hexDump(int length, byte[] buffer) {
        if (buffer == null) return "<null>";
        StringBuilder sb = new StringBuilder();
        sb.append("\n0x").append(intToHex(0));
        int count = 0;
        int start = 0;
        byte[] tempBytes = new byte[16];

        for(int i=0; i<length; i++) {
            if(count==16){
                sb.append(" ");
                for(int j=0;j<16;j++) {
                    // Only bytes 33 to 125 appear as characters; space, control bytes, 126, 127
                    // and negative bytes show as dots.
                    if(tempBytes[j]>32 && tempBytes[j]<126) {
                        sb.append(new String(tempBytes, j, 1));
                    } else {
                        sb.append(".");
                    }
                }
                // start+i is the index of the next byte, so the second line opens with 0x00000010.
                sb.append("\n0x").append(intToHex(start+i));
                count=0;
            }
            byte b = buffer[start+i];
            tempBytes[count]=b;
            sb.append(" ");
            // On a negative byte, >>> sign-extends it first, and the mask keeps only the high
            // nibble: 0xAB gives A, then B.
            sb.append(HEX_DIGITS[(b >>> 4) & 0x0F]);
            sb.append(HEX_DIGITS[b & 0x0F]);
            count++;
        }

        if(count>0 || length<=0){
            // Each missing byte would have taken three characters, plus one separator. Five
            // leftover bytes give (16-5)*3+1 = 34 spaces. Length 0 gives 49 spaces after the lone
            // offset, and a full last line gives 1.
            int empty = ((16-count)*3)+1;
            for(int i=0; i<empty;i++){
                sb.append(" ");
            }

            for(int i=0;i<count;i++) {
                if(tempBytes[i]>32 && tempBytes[i]<126) {
                    sb.append(new String(tempBytes, i, 1));
                } else {
                    sb.append(".");
                }
            }
        }

        return sb.toString();
    }

    public static void logTimestamps(Context context, CgmReading cgmReading) {
        // Joins the date and time patterns with a colon into a single pattern.
        DateFormat sdf = new SimpleDateFormat(PreferenceHelper.getDateFormat() + ":" + PreferenceHelper.getTimeFormatPattern(context));
        for (TimestampedRecord record : cgmReading.secondaryRecords) {
            Date date=new Date(record.timestamp);
            String dateTimeString = sdf.format(date);
        }
        for (TimestampedRecord record : cgmReading.primaryRecords) {
            Date date=new Date(record.timestamp);
            String dateTimeString = sdf.format(date);
        }

    }

    /**
     * Splits the value into big-endian bytes, so the result is always eight digits: 255 gives
     * 000000FF and -1 gives FFFFFFFF.
     */
    public static String intToHex(int i) {
        byte[] buffer = new byte[4];
        buffer[3] = (byte)(i & 0xFF);
        buffer[2] = (byte)((i >> 8) & 0xFF);
        buffer[1] = (byte)((i >> 16) & 0xFF);
        buffer[0] = (byte)((i >> 24) & 0xFF);
        return bytesToHex(0, 4, buffer);
    }

    /**
     * Converts bytes[start] through bytes[start+length-1] at two characters per byte; a length of
     * 0 gives an empty string.
     */
    public static String bytesToHex(int start, int length, byte[] bytes) {
        char[] hexChars = new char[length * 2];
        int charIndex = 0;

        for (int i = start; i < start+length; i++) {
            byte b = bytes[i];
            hexChars[charIndex++] = HEX_DIGITS[(b >>> 4) & 0x0F];
            hexChars[charIndex++] = HEX_DIGITS[b & 0x0F];
        }

        return new String(hexChars);
    }
}
