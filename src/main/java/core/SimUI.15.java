package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kernel.KCanvas;
import kernel.KGraphics;
import kernel.KRes;
import kernel.KResource;

public final class SimUI
{
  public static SimUI m_instance;

  public byte[] ActivityStudentId = new byte[3];
  public char[] StudentNameStr;
  public KRes CharacterIcons;

  private byte[] studentsInDorm;
  public byte FirstStudentShown;
  //Activities shown per schedule slot when details about an activity are displayed.
  public byte[] ActivitySchedule;
  public byte RewardValueStrWidth;
  public byte Talker2ID;

  public static int TITLE_BAR_HEIGHT;

  //Bell icon shown in the end-of-day message.
  public KRes BellIcon;
  
  //----------------------------------------------------------------------
  //Each item has this array attached to
  //Where index corresponding to the menu index.
  public byte MenuIdx;    //Index of the selected menu.
  public short[] MenuX;  //Menu X position.
  public short[] MenuContentX;  //Content area X position.
  public short[] MenuY;  //Menu Y position.
  public short[] MenuContentY; //Content area Y position.
  public short[] MenuWidth;  //Menu width.
  public short[] MenuHeight; //Menu height.
  public short[] MenuContentW; //Menu content width.
  public short[] MenuContentH; //Menu content height.
  public short[] MenuTitleX;
  public short[] MenuTitleY;
  public byte[] MenuArrowXIncrement;
  public byte[] MenuFrameCpt;
  public char[][] MenuText;         //Menu message.
  public int[] MenuScrollData;
  public char[][] MenuTitle;         //Menu title.
  public char[][][] MenuChoices;  //Every possible choice for a menu.
  //----------------------------------------------------------------------
  //Common part.
  public int[] MenuInnerColor;  //Inner menu color.
  public int[] MenuArrowColor;  //Color of activate arrow. (Normal choice menu only)
  public int[] MenuArrowBorderColor;  //This arrow is white or black, it's necessary
  //to display it properly on black and red
  //backgrounds.
  public int[][] MenuBorderColors;  //Border colors, outermost first.
  public byte[] MenuCurrentChoice;   //Value to read in MenuChoices array.
  public byte[] MenuHighlightWidth;
  public byte[] MenuHighlightHeight;

  //----------------------------------------------------------------------
  //Icon part
  //One icon is assigned per menu.
  public KRes[] MenuIcon;
  public char[][] MenuQuestionQuestion;

  public boolean[] MenuShowActivityIcon;
  public byte[] MenuIconType;
  public boolean[] MenuShowGoalRewards;

  public byte CurrentItem;        //Selection currently available. 0 is default.
  public byte CurrentSubItem;     //Sub-selection, e.g. the highlighted student.
  public byte CurrentMenuItem;

  public byte CurrentScheduleSlot;

  //Highlight colors
  public static final int[] DESCRIPTOR_COLOR;

  private int EOD_height;

  private int EOD_width;

  private int xPos_EOD;

  private int yPos_EOD;
  
