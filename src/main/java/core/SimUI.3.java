package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kernel.KCanvas;
import kernel.KGraphics;
import kernel.KMath;
import kernel.KRes;
import kernel.KResource;

public final class SimUI
{
	//In Area ActionBar properties
	private static byte actionBar_shift = 7;

	public short[] ActionBarItemXPos;
	public byte[] ActionBarItemWidth;

	public String[] ActionBarItemStr;
	public byte[] ActionBarItemStrXOffset;

	// DESCRIPTOR OFFSET
	public static short bubble_offset = 8;
	public short ItemDescriptorWidth;

	public byte ItemDescriptorYPos;

	public KRes DifficultyStar;
	
	public boolean ItemActivated;
	public long Time;
	//flag to store if we can display say bye in the softbar
	public boolean ShowSayBye = false;
	
	/**
	 * Rows are indexed by Game.currentLocation 0 to 4 and columns by CurrentItem. The last row has
	 * one more entry than the others.
	 */
	public final byte[][] AreaItems =
	{
		{0, 0, 0, 5},
		{0, 0, 0, 5},
		{0, 0, 0, 5},
		{0, 0, 0, 5},

		{1, 2, 4, 3, 5}
	};

	public byte ClockWidth;
	public KRes PDAIcon;
	public short ClockXPos;
	public short ClockYPos;
	
	public boolean ShowClock;
	public boolean LastHourShowClock;
	
	//some icons
	public KRes CharacterIcons;
	public KRes MenuItems; //used in actionbar
	private byte[] studentsInDorm;
	public byte FirstStudentShown;
	
	public String SayBye;
	
	//Transition variables
	public byte TransitionType;
	public short TransitionLineSize;
	public int[] PixelTransitionPosArray;
	public int currentTransitionPos1;
	public int currentTransitionPos2;
	public int currentTransitionPos3;
	
	public byte NextState;
	/**
	 * 0 means no transition, 1 means covering the screen, and 2 means uncovering the screen after
	 * NextState is entered.
	 */
	public byte Fading;
	
	public char[] copyrightStr;
	public int copyrightXPos;
	public int copyrightYPos;
	//icons
	public KRes StatsIcons;
	public KRes MoodIcons;
	public KRes BadgeIcons;
	public KRes PromIcon;
	public KRes PDADialogIcon;

	//PDA variables
	public short PDAIconXpos;
	public short PDAIconYpos;

	//new buttons
	public short buttonHincrease;
	public short buttonWincrease;
	
	public String DateIntroStr;
	
	public boolean PDAShowNewGoal;
	
	public boolean ShowPDAHighlight;
	public KRes Exclamation;
	
	//Dialog variables
	public int DialogBoxColor;
	public int[] DialogBoxBorders;

	public byte Talker2ID;

	public short DialogBoxWidth;
	public short DialogBoxHeight;
	public short DialogTop;
	public short DialogLeft;
	
	public String PromotionStr;
	public String PromotionStr2;
	
	//badge animation
	public int[] particles;
	public int trophyAmp;
	public int trophyDegree;
	
	//menu tweak
	public short[] MenuX;
	public short[] MenuY;
	public short[] MenuWidth;
	public short[] MenuHeight;
	public byte CurrentItem;
	public byte CurrentSubItem;
	
	//menuIdx
	public int menuMainMenuIdx;
	public int menuInGameMenuIdx;
	public int menuEndOfDayIdx;
	public int menuStudentIdx;
	public int menuCheat1Idx;
	public int menuActivityConfirmIdx;
	public int menuActivityReturnIdx;
	public int menuMessageIdx;
	public int messageFromIGMIdx;
	public int menuConfirmSaveIdx;
	public int menuConfirmQuitIdx;
	public int menuKickConfirmIdx;
	public int menuChangeConfirmIdx;
	public int menuQuitConfirmIdx;
	public int menuPlayAnywayIdx;
	public int menuNewGameConfirmIdx;
	public int menuSoundConfirm;
	public boolean showSoundConfirm;
	public boolean ShowQuitConfirm;
	public boolean ShowPlayAnyway;
	public boolean ShowNewGameConfirm;

	public KRes MainMenuLogo;
	public final static int[] MENU_COLOR;

	/*
	 * used for the item descriptor bubble text colour
	 */
	public final static int[] DESCRIPTOR_COLOR;
	
	/*
	 * for descriptor shadow
	 */
	public final static int[] SHADOW_COLOR;
	
	public static final int[] MAIN_MENU_BORDERS;
	
	/**
	 * Bit flags for what to repaint this frame: 1 for the area or content, 2 for the action bar
	 * and header, 4 for the softbar, 8 for the schedule, 0x10 for screens and dialogs, 0x20 for
	 * the scroll arrows, and 0x80 to clear the canvas. Frame clears them all each frame.
	 */
	public short RedrawStates;
	public short fullDrawMask;
	
	//for the dialog in date
	public String NoDateYetStr;
	
	public KRes Hearts;
	
	//love highway
	public String DatingStr;
	public String PartnerStr;
	public String CrushStr;
	public String CrusheeStr;
	public String HasACrushStr;
	public String NoOneCrushStr;
	public byte[] StudentsWithCrush;
	public short DatingIconYPos;
	public short DatingIconXPos;
	
	//Special date stats vars
	public short StatBoxH;
	public short nbStudentPerStatPage;
	public short StatBoxContentYOffset;
	public short StatBoxContentXOffset;
	public short NbStatPages;
	public short CurrentStatPage;
	public short StatValueBoxH;
	public byte ArrowOffset;
	public short statIdentificationX;
	
	//schedule handling
	public boolean scheduleFirstStep;
	
	public byte previousState;

	private int studentToDisplay;
	public static boolean showFinalScore;
	private int box_height;
	private int box_width;
	private int boxYPos;
	private int boxXPos;
	private int buttonX_corr;
	private int heartHeight;
	private int heartWidth;
	public static boolean drawLSicons;
	private int loveStatusCrushSpacing;
	private int yPos_EOD; 
	public boolean studentSelectInAreaInit;
	public byte nbStudentCrushes;
		
	public boolean showStats;
	
	private static int DI_width;
	private static int DI_height;
	public static int EOD_WIDTH_OFFSET;

	public boolean areaLoaded;

	private KRes			imgTrust;

