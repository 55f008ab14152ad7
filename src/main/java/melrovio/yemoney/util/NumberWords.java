package melrovio.yemoney.util;

import java.text.DecimalFormat;

public class NumberWords {
    private static final String[] tensWords = {"", " عشرة", " عشرين", " ثلاثين", " اربعين", " خمسين", " ستين", " سبعون", " ثمانون", " تسعين"};
    private static final String[] unitWords = {"", " واحد", " اثنين", " ثلاثة", " اربعة", " خمسة", " ستة", " سبعة", " ثمانية", " تسعة"
            , " عشرة", " احدى عشر", " اثنى عشر", " ثلاثة عشر", " اربعة عشر", " خمسة عشر", " ستة عشر", " سبعة عشر", " ثمانية عشر", " تسعة عشر"};

    /**
     * Expects 0..999 and returns "" for 0. Words carry a leading space. Example: 345 gives n1=45,
     * so the unit word for 5 joins the tens word for 4, and n100=3.
     */
    private static String threeDigitsToWords(int n) {
        int n1;
        int n10;
        int n100;
        String words;
        // unitWords has 20 entries, so 0..19 are read directly by index.
        if ((n1 = n % 100) < 20) {
            words = unitWords[n1]; // get unit words
            n100 = n / 100; // get number of hundreds
        } else { // if it's two-digit number
            words = unitWords[n % 10]; // get unit words
            n10 = n / 10; // get number of tens
            // get tens from Tens Words, units from Unit Words
            words = (!words.equals("") ? words + " و " + tensWords[n10 % 10] : words + tensWords[n10 % 10]);
            n100 = n10 / 10; // get number of hundreds
        }
        // One and two hundred have their own words; 3..9 put the unit word before the hundred
        // word.
        if (n100 == 0) // if there is no hundreds, return
            return words; // two-digit words
        else if (n100 == 1) // if number of hundreds = 1
            return (!words.equals("") ? " مائة و " + words : " مائة" + words); // return hundred words
        else if (n100 == 2) // if number of hundreds = 2
            return (!words.equals("") ? " مائتين و " + words : " مائتين" + words); // return two hundreds words
        else // if number of hundreds > 2
            return (!words.equals("") ? unitWords[n100] + " مائة و " + words : unitWords[n100] + " مائة" + words); // get hundreds words as unit words + hundred + two-digit words
    }

    /**
     * Valid for 0..999,999,999,999 (12 digits, four groups of three).
     */
    public static String toArabicWords(long n) {
        String billions, millions, thousands, digits, units;
        int n1, n2, n3, n4;
        // Every group gives "" for 0, so zero needs its own word.
        if (n == 0)
            return ("صفر");
        digits = Long.toString(n); // convert number to string
        // Pads to 12 digits so each group is a fixed slice. Example: 1234567 becomes
        // "000001234567", giving 0, 1, 234, 567.
        digits = new DecimalFormat("000000000000").format(n); // add zeros before
        // number
        n1 = Integer.parseInt(digits.substring(0, 3)); // first three digits
        n2 = Integer.parseInt(digits.substring(3, 6)); // second three digits
        n3 = Integer.parseInt(digits.substring(6, 9)); // third three digits
        n4 = Integer.parseInt(digits.substring(9, 12)); // fourth three digits
        // billions
        switch (n1) {
            case 0:
                billions = "";
                break;
            case 1:
                billions = threeDigitsToWords(n1) + " مليار ";
                break;
            default:
                billions = threeDigitsToWords(n1) + " مليار ";
                break;
        }
        // millions
        switch (n2) {
            case 0:
                millions = "";
                break;
            case 1:
                millions = threeDigitsToWords(n2) + " مليون ";
                break;
            default:
                millions = threeDigitsToWords(n2) + " مليون ";
                break;
        }
        // " و " is added only between two non-empty parts, so no leading or doubled conjunction
        // appears. Example: 1,000,005 joins millions and units and skips the empty thousands.
        String word = (!millions.equals("") && !billions.equals("")) ? billions + " و " + millions : billions + millions;
        // thousands
        switch (n3) {
            case 0:
                thousands = "";
                break;
            // One and two thousand use their own words without a count in front.
            case 1:
                thousands = "ألف ";
                break;
            case 2:
                thousands = "الفين ";
                break;
            default:
                thousands = threeDigitsToWords(n3) + " ألف ";
                break;
        }
        word = (!thousands.equals("") && !word.equals("")) ? word + " و " + thousands : word + thousands;
        units = threeDigitsToWords(n4);
        word = (!units.equals("") && !word.equals("")) ? word + " و " + units : word + units;
        return word;
    }

}
