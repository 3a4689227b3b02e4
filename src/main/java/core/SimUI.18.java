package core;

import animation.AnimInstance;

import javax.microedition.lcdui.Graphics;

import kernel.KCanvas;
import kernel.KGraphics;
import kernel.KMath;
import kernel.KRes;
import kernel.KResource;

/**
 * Screen-side state for one area: the scrolling tile view, the actors placed on activity slots,
 * the dialog talkers and the date-scene resources, each loaded in small steps so one frame does
 * one unit of work.
 */
public final class SimUI
{
	public boolean ItemActivated;
	/**
	 * One row per location, indexed by Game.currentLocation; the dorm row (index 4) is the only
	 * one holding item code 1, which DrawFancyArea checks before drawing the selection arrow.
	 */
	public final byte[][] AreaItems = {{0, 0, 0, 5}, {0, 0, 0, 5}, {0, 0, 0, 5}, {0, 0, 0, 5}, {1, 2, 4, 3, 5}};
	public AnimInstance animCharac1;
	public AnimInstance animCharac2;
	public AnimInstance animCharac1Body;
	public AnimInstance animCharac2Body;

	public static final int[] DIALOG_BG_COLORS_START = { 10919221, 2700859, 6750284, 8171374, 11290783, 2107719 };

	public static final int[] DIALOG_BG_COLORS = {16711577, 9420749, 13369496,13500364, 13996534, 6455271};

	public static final short[] AREA_ANIMATIONS_ID = {19462, 19463, 19464, 19465, 19466};
	public static final short[] STUDENTS_ANIMATION_ID = {20510, 21543, 22553, 21544, 21545, 20511, 20512, 22554};
	/**
	 * Indexed by currentLocation * 3 + slot, so it covers locations 0 to 3 with three slots each;
	 * -1 means that activity gets no hotspot animation.
	 */
	public static final short[] STUDENTS_ACTIVITY_HOTSPOT = {8, -1, 12, -1, -1, 6, 6, -1, -1, -1, -1, 8};
	private TileViewport vp;
	private short vpX;
	private short vpY;
	private short vpW;
	private short vpH;
	public short vpDestX;
	public short vpDestY;
	public boolean vpDestReached;
	private short[] areaDecorationsData;
	private short[] areaActivitiesData;
	private AnimInstance[] animActors;
	private short areaW;
	private short areaH;
	public KRes CharacterIcons;
	public KRes MenuItems;
	private byte[] studentsInDorm;
	public KRes OlymposIcons;
	public KRes StatsIcons;
	public KRes MoodIcons;
	public KRes PromIcon;
	public short resultBoxH;
	public byte Talker1ID;
	public byte Talker2ID;
	public KRes BellIcon;
	public KRes[] MenuIcon;
	public byte CurrentItem;
	public byte CurrentSubItem;
	public short m_selection_arrow_degree;
	public short RedrawStates;
	public short fullDrawMask;
	public KRes Hearts;
	public KRes LoveStatusIcons;
	public KRes imgGradient;
	public byte imgGradientId;
	public int speechDivotX1;
	public int speechDivotX2;
	public int speechDivotY1;
	public int speechDivotY2;
	private int characterY;
	public boolean areaManualMoving;
	public boolean areaLoaded;
	public boolean areaPaused;
	public boolean dialogLoaded;
	public boolean datescene_left_character;
	public boolean datescene_right_character;
	private KRes imgTrust;

	/**
	 * Moves activity slot a between idle (state 0) and running (state 1) and never repeats a
	 * transition: enabling only acts from 0 and disabling only from 1. a is the slot offset into
	 * areaActivitiesData (5 shorts per slot), e the offset into areaDecorationsData (4 shorts per
	 * slot), i the actor index.
	 */
	private final void SetMachineState(boolean en, int a, int e, int i)
	{
		short state;

		state = areaActivitiesData[a + 4];

		if (en && state == 0)
		{
			int e_action;

			// Decoration entry 1 is the running action, entry 0 the idle action; -1 leaves the
			// actor's action as it is.
			if ((e_action = areaDecorationsData[e + 1]) != -1)
			{
				animActors[i].changeAction(e_action, true, true);
			}

			areaActivitiesData[a + 4] = 1;
		}
		else
		{
			if (!en && state == 1)
			{
				int e_action;

				if ((e_action = areaDecorationsData[e + 0]) != -1)
				{
					// Skipping an unchanged action keeps the idle animation from restarting on
					// every disable.
					if (animActors[i].m_currentActionID != e_action)
					{
						animActors[i].changeAction(e_action, true, true);
					}
				}

				animActors[i].removeHotspots();
				// Clears the slot's student, so a disabled machine never reports an occupant.
				areaActivitiesData[a + 3] = -1;
				areaActivitiesData[a + 4] = 0;
			}
		}
	}

