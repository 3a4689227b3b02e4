/*
 * Runs a board mini-game with twenty tiles set in a rectangular ring around a central picture. A
 * cursor runs round the ring, slows down, then flashes on the tile where it stops, and that tile's
 * value is passed to Game as a bonus. The constructor loads icons, works out every tile position,
 * shuffles the board and enters the title state. Move drives the state machine from FIRE presses
 * and elapsed time, and sets Draw when the screen has changed. Frame paints according to State
 * and, outside the title state, clears Draw again. release frees the loaded resources.
 */
package minigame;

import core.Game;
import core.SimUI;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import kernel.KCanvas;
import kernel.KGraphics;
import kernel.KMath;
import kernel.KRes;
import kernel.KResource;
import kernel.KSound;

public final class MGCupidBoard
{
	public 	KRes[] Icons;
   /**
    * Twenty tile values from 0 to 7: three each of 0, 1, 2, 3 and 7, two each of 5 and 6, and one
    * 4. A value indexes PakReference and PosInPak to pick an icon sheet and a cell.
    */
   public 	static final byte[] UNSHUFFLED_BOARD = new byte[]{0,0,0,1,1,1,2,2,2,3,3,3,7,7,7,4,6,6,5,5};
   public 	Image[] LargeIcons = new Image[4];
	/**
	 * Holds the shuffled copy; it matches the position arrays in length, so index i is both a tile
	 * and a ring slot.
	 */
	public 	byte[] Board = new byte[MGCupidBoard.UNSHUFFLED_BOARD.length];
	public 	KRes CupidIcon;
	public 	KRes Hearts;

	//Animation variables
	public short[] BoardXPos = new short[MGCupidBoard.UNSHUFFLED_BOARD.length];
	/**
	 * Top-left pixel of each ring slot, filled clockwise from the top-left corner; slots 0, 5, 10
	 * and 15 are the large corner tiles.
	 */
	public short[] BoardYPos = new short[MGCupidBoard.UNSHUFFLED_BOARD.length];
	/**
	 * Margins that centre the ring on screen; Frame also uses them to size the pink board
	 * background and the bonus box.
	 */
	public 	byte XOffset, YOffset;
	public 	String PressFiveStr = null;
	public 	String fiveContinue;
	/**
	 * Repaint request: Move and SetState set it, and the non-title branch of Frame clears it once
	 * the board is painted.
	 */
	public 	boolean Draw = false;
	public boolean DisplayBonusMsg = false;
   public 	byte State;
   /**
    * Counts flash ticks in ST_FLASH_XTIMES; the seventh tick moves on to the bonus screen.
    */
   public 	byte counter = 0;
   public 	boolean ShowSquare = true;
   /**
    * Ring index in the range 0 to 19, wrapped back to 0 by Move.
    */
   public 	byte CursorPos = 0;
   /**
    * TimeBeforeUpdate is the delay in milliseconds between cursor steps and grows from 50 to 400
    * while the spin slows; EndOfGameAnimUpdate is the delay between flash toggles.
    */
   public 	short TimeBeforeUpdate = 50,
                          EndOfGameAnimUpdate = 100;

   public 	long LastUpdate;

   /**
    * Maps a tile value to an index into Icons; PosInPak, filled in the constructor, gives the cell
    * inside that sheet, so value 5 uses Icons[1] cell 2.
    */
   public 	byte[] PakReference = new byte[]{0,0,0,0,1,1,2,1};
   public 	byte[] PosInPak = new byte[8];
   public 	String BonusStr1,BonusStr2;

