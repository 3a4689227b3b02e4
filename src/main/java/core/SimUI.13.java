package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import kernel.KFont;
import kernel.KGraphics;
import kernel.KRes;
import kernel.KResource;
import kernel.KSound;

public final class SimUI
{
    public long FrameCpt, IconFrameCpt;

    public byte[] ActivityStudentId = new byte[3];
    public boolean StudentsPerformingActivity = false;

    private byte[] studentsInDorm;

    public byte TransitionType;
    public int currentTransitionPos1, currentTransitionPos2, currentTransitionPos3;
    public byte NextState;
    public byte Fading;

    public byte StudentSelectNextState;
    public byte CurrentSubItem;

    public short RedrawStates;
    public short fullDrawMask;

    private void OnStudentSelect()
    {
        switch (StudentSelectNextState)
        {
            // State 13 opens a dialog about the student picked from the dorm list, using
            // CurrentSubItem as the index.
            case 13:
                Game.talkingAbout = studentsInDorm[CurrentSubItem];
                Game.showDialog((byte) 1, (byte) 42, (byte) 5);
                if (KSound.s_enabled)
                {
                    Game.SoundPlay(5, false);
                }
                RedrawStates = 29;
                Game.setIndicatorCenter((byte) 6);
                break;
            default:
                break;
        }
    }

    /**
     * Records the state to use after selection, because state 100 reads it through
     * OnStudentSelect.
     */
    private void SelectStudentInArea(byte nextState)
    {
        StudentSelectNextState = nextState;
        Game.SetState((byte) 100);
    }

    public final void timeSlotChanged()
    {
        IconFrameCpt = FrameCpt;

        // Rebuilds the activity slots only in states 5, 17, 18 and 19. In other states the slots
        // and the redraw mask are left unchanged.
        if (Game.m_state == 5 || Game.m_state == 19 || Game.m_state == 17 || Game.m_state == 18)
        {
            for (int i = 0; i < 3; i++)
            {
                ActivityStudentId[i] = -1;
            }

            if (Game.currentLocation != 4)
            {
                // each schedule entry encodes location * 3 + activity slot
                for (int i = 0; i < 8; i++)
                {
                    // A student fills an activity slot when the current schedule entry is set,
                    // points at this location and the student is not in state 2. Location 4 never
                    // gets activity slots.
                    if (Game.Student_Schedule[i][Game.currentTimeSlot] != -1
                            && Game.Student_Schedule[i][Game.currentTimeSlot] / 3 == Game.currentLocation
                            && Game.Student_State[i] != 2)
                    {
                        // The slot index comes from entry % 3, so at most three students appear. A
                        // later student with the same slot replaces an earlier one.
                        ActivityStudentId[Game.Student_Schedule[i][Game.currentTimeSlot] % 3] = (byte) i;
                        StudentsPerformingActivity = true;
                    }
                }
            }
            RedrawStates = fullDrawMask;
        }
    }

    /**
     * Resets all transition positions so every transition starts from zero with fading on.
     */
    public final void PrepareTransition(byte nextState, byte transitionType)
    {
        NextState = nextState;
        currentTransitionPos1 = 0;
        currentTransitionPos2 = 0;
        currentTransitionPos3 = 0;
        Fading = 1;
        TransitionType = transitionType;
    }

/*------------------------------------------------------------------------------------------------
    Draw section.
------------------------------------------------------------------------------------------------*/

