package core;

import kernel.KCanvas;
import kernel.KRes;
import kernel.KResource;
import kernel.KSound;
import kernel.KUtils;

public final class SimUI{

	public boolean ShowSayBye = false;
    public KRes Activities;

    //Stats
    public byte[] StatsDateScore1;
    public byte[] StatsDateScore2;

    public int menuInGameMenuIdx;
    public int menuConfirmSaveIdx;
    public int menuConfirmQuitIdx;
    public int menuNewGameConfirmIdx;

    public short RedrawStates;
    public short fullDrawMask;
    public static boolean showRightStats = false;
    public static boolean animationEnded = false;




    /* advances the date results animation by one step */
    private void updateStatsResults() {



		// The first call only seeds slot 0 with 0 and returns, so counting starts on the next
		// call. DateResultsNbStats is the number of slots opened so far, and slot
		// DateResultsNbStats-1 is the one animating.
		if (DateResultsNbStats == 0) {
			if (!showRightStats)
				StatsDateScore1[DateResultsNbStats++] = 0;
			else
				StatsDateScore2[DateResultsNbStats++] = 0;

			return;
		}

		if (showRightStats) {
			// Target for stat i is tabDateScore2[i] minus tabDateScore2[4+i], so the table must
			// hold at least 8 entries. Example: 7 and 2 give a count-up from 0 to 5.
			if (StatsDateScore2[DateResultsNbStats - 1] < Game.tabDateScore2[DateResultsNbStats - 1] - Game.tabDateScore2[4 + DateResultsNbStats - 1]) {
				StatsDateScore2[DateResultsNbStats - 1]++;
			}

			else {
				// At most four stats are opened, indices 0 to 3. After the fourth reaches its
				// target, animationEnded is set on every further call and the count stops moving.
				if (DateResultsNbStats < 4) {
					StatsDateScore2[DateResultsNbStats++] = 0;
				}

				else {
                    animationEnded = true;
				}
			}
		} else {
			if (StatsDateScore1[DateResultsNbStats - 1] < Game.tabDateScore1[DateResultsNbStats - 1] - Game.tabDateScore1[4 + DateResultsNbStats - 1]) {
				StatsDateScore1[DateResultsNbStats - 1]++;
			}

			else {
				if (DateResultsNbStats < 4) {
                    StatsDateScore1[DateResultsNbStats++] = 0;

                }
				else {
                    animationEnded = true;
				}
			}
		}
	}




    public final void openInGameMenu() {
		Game.m_in_game_menu = true;
		Game.setIndicatorLeft((byte) 0);
		Game.setIndicatorRight((byte) 0);
    	menuConfirmSaveIdx = -1;
    	menuConfirmQuitIdx = -1;
		ShowSayBye = false;
        // Activities is loaded only once, and only while currentLocation is below 4.
        if( Activities == null && Game.currentLocation != 4 && Game.currentLocation < 4)
			Activities = KResource.load(( short)19461,1);


           char[][] items;
        // With bit 10 of settings and isSaveEnabled, the menu has four entries with Save second.
        // Otherwise it has three and Sound moves to index 1, so the case numbers in moveInGameMenu
        // shift the same way.
        if (KUtils.getBit(Game.settings, 10) && Game.isSaveEnabled) {
            items = new char[][]{
                Game.getWords(1231).toCharArray(),
                Game.getWords(1235).toCharArray(),
                Game
                        .getWords(KSound.s_enabled ? 186 : 192).toCharArray(),
                Game.getWords(1239).toCharArray()};

        }else{
            items = new char[][]{
                Game.getWords(1231).toCharArray(),
                Game.getWords(KSound.s_enabled ? 186 : 192).toCharArray(),
                Game.getWords(1239).toCharArray()};
        }

        
		menuInGameMenuIdx = MakeMenu(null, null, items, false, (byte) 3);
    }



