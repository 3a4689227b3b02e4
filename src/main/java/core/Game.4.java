package core;

import kernel.KCanvas;
import kernel.KGraphics;
import kernel.KMath;
import kernel.KResource;
import kernel.KSound;
import kernel.KUtils;

import minigame.MGCupidBoard;

public final class Game {
    public static Game m_instance = null;
    public static boolean potentialGoalsFinished = false;
    public static boolean[] Student_IsActive;
    public static int[][] Student_Stats;
    public static byte[][] Student_StartOfDayStats;
    public static byte[][] Student_Schedule;
    public static byte[] Student_State;
    public static byte[] Student_CrushDaysLeft;
    public static byte[] Student_CrushIdx;
    public static byte[] Student_CoupleNumDays;
    public static byte[] Student_CoupleIdx;
    public static boolean LoadingPulse;
    public static byte currentLocation;
    public static byte Follower;
    
    public static byte currentDate;
    public static byte mgBonus;
    public static MGCupidBoard minigame = null;
    public static byte m_state = -1;
    public static boolean m_loading = false;
    public static byte m_substate_load = 0;
    public static byte m_minigameEnd_loadStep = 0;
    public static String strCredits = null;
    public static byte cupidRank = (byte) -1;
    public static char[] Time = new char[0x06]; //Time in characters, allows a quick access to the currrent time
    public static short Day;
    public static boolean LastHour;
    public static String StartTimeStr = null;
    public static int currentTimeSlot;
    public static boolean EndOfDay;
    
    public static short lovePoints;
    public static short startOfDayLp;
    public static short startOfDayOlympos;

    public static short nextPromotion;
    public static short lastRewardOlympos;
    public static short lastRewardLP;
    
    
    //  Dates management  //
    public static byte nbDatesTonight;
    public static short[] dateTonight;
    public static byte[] dateState;

    public static String[] StartOfDayMessages;
    public static byte CurrentStartOfDayMessage;
    public static boolean crushesUnlocked;
    public static byte crushChance;
    
    public static void SetupCouplesOnDailyDate() {
        
        // Only students 0-3 are scanned, so each couple is added once, from that side. Both
        // partners must be active; a couple with one inactive member gets no date.
        for (int i = 0; i < 4; i++) {
            if (Student_IsActive[i] && Student_CoupleIdx[i] != -1 && Student_IsActive[Student_CoupleIdx[i]]) {
                //low byte: first student, high byte: partner
                dateTonight[nbDatesTonight] = (short) i;
                // The partner index goes in the high byte on top of the student index in the low
                // byte. For example, student 1 paired with student 5 gives 1 + (5 << 8) = 0x0501.
                // Indices stay below 8, so each half fits in one byte.
                dateTonight[nbDatesTonight] += Student_CoupleIdx[i] << 8;
                // State 4 is the starting state for a couple's date. nbDatesTonight is only reset
                // in step 4 of the start-of-day load, so calling this again without that step
                // appends duplicates and can run past the end of dateTonight.
                dateState[nbDatesTonight++] = 4;
            }
        }
    }

    public static void CheckForNewGoalsToNotify(int lastNbOfGoals) {
        
        if (Goal.nCurrentGoals > lastNbOfGoals) { //a new goal appeared, display exclamation point
            if (SimUI.m_instance.Exclamation == null) {
                SimUI.m_instance.Exclamation = KResource.load((short) 3073, 1);
            }
            // The PDA alert only animates once cupidRank is above 0. Below that, only the
            // exclamation image is loaded.
            if((byte) Game.cupidRank > 0) {
                SimUI.m_instance.PDAShowNewGoal = true;
                SimUI.m_instance.PDAShowNewGoalFoobar = true;
                SimUI.m_instance.PDAHighlight = false;
                SimUI.m_instance.AlertBoltY = 0;
                SimUI.m_instance.PDAAlertCurrentWidth = 2;
                SimUI.m_instance.PDAAlertCurrentHeight = 2;
                SimUI.m_instance.PDAAlertFrameCpt = SimUI.m_instance.FrameCpt;
                SimUI.m_instance.PDAAlertTime = System.currentTimeMillis();
            }
        }
    }