   public MGCupidBoard()
   {
		Icons = new KRes[3];
		Icons[0] = KResource.load((short) 16391, 1);
		Icons[1] = KResource.load((short) 16386, 1);
		Icons[2] = KResource.load((short) 16390, 1);
		CupidIcon = KResource.load((short) 23562,1);

		PressFiveStr = Game.getWords(2026);
      PosInPak[0] = 0;
      PosInPak[1] = 1;
      PosInPak[2] = 2;
      PosInPak[3] = 3;
      PosInPak[4] = 1;
      PosInPak[5] = 2;
      PosInPak[6] = 2;
      PosInPak[7] = 0;

		// Screen width minus four small tiles of 20 px and two corner tiles of 24 px, halved; at a
		// width of 176 this is (176 - 80 - 48) >> 1 = 24.
		XOffset = (byte)((KCanvas.m_width - 4 * (18 + 2) - ((22 + 2) << 1)) >> 1);
      YOffset = (byte)((KCanvas.m_height - 4 * (18 + 2) - ((22 + 2) << 1)) >> 1);

		BoardXPos[0] = (short)XOffset;
		BoardYPos[0] = (short)YOffset;
		int i;
		// Slots 1 to 5 run along the top at 20 px steps after the 24 px corner; slot 5 lands at
		// XOffset + 104, which is the right corner position, 128 at a width of 176.
		for (i = 1; i < 6; ++i)
		{
			BoardXPos[i] = (short)(XOffset + ((22 + 2) + (i - 1) * (18 + 2)));
			BoardYPos[i] = (short)YOffset;
		}
		// Slots 6 to 9 run down the right column, which sits one small tile in from the right
		// margin.
		for (; i < 10; ++i)
		{
			BoardXPos[i] = (short)((KCanvas.m_width - XOffset - (18 + 2)));
			BoardYPos[i] = (short)(((22 + 2) + (i - 6) * (18 + 2)) + YOffset);
		}
		// c less YOffset is the top of the bottom row, one 20 px step below slot 9; slot 10 is the
		// bottom-right corner.
		int c = BoardYPos[i - 1] + (18 + 2) + YOffset;
		BoardXPos[i] = (short)((KCanvas.m_width - XOffset - (22 + 2)));
		BoardYPos[i++] = (short)(c - YOffset);
		// Slots 11 to 14 run right to left along the bottom, 4 px lower than the corner tops.
		for (; i < 15; ++i)
		{
			BoardXPos[i] = (short)((XOffset + ((14 - i) * (18 + 2)))+(22+2));
			BoardYPos[i] = (short)(c - YOffset + 4);
		}
		BoardXPos[i] = (short)(XOffset);
		BoardYPos[i++] = (short)(c - YOffset);
		// Slots 16 to 19 climb the left column: slot 19 sits at YOffset + 24 and slot 16 at
		// YOffset + 84.
		for (; i < 20; ++i)
		{
			BoardXPos[i] = (short)(XOffset);
			BoardYPos[i] = (short)(YOffset + ((19 - i) * (18 + 2)) + (22+2));
		}

		if (KSound.s_enabled)
		{
			Game.SoundLoad(32);
		}

		// Must run before any drawing, because the corner images in LargeIcons are built from the
		// shuffled values.
		ShuffleBoard();
		SetState(ST_TITLE);

   }
	final static byte ST_TITLE = 0,
							ST_CAN_ENTER = 1,
							ST_ANIM_XTIMES = 2,
							ST_ANIM_SHOW = 3,
							ST_FLASH_XTIMES = 4,
							ST_SHOW_BONUS = 5;
	/**
	 * Stores the new state and prepares its data. The title state computes its layout and strings,
	 * ST_CAN_ENTER drops them again, and ST_SHOW_BONUS picks message strings from the value under
	 * the cursor and loads the heart sprites.
	 */
	private void SetState(byte s)
	{
		State = s;

		switch (State)
		{
			case ST_TITLE:
				InstructionsStr = Game.getWords(1999);
				Title = Game.getWords(1993) + " " 
						+ Game.getWords(2052);
				Play = Game.getWords(2033);
				TitleWidth = SimUI.TextWidth(Title.toCharArray(),0,Title.length());
				TitleHeight = (byte)SimUI.TextHeight(Title.toCharArray(),0,Title.length(), true);
				PlayWidth = (byte)SimUI.TextWidth(Play.toCharArray(),0,Play.length());
				InstrContentColors = new int[3];
				InstrContentColors[0] = 0xBAC2F3;
				InstrContentColors[1] = 0x422084;
				InstrButtonsColors = new int[2];
				InstrButtonsColors[0] = 0xBAC2F3;
				PlayBtnWidth = PlayWidth;
				// The button is the text width plus 3 px padding on each side plus 2 more, so a
				// text 30 px wide gives a 38 px button.
				PlayBtnWidth += 3 << 1;
				PlayBtnWidth += 2;
				TitleBarPosition = 4;
				TitleBarHeight = 16;
				PlayBtnXPos = ((KCanvas.m_width) >> 1) - (PlayBtnWidth >> 1) + 3;
				SubTitleBarPosition = TitleBarPosition + TitleBarHeight + 1;
				SubTitleBarWidth = 0;
				SubTitleBarHeight = 0;	
				ContentBoxXPos = 6;
				ContentBoxYPos = SubTitleBarPosition+SubTitleBarHeight + 1;
				ContentBoxWidth = KCanvas.m_width-10-2;
				// The content box stops 30 px above the bottom of the screen, leaving room for the
				// Play button bar.
				ContentBoxHeight = KCanvas.m_height - 30 - ContentBoxYPos;
				// Frame uses this height to centre the wrapped instructions vertically inside the
				// content box.
				InstructionStrHeight = (byte)SimUI.getTextSize(InstructionsStr.toCharArray(),ContentBoxWidth - 6, 0,0);
				Draw = true;
				break;
			case ST_CAN_ENTER:
				InstructionsStr = null;
				Title = null;
				Play = null;
				InstrContentColors = null;
				InstrButtonsColors = null;
				Draw = true;
				break;
			case ST_ANIM_XTIMES:
				break;
			case ST_SHOW_BONUS:
				// Value 6 has no second line; Frame checks BonusStr2 for null before measuring or
				// drawing it.
				switch(Board[CursorPos])
				{
					case 0:
					case 1:
					case 2:
					case 3:
						BonusStr1= Game.getWords(2076);
						BonusStr2= Game.getWords(2084);
						break;
					case 4:
						BonusStr1= Game.getWords(2076);
						BonusStr2= Game.getWords(2106);
						break;
					case 5:
						BonusStr1= Game.getWords(2091);
						BonusStr2= Game.getWords(2096);
						break;
					case 6:
						BonusStr1= Game.getWords(2056);
						BonusStr2= null;
						break;
					case 7:
						BonusStr1= Game.getWords(2076);
						BonusStr2= Game.getWords(2096);
						break;
				}
				Hearts = KResource.load((short) 16385, 1);
				// Loaded once and kept, so from this point the non-title branch of Frame draws the
				// continue bar on every repaint.
				if (fiveContinue == null)
	  				fiveContinue = Game.getWords(2443);
				DisplayBonusMsg = true;
				break;
		}

	}