	// draw the action bar header, directly displays the string
	private void DrawSectionHeader(int item)
	{	
		//draw the top descriptor bubble for the action bar
		DrawDescriptorBubble(KGraphics.getGraphics(), DESCRIPTOR_COLOR[Game.currentLocation], SHADOW_COLOR[Game.currentLocation], (byte)(item+1));		
		// The label is lower-cased before drawing, and its length is taken from the original
		// string, so both must have the same length.
		drawText(ActionBarItemStr[item].toLowerCase().toCharArray(), 0, ActionBarItemStr[item].length(), 
				((KCanvas.m_width >> 1) - (ItemDescriptorWidth >> 1) + ActionBarItemStrXOffset[item]), ItemDescriptorYPos + 1 + (bubble_offset >> 1),true);
		
		int textWidth = TextWidth(ActionBarItemStr[item].toLowerCase().toCharArray(), 0, ActionBarItemStr[item].length());
		// draw the difficulty stars for each activity
		if ( (Game.currentLocation != 4) && (item < (ActionBarItemStr.length - 1)))
		{
			int starX = ((KCanvas.m_width >> 1) - (ItemDescriptorWidth >> 1) + ActionBarItemStrXOffset[item] + textWidth);
			starX +=5;
			int star = 0;
			while ( star <= item)
			{
				KGraphics.drawRegion(DifficultyStar, 0, 14, 20, 14, 0, starX, ItemDescriptorYPos + (bubble_offset >> 1));
				star++;
				starX += 20;
			}
			while ( star < 3)
			{
				KGraphics.drawRegion(DifficultyStar, 0, 0, 20, 14, 0, starX, ItemDescriptorYPos + (bubble_offset >> 1));
				star++;
				starX += 20;
			}
		}				
	}

	public final void Frame(Graphics graphics)
	{
		// State -1 draws nothing, so the last frame stays on screen while the app shuts down.
		if ( Game.m_state == -1 ) //app is terminating
		{
			return;
		}
		
		KGraphics.setGraphics( graphics );
		//invalid state: clear the screen
		if ( Game.m_state <= -2 )
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
		}
		
