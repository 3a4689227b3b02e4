package core;

import kernel.KCanvas;
import kernel.KSound;

/**
 * UI class
 * 
 */
public final class SimUI
{
	//-------------------------------------------------------------------------
	// Description offsets (words.txt)
	//-------------------------------------------------------------------------
	/**  Goal and task description word offsets, per area */
	public static final int[][] AreaItemDescriptions = 
		{
			{2703, 2707, 2711, 5745},
			{2715, 2719, 2723, 5745},
			{2727, 2731, 2735, 5745},
			{2742, 2748, 2752, 5745},
			{5723, 5731, 5741, 5735, 5745},
			{5758, 5764, 5768, 5774},
		};

	public long FrameCpt;
	public long IconFrameCpt;
	public boolean AnimateSelection = false;
	/**  Relative Y position in the action bar of the selected item */
	public byte SelectAnimYOffset = 0;
	private byte[] studentsInDorm;
	public byte PDAState = 0; // PDA state
	public boolean PDAInSection = false;
	public byte CurrentPDASectionItem = 0;
	public byte[] NbItemPDASections;
	public int PDAGoalScrollData = 0;
	public int PDAScrollAdditionalYSpace = 0;

	//PDA Strings
	public String[] ActionBarItemStr;
	public String MoneyStr; 
	public String[] StoreItemsStr;
	//PDA content region width and height
	public short PDAContentW,PDAContentH;	
	//Flame animation
	public byte CurrentFlameColor = 0;
	public byte currentFrame = 0;
	public byte currentLimit;
	public byte heartBeatCount =0;
	public byte Talker1ID, Talker2ID;
	//flame colors
	public static final int[] FLAME_COLORS;

	/**  Bitmask of Components which need to be refreshed */
	public short RedrawStates;
	/**  Bitmask of the state flags which correspond to an entire update of the UI */
	public short fullDrawMask;

	public byte storeConfirmChoice = 0;
	public byte storeSelectedIndex=0;
	public byte studentSelectedIndex=0;
	public  byte pdaSelectedItem =0;
	public  short storeItemPrice =0;

	public byte currentPDASelection;
	public boolean showStoreItemInfos=false;
	/**  True if the user is in a particular section of the PDA, and the cursor triangle can be moved */
	public static boolean moveTriangle=false;
	public boolean storeBuyConfirm=false;
	public byte storeNbUnlockedStudentsByGender;
	public byte storeNbUnlockedMale;
	public byte storeNbUnlockedFemale;
	public boolean isPDAStudentSelected =false;
	public boolean showStats=false;
	public boolean showEquip=false;
	public String storeMessage;
	public String[] strList;
	public short strListLargestWidth;
	boolean showSuccessMessage=false;
	public byte itemSelectedIndex=0;

