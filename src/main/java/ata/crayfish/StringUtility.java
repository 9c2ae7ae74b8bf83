/*
 * Formats counts as short US-style strings, optionally abbreviated with k, M, B, T, Q or P. The
 * long version picks the number of fraction digits from the size of the scaled value, and the
 * double version caps fraction digits by both a decimal limit and a significant-digit budget. The
 * two short overloads forward with fixed defaults.
 */
package ata.crayfish;

import java.text.NumberFormat;
import java.util.Locale;

public class StringUtility {

    public static String formatDecimal(long value, boolean abbreviate, boolean decimal) {
        double lValue = value;
        String symbol = "";
        // Thousands are abbreviated only when decimal is true; without it, values below one
        // million print in full, e.g. 5000 stays "5,000".
        if (abbreviate && (value >= 1000 && (value >= 1000000 || decimal))) {
            if (value < 1000000 && decimal) {
                lValue /= 1000.0;
                symbol = "k";
            } else if (value < 1000000000) {
                lValue /= 1000000.0;
                symbol = "M";
            } else if (value < 1000000000000L) {
                lValue /= 1000000000.0;
                symbol = "B";
            } else if (value < 1000000000000000L) {
                lValue /= 1000000000000.0;
                symbol = "T";
            } else if (value < 1000000000000000000L) {
                lValue /= 1000000000000000.0;
                symbol = "Q";
            } else {
                lValue /= 1000000000000000000.0;
                symbol = "P";
            }
        }

        NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);

        // Fewer fraction digits as the scaled value grows, e.g. 1,234,567 → 1.234567 → "1.23M" and
        // 45,600 with decimal → 45.6 → "45.6k".
        if (lValue < 10) {
            format.setMaximumFractionDigits(2);
        } else if (lValue < 100) {
            format.setMaximumFractionDigits(1);
        }

        return format.format(lValue) + symbol;
    }

    public static String formatDecimal(double lValue, boolean abbreviate, int maximumSignificantDigits, int decimals) {
        double value = lValue;
        String symbol = "";
        // Turn off abbreviation for values less than 1,000
        if (!abbreviate || value < 1000) {
            /*
             * Do nothing
             */
        } else if (value < 1000000) {
            lValue /= 1000.0;
            symbol = "k";
        } else if (value < 1000000000) {
            lValue /= 1000000.0;
            symbol = "M";
        } else if (value < 1000000000000L) {
            lValue /= 1000000000.0;
            symbol = "B";
        } else if (value < 1000000000000000L) {
            lValue /= 1e12;
            symbol = "T";
        } else if (value < 1000000000000000000L) {
            lValue /= 1e15;
            symbol = "Q";
        } else {
            lValue /= 1e18;
            symbol = "P";
        }

        // Counts the digits left of the point, e.g. 12,345 → 12.345 → 2 digits; with 3 significant
        // digits and 2 decimals, min(2, 1) gives "12.3k".
        int majorDigits = (int) Math.log10(lValue) + 1;
        maximumSignificantDigits -= majorDigits;

        NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);
        format.setMaximumFractionDigits(Math.min(decimals, maximumSignificantDigits));
        return format.format(lValue) + symbol;
    }

    public static String formatDecimal(long lValue, boolean abbreviate) {
        return formatDecimal(lValue, abbreviate, false);
    }

    /**
     * Fixes the significant-digit budget at 3 and passes its third argument on as the decimal
     * limit.
     */
    public static String formatDecimal(double lValue, boolean abbreviate, int maximumSignificantDigits) {
        return formatDecimal(lValue, abbreviate, 3, maximumSignificantDigits);
    }
}
