/*
 * Builds the standard Base64 alphabet (A–Z, a–z, 0–9, '+', '/') and maps six-bit values to its
 * characters.
 */
package app.chart;

public abstract class Base642 {

    public static final char[] ALPHABET = buildAlphabet();

    static {
        buildAlphabet();
    }

    public static char sixBitToChar(int index) {
        // The 0x3F mask keeps the low six bits, so 65 gives 'B' and -1 gives '/'.
        return ALPHABET[index & 0x3F];
    }

    public static char[] buildAlphabet() {
        char[] alphabet = new char[64];
        for (int i = 0; i < 26; ++i) alphabet[i] = (char) ('A' + i);
        for (int i = 26; i < 52; ++i) alphabet[i] = (char) ('a' + (i - 26));
        for (int i = 52; i < 62; ++i) alphabet[i] = (char) ('0' + (i - 52));
        alphabet[62] = '+';
        alphabet[63] = '/';
        return alphabet;
    }
}
