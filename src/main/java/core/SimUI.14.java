package core;

import javax.microedition.lcdui.Graphics;

import kernel.KCanvas;
import kernel.KRes;
import kernel.KResource;

public final class SimUI
{
	public static SimUI	m_instance;

	public static final byte	ACTION_BAR_HEIGHT	= (byte) (24+15 + (SimUI.actionBar_shift << 1));

	public static final byte	ItemDescriptorHeight																						= (byte) (14 + SimUI.bubble_offset);
	public byte								ItemDescriptorYPos;
	public static final int[][]	AreaItemDescriptions																						= { { 2703, 2707, 2711, 5745 }, { 2715, 2719, 2723, 5745 }, { 2727, 2731, 2735, 5745 }, { 2742, 2748, 2752, 5745 }, {5723,5731,5741,5735,5745}, {5758,5764,5768,5774} };

	private short							areaH;

	public KRes				PDADialogIcon;
	public byte				RewardValueStrWidth;

	public int								DialogBoxColor;
	public int[]							DialogBoxBorders;
	public byte Talker2ID;
	public short							DialogBoxWidth;
	public short							DialogBoxHeight;
	public short							DialogTop;
	public short							DialogLeft;
	public short							DialogTextWidth;
	public short							DialogTextHeight;
	public short							DialogTextTop;
	public short							DialogTextLeft;
	public static int						TITLE_BAR_HEIGHT;

	public KRes				BellIcon;

	public byte						MenuIdx;
	public short[]				MenuX;
	public short[]				MenuContentX;
	public short[]				MenuY;
	public short[]				MenuContentY;
	public short[]				MenuWidth;
	public short[]				MenuHeight;
	public short[]				MenuTextHeight;
	public short[]				MenuContentW;
	public short[]				MenuContentH;
	public short[]				MenuTitleX;
	public short[]				MenuTitleY;
	public byte[]					MenuArrowXIncrement;
	public byte[]					MenuFrameCpt;
	public char[][]				MenuText;
	public int[]					MenuScrollData;
	public char[][]				MenuTitle;
	public char[][][]			MenuChoices;
	public int[]					MenuAnchor;
	public int[]					MenuTextAnchor;
	public int[]					MenuInnerColor;
	public int[]					MenuArrowColor;
	public int[]					MenuArrowBorderColor;
	public int[][]				MenuBorderColors;
	public byte[]					MenuCurrentChoice;
	public byte[]					MenuHighlightWidth;
	public byte[]					MenuHighlightHeight;
	public KRes[]					MenuIcon;
	public char[][]				MenuQuestionQuestion;
	public boolean[]			MenuShowActivityIcon;
	public byte[]					MenuIconType;
	public boolean[]			MenuShowGoalRewards;
	public byte				CurrentMenuItem;
	
	public	int	menuIdxProtected;
	
		public static final int[]	MENU_COLOR;

		public static final int[]	BOX_SELECTION_COLOR_TO;
		public static int					boxSelectionIdx;
		
		public int							speechDivotY1;
		public int							speechDivotY2;

