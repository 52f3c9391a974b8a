/*
 * Signed fixed-point arithmetic on plain ints with 12 fractional bits, so 4096 represents 1.0. The
 * static initializer sets shiftBits, ONE and the mask before any method runs, and it derives how
 * many decimal digits parse and format use for the fractional part. fromInt, toInt and ceil
 * convert and round, multiply and divide keep results in the same scale, and parse and format
 * translate to and from decimal text.
 */
package unnamed;

public abstract class FixedPoint
{
    private static int shiftBits = 0;
    private static int fracMask = 0;

    private static int decimalDigits;
    private static int decimalScale;

    public static int ONE;

    private static int seed;

    private static final int[] sourceA =
    {
        16342350, 356589659
    };

    private static int[] shiftedA = new int[sourceA.length];

    private static final int[] sourceB =
    {
        -20110432, 79737141, 227756102, 1686557206
    };

    private static int[] shiftedB = new int[sourceB.length];

    private static final int[] sourceC =
    {
        1431655765, 858993459, 613566760, 477218077, 390489238, 328862160, 317788895
    };

    private static int[] shiftedC = new int[sourceC.length];
    private static final int[] sourceD =
    {
        357913941, -5965232, 142029, -3550, 88
    };

    private static int[] shiftedD = new int[sourceD.length];

    static
    {
        // 12 fractional bits
        shiftBits = 12;
        ONE = 4096;
        seed = 12867;

        for (int i = 0; i < sourceA.length; i++)
        {
            shiftedA[i] = sourceA[i] >> 19;
        }
        for (int i = 0; i < sourceB.length; i++)
        {
            shiftedB[i] = sourceB[i] >> 18;
        }
        for (int i = 0; i < sourceC.length; i++)
        {
            shiftedC[i] = sourceC[i] >> 19;
        }
        for (int i = 0; i < sourceD.length; i++)
        {
            shiftedD[i] = sourceD[i] >> 19;
        }

        // With ONE = 4096 the mask is 0xFFF, which selects exactly the fractional bits.
        fracMask = ONE - 1;

        // number of decimal digits needed to print the fractional part
        decimalScale = 1;
        decimalDigits = 0;
        int scale = ONE;
        // Counts divisions by ten until zero: 4096, 409, 40, 4, 0 gives decimalDigits 4 and
        // decimalScale 10000.
        while (scale != 0)
        {
            scale /= 10;
            decimalScale *= 10;
            decimalDigits++;
        }
    }

    public static int fromInt(int i)
    {
        if (i < 0)
        {
            // The magnitude is shifted and the sign reapplied, so fromInt(-2) yields -8192.
            return -(-i << FixedPoint.shiftBits);
        }
        else
        {
            return i << FixedPoint.shiftBits;
        }
    }

    /**
     * Reads an optional minus sign, integer digits and at most decimalDigits fraction digits; e.g.
     * "-1.5" pads "5" to 5000, giving 4096 + (5000 << 12) / 10000 = 6144, negated to -6144. An
     * empty string fails at charAt, and non-digits make parseInt throw NumberFormatException.
     */
    public static int parse(String str)
    {
        int x = 0;
        String frac = null;
        String whole = str;

        boolean isNeg = false;
        if (whole.charAt(0) == '-')
        {
            isNeg = true;
            whole = whole.substring(1);
        }
        int pointPos = whole.indexOf('.');
        if (pointPos < 0)
        {
            x = Integer.parseInt(whole);
        }
        else if (pointPos == 0)
        {
            x = 0;
            frac = whole.substring(1);
        }
        else if (pointPos == whole.length() - 1)
        {
            x = Integer.parseInt(whole.substring(0, pointPos));
        }
        else
        {
            x = Integer.parseInt(whole.substring(0, pointPos));
            frac = whole.substring(pointPos + 1);
        }

        int fracFixed = 0;
        if (frac != null)
        {
            // Extra fraction digits are cut, not rounded: "0.123456" keeps "1234".
            if (frac.length() > decimalDigits)
            {
                frac = frac.substring(0, decimalDigits);
            }

            if (frac.length() > 0)
            {
                fracFixed = Integer.parseInt(frac);

                int fracPow = decimalDigits - frac.length();
                while (fracPow > 0)
                {
                    --fracPow;
                    fracFixed *= 10;
                }
            }
        }

        // fracFixed counts ten-thousandths here; shifting before dividing keeps the fractional
        // bits, and 9999 << 12 still fits in an int.
        x = (x << shiftBits) + ((fracFixed << shiftBits) / decimalScale);

        if (isNeg)
        {
            x = -x;
        }

        return x;
    }

