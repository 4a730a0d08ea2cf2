/*
 * An Android input filter that accepts an edit only if the whole resulting field text still parses
 * as an int.
 */
package jp.co.talvetra.core;

import android.text.InputFilter;
import android.text.Spanned;

/** 整数値だけを受け付けるフィルター */
public final class IntegerInputFilter implements InputFilter {

    @Override
    public final CharSequence filter(final CharSequence source, final int start,
                                     final int end, final Spanned dest,
                                     final int dstart, final int dend) {
        CharSequence filteredChar = source;
        final String origStr = dest.toString();
        // Builds the text the field would hold after the edit: for dest "12" with "3" inserted at
        // position 1, the text is "132".
        final String text = new StringBuilder(
                origStr.substring(0, dstart)).append(source)
                .append(origStr.substring(dend)).toString();
        try {
            Integer.parseInt(text);
        } catch (Exception e) {
            // Returning "" drops the new characters; empty text, a lone "-" or a value beyond int
            // range all fail parsing.
            filteredChar = "";
        }
        return filteredChar;
    }

}