  private byte MakeMenu(char[] title, char[] text, char[][] choices, boolean draw_icon, byte prev_menu_idx) {
    int width;
    int middle_color, background_color;
    byte error;
    byte selected_choice = 0;  //First choice is default.

    // MakeMenu can build into a menu slot other than the current one; MenuIdx is switched for the
    // build and put back at the end, so callers still see their own selection afterwards.
    byte saved_idx = MenuIdx;
    if (prev_menu_idx != -1) {
      MenuIdx = (byte) prev_menu_idx;
    }

    middle_color  = 0xB9C2F3;
    background_color = 0x6633CC;
    BeginMenu$7fea1840(middle_color, background_color, middle_color, background_color, prev_menu_idx);
    // Line height is measured from the first choice only, so choices must hold at least one entry
    // and all lines are taken to share that height.
    int choice_height = TextHeight(choices[0], 0, choices[0].length, true);

    if (text != null) {
      text = processText(text, Talker2ID).toCharArray();
      MenuAddText(text);
    }

    if (title != null) {
      title = processText(title, Talker2ID).toCharArray();
      MenuAddTitle(title);
    }

    MenuChoices[MenuIdx] = choices;

    int nbLine = 0;
    for (int i = 0; i < choices.length; i++) {
      nbLine += getNumLinesByText(choices[i], MenuContentW[MenuIdx], 0, 0, 0);
      width = getLargestLineByText(choices[i], MenuContentW[MenuIdx], 1);
      // 16 pixels of the menu width are kept for the frame; the menu only grows when a wrapped
      // choice line is wider than what is left. For example, width 100 and a 90 pixel line grows
      // the menu by 6.
      if (width > (MenuWidth[MenuIdx]-16)) {
        MenuWidth[MenuIdx] += width-(MenuWidth[MenuIdx]-16);
      }
    }

    MenuWidth[MenuIdx] += 10; // space for the arrow preceding the menu

    // When an icon is shown its width is added to the menu; when not, any icon left in this slot
    // from an earlier menu is released so DrawMenu does not draw it.
    if (draw_icon == true) {
      MenuIcon[MenuIdx] = KResource.load((short) 3077, 1);
      MenuWidth[MenuIdx] += ((Image) MenuIcon[MenuIdx].ro_ref).getWidth();
    }
    else {
      if (MenuIcon[MenuIdx] != null) {
        MenuIcon[MenuIdx] = KResource.releaseRes(MenuIcon[MenuIdx].ro_hHandle);
      }
    }
    MenuHeight[MenuIdx] += getSizeByLineCount(choice_height, nbLine, 0, 0);

    if (draw_icon) {
      // 49 keeps the menu at least as tall as the icon area when the choices alone are shorter.
      if ((MenuHeight[MenuIdx]) < 49)
        MenuHeight[MenuIdx] = 49;
    }

    MenuCurrentChoice[MenuIdx] = selected_choice;

    MenuArrowColor[MenuIdx] = 0xff0000;
    MenuArrowBorderColor[MenuIdx] = 0xffffff;

    // The highlight is sized to the first choice and kept in a byte, so text over 127 pixels wide
    // wraps to a negative value.
    MenuHighlightWidth[MenuIdx] = (byte) TextWidth(MenuChoices[MenuIdx][0], 0, MenuChoices[MenuIdx][0].length);
    MenuHighlightHeight[MenuIdx] = 6;

    error = FinalizeMenu();

    // MenuIdx is only restored when it was changed above.
    if(prev_menu_idx != -1) {
        MenuIdx = saved_idx;
    }

    return error;
  }

  //----------------------------------------------------------------------
  //---------------BUILT IN COMMON FUNCTIONS------------------------------
  private static short GetHorizontalOffset(int size, int area_size, int align) {
    int off = 0;

    // Bit 1 centres and bit 8 right-aligns; with neither set the offset stays 0 (left). Centring
    // uses a shift, so an odd leftover pixel goes to the right, e.g. size 10 in 25 gives 7.
    if ( ( align & 1 ) != 0 ) {        // horizontal centre
      off = ( area_size - size ) >> 1;
    }
    else if ( ( align & 8 ) != 0 ) {   // right
      off = area_size - size;
    }

    return ( short ) off;
  }

  private static short GetVerticalOffset(int size, int area_size, int align) {
    int off = 0;

    // Same scheme vertically: bit 2 centres, bit 0x20 bottom-aligns, otherwise top.
    if ( ( align & 2 ) != 0 ) {        // vertical centre
      off = ( area_size - size ) >> 1;
    }
    else if ( ( align & 0x20 ) != 0 ) { // bottom
      off = area_size - size;
    }

    return ( short ) off;
  }
  
