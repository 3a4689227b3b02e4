package core;

import animation.AnimInstance;

import dialog2.MMDiaElmt;
import dialog2.MMSceneState;

import javax.microedition.lcdui.Graphics;

import kernel.KCanvas;
import kernel.KGraphics;
import kernel.KMath;
import kernel.KRes;
import kernel.KSound;

public final class SimUI
{

	public static final byte ACTION_BAR_HEIGHT 	= (byte) (39 + (SimUI.actionBar_shift<<1)); 
	
	public short[] ActionBarItemXPos;
	public boolean[] ActionBarItemEnabled; // items enabled or disabled
	public boolean AnimateSelection;
	public byte SelectAnimYOffset;
	public boolean ItemActivated;
	public long FrameCpt;
	public long Time;
	public long IconFrameCpt;
	public long SayByeFrameCpt;
	public byte ClockFlashingFrameCounter;
	public long PDAAlertFrameCpt;
	public long PDAAlertTime;
	public boolean  ShowStudent = false;
	public boolean  StudentsPerformingActivity = false;
	public byte [] ActivityStudentId = new byte[ 3 ]; // id of the students that have an activity position on current area
	public boolean ShowSayBye = false;
	// action bar item types for each location
	public final byte AreaItems[][] =
	{
		{ 0,0,0,5 },
		{ 0,0,0,5 },
		{ 0,0,0,5 },
		{ 0,0,0,5 },
		{ 1,2,4,3,5 },
	};
	public boolean LastHourShowClock;
	// dialog background colors
	public static final int [] DIALOG_BG_COLORS =
	{ 
		16711577,
		9420749,
		13369496,
		13500364,
		13996534,
		6455271
		
	};


	// areas background colors
	public static final int [] AREA_BG_COLOR =
	{
		600873,
		4784929,
		2097726,
		2364160,
		5046328
	};


	// animation ids
	public static final short AREA_ANIMATIONS_ID[] =
    {
        19462, 19463, 19464, 19465, 19466,
    };
	public static final short STUDENTS_ANIMATION_ID[] =
    {
        20510, 21543, 22553, 21544, 21545, 20511, 20512, 22554
    };

	private short vpX;
	private short vpY;
	public short vpDestX;
	public short vpDestY;
	public boolean vpDestReached;

	private short[] areaDecorationsData;
	private short[] areaActivitiesData;
	private AnimInstance[] animActors;

	private short areaX;
	private short areaYOffset;
	private short areaY;
	public String SayBye;


	public boolean PDAShowNewGoal;
	public boolean PDAShowNewGoalFoobar;
	public boolean PDAHighlight;
	public boolean ShowPDAHighlight;

	public byte PDAAlertWidth;
	public byte PDAAlertCurrentWidth;
	public byte PDAAlertHeight;
	public byte PDAAlertCurrentHeight;
	public byte AlertBoltX[];
	public byte AlertBoltY;
	public byte Talker2ID;

	public short DialogBoxHeight;
	public short DialogTop;

	public byte  CurrentItem;
	public byte  CurrentSubItem;
	public byte  CurrentMenuItem;
	public int menuStudentIdx;
	public int menuActivityConfirmIdx;

	/*
	 * Redraw states. Items needing a redraw are set here.
	 * Bit:
	 * 1: Action bar
	 * 2: PDA highlight
	 */
	public short RedrawStates;
	// redraw states used for a full redraw
	public short fullDrawMask;
	public boolean studentSelectInAreaInit;

	public KRes imgGradient;
	public static byte dialogSpeechDivot;
	public int speechDivotX1;
	public int speechDivotX2;
	public int speechDivotY1;
	public int speechDivotY2;

	public boolean areaManualMoving;
	public boolean areaLoaded;
	public boolean areaPaused;


