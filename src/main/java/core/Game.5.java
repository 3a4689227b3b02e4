package core;

import kernel.KCanvas;
import kernel.KResource;
import kernel.KSound;
import kernel.KUtils;

import minigame.MGCupidBoard;

/**
 * Central game loop and scene controller.
 *
 * This static class owns the global game state machine and the main
 * per-frame Move() loop.
 */
public final class Game
{
    // ------------------------------------------------------------------ //
    //  Save / debug flags                                                 //
    // ------------------------------------------------------------------ //
    public static boolean      isSaveEnabled;
    public static boolean      cheatEnableActivityRandom = false;
    public static boolean      cheatEnableTimeSkipping   = false;

    public static byte         cheatIdx1                 = 0;
    public static byte         cheat1State               = 0;
    public static int          cheatIdxTimer             = 0;
    public static final int[]  CHEAT_CODE_1              = { 2, 5, 2, 2, 5 };
    
    public static byte         cheatIdx3                 = 0;
    public static final int[]  CHEAT_CODE_3              = { 2, 5, 5, 2, 2, 5 };
    
    public static byte         cheatIdx4                 = 0;
    public static final int[]  CHEAT_CODE_4              = { 2, 5, 5, 2, 2, 2 };
    
    public static byte         cheatIdx5                 = 0;
    public static final int[]  CHEAT_CODE_5              = { 2, 5, 5, 5, 5, 2 };

    // ------------------------------------------------------------------ //
    //  Singleton                                                          //
    // ------------------------------------------------------------------ //
    public static Game         m_instance                = null;
    public static boolean      potentialGoalsFinished    = false;

    public static int         hangoutActivityTimeMin = 0;

    // ------------------------------------------------------------------ //
    //  Active dialog / sim globals                                        //
    // ------------------------------------------------------------------ //

    public static byte[]                      Student_CrushIdx                        = null;
    public static byte[]                      Student_CoupleIdx                       = null;
    public static boolean                     PDAEnabled                              = false;

    // Sim-time and score state.
    public static boolean                     timeActive                              = false;
    public static boolean                     previousTimeActive                      = false;

    public static short                       lovePoints                              = 0;
    public static short                       startOfDayLp                            = 0;
    public static byte                        currentLocation                         = 0;
    public static byte                        nbDatesTonight                          = 0;
    public static short[]                     dateTonight                             = null;
    public static byte[]                      dateState                               = null;
    public static byte                        currentDate;
    public static byte                        mgBonus;
    public static String[]                    StartOfDayMessages                      = null;
    public static byte                        CurrentStartOfDayMessage                = 0;

    // Active minigame.
    public static MGCupidBoard                minigame                                = null;

    // Top-level state machine.
    public static byte                        m_state                                 = (byte)0xFF;

    // Active message-box flag.
    public static boolean                     showMessage                             = false;
    public static boolean                     showMessageWasOn                        = false;

    public static int                         forceKey                                = 0;
    public static boolean                     ignoreKey                               = false;

    // Settings bitfield.
    public static byte[]                      settings                                = null;

    // Script timers.
    public static short                       scriptGlobalTimer                       = 0;
    public static short                       scriptLocalTimer                        = 0;

    public static String m_gmgRequestUrl;

    // Loading animation state.
    public static long               m_loading_elapsed_time                  = 0;
    public static boolean            m_loading                               = false;

    // Dialog participants.
    public static byte                        talkingTo;
    public static byte                        talkingAbout;


    public static boolean m_in_game_menu = false;
    public static int actionCodePrevious;

    private static long m_logoTimeStarted = -1;
    private static short                           m_logoActive                = -1;
    private static boolean                         m_logoIsShown               = false;
    private static boolean                         m_logoProcessDone           = false;
    public static boolean             ShowSplashScreens;

	
	// Soft-key indicator backups, restored when a message box closes.
	public static byte m_indicator_center_bck = 0;
	public static byte m_indicator_right_bck = 0;
	public static byte m_indicator_left_bck = 0;
	public static boolean m_indicator_ignore = false;
	
	
	public static boolean safestChoiceOn = false;
	public static byte safestChoice = 0;

    
    public static boolean couplesUnlocked; 
    
    // Global date result aggregates (used in date score recap).
    public static byte 			 m_globalAvgDateScore;
    public static byte[] 			 tabDateScore1                 = new byte [10];
    public static byte[] 			 tabDateScore2                 = new byte [10];
    
