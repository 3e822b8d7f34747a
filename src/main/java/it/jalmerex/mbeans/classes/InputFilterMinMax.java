package it.jalmerex.mbeans.classes;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets an edit through only when the text it leaves is an int between min and max, both
 * included.
 */
public class InputFilterMinMax implements InputFilter {

    private int min, max;

    public InputFilterMinMax(String min, String max) {
        // Bounds that are not ints throw NumberFormatException here, when the filter is built.
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    /**
     * Returning "" drops the new text. A deletion that empties the field still goes through,
     * since it puts nothing in anyway.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text the field would hold after the edit. Typing "5" at the end of "12" gives "125";
        // with max 100 the "5" is dropped.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        try {
            int input = Integer.parseInt(result);
            if (input >= min && input <= max)
                return null;
        } catch (NumberFormatException e) {
        }
        return "";
    }
}