	/**
	 * Puts student s on activity slot i. Slot entry 0 is either -2, meaning the student becomes a
	 * standalone actor at the slot's position, or the hotspot index on an existing actor where the
	 * student is attached.
	 */
	private final void PlaceStudentOnActivity(short s, int i)
	{
		int index;
		int a;
		int e;

		// Action index for the student animation, e.g. location 2 slot 1 gives 7, which also
		// selects the hotspot entry in STUDENTS_ACTIVITY_HOTSPOT.
		index = Game.currentLocation * 3 + i;
		a = i * 5;
		e = i * 4;

		if (areaActivitiesData[a + 0] == -2)
		{
			if (animActors[i] != null)
			{
				// The old instance is released before the slot is overwritten, so a repeated
				// placement does not keep two animations alive.
				animActors[i] = animActors[i].release();
			}

			animActors[i] = new AnimInstance(STUDENTS_ANIMATION_ID[s]);
			animActors[i].changeAction(index, true, true);
			animActors[i].m_X = areaActivitiesData[a + 1];
			animActors[i].m_Y = areaActivitiesData[a + 2];
			LoadActorHotspot(animActors[i], index);
		}
		else
		{
			if (animActors[i].m_hotspotAnim[areaActivitiesData[a + 0]] != null)
			{
				animActors[i].m_hotspotAnim[areaActivitiesData[a + 0]] = animActors[i].m_hotspotAnim[areaActivitiesData[a + 0]].release();
			}

			animActors[i].m_hotspotAnim[areaActivitiesData[a + 0]] = new AnimInstance(STUDENTS_ANIMATION_ID[s]);
			animActors[i].m_hotspotAnim[areaActivitiesData[a + 0]].changeAction(index, true, true);
			LoadActorHotspot(animActors[i].m_hotspotAnim[areaActivitiesData[a + 0]], index);
		}

		// The state change comes before the student id is stored, so the running action is applied
		// while the slot still reads as idle.
		SetMachineState(true, a, e, i);
		areaActivitiesData[a + 3] = (short) s;
	}

	/**
	 * Reverses PlaceStudentOnActivity. For a hotspot slot the machine returns to idle only when a
	 * student animation was actually attached there; the student entry is cleared in every case.
	 */
	public final void RemoveStudentFromActivity(int i)
	{
		int a;
		int e;
		int index;
		short hotspot;

		hotspot = areaActivitiesData[(a = (i * 5)) + 0];
		e = i * 4;

		index = i;

		// in the dorm two activity slots share one actor
		if (Game.currentLocation == 4)
		{
			// E.g. slots 4 and 5 both map to actor 2.
			index >>= 1;
		}

		if (hotspot == -2)
		{
			if (animActors[index] != null)
			{
				animActors[index] = animActors[index].release();
			}
		}
		else
		{
			AnimInstance obj;

			if ((obj = animActors[index]).m_hotspotAnim[hotspot] != null)
			{
				obj.m_hotspotAnim[hotspot] = obj.m_hotspotAnim[hotspot].release();
				SetMachineState(false, a, e, index);
			}
		}

		areaActivitiesData[a + 3] = -1;
	}

	/**
	 * Attaches the location's activity prop as hotspot 0 of actor a when the activity has one;
	 * m_update_hotspot makes the prop animate with the actor.
	 */
	private static void LoadActorHotspot(AnimInstance a, int index)
	{
		short hotspot_action;

		if ((hotspot_action = STUDENTS_ACTIVITY_HOTSPOT[index]) != -1)
		{
			AnimInstance hotspot_anim;

			(hotspot_anim = new AnimInstance(AREA_ANIMATIONS_ID[Game.currentLocation])).changeAction(hotspot_action, true, true);
			a.setHotspot(0, hotspot_anim);
			a.m_update_hotspot = true;
		}
	}