		public static String processText(char[] text, byte p){
			
			String str=new String(text);
			
			for (int i=0; i<text.length;i++){
				if (text[i]=='$'){
					String	pre=str.substring(0, i);
					switch (text[i+1]){
					case 'N':
					case 'x':
					case 'n':
					case 'X':
						str=pre.concat(Game.getWords(Game.Student_Names[p]));
						// Only the first '$' token is expanded: every handled code returns at
						// once, so later tokens stay as raw text. A '$' as the last char reads
						// past the array.
						str=str.concat(new String(text).substring(i+2));
						return str;
						
					case 'p':
					case 'P':
						str=pre.concat(Game.getWords(Game.STR_RANK_NAMES_IDX[p]));
						str=str.concat(new String(text).substring(i+2));
						return str;
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						int	rating;
						// "$10" is the only two-digit rating; i is bumped so the substring at i+2
						// skips both digits, e.g. "$10x" keeps "x".
						if (text[i+1]=='1' && i+2<text.length && text[i+2]=='0'){
							
							rating=10;
							i++;
						}else
							rating=text[i+1]-'0';
		          
		          // five star glyphs: full, half or empty
		          char[] star=new char[2];
		          star[1]=0x00;
		          // Ratings count half stars over five stars: 7 gives two full, one half, then two
		          // empty glyphs (7-2-2-2=1, then 1-1=0).
		          for (int s=0; s<5; s++)
		          {
		            if (rating >= 2)
		            {
		              star[0]=1;
		              rating -= 2;
		            }
		            else if (rating >= 1)
		            {
		              star[0]=2;
		              rating--;
		            }
		            else
		            {
		              star[0]=3;
		            }
		            // Each star adds its glyph code followed by a zero char, so every rating adds
		            // ten chars to the text.
		            pre=pre+star[0]+star[1];
		          }
		          
						str=pre.concat(new String(text).substring(i+2));
						return str;
					case 'A':
					case 'a':
						
						// Reads the row for the current location and the column for the current
						// item; both must be in range for AreaItemDescriptions.
						str=pre.concat(Game.getWords(SimUI.AreaItemDescriptions[Game.currentLocation][SimUI.m_instance.CurrentItem]));
						str=str.concat(new String(text).substring(i+2));
						return str;
					default:
						i++;
					}
				}
				
			}
			return str;	
		}

		
	// 0 and 1 are speech bubbles placed above the divot, 2 to 4 are boxed dialogs
	private void InitDialogBox300K(byte type) { 
		if (type == 0 || type == 1)
		{
			if (type == 1)
				DialogBoxColor = 0xCE76A2;
			else
				DialogBoxColor = 0xffffff;
			DialogTop = 1;
			
			// The bubble ends 12 pixels above the higher of the two divot points, so the divot
			// tail fits below it.
			DialogBoxHeight = (short) ((speechDivotY1 < speechDivotY2 ? speechDivotY1 : speechDivotY2) - 12);
			DialogBoxWidth = (short) (KCanvas.m_width - 12);
			// Centers horizontally; with width-12 this always leaves a 6 pixel margin per side.
			DialogLeft = (short) (KCanvas.m_width - DialogBoxWidth >> 1);
		}
		else if (type == 2 || type == 3 || type == 4)
		{
			// Talker 9 or the end of the game use the purple scheme and icon; only talker 10 uses
			// the pink one. Other talkers keep the previous colours and icon.
			if (Talker2ID == 9 || Game.TheEnd)
			{
				DialogBoxColor = 0xAA93E9;
				DialogBoxBorders = new int[]{ 0x6532CB, 0xAA93E9, 0x6532CB };
				
				PDADialogIcon = KResource.load((short) 23563, (byte) 1);
				
			}
			else if (Talker2ID == 10)
			{
				DialogBoxColor = 0xffccff;
				DialogBoxBorders = new int[]{ 0xff99ff, 0xffccff, 0xff99ff };
				
				PDADialogIcon = KResource.load((short) 16392, (byte) 1);
				
			}
			if (type == 3)
			{
				DialogBoxWidth = (short) (KCanvas.m_width - 2);
				// Leaves 30 pixels at the bottom plus a 2 pixel margin.
				DialogBoxHeight = (short) (KCanvas.m_height - 30 - 2);
				DialogTop = 1;
			}
			else if (type == 4)
			{
				DialogBoxWidth = (short) KCanvas.m_width;
				DialogBoxHeight = (short) ((KCanvas.m_height >> 1) - (KCanvas.m_height >> 4));
				// Centers the box in the band between the action bar and the bottom 30 pixel
				// strip.
				DialogTop = (short) (ACTION_BAR_HEIGHT + ((KCanvas.m_height - 30-ACTION_BAR_HEIGHT - DialogBoxHeight) >> 1));
			}
			else
			{
				DialogBoxWidth = (short) (KCanvas.m_width - 10);
				DialogBoxHeight = areaH;
				DialogTop = (short) ((KCanvas.m_height - DialogBoxHeight) >> 1);
			}
			DialogLeft = (short) ((KCanvas.m_width - DialogBoxWidth) >> 1);
		} 
		// Type 4 keeps its full width box and its text rectangle is left unchanged from the last
		// call.
		if (type != 4)
		{
			// Insets by a 2 pixel border on every side; the text area then insets a further 6
			// left, 6 right, 3 top and 3 bottom.
			DialogLeft += 2;
			DialogTop += 2;
			DialogBoxWidth -= 4;
			DialogBoxHeight -= 4;
			
				DialogTextLeft = (short) (DialogLeft  +2+6);
				DialogTextTop = (short) (DialogTop + 3 + 2);
				
				DialogTextWidth = (short) (DialogBoxWidth - (2+6) - 6);
				DialogTextHeight = (short) (DialogBoxHeight - 6 - 2);
		}
	}