	/**
	 * Runs one frame of the game. Cheat key sequences are matched first, then the cheat and debug
	 * states take over, then the load, interrupt, in-game menu and script timers can each end the
	 * frame early, and only after that does the per-state logic run, followed by script commands
	 * and the sim update.
	 */
	public static void Move()
	{
        SimUI.boxSelectionIdx += SimUI.BOX_SELECTION_SPEED;
        SimUI.boxSelectionIdx &= ~0;
		
		// Cheat code 5 is only matched while in state 2. It runs before the generic matcher so
		// that a completed sequence can clear the action code before the other sequences see it.
		if (KCanvas.m_actionCode != 0 && m_state == 2)
        {
            if (KCanvas.m_actionCode == CHEAT_CODE_5[cheatIdx5])
            {
                cheatIdx5++;
                if (cheatIdx5 >= CHEAT_CODE_5.length)
                {
                    cheatIdx5 = 0;
                    KCanvas.m_actionCode = 0;
                    SetState((byte) -40);
                }
            }
            else
            {
                cheatIdx5 = 0;
            }
            // The shared timer is reset to 500 by each correct key of codes 1, 3 and 4. Once it
            // runs out, their partial progress is dropped. For example, a gap of more than 500
            // elapsed-time units between two keys restarts the sequence.
            cheatIdxTimer -= KUtils.s_elapsedTime;
            if (cheatIdxTimer <= 0)
            {
                cheatIdx1 = 0;
                cheatIdx3 = 0;
                cheatIdx4 = 0;
            }
        }

		// Each sequence keeps its own index, so one key press can advance several codes at once. A
		// wrong key resets only the sequence it does not match.
		if (KCanvas.m_actionCode != 0)
        {
            if (KCanvas.m_actionCode == CHEAT_CODE_1[cheatIdx1])
            {
                cheatIdx1++;
                cheatIdxTimer = 500;
                if (cheatIdx1 >= CHEAT_CODE_1.length)
                {
                    cheatIdx1 = 0;
                    // The state the cheat screen was opened from is saved, so that action -6 in
                    // state -2 or -3 can return to it.
                    cheat1State = m_state;
                    KCanvas.m_actionCode = 0;
                    SetState((byte) -2);
                }
            }
            else
            {
                cheatIdx1 = 0;
            }

            if (KCanvas.m_actionCode == CHEAT_CODE_3[cheatIdx3])
            {
                cheatIdx3++;
                cheatIdxTimer = 500;
                if (cheatIdx3 >= CHEAT_CODE_3.length)
                {
                    cheatIdx3 = 0;
                    // Completing code 3 or code 4 records the current state and eats the key, but
                    // no state change follows.
                    cheat1State = m_state;
                    KCanvas.m_actionCode = 0;
                }
            }
            else
            {
                cheatIdx3 = 0;
            }


            if (KCanvas.m_actionCode == CHEAT_CODE_4[cheatIdx4])
            {
                cheatIdx4++;
                cheatIdxTimer = 500;
                if (cheatIdx4 >= CHEAT_CODE_4.length)
                {
                    cheatIdx4 = 0;
                    cheat1State = m_state;
                    KCanvas.m_actionCode = 0;
                }
            }
            else
            {
                cheatIdx4 = 0;
            }
        }
		// The cheat states (-40, -3, -2) bypass loading, interrupt handling, menus and scripts
		// entirely.
		switch (m_state)
        {
            case -40:
                SimUI.m_instance.Move();
                return;
            case -3:
            case -2:
                // Leave the cheat screen and return to the state it was opened from.
                if (KCanvas.m_actionCode == -6)
                {
                    // The state is set directly rather than through SetState, so none of
                    // SetState's transition work runs when leaving the cheat screen.
                    m_state = cheat1State;
                    return;
                }
                SimUI.m_instance.Move();
                return;
        }
        
        // Cleared each frame. The branches below set it again when soft-key indicators should not
        // be updated.
        m_indicator_ignore = false;
      // Block all action while loading.
      if (m_loading)
      {
          m_loading_elapsed_time += KUtils.s_elapsedTime;
          MoveLoading();
          // MoveLoading may clear m_loading, and then this same frame carries on into normal
          // processing.
          if (m_loading)
          {
              return;
          }
      }
      else m_loading_elapsed_time = 0;

      // Coming back from an interruption forces a full redraw of UI and minigame, then injects
      // action -7 as if the menu key had been pressed. As a result, the menu trap below opens the
      // in-game menu in states that allow it.
      if (KCanvas.s_interrupted)
      {
          KCanvas.s_interrupted = false;
          if (SimUI.m_instance != null)
          {
        	  SimUI.m_instance.RedrawStates = 159;
        	  SimUI.m_instance.CreditsFirstDraw = false;
        	 
        	  // Restores the menu cursor to the remembered safest choice after an interruption.
        	  if ( safestChoiceOn )
        	  SimUI.m_instance.CurrentMenuItem = safestChoice;
          }
          

          if (minigame != null)
          {
              minigame.DisplayBonusMsg = true;
              minigame.Draw = true;
          }
          KCanvas.m_actionCode = -7;
          KCanvas.m_keyPressed = 0;
      }


      // While the in-game menu is open, the action code is stashed in actionCodePrevious and
      // cleared, so no state logic below reacts to it.
      if (m_in_game_menu)
      {
          actionCodePrevious = KCanvas.m_actionCode;
          KCanvas.m_actionCode = 0;
          SimUI.m_instance.moveInGameMenu();
          m_indicator_ignore = true;

          return;
      }

      // A running global script timer freezes all remaining frame logic, including the sim update,
      // until it counts down.
      if (scriptGlobalTimer > 0)
      {
          scriptGlobalTimer -= KUtils.s_elapsedTime;
          return;
      }

      if (ignoreKey)
      {
          KCanvas.m_actionCode = KCanvas.m_keyPressed = 0;
      }

      // While a forced key is pending, every other action except 97 is swallowed. The matching key
      // clears the requirement and is still passed through this frame.
      if (forceKey != 0)
      {
          if (KCanvas.m_actionCode == forceKey)
          {
              forceKey = 0;
              m_indicator_ignore = false;
          }
          else if (KCanvas.m_actionCode != 97)
          {
              KCanvas.m_actionCode = KCanvas.m_keyPressed = 0;
              m_indicator_ignore = true;
          }
      }

      // Wait until any fading transition is over.
      if (SimUI.m_instance != null)
      {
    	  // No input or state logic runs while a fade is in progress.
    	  if (SimUI.m_instance.Fading != 0)
          return;
      }
      
      // Cleared when the local script timer was running this frame, so that commands are not run a
      // second time at the end of the frame.
      boolean ret = true;
      // While the local timer runs, script commands are not run at the end of this frame.
  	if (scriptLocalTimer > 0)
       {
           ret = false;
           scriptLocalTimer -= KUtils.s_elapsedTime;
           if (scriptLocalTimer <= 0)
           {
               // When the local timer runs out, the queued commands run at once. If they report
               // that they handled the frame, the rest of Move is skipped.
               if (executeCommands()) return;
           }
       }
  	
  	
  	// MENU PRESSED TRAP
  	if (SimUI.m_instance != null && KCanvas.m_actionCode == -7 && m_state != 2 && !m_in_game_menu &&
				m_state != 46 && m_state != 49 && m_state != 51 &&
				m_state != 0 && m_state != 1)
		{
			// Remembers whether a message box (or state 30) was visible, and pauses sim time, so
			// that closing the menu can restore both.
			showMessageWasOn = showMessage || m_state == 30;
			previousTimeActive = timeActive;
			timeActive = false;
			
			SimUI.m_instance.openInGameMenu();
			
			setIndicatorCenter((byte) 6);
			
			
			return;
  	}
  	
  	// While a message box is open it owns all input. Action 8 closes it, actions 1 and 6 scroll
  	// its text, and anything else is dropped. This branch always returns.
  	if (showMessage)
		{
	      if (KCanvas.m_actionCode == 8)
			  {
	          SimUI.m_instance.MenuShowGoalRewards[SimUI.m_instance.menuMessageIdx] = false;
	          showMessage = false;
	
	          // In state 5, closing a message box turns saving back on.
	          if (m_state == 5)
	          {
	              isSaveEnabled = true;
	          }
	
	          setIndicatorLeft( m_indicator_left_bck ) ;
	          setIndicatorCenter( m_indicator_center_bck );
	          setIndicatorRight( m_indicator_right_bck);

			  // Used for triggering a state transition on message box close.
			  SimUI.m_instance.menuIdxProtected = (byte) -1;
			  // A box opened with a follow-up state changes to that state on close. Otherwise the
			  // sim-time flag saved when the box opened is restored.
			  if (SimUI.m_instance.msgNextState != -1)
			  {
			      SetState(SimUI.m_instance.msgNextState);
			  }
			  else
			  {
			      timeActive = previousTimeActive;
			  }

			  SimUI.m_instance.RedrawStates = SimUI.m_instance.fullDrawMask;
			  return;
			}
	      
			else if (KCanvas.m_actionCode == 1)
			{
				// Direction 2 is passed for action 1 and direction 1 for action 6. The new scroll
				// position is stored back per message.
				SimUI.m_instance.MenuScrollData[SimUI.m_instance.menuMessageIdx] = SimUI.
						MoveScrollableText(
								SimUI.m_instance.MenuText[SimUI.m_instance.menuMessageIdx],
								(SimUI.m_instance.MenuContentW[SimUI.m_instance.menuMessageIdx]),
								(SimUI.m_instance.MenuContentH[SimUI.m_instance.menuMessageIdx]),
								(byte) 2,
								SimUI.m_instance.MenuScrollData[SimUI.m_instance.menuMessageIdx], 0);
				return;
			}
			else if (KCanvas.m_actionCode == 6 )
			{
				SimUI.m_instance.MenuScrollData[SimUI.m_instance.menuMessageIdx] = SimUI.
						MoveScrollableText(
								SimUI.m_instance.MenuText[SimUI.m_instance.menuMessageIdx],
								(SimUI.m_instance.MenuContentW[SimUI.m_instance.menuMessageIdx]),
								(SimUI.m_instance.MenuContentH[SimUI.m_instance.menuMessageIdx]),
								(byte) 1,
								SimUI.m_instance.MenuScrollData[SimUI.m_instance.menuMessageIdx], 0);
				return;
			}
			
			if (SimUI.m_instance.AnimateSelection)
			{
				// The action is cleared before SimUI.Move so that the selection animation advances
				// without acting on the key.
				KCanvas.m_actionCode = 0;
				SimUI.m_instance.Move();
			}
			return;
  	}
  	
		
  	if (cheatEnableActivityRandom && KCanvas.m_keyPressed == 1024)
       {
           SpawnStudents();
           KCanvas.m_keyPressed = 0;
       }
  	
  	if (cheatEnableTimeSkipping && KCanvas.m_keyPressed == 1024)
       {
         UpdateSim(60);
        
         // Time skipping shows pending start-of-day messages from the last one down, one per skip.
         // When none are left, the counter is reset to 0.
         if ((-- CurrentStartOfDayMessage) >= 0)
		  {
		      SimUI.m_instance.showMessage(StartOfDayMessages[CurrentStartOfDayMessage].toCharArray(), 3, 3, (byte)-1);
		      SimUI.m_instance.fullDrawMask = 31;
		      SimUI.m_instance.RedrawStates = 31;
		  }
		  else
		  {
			  CurrentStartOfDayMessage = 0;
		  }
       }
       
		switch (Game.m_state)
        {
            case 0: //{{ Splash
                // Parsed as (ShowSplashScreens && at most 3000 since start) || not done. The
                // splash therefore stays until loading finishes, and also for at least 3000 when
                // splash screens are on.
                if ( ShowSplashScreens && 3000 >= System.currentTimeMillis() - m_logoTimeStarted || !m_logoProcessDone)
                {
	                if (m_logoIsShown && !m_logoProcessDone)
	                {
	                    switch (m_logoActive)
	                    {
	                        case 0:
	                            // Init is retried every frame until it reports success. Only then
	                            // is this logo step marked done.
	                            if (!init())
	                            {
	                                return;
	                            }
	                            break;

	                        case 1:
	                            if (SimUI.m_instance == null)
	                            {
	                                // The first frame only constructs the SimUI. Its init is
	                                // attempted from the next frame on.
	                                new SimUI();
	                                return;
	                            }

	                            if (!SimUI.m_instance.init())
	                            {
	                                return;
	                            }
	                            break;
	
	                        default:
	                            return;
	                    }
	                    m_logoProcessDone = true;
	                }
	            }
                else
                {
                    SetState((byte) 0);
                }
                return;//}}

            case 1:
            	if (3000 < System.currentTimeMillis() - m_logoTimeStarted)
            	{
            	    m_logoActive = 0;
           	        m_logoProcessDone = false;
           	        SetState((byte) 2);
            	}
                return;

            case 2:
            case 13:
            case 20:
            case 21:
            case 30:
            case 38:
            case 39:
            case 41:
            case 43:
                SimUI.m_instance.Move();
                return;

	    	case 5:
		    	// State 5 first checks for completed goals, then shares state 47's camera
		    	// handling. Once the viewport reaches its destination (or the area is not loaded),
		    	// it breaks out to script commands and the state-5 logic below.
		    	if (CheckForCompleteGoals())
	            {
		    		return;
		    	}
	    		// fall through
	    	case 47:
	    		if (!SimUI.m_instance.vpDestReached && SimUI.m_instance.areaLoaded)
	    		{
	    			// While the view is moving, confirm (action 8) and key 512 are eaten so they
	    			// do not act on the area.
	    			if (KCanvas.m_actionCode == 8 || KCanvas.m_keyPressed == 512 )
	    			{
	    				KCanvas.m_keyPressed = KCanvas.m_actionCode = 0;
	    			}
	    			SimUI.m_instance.Move();
	    			return;
	    		}
	    		break;

	     	case 6:
	    		minigame.Move();
	    		return;

	    	case 7:
	    	case 55:
	    		return;

	    	case 19:
	    		if (KCanvas.m_actionCode == 8)
	    		{
	    			if (SimUI.m_instance.showStats)
	    			{
	    				SimUI.m_instance.showStats = false;
	    				// The flag is cleared only on the branch that goes to state 33. On the
	    				// branch to state 5 it stays set.
	    				if (!SimUI.m_instance.dontAddActivity)
	    				{
	    					SetState((byte) 33);
	    					SimUI.m_instance.dontAddActivity = false;
	    					return;
	    				}
	    				SetState((byte) 5);
	    				return;
	    			}
	    		}
	    		else
	    		{
	    			SimUI.m_instance.Move();
	    		}
	    		return;

	    	case 25:
	    	case 42:
	    		if (SimUI.m_instance.MoveDialogTrustMoodMeter())
	    		{
	    			return;
	    		}
	    		if (SimUI.m_instance.studentSelectInAreaInit)
	    		{
	    			SimUI.m_instance.MoveStudentSelectInArea();
	    			// Leaving student selection with -6 forces a full redraw and skips the menu
	    			// handling this frame.
	    			if (KCanvas.m_actionCode == -6)
	    			{
	    				SimUI.m_instance.RedrawStates = SimUI.m_instance.fullDrawMask;
	    				return;
	    			}
	    		}
	    		else if (SimUI.m_instance.menuStudentIdx != -1)
	    		{
	    			if (KCanvas.m_actionCode == 1 || KCanvas.m_actionCode == 6)
	    			{
	    				SimUI.m_instance.RedrawStates = SimUI.m_instance.fullDrawMask;
	    			}
	    			int choice;
	    			if ((choice = SimUI.m_instance.MoveMenu(SimUI.m_instance.menuStudentIdx)) != -1)
	    			{
	    				SimUI.m_instance.RedrawStates = SimUI.m_instance.fullDrawMask;
	    				SimUI.m_instance.prevStudentMenuChoice = 0;
	    				switch (choice)
	    				{
	    					case 0:
	    						LoadDialogScene((byte) 4, (byte) 42, (byte) 5);
	    						break;
	    					case 1:
	    						// Menu options 1 to 3 are gated by settings bits 0, 1 and 3. With
	    						// the bit off, the scene ends instead.
	    						if (KUtils.getBit(settings, 0))
	    						{
	    							LoadDialogScene((byte) 0, (byte) 42, (byte) 5);
	    						}
	    						else
	    						{
	    							EndScene();
	    						}
	    						break;
	    					case 2:
	    						if (KUtils.getBit(settings, 1))
	    						{
	    							byte dateIdx;
	    							// The date dialog opens only when the talker has a date whose
	    							// state is 2, or 0 for a male talker, or 1 for a female one.
	    							// The other participant becomes talkingAbout.
	    							if ((dateIdx = GetStudentDate(SimUI.m_instance.Talker2ID, true)) != -1
	    									&& (dateState[dateIdx] == 2
	    									|| dateState[dateIdx] == 0 && Student_IsMale(SimUI.m_instance.Talker2ID)
	    									|| dateState[dateIdx] == 1 && !Student_IsMale(SimUI.m_instance.Talker2ID)))
	    							{
	    								talkingTo = SimUI.m_instance.Talker2ID;
	    								talkingAbout = GetDateStudent1(dateIdx) != talkingTo ? GetDateStudent1(dateIdx)
	    										: GetDateStudent2(dateIdx);
	    								LoadDialogScene((byte) 6, (byte) 42, (byte) 5);
	    								break;
	    							}
	    							// Without a usable date, the player picks a student in the
	    							// area instead, and the menu index stays set.
	    							SimUI.m_instance.InitStudentSelectInArea();
	    							setIndicatorLeft((byte) 1);
	    							return;
	    						}
	    						EndScene();
	    						break;
	    					case 3:
	    						if (KUtils.getBit(settings, 3)
	    								&& Student_GetCrushOrCoupleIdx(SimUI.m_instance.Talker2ID) != -1)
	    						{
	    							showTrashTalk(SimUI.m_instance.Talker2ID, false);
	    						}
	    						else
	    						{
	    							EndScene();
	    						}
	    						break;
	    					case 4:
	    						EndScene();
	    						break;
	    					default:
	    						return;
	    				}
	    				SimUI.m_instance.menuStudentIdx = -1;
	    				return;
	    			}
	    		}
	    		else if (MoveDialog300K())
	    		{
	    			SimUI.m_instance.menuStudentIdx = -1;
	    			return;
	    		}
	    		return;

	    	case 28:
	    		if (KCanvas.m_actionCode == 8)
	    		{
	    			SimUI.m_instance.showSuccessMessage = false;
	    			SimUI.m_instance.ShowClock = false;
	    			setIndicatorCenter((byte) 2);
	    			SetState((byte) 52);
	    		}
	    		return;

	    	case 29:
	    		if (!showMessage)
	    		{
	    			// Skip empty start-of-day message slots.
	    			while (CurrentStartOfDayMessage < 8
	    					&& StartOfDayMessages[CurrentStartOfDayMessage] == null)
	    			{
	    				CurrentStartOfDayMessage++;
	    			}
	    			if (CurrentStartOfDayMessage == 8)
	    			{
	    				CurrentStartOfDayMessage = 0;
	    				GotoArea((byte) 4);
	    				return;
	    			}
	    			SimUI.m_instance.showMessage(StartOfDayMessages[CurrentStartOfDayMessage++].toCharArray(), 3, 3, (byte)-1);
	    		}
	    		return;

             case 32:
                 if (CheckForCompleteGoals())
                 {
                 	  return;
                 }
                 if ((SimUI.m_instance.menuEndOfDayIdx == (byte)-1))
                 {
                     // startOfDayLp changes meaning here, from the morning total to the day's
                     // gain. For example, a morning of 120 and 150 now gives 30. This runs only
                     // once per day, while the message index is -1.
                     startOfDayLp = (short)(lovePoints - startOfDayLp);
                     SimUI.m_instance.menuEndOfDayIdx = SimUI.m_instance.
                    		MakeEndOfDayMessage(getWords(2166).toCharArray(), true); 
                     SimUI.m_instance.RedrawStates = SimUI.m_instance.fullDrawMask;
                 }

                 if (KCanvas.m_actionCode == 8)
                 {
                     SetState((byte) 38);
                 }
                 return;
		     
		     case 33:
		         if (KCanvas.m_actionCode == 2 ||
		        	       KCanvas.m_actionCode == 5 ||
		        	       KCanvas.m_actionCode == 8)
		        	   {
		        	       SimUI.m_instance.Move();
		        	   }
                 return;

            case 37:
            	if (KCanvas.m_actionCode == 8 &&
            			SimUI.m_instance.trophyAmp <= 0)
            	{
            		SimUI.m_instance.particles = null;
            		if (SimUI.m_instance.PDADialogIcon != null)
            			SimUI.m_instance.PDADialogIcon = KResource.releaseRes(SimUI.m_instance.PDADialogIcon.ro_hHandle);
            		EndScene();
            		return;
            	}
            	SimUI.m_instance.Move();
            	return;

            case 44:
            	hangoutActivityTimeMin -= KUtils.s_elapsedTime;
                if (hangoutActivityTimeMin < 0)
                {
                    ignoreKey = false;
                    SimUI.m_instance.PrepareTransition((byte) 19, (byte) 1);
                    return;
                }
                SimUI.m_instance.Move();
                return;
	    		
    		case 45:
                 if (KCanvas.m_actionCode == 8)
                 {
                     SimUI.m_instance.PrepareTransition((byte) 29, (byte) 1);
                 }
                 return;

	    	case 49:
	    	case 51:
	    	case 111:
	    		// Key 16 scrolls down by 3 lines and clamps so the last page exactly fills the
	    		// view. Key 8 scrolls up by 3 and clamps at 0. In state 111, when both
	    		// isOrangeActive and isStaticGMG are true, scrolling and confirm are blocked.
	    		if (KCanvas.m_keyPressed == 16
                        && SimUI.m_instance.CreditsScrollData + SimUI.m_instance.CreditsNbLineShown <
                        SimUI.m_instance.CreditsStr.length  &&
                        !(isOrangeActive() && isStaticGMG() && m_state == 111))
                {
                    SimUI.m_instance.CreditsScrollData += 3;
                    if (SimUI.m_instance.CreditsNbLineShown != -1 &&
                            SimUI.m_instance.CreditsScrollData + SimUI.m_instance.CreditsNbLineShown >=
                            SimUI.m_instance.CreditsStr.length)
                    {
                        SimUI.m_instance.CreditsScrollData = SimUI.m_instance.CreditsStr.length -
                                SimUI.m_instance.CreditsNbLineShown;

                        // The centre indicator is set to 0 at the end of the text, except in state
                        // 51, or in state 111 without the static check, where it is 2.
                        setIndicatorCenter(( m_state != 51 && ( m_state != 111 || isStaticGMG()) )  ? (byte)0 : (byte)2 );
                    }
                    SimUI.m_instance.RedrawStates |= 0x10;
                }
                else if (KCanvas.m_keyPressed == 8
                        && !( isOrangeActive() && isStaticGMG() && m_state == 111 ))
                {
                    SimUI.m_instance.CreditsScrollData -= 3;
                    if (SimUI.m_instance.CreditsScrollData < 0)
                    {
                        SimUI.m_instance.CreditsScrollData = 0;
                    }
                    setIndicatorCenter((byte) 2);
                    SimUI.m_instance.RedrawStates |= 0x10;
                }
                else if (KCanvas.m_actionCode == 8 && !(isOrangeActive() && isStaticGMG() && m_state == 111))
                {
                    // Confirm on the last page restarts the game in state 51, or opens
                    // m_gmgRequestUrl in state 111 and quits only if the platform asks for that.
                    // Confirm anywhere else jumps a page, keeping one line of overlap.
                    if (SimUI.m_instance.CreditsScrollData >= SimUI.m_instance.CreditsStr.length - SimUI.m_instance.CreditsNbLineShown)
                    {
                        if (m_state == 51 )
                        {
                            RestartGame();
                        }
                        else if (m_state == 111 && !isStaticGMG())
                        {
                            try
                            {
                                // platformRequest returns true when the app must exit before the
                                // request can be served, which is why Quit follows.
                                if(KUtils.s_midletApp.platformRequest(m_gmgRequestUrl))
                                {
                                    Quit();
                                }
                            }
                            catch (Exception e){}
                        }
                    }
                    else
                    {
                        SimUI.m_instance.CreditsScrollData += SimUI.m_instance.CreditsNbLineShown - 1;
                        if (SimUI.m_instance.CreditsNbLineShown != -1 &&
                                SimUI.m_instance.CreditsScrollData + SimUI.m_instance.CreditsNbLineShown >=
                                SimUI.m_instance.CreditsStr.length)
                        {
                            SimUI.m_instance.CreditsScrollData = SimUI.m_instance.CreditsStr.length -
                                    SimUI.m_instance.CreditsNbLineShown;

                            if ( m_state == 49 || ( m_state == 111 && isStaticGMG()))
                                setIndicatorCenter((byte) 0);
                        }
                        SimUI.m_instance.RedrawStates |= 0x10;
                    }
                }
                else if (KCanvas.m_actionCode == -6 &&
                		( m_state == 49 || m_state == 111 ))
                {
                	SetState((byte) 2);
                }
                return;
             case 52:
            	 if (KCanvas.m_actionCode == 8)
                 {
                     // For a stood-up date, a pending message is shown first. The next confirm
                     // then moves on to the next date, or once all nbDatesTonight dates are done,
                     // posts the date event and goes to state 32.
                     if (IsDateStoodUp(currentDate))
                     {
                         if (SimUI.m_instance.message != null)
                         {
                             SimUI.m_instance.showMessage(SimUI.m_instance.message.toCharArray(), 3, 3, (byte)-1);
                             SimUI.m_instance.message = null;
                         }
                         else
                         {
                             currentDate++;
                             if (currentDate == nbDatesTonight)
                             {
                                 Goal.postDateEvent();
                                 SetState((byte) 32);
                                 return;
                             }
                             mgBonus = -1;
                             SetState((byte) 52);
                         }
                     }
                     else
                     {
                         // The first confirm shows the intro text and the second goes on to the
                         // results in state 53.
                         if (SimUI.m_instance.showSuccessMessage)
                         {
                             SimUI.m_instance.showSuccessMessage = false;
                             SetState((byte) 53);
                         }
                         else
                         {
                             SimUI.m_instance.DateIntroStr = getWords(5978);
                             SimUI.m_instance.DialogBoxHeight = SimUI.m_instance.resultBoxH;
                             SimUI.m_instance.showSuccessMessage = true;
                         }
                     }
                     SimUI.m_instance.fullDrawMask = 29;
                     SimUI.m_instance.RedrawStates = 29;
                     KCanvas.m_actionCode = 0;
                 }
                 else
                 {
                     SimUI.m_instance.Move();
                 }
            	 return;
             case 53:
                 if (KCanvas.m_actionCode == 8)
                 {

                     // Each confirm moves the results one step forward. It animates the first
                     // score deltas, then the second, then the stats, then the average score, then
                     // an optional bonus message if the last score of either side is positive, and
                     // then goes to state 55.
                     if (SimUI.skipDateAnimation)
                     {
                         SetState((byte) 55);
                         return;
                     }
                     if (!SimUI.showRightStats)
                     {
                         if (!SimUI.animationEnded)
                         {
                             for (int i = 0; i < 4; ++i)
                                 SimUI.m_instance.StatsDateScore1[i] = (byte) (tabDateScore1[i] - tabDateScore1[4+i]);
                             SimUI.DateResultsNbStats = 4;
                         }
                         else
                         {
                             SimUI.showRightStats = true;
                             SimUI.animationEnded = false;
                             SimUI.DateResultsNbStats = 0;
                             KCanvas.m_actionCode = 0;
                         }
                     }
                     else if (!SimUI.m_instance.showStats)
                     {
                         if (!SimUI.animationEnded)
                         {
                             for (int i = 0; i < 4; ++i)
                                 SimUI.m_instance.StatsDateScore2[i] = (byte) (tabDateScore2[i]  - tabDateScore2[4+i]);
                             SimUI.DateResultsNbStats = 4;
                             SimUI.animationEnded = true;
                         }
                         else
                         {
                             SimUI.m_instance.showStats = true;
                             SimUI.animationEnded = false;
                             SimUI.blinkIteration = 5;
                         }
                     }
                     else
                     {
                         if (!SimUI.animationEnded)
                         {
                             SimUI.animationEnded = true;
                             SimUI.m_instance.m_avgGlobalScore = m_globalAvgDateScore;
                             SimUI.blinkIteration = 5;
                         }
                         else
                         {
                             if (SimUI.showDateBonus)
                             {
                                 SetState((byte) 55);
                                 return;
                             }
                             else if (tabDateScore1[9] > 0 || tabDateScore2[9] > 0)
                             {
                                 SimUI.showDateBonus = true;
                                 SimUI.blinkIteration = 5;
                                 SimUI.m_instance.message = getWords(6254);
                             }
                             else
                             {
                                 SetState((byte) 55);
                                 return;
                             }
                         }
                        
                     }
                     KCanvas.m_actionCode = 0;
                     SimUI.m_instance.fullDrawMask = 29;
                     SimUI.m_instance.RedrawStates = 29;
                    
                     return;
                 }
                 else
                 {
                     SimUI.m_instance.Move();
                 }
                 return;
             case 54:
                 if (KCanvas.m_actionCode == 8)
                 {
                     SetState((byte) 55);
                 }
                 else
                 {
                     SimUI.m_instance.Move();
                 }
                 return;
            case 56:
            	if (KCanvas.m_actionCode == 8)
                {
                    if (!SimUI.showFinalScore)
                    {
                        SimUI.showFinalScore = true;
                        SimUI.m_instance.displayDateScoreTrustMood = true;
                        SimUI.m_instance.displayDateScoreOlympos = true;
                        if (KSound.s_enabled)
                            SoundPlay(m_globalAvgDateScore >= 9 ? 0 : (m_globalAvgDateScore >= 5 ? 1 : 2), false);
                        SimUI.m_instance.fullDrawMask = 29;
                        SimUI.m_instance.RedrawStates = 29;
                        return;
                    }
                    // dateTonight packs the first student in the high byte and the second in the
                    // low byte. A score of 9 or more, with couples unlocked, makes an uncoupled
                    // first student into a couple. A lower score breaks up an existing couple.
                    if (m_globalAvgDateScore >= 9 && couplesUnlocked)
                    {
                        if (Student_CoupleIdx[(byte)(dateTonight[currentDate] >> 8)] == -1)
                        {
                        	String totalHTMLtext = null;
                            Student_CreateCouple((byte)(dateTonight[currentDate] >> 8), (byte)(dateTonight[currentDate] & 0xFF));
                            // A crush on someone other than the new partner is cleared, and a
                            // message naming all three students is shown. The same check is done
                            // for each partner in turn.
                            if (Student_CrushIdx[(byte)(dateTonight[currentDate] & 0xFF)] != -1
                                    && Student_CrushIdx[(byte) (dateTonight[currentDate] & 0xFF)] != (byte) (dateTonight[currentDate] >> 8))
                            {
                                totalHTMLtext = getWords(2365);
                                totalHTMLtext = SimUI.processText(totalHTMLtext.toCharArray(), (byte)(dateTonight[currentDate] & 0xFF));
                                totalHTMLtext = SimUI.processText(totalHTMLtext.toCharArray(), (byte)(dateTonight[currentDate] >> 8));
                                totalHTMLtext = SimUI.processText(totalHTMLtext.toCharArray(), (byte)(Student_CrushIdx[(byte)(dateTonight[currentDate] & 0xFF)]));
                                Student_CrushIdx[(byte)(dateTonight[currentDate] & 0xFF)] = -1;
                                SimUI.m_instance.showMessage(totalHTMLtext.toCharArray(), 3, 3, (byte)-1);
                            }
                            if (Student_CrushIdx[(byte)(dateTonight[currentDate] >> 8)] != -1
                                    && Student_CrushIdx[(byte) (dateTonight[currentDate] >> 8)] != (byte) (dateTonight[currentDate] & 0xFF))
                            {
                                totalHTMLtext = getWords(2365);
                                totalHTMLtext = SimUI.processText(totalHTMLtext.toCharArray(), (byte)(dateTonight[currentDate] >> 8));
                                totalHTMLtext = SimUI.processText(totalHTMLtext.toCharArray(), (byte)(dateTonight[currentDate] & 0xFF));
                                totalHTMLtext = SimUI.processText(totalHTMLtext.toCharArray(), (byte)(Student_CrushIdx[(byte)(dateTonight[currentDate] >> 8)]));
                                Student_CrushIdx[(byte)(dateTonight[currentDate] >> 8)] = -1;
                                SimUI.m_instance.showMessage(totalHTMLtext.toCharArray(), 3, 3, (byte)-1);
                            }
                            SimUI.showFinalScore = false;
                            SimUI.m_instance.showStats = false;
                            SetState((byte) 57);
                        }
                        else
                        {
                            SimUI.showFinalScore = false;
                            SimUI.m_instance.showStats = false;
                            SetState((byte) 58);

                        }
                    }
                    else
                    {
                        if (Student_CoupleIdx[(byte) (dateTonight[currentDate] >> 8)] != -1)
                        {
                            Student_CoupleIdx[(byte) (dateTonight[currentDate] >> 8)] = -1;
                            Student_CoupleIdx[(byte) (dateTonight[currentDate] & 0xFF)] = -1;
                            SimUI.showFinalScore = false;
                            SimUI.m_instance.showStats = false;
                            SetState((byte) 59);

                        }
                        else
                        {
                            SetState((byte) 63);
                        }
                    }
                }
                else
                {
                    SimUI.m_instance.Move();
                }
                return;
            case 57:
            case 58:
            case 59:
            	if (KCanvas.m_actionCode == 8)
                {
                    SetState((byte) 63);
                }
                return;
            case 63:
            	if (!CheckForCompleteGoals())
            	{
            		// Moves on to the next date, or ends the night after the last one. Goal checks
            		// that report work keep this state for another frame.
            		currentDate++;
            		if (currentDate >= nbDatesTonight)
            		{
            			Goal.postDateEvent();
            			SetState((byte) 32);
            			return;
            		}
            		mgBonus = -1;
            		SetState((byte) 52);
            		mgBonus = -1;
            		return;
            	}
            	return;
            case 100:
            	SimUI.m_instance.Move();
            	return;
            case 110:
            	SimUI.m_instance.Move();
            	break;
            default:
            	break;
        }

        // Script commands run only when no local script timer was counting down this frame, so a
        // wait set by a script is not cut short by the same frame that counts it down.
        if (ret && executeCommands())
        {
            return;
        }
	        
        switch (m_state)
        {
            case 5:
                // Pending start-of-day messages are shown one per frame, from the last one down,
                // before the sim update runs.
                if ((-- CurrentStartOfDayMessage) >= 0)
                {
                    SimUI.m_instance.showMessage(StartOfDayMessages[CurrentStartOfDayMessage].toCharArray(), 3, 3, (byte)-1);
                    SimUI.m_instance.fullDrawMask = 31;
                    SimUI.m_instance.RedrawStates = 31;
                    return;
                }
                CurrentStartOfDayMessage = 0;
                if (!UpdateSim() && !potentialGoalsFinished)
                {
                    SetState((byte) 28);
                    return;
                }
                // UpdateSim may queue new start-of-day messages. They are shown starting next
                // frame.
                if (CurrentStartOfDayMessage > 0)
                {
                    return;
                }
                if (SimUI.m_instance.PDAShowNewGoalFoobar)
                {
                    KCanvas.m_actionCode = 0;
                    KCanvas.m_keyPressed = 0;
                }
                // Back (-6) first closes an item that is active on a non-empty slot, restoring sim
                // time. Otherwise, with the PDA enabled, it opens state 26.
                if (KCanvas.m_actionCode == -6)
                {
                    if (SimUI.m_instance.ItemActivated
                            && SimUI.m_instance.AreaItems[currentLocation][SimUI.m_instance.CurrentItem] != 0)
                    {
                        SimUI.m_instance.prevStudentMenuChoice = -1;
                        timeActive = previousTimeActive;
                        SimUI.m_instance.ItemActivated = false;
                        setIndicatorLeft((byte) 4);
                        SimUI.m_instance.RedrawStates |= SimUI.m_instance.fullDrawMask;
                        break;
                    }
                    if (!SimUI.m_instance.ItemActivated && PDAEnabled)
                    {
                        SimUI.m_instance.prevStudentDormSelection = -1;
                        SetState((byte) 26);
                    }
                    break;
                }
                SimUI.m_instance.Move();
                break;

            case 8:
                if (KCanvas.m_actionCode == 6 ||
                       KCanvas.m_actionCode == 1 ||
                       KCanvas.m_actionCode == 2 ||
                       KCanvas.m_actionCode == 5 ||
                       KCanvas.m_actionCode == 8 ||
                       KCanvas.m_actionCode == -6)
                   {
                       SimUI.m_instance.Move();
                   }
                break;

            case 16:
            case 17:
            case 18:
            case 26:
            case 47:
                SimUI.m_instance.Move();
                break;

            case 23:
            case 22:
                if (KCanvas.m_actionCode == 2 ||
             	       KCanvas.m_actionCode == 5 ||
             	       KCanvas.m_actionCode == 1 ||
             	       KCanvas.m_actionCode == 6 ||
             	       KCanvas.m_actionCode == -6)
             	   {
             	       SimUI.m_instance.Move();
             	   }
                break;

            case 34:
            case 35:
            	if (KCanvas.m_actionCode == 2 ||
          	       KCanvas.m_actionCode == 5 ||
          	       KCanvas.m_actionCode == 8 ||
          	       KCanvas.m_actionCode == -6)
          	   {
          	       SimUI.m_instance.Move();
          	   }
             // States 34 and 35 return here, so they skip the sim update at the end of the frame.
             return;

            case 46:
                SimUI.m_instance.Move();
                break;

            case 100:
                if (KCanvas.m_actionCode == -6)
                {
                    SetState((byte) 5);
                    return;
                }
                break;

            default:
                break;
        }
        
        // This is reached only by states that break out of the state switch rather than return. If
        // the sim update reports the day is over and no potential goals finished, the game moves
        // to state 28.
        if (!UpdateSim() && !potentialGoalsFinished)
        {
        	SetState((byte) 28);
        }
	}
}