		switch ( Game.m_state )
		{
		case -40:
			DrawMessageBox(menuCheat1Idx);
			return;
			
		case -3:
			DrawMessageBox(menuCheat1Idx);
			return;
			
		case -2:
			DrawMenu(menuCheat1Idx);
			return;
			
		default:
		{
			// main menu
			if ( Game.m_state == 2 )
			{
				// The background animation is clipped inside the 5 px frame of nested rectangles
				// drawn just after it.
				graphics.setClip(5, 5, KCanvas.m_width-10, KCanvas.m_height-10);
				DrawBackgroundSquareAnim();			
				graphics.setClip(0, 0, KCanvas.m_width, KCanvas.m_height);

				// display boxes
				for ( int i = 0; i < 5; i++)
				{
					graphics.setColor(MAIN_MENU_BORDERS[i]);
					graphics.drawRect(i, i, KCanvas.m_width-(i<<1)-1, KCanvas.m_height-(i<<1)-1);
				}
				KGraphics.drawImage(MainMenuLogo, KCanvas.m_width-((Image)MainMenuLogo.ro_ref).getWidth()-5, KCanvas.m_height-((Image)MainMenuLogo.ro_ref).getHeight()-5);
				
				if ( (showSoundConfirm) && (menuSoundConfirm != -1) )
				{
					DrawQuestionBox(menuSoundConfirm);
				}
				else
				{
					graphics.setColor(0);
					// The main menu is moved to (50, 50) every frame. The black rectangle behind
					// it, offset by (-1, +2), acts as a drop shadow.
					MoveMenuTo(menuMainMenuIdx, 50, 50);
					graphics.fillRect(MenuX[menuMainMenuIdx]-1, MenuY[menuMainMenuIdx]+2, MenuWidth[menuMainMenuIdx], MenuHeight[menuMainMenuIdx]);
					DrawMenu(menuMainMenuIdx);
					if (( ShowQuitConfirm ) && (menuQuitConfirmIdx != -1) )
					{
						DrawQuestionBox(menuQuitConfirmIdx);
					}
					else if ( (ShowPlayAnyway ) && (menuPlayAnywayIdx != -1) )
					{
						DrawQuestionBox(menuPlayAnywayIdx);
					}
					else if (  ( ShowNewGameConfirm) && (menuNewGameConfirmIdx != -1) )
					{
						DrawQuestionBox(menuNewGameConfirmIdx);
					}
				}
				return;
			}

			// Bit 0x80 clears everything above the 30 px softbar once; the XOR works only because
			// the bit was just tested set.
			if ((RedrawStates & 0x80) == 0x80)
			{
				//clear the game canvas
				graphics.setColor(0);
				graphics.fillRect(0, 0, KCanvas.m_width, (KCanvas.m_height-30));
				RedrawStates ^= 0x80;
			}
				
			// Bit 1 redraws the area background, except in state 26 and state 38.
			if ( ((RedrawStates & 1) == 1) && (Game.m_state != 26) && (Game.m_state != 38) )
			{
				DrawArea();
			}
				
			//draw the in area action bar
			if ( ((RedrawStates & 2) == 2) && (Game.m_state != 26) 
				 && ((fullDrawMask & 2) == 2) && (areaLoaded) && (Game.currentLocation <= 4) ) 
			{
				// the action bar resources can be missing at this point
				if ( MenuItems == null )
				{
					// The action bar strip is loaded lazily the first time it is needed; it stays
					// loaded after that.
					MenuItems = KResource.load((short)3076, 1);
				}
				DrawActionBar();
			}
			
			// ActionBarItemXPos must be set before this index runs; CurrentItem + 1 is used
			// because slot 0 of the item arrays is not indexed by CurrentItem.
			if ( (Game.m_state != 26) && (Game.m_state != 30)  
				 && (!Game.m_in_game_menu) && (Game.m_state != 46)
				 && (Game.m_state != 42) && (Game.m_state != 43)
				 && (Game.m_state != 29) && (Game.m_state != 28)
				 && (ActionBarItemXPos != null) && ((fullDrawMask & 2) == 2)
				 && ( Game.currentLocation <= 4) )
			{
				//draw the selection box for the in area action bar
				drawBoxSelection(graphics,ActionBarItemXPos[CurrentItem+1], 3 + actionBar_shift, ActionBarItemWidth[CurrentItem+1], 
						33,
						DESCRIPTOR_COLOR[Game.currentLocation],
						(!ItemActivated) && (Game.m_state == 5) && (! Game.showMessage));
			}
			
			//display the screens in the Game substate
			switch ( Game.m_state )
			{
			case 0:
			case 1:
				//	the copyright info
				if ( ((RedrawStates & 0x10) == 0x10) && Game.ShowSplashScreens )
				{
					graphics.setColor(0xFFFFFF);
					graphics.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
					drawText( copyrightStr, 0, copyrightStr.length, copyrightXPos,copyrightYPos,true);
					RedrawStates ^= 0x10;
				}
				break;
				
			case 5:
				if ( (Game.currentLocation <= 4) )
				{
					if ( (RedrawStates & 1) == 1 )
					{
						RedrawStates ^= 1;
					}
					
					if ( (RedrawStates & 2) == 2 )
					{
						//draw the bubble header
						DrawSectionHeader(CurrentItem);
						RedrawStates ^= 2;
					}
					
					// A 0 in AreaItems marks an item that asks for confirmation before it starts.
					if ( (ItemActivated) && (AreaItems[Game.currentLocation][CurrentItem] == 0) )
					{
						DrawQuestionBox(menuActivityConfirmIdx);
					}
				}
				break;
				
			case 8:
				DrawMenu(menuStudentIdx);
				break;
				
			case 16:
			case 17:
			case 18:
				if ( (RedrawStates & 0x10) == 0x10 )
				{
					DrawDialog(4);
				}
				break;
				
			case 19:
				if (showStats)
				{
					drawEndOfActivityMessage();
				}
				break;
			
			case 21:
				if ( (RedrawStates & 2) == 2 )
				{
					// selected student
					DrawIcon(graphics, CharacterIcons,ActionBarItemXPos[CurrentItem+1], 3 + actionBar_shift, Talker2ID,(byte)0);
					graphics.setColor( 14942264 );
					graphics.drawRect(ActionBarItemXPos[CurrentItem+1],  3 + actionBar_shift, ActionBarItemWidth[CurrentItem+1]-1, 32);
					RedrawStates ^= 2;
				}
				// falls through to the schedule drawing
				
			case 20:
			case 39:		
				if ( ((RedrawStates & 1) == 1) || ((RedrawStates & 8) == 8) )
				{
					// On the first pass through state 20 the schedule is not drawn and the redraw
					// bits stay set, so it is drawn on the next frame.
					if ( (Game.m_state == 20) && (scheduleFirstStep) )
					{
						//first pass, skip
						scheduleFirstStep = false;
					}
					else
					{
						DrawSchedule();
						// Only one of bits 1 and 8 is cleared per draw; if both were set, the
						// schedule is drawn again on the next frame.
						if ((RedrawStates & 1) == 1)
							RedrawStates ^= 1;
						else
							RedrawStates ^= 8;
					}
				}
				break;
				
			case 22:
			{
				if ( (RedrawStates & 2) == 2 )
				{
					DrawIcon(graphics, CharacterIcons,ActionBarItemXPos[CurrentItem+1], 3 + actionBar_shift, Talker2ID,(byte)0);
					graphics.setColor( 14942264 );
					graphics.drawRect(ActionBarItemXPos[CurrentItem+1],  3 + actionBar_shift, ActionBarItemWidth[CurrentItem+1]-1, 32);
					RedrawStates ^= 2;
				}
				//draw Dialog
				if( ( RedrawStates & 1) == 1 )
				{
					DrawBox(graphics, boxXPos, boxYPos, box_width, box_height, 12174067, new int[]{6697932, 12174067, 6697932}, false);
					int dialogWidth = KCanvas.m_width - 16;
					int loveStatusX = ((KCanvas.m_width - dialogWidth) >> 1) + (((dialogWidth >> 1) - 16 - 33) >> 1);
					int loveStatusY = boxYPos + ((box_height - 33) >> 1);
					
					// The selected student is drawn only when it lies in the window of 4 shown
					// from FirstStudentShown. Outside that window the frame returns early,
					// skipping the softbar, clock, menus and transitions.
					if ((CurrentSubItem - FirstStudentShown) < 4 && (CurrentSubItem-FirstStudentShown) >= 0)
					{
						//set student pictures
						DrawIcon(graphics, CharacterIcons, loveStatusX, loveStatusY, studentsInDorm[studentToDisplay], (byte)0);
						graphics.setColor(14942264);
						drawBoxSelection(graphics, loveStatusX, loveStatusY, 33, 33, DESCRIPTOR_COLOR[4], true);
						
						drawTriangle( graphics, loveStatusX + 16, loveStatusY - 14, 19, 9, 14942264, 0, (byte)4); 
						drawTriangle( graphics, loveStatusX + 16, loveStatusY + 33 + 8 + 5, 19, 9, 14942264, 0, (byte)5);
						
						// Last-date and impression tables are indexed relative to the opposite
						// sex: for a male talker the offset is 0, otherwise 4 is subtracted from
						// the student id.
						int offset = Game.Student_IsMale(Talker2ID) ? 0 : 4;

						// A last-date value of -1 means the two have never dated, so text is shown
						// instead of the hearts.
						if ( Game.Student_LastDates[Talker2ID][studentsInDorm[studentToDisplay] - offset] == -1 )
						{
							int textX = ((KCanvas.m_width >> 1) - ((heartWidth + 50) >> 1) + 15);
							int textY = boxYPos + ((box_height - TextHeight(NoDateYetStr.toCharArray(), 0, NoDateYetStr.length(), true)) >> 1);
							drawTextWrap(NoDateYetStr.toCharArray(), KCanvas.m_width - textX - 3,
									textX, textY+1, 0, 0, (byte)2);
						}
						else
						{
							int starY = boxYPos + 12;
							for (int i = 0; i < 4; i++)
							{
								int starX = ((KCanvas.m_width >> 1) - ((heartWidth + 50) >> 1) + 15);
								KGraphics.drawRegion(StatsIcons, 0, i * heartHeight, heartWidth, heartHeight, 0, starX, starY);
								graphics.setColor(0);
								graphics.drawRect(starX-1, starY-1, heartWidth+1, heartHeight+1);
								// Impressions are stored 4 per partner, one for each stat row
								// drawn here.
								int val = Game.Student_LastImpressions[Talker2ID][(studentsInDorm[studentToDisplay] - offset) * 4 + i];
								int heartX = starX + (heartWidth+2);
								// Each stat shows 5 hearts worth 2 points each, so values run 0 to
								// 10. Example: 7 draws full, full, full, half, empty.
								for (int j = 0; j < 5; j++)
								{
									if (val >= 2)
									{
										KGraphics.drawRegion(Hearts, 0, 0, 15, 15, 0, heartX, starY+1);
										val-=2;
									}
									else if (val == 1)
									{
										KGraphics.drawRegion(Hearts, 15, 0, 15, 15, 0, heartX, starY+1);
										val = 0;
									}
									else
									{
										KGraphics.drawRegion(Hearts, 30, 0, 15, 15, 0, heartX, starY+1);
									}
									heartX+=15;
								}
								// The remaining box height, less 24 px of margin, is split into 3
								// gaps between the 4 rows.
								starY+= ((box_height - 24 - (heartHeight << 2)) / 3) + heartHeight;
							}
						}
						
						RedrawStates ^= 1;
						break;
					}
					// Nothing else is drawn this frame while the selection is out of view,
					// including the transition step.
					return;
				}
				
				int dialogWidth = KCanvas.m_width - 16;
				int loveStatusX = ((KCanvas.m_width - dialogWidth) >> 1) + (((dialogWidth >> 1) - 16 - 33) >> 1);
				int loveStatusY = boxYPos + ((box_height - 33) >> 1);
				if ((CurrentSubItem - FirstStudentShown) < 4 && (CurrentSubItem-FirstStudentShown) >= 0)
				{
					graphics.setColor(14942264);
					drawBoxSelection(graphics, loveStatusX, loveStatusY, 33, 33, DESCRIPTOR_COLOR[4], true);
					break;
				}
				return;
			}
				
			case 23:
			{
				if ( (RedrawStates & 2) == 2 )
				{
					DrawIcon(graphics, CharacterIcons,ActionBarItemXPos[CurrentItem+1], 3 + actionBar_shift, Talker2ID,(byte)0);
					graphics.setColor( 14942264 );
					graphics.drawRect(ActionBarItemXPos[CurrentItem+1],  3 + actionBar_shift, ActionBarItemWidth[CurrentItem+1]-1, 32);
					RedrawStates ^= 2;
				}
				//draw Dialog
				if( ( RedrawStates & 1) == 1 )
				{
					DrawBox(graphics, boxXPos, boxYPos, box_width, box_height, 12174067, new int[]{6697932, 12174067, 6697932},false);
									
					// This vertically centres 3 lines of text, 5 spacings and 40 px of icons
					// inside the box.
					int loveStatusY = boxYPos + 3 + ((box_height - (Game.fontBlackSmall.m_height * 3) - (loveStatusCrushSpacing * 5) - 40) >> 1);
					drawTextWrap(ActionBarItemStr[CurrentItem].toCharArray(),box_width, boxXPos+3, loveStatusY, 0, 0, (byte)2);
					
					int gapX = 20 + (loveStatusCrushSpacing << 2);
					DatingIconYPos = (short) (loveStatusY + Game.fontBlackSmall.m_height + (loveStatusCrushSpacing << 1));
					// The three love icons are gapX apart and centred in the box. The added 4 *
					// spacing cancels the trailing part of the last gap, since 3 * gapX counts one
					// gap too many.
					DatingIconXPos = (short) (boxXPos+3 + (((box_width-6) - (3 * gapX) + (loveStatusCrushSpacing << 2))>>1));
					
					int loveStatusX = DatingIconXPos;
					drawLSicons = true;
					drawLoveIcon(graphics, loveStatusX, DatingIconYPos, (byte)0);
					drawLoveIcon(graphics, loveStatusX + gapX, DatingIconYPos, (byte)1);
					drawLoveIcon(graphics, loveStatusX + gapX + gapX, DatingIconYPos, (byte)3);
					drawLSicons = false;
					
					DI_width = 31;
					DI_height = 31;					
					
					graphics.setColor( 14942264 );
					// CurrentSubItem 0 to 2 picks one of the three icons, so the highlight moves
					// by one gap per step.
					loveStatusX = DatingIconXPos + (CurrentSubItem * gapX);
					drawBoxSelection( graphics, loveStatusX, DatingIconYPos, 20, 20, DESCRIPTOR_COLOR[4], true);
					
					drawTriangle( graphics, loveStatusX - 3 - 3, DatingIconYPos + 10, 5, 10, 14942264, 0, (byte)1 );
					drawTriangle( graphics, loveStatusX + 20 + 6, DatingIconYPos + 10, 5, 10, 14942264, 0, (byte)0 );
					
					int statYpos = DatingIconYPos + 20 + (loveStatusCrushSpacing << 1);
					
					switch(CurrentSubItem)
					{						
						case 0:
						{
							drawTextWrap(DatingStr.toCharArray(), box_width - 6 - 10, boxXPos+3 + 5, statYpos, 0, 0, (byte)2);
							statYpos+= (getNumLinesByText(DatingStr.toCharArray(), box_width - 6 - 10, 0, 0, 0)*Game.fontBlackSmall.m_height);
							statYpos+= loveStatusCrushSpacing;
							drawTextWrap(PartnerStr.toCharArray(), box_width - 6 - 10, boxXPos+3 + 5, statYpos, 0, 0, (byte)2);
						}
						break;
						
						case 1:
						{
							drawTextWrap(CrushStr.toCharArray(), box_width - 6 - 10, boxXPos+3 + 5, statYpos, 0, 0, (byte)2);
							statYpos+= (getNumLinesByText(CrushStr.toCharArray(), box_width - 6 - 10, 0, 0, 0)*Game.fontBlackSmall.m_height);
							statYpos+= loveStatusCrushSpacing;
							drawTextWrap(CrusheeStr.toCharArray(), box_width - 6 - 10, boxXPos+3 + 5, statYpos, 0, 0, (byte)2);
						}
						break;
						
						case 2:
						{
							drawTextWrap(HasACrushStr.toCharArray(), box_width - 6 - 10, boxXPos+3 + 5, statYpos, 0, 0, (byte)2);
							statYpos+= (getNumLinesByText(HasACrushStr.toCharArray(), box_width - 6 - 10, 0, 0, 0)*Game.fontBlackSmall.m_height);
							
							// StudentsWithCrush ends at the first -1, so -1 in slot 0 means the
							// list is empty.
							if (StudentsWithCrush[0] == -1)
							{
								statYpos+= loveStatusCrushSpacing;
								drawTextWrap(NoOneCrushStr.toCharArray(), box_width - 6 - 10, boxXPos+3 + 5, statYpos, 0, 0, (byte)2);
							}
							else
							{
								statYpos+= loveStatusCrushSpacing;
								// This centres nbStudentCrushes icons of 33 px with spacing
								// between them. Example: width 240, 3 students, spacing 5 gives
								// 114 px of icons, starting at x 63.
								loveStatusX = (KCanvas.m_width - ((nbStudentCrushes*(33+loveStatusCrushSpacing))-loveStatusCrushSpacing)) >> 1;
								for(int i=0; i<StudentsWithCrush.length && StudentsWithCrush[i] != -1; i++)
								{
									DrawIcon(graphics, CharacterIcons, loveStatusX, statYpos, StudentsWithCrush[i], (byte)0);
									loveStatusX += 33+loveStatusCrushSpacing;
								}
							}							
						}
						break;
						
						default:
						break;
					}
									
					RedrawStates ^= 1;
					break;
				}
				
				graphics.setColor( 14942264 );
				// When only the selection changes, just the highlight and arrows are redrawn,
				// using the same gap as the full draw.
				int loveStatusX = DatingIconXPos + (CurrentSubItem * (20 + (loveStatusCrushSpacing << 2)));
				drawBoxSelection( graphics, loveStatusX, DatingIconYPos, 20, 20, DESCRIPTOR_COLOR[4], true);
				drawTriangle( graphics, loveStatusX - 3 - 3, DatingIconYPos + 10, 5, 10, 14942264, 0, (byte)1 );
				drawTriangle( graphics, loveStatusX + 20 + 6, DatingIconYPos + 10, 5, 10, 14942264, 0, (byte)0 );
				break;
			}
				
			case 26:
				DrawPDA();
				break;
				
			case 28:
				if ( (RedrawStates & 1) == 1 )
				{
					DrawEndOfDayMessage(menuEndOfDayIdx);
					RedrawStates ^= 1;
				}
				break;
			
			case 30:
				DrawMessageBox(menuMessageIdx);
				if ( (RedrawStates & 1) == 1 )
				{
					RedrawStates ^= 1;
				}
				break;
				
			case 32:
				if ( ((RedrawStates & 0x10) == 0x10) && (menuEndOfDayIdx != -1) )
				{
					DrawEndOfDayMessage(menuEndOfDayIdx);
					RedrawStates ^= 0x10;
				}
				break;
			
			case 33:
				DrawQuestionBox(menuActivityReturnIdx);
				break;

			case 34:
				DrawQuestionBox(menuKickConfirmIdx);
				break;

			case 35:
				DrawQuestionBox(menuChangeConfirmIdx);
				break;
				
			case 37:
				// promotion screen
				if ( (RedrawStates & 0x10) == 0x10 )
				{
					DrawBox(graphics, DialogLeft, DialogTop, DialogBoxWidth, DialogBoxHeight, DialogBoxColor, DialogBoxBorders, false);
					KGraphics.drawImage(PDADialogIcon, DialogLeft + 3 + 5, DialogTop + 3 + 5);
					int iconWidth = ((Image)PDADialogIcon.ro_ref).getWidth();
					int textY = DialogTop + 3 + 5;
					textY += drawTextWrap(PromotionStr.toCharArray(), DialogBoxWidth - 6 - 10 - 5 - iconWidth,
							DialogLeft + 3 + 10 + iconWidth + 1, textY, 0, 0, (byte)0);
					int textWidth = TextWidth(PromotionStr2.toCharArray(), 0, PromotionStr2.length());
					int textX = DialogLeft + ((DialogBoxWidth - textWidth) >> 1);
					drawText(PromotionStr2.toCharArray(), 0, PromotionStr2.length(), textX, textY + 4, false);
					
					int badgeTop = textY + KGraphics.s_fontFG.m_height;
					int badgeY = badgeTop + ((DialogTop + DialogBoxHeight - badgeTop - 3 - 21) >> 1);
					int badgeX = (DialogBoxWidth - 22) >> 1;
					// the trophy wobbles along a circle
					int shakeX = 0;
					int shakeY = 0;
					if (trophyAmp > 0)
					{
						// KMath.sin returns a 1.14 fixed-point value, so the shift by 14 scales
						// the result to pixels. The +90 offset turns the sine into a cosine, so
						// the trophy moves along a circle of radius trophyAmp.
						shakeX = (trophyAmp * KMath.sin(trophyDegree + 90)) >> 14;
						shakeY = (trophyAmp * KMath.sin(trophyDegree)) >> 14;
					}
					DrawPromotionBadge(BadgeIcons, badgeX + shakeX, badgeY + shakeY, (byte)(Game.cupidRank + 1));
					
					if (particles != null)
					{
						// Each particle takes 5 ints, and 1000 ints hold 200 particles. Slots 0
						// and 1 are x and y in 24.8 fixed point. A particle is drawn only while
						// its x is positive.
						for (int i = 0; i < 1000; i += 5)
						{
							if (particles[i + 0] > 0)
							{
								// i always steps by 5, so i % 8 cycles through every residue, and
								// about one particle in four gets one of the two fixed colours.
								graphics.setColor(i % 8 == 0 ? 15204352
										: i % 8 == 1 ? 59392
										: KMath.getRandom(30, 255) + (KMath.getRandom(30, 255) << 8) + (KMath.getRandom(30, 255) << 16));
								graphics.drawLine(particles[i + 0] >> 8, particles[i + 1] >> 8, (particles[i + 0] >> 8) + 1, particles[i + 1] >> 8);
							}
						}
					}
					// Bits 1 and 2 are toggled, not cleared. They are only raised again when the
					// transition code sets them.
					RedrawStates ^= 0x10;
					RedrawStates ^= 1;
					RedrawStates ^= 2;
				}
				break;
				
			case 38:
				// end of day stats
				if ( (RedrawStates & 1) == 1 )
				{
					DrawBox(graphics, 1, yPos_EOD, KCanvas.m_width - 2, StatBoxH, 11047144, new int[]{14803425, 14205176, 14803425}, false);
					int statY = yPos_EOD + 3 + StatBoxContentYOffset;
					// Only the students on the current page are drawn, and the last page may be
					// partly filled.
					for (int i = CurrentStatPage * nbStudentPerStatPage; i < (CurrentStatPage + 1) * nbStudentPerStatPage && i < studentsInDorm.length; i++)
					{
						KGraphics.drawRegion(CharacterIcons, 0, studentsInDorm[i] * 31, 31, 31, 0, statIdentificationX, statY);
						int iconX = 4 + StatBoxContentXOffset;
						drawLSicons = true;
						for (int j = 0; j < 4; j++)
						{
							DrawIcon(graphics, StatsIcons, iconX + (EOD_WIDTH_OFFSET >> 1), statY, (byte)j, (byte)0);
							iconX += DI_width + 1 + EOD_WIDTH_OFFSET;
						}
						int moodX = iconX + (EOD_WIDTH_OFFSET >> 1);
						DrawMoodIcon(graphics, MoodIcons, moodX, statY, (byte)2);
						// The trust icon is loaded lazily on first use and reused after that.
						if (imgTrust == null)
						{
							imgTrust = KResource.load((short)3074, 1);
						}
						int trustX = moodX + (DI_width + 1 + (EOD_WIDTH_OFFSET >> 1)) + (EOD_WIDTH_OFFSET >> 1);
						DrawIcon(graphics, imgTrust, trustX, statY, (byte)0, (byte)0);
						drawLSicons = false;
						
						int valueY = statY + (DI_width + 1);
						int valueX = 4 + StatBoxContentXOffset;
						graphics.setColor(0);
						// One black strip holds the six value cells, which are each 1 px apart.
						graphics.fillRect(valueX, valueY, 6 * (DI_width + 1 + EOD_WIDTH_OFFSET) + 1, StatValueBoxH + 2);
						valueY++;
						valueX++;
						int valueWidth = DI_width + EOD_WIDTH_OFFSET;
						for (int j = 0; j < 6; j++)
						{
							String value;
							// Positive and zero changes get a leading "+" in white; negative ones
							// are drawn in a second colour and already carry their own sign.
							if (Game.Student_StartOfDayStats[studentsInDorm[i]][j] >= 0)
							{
								graphics.setColor(16777215);
								value = "+" + String.valueOf(Game.Student_StartOfDayStats[studentsInDorm[i]][j]);
							}
							else
							{
								graphics.setColor(16627417);
								value = String.valueOf(Game.Student_StartOfDayStats[studentsInDorm[i]][j]);
							}
							graphics.fillRect(valueX, valueY, valueWidth, StatValueBoxH);
							// The centring offsets are cast to byte, so cells wider than 254 px
							// would wrap around.
							byte textX = (byte) ((valueWidth - TextWidth(value.toCharArray(), 0, value.length())) >> 1);
							byte textY = (byte) ((StatValueBoxH - TextHeight(value.toCharArray(), 0, value.length(), true)) >> 1);
							drawText(value.toCharArray(), 0, value.length(), valueX + (byte)(textX + 1), valueY + textY, true);
							valueX += valueWidth + 1;
						}
						statY = valueY + StatBoxContentYOffset;
					}
					RedrawStates ^= 1;
				}
				// page arrows
				if (NbStatPages > 1)
				{
					int arrowY = (KCanvas.m_height - 30 - 6) >> 1;
					int arrowRightX = KCanvas.m_width - 2 - 3 + 1;
					int arrowColor = 16711680;
					// A positive ArrowOffset switches both arrows to the alternate colour.
					if (ArrowOffset > 0)
					{
						arrowColor = 16764159;
					}
					drawTriangle(graphics, 3, arrowY, 3, 6, arrowColor, 0, (byte)1);
					drawTriangle(graphics, arrowRightX, arrowY, 3, 6, arrowColor, 0, (byte)0);
				}
				break;
				
			case 42:
				if ( (RedrawStates & 0x10) == 0x10 )
				{
					DrawDialog(Game.dialogType == 5 ? 8 : 3);
					RedrawStates ^= 0x10;
				}
				if ( (Game.dialogType != 5) && ((RedrawStates & 0x20) == 0x20) )
				{
					DrawDialogScrollArrows();
					RedrawStates ^= 0x20;
				}
				if (studentSelectInAreaInit)
				{
					DrawStudentSelectInArea();
				}
				break;
				
			case 45:
				graphics.setClip(5, 5, KCanvas.m_width-10, KCanvas.m_height-10-30);
				DrawBackgroundSquareAnim();
				graphics.setClip(0, 0, KCanvas.m_width, KCanvas.m_height);
				for ( int i = 0; i < 5; i++)
				{
					graphics.setColor(MAIN_MENU_BORDERS[i]);
					graphics.drawRect(i, i, KCanvas.m_width-(i<<1)-1, KCanvas.m_height-(i<<1)-1-30);
				}
				DrawMessageBox(menuMessageIdx);
				break;
				
			case 46:
				if ( (RedrawStates & 1) == 1 )
				{
					drawCampusMap(graphics);
				}
				break;
				
			case 47:
				if (ItemActivated)
				{
					if (AreaItems[Game.currentLocation][CurrentItem] == 1)
					{
						//student menu to confirm the date
						DrawStudentDormName();
						break;
					}
					//show the first student info and an arrow icon
					DrawStudentSelection(graphics);
				}
				break;

			case 49:
			case 51:
			case 111:
				if ( (RedrawStates & 0x10) == 0x10 )
				{
					// State 111 shows a full-screen static image centred on black when both
					// conditions hold, and the credits otherwise.
					if(Game.m_state == 111 && Game.isOrangeActive() && Game.isStaticGMG())
					{
						graphics.setColor(0x000000); // black
						graphics.fillRect(0,0,KCanvas.m_width,KCanvas.m_height);
						final int startH = (KCanvas.m_height >> 1) - (((Image)Game.m_gmgImage.ro_ref).getHeight() >> 1);
						KGraphics.drawImage(Game.m_gmgImage, (KCanvas.m_width >> 1) - (((Image)Game.m_gmgImage.ro_ref).getWidth() >> 1), startH);
					}
					else
					{
						DrawCredits();
					}
					RedrawStates ^= 0x10;
				}
				break;
				
			case 52:
			{
				DrawDialog(0);					

				if (Game.IsDateStoodUp(Game.currentDate))
				{
					drawTrustMood();
				}
				DrawBox(graphics, 0, 0, KCanvas.m_width, 93, 
						16764159, new int[]{16751103, 16764159, 16751103}, false);
				KGraphics.drawImage(PromIcon, KCanvas.m_width - ((Image)PromIcon.ro_ref).getWidth() - 3 - 5, 8);
				drawTextWrap(DateIntroStr.toCharArray(), KCanvas.m_width - ((Image)PromIcon.ro_ref).getWidth() - 10 - 5 - 6, 8, 8, 0, 0, (byte)0);
				break;
			}
				
			case 53:
				DrawDialog(0);
				DrawBox(graphics, (KCanvas.m_width - 240)>>1, 0, 240, 93, 16764159, new int[]{16751103, 16764159, 16751103}, false);
				DrawDateStatsResults();
				if (showStats)
				{
					int yPos = KCanvas.m_height - 15 - 30 - 2;
					drawAverageScore((KCanvas.m_width - 79) >> 1, yPos);
				}
				break;
				
			case 56:
			{
				DrawDialog(0);
				DrawBox(graphics, (KCanvas.m_width - 240)>>1, 0, 240, 93, 16764159, new int[]{16751103, 16764159, 16751103}, false);
				DrawDateStatsResults();
				int yPos = KCanvas.m_height - 15 - 30 - 2;
				drawAverageScore((KCanvas.m_width - 79) >> 1, yPos);
				if (showFinalScore)
				{
					drawFinalDateScore();
				}
				break;
			}
				
			case 57:
			case 58:			
			case 59:
			{
				DrawDialog(0);
				DrawBox(graphics, 0, 0, KCanvas.m_width, 93, 16764159, new int[]{16751103, 16764159, 16751103}, false);
				KGraphics.drawImage(PromIcon, KCanvas.m_width - ((Image)PromIcon.ro_ref).getWidth() - 3 - 5, 8);
				drawTextWrap(DateIntroStr.toCharArray(), KCanvas.m_width - ((Image)PromIcon.ro_ref).getWidth() - 10 - 5 - 6, 8, 8, 0, 0, (byte)0);
				break;
			}
				
			case 63:
			{
				DrawDialog(0);
				DrawBox(graphics, (KCanvas.m_width - 240)>>1, 0, 240, 93, 16764159, new int[]{16751103, 16764159, 16751103}, false);
				// When entering from state 56, the date results stay on screen; otherwise the
				// intro text is shown.
				if (previousState == 56)
				{
					DrawDateStatsResults();
					int yPos = KCanvas.m_height - 15 - 30 - 2;
					drawAverageScore((KCanvas.m_width - 79) >> 1, yPos);
					if (showFinalScore)
					{
						drawFinalDateScore();
					}
					break;
				}
				KGraphics.drawImage(PromIcon, KCanvas.m_width - ((Image)PromIcon.ro_ref).getWidth() - 3 - 5, 8);
				drawTextWrap(DateIntroStr.toCharArray(), KCanvas.m_width - ((Image)PromIcon.ro_ref).getWidth() - 10 - 5 - 6, 8, 8, 0, 0, (byte)0);
				break;
			}
				
			case 100:
				DrawStudentSelectInArea();
				break;
		
			default:
				break;
				
			}//end of the 2nd switch
			
			// softbar
			if ( (( Game.m_state != 46) || Game.m_in_game_menu) && ((RedrawStates & 4) == 4) ) 
			{
				graphics.setColor(MENU_COLOR[Game.currentLocation]);
				graphics.drawRect(0, KCanvas.m_height-30, KCanvas.m_width, 30);
				graphics.fillRect(0, KCanvas.m_height-30, KCanvas.m_width, 30);
				
				char [] tmpstr = null;
				// The "say bye" label replaces the centre indicator, except in states 44 and 33,
				// and except in state 19 while stats are shown.
				if(ShowSayBye && Game.m_state != 44 
						  && (Game.m_state != 19 || !showStats) && Game.m_state != 33)
				{
					tmpstr = SayBye.toCharArray();
				}
				else
				{
					tmpstr = Game.indicators_texts[Game.m_indicator_center];
				}
				if (tmpstr != null)
				{
					int menu_height = TextHeight(tmpstr,0,tmpstr.length,true) + 6;
					int menu_width = TextWidth(tmpstr,0,tmpstr.length) + 6;
					DrawButton(graphics, tmpstr, (KCanvas.m_width >> 1) - (menu_width >> 1), 
							KCanvas.m_height - 30 + ((30 - menu_height - buttonHincrease)>>1), menu_width + buttonWincrease, menu_height + buttonHincrease, false);
				}		
				
				tmpstr = Game.indicators_texts[Game.m_indicator_left];
				
				switch ( Game.m_indicator_left )
				{
					case 4:
						if(!Game.showMessage)
						{
							graphics.drawImage((Image)PDAIcon.ro_ref, PDAIconXpos, PDAIconYpos, 20);
							if ( ShowPDAHighlight )
							{					
								// The exclamation mark is loaded once on first use and centred
								// over the PDA icon, raised by 7 px.
								if ( Exclamation == null )
								{
									Exclamation = KResource.load((short)3073, 1);
								}
								graphics.drawImage((Image)Exclamation.ro_ref, PDAIconXpos+2 + ((((Image)PDAIcon.ro_ref).getWidth() - ((Image)Exclamation.ro_ref).getWidth() )>>1),
											  PDAIconYpos - 7 + ((((Image)PDAIcon.ro_ref).getHeight() - ((Image)Exclamation.ro_ref).getHeight() )>>1), 20);
							}
							if ( PDAShowNewGoal )
							{
								DrawPDAMessageAlert(graphics);
							}
						}
						break;

					default:
						break;
				}
				if (tmpstr != null) 
				{
					int menu_width = (2 + TextWidth(tmpstr, 0, tmpstr.length)) + 4;
					int menu_height = TextHeight(tmpstr,0,tmpstr.length,true);
					DrawButton(graphics, tmpstr, 1 + buttonX_corr, (KCanvas.m_height - 30 + ((30 - menu_height - buttonHincrease ) >> 1)) - 1 - 2, menu_width + buttonWincrease, menu_height + buttonHincrease + 2 + 4, false);
				}	
				
				tmpstr = Game.indicators_texts[Game.m_indicator_right];
				if ( tmpstr != null ) 
				{
					int menu_width = 2 + TextWidth(tmpstr, 0, tmpstr.length)+4;
					int menu_height = TextHeight(tmpstr,0,tmpstr.length,true);
					DrawButton(graphics, tmpstr, KCanvas.m_width - menu_width - 1 - (buttonX_corr << 2), (KCanvas.m_height - 30 + ((30 - menu_height - buttonHincrease ) >> 1)) - 1 - 2, menu_width + buttonWincrease, menu_height + buttonHincrease + 2 + 4, false);
				}
			
				RedrawStates ^= 4;
			}

			// clock
			if ( Game.timeActive || 
					( ShowClock && Game.globalTimeActive ) )
			{					
				// In the last hour the clock border turns red while LastHourShowClock is set.
				if ( Game.LastHour && LastHourShowClock )
				{
					graphics.setColor(0xff0000);
				}
				else
				{
					graphics.setColor(7164088);
				}					
				graphics.fillRect(ClockXPos, ClockYPos, ClockWidth+2, 13);
				graphics.setColor(8938725);
				graphics.fillRect(ClockXPos+1, ClockYPos+1, ClockWidth, 11);
				
				// skip the leading zero of the hour
				int startIndex = 0;
				// Game.Time is assumed to start with the hour digits, and a leading '0' is not
				// drawn. The text stays centred because the width is measured from the same start
				// index.
				if ( Game.Time[0] == '0' )
				{
					startIndex = 1;
				}				
		
				// The clock text is centred inside the ClockWidth x 13 box; y is nudged up by 1
				// px.
				int x_pos = ClockWidth - TextWidth(Game.Time, startIndex, Game.Time.length - startIndex);
				x_pos = x_pos >> 1;
				
				int y_pos = 13 - TextHeight(Game.Time,0, Game.Time.length, true);
				y_pos = y_pos >> 1;
				y_pos--;
				
				drawText(Game.Time, startIndex, Game.Time.length - startIndex, ClockXPos + x_pos + 1, ClockYPos + y_pos,true);
			}
			
			if ( Game.showMessage )
			{		
				DrawMessageBox(menuMessageIdx);
			}
			
			if ( Game.m_in_game_menu )
			{
				DrawMenu(menuInGameMenuIdx);
				// Only one confirmation box is drawn over the in-game menu: save, then quit, then
				// the message, in that order of priority.
				if ( menuConfirmSaveIdx != -1 )
				{					
					DrawQuestionBox(menuConfirmSaveIdx);
				}
				else if ( menuConfirmQuitIdx != -1 )
				{
					DrawQuestionBox(menuConfirmQuitIdx);
				}
				else if ( Game.showMessageFromIGM )
				{
					DrawMessageBox(messageFromIGMIdx);
				}
			}
			
			// All redraw requests handled this frame are cleared here; only the transition code
			// below may set them again for the next frame.
			RedrawStates = 0;
			int[] Pos = null;
			if ( Fading != 0 )
			{
				if (TransitionType == 1)
				{
					// fade to black: a black curtain sliding over the screen
					if ( (Fading == 2) && (currentTransitionPos1 == KCanvas.m_width) )
					{
						try
						{
							Thread.sleep(600);
						}catch(Exception e){}
					}
					// The curtain moves 16 px per frame: rightward while covering (Fading 1),
					// leftward while uncovering (Fading 2).
					currentTransitionPos1 = (Fading == 1) ? (currentTransitionPos1 + 16) : (currentTransitionPos1 - 16);
										
					// When the curtain passes the right edge it is clamped to full width,
					// direction flips, and the new state is entered behind the black screen.
					if ( currentTransitionPos1 > KCanvas.m_width )
					{
						currentTransitionPos1 = KCanvas.m_width;
						Fading = 2;
						Game.SetState(NextState);						
					}
					
					if ( currentTransitionPos1 <= 0)
					{
						Fading = 0;
					}
					
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, currentTransitionPos1, KCanvas.m_height);
					// Redraw flags are raised only after RedrawStates was cleared above, so the
					// next frame repaints the new state under the shrinking curtain. The map state
					// (46) needs only bit 1.
					if ( Fading == 2 )
					{	
						if ( Game.m_state != 46 )
						{
							RedrawStates |= 31;
						}
						else
						{
							RedrawStates |= 1;
						}
					}
					return;
				}
				if (TransitionType == 0)
				{
					Pos = PixelTransitionPosArray;
				}			
				
				// With Fading 2 the blocks run back from the last index, so the 600 ms pause
				// happens once, while the screen is still fully covered. Pos is only set when
				// TransitionType is 0; any other type besides 1 leaves it null and this line
				// throws.
				if ( (Fading == 2) && (currentTransitionPos1 == (Pos.length - 1)) )
				{
					try
					{
						Thread.sleep(600);
					}catch(Exception e){}
				}
				
				// Fading 1 covers the screen: the darkest layer (pos1) grows slowest and the
				// lightest (pos3) fastest, so a grey front runs ahead of the black. Fading 2
				// reverses the speeds so the lightest layer recedes last.
				if ( Fading == 1 )
				{						
					currentTransitionPos1+=20;
					currentTransitionPos2+=30;
					currentTransitionPos3+=40;
			
					if ( currentTransitionPos2 >= Pos.length )
					{
						currentTransitionPos2 = Pos.length - 1;
					}
					
					if ( currentTransitionPos3 >= Pos.length )
					{
						currentTransitionPos3 = Pos.length - 1;
					}
				}
				else
				{
					currentTransitionPos1-=40;
					currentTransitionPos2-=30;
					currentTransitionPos3-=20;
			
					if ( currentTransitionPos1 < 0 )
					{
						currentTransitionPos1 = 0;
					}
					
					if ( currentTransitionPos2 < 0 )
					{
						currentTransitionPos2 = 0;
					}
					
					if ( currentTransitionPos3 < 0 )
					{
						currentTransitionPos3 = 0;
					}
				}
						
				// Only pos1 is clamped here while covering, and reaching the last index switches
				// to uncovering. Example: with 300 blocks, pos1 steps 0, 20, ... 280, 300 and is
				// clamped to 299, so Fading becomes 2.
				if ( currentTransitionPos1 >= Pos.length )
				{
					currentTransitionPos1 = Pos.length - 1;
					Fading = 2;
				}			

				// Once the darkest layer has reached the last block the whole screen is black, so
				// one fill replaces drawing every block.
				if ( currentTransitionPos1 == (Pos.length-1) )
				{
					graphics.setColor(0x000000);					
					graphics.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
				}
				else
				{
					// three layers of boxes, from lightest to darkest
					for (int i = 0; i <= currentTransitionPos3; i++)
					{					
						if (i < Pos.length)
						{
							int lineIndex = (Pos[i])/TransitionLineSize;
							int lineStartPos = ((Pos[i]) % TransitionLineSize);
					
							graphics.setColor(0x333333);
							graphics.fillRect(lineStartPos * 16, lineIndex * 16, 16, 16);
						}
					}
					
					for (int i = 0; i <= currentTransitionPos2; i++)
					{					
						if (i < Pos.length)
						{
							int lineIndex = (Pos[i])/TransitionLineSize;
							int lineStartPos = ((Pos[i]) % TransitionLineSize);
					
							graphics.setColor(0x111111);
							graphics.fillRect(lineStartPos * 16, lineIndex * 16, 16, 16);
						}
					}

					for (int i = 0; i <= currentTransitionPos1; i++)
					{					
						if ( i < Pos.length )
						{
							int lineIndex = Pos[i]/TransitionLineSize;
							int lineStartPos = Pos[i] % TransitionLineSize;
						
							graphics.setColor(0x000000);
							graphics.fillRect(lineStartPos * 16, lineIndex * 16, 16, 16);
						}
					}
				}

				// The lightest layer shrinks slowest while uncovering, so when it reaches 0 the
				// transition ends and NextState is set a second time, after the one set when the
				// screen first went black.
				if ( currentTransitionPos3 == 0 )
				{
					Fading = 0;
					Game.SetState(NextState);
				}				
								
				// Every flag is raised so that each frame of the transition repaints the whole
				// scene under the blocks.
				RedrawStates |= 0x1f;
			}
			return;
		}
		}	
	}
}