	private static void drawBoxSelection(Graphics g, int x, int y, int w, int h,
			int borderColor, boolean drawComet) {
		int color=g.getColor();
		g.setColor(borderColor);
		// Two nested 1 pixel outlines form a 2 pixel frame outside the x,y,w,h area.
		g.drawRect(x-1, y-1, w+1, h+1);
		g.drawRect(x-2, y-2, w+3, h+3);
		
		if (drawComet)
			drawCometRectangle(g, x-1, y-1, w+2, h+2);

		// Restores the caller's colour so surrounding drawing is unaffected.
		g.setColor(color);
	}
	/**
	 * Fonction dessinant un rectangle avec la couleur évoluant continuellement selon sa position dans le rectangle.
	 * La traînée part de la position boxSelectionIdx et longe le contour dans le sens inverse des aiguilles d'une montre.
	 * x,y,w,h : position et taille du rectangle à dessiner.
	 */
	private static void drawCometRectangle(Graphics g, int x, int y, int w, int h) {

		
		int w2=(w<<1);
		int h2=(h<<1);
		// maxDist is twice the full perimeter, so the trail start walks the outline in two laps
		// per index cycle.
		int maxDist = w2+h2;

		// the comet covers 70% of the perimeter
		int boxCpt = (maxDist*70)/100;

		int col_R = (255);
		int col_G = (255);
		int col_B = (0);

		// Per-pixel integer steps from yellow (255,255,0) to the location's target colour; integer
		// division truncates, so the tail may stop short of the target.
		int col_R_stepPerPixel = ( ((BOX_SELECTION_COLOR_TO[Game.currentLocation]&0x00ff0000)>>16)-(255)) / boxCpt;		
		int col_G_stepPerPixel = (((BOX_SELECTION_COLOR_TO[Game.currentLocation]&0x0000ff00)>>8)-(255)) / boxCpt;		
		int col_B_stepPerPixel = ((BOX_SELECTION_COLOR_TO[Game.currentLocation]&0x000000ff) - (0)) / boxCpt;		

		int x2 = x + w - 1;
		int y2 = y + h - 1;

		int _boxSelectionIdx = boxSelectionIdx;


		int newPos = _boxSelectionIdx % maxDist;
		// Java's % keeps the sign of the dividend, so a negative index is wrapped into
		// 0..maxDist-1.
		if (newPos < 0)
			newPos += maxDist;

		// start position and direction of the dot depending on the
		// rectangle dimensions and the position step
		int deltaX = 0, deltaY = 0;
		int dirX = 0, dirY = 0;

		if (newPos < w) {
			dirX = -1;
			deltaX = x + newPos;
			deltaY = y ;
		} else if (newPos < w + h) {
			dirY = -1;
			deltaX = x2;
			deltaY = y + newPos - w;
		} else if (newPos < w+w + h) {
			dirX = 1;
			deltaX = x2 - newPos + w + h; 
			deltaY = y2;
		} else {
			dirY = 1;
			deltaX = x;
			deltaY = y2 - newPos + w+w + h;
		}

		// draw the comet pixel by pixel, fading towards the target color
		while (--boxCpt >=0) {
			
			// keep the dot on the rectangle outline
			if (deltaY < y)
				deltaY = y;
			else if (deltaY > y2)
				deltaY = y2;

			if (deltaX < x)
				deltaX = x;
			else if (deltaX > x2)
				deltaX = x2;

			// if the position has reached one of our corners, the direction
			// should be recomputed again.
			if (deltaX == x) {
				if (deltaY == y) {
					dirX = 0;
					dirY = 1;
				} else if (deltaY == y2) {
					dirX = 1;
					dirY = 0;
				}
			} else if (deltaX == x2) {
				if (deltaY == y) {
					dirX = -1;
					dirY = 0;
				} else if (deltaY == y2) {
					dirX = 0;
					dirY = -1;
				}
			}
			g.setColor(col_R<<16|col_G<<8|col_B);
			g.fillRect(deltaX, deltaY, 1, 1);
			deltaX += dirX;
			deltaY += dirY;

			col_R += col_R_stepPerPixel;
			col_G += col_G_stepPerPixel;
			col_B += col_B_stepPerPixel;
		}


	}
	private void BeginMenu$7fea1840(final int innerColor, final int bhaut, final int bmilieu,
			final int bbas, final byte _MENUIDX) {
		if(_MENUIDX == -1){
			// With no menu given, slots cycle through 0..2, skipping the protected slot or one
			// whose border array is too short.
			MenuIdx %= 3;
			if (MenuIdx == menuIdxProtected||MenuBorderColors[MenuIdx].length < 3)
				MenuIdx++;MenuIdx %= 3;
		}
		{
			MenuBorderColors[MenuIdx][2] = bhaut;
			MenuBorderColors[MenuIdx][1] = bmilieu;
			MenuBorderColors[MenuIdx][0] = bbas;
			MenuInnerColor[MenuIdx] = innerColor;
		}
		MenuArrowColor[MenuIdx] = 0x0;
		MenuArrowBorderColor[MenuIdx] = 0x0;
		 MenuX[MenuIdx] = 0;
		MenuY[MenuIdx] = 0;
		// 16 is the frame padding: FinalizeMenu subtracts it to get the content size, 8 per side.
		MenuWidth[MenuIdx] = 16;
		MenuHeight[MenuIdx] = 16;
		MenuTextHeight[MenuIdx] = 0;
		MenuCurrentChoice[MenuIdx] = 0;
		MenuHighlightWidth[MenuIdx] = 0;
		MenuHighlightHeight[MenuIdx] = 0;
		MenuAnchor[MenuIdx] = 3;
		MenuTextAnchor[MenuIdx] = 3;
		MenuTitle[MenuIdx] = null;
		MenuText[MenuIdx] = null;
		MenuChoices[MenuIdx] = null;
		MenuContentW[MenuIdx] = (short) (KCanvas.m_width - 16);
		MenuContentH[MenuIdx] = (short) (KCanvas.m_height - 16);
	}