  //----------------------------------------------------------------------
  //Message box types
  //This is the default Message box that display text on some lines.
  private void DrawMessageBox(int idx) {
    Graphics g = KGraphics.getGraphics();

    int x, y;

    //Drawing the main menu container
    DrawBox(g, MenuX[idx], MenuY[idx],
            MenuWidth[idx], MenuHeight[idx],
            MenuInnerColor[idx], MenuBorderColors[idx], (MenuTitle[idx] != null));

    int content_height = 0;
    if (MenuText[idx] != null) {
      DrawScrollableText(MenuText[idx], MenuContentX[idx], MenuContentY[idx],
              MenuContentW[idx], MenuContentH[idx],
              MenuScrollData[idx], (byte) 2);
      content_height = getTextSize(MenuText[idx], MenuContentW[idx], 0, 0);
    }
    if (MenuTitle[idx] != null) {
      drawTextWrap(MenuTitle[idx], MenuContentW[idx], MenuTitleX[idx], MenuTitleY[idx], 0, 0, (byte) 2);
    }


    if (MenuShowGoalRewards[idx]) {
      String reward_lp = (":" + String.valueOf(Game.lastRewardLP));
      String reward_olympos = (":" + String.valueOf(Game.lastRewardOlympos));

      int lp_width = TextWidth(reward_lp.toCharArray(), 0, reward_lp.length());
      int oly_width = TextWidth(reward_olympos.toCharArray(), 0, reward_olympos.length());
      // Total reward row width: both value strings, two 36 pixel icons (72), 24 pixels of gaps,
      // minus 3. It is used to centre the row in the content area.
      int total_width = lp_width + oly_width + 72 + 24 - 3;

      x = MenuContentX[idx] + ((MenuContentW[idx] - total_width) >> 1);
      // The reward row takes the last 24 pixels of the content area, matching the icon height.
      y = MenuContentY[idx] + MenuContentH[idx] - 24;

      KGraphics.drawRegion(m_instance.OlymposIcons, 0, 24, 36, 24, 0, x, y + 1);

      x += 36 + 3;

      // Text is centred vertically on the 24 pixel icon row; half the spare height is the offset.
      int y_add = 24 - TextHeight(reward_lp.toCharArray(), 0, reward_lp.length(), true);
      y_add = y_add >> 1;
      drawText(reward_lp.toCharArray(), 0, reward_lp.length(), x, y + y_add, true);

      x += lp_width + 12;

      KGraphics.drawRegion(m_instance.OlymposIcons, 0, 0, 36, 24, 0, x, y + 1);

      x += 36 + 6;

      drawText(reward_olympos.toCharArray(), 0, reward_olympos.length(), x, y + y_add, true);
    }

    // The upper 16 bits of MenuScrollData hold the slider position; it is only drawn when the
    // wrapped text is taller than the content area.
    int slider_y = (MenuScrollData[idx] >> 16);
    if (content_height > MenuContentH[idx]) {
      slider_y = MenuY[idx] + FindSliderY(content_height, MenuContentH[idx], MenuHeight[idx], slider_y);
      DrawSlider(MenuX[idx] + MenuWidth[idx], slider_y, MenuBorderColors[idx][0], MenuBorderColors[idx][1]);
    }
  }

  //Question box allows to create a simple Yes/No /layout where yes is on the
  //left and no is on the right of the layout.
  //It's usefull in such case as:
  // "Should I love her?"
  //      Yes   No
  //The container have a title.
  private void DrawQuestionBox(int idx) {
    Graphics g = KGraphics.getGraphics();
    int x, y;
    y = MenuContentY[idx];
    int menu_height;

    //Drawing the main menu container
    DrawBox(g, MenuX[idx], MenuY[idx],
            MenuWidth[idx], MenuHeight[idx],
            MenuInnerColor[idx], MenuBorderColors[idx], (MenuTitle[idx] != null));

    if (MenuText[idx] != null) {
      y += drawTextWrap(MenuText[idx], MenuContentW[idx], MenuContentX[idx], MenuContentY[idx], 0, 0, (byte) 2);
    }

    if (MenuTitle[idx] != null) {
      drawTextWrap(MenuTitle[idx], MenuContentW[idx], MenuTitleX[idx], MenuTitleY[idx], 0, 0, (byte) 2);
    }

    if (MenuShowActivityIcon[idx]) {
      y += 5;
      KRes res;
      byte type, index;
      if (Game.m_state == 35) {
        // In state 35 the icon is the follower's scheduled activity for the current slot.
        index = Game.Student_Schedule[Game.Follower][CurrentScheduleSlot];
        type = 1;
        res = MenuIcon[idx];
      }
      else if (MenuIconType[idx] == 0) {
        // Items come three per location, so the icon index is location * 3 plus the selected item.
        index = (byte) (Game.currentLocation * 3 + CurrentItem);
        type = 1;
        res = MenuIcon[idx];
      }
      //not item
      else {
        if (ActivitySchedule != null) {
          index = ActivitySchedule[CurrentScheduleSlot];
          res = MenuIcon[idx];
        }
        else {
          index = ActivityStudentId[CurrentItem];
          res = MenuIcon[idx];
        }
        type = 0;
      }
      // Icons are 33 pixels wide; this centres one in the content area, and the following 35
      // pixels leave room for it plus a gap.
      DrawIcon(g, res, (MenuContentX[idx] + ((MenuContentW[idx] - 33) >> 1)),
              y, index, type);
      y += 35;
    }

    if (MenuQuestionQuestion[idx] != null) {
      y += drawTextWrap(MenuQuestionQuestion[idx], MenuContentW[idx], MenuContentX[idx], y, 0, 0, (byte) 2);
    }
    y += 2;
    // Whatever height is left below the text, icon and question goes to the buttons, which sit at
    // its bottom.
    menu_height = (MenuContentY[idx] + MenuContentH[idx]) - y;

    int btn_width_0 = GetMenuButtonWidth(MenuChoices[idx][0]);
    int btn_width_1 = GetMenuButtonWidth(MenuChoices[idx][1]);
    int btn_height = GetMenuButtonHeight(MenuChoices[idx][0]);
    // Both buttons use the wider of the two widths so they look the same size.
    int btn_width = (btn_width_0 > btn_width_1) ? btn_width_0 : btn_width_1;
    // In states 33 and 35 the buttons are placed around the menu centre instead of centred in the
    // content area.
    boolean k = (Game.m_state == 33)
        || (Game.m_state == 35);
    x = MenuContentX[idx] + ((MenuContentW[idx] - (btn_width + btn_width + 2)) >> 1);
    if (k) {
      x = MenuX[idx] + (MenuWidth[idx] >> 1);
      x -= btn_width << 1;
    }
    y += (menu_height - btn_height);

    DrawButton(g, MenuChoices[idx][0], x, y, btn_width, btn_height, false);
    if (CurrentMenuItem == 0) {
      drawBoxSelection(g, x + 1, y + 1,
              btn_width - 2, btn_height - 2,
              DESCRIPTOR_COLOR[4], true);
    }

    if (k) {
      x = MenuX[idx] + (MenuWidth[idx] >> 1) + btn_width_0;
    }
    else {
      x += btn_width + 2;
    }
    DrawButton(g, MenuChoices[idx][1], x, y, btn_width, btn_height, false);
    if (CurrentMenuItem == 1) {
      drawBoxSelection(g, x + 1, y + 1,
              btn_width - 2, btn_height - 2,
              DESCRIPTOR_COLOR[4], true);
    }
  }