	/**
	 * Runs one frame of the PDA: animates the selected icon, handles up/down navigation shared by
	 * several states, then dispatches on PDAState. Every state ends by requesting a redraw, so the
	 * whole PDA is repainted almost every frame.
	 */
	private void movePDA()
	{
		// goals are finished
		if(Game.potentialGoalsFinished)
			Game.SetState((byte) 5);

		FrameCpt++;
		// Flips the icon offset between 1 and -1 once more than 10 frames have passed since the
		// last flip. At one frame per call this is every 11 calls.
		if( AnimateSelection && FrameCpt - IconFrameCpt > 10L )
		{
			IconFrameCpt = FrameCpt;

			// animate the selected icon
			SelectAnimYOffset = (byte)(SelectAnimYOffset==1?-1:1);

			RedrawStates = fullDrawMask;
		}

		// up key
		if(KCanvas.m_actionCode == 2)
		{
			//key action navigation 
			if(PDAInSection || PDAState < 0 || PDAState >= 4 )
			{
				if (PDAState == 0 && PDAInSection || PDAState == 4 || PDAState == 5 || PDAState == 13)
				{
					if( Game.nUnlockedStudent>1 )
					{
						if(! isPDAStudentSelected )
						{
							// Adds count-1 before the modulo so the index stays non-negative when
							// wrapping upward. For example, index 0 with 5 students gives (0+4)%5
							// = 4, the last student.
							studentSelectedIndex = (byte) ((studentSelectedIndex+Game.nUnlockedStudent - 1)%Game.nUnlockedStudent);
							RedrawStates = fullDrawMask = 0x1f ;
						}
					}
				}
				else if( PDAState == 6 )
				{
					if( Game.nUnlockedStudent > 1)
					{
						// Wraps within the opposite-gender list built for state 6, not within all
						// unlocked students.
						studentSelectedIndex = (byte) ((studentSelectedIndex+storeNbUnlockedStudentsByGender-1)%storeNbUnlockedStudentsByGender);
						RedrawStates = fullDrawMask = 0x1f ; 

					}
				}
				else if ( PDAState == 1 && PDAInSection && NbItemPDASections[1] > 1 )
				{
					// Same non-negative wrap as the student list: item 0 of 3 becomes (0+2)%3 = 2.
					CurrentPDASectionItem = (byte) ((CurrentPDASectionItem+NbItemPDASections[1]-1)%NbItemPDASections[1]);
					// Rebuilds the "n/total" counter label; the item is 0-based, hence the +1.
					ActionBarItemStr[1] = Game.getWords(AreaItemDescriptions[5][1]) + " "+String.valueOf(CurrentPDASectionItem+1)+"/"+String.valueOf(Goal.getNumGoals()); 

					// Resets the scroll before recomputing it, so a newly selected goal starts at
					// the top of its text.
					PDAGoalScrollData = 0;
					PDAGoalScrollData = SimUI.MoveScrollableText$7303900e(Goal.getGoal(CurrentPDASectionItem).getName(),
							PDAContentW -  8,
							PDAContentH -  8,
							(byte) 0,
							PDAGoalScrollData,
							PDAScrollAdditionalYSpace);
					RedrawStates = fullDrawMask = 0x1f ;
				}
				else if(PDAState  == 12 && !showStats && !showEquip )
				{
					// With two entries, (x+1)%2 just toggles between 0 and 1.
					pdaSelectedItem =(byte)((pdaSelectedItem+2-1)%2);
					RedrawStates = fullDrawMask = 0x1f ;
				}
				else if((PDAState  == 7 || PDAState == 8 ) && showSuccessMessage==false )
				{
					// Both up and down toggle the yes/no choice, since there are only two options.
					storeConfirmChoice = storeConfirmChoice==0?(byte)1:(byte)0; //toggle choice
					RedrawStates = 0x1f ;
				}
			}
			else
			{
				//PDA selection
				CurrentPDASectionItem = 0;
				// Adds 4 before the modulo so moving up from section 0 wraps to section 3 instead
				// of going negative. The section item is reset first so state 1 opens on its first
				// goal.
				PDAState = currentPDASelection = (byte) ((currentPDASelection-1 + 4)%4);
				// Checks that the goals section has at least one item before reading goal 0.
				if( PDAState == 1 && CurrentPDASectionItem < NbItemPDASections[PDAState] )
				{
					ActionBarItemStr[1] = Game.getWords(AreaItemDescriptions[5][1]) + " "+String.valueOf(CurrentPDASectionItem+1)+"/"+String.valueOf(Goal.getNumGoals()); 

					PDAGoalScrollData = 0;
					PDAGoalScrollData = SimUI.MoveScrollableText$7303900e(Goal.getGoal(CurrentPDASectionItem).getName(),
							PDAContentW -  8,
							PDAContentH -  8,
							(byte) 0,
							PDAGoalScrollData,
							PDAScrollAdditionalYSpace);
				}
				RedrawStates = fullDrawMask = 0x1f ;
			}
		}
		// down key
		else if(KCanvas.m_actionCode == 5)
		{
			//key action navigation 
			if( PDAInSection || PDAState < 0 || PDAState >= 4 )
			{
				if (PDAState == 0 && PDAInSection || PDAState == 4 || PDAState == 5 || PDAState == 13)
				{
					if( Game.nUnlockedStudent > 1 )
					{
						if( ! isPDAStudentSelected) 
						{
							// Pre-increments and then wraps, so the last student returns to index
							// 0.
							studentSelectedIndex = (byte) ((++studentSelectedIndex)%Game.nUnlockedStudent);
						} 
					}
				}
				else if( PDAState == 6 )
				{
					if( Game.nUnlockedStudent > 1 ){
						studentSelectedIndex = (byte) ((++studentSelectedIndex)%storeNbUnlockedStudentsByGender);
					}
				}
				else if ( PDAState == 1 && PDAInSection && NbItemPDASections[1] > 1 )
				{
					// Adds the count before the modulo; the result is still in range, so item 2 of
					// 3 becomes (3+3)%3 = 0.
					CurrentPDASectionItem = (byte) ((++CurrentPDASectionItem + NbItemPDASections[1])%NbItemPDASections[1]);
					ActionBarItemStr[1] = Game.getWords(AreaItemDescriptions[5][1]) + " "+String.valueOf(CurrentPDASectionItem+1)+"/"+String.valueOf(Goal.getNumGoals()); 

					PDAGoalScrollData = 0;
					PDAGoalScrollData = SimUI.MoveScrollableText$7303900e(Goal.getGoal(CurrentPDASectionItem).getName(),
							PDAContentW -  8,
							PDAContentH -  8,
							(byte) 0,
							PDAGoalScrollData,
							PDAScrollAdditionalYSpace);
				}
				else if (PDAState == 12 && !showStats && !showEquip )
				{
					pdaSelectedItem =(byte)((++pdaSelectedItem)%2);
				}
				else if ((PDAState == 7 || PDAState == 8  ) && showSuccessMessage==false )
				{
					storeConfirmChoice = storeConfirmChoice==0?(byte)1:(byte)0; //toggle choice
					RedrawStates = 0x1f ;
				}
			}
			else
			{
				//PDA selection
				PDAState = currentPDASelection = (byte) ((++currentPDASelection)%4);
				CurrentPDASectionItem = 0;
				if( PDAState == 1 && CurrentPDASectionItem < NbItemPDASections[PDAState] )
				{
					ActionBarItemStr[1] = Game.getWords(AreaItemDescriptions[5][1]) + " "+String.valueOf(CurrentPDASectionItem+1)+"/"+String.valueOf(Goal.getNumGoals()); 

					PDAGoalScrollData = 0;
					PDAGoalScrollData = SimUI.MoveScrollableText$7303900e(Goal.getGoal(CurrentPDASectionItem).getName(),
							PDAContentW -  8,
							PDAContentH -  8,
							(byte) 0,
							PDAGoalScrollData,
							PDAScrollAdditionalYSpace);
				}
				RedrawStates = fullDrawMask = 0x1f ;
			}
			// Requests a full redraw on every down-key press, whichever branch ran.
			RedrawStates = fullDrawMask = 0x1f ;
		}

		if( moveTriangle )
		{
			RedrawStates = fullDrawMask = 0x1f ;
			// replace center when triangle moves in all menus (not those with messages shown)
			if( !Game.showMessage && !showSuccessMessage)
			{
				Game.setIndicatorCenter((byte) 6);
			}
		}

		//sections
		switch( PDAState )
		{
		case 0://PDA main menu HOME
		{			
			if (Game.selectKeyPressed())
			{
				if ( !PDAInSection )
				{
					CurrentPDASectionItem = 0;
					studentSelectedIndex = 0;
					PDAInSection = true;	
					moveTriangle = true;
				}
				else
				{
					// The low two bits of Student_Items mark the two ownable items. When neither
					// is owned there is nothing to equip, so state 12 opens directly on the stats
					// page.
					if((Game.Student_Items[studentsInDorm[studentSelectedIndex]]&3)==0)
					{ //if no mac or computer
						showStats = true;
						// Always false here, because showStats was just set.
						showEquip = !showStats; // no computer no mac 
					}
					else
					{
						showStats=false;
						showEquip=false;
						moveTriangle=true;
					}

					PDAState = 12;
					pdaSelectedItem=0;
					currentPDASelection=0;
				}
				if (KSound.s_enabled)
				{
					Game.SoundPlay(5, false);
				}
				CurrentPDASectionItem = 0;
			}
			else if (Game.backKeyPressed())
			{
				if (PDAInSection)
				{				   
					PDAInSection = false;				
					Game.setIndicatorCenter((byte) 6);
					RedrawStates = fullDrawMask = 0x1f ;
					studentSelectedIndex = 0;

					moveTriangle = false;
				}
				else
				{
					QuitPDA();
				}
			}
			// Home redraws and recentres the indicator every frame, not only after a key press.
			RedrawStates = fullDrawMask = 0x1f ;
			Game.setIndicatorCenter((byte) 6);
			break;
		}
		case 1://PDA goals menu
			if (Game.selectKeyPressed() && !PDAInSection )
			{
				PDAInSection = true;
				CurrentPDASectionItem = 0;		 
				if (KSound.s_enabled)
				{
					Game.SoundPlay(5, false);
				}
				RedrawStates = fullDrawMask = 0x1f ;
			}
			else if (Game.backKeyPressed())
			{
				if ( !PDAInSection )
				{
					QuitPDA();
				}
				else
				{
					PDAInSection = false;
					CurrentPDASectionItem = 0;		
					ActionBarItemStr[1] = Game.getWords(AreaItemDescriptions[5][1]) + " "+String.valueOf(CurrentPDASectionItem+1)+"/"+String.valueOf(Goal.getNumGoals()); 
					Game.setIndicatorCenter((byte) 6);
					RedrawStates = fullDrawMask = 0x1f ;
				}
			}
			else if ( KCanvas.m_actionCode == 6 && PDAInSection )
			{
				// Direction codes 1 and 2 scroll the goal text in opposite directions; the
				// returned value becomes the new scroll position.
				PDAGoalScrollData = SimUI.MoveScrollableText$7303900e(Goal.getGoal(CurrentPDASectionItem).getName(), PDAContentW -  8, PDAContentH -  8,(byte) 1,PDAGoalScrollData,PDAScrollAdditionalYSpace);
				RedrawStates = fullDrawMask = 0x1f ;
			}
			else if ( KCanvas.m_actionCode == 1 && PDAInSection)
			{
				PDAGoalScrollData = SimUI.MoveScrollableText$7303900e(Goal.getGoal(CurrentPDASectionItem).getName(), PDAContentW -  8, PDAContentH -  8,(byte) 2,PDAGoalScrollData,PDAScrollAdditionalYSpace);
				RedrawStates = fullDrawMask = 0x1f ;
			}

			RedrawStates = fullDrawMask = 0x1f ;
			if ( PDAInSection ){
				Game.setIndicatorCenter((byte) 0);
			}
			else
			{
				if( !Game.showMessage ){
					Game.setIndicatorCenter((byte) 6);
				}
			}
			break;
		case 2: //PDA intro, flame animation

			if (Game.backKeyPressed()) 
			{
			   QuitPDA();	
			}
			// currentLimit sets how many frames each flame color is held. It alternates between a
			// fast phase of 1 frame per color and a slow hold of 25 frames.
			if (++currentFrame == currentLimit )
			{
				heartBeatCount++; //increment counter when animation frames change
				currentFrame = 0;
				CurrentFlameColor++;
				if ( CurrentFlameColor == FLAME_COLORS.length) CurrentFlameColor = 0;
				// Leaves the fast phase after (length*2)-1 color steps. For 4 colors that is 7
				// one-frame steps, after which the next color is held for 25 frames.
				if ( heartBeatCount == (FLAME_COLORS.length<<1)-1 && currentLimit == 1  ){
					heartBeatCount = 0;
					currentLimit = 25;	
					RedrawStates = fullDrawMask;
				}
				else if ( currentLimit == 25 ) {
					heartBeatCount = 0;
					currentLimit = 1;
				}

			}

			RedrawStates = fullDrawMask = 0x1f ;
			if( !Game.showMessage )
			{
				Game.setIndicatorCenter((byte) 0);
			}

			break;		
		case 3://stores section menu
		{

			if (Game.selectKeyPressed())
			{
				if(Game.storeUnlocked){
					PDAState = 11;
					storeSelectedIndex = Game.crushesUnlocked?(byte)0:(byte)1;
				}
				else if (Game.globalTimeActive )
				{
					PDAState = 10;
					storeSelectedIndex = 0;
				}
				moveTriangle = true;

				if (Game.storeUnlocked || Game.globalTimeActive)
				{  //move to next state only if stores are unlocked
					PDAInSection = true;
				}

				CurrentPDASectionItem = 0;	
				Game.setIndicatorCenter((byte) 6);

				if (KSound.s_enabled)
				{
					Game.SoundPlay(5, false);
				}
			}
			else if (Game.backKeyPressed())
			{
				QuitPDA();
			}
			RedrawStates = fullDrawMask = 0x1f ;//refresh all triangles
			if ( !Game.showMessage && Game.globalTimeActive )
			{ //replace center of the action bar
				Game.setIndicatorCenter((byte) 6);
			}
			else if ( !Game.globalTimeActive && !Game.showMessage)
			{
				Game.setIndicatorCenter((byte) 0);
			}
			break;
		}
		case 4://student selection, new crush
		case 5://student selection, destroy crush
		{
			if (Game.backKeyPressed())
			{
				PDAState = 9;
				RedrawStates = 0x1f ;
				Game.setIndicatorCenter((byte) 6);
				break;
			}
			if (Game.selectKeyPressed())
			{
				// id of the selected student
				Talker1ID = studentsInDorm[studentSelectedIndex];
				// States 4 and 5 share this case: 4 starts a new crush, 5 destroys an existing
				// one.
				if ( PDAState == 4 )
				{
					if( Game.Student_CoupleIdx[Talker1ID]!=-1 )
					{ 
						// The message template is processed twice, once per student name, filling
						// the first student and then the partner.
						String tmp = processText(StoreItemsStr[5].toCharArray(), Talker1ID);

						tmp = processText(tmp.toCharArray(), Game.Student_CoupleIdx[Talker1ID]);
						showMessage( tmp.toCharArray(), 3, 3, (byte) -1 );
						break;
					}
					else if( Game.Student_CrushIdx[Talker1ID]!=-1 )
					{
						storeMessage = processText(StoreItemsStr[6].toCharArray(), Talker1ID);
						storeMessage = processText(storeMessage.toCharArray(), Game.Student_CrushIdx[Talker1ID]);

						showMessage( storeMessage.toCharArray(), 3, 3, (byte) -1 );
						break;
					}

					// The partner list holds the opposite gender: a male student picks from the
					// unlocked females, and vice versa.
					storeNbUnlockedStudentsByGender = Game.Student_IsMale( Talker1ID )?storeNbUnlockedFemale:storeNbUnlockedMale;

					studentSelectedIndex = 0;
					PDAState = 6;
					storeMessage = processText(StoreItemsStr[3].toCharArray(), Talker1ID);
					// Both name slots of this template are filled with the same student.
					storeMessage = processText(storeMessage.toCharArray(), Talker1ID);

					if (KSound.s_enabled)
					{
						Game.SoundPlay(5, false);
					}
					RedrawStates = 0x1f ;
					Game.setIndicatorCenter((byte) 6);
					break;
				}

				// the student must already have a crush
				Talker2ID = Game.Student_CrushIdx[Talker1ID];

				// Destroying needs an existing crush, and -1 means none.
				if( Talker2ID == -1 )
				{
					showMessage( processText(StoreItemsStr[7].toCharArray(), Talker1ID).toCharArray(), 3, 3, (byte) -1 );	
					break;
				}

				storeMessage = processText(StoreItemsStr[9].toCharArray(), Talker1ID);

				storeMessage = processText(storeMessage.toCharArray(), Talker2ID);

				// confirm destroying the current crush
				PDAState = 7;
				storeConfirmChoice=0;
				RedrawStates = 0x1f ;
				Game.setIndicatorCenter((byte) 6);
				if (KSound.s_enabled)
				{
					Game.SoundPlay(5, false);
				}
				break;
			}
			if (Game.nUnlockedStudent > 1)
			{
				moveTriangle = true;
				RedrawStates = fullDrawMask = 0x1f ;
				Game.setIndicatorCenter((byte) 6);
			}
			break;
		}
		case 6://crush partner selection
		{
			if (Game.backKeyPressed())
			{
				PDAState = 4;
				RedrawStates = 0x1f ;
				Game.setIndicatorCenter((byte) 6);
				break;
			}
			if (Game.selectKeyPressed())
			{
				// studentsInDorm lists the unlocked females first and the males after them. So for
				// a male talker the partner index starts at 0, and for a female talker it starts
				// after storeNbUnlockedFemale entries.
				byte offset = (byte) (Game.Student_IsMale(Talker1ID) ? 0:storeNbUnlockedFemale );

				Talker2ID = studentsInDorm[studentSelectedIndex + offset];

				PDAState = 8; //transitioning after confirmation
				storeConfirmChoice = 0;
				storeMessage = processText(StoreItemsStr[8].toCharArray(), Talker1ID);
				storeMessage = processText(storeMessage.toCharArray(), Talker2ID);

				if (KSound.s_enabled)
				{
					Game.SoundPlay(5, false);
				}
			}
			RedrawStates = 0x1f ;
			Game.setIndicatorCenter((byte) 6);
			break;

		}	
		case 7://confirmation for destroying a crush
		{
			if (Game.backKeyPressed())
			{
				// A second confirm or back after the success message returns to the crush services
				// menu.
				if( showSuccessMessage == true )
				{
					PDAState = 9;
					showSuccessMessage = false;
					moveTriangle = true;
				}
				else
				{
					PDAState = 5;
				}

				RedrawStates = 0x1f ;
				Game.setIndicatorCenter((byte) 6);
				break;
			}
			if (Game.selectKeyPressed())
			{
				RedrawStates = 0x1f ;

				if( showSuccessMessage == true )
				{
					showSuccessMessage=false;
					moveTriangle=true;
					PDAState= 9;
					studentSelectedIndex=0;
					storeSelectedIndex = 0;
					Game.setIndicatorCenter((byte) 6);
					break;
				}
				if ( storeConfirmChoice == 0 )
				{
					Game.Student_CrushIdx[Talker1ID] = -1;
					Goal.crushDestroyedEvent();
					// Charged the same 250 that state 9 checks before entering this flow.
					Game.Money-=250;
					MoneyStr = String.valueOf(Game.Money);
					showSuccessMessage = true;
					moveTriangle=false;
					Game.setIndicatorCenter((byte) 2);
				}
				else
				{
					showSuccessMessage = false;
					moveTriangle = true;
					PDAState = 9;
					studentSelectedIndex = 0;
					storeSelectedIndex = 0;
					storeConfirmChoice = 0;
					Game.setIndicatorCenter((byte) 6);
				}
				if (KSound.s_enabled)
				{
					Game.SoundPlay(5, false);
				}
			}
			break;
		}
		case 8: //confirmation for a new crush
		{
			if(Game.backKeyPressed())
			{
				if( showSuccessMessage )
				{
					PDAState = 9;
					showSuccessMessage = false;
					moveTriangle = true;
				}
				else
				{
					storeMessage = processText(StoreItemsStr[3].toCharArray(), Talker1ID);
					storeMessage = processText(storeMessage.toCharArray(), Talker1ID);
					PDAState= 6;
				}

				RedrawStates = 0x1f ;
				Game.setIndicatorCenter((byte) 6);

				break;
			}
			if (Game.selectKeyPressed())
			{
				if( showSuccessMessage )
				{
					showSuccessMessage=false;
					moveTriangle=true;
					PDAState = 9;
					studentSelectedIndex = 0;
					storeSelectedIndex = 0;
					Game.setIndicatorCenter((byte) 6);
					break;
				}
				if ( storeConfirmChoice == 0 )
				{ 		
					//purchase confirmation for creating a new crush
					Game.Student_MakeCrush( Talker1ID, Talker2ID );
					Game.Money -= 250;
					MoneyStr = String.valueOf(Game.Money);					

					showSuccessMessage = true;
					moveTriangle=false;
					Game.setIndicatorCenter((byte) 2);
				}
				else
				{
					showSuccessMessage = false;			    
					moveTriangle = true;
					PDAState = 9;
					studentSelectedIndex = 0;
					storeSelectedIndex = 0;
					storeConfirmChoice = 0;
					Game.setIndicatorCenter((byte) 6);
				}
				if (KSound.s_enabled)
				{
					Game.SoundPlay(5, false);
				}
			}
			break;
		}
		case 9://crush services
		{
			if (Game.selectKeyPressed())
			{
				// Both crush services cost 250, so the same balance check applies to either entry.
				if ( (CurrentPDASectionItem == 0 && Game.Money<250)
						||(CurrentPDASectionItem == 1 && Game.Money<250) 
				)
				{
					showMessage( Game.getWords(1131).toCharArray(), 3, 3, (byte) -1 );
				}
				else
				{
					// Maps entry 0 to state 4 (new crush) and entry 1 to state 5 (destroy crush).
					PDAState = (byte) (4 + CurrentPDASectionItem);
					studentSelectedIndex = 0;
					isPDAStudentSelected = false;
					CurrentPDASectionItem=0;
				}
				if (KSound.s_enabled)
				{
					Game.SoundPlay(5, false);
				}
				RedrawStates = 0x1f ;
				break;
			}
			if (KCanvas.m_actionCode == 1 || KCanvas.m_actionCode == 6)
			{
				//either 0 or 1 
				CurrentPDASectionItem = (byte) ((CurrentPDASectionItem+1)%2);
				RedrawStates = 0x1f ;
				break;
			}
			if (Game.backKeyPressed())
			{
				PDAState = 11 ;
				CurrentPDASectionItem = 0;
				PDAInSection = false;
				RedrawStates = 0x1f ;
			}
			break;
		}
		case 10://skip to the end of the day
		{
			if (Game.selectKeyPressed())
			{
				if (!showSuccessMessage)
				{
					// Skipping to the end of the day costs 15.
					if (Game.Money >= 15)
					{
						Game.Money -= 15;
						MoneyStr = String.valueOf(Game.Money);
						Game.SkipToTheEndOfDay();
						showSuccessMessage = true;
					}
					else
					{
						showMessage( Game.getWords(1131).toCharArray(), 3, 3, (byte) -1 );
					}
					if (KSound.s_enabled)
					{
						Game.SoundPlay(5, false);
					}
					Game.setIndicatorCenter((byte) 2);
					break;
				}
				// A second select after the success message leaves the store and switches the game
				// to state 5.
				showSuccessMessage = false;
				PDAState = 11;
				storeSelectedIndex = Game.crushesUnlocked?(byte)0:(byte)1;
				Game.SetState((byte) 5);
				break;
			}
			if (Game.backKeyPressed())
			{
				if (Game.storeUnlocked)
				{
					PDAState = 11;
					if (Game.crushesUnlocked)
					{
						storeSelectedIndex = 0;
					}
					else
					{
						storeSelectedIndex = 1;
					}
				}
				else
				{
					PDAState = 3;
				}
				CurrentPDASectionItem = 0;
				PDAInSection = false;
				CurrentPDASectionItem = 0;
				showSuccessMessage = false;
				RedrawStates = 0x1f ;
			}
			break;
		}
		case 11://main store menu
		{
			if (Game.storeUnlocked && KCanvas.m_actionCode == 6)
			{
				// Moves right across the three store entries. When crushes are locked, entry 0 is
				// skipped, so 2 goes to 1 rather than 0.
				storeSelectedIndex = (byte) ((storeSelectedIndex+1)%3);
				if (!Game.crushesUnlocked && storeSelectedIndex == 0)
				{
					storeSelectedIndex = 1;
				}
				RedrawStates = 0x1f ;
				Game.setIndicatorCenter((byte) 6);
				break;
			}
			if (Game.storeUnlocked && KCanvas.m_actionCode == 1)
			{
				// Moves left with the same non-negative wrap. When crushes are locked, stepping
				// onto 0 jumps to 2.
				storeSelectedIndex = (byte) ((storeSelectedIndex+3-1)%3);
				if (!Game.crushesUnlocked && storeSelectedIndex == 0)
				{
					storeSelectedIndex = 2;
				}
				RedrawStates = 0x1f ;
				Game.setIndicatorCenter((byte) 6);
				break;
			}
			if (Game.selectKeyPressed())
			{
				if (!Game.storeUnlocked)
				{
					PDAState = 10;
					storeSelectedIndex = 0;
					if (KSound.s_enabled)
					{
						Game.SoundPlay(5, false);
					}
				}
				else if (storeSelectedIndex == 0)
				{
					if (Game.nUnlockedStudent > 1)
					{
						PDAState = 9;
						PDAInSection = true;
						CurrentPDASectionItem = 0;
						if (KSound.s_enabled)
						{
							Game.SoundPlay(5, false);
						}
					}
					else
					{
						showMessage( "No student to get a crush on".toCharArray(), 3, 3, (byte) -1 );
					}
				}
				else if (storeSelectedIndex == 1)
				{
					PDAState = 13;
					isPDAStudentSelected = false;
					// Starts on the second student when more than two are unlocked.
					studentSelectedIndex = Game.nUnlockedStudent <= 2?(byte)0:(byte)1;
					if (KSound.s_enabled)
					{
						Game.SoundPlay(5, false);
					}
					PDAInSection = true;
					moveTriangle = true;
				}
				else
				{
					if (KSound.s_enabled)
					{
						Game.SoundPlay(5, false);
					}
					PDAState = 10;
					storeSelectedIndex = 0;
				}
				RedrawStates = 0x1f ;
				break;
			}
			if (Game.backKeyPressed())
			{
				currentPDASelection = 3;
				PDAState = 3;
				PDAInSection = false;
				moveTriangle = false;
				pdaSelectedItem = 0;
				storeSelectedIndex = 0;
				studentSelectedIndex = 0;
				RedrawStates = 0x1f ;
				Game.setIndicatorCenter((byte) 6);
			}
			break;
		}
		case 12://student stats and equipment
		{
			if(Game.backKeyPressed())
			{
				if(!showStats && !showEquip)
				{
					PDAState = 0 ;
					pdaSelectedItem = 0;
				}
				else
				{
					// Restores the highlight to the page being closed: stats is 0 and equipment is
					// 1.
					pdaSelectedItem = showStats?(byte)0:(byte)1;

					showStats = false; 
					showEquip = false;
					// Without either item the menu has nothing else to offer, so back goes
					// straight home.
					if((Game.Student_Items[studentsInDorm[studentSelectedIndex]] &3)==0)
					{ //if no mac or computer
						PDAState = 0 ;
					}
					Game.setIndicatorCenter((byte) 6);
				}
				moveTriangle=true;
			}
			else if( Game.selectKeyPressed())
			{
				RedrawStates = fullDrawMask = 0x1f ;
				if( (showStats == false) && (showEquip == false))
				{
					if( pdaSelectedItem ==0 )
					{
						showStats = true;
						showEquip=false;
						if (KSound.s_enabled)
						{
							Game.SoundPlay(5, false);
						}
					}
					else
					{
						showEquip = true;
						strList = new String[2];

						// STORE_ITEMS_INDEX holds 10 entries per student, 5 per item. Offsets 1
						// and 6 are the word indices of the two item names.
						strList[0] = Game.getWords(Game.STORE_ITEMS_INDEX[studentsInDorm[studentSelectedIndex]*10+1]);
						strList[1] = Game.getWords(Game.STORE_ITEMS_INDEX[studentsInDorm[studentSelectedIndex]*10+6]);
						// Bits 0 and 1 flag ownership of items 0 and 1. The value 3 means both are
						// owned, so the cursor can move between them; otherwise the selection is
						// fixed to the one owned item.
						if( (Game.Student_Items[studentsInDorm[studentSelectedIndex]] &3)==3)
						{
							itemSelectedIndex=0;
							strListLargestWidth = (short)getLargestWidth(strList,(PDAContentW - 8 ));
						}
						else if ( (Game.Student_Items[studentsInDorm[studentSelectedIndex]] &3) ==1)
						{
							// The width is 6 pixels narrower than the two-item case.
							strListLargestWidth = (short)getLargestLineByText( strList[0].toCharArray(), (PDAContentW - 8-6),0 );
							itemSelectedIndex = 0;
						}
						else 
						{
							itemSelectedIndex = 1;
							strListLargestWidth = (short) getLargestLineByText( strList[1].toCharArray(), (PDAContentW - 8-6),0 );
						}

						showStats = false;
						if (KSound.s_enabled)
						{
							Game.SoundPlay(5, false);
						}
					}
					moveTriangle=false;
				}
				else if ( showEquip == true )
				{	//EquipItem
					// Toggles the equipped flag of the selected item: item 0 uses bit 2 (value 4)
					// and item 1 uses bit 3 (value 8).
					Game.Student_Items[studentsInDorm[studentSelectedIndex]] ^= 1<<(itemSelectedIndex+2);

					if (KSound.s_enabled)
					{
						Game.SoundPlay(5,false);
					}
				}
				else
				{
					pdaSelectedItem=0;
					showStats = false;
					showEquip=false;
					moveTriangle=true;
					if((Game.Student_Items[studentsInDorm[studentSelectedIndex]] &3)==0)
					{ //if no mac or computer
						PDAState = 0 ;
					}
				}
			}
			else if (showEquip==true && (KCanvas.m_actionCode == 1 || KCanvas.m_actionCode == 6) )
			{
				if( (Game.Student_Items[studentsInDorm[studentSelectedIndex]] &3)==3)
				{
					// The cursor moves only when both items are owned; with one item the selection
					// stays fixed.
					itemSelectedIndex ^=1;
				}
				RedrawStates = fullDrawMask = 0x1f ;
			}
			RedrawStates = fullDrawMask = 0x1f ;
			if(showStats)
			{
				Game.setIndicatorCenter((byte) 2);
			}
			else
			{
				Game.setIndicatorCenter((byte) 6);
			}
			break;
		}
		case 13://items store, student and item selection
		{
			if(Game.backKeyPressed())
			{		    
				if(!isPDAStudentSelected )
				{
					PDAState = 11;
					storeSelectedIndex = Game.crushesUnlocked?(byte)0:(byte)1; 
					PDAInSection = false;
				}
				else
				{
					isPDAStudentSelected =false;
				}

				pdaSelectedItem = 0;
				CurrentPDASectionItem=0 ;//store goods           
				moveTriangle = true;
				RedrawStates = 0x1f ;

				Game.setIndicatorCenter((byte) 6);
				break;
			}
			if( Game.selectKeyPressed() )
			{
				if ( !isPDAStudentSelected ){
					isPDAStudentSelected = true;

				}
				else
				{
					// The price sits at offset 4 of each 5-entry item block. For example, student
					// 2 with item 1 reads index 20+5+4 = 29.
					storeItemPrice = (short) (Game.STORE_ITEMS_INDEX[(studentsInDorm[studentSelectedIndex]*10)+(5*pdaSelectedItem)+4]);
					PDAState = 14;
					moveTriangle = true;
				}
				if (KSound.s_enabled)
				{
					Game.SoundPlay(5, false);
				}
				RedrawStates = 0x1f ;
				Game.setIndicatorCenter((byte) 6);
				break;
			}
			if(isPDAStudentSelected && (KCanvas.m_actionCode == 1 || KCanvas.m_actionCode == 6) )
			{
				pdaSelectedItem^=1;
				RedrawStates = 0x1f ;
				Game.setIndicatorCenter((byte) 6);
			}
			break;
		}
		case 14://store item
		{
			if(Game.backKeyPressed())
			{	
				if( showStoreItemInfos )
					showStoreItemInfos = false;
				else 
				{
					itemSelectedIndex = 0 ;
					PDAState = 13;
				}
				RedrawStates = 0x1f ;
				Game.setIndicatorCenter((byte) 6);
				break;
			}
			if( Game.selectKeyPressed() )
			{
				RedrawStates = 0x1f ;
				storeItemPrice = (short) (Game.STORE_ITEMS_INDEX[(studentsInDorm[studentSelectedIndex]*10) + (5*pdaSelectedItem) + 4]);
				if (itemSelectedIndex==0)
				{
					// display item price, description
					if (showStoreItemInfos)
					{ 
						Game.setIndicatorCenter((byte) 6);	
						moveTriangle=true;
					} 
					else 
					{
						Game.setIndicatorCenter((byte) 2);
						moveTriangle = false;	
						if (KSound.s_enabled)
						{
							Game.SoundPlay(5, false);
						}			
					}
					// Select toggles the price and description panel on and off; moveTriangle is
					// disabled while it is shown.
					showStoreItemInfos = !showStoreItemInfos;
				}
				else
				{
					// 1<<pdaSelectedItem gives 1 or 2, the ownership bit checked in Student_Items.
					if(Game.Student_HasItem(studentsInDorm[studentSelectedIndex],(byte)(1<<pdaSelectedItem)) || Game.Money<storeItemPrice)
					{
						if(Game.Money<storeItemPrice)
						{
							showMessage(Game.getWords(1131).toCharArray(), 3, 3, (byte) -1);
						}
						else
						{
							storeMessage = processText(Game.getWords(1193).toCharArray(),studentsInDorm[studentSelectedIndex]);
							showMessage(storeMessage.toCharArray(), 3, 3, (byte) -1);
							PDAState = 14;

						}
					}
					else
					{	
						// Resets the cursor so the info option is selected when returning from the
						// confirmation.
						itemSelectedIndex = 0;
						storeBuyConfirm= true;
						PDAState = 15;
						Game.setIndicatorCenter((byte) 6);  
					}
					if (KSound.s_enabled)
					{
						Game.SoundPlay(5, false);
					}
				}
			}
			else if( (!showStoreItemInfos) && (KCanvas.m_actionCode == 1 || KCanvas.m_actionCode == 6)  )
			{
				itemSelectedIndex ^= 1; 
				RedrawStates = 0x1f ;
				Game.setIndicatorCenter((byte) 6);
			}
			break;
		}
		case 15://purchase confirmation
		{
			if(Game.backKeyPressed())
			{
				PDAState = 14 ;
				RedrawStates = 0x1f ;
				Game.setIndicatorCenter((byte) 6);
				storeBuyConfirm = false;
				break;
			}
			if( Game.selectKeyPressed() )
			{
				if ( showSuccessMessage ==true)
				{
					showSuccessMessage=false;
					itemSelectedIndex = 0;
					storeBuyConfirm = false;
					PDAState=14;
					Game.setIndicatorCenter((byte) 6);
					moveTriangle=true;
					if (KSound.s_enabled)
					{
						Game.SoundPlay(5, false);
					}
				}
				else
				{
					// The price is read again here so the charge below uses the current student
					// and item.
					storeItemPrice = (short) (Game.STORE_ITEMS_INDEX[(studentsInDorm[studentSelectedIndex]*10) + (5*pdaSelectedItem) + 4]);
					if (storeConfirmChoice==0)
					{
						// Ownership and funds are rechecked at confirmation time, not only when
						// the item was chosen in state 14.
						if(Game.Student_HasItem(studentsInDorm[studentSelectedIndex],(byte)(1<<pdaSelectedItem)) || Game.Money<storeItemPrice)
						{
							if(Game.Money<storeItemPrice)
							{
								showMessage(Game.getWords(1131).toCharArray(), 3, 3, (byte) -1);
							}
							else
							{
								storeMessage = processText(Game.getWords(1193).toCharArray(),studentsInDorm[studentSelectedIndex]);
								showMessage(storeMessage.toCharArray(), 3, 3, (byte) -1);
								PDAState = 14;

							}
						}
						else
						{
							
							// pdaSelectedItem+1 is 1 or 2, the same value as the ownership mask
							// for both items.
							Game.Student_ObtainItem(studentsInDorm[studentSelectedIndex],(byte)(pdaSelectedItem+1));

							Game.Money-=storeItemPrice;
							MoneyStr = String.valueOf(Game.Money);

							showSuccessMessage=true;
							Game.setIndicatorCenter((byte) 2);
							moveTriangle=false;
							if (KSound.s_enabled)
							{
								Game.SoundPlay(5, false);
							}
						}
					}
					else
					{					    
						PDAState = 14;
						storeConfirmChoice = 0;
						Game.setIndicatorCenter((byte) 6);
						storeBuyConfirm = false;
						if (KSound.s_enabled)
						{
							Game.SoundPlay(5, false);
						}
					}
				}
				RedrawStates = 0x1f ;
			}
			else if( (showSuccessMessage==false) && (KCanvas.m_actionCode == 2 || KCanvas.m_actionCode == 5) )
			{
				// Up and down toggle yes/no here, while the success message is hidden.
				storeConfirmChoice ^= 1; 
				RedrawStates = 0x1f ;
				Game.setIndicatorCenter((byte) 6);
			}

			break;
		}
		}
	}

}