    // direction: 0 = tip to the right, 1 = tip to the left, 4 = tip on top, 5 = tip at the bottom
    private static void drawTriangle(Graphics g, int x, int y, int w, int h, int fillColor, int borderColor, byte direction)
    {
        g.setColor(fillColor);

        if (direction == 0)
        {
            for (int ly = y - (h >> 1); ly <= y + (h >> 1); ly++)
            {
                g.drawLine(x, ly, x + w, y);
            }
            g.setColor(borderColor);
            g.drawLine(x, y - (h >> 1), x, y + (h >> 1));
            g.drawLine(x, y - (h >> 1), x + w, y);
            g.drawLine(x, y + (h >> 1), x + w, y);
        }
        else if (direction == 1)
        {
            for (int ly = y - (h >> 1); ly <= y + (h >> 1); ly++)
            {
                g.drawLine(x, ly, x - w, y);
            }
            g.setColor(borderColor);
            g.drawLine(x, y - (h >> 1), x, y + (h >> 1));
            g.drawLine(x, y - (h >> 1), x - w, y);
            g.drawLine(x, y + (h >> 1), x - w, y);
        }
        else if (direction == 4)
        {
            for (int lx = x - (w >> 1); lx <= x + (w >> 1); lx++)
            {
                g.drawLine(x, y, lx, y + h);
            }
            g.setColor(borderColor);
            g.drawLine(x, y, x - (w >> 1), y + h);
            g.drawLine(x, y, x + (w >> 1), y + h);
            g.drawLine(x - (w >> 1), y + h, x + (w >> 1), y + h);
        }
        else if (direction == 5)
        {
            for (int lx = x - (w >> 1); lx <= x + (w >> 1); lx++)
            {
                g.drawLine(x, y, lx, y - h);
            }
            g.setColor(borderColor);
            g.drawLine(x, y, x - (w >> 1), y - h);
            g.drawLine(x, y, x + (w >> 1), y - h);
            g.drawLine(x - (w >> 1), y - h, x + (w >> 1), y - h);
        }
    }

    /**
     * Draws a wedge over the first third of w, then a solid body with a one-pixel rounded right
     * edge.
     */
    private static void drawFlame(Graphics g, int x, int y, int w, int h, int color)
    {
        g.setColor(color);

        int tipW = w / 3;
        int halfH = h >> 1;

        for (int ly = y - halfH; ly <= y + halfH; ly++)
        {
            g.drawLine(x, y, x + tipW, ly);
        }
        g.fillRect(x + tipW, y - halfH, w - tipW - 1, h);
        g.drawLine(x + w - 1, y - halfH + 1, x + w - 1, y + halfH - 1);
    }

    // scrollState holds the scroll position in the high 16 bits; the low bits of the result
    // flag whether the text can scroll up (2) or down (4)
    public static final int MoveScrollableText$7303900e(char[] text, int w, int visibleH, byte direction, int scrollState, int extraH)
    {
        int textH = getTextSize(text, w, 0, 0) + extraH;
        // minPos is the most negative offset. For example, textH 100 and visibleH 60 give minPos
        // -40, so pos stays within -40..0. Text that fits gives minPos 0 and never scrolls.
        int minPos = textH > visibleH ? -(textH - visibleH) : 0;
        int pos = scrollState >> 16;
        int arrows = 0;

        switch (direction)
        {
            case 1:
                pos -= 2;
                if (pos < minPos)
                {
                    // Clamps at the bottom of the text so the last line stays at the lower edge of
                    // the view.
                    pos = (short) minPos;
                }
                break;
            case 2:
                if (minPos < 0)
                {
                    pos += 2;
                    if (pos > 0)
                    {
                        pos = 0;
                    }
                }
                break;
            default:
                break;
        }

        if (pos < 0)
        {
            arrows = 2;
        }
        if (pos > minPos)
        {
            arrows |= 4;
        }
        // The position is shifted back into the high half so the caller can pass the result
        // straight in as the next scrollState.
        return pos << 16 | arrows;
    }