	// returns the index of the finalized menu and moves on to the next one
	private byte FinalizeMenu() {
		if (MenuTitle[MenuIdx] != null) {
			int w;
			// Widens the menu so the title fits inside the 16 pixel padding.
			if ((w = TextWidth(MenuTitle[MenuIdx],0,
					MenuTitle[MenuIdx].length)) > MenuWidth[MenuIdx]- 16)
				MenuWidth[MenuIdx] += w - (MenuWidth[MenuIdx] -16);
		}
		if (MenuShowGoalRewards[MenuIdx]) 
		{
			// Room for two reward entries, each a value string plus 12 and 24 pixels, with a 24
			// pixel gap, minus 3.
			short rewardSize = (short) ((((RewardValueStrWidth + 12 + 24) << 1) + 24) - 3);
			if (MenuWidth[MenuIdx] < rewardSize + 16)
				MenuWidth[MenuIdx] = (short) (rewardSize + 16);
		}
		
		// A menu wider than the screen is cut to the screen width minus 2.
		if (MenuWidth[MenuIdx] > KCanvas.m_width)
			MenuWidth[MenuIdx] = (short) (KCanvas.m_width-2);
			
		// The menu must fit below the item descriptor strip.
		if (MenuHeight[MenuIdx] > KCanvas.m_height - (ItemDescriptorYPos + ItemDescriptorHeight))
			MenuHeight[MenuIdx] = (short) (KCanvas.m_height - (ItemDescriptorYPos + ItemDescriptorHeight));
		// The full height, title bar included, is kept for vertical placement before the title bar
		// is taken off.
		short h = MenuHeight[MenuIdx];

		if (MenuTitle[MenuIdx] != null)
			MenuHeight[MenuIdx] -= TITLE_BAR_HEIGHT;

		MenuX[MenuIdx] = (short) GetHorizontalOffset(MenuWidth[MenuIdx], KCanvas.m_width, MenuAnchor[MenuIdx]);
		MenuY[MenuIdx] = (short) (ItemDescriptorYPos + ItemDescriptorHeight + GetVerticalOffset(h, (areaH - ItemDescriptorHeight)-1, MenuAnchor[MenuIdx]));

		if (MenuTitle[MenuIdx] != null)
			MenuY[MenuIdx] += TITLE_BAR_HEIGHT;
		MenuContentX[MenuIdx] = (short) (MenuX[MenuIdx] + 3 + 5 - ( 0));
		MenuContentY[MenuIdx] = (short) (MenuY[MenuIdx] + 3 + 5 - ( 0));
		MenuContentW[MenuIdx] = (short) ((MenuWidth[MenuIdx] - 16 + (  0)));
		MenuContentH[MenuIdx] = (short) (MenuHeight[MenuIdx] - 16 + (  0));

		if (MenuTitle[MenuIdx] != null) {
			MenuTitleX[MenuIdx] = MenuContentX[MenuIdx];
			MenuTitleY[MenuIdx] = (short) (MenuContentY[MenuIdx] - TITLE_BAR_HEIGHT - 5 + GetVerticalOffset(TextHeight(MenuTitle[MenuIdx],0,
					MenuTitle[MenuIdx].length,true), TITLE_BAR_HEIGHT,
					2));
		}
		MenuArrowXIncrement[MenuIdx] = 0;
		MenuFrameCpt[MenuIdx] = 0;
		// Returns the slot just built, then moves MenuIdx on; callers that passed an explicit slot
		// restore it.
		return MenuIdx++;

		
	}