	private final void DrawSpeechDivot()
	{
		Graphics g =  KGraphics.getGraphics();

		// Bottom edge of the dialog box, 2 pixels above its lower border, shared by both divots.
		int ydibot = (DialogTop + DialogBoxHeight - 2);

		if(MMDiaElmt.dia_speaker == 8)
		{
			int divotY = speechDivotY1;

			if(MMSceneState.m_instance.m_box.m_type == 2)
			{
				// For box type 2 a zero or negative divot length hides the divot altogether.
				if (dialogSpeechDivot<= 0)
					return;

				// limit the divot length
				if(speechDivotY1 - ydibot > dialogSpeechDivot)
				{
					divotY = ydibot + dialogSpeechDivot;
				}

			}

			// Black triangle first, 3 pixels wider on each side and 3 longer, so the filled
			// triangle drawn over it leaves a black border.
			g.setColor( 0x000000 );
			KGraphics.fillTriangle( speechDivotX1 - 6 - 2 - 1, ydibot, speechDivotX1 + 6 + 2 + 1, ydibot, speechDivotX1, divotY + 2 + 1 );
			g.setColor( MMSceneState.m_instance.m_box.m_type == 2 ? 0xFFCCFF : 0x00FFFFFF);
			KGraphics.fillTriangle( speechDivotX1 - 6, ydibot, speechDivotX1 + 6, ydibot, speechDivotX1, divotY );
		}
		else
		{
			g.setColor( 0x000000 );
			KGraphics.fillTriangle( speechDivotX2 - 6 - 2 - 1, ydibot, speechDivotX2 + 6 + 2 + 1, ydibot, speechDivotX2, speechDivotY2 + 2 + 1 );
			g.setColor( 0x00FFFFFF );

			KGraphics.fillTriangle( speechDivotX2 - 6, ydibot, speechDivotX2 + 6, ydibot, speechDivotX2, speechDivotY2 );
		}

	}


	private static void drawTriangle2(int x, int y, byte dir)
	{
		Graphics g =  KGraphics.getGraphics();
		int color = 0xFF0000;
		int color2 = 0xFFFFFF;

		int jmax,small,cpt;
		int tipY, baseY;
		// directions 2 and 3 draw the triangle sideways: swap the coordinates
		if(dir >= 2)
		{
			// XOR-free swap of x and y by add/subtract; sideways triangles reuse the same line
			// math with the axes exchanged, so drawLine calls below take (j,i) instead of (i,j).
			x+=y;
			y=x-y;
			x=x-y;
		}

		// The triangle is 9 pixels wide and 5 tall: base from x to x+8, apex at x+4, tip 4 pixels
		// away from the base.
		small = x + 4;
		jmax = x + 9 - 1;
		// Directions 0 and 2 put the tip below (or right of) the base; 1 and 3 put it above (or
		// left of) it, so the fill rows step the other way.
		if(dir == 0 || dir == 2)
		{
			cpt=+1;
			tipY = y + 4;
			baseY = y;
		}
		else
		{
			cpt=-1;
			tipY = y;
			baseY = y + 4;
		}

		int j = baseY;

		g.setColor((color));
		if(dir<2)
		{
			// draw filling
			for(int i = x+2,nj=jmax-2; i <= nj; i++,nj--)
			{
				j += cpt;
				g.drawLine(i, j, nj, j);
			}
			g.setColor((color2));
			// The white outline is drawn after the red filling so it stays on top of it.
			g.drawLine(x, baseY, jmax, baseY);
			g.drawLine(x, baseY, small, tipY);
			g.drawLine(small, tipY, jmax, baseY);
		}
		else
		{

			for(int i = x+2,nj=jmax-2; i <= nj; i++,nj--)
			{
				j += cpt;
				g.drawLine(j,i,j,nj);
			}
			g.setColor((color2));
			g.drawLine(baseY, x, baseY, jmax);
			g.drawLine(baseY, x, tipY, small);
			g.drawLine(tipY, small, baseY, jmax);
		}
	}

	private final void DrawDialog(int nIndex)
	{


		DrawFancyDialog(nIndex);

		// A value of -1 means no student menu is open.
		if(menuStudentIdx != -1)
			DrawMenu(menuStudentIdx);
	}