    /**
     * The clip is widened 2 pixels above y so glyphs that rise above the line are not cut off. The
     * caller's clip is restored afterwards.
     */
    private static void DrawScrollableText(char[] text, int x, int y, int w, int h, int scrollState, byte textAlign)
    {
        Graphics g = KGraphics.getGraphics();

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.setClip(x, y - 2, w, h + 2);
        drawTextWrap(text, w, x, y + (scrollState >> 16), 0, 0, textAlign);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Uses 8.8 fixed point (<< 8 ... >> 8). For example, visibleH 60, textH 120 and trackH 84 give
     * thumbH (15360 / 120) * 80 >> 8 = 40. Requires textH > visibleH, otherwise the division by
     * textH - visibleH fails.
     */
    private static int FindSliderY(int textH, int visibleH, int trackH, int scrollPos)
    {
        int thumbH = (visibleH << 8) / textH * (trackH - 4) >> 8;
        int freeH = thumbH - 20;

        // The result is 2 pixels of top margin, plus the share of freeH for how far the text has
        // scrolled, plus the scroll fraction mapped onto the track.
        return 2 + (freeH * ((-scrollPos << 8) / (textH - visibleH)) >> 8)
                + ((-scrollPos << 8) / textH * (trackH - 4) >> 8);
    }

    /**
     * The slider is a fixed 21-pixel-tall bar drawn to the left of x.
     */
    private static void DrawSlider(int x, int y, int borderColor, int fillColor)
    {
        Graphics g = KGraphics.getGraphics();

        g.setColor(borderColor);
        g.drawLine(x - 4, y, x - 4, y + 20);
        g.drawLine(x - 2, y, x - 2, y);
        g.drawLine(x - 2, y + 20, x - 2, y + 20);
        g.setColor(fillColor);
        g.drawLine(x - 3, y + 1, x - 3, y + 20 - 1);
        g.drawLine(x - 2, y + 1, x - 2, y + 20 - 1);
    }

    // --- Icons and fonts ---

    private static int[] font_special_chars;
    public static KRes    s_hearts_font;

    /**
     * Loads the special-char sheet only once, while s_hearts_font is still null. Later calls leave
     * font_special_chars as it is.
     */
    public static void LoadFontAssets()
    {
        int index = 0;
        
        if(s_hearts_font == null)
        {
            s_hearts_font = KResource.load((short) 23560, 1);
            
            font_special_chars = new int[6];

            int cellX = 0;
            
            // each special char stores its resource handle followed by its clipping rect
            for(int i = 0; i < 3; i++)
            {
                font_special_chars[index++] = s_hearts_font.ro_hHandle;
                font_special_chars[index++] = getClippingRect((byte) cellX, (byte) 0, (byte) 10, (byte) 10);
                cellX += 10;
            }
        }
    }
    
    /**
     * Packs a rect into one int as x, y, w and h bytes from high to low. For example, (10, 0, 10,
     * 10) gives 0x0A000A0A. Readers take w from bits 8..15 and h from bits 0..7.
     */
    private static int getClippingRect(byte x, byte y, byte w, byte h)
    {
        return  (((byte) (x & 0xff)) << 24) | (((byte) (y & 0xff)) << 16) |
                (((byte) (w & 0xff)) <<  8) |  ((byte) (h & 0xff));
    }

    /**
     * Chars 1..n, where n is the number of loaded special chars, take their width from the
     * special-char rect. All other chars use the foreground font metrics. Before LoadFontAssets
     * has run there are no special chars.
     */
    private static int charWidth(char c)
    {
        KFont font = KGraphics.s_fontFG;
        boolean is_special_char = (font_special_chars != null) && (c > 0) && (c-1 < (font_special_chars.length >> 1));

        if(is_special_char) return ((font_special_chars[((c-1) << 1)+1] >> 8) & 0xff );    // cell width from the clipping rect
        
        // The m_metrics table, as used in this file, is split into 256-entry blocks: 0 is the
        // vertical offset, 256 the width, 512 the height, 768 the x source, and 1024 the top clip.
        int w = font.m_metrics[(c & 0xff) + 256];      // widths start at metrics index 256
        if( w == 0 ) return 0;
        // A bold glyph is drawn twice, one pixel apart, so it is one pixel wider.
        if(font.m_bold) w += 1;
        return w;
    }

    private static int charHeight(char c)
    {
        KFont font = KGraphics.s_fontFG;
        boolean is_special_char = (font_special_chars != null) && (c > 0) && (c-1 < (font_special_chars.length >> 1));

        if(is_special_char) return font_special_chars[((c-1) << 1)+1] & 0xff;               // character height
        return font.m_metrics[(c & 0xff) + 512];
    }
    
    /**
     * Adds a 1-pixel gap after every char, then drops the last one. When shadows are on, the
     * shadow's x offset is added. With len 0 the result is the shadow offset minus 1, or -1.
     */
    public static int TextWidth(char[] text, int offset, int len)
    {
        int w = 0;

        w = KGraphics.s_shadow ? KGraphics.s_shadowOffsetX : 0;

        while (len-- > 0)
        {
            w += charWidth(text[offset++]) + 1;
        }
        return w - 1;
    }

    private static int getTextMinOffset(char[] text, int offset, int len)
    {
        KFont font = KGraphics.s_fontFG;
        int offs = 0;
        
        // The offset of the first char seeds the minimum. An offset past the end of the text gives
        // 0.
        int minOffs = text.length > 0 && offset < text.length ? font.m_metrics[text[offset] & 0xFF] - 2 : 0;
        
        for (int i = offset; i < offset+len; ++i)
        {
            char c = text[i];

            if (c == '\n')
                continue;
            
            if ((offs = font.m_metrics[c & 0xFF] - 2) < minOffs)
                minOffs = offs;
        }
        return minOffs;
    }

    /**
     * With trimBtm false, the result is the full font height whatever the chars are. With true, it
     * is the lowest bottom edge (offset plus height) of the chars in the range. Spaces are
     * ignored, and an all-space range gives only the shadow offset.
     */
    public static final int TextHeight(char[] text, int offset, int len, boolean trimBtm)
    {
        int maxHeight = 0;
        
        KFont font = KGraphics.s_fontFG;
        
        if(!trimBtm)
        {
            return font.m_height + (KGraphics.s_shadow ? KGraphics.s_shadowOffsetY : 0);
        }
        
        for (int i = offset; i < offset+len; ++i)
        {
            char c = text[i];

            if (c == ' ')
                continue;

            int charHigh;
            int fontMetric;
            
            boolean is_special_char = font_special_chars != null && (c > 0) && (c-1 < (font_special_chars.length >> 1));
            
            // Special chars sit 2 pixels lower than normal glyphs because the -2 adjustment is not
            // applied to them.
            if(is_special_char)
            {
                charHigh = charHeight(c);
                fontMetric = font.m_metrics[c & 0xFF];
            }
            else
            {
                charHigh = charHeight( c);
                fontMetric = font.m_metrics[c & 0xFF] - 2;
            }
            
            if ((charHigh + fontMetric) > maxHeight)
            {
                maxHeight = charHigh + fontMetric;
            }
        }
        return maxHeight + (KGraphics.s_shadow ? KGraphics.s_shadowOffsetY : 0);
    }

    /**
     * Returns the pixel height used, or -1 when the block lies wholly left or right of the clip.
     * Lines are measured with a width of w minus wFirstLine until h is used up; after that the
     * full width w applies.
     */
    public static int drawTextWrap(char[] text, int w, int x, int y, int wFirstLine, int h, byte textAlign)
    {
        int nLines = 0;

        int offs = 0, nextOffs = 0, lineLen = 0, lineHeight = 0;
        
        int len = text.length;
        
        int alignX = 0;

        Graphics g = KGraphics.getGraphics();
        
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        // Returns early without drawing anything when the first line cannot touch the clip
        // horizontally.
        if(((x + wFirstLine < clipX) && (x + wFirstLine + w < clipX)) || ((x + wFirstLine) > (clipX + clipWidth)))
        {
            return -1;
        }
        
        while (offs < len)
        {
            alignX = 0;

            nextOffs = NextLine(text, offs, w - wFirstLine, true);
             
            if(nextOffs == -1) nextOffs = len;
            
            lineLen = nextOffs - offs;
            
            if (text[offs] == ' ') // skip the leading space of a wrapped line
            {
              offs++;
              lineLen--;
            }

            // Only the last line is trimmed to its real glyph bottom. Earlier lines use the full
            // font height so the spacing between lines stays even.
            lineHeight = TextHeight(text, offs, nextOffs != len ? lineLen : lineLen, nextOffs == len);
            
            switch(textAlign)
            {
                case 1:
                    alignX = (w - TextWidth(text, offs, nextOffs - offs) - wFirstLine);
                    break;
                case 2:
                    alignX = ((w - TextWidth(text, offs, nextOffs - offs) - wFirstLine) >> 1);
                    break;
                default:
                    break;
            }
            
            // A line is drawn when its top or bottom edge falls inside the vertical clip. Lines
            // wholly above or below the clip are skipped but still measured.
            if(!((y + nLines < clipY || y + nLines > (clipY + clipHeight)) &&  (y + nLines + lineHeight < clipY || y + nLines + lineHeight > (clipY + clipHeight))))
            {
                if (lineLen < 0)
                    lineLen = text.length - offs;

                // Trailing spaces, newlines and '$' markers are removed so they do not affect
                // drawing.
                while (lineLen > 0)
                {
                    char c = text[offs + lineLen - 1];

                    if (c != ' ' && c != '\n')
                    {
                        if (c == '$')
                            ;
                        else
                            break;
                    }
                    lineLen--;
                }
                drawText(text, offs, lineLen, x + wFirstLine + alignX, y + nLines, false);
            }
            
            // A '$' just before the break adds a 33-pixel vertical gap and skips the following
            // char.
            if (nextOffs < len && text[nextOffs - 1] == '$')
            {
                nLines += 33;
                nextOffs++;
            }

            nLines += lineHeight;

            h -= lineHeight;
            int minOffset = getTextMinOffset(text, offs, lineLen);
            // Short lines get 2 extra pixels of spacing. This rule must match getTextSize, or
            // scrolling limits will not agree with what is drawn.
            if (nextOffs != len && (lineHeight + minOffset) < 9)
            {
                nLines += 2;
                h -= 2;
            }

            if (h <= 0)
                wFirstLine = 0;

            offs = nextOffs;
            
            // Stops once the next line would start below the clip, since nothing further down can
            // be visible.
            if((y + nLines) > (clipY + clipHeight))
            {
                return nLines;
            }
        }
        return nLines;
    }

    private static int getNumLinesByText(char[] text, int w, int wFirstLine, int lineSpace, int h)
    {
        int nextOffs = NextLine(text, 0, w - wFirstLine - lineSpace, true);
        int nLines = 1;
        int lineHeight = TextHeight(text, 0, text.length, false);
        h -= lineHeight + 2;
        while (nextOffs >= 0)
        {
            nLines++;
            nextOffs = NextLine(text, nextOffs, w - wFirstLine - lineSpace, true);
            h -= lineHeight + 2;
            if (h <= 0)
                lineSpace = 0;
        }
        return nLines;
    }

    private static int getLargestLineByText(char[] text, int w, int lineSpace)
    {
        int nextOffs = 0, offs = 0, largestW = 0, lineW = 0;
        while (lineW != -1 && nextOffs != -1)
        {
            lineW = NextTextLineSize(text, offs, w - lineSpace, true);
            nextOffs = NextLine(text, offs, w - lineSpace, true);
            offs = nextOffs;
            if (lineW > largestW)
                largestW = lineW;
        }
        return largestW;
    }

    private static short getSizeByLineCount(int h, int nLines, int wFirstLine, int h_pi)
    {
        return (short) (wFirstLine + h_pi + (nLines - 1) * 2 + nLines * h);
    }

    /**
     * Measures the height with the same line and gap rules as drawTextWrap, but without clipping
     * and without the '$' gap.
     */
    public static final int getTextSize(char[] text, int w, int wFirstLine, int h)
    {
        int len = text.length;

        int totalHeight = 0;
        int offset = 0, nextOffs = 0, lineLen = 0;
        
        while (offset < len)
        {
            nextOffs = NextLine(text, offset, w - wFirstLine, true);
            
            if(nextOffs == -1) nextOffs = len;
            
            lineLen = nextOffs - offset;
            
            if(text[offset] == ' ') // skip the leading space of a wrapped line
            {
                offset++;
                lineLen--;
            }
           
            int lineHeight = TextHeight(text, offset, nextOffs != len ? lineLen : lineLen, nextOffs == len);
            totalHeight += lineHeight;

            boolean addGap = nextOffs != len && (lineHeight + getTextMinOffset(text, offset, lineLen)) < 9;
            if (addGap)
            {
                totalHeight += 2;
            }

            h -= addGap ? lineHeight + 2 : lineHeight;
            
            if (h <= 0)     
                wFirstLine = 0;

            offset = nextOffs;
        }
        return totalHeight;
    }

    /**
     * Returns the start of the next line, or -1 when the text ends. A break can only happen at a
     * space or '-' already passed. A single word wider than maxW stays on one line.
     */
    private static int NextLine(char[] lineText, int offset, int maxW, boolean recalc)
    {
        int w = 0;
        int tempOffset = -1;

        while (offset < lineText.length && lineText[offset] == ' ') // skip leading spaces
            offset++;
        
        while (offset < lineText.length)
        {
            char c = lineText[offset];
            // A newline ends the line, and the next line starts after it.
            if (c == '\n')
            {
                offset++;
                break;
            }

            w += charWidth(c);
            if ((offset+1) < lineText.length)
                w++;

            if (w > maxW && tempOffset >= 0)
            {
                offset = tempOffset;
                break;
            }
            offset++;

            if (offset < lineText.length && (lineText[offset] == ' ' || lineText[offset] == '-') && recalc)
                tempOffset = offset;
        }

        if (offset >= lineText.length)
            offset = -1;
        
        return offset;
    }

    /**
     * Uses the same walk as NextLine but returns the width of the line. When it wraps, this is the
     * width up to the last break point.
     */
    private static int NextTextLineSize(char[] lineText, int offset, int maxW, boolean recalc)
    {
        int tw = 0;
        int w = 0;
        int tempOffset = -1;
        int tempW = 0;

        while (offset < lineText.length && lineText[offset] == ' ')
            offset++;
        
        while (offset < lineText.length)
        {
            char c = lineText[offset];
            if (c == '\n')
                break;
           
            tw = charWidth(c);
            w += tw;
            
            if((offset+1) < lineText.length)
               w++;

            if (w > maxW && tempOffset >= 0)
            {
                w = tempW;
                break;
            }
            offset++;

            if (offset < lineText.length && (lineText[offset] == ' ' || lineText[offset] == '-') && recalc)
            {
                tempW = w;
                tempOffset = offset;
            }
        }

        return w;
    }

    /**
     * Chars 1..31 are drawn as special-char cells, and only with the small black font. For other
     * fonts they take up width but draw nothing. A '\n' moves to the next line, back to the
     * starting x.
     */
    private static void drawTextNoEffect$2bbf0dd0(KFont fontInstance, char[] text, int offset, int length, int x, int y)
    {
        int rx = x;

        KFont smallBlackFont = (KFont) Game.s_fonts[Game.FONT_SMALL_BLACK].ro_ref;
        
        for(int i = offset; length > 0; length--)
        {
            char chr = text[i];
            
            if(chr == '\n')
            {
                x = rx;        
                y += fontInstance.m_height;
            }
            
            int index = chr & 0xff;
            
            int w = charWidth((char) index);
            if(w > 0)
            {
                int h = charHeight((char) index);
                if(h > 0)
                {
                    boolean is_special_char = (index > 0) && (index < 32);

                    if(is_special_char)
                    {
                        if((font_special_chars != null) && (fontInstance == smallBlackFont))
                        {
                            index--;

                            int clippingRect = font_special_chars[(index << 1) + 1];

                            int cellXcoord = ((clippingRect >> 24) & 0xff);
                            int cellYcoord = ((clippingRect >> 16) & 0xff);

                            KGraphics.drawRegion(KResource.getResObject(font_special_chars[index << 1]), cellXcoord, cellYcoord, w, h, 0, x, y);
                        }
                    }
                    else
                    {
                        int h0 = fontInstance.m_metrics[index] - 2;

                        byte xkerning = fontInstance.m_metrics[index + 768];

                        int hclippedTop = fontInstance.m_metrics[index + 1024] & 0xff;

                        Image image = fontInstance.m_images[index >> fontInstance.selectionMask];

                        KGraphics.drawRegion(image, xkerning, hclippedTop, w, h, 0, x, y + h0);

                        if (fontInstance.m_bold)
                        {
                            x++;
                            KGraphics.drawRegion(image, xkerning, hclippedTop, w, h, 0, x, y + h0);
                        }
                    }
                }
                x += w + 1;
            }
            i++;
        }
    }

    /**
     * The shadow, drawn with the background font, goes first so the foreground text is drawn over
     * it. A length of 0 or less draws nothing.
     */
    public static void drawText(char[] text, int textOffset, int textLength, int x, int y, boolean leftAlign)
    {
        if(textLength <= 0 ) return;
        
        if (KGraphics.s_shadow)
        {
            drawTextNoEffect$2bbf0dd0(KGraphics.s_fontBG, text, textOffset, textLength, x + KGraphics.s_shadowOffsetX, y + KGraphics.s_shadowOffsetY);
        }
        drawTextNoEffect$2bbf0dd0(KGraphics.s_fontFG, text, textOffset, textLength, x, y);
    }
}