	/**
	 * Shuffles by swapping Board[n-1] with a random index for n from 20 down to 2. It then moves
	 * any 6 out of the corner slots by swapping with random non-corner slots until a non-6 lands,
	 * and finally builds the four enlarged corner images.
	 */
	private void ShuffleBoard()
	{
		int i,n;
		//Copy unshuffled board into Board
		for (i = 0; i < Board.length; ++i)
		{
			Board[i] = MGCupidBoard.UNSHUFFLED_BOARD[i];
		}

		int rand;
		byte tmp;
		for (n = Board.length; n > 1; --n)
		{
			rand = (byte)KMath.getRandom(0,n-1);
			tmp = Board[n - 1];
			Board[n - 1] = Board[rand];
			Board[rand] = tmp;
		}
		boolean Is5,RandIs5;
		for (i = 0; i < Board.length; ++i)
		{
			Is5 = (i%5 == 0);
			if (Is5)
			{
				while (Board[i] == 6)
				{
					rand = (byte)KMath.getRandom(0,Board.length - 1);
					RandIs5 = (rand%5 == 0);
					if (!RandIs5)
					{
						tmp = Board[rand];
						Board[rand] = Board[i];
						Board[i] = tmp;
					}
				}
			}
		}
		// Buffer of 400 ints, enough for one 18x18 cell (324 pixels); cells are stacked
		// vertically, so a tile's cell starts at y = PosInPak * 18.
		int[] rgb = new int[400];
		for (i=0; i < Board.length; ++i)
		{
			Is5 = (i%5 == 0);
			byte ndx = (byte)(i/5);
			if (Is5)
			{
				((Image)Icons[PakReference[Board[i]]].ro_ref).getRGB(rgb,0,18,0,PosInPak[Board[i]] * 18, 18, 18);
				// Scales the cell to 22x22 and stores it under the corner number i / 5, from 0 to
				// 3.
				LargeIcons[ndx] = Image.createRGBImage(KGraphics.scaleImage(rgb, 18, 18, 22, 22),22,22,false);
			}
		}
	}