	private final void MoveArea()
	{
		// update the center indicator
		if(Game.m_state != 44 && !Game.showMessage)
		{
			// Indicator 0 only when an empty activity slot is selected outside location 4 with no
			// follower; anything else, including LEAVE items, shows indicator 6.
			if( (Game.currentLocation != 4 && AreaItems[ Game.currentLocation ][CurrentItem] != 5 && Game.Follower == -1 && ActivityStudentId[ CurrentItem ] == -1))
				Game.setIndicatorCenter((byte) 0);
			else
				Game.setIndicatorCenter((byte) 6);
		}
		// last hour clock flashing
		if (Game.LastHour)
		{
			// The clock toggles every 6 frames while in the last hour, and is always visible
			// otherwise.
			ClockFlashingFrameCounter++;
			if (ClockFlashingFrameCounter> 5)
			{
				ClockFlashingFrameCounter = 0;
				LastHourShowClock = !LastHourShowClock;
			}
		}
		else
		{
			LastHourShowClock = true;
		}

		FrameCpt++;


		// ANIMATE ACTION BAR ITEMS

		if ( AnimateSelection && FrameCpt - IconFrameCpt > 10 )
		{
			IconFrameCpt = FrameCpt;
			SelectAnimYOffset = (byte)(SelectAnimYOffset == 1 ? -1 : +1);
			RedrawStates |= (short)2;
		}

		//Animate students
		if ((StudentsPerformingActivity || (Game.currentLocation == 4 && Game.Follower != -1)) && FrameCpt - IconFrameCpt > 10)
		{
			IconFrameCpt = FrameCpt;
			if (Game.m_state != 44)
				ShowStudent = !ShowStudent;
			else
				ShowStudent = false;
			// Students blink outside state 44 and stay hidden during it.
			RedrawStates |= fullDrawMask;
		}

		// The say bye icon blinks every 19 frames only while no item is active; activating an item
		// hides it at once.
		if ( SayBye != null && FrameCpt - SayByeFrameCpt > 18 && !ItemActivated && Game.endHangOutEnabled )
		{
			SayByeFrameCpt = FrameCpt;
			ShowSayBye = !ShowSayBye;
			RedrawStates |= fullDrawMask;
		}
		else if( ItemActivated && ShowSayBye )
		{
			ShowSayBye = false;
			RedrawStates |= fullDrawMask;
		}

		// ANIMATE NEW GOALS
		if ( PDAHighlight && (FrameCpt - PDAAlertFrameCpt) > 10 && !ItemActivated )
		{
			ShowPDAHighlight = !ShowPDAHighlight;
			PDAAlertFrameCpt = FrameCpt;
			RedrawStates |= (short)4;
		}

		if ( PDAShowNewGoal )
		{
			// The new goal alert opens in three phases, 20 units per frame each: bolt grows, then
			// the box widens, then it heightens; each is clamped to its target.
			if ( AlertBoltY < AlertBoltX.length )
			{
				AlertBoltY += 20;
				if ( AlertBoltY > AlertBoltX.length )
					AlertBoltY = (byte)AlertBoltX.length;
			}
			else if ( PDAAlertCurrentWidth < PDAAlertWidth )
			{
				PDAAlertCurrentWidth += 20;
				if ( PDAAlertCurrentWidth > PDAAlertWidth )
					PDAAlertCurrentWidth = PDAAlertWidth;
			}
			else if ( PDAAlertCurrentHeight < PDAAlertHeight )
			{
				PDAAlertCurrentHeight += 20;
				if ( PDAAlertCurrentHeight > PDAAlertHeight )
				{
					PDAAlertCurrentHeight = PDAAlertHeight;
					PDAShowNewGoalFoobar = false;
				}
			}
			// Assignment, not OR, so a running alert replaces any other pending redraw flags with
			// the full mask.
			RedrawStates = fullDrawMask;
			Time = System.currentTimeMillis( );
			// After 4 seconds the alert closes and the PDA switches to the blinking highlight.
			if ( (Time - PDAAlertTime) > 4000 )
			{
				PDAShowNewGoal = false;
				PDAShowNewGoalFoobar = false;
				PDAHighlight = true;
				ShowPDAHighlight = true;
				PDAAlertFrameCpt = FrameCpt;
				PDAAlertTime = Time;
			}
		}


		MoveFancyArea();



		if ( KCanvas.m_actionCode  == 2 || KCanvas.m_actionCode  == 5 )
		{
			if(ItemActivated)
			{
				if ( AreaItems[ Game.currentLocation ][CurrentItem] == 0 && (KCanvas.m_actionCode == 2 || KCanvas.m_actionCode == 5) )
				{
					if (CurrentMenuItem == 0) CurrentMenuItem = 1;
					else
						CurrentMenuItem = 0;
				}
			}
			else
			{
				if(KCanvas.m_actionCode  == 2)
				{ // scroll left
					// Scrolling skips disabled items, checked at index CurrentItem+1; running past
					// either end wraps around below.
					do
						CurrentItem--;
					while(CurrentItem > 0 && !ActionBarItemEnabled[CurrentItem+1]); // check if the item is disabled
				}
				else
				{ // or scroll right
					do
						CurrentItem++;
					while(CurrentItem < ActionBarItemXPos.length-1 && !ActionBarItemEnabled[CurrentItem+1]); // check if the item is disabled
				}

				// loop
				if(CurrentItem < 0)	CurrentItem = (byte) (ActionBarItemXPos.length - 2);
				if(CurrentItem >= ActionBarItemXPos.length - 1)		CurrentItem = 0;


				if(Game.currentLocation != 4) MoveToActivityIndex(CurrentItem, true);


				RedrawStates |= fullDrawMask;
			}

			// update the center indicator
			if(Game.m_state != 44 && !Game.showMessage)
			{
				if( (Game.currentLocation != 4 && AreaItems[ Game.currentLocation ][CurrentItem] != 5 && Game.Follower == -1 && ActivityStudentId[ CurrentItem ] == -1))
					Game.setIndicatorCenter((byte) 0);
				else
					Game.setIndicatorCenter((byte) 6);
			}

		}
		// OK
		else if ( KCanvas.m_actionCode  == 8 )
		{
			if(ItemActivated)
			{
				// deactivate item
				ItemActivated = false;

				// dispatch action according to the item
				switch ( AreaItems[ Game.currentLocation ][CurrentItem] )
				{
					case 0:

						if(CurrentMenuItem == 0)
						{
							Game.SetState((byte) 44);

							if(KSound.s_enabled) Game.SoundPlay(5, false);

						}
						else
							Game.SetState((byte) 5);

						break;
				}
			}
			else
			{

				// The sim clock is paused while an item is active and previousTimeActive lets it
				// be restored on cancel.
				Game.previousTimeActive = Game.timeActive;

				// pause sim
				Game.timeActive = false;


				// activate item
				ItemActivated = true;

				Game.setIndicatorLeft( (byte)1);

				CurrentSubItem = 0;

				// dispatch action according to the item

				if ( AreaItems[ Game.currentLocation ][CurrentItem] == 5 ) // LEAVE
				{
					// While a locked-in message is set, LEAVE only shows it and the item is not
					// activated.
					if(Game.lockedInMsg != null)
					{
						showMessage(Game.lockedInMsg, 3, 3, (byte)-1);
						ItemActivated = false;
						return;
					}
					if(KSound.s_enabled) Game.SoundPlay(5, false);

					gotoCampusMap();

				}

				else if ( AreaItems[ Game.currentLocation ][CurrentItem] != 0 )
				{
					if(KSound.s_enabled) Game.SoundPlay(5, false);
					Game.SetState((byte) 47);
				}
				else
				{
					// -- activity with the follower --
					if(AreaItems[ Game.currentLocation ][CurrentItem] == 0 && Game.Follower != -1)
					{
						// follower's mood too low for this activity
						if ( (CurrentItem == 2 && Game.Student_MoodState[ Game.Follower ] <= 1 )
								|| (CurrentItem >= 1 && Game.Student_MoodState[ Game.Follower ] == 0 )
								)
						{
							ItemActivated = false;
							showMessage( processText( processText( Game.getWords(2500).toCharArray(), Game.Follower).toCharArray(), (byte)-1).toCharArray(), 3, 3, (byte)5 );
							Game.setIndicatorLeft((byte)0);
							return;
						}


						// display the menu with options
						if ( ActivityStudentId[ CurrentItem ] != -1 ) { // with activity
							menuActivityConfirmIdx = MakeQuestionBox( null , Game.getWords( 6217 ).toCharArray( ) , Game.getWords( 6210 ).toCharArray( ), true, (byte)1 , (byte)-1 );
							Game.setIndicatorLeft( (byte) 0);
						}
						else
						{
							if(KSound.s_enabled) Game.SoundPlay(5, false);
							menuActivityConfirmIdx = MakeQuestionBox( null , null , Game.getWords( 2493 ).toCharArray( ) , false, (byte)-1 ,(byte)-1 );
							Game.setIndicatorLeft( (byte) 0);
						}
					}

					// -- talk to student --
					else if(AreaItems[ Game.currentLocation ][CurrentItem] == 0 && Game.Follower == -1 && ActivityStudentId[ CurrentItem ] != -1)
					{
						Talker2ID = (byte)ActivityStudentId[ CurrentItem ];
						ShowSayBye = false;

						if(KSound.s_enabled) Game.SoundPlay(5, false);

						// A student whose intro beat bit is not set, or who has no topic used yet,
						// goes through the intro dialog; otherwise straight to state 8.
						if((Game.beatInitSeen & (1<<Talker2ID)) == 0 || (Game.topicsUsed[Talker2ID] == -1))
						{
							studentSelectInAreaInit = false;
							Game.talkingTo = Talker2ID;
							Game.showDialog((byte) 4, (byte) 42, (byte) 5);
						}
						else
						{
							Game.SetState((byte) 8);
						}

						return;
					}

					else if(AreaItems[ Game.currentLocation ][CurrentItem] == 0)
					{
						ItemActivated = false;
						Game.timeActive = Game.previousTimeActive;
						Game.setIndicatorLeft( (byte)4);
					}

					RedrawStates |= fullDrawMask;
				}
			}
		}
		// end hanging out with the follower
		else if ( KCanvas.m_keyPressed == 512 )
		{
			if (Game.Follower != -1 && Game.endHangOutEnabled && !ItemActivated)
			{
				// store follower status
				if (Game.Student_Schedule[Game.Follower][Game.currentTimeSlot] != -1)
				{
					Game.Student_State[Game.Follower] = 1;
					if (Game.currentLocation != 4)
					{
						if (Game.Student_Schedule[Game.Follower][Game.currentTimeSlot] / 3 == Game.currentLocation)
						{
							ActivityStudentId[Game.Student_Schedule[Game.Follower][Game.currentTimeSlot] % 3] = (byte) Game.Follower;
							StudentsPerformingActivity = true;
						}
					}
				}
				else
					Game.Student_State[Game.Follower] = 0;

				// say bye icon
				SayBye = null;
				ShowSayBye = false;

				Game.Follower = -1;

				RedrawStates |= fullDrawMask;
			}
		}
	}

