package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kernel.KCanvas;
import kernel.KGraphics;
import kernel.KRes;

public final class SimUI {
   public KRes CharacterIcons;
   public KRes OlymposIcons;
   public KRes StatsIcons;
   public KRes PromIcon;

   private byte[] studentsInDorm;

   //PDA Stuff
   public byte PDAState;
   public boolean PDAInSection;
   public byte CurrentPDASectionItem;
   public byte[] NbItemPDASections;

   //Store Stuff
   public String[] StoreItemsStr;
   public String[] StoreItemsPricesStr;

   public String StoreIntroStr;

   //PDA Stuff
   public byte PDAContentXPos, PDAContentYPos;
   public short PDAContentW, PDAContentH;
   public byte Talker1ID, Talker2ID;
   public static final int[] DESCRIPTOR_COLOR;

   public short RedrawStates;
   public KRes Hearts;

   //Various
   public static boolean drawLSicons = false;
   public byte storeConfirmChoice;
   public byte storeSelectedIndex;
   public byte studentSelectedIndex;
   public byte pdaSelectedItem;
   public short storeItemPrice;
   public boolean showStoreItemInfos;
   public int offsetTriangle;
   public boolean storeBuyConfirm;
   public boolean isPDAStudentSelected;
   public String storeMessage;
   public String[] strList;
   boolean showSuccessMessage;
   public 	byte itemSelectedIndex;

   private static int DI_height;

   private void drawItemsList(Graphics g, String[] items, int x, int y, int w, int listIndex,
                              boolean focused, int width)
   {
      String str;
      int i, yAux = y, scopeH;

      // The loop stops at the first null entry, so a list may be shorter than its array; an empty
      // string still takes a row.
      for(i = 0; i < items.length && items[i] != null; ++i)
      {
         boolean hasItem;
         str = items[i];
         // Row height comes from the wrapped text at the same inner width used when drawing, so
         // rows stack without overlap.
         scopeH = SimUI.getTextSize(str.toCharArray(), width - 2 * 3, 0, 0);
         if(focused && i == listIndex)
         {
            SimUI.drawTriangle(g, x - 3 * 2 - 2 - offsetTriangle, yAux + (scopeH >> 1), 3, 6, 0xFF0000, 0xFFFFFF, (byte) 0);
            g.setColor(0xBEEDFD);
            g.fillRect(x - 1, yAux - 1, w + 2, scopeH + 2);
         }
         // An item is struck through when the selected student owns it: in state 13 the row index
         // i selects bit (1 << i), and elsewhere the row whose text equals word 1173 tests bit (1
         // << pdaSelectedItem).
         hasItem = (PDAState == 13
               && Game.Student_HasItem(studentsInDorm[studentSelectedIndex], (byte) (1 << i))
               || (str.equals(Game.getWords(1173)) && Game.Student_HasItem(studentsInDorm[studentSelectedIndex], (byte) (1 << pdaSelectedItem))));
         if(hasItem)
         {
            //Line on text
            int lineW = SimUI.TextWidth(str.toCharArray(), 0, str.length());
            // The unfocused state 13 list draws a "- " bullet shifted 3 pixels left, so the strike
            // line moves right by 3 to stay over the item text.
            int offSet = (PDAState == 13 && !focused) ? 3 : -1;
            g.setColor(0x888888);
            g.drawLine(x + offSet, yAux + (Game.fontBlackSmall.m_height >> 1) - 1,
                  x + lineW + offSet + 2, yAux + (Game.fontBlackSmall.m_height >> 1) - 1);
         }

         // The bulleted row wraps at the full width because it starts 3 pixels further left than
         // the other rows.
         if(PDAState == 13 && !focused)
         {
            //Bullet
            str = new StringBuffer().append("- ").append(str).toString();
            SimUI.drawTextWrap(str.toCharArray(), width, x - 3, yAux, 0, 0, (byte) 0);
         }
         else
         {
            SimUI.drawTextWrap(str.toCharArray(), width - 2 * 3, x, yAux, 0, 0, (byte) 0);
         }
         // Rows are separated by one pixel; the next row starts after the wrapped height of this
         // one.
         yAux += scopeH + 1;
      }
   }