	/**
	 * Returns the student on activity b of location a, or -1. Outside the dorm the first active
	 * student whose location and activity intensity match wins. In the dorm b is the student id
	 * itself and it matches only when that student has nothing scheduled for the current time
	 * slot; as a side effect the id is written into slot b.
	 */
	private final byte GetStudentOnActivity(int a, int b)
	{
		byte i;
		byte i_location;
		byte i_intensity;

		if (a != 4)
		{
			for (i = 0; i < 8; i++)
			{
				if (Game.Student_IsActive[i])
				{
					i_location = Game.Student_GetLocation(i);
					i_intensity = Game.Student_GetActivityIntensity(i);

					if (a == i_location)
					{
						if (b == i_intensity)
						{
							return i;
						}
					}
				}
			}
		}
		else
		{
			if (Game.Student_IsActive[(i = (byte) b)])
			{
				if (Game.Student_Schedule[i][Game.currentTimeSlot] == -1)
				{
					areaActivitiesData[(b * 5) + 3] = (short) i;
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Manual moves only set a target and let the viewport travel there; otherwise the view jumps
	 * at once and the target counts as reached.
	 */
	private final void MoveToActivityIndex(int a, boolean manual)
	{
		short x;
		short y;

		x = areaActivitiesData[ (a *= 5) + 1];
		y = areaActivitiesData[a + 2];

		if (manual)
		{
			vpDestX = x;
			vpDestY = y;
			vpDestReached = false;
		}
		else
		{
			vpX = x;
			vpY = y;
			vpDestReached = true;
		}
	}

	/**
	 * Draws the area centred on (vpX, vpY) into a box of areaW by areaH at (x, y), clipping the
	 * tile view to the viewport bounds on each side.
	 */
	private final void DrawFancyArea(int x, int y)
	{
		Graphics g;

		int ox;
		int oy;
		int cx;
		int cy;
		int cw;
		int ch;
		int offX;
		int offY;
		int b;
		int i;
		int index;
		byte genre;

		g = KGraphics.getGraphics();

		ox = vpX - (areaW >> 1);
		oy = vpY - (areaH >> 1);

		// cx and cy skip the part of the box left of or above the map when the view is near the
		// top-left edge; cw and ch trim it at the right and bottom edges.
		cx = (ox < 0) ? ((int) -ox) : 0;
		cy = (oy < 0) ? ((int) -oy) : 0;
		cw = ((ox + areaW) < vpW) ? areaW :	(-ox + vpW);
		ch = ((oy + areaH) < vpH) ? areaH :	(-oy + vpH);

		vp.Draw(g, cx + x, cy + y, cw - cx, ch - cy, cx + ox, cy + oy);
		
		// Converts actor map coordinates to screen coordinates with the same centring as the tile
		// view.
		offX = -vpX + (areaW >> 1) + x;
		offY = -vpY + (areaH >> 1) + y;

		if (animActors != null)
		{
			for (i = 0; i < animActors.length; i++)
			{
				if (animActors[i] != null)
				{
					b = 0;

					if (Game.cheat4Activated)
					{
						Game.cheat4var1 += Game.cheat4var2;

						if (Game.cheat4var2 > 0)
						{
							if (Game.cheat4var1 >= 180)
							{
								Game.cheat4var1 = 180;
								Game.cheat4var2 = -Game.cheat4var2;
							}
						}
						else
						{
							if (Game.cheat4var1 <= 0)
							{
								Game.cheat4var1 = 0;
								Game.cheat4var2 = -Game.cheat4var2;
							}
						}

						if (KMath.s_sin_table == null)
						{
							KMath.loadSinTable((short) 2049);
						}

						// Sine is fixed point with 14 fractional bits, so shifting by 3 then 14
						// gives a vertical bob of about -8 to 8 pixels.
						b = ((KMath.sin(Game.cheat4var1) << 3) >> 14);
					}

					animActors[i].draw(offX + animActors[i].m_X, offY + animActors[i].m_Y + b, false, false);
				}
			}
			
			if (ItemActivated)
			{
				if (Game.currentLocation == 4)
				{
					if (AreaItems[Game.currentLocation][CurrentItem] == 1)
					{
						if (studentsInDorm != null)
						{
							if (CurrentSubItem < studentsInDorm.length)
							{
								// Each studentsInDorm entry packs actor index in the upper bits
								// and hotspot index (0 or 1) in bit 0, e.g. 5 is actor 2, hotspot
								// 1.
								if (animActors[index = (int) (studentsInDorm[CurrentSubItem] >> 1)] != null)
								{
									genre = (byte) (studentsInDorm[CurrentSubItem] & 0x01);
									
									short b1 = GetHotspotPosition(animActors[index], -1, genre);
									AnimInstance obj;

									if ((obj = animActors[index].m_hotspotAnim[genre]) != null)
									{
										byte y1;
										byte y2;
										int total;
										byte w1;

										// frame infos are packed one byte per value
										y1 = (byte) ((b = GetAnimationActionFrameInfos(obj, 0)) >> 24 & 0xFF);
										w1 = (byte) ((b >> 8) & 0xFF);
										y2 = (byte) ((b >> 16) & 0xFF);
										
										total = KMath.abs(y2 - y1);
										cx = animActors[index].m_X;
										
										if(Game.Student_IsMale(studentsInDorm[CurrentSubItem]))
											ox = y1 + (cx - 12 + (byte)(b1 >> 8) + offX) + ((total - 9) >> 1);
										else
											ox = y1 + ((byte)(b1 >> 8) + cx + 3 + offX) + ((total - 9) >> 1);
									
										// The arrow bobs by about 2 pixels using the same 14-bit
										// fixed-point sine.
										oy = w1 - 4 - 1 + ((byte) b1 + animActors[index].m_Y + offY) + ((KMath.sin(m_selection_arrow_degree) << 1) >> 14) - 5;
										drawTriangle2(ox, oy, (byte) 0);
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Resets the clip the tile view may have narrowed, so the overlay below can draw anywhere
		// on screen.
		g.setClip(0, 0, KCanvas.m_width, KCanvas.m_height);

		if (areaManualMoving)
		{
			g.setColor(16711680);

			g.drawLine(x + (areaW >> 1), y, x + (areaW >> 1), y + areaH);
			g.drawLine(x, y + (areaH >> 1), x + areaW, y + (areaH >> 1));

			g.setColor(0xFF);

			g.drawString("(" + vpX + ", " + vpY + ")",
				x + (areaW >> 1) + 2,
				y + (areaH >> 1) - 10, 0);
		}
	}

	public static void initDateSceneLoading()
	{
		Game.m_loadDateScene_step = 0;
	}

	public static void initDialogLoading()
	{
		Game.m_loadDialog_loadStep = 0;
	}

	public static void initDialogReleaseLoading()
	{
		Game.m_unloadDialog_loadStep = 0;
	}

	/**
	 * Safe to call repeatedly; every reference is null-checked and cleared, and areaLoaded goes
	 * false last.
	 */
	public final void releaseArea()
	{
		int i;

		if (vp != null)
		{
			vp = vp.release();
		}

		if (animActors != null)
		{
			for (i = 0; i < animActors.length; i++)
			{
				if (animActors[i] != null)
				{
					animActors[i] = animActors[i].release();
				}
			}

			animActors = null;
		}

		areaDecorationsData = null;
		areaActivitiesData = null;
		areaLoaded = false;
	}

	private void releasePausedAreaInit()
	{
		areaPaused = false;
	}

	/**
	 * Date scenes (type 5) show only the characters the date state selected. Other dialogs opened
	 * during a date keep the two-character layout; elsewhere the left character faces the default
	 * way.
	 */
	public final boolean dialogInit(byte dialog_type)
	{
		switch (dialog_type)
		{
			case 5:
			{
				if (dialogSubInit(dialog_type, true, datescene_left_character, datescene_right_character))
				{
					dialogLoaded = true;
					return true;
				}
			}
			break;

			default:
			{ 
				if(Game.dialogType == 5)
				{
					if (dialogSubInit(dialog_type, true, true, true))
		 			{
		 				dialogLoaded = true;
		 				return true;
		 			}
				}
				else
				{
					if (dialogSubInit(dialog_type, false, true, true))
		 			{
		 				dialogLoaded = true;
		 				return true;
		 			}
				}		
			}			
			break;
		}
		return false;
	}


	/**
	 * Each call runs one step. Step 0 does nothing so the first call only advances the counter.
	 * Right-character steps (2-8) come before left ones (9-16). Date-scene dialogs finish at step
	 * 16 and skip the dialog box and gradient.
	 */
	private final boolean dialogSubInit(byte dialog_type, boolean twoChar, boolean left_char, boolean right_char)
	{
		int[] divotCoords;
		boolean finished = false;

		// one loading step per call; returns true once loading is complete
		switch (Game.m_loadDialog_loadStep)
		{
			case 0:
			break;

			case 1:
			{
				LoadFontAssets();
				// Both talkers stand on this baseline: screen height minus 30 and 120, less 1,
				// plus 15.
				characterY = (KCanvas.m_height - 30 - 120)-1; 
			 					characterY += 15;
			}
			break;
			
			case 2:
			{				
				if (right_char)
				{
					
						animCharac2Body = new AnimInstance(Game.characToAnim[Talker2ID]);
						animCharac2Body.m_X = KCanvas.m_width;
						animCharac2Body.m_Y = characterY;
					
				}
			}
			break;
			
			case 3:
			{
				if (right_char)
				{
					
							animCharac2Body.changeAction(0, false, true);
							animCharac2Body.updateAnimation();
					
				}
			}
			break;
			
			case 4:
			{
				if (right_char)
							{

								
								animCharac2 = new AnimInstance(Game.characToAnim[Talker2ID]);
								animCharac2.m_X = KCanvas.m_width;
								animCharac2.m_Y = characterY;

							}
			}
			break;

			case 5:
			{
				if (right_char)
				{
					animCharac2.changeAction(1, false, true);
					animCharac2.updateAnimation();
				}
			}
			break;

			case 6:
			{
				if (right_char)
				{
					LoadDialogAnimHeadItem(animCharac2, Talker2ID);
				}
			}
			break;

			case 7:
			{
				if (right_char)
				{
					LoadDialogAnimAccessItem(animCharac2, Talker2ID);

				}
			}
			break;

			case 8:
			{
				if (right_char)
				{
					divotCoords = GetSpeechDivotModule(animCharac2, Talker2ID);
					speechDivotX2 = animCharac2.m_X + divotCoords[1];
					speechDivotY2 = animCharac2.m_Y + divotCoords[2];
				}
			}
			break;

			case 9:
			{
				
				if (left_char)
				{

					animCharac1Body = new AnimInstance(Game.characToAnim[Talker1ID]);
					if (twoChar)
					{
						animCharac1Body.m_facingRight = true;
					}
					animCharac1Body.m_X = 0;
					animCharac1Body.m_Y = characterY;
				}
			}
			break;
			
			case 10:
			{
				if (left_char)
				{
					
							animCharac1Body.changeAction(0, false, true);
							animCharac1Body.updateAnimation();
					
				}
			}
			break;
			
			case 11:
			{
				if (left_char)
							{

								
								animCharac1 = new AnimInstance(Game.characToAnim[Talker1ID]);
								animCharac1.m_X = 0;
								animCharac1.m_Y = characterY;

							}
			}
			break;

			case 12:
			{
				if (left_char)
				{
					animCharac1.changeAction(1, false, true);
					animCharac1.updateAnimation();

					if (twoChar)
					{
						animCharac1.m_facingRight = true;
					}
					
				}
			}
			break;

			case 13:
			{
				if (left_char)
				{
					if (twoChar)
					{
						// Head and accessory items are added only for ids below 8.
						if (Talker1ID < 8)
						{
							LoadDialogAnimHeadItem(animCharac1, Talker1ID);

						}
					}
				}
			}
			break;

			case 14:
			{
				if (left_char)
				{
					if (twoChar)
					{
						if (Talker1ID < 8)
						{
							LoadDialogAnimHeadItem(animCharac1, Talker1ID);

						}
					}
				}
			}
			break;

			case 15:
			{
				if (left_char)
				{
					if (twoChar)
					{
						if (Talker1ID < 8)
						{
							LoadDialogAnimAccessItem(animCharac1, Talker1ID);
						}
					}
				}
			}
			break;

			case 16:
			{

				if (left_char)
				{
					divotCoords = GetSpeechDivotModule(animCharac1, Talker1ID);
					speechDivotX1 = animCharac1.m_X + divotCoords[1];
					speechDivotY1 = animCharac1.m_Y + divotCoords[2];
				}
				
				if (Game.dialogType == 5)
				{
					
					finished = true;
				}
			}
			break;

			case 17:
			{
				if (dialog_type != 5)
				{
					InitDialogBox300K(dialog_type);
					UpdateEmotions(Game.m_scene.m_box);
					Game.setIndicatorLeft((byte) 0);
					Game.setIndicatorCenter((byte) 2);
					Game.setIndicatorRight((byte) 3);
					RedrawStates = 29;
					fullDrawMask = 29;
				}
				setDialogDefaultIndicators();
			}
			break;
			
			case 18:
			{
				// The gradient is rebuilt only when the location changed since it was last built,
				// and the previous resource is released first.
				if (imgGradientId != Game.currentLocation)
				{
					if (imgGradient != null)
					{
						imgGradient = KResource.releaseRes(imgGradient.ro_hHandle);
					}
					imgGradient = KResource.addUserResource(KGraphics.createGradient(KCanvas.m_height, DIALOG_BG_COLORS_START[Game.currentLocation], DIALOG_BG_COLORS[Game.currentLocation], true));
					imgGradientId = Game.currentLocation;
				}
				finished = true;
			}
			break;

			default:
			{
				finished = true;
			}
			break;
		}

		Game.m_loadDialog_loadStep++;
		Game.LoadingAdvance(false);
		return finished;
	}

	private void setDialogDefaultIndicators()
	{
		Game.setIndicatorLeft((byte) 0);
		Game.setIndicatorCenter((byte) 2);
		Game.setIndicatorRight((byte) 3);
		RedrawStates = 29;
		fullDrawMask = 29;
	}

	/**
	 * Releases dialog actors in steps, hotspots before the instances that own them. Once past the
	 * last step further calls return true straight away and do not advance the counter.
	 */
	public final boolean releaseDialogInit()
	{
		boolean finished = false;

		switch (Game.m_unloadDialog_loadStep)
		{
			case 0:
			break;

			case 1:
			{
				if (animCharac1 != null)
				{
					animCharac1.removeHotspots();
				}

				if (animCharac2 != null)
				{
					animCharac2.removeHotspots();
				}
			}
			break;

			case 2:
			{
				if (animCharac1 != null) {
					animCharac1 = animCharac1.release();
					
				}

				if (animCharac2 != null) {
					animCharac2 = animCharac2.release();
					
				}
				
				if (animCharac1Body != null) {
					animCharac1Body = animCharac1Body.release();
					
				}

				if (animCharac2Body != null) {
					animCharac2Body = animCharac2Body.release();
					
				}
			}
			break;

			case 3:
			{
			    Game.sceneCleanUp();
			    hideTrustMood();
			    finished = true;
			}
			break;

			default:
			{
				return true;
			}
		}

		Game.m_unloadDialog_loadStep++;
		Game.LoadingAdvance(false);

		if(finished)
		{
			dialogLoaded = false;
		}

		return finished;
	}

	/**
	 * Steps through date-scene loading one step per call. Steps 0, 2 and 3 are empty frames. Step
	 * 5 waits until the dialog finishes loading without advancing. The scene ends at step 14
	 * unless the date was stood up, in which case step 15 plays the stood-up action first.
	 */
	public final boolean dateSceneInit()
	{
	 		boolean finished = false;
		
		switch (Game.m_loadDateScene_step)
		{
			case 0:
			case 2:
			case 3:
			break;
			
			case 1:
			{
			
				  if (areaLoaded)
				  { 
					    releaseArea();
				  }

				 // Outside states 52 and 56 both characters are shown. Within them a talker is
				 // shown when date state 0 matches a male, 1 matches a female, or the state is 2
				 // or higher.
				 datescene_left_character = (Game.m_state != 52 && Game.m_state != 56) ||
				     (!Game.Student_IsMale(Talker1ID) && Game.dateState[Game.currentDate] == 1) ||
				     (Game.Student_IsMale(Talker1ID) && Game.dateState[Game.currentDate] == 0) ||
				     (Game.dateState[Game.currentDate] >= 2);
				
				  datescene_right_character = (Game.m_state != 52 && Game.m_state != 56) ||
			      (!Game.Student_IsMale(Talker2ID) && Game.dateState[Game.currentDate] == 1) ||
			      (Game.Student_IsMale(Talker2ID) && Game.dateState[Game.currentDate] == 0) ||
			      (Game.dateState[Game.currentDate] >= 2);
				    
				  for (int i = 0; i < MenuIcon.length; i++)
				    {
				      if (MenuIcon[i] != null) {
				    	  MenuIcon[i] = KResource.releaseRes(MenuIcon[i].ro_hHandle);
				       
				      }
				    }	
				  
				  // In state 52 the prom icon is kept, so step 12 does not reload it.
				  if ((Game.m_state != 52) && (PromIcon != null)) {
					  PromIcon = KResource.releaseRes(PromIcon.ro_hHandle);
					  
				   }
				  
				  if (BellIcon != null) {
					  BellIcon = KResource.releaseRes(BellIcon.ro_hHandle);
					  
				   }
				  
				  if (MenuItems != null) {
					  MenuItems = KResource.releaseRes(MenuItems.ro_hHandle);
					  
				   }
				  
				  if (CharacterIcons != null) {
					  CharacterIcons = KResource.releaseRes(CharacterIcons.ro_hHandle);
					  
				   }	
				  
				 
				  // The date scene always uses location 2 for its gradient and area data.
				  Game.currentLocation = 2;
			}
			break;
			
			case 4:
			{
				
				initDialogLoading();
				areaPaused = true;
			}
			break;
			
			
			case 5:
			{
		          if (dialogInit((byte) 5) == false)
				        {
				          return false;
				        }
			}
			break;
				
			case 6:
			{
				 if (StatsIcons == null) {
					    StatsIcons = KResource.load((short) 16391, 1);
					  }
			}
			break;
			
			case 7:
			{
				if ((Game.m_state == 56) && (CharacterIcons == null)) {
				      CharacterIcons = KResource.load((short) 3077, 1);
				     
				      
				    }
				    
			}
			break;
			
			case 8:
			{
				if ((Game.m_state == 56) && (LoveStatusIcons == null)) {
					LoveStatusIcons = KResource.load((short) 16386, 1);
				     
				      
				    }
				    
			}
			break;
			
			case 9:
			{
				if ((Game.m_state == 56) && (MoodIcons == null)) {
					MoodIcons = KResource.load((short) 16390, 1);
				      
				      
				    }
				    
			}
			break;
			
			case 10:
			{
				if ((Game.m_state == 56) && (OlymposIcons == null)) {
				      OlymposIcons = KResource.load((short) 16394, 1);
				     
				      
				    }
				
			}
			break;

			case 11:
			{
				if ((Game.m_state == 56) && (imgTrust == null)) {
					imgTrust = KResource.load((short) 3074, 1);
				     
				      
				    }
			}
			break;
			
			
			case 12:
			{
				  if (PromIcon == null) {
				      PromIcon = KResource.load((short) 16392, 1);
				     
				      
				    }
			}
			break;
			
			case 13:
			{
				  if (Hearts == null) {
				      Hearts = KResource.load((short) 16385, 1);
				     
				      
				    }
			}
			break;
			
			case 14:
			{
				Game.getWords(5999);
			    resultBoxH = 76;
			     
			    if (!Game.IsDateStoodUp(Game.currentDate))
			      {
			        finished = true;
			                            
			      }
			    
			    
			}
			break;
			
			case 15:
			{    
				
	              if (Game.IsDateStoodUp(Game.currentDate))
	               {
						
							// State 0 animates the right talker, anything else the left one.
							if(Game.dateState[Game.currentDate] == 0)
							animCharac2.changeAction(5, false, true);
							else
							animCharac1.changeAction(5, false, true);
							
	               }
	    		finished = true;  
				
			}
			break;
			
			default:
			{
				finished = true;
			}
			break;
			
			
		}
		
		
		Game.m_loadDateScene_step++;
		Game.LoadingAdvance(false);
		return finished;
	}
}
