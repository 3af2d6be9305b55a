package com.belnenex.nsa.util;

/**
 * Spells a whole number in lower-case English words separated by single spaces, the form the
 * speech grammar expects. For example, 1205 gives "one thousand two hundred five" and -3 gives
 * "minus three". No "and" and no hyphens are used.
 */
public class EnglishNumberToWords {

    private static final String[] UNITS = {"zero", "one", "two", "three", "four", "five", "six",
            "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen",
            "sixteen", "seventeen", "eighteen", "nineteen"};

    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty",
            "seventy", "eighty", "ninety"};

    private static final String[] SCALES = {"", "thousand", "million", "billion", "trillion",
            "quadrillion", "quintillion"};

    public static String convert(long number) {
        if (number == 0) {
            return UNITS[0];
        }
        if (number < 0) {
            return "minus " + convertPositive(-number);
        }
        return convertPositive(number);
    }

    private static String convertPositive(long number) {
        StringBuilder words = new StringBuilder();
        int scale = 0;
        // Groups of three digits are spelled from the lowest group up and prepended. Unsigned
        // arithmetic keeps the magnitude of Long.MIN_VALUE right.
        while (number != 0) {
            int group = (int) Long.remainderUnsigned(number, 1000);
            if (group != 0) {
                String groupWords = convertBelowThousand(group);
                if (!SCALES[scale].isEmpty()) {
                    groupWords += " " + SCALES[scale];
                }
                words.insert(0, words.length() > 0 ? groupWords + " " : groupWords);
            }
            number = Long.divideUnsigned(number, 1000);
            scale++;
        }
        return words.toString();
    }

    private static String convertBelowThousand(int number) {
        StringBuilder words = new StringBuilder();
        if (number >= 100) {
            words.append(UNITS[number / 100]).append(" hundred");
            number %= 100;
        }
        if (number >= 20) {
            if (words.length() > 0) words.append(' ');
            words.append(TENS[number / 10]);
            number %= 10;
        }
        if (number > 0) {
            if (words.length() > 0) words.append(' ');
            words.append(UNITS[number]);
        }
        return words.toString();
    }
}