    public final void moveInGameMenu() {
        // The handler reads the previous frame's action code, not the current one.
        KCanvas.m_actionCode = Game.actionCodePrevious;
		if (Game.showMessageFromIGM) {
			// While a message opened from the menu is showing, only action 8 dismisses it. Other
			// input falls through and is cleared at the end.
			if (KCanvas.m_actionCode == 8) {

				Game.showMessageFromIGM = false;
				if (KSound.s_enabled)
					Game.SoundPlay(5, false);

				KCanvas.m_actionCode = 0;
				Game.setIndicatorRight((byte) 0);
				Game.setIndicatorCenter((byte) 6);

				RedrawStates = 31;
				return;
			}
		} /* confirm save */
        else if (menuConfirmSaveIdx != -1) {

			int ret = MoveQuestionMenu(menuConfirmSaveIdx);

			if (ret != -1) {
                int messageHead;
				if (ret == 0) {


					// Text 136 is shown when Save returns true and 125 when it returns false.
					// Either way, the menu is rebuilt afterwards.
					messageHead = Game.Save() ? 136 : 125;
					showMessageFromIGM(Game.getWords(messageHead).toCharArray(), 3, 3);
                    Game.setIndicatorCenter((byte) 2);
				} else {
					Game.setIndicatorCenter((byte) 6);
				}
                RedrawStates |= fullDrawMask;

				menuConfirmSaveIdx = -1;
				openInGameMenu();

                KCanvas.m_actionCode = 0;
				return;
			}
		} else if (menuConfirmQuitIdx != -1) {
			int ret = MoveQuestionMenu(menuConfirmQuitIdx);
			if (ret != -1) {
				if (ret == 0) {
					// Confirming quit restarts the game and does not reopen the menu.
					Game.RestartGame();
				} else {
					RedrawStates |= fullDrawMask;
					menuConfirmQuitIdx = -1;
					openInGameMenu();
					Game.setIndicatorCenter((byte) 6);
                    KCanvas.m_actionCode = 0;
					return;
				}
			}
		} else {


			int ret = MoveMenu(menuInGameMenuIdx);
			if (ret != -1) {
				switch (ret - 0) {

					/* RESUME */
					 case 0:
						Game.setIndicatorRight((byte) 3);
						if (Game.showMessageWasOn) {
							Game.setIndicatorRight((byte) 3);
							Game.setIndicatorCenter((byte) 2);
						} else {
							Game.m_in_game_menu = false;	
							Game.setIndicatorCenter(Game.m_indicator_center_bck);
							Game.setIndicatorLeft(Game.m_indicator_left_bck);
							Game.setIndicatorRight(Game.m_indicator_right_bck);
						}
						RedrawStates = fullDrawMask;
                        // Resume restores the timer value saved before the menu opened.
                        Game.timeActive=Game.previousTimeActive;
						KCanvas.m_actionCode = 0;
						Game.m_in_game_menu = false;
                        RedrawStates = fullDrawMask;
						break;

					/* SAVE, or SOUND when saving is off */
                    case 1:
                        if (KUtils.getBit(Game.settings, 10) && Game.isSaveEnabled) {

                            if (Game.globalSaveEnabled) {
                                if (Game.saveExists()) {
                                    menuConfirmSaveIdx = MakeQuestionBox(null, null, Game.getWords(45)
                                            .toCharArray(), false, (byte) -1, (byte) 4);
                                    // Marks entry 0 as the safest choice for this overwrite
                                    // question.
                                    Game.safestChoiceOn=true;
                                    Game.safestChoice=0;
                                } else {
                                    Game.Save();
                                    showMessageFromIGM(Game.getWords(136)
                                            .toCharArray(), 3, 3);
                                }
                            }else{
                                showMessageFromIGM(Game.getWords(125)
                                            .toCharArray(), 3, 3);
                            }
                            RedrawStates|=fullDrawMask;
                            return;
                        }
                        // The sound is unloaded or loaded before the flag flips, so the branch
                        // sees the old state. Reopening the menu then refreshes the label text
                        // chosen from KSound.s_enabled.
                        if (KSound.s_enabled)
                            Game.SoundStopAndUnload();
                        else
                            Game.SoundLoad(32);

                        KSound.s_enabled = !KSound.s_enabled;
                        openInGameMenu();
                        KCanvas.m_actionCode = 0;
                        RedrawStates |= fullDrawMask;
                        return;
					case 2:{
                        //Activate/Desactivate Sound
                        if (KUtils.getBit(Game.settings, 10) && Game.isSaveEnabled) {
                            if (KSound.s_enabled)
                                Game.SoundStopAndUnload();
                            else
                                Game.SoundLoad(32);

                            KSound.s_enabled = !KSound.s_enabled;


                            openInGameMenu();
                            KCanvas.m_actionCode = 0;
                            return;
                        }

                        menuConfirmQuitIdx = MakeQuestionBox(
                            null,
                            null,
                            Game.getWords(149)
                            .toCharArray(), false, (byte) -1,
                            (byte) 4);

                            int actionCode = KCanvas.m_actionCode;
                            // Sends action 5 through the question menu once, then restores the
                            // caller's action code so the real input is not lost. safestChoice 1
                            // marks the second answer.
                            KCanvas.m_actionCode = 5;
                            MoveQuestionMenu(menuNewGameConfirmIdx);
                            KCanvas.m_actionCode = actionCode;
                            Game.safestChoiceOn = true;
                            Game.safestChoice=1;
                            
                    RedrawStates |= fullDrawMask;
                    }
                    break;

                    /* QUIT */
                    case 3:
							menuConfirmQuitIdx = MakeQuestionBox(null, null, Game.getWords(149).toCharArray(), false, (byte) -1, (byte) 4);
                           
                            int actionCode = KCanvas.m_actionCode;
                            KCanvas.m_actionCode = 5;
                            MoveQuestionMenu(menuNewGameConfirmIdx);
                            KCanvas.m_actionCode = actionCode;
                            Game.safestChoiceOn = true;
                            Game.safestChoice=1;
                            

							RedrawStates |= fullDrawMask;
					break;
				}

			}
		}

		// Clears the action at the end so one key press is handled only once.
		KCanvas.m_actionCode = 0;
	}



   

	public static byte DateResultsNbStats;
}