  public static final void DrawButton(Graphics g, char[] text, int x, int y, int w, int h, boolean chosen) {

    // The red inner color marks the chosen button; otherwise a light fill is used.
    int inner_color = (chosen) ? 0xC31919 : 0xCCCCFE;
    int[] border_color = new int[]{ 0x000000, 0xAA7EF9 };
    int txt_width = TextWidth(text, 0, text.length);
    int txt_height = TextHeight(text, 0, text.length, true);
    DrawBox(g, x, y, w, h, inner_color, border_color, false);
    // The label is centred in the button by halving the spare width and height.
    x += (w - txt_width) >> 1;
    y += (h - txt_height) >> 1;
    drawText(text, 0, text.length, x, y, true);
  }

  private void DrawEndOfDayMessage(int menu_idx) {
    Graphics g = KGraphics.getGraphics();


    int x, y, dx, dy;

    //Drawing the main menu container
    DrawBox(g, xPos_EOD, yPos_EOD,
            EOD_width, EOD_height,
            MenuInnerColor[menu_idx], MenuBorderColors[menu_idx], (MenuTitle[menu_idx] != null));

    // The end-of-day box has its own size and position, not the per-menu layout arrays; content
    // starts 16 pixels in from its corner.
    dx = 8 << 1;
    dy = 8 << 1;
    x = xPos_EOD + dx;
    y = yPos_EOD + dy;

    KGraphics.drawImage(MenuIcon[menu_idx], x, y);

    if (BellIcon != null) {
      // The bell is centred on the screen width, and the message text goes below the menu icon
      // with a 10 pixel gap.
      x = (KCanvas.m_width >> 1) - (((Image) BellIcon.ro_ref).getWidth() >> 1);
      KGraphics.drawImage(BellIcon, x, y);
      y += ((Image) MenuIcon[menu_idx].ro_ref).getHeight() + 10;

      x = xPos_EOD + dx;
      drawTextWrap(MenuText[menu_idx], EOD_width - 6 - 10, x, y, 0, 0, (byte) 2);

    }
    else if (MenuShowGoalRewards[menu_idx]) {
      y += 5;
      x = xPos_EOD + dx + ((Image) MenuIcon[menu_idx].ro_ref).getWidth();
      drawTextWrap(MenuText[menu_idx], EOD_width - ((Image) MenuIcon[menu_idx].ro_ref).getWidth() - 6 - 5 - 10, x, y, 0, 0, (byte) 2);

      // The start-of-day row is centred on 44 pixels plus the value width, then sits 37 pixels
      // above the box bottom.
      x = (EOD_width >> 1) - (44 + RewardValueStrWidth);
      y = yPos_EOD + EOD_height - 37;

      KGraphics.drawRegion(m_instance.OlymposIcons, 0, 24, 36, 24, 0, x, y);

      x += 36 + 2;

      String startLp = (": " + String.valueOf(Game.startOfDayLp));
      int y_add = 24 - TextHeight(startLp.toCharArray(), 0, startLp.length(), true);
      y_add = y_add >> 1;
      drawText(startLp.toCharArray(), 0, startLp.length(), x, y + y_add, true);

      x += RewardValueStrWidth + 10 + 5;

      KGraphics.drawRegion(m_instance.OlymposIcons, 0, 0, 36, 24, 0, x, y);
      x += 36 + 5;

      String startOly = (": " + String.valueOf(Game.startOfDayOlympos));
      drawText(startOly.toCharArray(), 0, startOly.length(), x, y + y_add, true);

    }
  }