	/**
	 * The title branch paints the instruction screen whenever Draw is set. Every other state
	 * paints the ring, the cursor, the central picture with its prompt and, once a bonus is known,
	 * the continue bar. The bonus overlay is painted once each time DisplayBonusMsg is set.
	 */
	public final void Frame(Graphics g)
	{

		switch (State)
		{
			case ST_TITLE:
				if (Draw)
				{
					int i = 0;
					g.setColor(0x422084);
					g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
					g.setColor(SimUI.MENU_COLOR[4]);
					g.fillRect(0, KCanvas.m_height - 30, KCanvas.m_width, 30);
                    g.setColor(0xBAC2F3);
                    g.fillRect(0, TitleBarPosition, KCanvas.m_width, TitleBarHeight);
                    g.fillRect((KCanvas.m_width>>1)-(SubTitleBarWidth>>1), SubTitleBarPosition, SubTitleBarWidth, SubTitleBarHeight);
                    //draw content box
					SimUI.DrawBox(g,ContentBoxXPos,ContentBoxYPos,ContentBoxWidth,ContentBoxHeight,InstrContentColors[0], InstrContentColors, false);
					KGraphics.drawRegion(CupidIcon, 0, 0, ((Image)CupidIcon.ro_ref).getWidth(), ((Image)CupidIcon.ro_ref).getHeight(), Sprite.TRANS_MIRROR, 2, 1);
					// i is always 0 here, so the title is simply centred in the title bar.
					SimUI.drawText(Title.toCharArray(),0,Title.length(),((KCanvas.m_width - TitleWidth) >> 1) + i, TitleBarPosition + ((TitleBarHeight - TitleHeight) >> 1), true);
					SimUI.DrawButton(g, Play.toCharArray(), PlayBtnXPos, KCanvas.m_height - 30+1, PlayBtnWidth, 30-2, false);
					SimUI.drawTextWrap(InstructionsStr.toCharArray(), 
										  ContentBoxWidth-6-2, 
										  ContentBoxXPos+3+1, ContentBoxYPos+((ContentBoxHeight - InstructionStrHeight)>>1), 
										  0, 
										  0, 
										  (byte)2);					
				
				}
				break;
			default:
				if (Draw)
				{
					g.setColor(0);
					g.fillRect(0,0,KCanvas.m_width,KCanvas.m_height);
					g.setColor(0xFFCCCC);
					g.fillRect(XOffset,YOffset,KCanvas.m_width - (XOffset << 1),KCanvas.m_height - (YOffset << 1) - 1);
					//Draw board icons onto screen
					g.setColor(0);
					boolean Is5;
					for (int i = 0; i < Board.length; ++i)
					{
						Is5 = (i%5 == 0);
						if (Is5)
						{
							byte ndx = (byte)(i/5);
							// Corner tiles get a 23 px outline around the 22 px image, which is
							// inset by 1.
							g.drawRect(BoardXPos[i],BoardYPos[i] , 18 + 5, 18 + 5);
							g.drawImage(LargeIcons[ndx],BoardXPos[i] + 1, BoardYPos[i] + 1, Graphics.LEFT|Graphics.TOP);
						}
						else
						{
							// Value 6 is drawn as a mood icon; other values use DrawIcon with
							// drawLSicons switched on only for that call.
							if(Board[i] == 6){
								SimUI.DrawMoodIcon(g,Icons[PakReference[Board[i]]], BoardXPos[i],BoardYPos[i], PosInPak[Board[i]]);
							}
								
							else
							{
								SimUI.drawLSicons = true;
								SimUI.DrawIcon(g,Icons[PakReference[Board[i]]], BoardXPos[i],BoardYPos[i], PosInPak[Board[i]], (byte)0);
								SimUI.drawLSicons = false;
							}
									
						
						}
					}

					if (ShowSquare)
					{
						g.setColor(0xFF00FF);
						// The cursor is a double outline: 23 and 25 px on corners, 19 and 21 px on
						// small tiles.
						Is5 = (CursorPos%5 == 0);
						if (Is5)
						{
							g.drawRect(BoardXPos[CursorPos],BoardYPos[CursorPos], 18 + 5, 18 + 5);
							g.drawRect(BoardXPos[CursorPos]-1, BoardYPos[CursorPos]-1 ,18+7,18+7);
						}
						else
						{
							g.drawRect(BoardXPos[CursorPos],BoardYPos[CursorPos],19,19);
							g.drawRect(BoardXPos[CursorPos]-1,BoardYPos[CursorPos]-1, 21, 21);
						}
					}
					int x,y,w,h;
					char[] tmp = PressFiveStr.toCharArray();
					w = SimUI.TextWidth(tmp, 0, tmp.length) + 4;
					h = SimUI.TextHeight(tmp, 0, tmp.length, true) + 4;
	            										
						// Centres the picture and the prompt box as one block: picture height plus
						// a 2 px gap plus the box height.
						y = (KCanvas.m_height - (((Image)CupidIcon.ro_ref).getHeight()+h+2))>>1;
						KGraphics.drawImage(CupidIcon, (KCanvas.m_width>>1)-(((Image)CupidIcon.ro_ref).getWidth()>>1), y);
						g.setColor(SimUI.MENU_COLOR[4]);
						y+=(((Image)CupidIcon.ro_ref).getHeight()+2);
						x = ((KCanvas.m_width-w)>>1);
						SimUI.fillRoundRect(x, y, w, h, 7);
						SimUI.drawText(PressFiveStr.toCharArray(),0, PressFiveStr.length(),x+2, y+2, true);

					Draw = false;

					if (fiveContinue != null)
					{
						g.setColor(0xFF99CB);
						g.fillRect(0,KCanvas.m_height - 30,KCanvas.m_width,30);
						tmp = fiveContinue.toCharArray();
                  		h = SimUI.TextHeight(tmp,0,tmp.length, true)+6;
                  		w = SimUI.TextWidth(tmp,0,tmp.length);
						w += 6;
                  		x = (KCanvas.m_width>>1)-(w>>1);
                  		y = KCanvas.m_height - 30 + ((30-h)>>1);
                  		SimUI.DrawButton(g,tmp,x,y,w,h,false);
					}
				}
				// Sits outside the Draw check, so the overlay is painted over the board once and
				// then skipped until DisplayBonusMsg is set again.
				if (State == ST_SHOW_BONUS)
				{
					if (DisplayBonusMsg)
					{
						int x,y,w,h;
						// First pass measures the box height: half the picture height because the
						// picture overhangs the top edge, the text lines, 12 px for the heart row
						// unless the value is 6, and 22 px for the icon row when the value is 3 or
						// less.
						h = (((Image)CupidIcon.ro_ref).getHeight());
						x = KCanvas.m_width - (XOffset<<1) - 10;
						w = x;
						y = 2 + (h>>1) + 4 + SimUI.getTextSize(BonusStr1.toCharArray(),x - 2, 0, 0);
						if(Board[CursorPos] != 6)//dishearten shows no bonus icon row
							y+=12;
						if(Board[CursorPos] <= 3)
							y=y+20+2;
						if (BonusStr2 != null)
							y += SimUI.getTextSize(BonusStr2.toCharArray(),x - 2, 0, 0) + 2;
						h = y;
						x = (KCanvas.m_width - x)>>1;
						// Centres the box in the area above the 30 px bar, shifted down by a
						// quarter of the picture height.
						y = ((KCanvas.m_height - 30 - y)+(((Image)CupidIcon.ro_ref).getHeight()>>2))>>1;
						int top = y;
						g.setColor(0xFF00FF);
						SimUI.fillRoundRect(x-1, y-1, w+2, h+2, 10);
						g.setColor(0xff66ff);
						SimUI.fillRoundRect(x, y, w, h, 10);
						KGraphics.drawImage(CupidIcon, x + ((w - ((Image)CupidIcon.ro_ref).getWidth())>>1), y-(((Image)CupidIcon.ro_ref).getHeight()>>1));
						y += 5+(((Image)CupidIcon.ro_ref).getHeight()>>1);
						y += SimUI.drawTextWrap(BonusStr1.toCharArray(),w - 2, x+1, y, 0, 0, (byte)2);
						y += 2;
						// Values 0 to 3 and 7 show the heart cell at (0,15), 4 and 5 the cell at
						// (15,15), and 6 shows none; y still advances by 12 for every value.
						switch (Board[CursorPos])
						{
							case 0:
							case 1:
							case 2:
							case 3:
							case 7:
								KGraphics.drawRegion(Hearts, 0, 15, 10, 10, 
				                					0, ((KCanvas.m_width) >> 1) - 5, y);
								break;
							case 4:
								KGraphics.drawRegion(Hearts, 15, 15, 10, 10, 
				               		 0, ((KCanvas.m_width) >> 1) - 5, y);
								break;
							case 5:
									KGraphics.drawRegion(Hearts, 15, 15, 10, 10, 
					                					0, ((KCanvas.m_width) >> 1) - 5, y);
									break;
							case 6:
								break;
						}
						y += 12;
						if (BonusStr2 != null)
							y += SimUI.drawTextWrap(BonusStr2.toCharArray(),w - 2, x+1, y, 0, 0, (byte)2) + 2;
						// Centres a 20 px icon between y and the box bottom: with top 40, h 120
						// and y 130 this gives 130 + ((160 - 130 - 20) >> 1) = 135.
						int yNew = y + (((top+h - y - (20))>>1));
						if(Board[CursorPos] <= 3)
						{
							SimUI.drawLSicons = true;
							SimUI.DrawIcon(g,Icons[PakReference[Board[CursorPos]]], (KCanvas.m_width>>1)-10, yNew,PosInPak[Board[CursorPos]], (byte)0);
							SimUI.drawLSicons = false;
						}

						g.setColor(0xFF99CB);
						g.fillRect(0,KCanvas.m_height - 30,KCanvas.m_width,30);
						char[] tmp = fiveContinue.toCharArray();
						h = SimUI.TextHeight(tmp,0,tmp.length, true)+6;
                  		w = SimUI.TextWidth(tmp,0,tmp.length);
						w += 6;
						x = (KCanvas.m_width>>1)-(w>>1);
						y = KCanvas.m_height - 30 + ((30-h)>>1);
						SimUI.DrawButton(g,tmp,x,y,w,h,false);
						DisplayBonusMsg = false;
					}
				}
				break;
		}
	}

