package util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;

/** Account and password checks, and text with a highlighted value. */
public class InputValidator {

    /** An account is an e-mail address. */
    public static boolean isValidAccount(String account) {
        return account != null && Patterns.EMAIL_ADDRESS.matcher(account).matches();
    }

    /** At least 6 characters. */
    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 6;
    }

    public static boolean isLengthValid(String text, int minLength) {
        return text != null && text.length() >= minLength;
    }

    /**
     * text with placeholder replaced by value, the value shown in color at sizeSp.
     * Without the placeholder the text is returned unchanged.
     */
    public static CharSequence highlight(String placeholder, String value, String text, int color, int sizeSp) {
        int start = text.indexOf(placeholder);
        if (start < 0 || value == null) {
            return text;
        }
        SpannableString result = new SpannableString(text.replace(placeholder, value));
        int end = start + value.length();
        result.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(new AbsoluteSizeSpan(sizeSp, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    public static CharSequence highlightPlaceholder(String placeholder, String value, String text, int color, int sizeSp) {
        return highlight(placeholder, value, text, color, sizeSp);
    }
}