  //Common part to all kind of menu
  private void DrawMenu(int idx) {
    Graphics g = KGraphics.getGraphics();
    int x, y;


    int txt_height, j;

    int font_delta_h = 0;

    x = MenuContentX[idx];
    y = MenuContentY[idx];
    DrawBox(g, MenuX[idx], MenuY[idx],
            MenuWidth[idx], MenuHeight[idx],
            MenuInnerColor[idx], MenuBorderColors[idx], (MenuTitle[idx] != null));

    if (MenuText[idx] != null) {
      drawTextWrap(MenuText[idx], MenuContentW[idx], MenuContentX[idx], MenuContentY[idx], 0, 0, (byte) 2);
    }

    if (MenuIcon[idx] != null) {
      DrawIcon(g, MenuIcon[idx], x, MenuY[idx] + ((MenuHeight[idx] - 33) >> 1), Talker2ID, (byte) 0);
      x += ((Image) MenuIcon[idx].ro_ref).getWidth() + 1;
    }

    if (MenuTitle[idx] != null) {
      drawTextWrap(MenuTitle[idx], MenuContentW[idx], MenuTitleX[idx], MenuTitleY[idx], 0, 0, (byte) 2);
    }

    if (MenuChoices[idx] != null) {
      int arrow_x = x + 3 - MenuArrowXIncrement[idx];
      // Every few frames the arrow offset toggles between 0 and 1, which makes the selection arrow
      // slide back and forth.
      if (MenuFrameCpt[idx]++ > 5) {
        MenuArrowXIncrement[idx] = (MenuArrowXIncrement[idx] > 0) ? (byte) 0 : (byte) 1;
        MenuFrameCpt[idx] = 0;
      }
      x += 10; //room for the sliding arrow before the choices

      txt_height = TextHeight(MenuChoices[idx][0], 0, MenuChoices[idx][0].length, true);

      for (j = 0; j < MenuChoices[idx].length; j++) {

        // Null entries are skipped and take no vertical space, but still count as choice indexes.
        if (MenuChoices[idx][j] != null) {
          if (j == MenuCurrentChoice[idx]) {
            drawTriangle(g, arrow_x,
                    y + (txt_height >> 1), 3, 6,
                    MenuArrowColor[idx], 0, (byte) 0);
          }
          drawTextWrap(MenuChoices[idx][j], MenuContentW[idx], x, y, 0, 0, (byte) 0);
          // Each choice takes one line height plus a 2 pixel gap.
          y += txt_height + 2;
        }
      }
    }
  }

