package kernel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KGraphics
{
    static Graphics s_g;
    static private int s_anchorMode = Graphics.TOP | Graphics.LEFT;
    static private final KRes s_hackForDeprecated = new KRes();
    public static KFont     s_fontFG;
    public static KFont     s_fontBG;
    public static boolean   s_shadow;
    public static int       s_shadowOffsetX;
    public static int       s_shadowOffsetY;


    static public Graphics setGraphics(Graphics g)
    {
        Graphics oldG = s_g;
        s_g = g;
        return oldG;
    }

    static public Graphics getGraphics()
    {
        return s_g;
    }

    static public void setAnchorMode(int mode)
    {
        s_anchorMode = mode;
    }

    static public void drawImage(KRes img, int x, int y)
    {
        s_g.drawImage((Image) img.ro_ref, x, y, s_anchorMode);
    }


    /**
     * Image version of drawRegion. The image instance is put into a shared
     * KRes instance, then the KRes version of drawRegion is called.
     */
    static public void drawRegion(Image src,
                                  int xSrc, int ySrc,
                                  int width, int height,
                                  int transform,
                                  int xDest, int yDest)
    {
        KGraphics.s_hackForDeprecated.ro_ref = src;
        KGraphics.drawRegion(KGraphics.s_hackForDeprecated,
                             xSrc, ySrc,
                             width, height,
                             transform,
                             xDest, yDest);
        // The shared holder is cleared afterwards so it does not keep the image reachable; this
        // also makes the method non-reentrant across threads.
        KGraphics.s_hackForDeprecated.ro_ref = null;
    }


    /**
     * Draw a region of an image in this graphics context.
     */
    static public void drawRegion(KRes img,
                                  int xSrc, int ySrc,
                                  int width, int height,
                                  int transform,
                                  int xDest, int yDest)
    {
        s_g.drawRegion((Image) img.ro_ref, xSrc, ySrc, width, height,
                         transform, xDest, yDest, s_anchorMode);
    }



    // =============================================================
    // IMAGE PROCESSING UTILITIES
    // =============================================================
    /**
     * Fixes the CRC of a PNG image's pallete after manually swapping
     * palette data. The palette data must be exactly the same
     * length as the one the PNG image was generated with.
     * IHDR data is at the beginning of the PNG image
     * @param pngImg the image with palette data already swapped
     * @param offset where the PNG image raw data to be process starts in pngImg
     */
    public final static void png_fixPaletteCRC(byte[] pngImg, int offset)
    {
        int pos;
        // The palette chunk length is read as two bytes at offset+35..36, the low half of the
        // big-endian length field of the chunk that follows a 33 byte signature plus IHDR block.
        int plt_length = ((pngImg[offset + 35] & 0xff) << 8) + (pngImg[offset + 36] & 0xff);
        // The CRC covers the chunk type and data; the seed stands for the running CRC after the
        // four type bytes, so only the palette data from offset+41 is hashed here.
        int PLT_CRC = KMath.crc32(0x4BA88955, pngImg, offset + 41, plt_length);

        // The four CRC bytes follow the palette data and are written big-endian, as PNG requires.
        pos = offset + plt_length + 41;
        pngImg[pos++] = (byte)(PLT_CRC >> 24);
        pngImg[pos++] = (byte)(PLT_CRC >> 16);
        pngImg[pos++] = (byte)(PLT_CRC >> 8);
        pngImg[pos] = (byte)PLT_CRC;
    }


    /**
     * Scale an image with its respective bitmap data
     * to a new size
     */
    public final static int[] scaleImage(int[] srcData, int srcW, int srcH, int destW, int destH)
    {
        int Wcount = 0, src_pos = 0, src_y, dest_pos = 0;
        // Source step per destination pixel in 16.16 fixed point, e.g. srcW 100 to destW 50 gives
        // 0x20000, two source pixels per step. destW or destH of zero throws ArithmeticException.
        int idW  = ( srcW<<16) / destW;
        int idH  = ( srcH<<16) / destH;
        int[] newResult = new int[ destW * destH];
        src_y = 0;

        for( int y = 0; y < destH; ++y)
        {
            // Only the integer row of the 16.16 source y is kept; multiplying by srcW gives the
            // row start still in 16.16 form, so src_pos >> 16 indexes srcData directly.
            src_pos = (src_y & 0xffff0000) * srcW;
            Wcount = destW;

            while(Wcount-- > 0)
            {
                newResult[ dest_pos++] = srcData[src_pos >> 16];
                src_pos += idW;
            }
            src_y += idH;
        }
        return newResult;
    }


    /**
     * Create an image object with a specified width and height.
     * The size of image is checked after the imagecreator, if it is incorrect
     * then run gc and create again.
     * @param width the width of the image
     * @param height the height of the image
     * @return the created object
     */
    public static Image createImage(int width, int height)
    {
        // Some devices return an image of the wrong size when memory is low, so the size is
        // checked rather than trusting a non-null result.
        Image image = Image.createImage(width, height);
        if (image != null &&
            image.getWidth() == width &&
            image.getHeight() == height)
        { //everything ok
            return image;
        }
        //free more memory
        System.gc();
        //try again
        image = Image.createImage(width, height);
        if (image != null &&
            image.getWidth() == width &&
            image.getHeight() == height)
        { //everything ok
            return image;
        } //now it should die
        // Returns null after two failed attempts; callers must check for it.
        return null;
    }


    /**
     * Create an gradient image.
     * @param length the length of the gradient
     * @param colorStart first RGB color in Hexa (coded as 0x000000)
     * @param colorEnd last RGB color in Hexa (coded as 0x000000)
     * @param vertical true for a vertical gradient, false for a horizontal one
     * @return the created image
     */
    public static Image createGradient(int length, int colorStart, int colorEnd, boolean vertical)
    {
        Image grad;
        Graphics g;
        int a, c;
        int a1, b1, c1, a2, b2, c2;
        int da, db, dc;
        int gradientWidth;
        int gradientHeight;
        int[] p;
        // A length below 1 is raised to 1 so the per-step divisions below never divide by zero.
        if (length < 1)
        {
            length = 1;
        }
        p = new int[length * 2];

        if (vertical)
        {
            // The gradient is drawn as four 2-pixel strips, giving a fixed thickness of 8.
            gradientWidth = 8;
            gradientHeight = length;
        }
        else
        {
            gradientWidth = length;
            gradientHeight = 8;
        }


        if ((grad = Image.createImage(gradientWidth, gradientHeight)) == null)
        {
            return null;
        }

        g = grad.getGraphics();

        // Each channel keeps its top 5 bits, moved into bits 19..23 so the per-step deltas keep
        // fractional precision; e.g. red 0xFF becomes 0xF80000.
        a1 = (colorStart & 0xf80000);
        a2 = (colorEnd & 0xf80000);

        b1 = ((colorStart << 8) & 0xf80000);
        b2 = ((colorEnd << 8) & 0xf80000);

        c1 = ((colorStart << 16) & 0xf80000);
        c2 = ((colorEnd << 16) & 0xf80000);

        // Step per pixel for each channel; integer division can make the last colour fall short of
        // colorEnd.
        da = (a2 - a1) / length;
        db = (b2 - b1) / length;
        dc = (c2 - c1) / length;

        for (int i = 0; i < length; i++)
        {
            // Shifting right by 16 drops the fraction and leaves each channel as an 8-bit value
            // with its low 3 bits zero.
            a = ((a1 >> 16) << 16) |
                ((b1 >> 16) << 8) |
                (c1 >> 16);

            c = a;
            // Alternate pixels get +4 on every channel in a checker pattern across the two columns
            // or rows, dithering the 5-bit steps; the +4 cannot overflow since the low 3 bits are
            // zero.
            if ((i & 1) == 0)
            {
                a += 4 << 16 | 4 << 8 | 4;
            }
            else
            {
                c += 4 << 16 | 4 << 8 | 4;
            }
            // Forces full opacity, since drawRGB is called with processAlpha false anyway.
            a = 0xff000000 | a;
            c = 0xff000000 | c;
            if(vertical)
            {
                // Vertical layout stores two pixels per row (scanlength 2); horizontal layout
                // stores two rows of length pixels.
                p[i << 1] = a;
                p[(i << 1) + 1] = c;
            }
            else
            {
                p[i] = a;
                p[i + length] = c;
            }
            a1 += da;
            b1 += db;
            c1 += dc;
        }

        if(vertical)
        {
            g.drawRGB(p, 0, 2, 0, 0, 2, length, false);
            g.drawRGB(p, 0, 2, 2, 0, 2, length, false);
            g.drawRGB(p, 0, 2, 4, 0, 2, length, false);
            g.drawRGB(p, 0, 2, 6, 0, 2, length, false);
        }
        else
        {
            g.drawRGB(p, 0, length, 0, 0, length, 2, false);
            g.drawRGB(p, 0, length, 0, 2, length, 2, false);
            g.drawRGB(p, 0, length, 0, 4, length, 2, false);
            g.drawRGB(p, 0, length, 0, 6, length, 2, false);
        }

        p = null;
        return grad;
    }

    public static void fillTriangle(int x1,
                                    int y1,
                                    int x2,
                                    int y2,
                                    int x3,
                                    int y3)
    {
        s_g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
}