	private final void DrawArea()
	{
		Graphics g = KGraphics.getGraphics();

		int i;

		if(Game.currentLocation <= 4)
		{
			g.setColor(AREA_BG_COLOR[Game.currentLocation]);
			// The area fill stops 30 pixels above the bottom of the screen, leaving that strip to
			// other drawing.
			g.fillRect(0, ACTION_BAR_HEIGHT, KCanvas.m_width, KCanvas.m_height-30-ACTION_BAR_HEIGHT);
		}

		if( !areaLoaded )
		{
			if( !areaPaused )
			{
				if(imgGradient != null){
					// The gradient image is tiled in 8 pixel wide strips across the screen.
					for(i=0;i<KCanvas.m_width;i+=8)
						KGraphics.drawImage(imgGradient,i, 0);
				}
				else
				{
					g.setColor(DIALOG_BG_COLORS[Game.currentLocation]);
					g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height-30);
				}

			}
			else
			{
				if(imgGradient != null){
					for(i=0;i<KCanvas.m_width;i+=8)
						KGraphics.drawImage(imgGradient,i, 0);
				}

			}

		}
		else
		{
			DrawFancyArea( areaX, areaY + areaYOffset );
		}

	}

	private final void LoadAreaActors( )
	{

		if ( animActors == null )
			animActors = new AnimInstance[ areaDecorationsData.length / 4 ];

		short animID = AREA_ANIMATIONS_ID[Game.currentLocation];
		// 4 values per actor: action, unused, x, y
		for ( int i = 0, j = 0; i < animActors.length; i++, j += 4 )
		{
			if ( j >= areaDecorationsData.length )
				return;

			int actionID = areaDecorationsData[ j ];
			// An action id of -2 leaves that actor slot null, so later loops must check for null.
			if ( actionID == -2 ) // actor is disabled, skip
			{
				continue;
			}

			if ( animActors[ i ] != null )
				animActors[ i ].reloadImages(false);
			else
			{
				animActors[ i ] = new AnimInstance(animID);
				animActors[i].changeAction(actionID, true, true);

				animActors[i].m_X=areaDecorationsData[ j + 2 ];
				animActors[i].m_Y=areaDecorationsData[ j + 3 ];
				animActors[i].m_update_hotspot=true;

			}
		}
	}

	private final void InitActivityPositions( )
	{
		int a = 0;
		// Activity records are 5 shorts: type, x, y, student id and one more; record a takes its
		// position from actor a.
		for ( int i = 0; i < areaActivitiesData.length; i+=5, a++ )
		{
			short type = areaActivitiesData[ i + 0];
			if ( type < 0 )
				continue;
			if (a >= animActors.length) continue;
			AnimInstance anim = animActors[a];
			areaActivitiesData[ i + 1 ] = (short)anim.m_X;
			areaActivitiesData[ i + 2 ] = (short)anim.m_Y;
		}
	}

	private final void MoveFancyArea( )
	{
		// Bits 1 and 2 are set every frame, so the action bar and area redraw continuously.
		RedrawStates |= 3;

		if ( areaManualMoving )
		{
			if ( KCanvas.m_keyPressed == 8 )
				vpY -= 10;
			else if ( KCanvas.m_keyPressed == 16 )
				vpY += 10;
			else if ( KCanvas.m_keyPressed == 2 )
				vpX -= 10;
			else if ( KCanvas.m_keyPressed == 4 )
				vpX += 10;
		}
		UpdateActors( );
		if ( areaManualMoving )
			return;
		if ( !vpDestReached )
		{
			// compute distance to the destination
			int vpDistanceX = vpDestX - vpX;
			int vpDistanceY = vpDestY - vpY;
			// decelerate along the path
			if ( vpX != vpDestX )
			{
				int n;
				// The viewport moves a quarter of the remaining distance per frame, at least 1
				// pixel; e.g. distance 40 steps 10, then 7 and so on.
				if ( KMath.abs( vpDistanceX ) < 4 )
					n = ( vpDistanceX < 0 ? -1 : +1 );
				else
					n = vpDistanceX >> 2;
				vpX += n;
			}
			if ( vpY != vpDestY )
			{
				int n;
				if ( KMath.abs( vpDistanceY ) < 4 )
					n = ( vpDistanceY < 0 ? -1 : +1 );
				else
					n = vpDistanceY >> 2;
				vpY += n;
			}
			else if ( vpX == vpDestX && vpY == vpDestY )
				vpDestReached = true;
		}
	}
	private final void UpdateActors( )
	{
		byte i;
		int j;

		byte currentStudentInActivity;

		// animate
		for ( j = 0; j < animActors.length; j++ )
		{
			if ( animActors[ j ] != null )
				animActors[ j ].updateAnimation();
		}

		// check state of actors for each activity
		for ( j = 0, i = 0; i < areaActivitiesData.length - 5; i += 5, j++ )
		{
			short type = areaActivitiesData[ i + 0];
			int deleteOldStudentOnActivity = 0;

			currentStudentInActivity = (byte) GetStudentOnActivity(Game.currentLocation, j );


			// See if the current student is in activity
			if ( Game.Follower != -1 && Game.Follower == currentStudentInActivity )
				deleteOldStudentOnActivity = 1;
			else
			{	// manage position only
				if ( currentStudentInActivity != -1 )
				{
					if(Game.currentLocation == 4) {

						int newIndex = j * 5;
						// At location 4 two activities share one actor, and the student animation
						// is stored per activity type on that actor.
						AnimInstance anim = animActors[j/2];
						if(anim.m_hotspotAnim[ type ] == null){
							anim.m_hotspotAnim[ type ] = new AnimInstance(STUDENTS_ANIMATION_ID[(int)(currentStudentInActivity)]);

							areaActivitiesData[ newIndex + 3] = (short)(currentStudentInActivity);
						}
						// changes action id of students according to their mood
						int newState = 12;
						// Students with mood state 0 play action 13, others action 12; the action
						// is only changed when it differs, so the animation is not restarted each
						// frame.
						if(Game.Student_MoodState[currentStudentInActivity] < 1) newState = 13;

						if(anim.m_hotspotAnim[ type ].m_currentActionID != newState){

							anim.m_hotspotAnim[ type ].changeAction(newState,true,true);
						}

					}
					else
					{
						if(currentStudentInActivity != areaActivitiesData[ i + 3])//if not equ. then reset postion
						{
							// prevents students from going where they mustn't
							if( (Game.Follower != -1) && areaActivitiesData[ i + 3] == Game.Follower && (Game.m_state == 44) )
								deleteOldStudentOnActivity = 0;
							else
								PlaceStudentOnActivity( (short)currentStudentInActivity, j );
						}

					}
				}
				else deleteOldStudentOnActivity = 1;
			}
			// The follower is never removed from an activity slot it occupies.
			if(deleteOldStudentOnActivity != 0 && (Game.Follower == -1 || areaActivitiesData[ i + 3] != Game.Follower))
			{
				RemoveStudentFromActivity(j);
			}

		}
	}
}