	private static int GetMenuButtonWidth(char[] menuElemTitle) {
		return TextWidth(menuElemTitle,0,
					menuElemTitle.length)+ 2 + 4;
	}

	private static int GetMenuButtonHeight(char[] menuElemTitle) {
		return TextHeight(menuElemTitle,0,
					menuElemTitle.length,true) + 2 + 4;
	}

	private void MenuAddTitle(final char[] title) {
		MenuHeight[MenuIdx] += TITLE_BAR_HEIGHT;
		MenuTitle[MenuIdx] = title;
		
	}

	private void MenuAddText( char[] text) {
		
		MenuText[MenuIdx] = text;
		// Both width and height grow from the 16 pixel base set in BeginMenu.
		MenuWidth[MenuIdx] += getLargestLineByText(text, MenuContentW[MenuIdx],0);
		MenuHeight[MenuIdx] += getTextSize(text,MenuContentW[MenuIdx], 0,0);
		MenuScrollData[MenuIdx] = 0;
		MenuTextHeight[MenuIdx] = MenuHeight[MenuIdx]; 
	}

	private void MoveMenuTo(final int MenuIdx, final int x, final int y) {
		// Moves frame, content and title together so their offsets are kept.
		int y_increment = MenuY[MenuIdx] - y;
		int x_increment = MenuX[MenuIdx] - x;
		MenuX[MenuIdx] -= x_increment;
		MenuContentX[MenuIdx] -= x_increment;
		MenuTitleX[MenuIdx] -= x_increment;
		MenuY[MenuIdx] -= y_increment;
		MenuContentY[MenuIdx] -= y_increment;
		MenuTitleY[MenuIdx] -= y_increment;
	}

	private byte MakeMessageBox(final char[] strMsg, final char[] boxtitle, final int anchor, int textanchor, 
			final boolean drawRewardIconsIfNeeded, final int innerColor,
			final int bhaut, final int bmilieu, final int bbas, final byte MenuIdx) {
		// An explicit slot is used only for this call; the current index is restored after
		// FinalizeMenu.
		final byte originalMenuIdx = this.MenuIdx;
		if (MenuIdx != -1)
			this.MenuIdx = MenuIdx;
		BeginMenu$7fea1840(innerColor, bhaut, bmilieu, bbas, MenuIdx);
		MenuAnchor[this.MenuIdx] = anchor;
		MenuTextAnchor[this.MenuIdx] = textanchor;
		if (boxtitle != null)
			MenuAddTitle(boxtitle);

		
		if (strMsg != null)
			MenuAddText(strMsg);
		MenuShowGoalRewards[this.MenuIdx] = drawRewardIconsIfNeeded;
		if (drawRewardIconsIfNeeded) {
			// 28 pixels of height for the reward icon row.
			MenuHeight[this.MenuIdx] += 28;
		
			char[] text=": 999".toCharArray();
			SimUI.m_instance.RewardValueStrWidth = (byte) TextWidth(text,0,text.length);
			if (SimUI.m_instance.OlymposIcons == null)
				SimUI.m_instance.OlymposIcons = KResource.load((short) 16394, (byte) 1);
			
		}
		final byte result = FinalizeMenu();
		if (MenuIdx != -1)
			this.MenuIdx = originalMenuIdx;
		return result;
		
	}

	