    public static boolean CheckForCompleteGoals() {     
        
        if(Game.potentialGoalsFinished) /*only need to check for potential completed goals*/{
            for(int i = 0; i < Goal.nCurrentGoals; i++) {
                if(!Goal.currentGoals[i].goalAccomplished) {
                    continue;
                }
                // A finished goal whose previous goal, or the one before that, has type 33 is held
                // back. Their rewards are not given while they stay at that position.
                int k = i - 1;
                if(k >= 0 && Goal.currentGoals[k].type == (byte)33) {
                    continue;
                }
                k--;
                if(k >= 0 && Goal.currentGoals[k].type == (byte)33) {
                    continue;
                }

                SimUI.LoadFontAssets();
                SimUI.m_instance.showGoalCompleteMessage(Goal.currentGoals[i].getName(), (byte) -1);
                Goal.currentGoals[i].giveGoalRewards();

                Game.lastRewardOlympos = Goal.currentGoals[i].olympos;
                Game.lastRewardLP = Goal.currentGoals[i].lp;

                Goal.removeGoal(Goal.currentGoals[i]);  

                //Refresh drawing
                SimUI.m_instance.RedrawStates = SimUI.m_instance.fullDrawMask;
                
                setIndicatorCenter((byte)2);
                
                if(lovePoints >= Game.nextPromotion) { //if a promotion is achievable: flag the promotion exam
                    Goal.promotionExam = true;
                    // Love points are capped at the promotion threshold, so the surplus is lost
                    // until the exam is passed.
                    lovePoints = Game.nextPromotion;
                }
                // Only one goal is completed per call. Because removeGoal shifts the list, the
                // caller must call again to handle the rest, and potentialGoalsFinished stays set
                // until a full pass finds nothing.
                return true;
            }
            Game.potentialGoalsFinished = false;
        }
        return false;
    }

