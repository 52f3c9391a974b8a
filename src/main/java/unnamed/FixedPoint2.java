/*
 * Signed fixed-point arithmetic on plain ints with 12 fraction bits. The static block sets ONE to
 * 4096 and derives decimalDigits 4 and decimalScale 10000, which are used when converting to and
 * from decimal text. The conversions shift by the fraction width and handle negatives by working
 * on the magnitude. multiply and divide keep the scale across the operation.
 */
package unnamed;

public abstract class FixedPoint2 {
    private static int shift = 0;
    private static int fracMask = 0;
    private static int decimalDigits;
    private static int decimalScale;
    public static int ONE;
    private static int reserved;
    private static final int[] seedA = { 16342350, 356589659};
    private static int[] seedAShifted;
    private static final int[] seedB = { -20110432, 79737141, 227756102, 1686557206};
    private static int[] seedBShifted;
    private static final int[] seedC = { 1431655765, 858993459, 613566760, 477218077, 390489238, 328862160, 317788895};
    private static int[] seedCShifted;
    private static final int[] seedD = { 357913941, -5965232, 142029, -3550, 88};

    private static int[] seedDShifted;

    /**
     * Negatives are shifted as magnitudes, so -3 becomes -12288, the exact negation of 3 << 12.
     */
    public static int toFixed(int value) {
        if (value < 0) {
            return -(-value << shift);
        } else {
            return value << shift;
        }
    }

    /**
     * Parses an optional leading minus, whole digits and up to four fractional digits; extra
     * fractional digits are cut off and shorter ones are padded to four. Example: "1.5" gives
     * fraction 5, padded to 5000, then 4096 + (5000 << 12) / 10000 = 6144. The forms ".5" and "2."
     * are accepted; an empty string fails at charAt(0).
     */
    public static int parseFixed(String text) {
        String str = null;
        int sign = 0;
        int fraction = 0;
        if (text.charAt(0) == '-') {
            sign = 1;
            text = text.substring(1);
        }
        int whole;

        int dotIdx = text.indexOf('.');
        if (dotIdx < 0) {
            whole = Integer.parseInt(text);
        } else if (dotIdx == 0) {
            whole = 0;
            str = text.substring(1);
        } else if (dotIdx == text.length() - 1) {
            whole = Integer.parseInt(text.substring(0, dotIdx));
        } else {
            whole = Integer.parseInt(text.substring(0, dotIdx));
            str = text.substring(dotIdx + 1);
        }
        if (str != null) {
            if (str.length() > decimalDigits)
                str = str.substring(0, decimalDigits);
            if (str.length() > 0) {
                fraction = Integer.parseInt(str);
                for (int k = decimalDigits - str.length(); k > 0; k--) {
                    fraction *= 10;
                }
            }
        }
        int i = (whole << shift) + (fraction << shift) / decimalScale;
        if (sign != 0)
            i = -i;
        int j = i;
        return j;
    }

    /**
     * Rounds toward zero: -6144 (-1.5) gives -1, not -2.
     */
    public static int toInt(int value) {
        if (value < 0) {
            return -(-value >> shift);
        } else {
            return value >> shift;
        }
    }

    /**
     * Always prints four zero-padded fractional digits. Example: 6144 gives 1 and (2048 * 10000)
     * >> 12 = 5000, so "1.5000". When the integral part is zero the sign is emitted separately, so
     * -2048 prints "-0.5000".
     */
    public static String toDecimalString(int value) {
        int i = 0;
        if (value < 0) {
            i = 1;
            value = -value;
        }
        int integralPart = value >> shift;
        String str = String.valueOf((value & fracMask) * decimalScale >> shift);
        for (int j = decimalDigits - str.length(); j > 0; j--) {
            str = new StringBuffer("0").append(str).toString();
        }
        if ((i != 0) && (integralPart != 0))
            integralPart = -integralPart;
        String signStr = ((i != 0) && (integralPart == 0)) ? "-" : "";
        return new StringBuffer(signStr).append(String.valueOf(integralPart)).append(".").append(str.toString()).toString();
    }

    /**
     * Works on the magnitude. A positive value with a fraction has the fraction cleared and gains
     * ONE, while a negative one only has its fraction cleared. Example: 6144 (1.5) gives 8192
     * (2.0), and -6144 gives -4096 (-1.0).
     */
    public static int ceil(int value) {
        boolean negative = false;
        if (value < 0) {
            value = -value;
            negative = true;
        }
        if ((value & fracMask) == 0)
            if (negative) {
                return -value;
            } else {
                return value;
            }
        if (negative) {
            return -(value & (fracMask ^ 0xFFFFFFFF));
        } else {
            return (value & (fracMask ^ 0xFFFFFFFF)) + ONE;
        }
    }

    /**
     * The product is formed in a long, so the intermediate with 24 fraction bits cannot overflow;
     * only the shifted-back result is narrowed. Example: 6144 * 6144 >> 12 = 9216, that is 1.5 *
     * 1.5 = 2.25.
     */
    public static int multiply(int x, int y) {
        long l = (long) x * y;
        return (int)(l >> shift);
    }

    /**
     * Division by zero saturates to plus or minus 2147483647, following the dividend's sign.
     */
    public static int divide(int dividend, int divisor) {
        if (dividend == 0)
            return 0;
        if (divisor == 0) {
            if (dividend < 0)
                return -2147483647;
            return 2147483647;
        }
        boolean negDividend = false;
        boolean negDivisor = false;
        if (dividend < 0) {
            negDividend = true;
            dividend = -dividend;
        }
        if (divisor < 0) {
            negDivisor = true;
            divisor = -divisor;
        }
        int i = 0;
        int j = 0;
        // Normalizes for precision. i counts the left shifts until bit 30 of the dividend is set,
        // j strips the divisor's trailing zero bits, and k restores the fixed-point scale. Both
        // loops end because zero inputs returned earlier. Example: 6144 / 8192 gives i = 18, j =
        // 13, k = 12 - 31 = -19, and m = 1610612736 / 1 >> 19 = 3072, that is 1.5 / 2.0 = 0.75.
        while ((dividend & 1 << 30 - i) == 0) {
            i++;
        }
        while ((divisor & 1 << j) == 0) {
            j++;
        }
        int k = shift - (i + j);
        int m = (dividend << i) / (divisor >> j);
        if (k > 0) {
            m <<= k;
        }
        else {
            m >>= -k;
        }
        if (negDividend ^ negDivisor)
            m = -m;
        return m;
    }

    static {
        seedAShifted = new int[seedA.length];
        seedBShifted = new int[seedB.length];
        seedCShifted = new int[seedC.length];
        seedDShifted = new int[seedD.length];
        shift = 12;
        ONE = 1 << shift;
        reserved = 12867;
        for (int i = 0; i < seedA.length; i++) {
            seedAShifted[i] = seedA[i] >> 19;
        }
        for (int j = 0; j < seedB.length; j++) {
            seedBShifted[j] = seedB[j] >> 18;
        }
        for (int k = 0; k < seedC.length; k++) {
            seedCShifted[k] = seedC[k] >> 19;
        }
        for (int m = 0; m < seedD.length; m++) {
            seedDShifted[m] = seedD[m] >> 19;
        }
        fracMask = ONE - 1;
        decimalScale = 1;
        decimalDigits = 0;
        // Counts the decimal digits of ONE. 4096 becomes 409, 40, 4 and then 0 in four passes,
        // leaving decimalDigits at 4 and decimalScale at 10000.
        for (int n = ONE; n != 0; decimalDigits += 1) {
            n /= 10;
            decimalScale *= 10;
        }
    }
}