	public final byte MakeQuestionBox(final char[] strMsg, final char[] boxtitle, final char[] questionText, boolean drawActivityIcon, byte activityIconType,final byte MenuIdx) {
	
		final byte originalMenuIdx = this.MenuIdx;
		Game.safestChoiceOn = false;
		if (MenuIdx != -1)
			this.MenuIdx = MenuIdx;
		int stringButtonsWidth;
		int stringButtonsHeight;
		BeginMenu$7fea1840(MENU_COLOR[4], 
				0x8864E5,
				0xB8A7E3,
				0x8864E5,
				MenuIdx);

		CurrentMenuItem = 0;
	
		
		
		MenuShowActivityIcon[this.MenuIdx]=drawActivityIcon;
		if (boxtitle!=null){
			// The box title is drawn as body text and strMsg as the title bar.
			MenuAddText(processText(boxtitle, Talker2ID).toCharArray());
		}
		if (questionText != null)
		{
			MenuQuestionQuestion[this.MenuIdx] = questionText;
			MenuWidth[this.MenuIdx] += getLargestLineByText(questionText, MenuContentW[this.MenuIdx],0);
			MenuHeight[this.MenuIdx] += getTextSize(questionText,MenuContentW[this.MenuIdx], 0,0);
			MenuTextHeight[this.MenuIdx] = MenuHeight[this.MenuIdx];
		}
		else
		{
			MenuQuestionQuestion[this.MenuIdx] = null;
		}
		if (strMsg!=null){
			MenuAddTitle(processText(strMsg, Talker2ID).toCharArray());
		}else
		
			MenuTitle[this.MenuIdx] = null;
				
		
		if (drawActivityIcon)
		{
			MenuIconType[this.MenuIdx] = activityIconType;
			if (activityIconType == 0)
				MenuIcon[this.MenuIdx] = KResource.load((short) 19461, (byte) 1);
			else
				MenuIcon[this.MenuIdx] = KResource.load((short) 3077, (byte) 1);
			// Adds the activity icon height plus 9 pixels of spacing.
			MenuHeight[this.MenuIdx] += 28+9;
		}

		MenuChoices[this.MenuIdx] = new char[][]{ Game.getWords(1245).toCharArray(), Game.getWords(1249).toCharArray()};

		
		stringButtonsWidth = GetMenuButtonWidth(MenuChoices[this.MenuIdx][0]);
															stringButtonsWidth += GetMenuButtonWidth(MenuChoices[this.MenuIdx][1]);
			// The two buttons sit side by side with a 2 pixel gap.
			stringButtonsWidth += 2;
		
		stringButtonsHeight = GetMenuButtonHeight(MenuChoices[this.MenuIdx][0]);
		if (stringButtonsWidth > MenuWidth[this.MenuIdx] - 16)
			MenuWidth[this.MenuIdx] += stringButtonsWidth - (MenuWidth[this.MenuIdx] - 16);
		MenuHeight[this.MenuIdx] += stringButtonsHeight+4 ;
		final byte result = FinalizeMenu();
		if (MenuIdx != -1)
			this.MenuIdx = originalMenuIdx;
		return result;
		
	}

	public final byte MakeEndOfDayMessage(final char[] str, final boolean drawRewardIconsIfNeeded) {
		String text;
		BeginMenu$7fea1840( 0xAA93E9, 0x6532CB, 0xAA93E9, 0x6532CB, (byte) -1);
		MenuShowGoalRewards[MenuIdx] = drawRewardIconsIfNeeded;
		MenuText[MenuIdx] = str;
		if (drawRewardIconsIfNeeded) {
			text = ": 999";
			SimUI.m_instance.RewardValueStrWidth = (byte) TextWidth(text.toCharArray(),0,text.length());
			
		}else
			this.BellIcon = KResource.load((short) 23561, (byte) 1);
		MenuIcon[MenuIdx] = KResource.load((short) 23563, (byte) 1);
		MenuTextHeight[MenuIdx] = (short) getTextSize(MenuText[MenuIdx], KCanvas.m_width - 6, 0,  0);
		// Fills the area height and full screen width; FinalizeMenu still limits the height to
		// below the item descriptor.
		MenuHeight[MenuIdx] = (short) (areaH);
		MenuWidth[MenuIdx] = (short) KCanvas.m_width;
		return FinalizeMenu();
	}

		}