    /**
     * Truncates toward zero rather than flooring: toInt(-6144) gives -1, where a plain arithmetic
     * shift would give -2.
     */
    public static int toInt(int i)
    {
        if (i < 0)
        {
            return -(-i >> FixedPoint.shiftBits);
        }
        else
        {
            return i >> FixedPoint.shiftBits;
        }
    }

    /**
     * Always prints decimalDigits fraction digits, truncated: 6144 gives "1.5000", and 1 gives
     * "0.0002" because 1 * 10000 >> 12 = 2 and the loop pads with leading zeros.
     */
    public static String format(int val)
    {
        boolean isNeg = false;
        if (val < 0)
        {
            isNeg = true;
            val = -val;
        }

        int whole = val >> shiftBits;
        int fracFixed = (val & fracMask) * decimalScale;
        int frac = fracFixed >> shiftBits;

        String fracStr = String.valueOf(frac);
        int pow = FixedPoint.decimalDigits - fracStr.length();
        while (pow > 0)
        {
            fracStr = new StringBuffer("0").append(fracStr).toString();
            --pow;
        }

        if (isNeg && whole != 0)
        {
            whole = -whole;
        }

        StringBuffer buff = new StringBuffer();
        // A negative value with a zero whole part would lose its sign in String.valueOf(0), so the
        // minus is written here: -2048 prints "-0.5000".
        if (isNeg && whole == 0)
        {
            buff.append("-");
        }
        buff.append(String.valueOf(whole)).append(".").append(fracStr.toString());
        return buff.toString();
    }

    /**
     * Rounds toward positive infinity: a positive value with a fraction clears it and adds ONE
     * (6144 to 8192), while a negative one only drops the fraction of its magnitude (-6144 to
     * -4096).
     */
    public static int ceil(int x)
    {
        boolean isNeg = false;
        if (x < 0)
        {
            x = -x;
            isNeg = true;
        }

        if ((x & fracMask) == 0)
        {
            if (isNeg)
            {
                return -x;
            }
            else
            {
                return x;
            }
        }
        else
        {
            if (isNeg)
            {
                return -(x & ~fracMask);
            }
            else
            {
                return (x & ~fracMask) + ONE;
            }
        }
    }

    public static int multiply(int x, int y)
    {
        // The long product avoids overflow before rescaling: 6144 * 8192 >> 12 = 12288, i.e. 1.5 *
        // 2 = 3; the result is truncated back to int.
        return (int) (((long) x * y) >> shiftBits);
    }

    /**
     * A zero numerator returns 0 even when the denominator is zero; otherwise a zero denominator
     * saturates to the largest magnitude with the numerator's sign.
     */
    public static int divide(int numerator, int denominator)
    {
        if (numerator == 0)
        {
            return 0;
        }
        if (denominator == 0)
        {
            if (numerator < 0)
            {
                return Integer.MIN_VALUE + 1;
            }
            else
            {
                return Integer.MAX_VALUE;
            }
        }
        else
        {
            boolean numNeg = false;
            boolean denomNeg = false;
            if (numerator < 0)
            {
                numNeg = true;
                numerator = -numerator;
            }
            if (denominator < 0)
            {
                denomNeg = true;
                denominator = -denominator;
            }

            int numExp = 0;
            int denomExp = 0;

            // shift the numerator up and the denominator down to keep precision
            while ((numerator & (1 << (30 - numExp))) == 0)
            {
                ++numExp;
            }

            int expVal = 1;
            while ((denominator & (expVal << denomExp)) == 0)
            {
                ++denomExp;
            }

            // The loops shift the numerator until bit 30 is set and strip the denominator's
            // trailing zero bits, and both end because zero inputs returned earlier; e.g. 6144 /
            // 8192 gives numExp 18, denomExp 13, adjExp -19, and (6144 << 18) / 1 >> 19 = 3072,
            // i.e. 0.75.
            int adjExp = shiftBits - (numExp + denomExp);

            int res = (numerator << numExp) / (denominator >> denomExp);

            if (adjExp > 0)
            {
                res <<= adjExp;
            }
            else
            {
                res >>= -adjExp;
            }

            if (numNeg ^ denomNeg)
            {
                res = -res;
            }

            return res;
        }
    }
}