    /**
     * Runs one step per call, selected by m_substate_load, and returns true only after the last
     * step. Each earlier step ends with LoadingAdvance, so the load is spread over several frames.
     * Step 0 does nothing but advance.
     */
    private static boolean startDayInit() { //initialize games' data at the start of the day
        
        switch(m_substate_load) {
            case 0:
                break;
            case 1:             
                EndOfDay = false;
                Follower = (byte) -1;
                currentTimeSlot = 0;
                LastHour = false;
                // Goal.dayPassedEvent must come after Day is incremented so that dynamic goals see
                // the new day.
                Day++;
                Goal.dayPassedEvent();  //be sure to activate the DayEvent for the dynamic goals                
                startOfDayLp = lovePoints;
                startOfDayOlympos = 0;
                              
                break;
            case 2:
                // Time is reset from StartTimeStr, which must already be set, or this throws.
                Time = Game.StartTimeStr.toCharArray();
                if(Goal.dynamicGoals) {
                    // The goal count is taken before the update, so only goals added by
                    // updateGoalList trigger the notification.
                    byte prevNbOfGoals = Goal.nCurrentGoals; //save the initial number of goals, to check if new ones appeared later
                    Goal.updateGoalList();
                    CheckForNewGoalsToNotify(prevNbOfGoals);
                }
                break;
            
            case 3:
                
                // This loops over all 8 slots, active or not, so that start-of-day stats and
                // messages are reset for every slot.
                for (int i = 0; i < 8; i++) {  //loop on all students slots
                    StartOfDayMessages[i] = null;                  
                    //save stats for stat comparison in the end of day summary
                    for (int s = 0; s < 6; s++)
                        Student_StartOfDayStats[i][s] = (byte) (Student_Stats[i][s] >> 0x10);
                    
                    if (!Student_IsActive[i])  
                        continue;
                    

                        //crush
                    if (Game.crushesUnlocked && Student_CoupleIdx[i] == -1 && Student_CrushIdx[i] == -1 && KMath.getRandom(1, 100) <= Game.crushChance) { //chances of getting a crush on a random eligible student
                        int rand = KMath.getRandom(0, 3);
                        for (int cpt = 0; cpt < 4; cpt++) { //try to get crush at random on this person
                            // Students 0-3 crush on students 4-7 and the reverse. Starting from a
                            // random offset and wrapping mod 4 tries all four candidates once; for
                            // example, rand 2 tries 2, 3, 0, 1 (+4 where needed).
                            int male = (Student_IsMale(i)) ? 0 : 4;
                            int crush = ((rand + cpt) % 4) + male;
                            // A candidate who already has a crush on this student is skipped, so a
                            // crush is never mutual here.
                            if (Student_IsActive[crush] && Student_CrushIdx[crush] != i) {
                                Student_MakeCrush(i, crush);
                                StartOfDayMessages[i] = SimUI.processText(Game.getWords(2256).toCharArray(), (byte)i);
                                StartOfDayMessages[i] = SimUI.processText(StartOfDayMessages[i].toCharArray(), (byte)crush);
                                break;
                            }
                        }
                    }
                    //end of crush creation                

                    //unrequited love
                    if (Student_CrushIdx[i] != -1) {
                        if (Student_CrushDaysLeft[i] != -1) {
                            // A value of -1 means the crush never runs out. Any other value counts
                            // down once a day, and at 0 the crush ends and the message replaces
                            // any crush message set above.
                            if ((--Student_CrushDaysLeft[i]) == 0) { //unrequited love
                                StartOfDayMessages[i] = Game.getWords(2303);
                                StartOfDayMessages[i] = SimUI.processText(StartOfDayMessages[i].toCharArray(), (byte)i);
                                StartOfDayMessages[i] = SimUI.processText(StartOfDayMessages[i].toCharArray(), (byte)Student_CrushIdx[i]);
                                Student_CrushIdx[i] = -1;
                                Goal.crushDestroyedEvent();
                            }
                        }
                    }
                    //couple days
                    if ((i < 4)) {
                        if (Student_CoupleIdx[i] != -1) {
                            Student_CoupleNumDays[i]++;
                            Student_CoupleNumDays[(Student_CoupleIdx[i])]++;
                            Goal.coupleDayEvent(i, Student_CoupleIdx[i]);
                        }
                    }
                    // This uses currentTimeSlot, which step 1 reset to 0.
                    Student_State[i] = (byte)((Student_Schedule[i][currentTimeSlot] != -1) ? 0x01 : 0);
                }         
                break;
            case 4:             
                mgBonus = -1;
                currentDate = 0;
                nbDatesTonight = 0;
                for(int i = 0; i < dateTonight.length; i++){
                    dateTonight[i] = (short)-1;
                    // Adding -256 to the short -1 gives 0xFEFF: the low byte still reads -1 as the
                    // first student and the high byte reads -2 as the partner, so an unused slot
                    // matches neither a student index nor the -1 test applied to each byte.
                    dateTonight[i] -= 256;
                    dateState[i] = (byte) 0xFF;
                }
                break;
            case 5:         
                SetupCouplesOnDailyDate();
                break;
            case 6:             
                CurrentStartOfDayMessage = 0;
                currentLocation = (byte) 4;
                SimUI.m_instance.CurrentItem = 0;
                SimUI.m_instance.prevCurrentItem = -1;
                SimUI.m_instance.fullDrawMask = 0x1F;
                SimUI.m_instance.RedrawStates = 0x1F;
           
                
                if(KSound.s_enabled) {
                    SoundLoad(0);
                }
                // The last step returns without advancing, so m_substate_load is reset by
                // EndLoading in the caller.
                return true; //exit current loading process
        }
        Game.LoadingAdvance(true);
        
        return false;
    }
    
    
    /**
     * Does one loading step per frame for the current state. Each init call returns true when
     * done, and only then does EndLoading clear the loading flag.
     */
    private static void MoveLoading() {
        switch (Game.m_state) {
            case 2:
                switch(SimUI.m_instance.m_currentChoice) {
                    case 0:
                        switch (Game.m_substate_load) {
                            case 0:
                                Game.LoadingAdvance(true);
                                StartOfGame();                            
                                break;
                            case 1:   
                                Game.LoadingAdvance(true);
                                // No break here, so loading a save also sets the student states in
                                // the same frame. Substate is advanced twice, and the next call
                                // goes to step 3.
                                load();
                                //fall through
                            case 2:
                                Game.LoadingAdvance(true);
                                for (int i = 0; i < 8; i++)
                                    if (Student_IsActive[i])
                                        Student_State[i] = (byte)((Student_Schedule[i][currentTimeSlot] != -1) ? 0x01 : 0x00); //initialize the students so they go to where they're supposed to be
                                break;
                            case 3:                                       
                                EndLoading();
                                Game.SetState((byte) 5);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (Game.m_substate_load) {
                            case 0:
                                Game.LoadingAdvance(true);
                                StartOfGame();
                                break;
                            case 1:                             
                                Game.LoadingAdvance(true);
                                // Falls through to end loading in the same frame after
                                // goToPhase(0).
                                Game.goToPhase((byte) 0);                                
                                //fall through
                            case 2:
                                EndLoading();
                                Game.SetState((byte) -1);
                                break;
                            default:
                                break;
                        }
                }                
                break;
            case 5:
                // Locations outside 0-4 are dialogs. Their gradient background is only rebuilt
                // when the location changes, and the old resource is released first.
                if ((currentLocation <= -1) || (currentLocation > 4)) { 
                    if(SimUI.m_instance.imgGradientId != Game.currentLocation) {
                        if (SimUI.m_instance.imgGradient != null)
                            SimUI.m_instance.imgGradient = KResource.releaseRes(SimUI.m_instance.imgGradient.ro_hHandle);
                        SimUI.m_instance.imgGradient = KResource.addUserResource(KGraphics.createGradient(KCanvas.m_height, SimUI.DIALOG_BG_COLORS_START[Game.currentLocation], SimUI.DIALOG_BG_COLORS[Game.currentLocation], true));
                        SimUI.m_instance.imgGradientId = Game.currentLocation;
                    }
                    EndLoading();
                    break; //dialog, no area init
                }                
         
                if(SimUI.m_instance.areaInit()) {
                    EndLoading();
                    SimUI.m_instance.RedrawStates = SimUI.m_instance.fullDrawMask;
                }
                break;
                
                
                
            case 7:
                // This uses its own step counter, separate from m_substate_load. It releases the
                // minigame, then makes sure SimUI exists, then calls init until it reports done,
                // and is set back to 0 for the next minigame end.
                switch(Game.m_minigameEnd_loadStep) {
                    case 0:
                        Game.m_minigameEnd_loadStep++;                      
                        break;
                    case 1:
                        Game.m_minigameEnd_loadStep++;
                        if(minigame != null) {
                            minigame = minigame.release();
                        }
                        break;
                    case 2:
                        Game.m_minigameEnd_loadStep++;
                        if(SimUI.m_instance == null) {
                            new SimUI();
                        }
                        break;
                    case 3:
                        if(SimUI.m_instance.init()) {
                            Game.m_minigameEnd_loadStep = 0;
                            EndLoading();
                            Game.SetState((byte) 56);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                if(SimUI.m_instance.nanoInit()) {
                    EndLoading();
                }
                break;
            case 26:
                if(SimUI.m_instance.pdaInit()) {
                    EndLoading();
                }
                break;
            case 29: //start of day
                if(startDayInit()) {
                    EndLoading();
                }
                break;
            case 42:
                if(SimUI.m_instance.dialogInit((byte)0)) {
                    EndLoading();
                }
                break;
                
            case 46:
                if(SimUI.m_instance.initCampusMap()) {
                    EndLoading();
                }
                break;
            case 38:
                if(SimUI.m_instance.endDayStatsLoading()) {
                    EndLoading();
                }
                break;
            case 56:
            case 52:
                if(SimUI.m_instance.dateSceneInit()) {
                    EndLoading();
                }
                break;           
            case 61:
                if(SimUI.m_instance.areaInit()) {
                    EndLoading();
                    Game.SetState((byte) 56);
                }
                break;
            case 111:
            case 51:
            case 49:
                 
                // Credits text is read once and kept in strCredits while SplitString runs over
                // several frames. It is cleared when done so the next state reads it again.
                if(strCredits == null) {
                    strCredits =(m_state==111 ? getGMGText() : getWords(1253));
                }
                if(SimUI.m_instance.SplitString(strCredits, (SimUI.m_instance.CreditsBoxW - 4 - 6 - 1) - SimUI.m_instance.CreditsBoxX + 3) == true) {                
                    strCredits = null;
                    EndLoading();
                }
                break;
                
            default:
                EndLoading();
                break;
        }
        // The elapsed time is reset so that slow loading frames do not count as game time.
        KUtils.s_elapsedTime = 0;
        KCanvas.s_interrupted = false;
    }
    private static void EndLoading() {
        m_loading = false;
        m_substate_load = 0;
    }
    public static void LoadingAdvance(boolean state) {
        if(state)
            m_substate_load++;
        // Flips on every call, even when the substate doesn't advance, so the loading display can
        // show activity.
        LoadingPulse = !LoadingPulse;
    }
    public static void StartLoading() {
        m_loading = true;
        m_substate_load = 0;
    }
}