  /**
   * Draws a box with nested borders: border[0] is the outermost color and the last entry the
   * innermost, so border.length sets the border thickness in pixels. With a title bar (is_hd) the
   * outer layers grow upward by TITLE_BAR_HEIGHT instead of 2, leaving room for the title above
   * the content frame.
   */
  public static void DrawBox(Graphics g, int x, int y, int w, int h, int inside, int[] border, boolean is_hd) {//is_hd: the box has a title bar

    int space = 2;
    if (is_hd) {
      space = TITLE_BAR_HEIGHT;
    }

    int layer0 = border.length - 1;
    int bordersize = border.length;
    int edge_offset;

    //border[0] is the outermost border color, the last one the innermost
    int bordered_x = x + bordersize;
    int bordered_y = y + bordersize;
    int x_pos, y_pos, bordered_w, bordered_h;
    int double_border = bordersize << 1;

    // Only the outer layers are stepped here; the innermost color is drawn once after the loop as
    // a plain rectangle around the fill.
    for (edge_offset = 0; edge_offset < layer0; edge_offset++) {
      g.setColor(border[edge_offset]);

      bordered_w = w - (edge_offset << 1) - 1;
      bordered_h = h - double_border + space - 1;

      x_pos = bordered_x - ((layer0 + 1) - edge_offset);
      y_pos = bordered_y - space + 1;
      // Each pass moves one pixel right and one up, narrowing by 2 and growing by 2, which gives
      // the stepped, bevelled corner.
      while (x_pos != bordered_x) {
        // With a title bar the layer is filled solid so the title area takes the border color;
        // with the default space of 2 only the outline is drawn.
        if (space > 1) {
          g.fillRect(x_pos, y_pos,
                  bordered_w + 1, bordered_h + 1);
        }
        else {
          g.drawRect(x_pos, y_pos,
                  bordered_w, bordered_h);
        }
        ++x_pos;
        --y_pos;
        bordered_w -= 2;
        bordered_h += 2;
      }
    }

    g.setColor(border[bordersize - 1]);
    g.drawRect(bordered_x, bordered_y, w - double_border - 1, h - double_border - 1);
    g.setColor(inside);
    // The fill starts one pixel inside the innermost border and is 2 pixels smaller, so it never
    // paints over that border.
    g.fillRect(bordered_x + 1, bordered_y + 1, w - double_border - 2, h - double_border - 2);
  }
  
  private void DrawStudentSelection(Graphics g) {
    int i;
    int w = KCanvas.m_width - (8 << 1);
    // Keeps (w - 6) even so the inner area splits evenly in half.
    w += ( w - 6 ) & 1;
    int h = Game.fontBlackSmall.m_height;

    int button_h = 66 + h + 5;
    button_h += ( button_h - 6 ) & 1;
		
    int x = (KCanvas.m_width - w) >> 1;
    int y = (KCanvas.m_height - button_h) >> 1;
    y += 10;
    DrawBox(g, x, y, w, button_h,
            0xB9C2F3, new int[] { 0x6633CC, 0xB9C2F3, 0x6633CC }, false );

    w -= 6;
    button_h -= 6;

    int x0 = x + 3;
    int y0 = y;

    // Icon spacing depends on how many students are shown: with two, each gets half the width;
    // otherwise a 16 pixel margin is removed. The 33 pixel icon is subtracted and the rest halved.
    i = (studentsInDorm.length == 2) ? ( w >> 1 ) : (( w >> 1 ) - 16);	
    i -= 33;
    i >>= 1; //Spacing between icons
    x0 += i;
		
    // A single student is moved over by one slot so it sits in the middle.
    if ( studentsInDorm.length == 1 ) {
      x0 += 33 + i;
    }

    y0 += h + ((button_h - h) >> 1);
    y0 -= 16;
    y0 += 3; // border

    i = FirstStudentShown;
    if (studentsInDorm.length > 0) {
      // At most three students are shown at once, starting from FirstStudentShown.
      for (int j = 0; j < 3; ++j)
      {
        if (j >= (studentsInDorm.length)) {
          break;
        }
        DrawIcon(g,CharacterIcons, x0, y0, (byte)studentsInDorm[i], (byte) 0);

        if ( i == CurrentSubItem ) {
          drawBoxSelection( g, x0, y0, 33, 33,
                            DESCRIPTOR_COLOR[4], !Game.showMessage );
        }

        if ( i == CurrentSubItem )
        {
          drawTriangle( g, x0 - 4, y0 + 16, 8, 16,
                        0xFF0000, 0, (byte)1 );
					
          drawTriangle( g, x0 + 33 + 3, y0 + 16, 8, 16,
                        0xFF0000, 0, (byte)0 );
        }

        x0 += 33 + i;

        if ( (studentsInDorm.length) == 2 ) {
          x0 += i;
        }

        ++i;

        // The index wraps to 0 so the shown students loop around the dorm list.
        if ( i == (studentsInDorm.length) ) {
          i = 0;
        }
      }
    }

    drawTextWrap(StudentNameStr, w - 6, (x + 3), (y + 8 + 3), 0, 0, (byte) 2);
  }

}