	/**
	 * Advances the game: FIRE leaves the title, FIRE starts the spin, and a second FIRE starts the
	 * slowdown. The slowdown then flashes the result and shows the bonus, and a last FIRE hands
	 * the value to Game.
	 */
	public final void Move()
	{
		long time;

		switch (State)
		{
			case ST_TITLE:
				if (KCanvas.m_actionCode == Canvas.FIRE)
				{
					SetState(ST_CAN_ENTER);
				}
				break;
			case ST_CAN_ENTER:
				if (KCanvas.m_actionCode == Canvas.FIRE)
				{
					if (KSound.s_enabled)
					{
						Game.SoundPlay(5, false);
					}
					SetState(ST_ANIM_XTIMES);
				}
				break;
			case ST_ANIM_XTIMES:
				time = System.currentTimeMillis();
				// LastUpdate starts at 0, so the first step after the spin begins happens at once.
				if (time - LastUpdate > TimeBeforeUpdate)
				{
					CursorPos++;
					if (CursorPos >= Board.length)
						CursorPos = 0;
					LastUpdate = time;
					Draw = true;
				}
				if (KCanvas.m_actionCode == Canvas.FIRE)
				{
					if (KSound.s_enabled)
					{
						Game.SoundPlay(5, false);
					}
					SetState(ST_ANIM_SHOW);
				}
				break;
			case ST_ANIM_SHOW:
				time = System.currentTimeMillis();
				if (time - LastUpdate > TimeBeforeUpdate)
				{
					CursorPos++;
					if (CursorPos >= Board.length)
						CursorPos = 0;
					LastUpdate = time;
					Draw = true;
					// Each step raises the delay 50, 200, 250, 300, 350, 400, and the step taken
					// at 400 starts the flash, so the cursor moves six more slots after FIRE.
					switch (TimeBeforeUpdate)
					{
						case 50:
							TimeBeforeUpdate = 200;
							break;
						case 200:
							TimeBeforeUpdate = 250;
							break;
						case 250:
							TimeBeforeUpdate = 300;
							break;
						case 300:
							TimeBeforeUpdate = 350;
							break;
						case 350:
							TimeBeforeUpdate = 400;
							break;
						case 400:
							SetState(ST_FLASH_XTIMES);
							break;
					}
				}
				break;
			case ST_FLASH_XTIMES:
				time = System.currentTimeMillis();
				// Six toggles of ShowSquare leave it true again, so the cursor is visible when the
				// bonus screen appears.
				if (time - LastUpdate > EndOfGameAnimUpdate)
				{
					LastUpdate = time;
					counter++;
					if (counter > 6)
					{
						SetState(ST_SHOW_BONUS);
						break;
					}
					ShowSquare = !ShowSquare;
					Draw = true;
				}
				break;			

			case ST_SHOW_BONUS:
				if (KCanvas.m_actionCode == Canvas.FIRE)
				{
					// The bonus is the raw tile value from 0 to 7 under the cursor.
					Game.mgBonus = Board[CursorPos];
					Game.SetState((byte)7);
				}
				break;
		}
	}
	/**
	 * Title-screen layout, set in SetState for ST_TITLE and read only by the title branch of
	 * Frame.
	 */
	public int TitleWidth;
	public byte PlayWidth,InstructionStrHeight;	
	public byte TitleHeight;
	public int PlayBtnWidth;
	public int TitleBarPosition,TitleBarHeight,SubTitleBarPosition,SubTitleBarHeight,SubTitleBarWidth,ContentBoxXPos,ContentBoxYPos,ContentBoxWidth,ContentBoxHeight,PlayBtnXPos;
	public int[] InstrContentColors,InstrButtonsColors;
	public String InstructionsStr,Title,Play;


	/**
	 * Releases each loaded resource through its handle and stores releaseRes's result back in the
	 * field; it returns null so the caller can drop its own reference in one assignment.
	 */
	public final MGCupidBoard release()
   {
		for (int i = 0; i < Icons.length; i++)
		{
			if (Icons[i] != null)
				Icons[i] = KResource.releaseRes(Icons[i].ro_hHandle);
		}
		if (CupidIcon != null)
			CupidIcon = KResource.releaseRes(CupidIcon.ro_hHandle);
		if (Hearts != null)
			Hearts = KResource.releaseRes(Hearts.ro_hHandle);
      return null;
   }

}