   /**
    * Returns the widest wrapped line over the non-null items, used to centre a list; returns 0
    * when the first entry is null or the array is empty.
    */
   private static int getLargestWidth(String[] items, int width)
   {
      int i, w, largestWidth = 0;
      for(i = 0; i < items.length && items[i] != null; ++i)
      {
         w = getLargestLineByText(items[i].toCharArray(), width - 2 * 3, 0);
         if(w > largestWidth)
            largestWidth = w;
      }
      return largestWidth;
   }

   /**
    * Draws the store screens of the PDA; each case of PDAState is one screen, and unknown states
    * draw nothing.
    */
   private void drawStore(Graphics g)
   {
      int x, y, w, scopeY, scopeH;
      String str;
      switch(PDAState)
      {
         default:
            break;
         case 3:
            if(!PDAInSection)
            {
               x = PDAContentXPos + 3 + 2;
               y = PDAContentYPos + (PDAContentH >> 1) - 20;
               drawTextWrap(StoreIntroStr.toCharArray(), PDAContentW - ((Image) PromIcon.ro_ref)
                     .getWidth() - 3 - 5 * 2, x + 4, y, 0, 0, (byte) 0);
               KGraphics.drawImage(PromIcon, PDAContentXPos + PDAContentW - ((Image) PromIcon.ro_ref)
                     .getWidth() - 3 - 5, y + 20 - (((Image) PromIcon.ro_ref).getHeight() >> 1));

               // The unlock choice (store text 13) is offered from the intro screen only while the
               // store is locked and global time is running.
               if(!Game.storeUnlocked && Game.globalTimeActive)
               {
                  strList = new String[1];
                  strList[0] = StoreItemsStr[13];
                  w = getLargestWidth(strList, PDAContentW - 4 * 2);
                  x = (PDAContentW - w) >> 1;
                  y = PDAContentYPos + ((PDAContentH << 1) / 3);
                  drawItemsList(g, strList, x, y, w, storeSelectedIndex, true, PDAContentW - 4 * 2);
               }
            }
            break;

         case 4:
         case 5:
            if(PDAState == 4)
            {              
               drawTextWrap(StoreItemsStr[2].toCharArray(), PDAContentW - 3 * 2 - 12,
                  PDAContentXPos + 3 + 3 *2, PDAContentYPos + 3 + 3 * 2, 0, 0, (byte) 2);
            }
            else
            {
               drawTextWrap(StoreItemsStr[4].toCharArray(), PDAContentW - 3 * 2 - 12,
                  PDAContentXPos + 3 + 3 * 2, PDAContentYPos + 3 + 3 * 2, 0, 0, (byte) 2);
            }            

            //Student Names
            x = 0;
            // 33 is the icon height, so this centres the row of student icons vertically in the
            // content area.
            y = PDAContentYPos + ((PDAContentH - 33) >> 1);
            drawStudentIcons(g, y);
            // storeMessage is overwritten here with the selected student's name, so any earlier
            // message is lost once states 4 or 5 are drawn.
            storeMessage = Game.getWords(Game.Student_Names[studentsInDorm[studentSelectedIndex]]);
            x = (KCanvas.m_width  - Game.fontBlackSmall
               .textWidth(storeMessage.toCharArray(), 0, storeMessage.length())) >> 1;
            y = PDAContentYPos + ((3 * PDAContentH) >> 2) - (Game.fontBlackSmall.m_height >> 1);
            drawText(storeMessage.toCharArray(), 0, storeMessage.length(), x, y, true);
            break;

         case 6:
            // A student who already has a couple or crush gets only the message; the pick list is
            // skipped and RedrawStates gets the low five bits set.
            if(Game.Student_CoupleIdx[Talker1ID] != -1 || Game.Student_CrushIdx[Talker1ID] != -1)
            {
               drawTextWrap(storeMessage.toCharArray(), PDAContentW - 3 * 2 - 12,
                  PDAContentXPos + 3 + 3 * 2, PDAContentYPos + 3 + 3 * 2, 0, 0, (byte) 2);
               RedrawStates |= 0x1f;
            }
            else
            {
               y = PDAContentYPos + 3 + (3 * 2);
               scopeH = drawTextWrap(storeMessage.toCharArray(), PDAContentW - 3 * 2 - 12,
                  PDAContentXPos + 3 + 3 * 2, y, 0, 0, (byte) 2);

               // Icons are 33 wide on a 39 pixel pitch, so a row of n icons spans n * 39 - 6
               // pixels; half the unlocked count is used because the row shows one gender.
               x = ((Game.nUnlockedStudent >> 1) * 39 - 6);
               // The cast to byte wraps values above 127, so this centring only holds on screens
               // narrow enough to keep x in range.
               x = (byte) ((KCanvas.m_width - x) >> 1);
               y = PDAContentYPos + ((PDAContentH - 33) >> 1);

               //Draw the active student icons of one group
               byte activeIndex  = 0;
               // Students 0 to 3 and 4 to 7 form the two groups; a male Talker1 is shown the first
               // group, otherwise the second.
               int maxVal = Game.Student_IsMale(Talker1ID) ? 0 : 4;
               for(int i = maxVal; i < 4 + maxVal; ++i)
               {
                  if(Game.Student_IsActive[i])
                  {
                     SimUI.DrawIcon(g, CharacterIcons, x + activeIndex * 39, y, (byte) i, (byte) 0);
                     ++activeIndex;
                  }
               }
               // The selection box uses the selected slot position, which counts only active
               // students drawn in this row.
               SimUI.drawBoxSelection(g, x + studentSelectedIndex * 39, y, 33, 33,
                  DESCRIPTOR_COLOR[4], true);

               // The name lookup adds the group offset maxVal to the selected slot, so slots are
               // read as positions within the group.
               str = Game.getWords(Game.Student_Names[studentsInDorm[maxVal + studentSelectedIndex]]);
               x = (KCanvas.m_width  - Game.fontBlackSmall
                  .textWidth(str.toCharArray(), 0, str.length())) >> 1;
               y = PDAContentYPos + ((3 * PDAContentH) >> 2) - (Game.fontBlackSmall.m_height >> 1);
               drawText(str.toCharArray(), 0, str.length(), x, y, true);  
            }
            break;

         case 7:
         case 8:
            // State 8 uses price and love icon index 0, state 7 uses index 1.
            byte index = (byte) ((PDAState == 8) ? 0 : 1);

            y = PDAContentYPos + 3 + 3 * 2;
            // The wrapped height is cast to byte, so a message taller than 127 pixels would give a
            // wrong or negative height.
            scopeH = (byte) drawTextWrap(storeMessage.toCharArray(), PDAContentW - 3 * 2 - 12,
               PDAContentXPos + 3 + 3 * 2, y, 0, 0, (byte) 2);
            scopeY = y + scopeH;

            w = 98;
            x = (byte) ((KCanvas.m_width - w) >> 1);
            // Centres the block of two icons, the price line and the yes/no row in the space left
            // under the message.
            y = scopeY + ((PDAContentH - (scopeY - PDAContentYPos) - 3 - 3 - Game.fontBlackSmall.m_height - 3 * 2 - 33 - 24) >> 1) - 3 * 2;
            SimUI.DrawIcon(g, CharacterIcons, x, y, Talker1ID, (byte) 0);
            // drawLSicons is set only around the love icon draw and cleared right after, so other
            // icon draws are unaffected.
            drawLSicons = true;
            drawLoveIcon(g, x + 33 + 3 * 2, y + 3 * 2, (byte) (1 + index));
            drawLSicons = false;
            SimUI.DrawIcon(g, CharacterIcons, x + 65, y, Talker2ID, (byte) 0);

            // 39 skips the 33 pixel icon row plus spacing before the price line.
            y += 39 + 6;
            w = 36 + SimUI.TextWidth(StoreItemsPricesStr[index].toCharArray(),
               0, StoreItemsPricesStr[index].length());
            x = (KCanvas.m_width - w) >> 1;
            KGraphics.drawRegion(OlymposIcons, 0, 0, 36, 24, 0, x, y);

            x += 36 + 3;
            SimUI.drawText(StoreItemsPricesStr[index].toCharArray(), 0, StoreItemsPricesStr[index].length(), x,
               y + 24 - Game.fontBlackSmall.m_height, true);

            //Draw "Yes / No"
            String strYes = Game.getWords(1245);
            String strNo = Game.getWords(1249);
            int yesW = SimUI.TextWidth(strYes.toCharArray(), 0, strYes.length()),
               noW = SimUI.TextWidth(strNo.toCharArray(), 0, strNo.length());
            // The yes/no pair is centred with a 20 pixel gap; shifting left by 10 keeps the gap
            // from pushing the pair right.
            int yesX = ((KCanvas.m_width - (yesW + noW)) >> 1) - 10;
            int noX = yesX + 20 + yesW;
            // storeConfirmChoice 0 means yes and 1 means no; the same value picks the highlight
            // colours below.
            int confirmX = (storeConfirmChoice == 0) ? yesX : noX;
            int confirmY = (PDAContentYPos + PDAContentH - Game.fontBlackSmall.m_height - 3 - 6);

            SimUI.DrawBox(g, yesX - 3, confirmY - 3, yesW + 3 *2, Game.fontBlackSmall.m_height + 3,
               (storeConfirmChoice == 0) ? 0xBEEDFD : 0xCCCCFE,
               new int[] {0, (storeConfirmChoice == 0) ? 0xBEEDFD : 0xAA7EF9}, false);
            SimUI.drawText(strYes.toCharArray(), 0, strYes.length(), 
               yesX, confirmY, true);
            SimUI.DrawBox(g, noX - 3, confirmY - 3, noW + 3 *2, Game.fontBlackSmall.m_height + 3,
               (storeConfirmChoice == 1) ? 0xBEEDFD : 0xCCCCFE,
               new int[] {0, (storeConfirmChoice == 1) ? 0xBEEDFD : 0xAA7EF9}, false);
            SimUI.drawText(strNo.toCharArray(), 0, strNo.length(), noX, confirmY, true);

            //Draw arrow pointing at the selected choice
            SimUI.drawTriangle(g, confirmX - 10 - 3 - offsetTriangle, confirmY + ((Game.fontBlackSmall.m_height - 6) >> 1), 5, 9, 0xFF0000, 0xFFFFFF, (byte) 0);

            //If the user has confirmed an action, draw message
            if(showSuccessMessage)
               drawSuccessMessage();
            break;

         case 9:
            w = 0;
            w += SimUI.TextWidth(StoreItemsStr[0].toCharArray(), 0, StoreItemsStr[0].length());
            w += SimUI.TextWidth(StoreItemsPricesStr[0].toCharArray(), 0, StoreItemsPricesStr[0].length());
            x = (short) (((PDAContentW - 33 - (short) w) >> 1) - 12);
            // Each store row takes 44 pixels but the last has no trailing 20 pixel gap, so 44 * n
            // - 24 is the block height centred here; for 3 rows, 108.
            y = PDAContentYPos + ((PDAContentH - (44 * NbItemPDASections[3] - 24)) >> 1);
            // Store text and price entries are indexed by row, so both arrays need at least
            // NbItemPDASections[3] entries.
            for(int i = 0; i < NbItemPDASections[3]; ++i)
            {
               if(PDAInSection && CurrentPDASectionItem == i)
                  SimUI.drawTriangle(g, x - 3 - 3 * 2 - offsetTriangle, y + 10, 3, 6, 0xFF0000, 0xFFFFFF, (byte) 0);

               drawLSicons = true;
               drawLoveIcon(g, x, y, (byte) (1 + i));
               drawLSicons = false;

               SimUI.drawText(StoreItemsStr[i].toCharArray(), 0, StoreItemsStr[i].length(), x + 20 + 3 * 4,
                  y + ((20 - Game.fontBlackSmall.m_height) >> 1) + 2, true);
               // The coin icon and price follow each item's own text width, so prices do not line
               // up between rows.
               w = (short) SimUI.TextWidth(StoreItemsStr[i].toCharArray(), 0, StoreItemsStr[i].length());
               KGraphics.drawRegion(OlymposIcons, 0, 0, 36, 24, 0, x + 20 + 3 * 6 + w, y + 4 * 2);
               SimUI.drawText(StoreItemsPricesStr[i].toCharArray(), 0, StoreItemsPricesStr[i].length(), x + 20 + 3 * 8 + w + 36,
                  y + (4 * 2 + 24 -Game.fontBlackSmall.m_height), true);
               y += 44;
            }              
            break;

         case 10:
            x = PDAContentXPos + 3 + 1 + 33;
            y = PDAContentYPos + (PDAContentH >> 2);
            SimUI.drawText(StoreItemsStr[13].toCharArray(), 0, StoreItemsStr[13].length(), x, y, true);

            // The unlock cost is shown as a fixed 15 here, not read from the price table.
            short requirement = 15;
            str = new StringBuffer().append("X").append(String.valueOf(requirement)).toString();
            x += 9 * 12;
            y -= 5;
            KGraphics.drawRegion(OlymposIcons, 0, 0, 36, 24, 0, x, y);

            x += 36 + 4;
            y += 7;
            SimUI.drawText(str.toCharArray(), 0, str.length(), x, y, true);

            strList = new String[1];
            strList[0] = StoreItemsStr[14];
            w = getLargestWidth(strList, PDAContentW - 4 * 2);
            x = ((PDAContentW - w) >> 1) + 3 * 5;
            y = PDAContentYPos + ((PDAContentH << 1) / 3);
            drawItemsList(g, strList, x, y, w, storeSelectedIndex, true, PDAContentW - 4 * 2);                

            //If the user has confirmed an action, draw message
            if(showSuccessMessage)
               drawSuccessMessage();
            break;

         case 11:
            x = 0;
            y = PDAContentYPos + (PDAContentH >> 1) - 20;
            drawTextWrap(StoreItemsStr[11].toCharArray(), PDAContentW - ((Image) PromIcon.ro_ref)
                  .getWidth() - 3 * 2, PDAContentXPos + 3 * 2 + 1,
               PDAContentYPos + PDAContentH / 3, 0, 0, (byte) 0);
            KGraphics.drawImage(PromIcon, PDAContentXPos + PDAContentW - ((Image) PromIcon.ro_ref)
                  .getWidth() - 3 * 2 - 2, y + 20 - (((Image) PromIcon.ro_ref).getHeight() >> 1));

            strList = new String[3];
            // Without crushes the first entry is an empty string, not null, so the list still
            // keeps its row and index positions.
            strList[0] = (Game.crushesUnlocked) ? StoreItemsStr[12] : "";
            strList[1] = StoreItemsStr[16];
            strList[2] = StoreItemsStr[13];

            w = getLargestWidth(strList, PDAContentW - 4 * 2);
            x = (PDAContentW - w) >> 1;
            y = PDAContentYPos + ((PDAContentH << 1) / 3);
            drawItemsList(g, strList, x, y, w, storeSelectedIndex, true, PDAContentW - 4 * 2);
            break;

         case 13:
            drawStudentIcons(g, PDAContentYPos + (PDAContentH >> 2) + 15);
            storeMessage = Game.getWords(Game.Student_Names[studentsInDorm[studentSelectedIndex]]);
            x = (KCanvas.m_width  - Game.fontBlackSmall
               .textWidth(storeMessage.toCharArray(), 0, storeMessage.length())) >> 1;
            y = PDAContentYPos + ((PDAContentH >> 2)) - 10;
            drawText(storeMessage.toCharArray(), 0, storeMessage.length(), x, y, true);

            strList = new String[2];
            // Each student has 10 entries in STORE_ITEMS_INDEX, two items of 5; offset 1 is an
            // item's name, 0 its description, 2 its stat icon and 3 its heart count.
            strList[0] = Game.getWords(Game.STORE_ITEMS_INDEX[studentsInDorm[studentSelectedIndex] * 10 + 1]);
            strList[1] = Game.getWords(Game.STORE_ITEMS_INDEX[studentsInDorm[studentSelectedIndex] * 10 + 6]);

            w = getLargestWidth(strList, PDAContentW - 4 * 2);
            x = ((PDAContentW - w) >> 1) + 15;
            y = PDAContentYPos + PDAContentH - 10 - ((Game.fontBlackSmall.m_height + 1) << 1);

            drawItemsList(g, strList, x, y, w, pdaSelectedItem, isPDAStudentSelected, PDAContentW - 4 * 2 );
            break;

         case 14:
         case 15:
            if(showStoreItemInfos)
            {
               x = PDAContentXPos + 8;
               y = PDAContentYPos + (PDAContentH >> 3) + 5;
               // The width subtracts twice the x position of the content area, not only a margin.
               w = PDAContentW - PDAContentXPos * 2 - 10;

               str = Game.getWords(Game.STORE_ITEMS_INDEX[studentsInDorm[studentSelectedIndex] * 10 + pdaSelectedItem * 5 + 0]);
               SimUI.drawTextWrap(str.toCharArray(), w, x, y, 0, 0, (byte) 0);
               // In the description view the break leaves the switch, so the confirm and choice
               // parts below are drawn only in the item detail view.
               break;
            }
            else
            {
               str = Game.getWords(Game.STORE_ITEMS_INDEX[studentsInDorm[studentSelectedIndex] * 10 + pdaSelectedItem * 5 + 1]);
               x = PDAContentXPos + ((PDAContentW - SimUI.TextWidth(str.toCharArray(), 0, str.length())) >> 1);
               y = (PDAContentYPos + PDAContentH / 3) + 5;
               SimUI.drawText(str.toCharArray(), 0, str.length(), x, y, true);

               x = (PDAContentXPos + (PDAContentW >> 3));
               y = y + Game.fontBlackSmall.m_height + (3 * 2);

               //Draw the item stat icon
               drawLSicons = true;
               SimUI.DrawIcon(g, StatsIcons, x, y, (byte) Game.STORE_ITEMS_INDEX[studentsInDorm[studentSelectedIndex] * 10 + pdaSelectedItem * 5 + 2], (byte) 0);

               x += 25;
               int itemStats = Game.STORE_ITEMS_INDEX[studentsInDorm[studentSelectedIndex] * 10 + pdaSelectedItem * 5 + 3];
               // The heart count is cast to byte, so a stored value above 127 draws no hearts.
               for(int i = 0; i < (byte) itemStats; ++i)
               {
                  // Hearts are centred on the stat icon row using DI_height, the icon height.
                  KGraphics.drawRegion(Hearts, 0, 15, 10, 10, 0, x, y + (((DI_height + 4 - 2) - 10) >> 1));
                  x += 10 + 3;
               }

               str = new StringBuffer().append("x").append(storeItemPrice).toString();
               drawLSicons = false;
               y -= 1;
               x = PDAContentXPos + PDAContentW - (12*9);
               KGraphics.drawRegion(OlymposIcons, 0, 0, 36, 24, 0, x, y);

               x += 36 + 2;
               SimUI.drawText(str.toCharArray(), 0, str.length(), x, y, true);

               y += 24 + 2;
            }

            // scopeH is the space left between the item details and the bottom margin of the
            // content area, used to centre the confirm row.
            w = (PDAContentYPos + PDAContentH - 3);
            scopeH = (w - y);

            //Draw confirmation
            if(storeBuyConfirm)
            {

               scopeY = PDAContentYPos + (PDAContentH / 3) - 10;
               SimUI.DrawIcon(g, CharacterIcons, KCanvas.m_width - 33 >> 1, scopeY - 33, studentsInDorm[studentSelectedIndex], (byte) 0);

               x = PDAContentXPos + (PDAContentW >> 2);
               y += ((scopeH - (Game.fontBlackSmall.m_height + 2 *1)) >> 1); 
               str = Game.getWords(1173);
               w = Game.fontBlackSmall.textWidth(str.toCharArray(), 0, str.length());
               SimUI.drawText(str.toCharArray(), 0, str.length(), x, y + 3, true);                  

               x = x + (w + 5 + 10 + 3);
               strYes = Game.getWords(1245);
               strNo = Game.getWords(1249);
               yesW = SimUI.TextWidth(strYes.toCharArray(), 0, strYes.length());
               // The no width already includes its 6 pixels of padding here, while the yes width
               // gets it two lines below.
               noW = Game.fontBlackSmall.textWidth(strNo.toCharArray(), 0, strNo.length()) + 3 * 2;
               yesX = x;
               yesW += 3 * 2;
               SimUI.DrawBox(g, x - 2, y, yesW, Game.fontBlackSmall.m_height + 2 * 1,
                  (storeConfirmChoice == 0) ? 0xBEEDFD : 0xCCCCFE,
                  new int[] {0, (storeConfirmChoice == 0) ? 0xBEEDFD : 0xAA7EF9}, false);
               SimUI.drawText(strYes.toCharArray(), 0, strYes.length(), x, y + 3, true);   
               x += (yesW + 6 + 10);
               noX = x;
               SimUI.DrawBox(g, x - 2, y, noW, Game.fontBlackSmall.m_height + 2 * 1,
                  (storeConfirmChoice == 1) ? 0xBEEDFD : 0xCCCCFE,
                  new int[] {0, (storeConfirmChoice == 1) ? 0xBEEDFD : 0xAA7EF9}, false);
               SimUI.drawText(strNo.toCharArray(), 0, strNo.length(), x + 1, y + 3, true);
               x = (storeConfirmChoice == 0) ? yesX : noX;

               SimUI.drawTriangle(g, x - 10 - 3 - offsetTriangle, y + 3 * 2, 5, 9, 0xFF0000, 0xFFFFFF, (byte) 0);

               //If the user has confirmed an action, draw message
               if(showSuccessMessage)
                  drawSuccessMessage();
            }
            else
            {
               scopeY = PDAContentYPos + (PDAContentH / 3) - 10;
               SimUI.DrawIcon(g, CharacterIcons, KCanvas.m_width - 33 >> 1, scopeY - 33, studentsInDorm[studentSelectedIndex], (byte) 0);

               strList = new String[2];
               strList[0] = Game.getWords(1166);
               strList[1] = Game.getWords(1173);

               w = getLargestWidth(strList, PDAContentW - 4 * 2);
               x = ((PDAContentW - w) >> 1) + 15;
               y = PDAContentYPos + PDAContentH - 10 - ((Game.fontBlackSmall.m_height + 1) << 1);
               drawItemsList(g, strList, x, y, w, itemSelectedIndex, true, PDAContentW - 4 * 2);
            }
            break;
      }
   }

}
