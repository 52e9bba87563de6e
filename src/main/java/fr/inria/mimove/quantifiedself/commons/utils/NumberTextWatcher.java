package fr.inria.mimove.quantifiedself.commons.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter for decimal numbers with at most maxInt digits before the point and maxFrac
 * after it. A leading minus sign is allowed; with (2, 1), "-12.5" is accepted and "123" or
 * "1.25" are refused.
 */
public class NumberTextWatcher implements InputFilter {

    private final String pattern;

    public NumberTextWatcher(int maxInt, int maxFrac) {
        // With maxFrac 0 no decimal point is allowed at all.
        String fraction = maxFrac > 0 ? "(\\.[0-9]{0," + maxFrac + "})?" : "";
        // Every part may be empty, so "", "-" and "-." are accepted while the user types or clears
        // the field.
        this.pattern = "-?[0-9]{0," + maxInt + "}" + fraction;
    }

    /**
     * Checks the text as it would be after the edit; returns null to accept the edit and "" to
     * refuse it.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The full text as it would read after the edit, not just the inserted part.
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // matches() needs the whole string to fit the pattern.
        if (result.matches(pattern)) {
            return null;
        }
        return "";
    }
}
