package app.ui2;

import java.util.regex.Pattern;

/**
 * The rule a new password must meet (string passwordPattern): at least 8 characters, with at
 * least one letter and one digit.
 */
public final class PasswordPatterns {
    public static final Pattern pattern = Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d).{8,}$");

    private PasswordPatterns() {
    }
}
