package kernel;

import java.util.Random;

public final class KMath
{
    /**
     * Random number generator instance.
     */
    public static final Random randomGenerator = new Random();
    private static int[] s_crc_table = null;
    /**
     * This holds the percentage of the x, y components of a vector
     * that are represented by the sine and cosine of an angle
     * from 0 to 90 degrees.
     */
    public static short[] s_sin_table = null;


    /**
     * CRC32 style checksum using a lazily built lookup table.
     * @param crc the initial crc value, used to facilitate
     * chunks of data processing
     * @param b the data to encode
     * @param start the starting offset of data in b
     * @param len the length of data to encode
     * @return the encoded CRC
     */
    public static int crc32(int crc, byte[] b, int start, int len)
    {
        int i;
        int k;
        int end;
        if (KMath.s_crc_table == null)
        {
            int c;
            int[] poly =
            {
                0xEDB88320, 0
            };
            KMath.s_crc_table = new int[256];
            for (int n = 0; n < 256; n++)
            {
                c = n;
                for (k = 8; --k >= 0; )
                {
                    // The top bit is set on each shift, which gives a complemented table: with the
                    // seed that png_fixPaletteCRC passes it yields the PNG chunk CRC itself. poly[c
                    // & 1] applies the polynomial only when the dropped bit was 1.
                    c = poly[c & 1] ^ (c >> 1 | 0x80000000);
                }
                KMath.s_crc_table[n] = c;
            }
        }
        end = start + len;
        for (i = start; i < end; i++)
        {
            // The caller supplies any pre-inversion and final inversion; the value is returned as
            // is so it can be chained across chunks.
            crc = (crc >>> 8) ^ KMath.s_crc_table[(crc ^ b[i]) & 0xff];
        }
        return crc;
    }


    /**
     * Generate a random integer.
     * @return the random number
     */
    public static int getRandom()
    {
        return KMath.randomGenerator.nextInt();
    }


    /**
     * Generate a random integer between two values.
     * @param min the lower level of the random value
     * @param max the higher level of the random value
     * @return the random number
     */
    public static int getRandom(int min, int max)
    {
        int aux;
        if (min > max)
        {
            aux = min;
            min = max;
            max = aux;
        }
        // Masking clears the sign bit so the modulo is never negative. The range is inclusive; if
        // max - min + 1 overflows the result is undefined.
        return min + (KMath.randomGenerator.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }


    /**
     * Load the 91 entries sine table from a resource.
     * @param firstSinTable resource id of the sine table
     **/
    public static void loadSinTable(short firstSinTable)
    {
        if (KMath.s_sin_table == null)
        {
            // 91 entries cover 0 to 90 degrees inclusive, so sin needs index 90 for its mirrored
            // quadrants.
            KMath.s_sin_table = new short[91];
            KRes buf = KResource.load(firstSinTable, 125);
            for (int i = 0; i < KMath.s_sin_table.length; i++)
            {
                KMath.s_sin_table[i] = ((KFileBuffer)(buf.ro_ref)).readShort();
            }
            // The table is copied, so the resource can be released.
            KResource.releaseRes(buf.ro_hHandle);
        }
    }


    /**
     * Calculate the sine of an angle using a stored lookup table.
     *
     * @param deg the angle in integer degrees
     */
    public static int sin(int deg)
    {
        // Negative angles are folded into 0..359, e.g. -30 gives 330 and returns -table[30]. The
        // table must be loaded first.
        deg %= 360;
        if (deg < 0)
        {
            deg += 360;
        }
        if (deg < 90)
        {
            return KMath.s_sin_table[deg];
        }
        else if (deg < 180)
        {
            return KMath.s_sin_table[180 - deg];
        }
        else if (deg < 270)
        {
            return -KMath.s_sin_table[deg - 180];
        }
        else
        {
            return -KMath.s_sin_table[360 - deg];
        }
    }


    /**
     * Calculate the absolute value of the given
     * integer. If the given value is negative then it
     * returns the additive inverse; otherwise it returns
     * the original value.
     * @param val the value to convert to absolute
     * @return the absolute value
     */
    public static int abs(int val)
    {
        if (val < 0)
        {
            return -val;
        }
        return val;
    }

    
    public static int clamp(int val, int start, int end)
    {
        if (val < start)
        {
            return start;
        }
        else if(val > end)
        {
            return end;
        }

        return val;
    }


    /**
     * Returns the percentage value of x and y components of a line, with
     * vertex1 of the line at the origin and vertex2 at the end. Each component
     * is divided by the sum of the absolute components and scaled by 256, so
     * that they can be used later as an 8 bit multiplier.
     * @param vix x of the first vertex
     * @param viy y of the first vertex
     * @param vjx x of the second vertex
     * @param vjy y of the second vertex
     * @return the x part in the high 16 bits and the y part in the low 16 bits
     */
    public static final int getVectorComponentPercentage(int vix, int viy, int vjx, int vjy)
    {
        short vx = (short)(vjx - vix);
        short vy = (short)(vjy - viy);
        // A zero sum (both vertices equal) throws ArithmeticException; differences are truncated
        // to 16 bits first.
        short sum = (short)(KMath.abs(vx) + KMath.abs(vy));
        // Scaled by 256 so |vx| + |vy| is about 256, e.g. (3,1) gives 192 and 64.
        vx = (short)((vx << 8) / sum);
        vy = (short)((vy << 8) / sum);

        // vy is masked so a negative value does not fill the high half with sign bits.
        return (vx & 0xFFFF) << 16 | (vy & 0xFFFF);
    }
}
