package core;

import kernel.KCanvas;
import kernel.KMath;
import kernel.KRes;
import kernel.KResource;
import kernel.KSound;

import minigame.MGCupidBoard;

public final class Game
{   
    public static        boolean       isSaveEnabled;
    public static        boolean       cheat4Activated                    = false;
    public static        Game          m_instance                         = null;
    public static        boolean       IndicatorEnabled;

    public static final  int           intensityRates[]                   = new int[] { 1, 2, 5 };
    public static final  int           moodIntensityRates[]               = new int[] { 5, -2, -4 };
    public static        int           hangoutActivityTimeMin;
    public static        int           HANGOUT_ACTIVITY_TIME              = 4000;
    public static        byte[]        MaxMoodValue;
    public static        byte[]        MaxTrustValue;
    public static        int[][]       Student_Stats;
    public static        byte[]        Student_MoodState;
    public static        byte[]        Student_CrushIdx;
    public static        byte[]        Student_CoupleIdx;
    public static        char[]        Time                               = new char[6];
    public static        boolean       timeActive;
    public static        boolean       globalTimeActive;
    public static        boolean       previousTimeActive;
    public static        short         Money;
    public static        short         startOfDayOlympos;

    public static  byte          currentLocation;
    /* Flags */
    public static  byte          Follower; /* Student currently followed */

    /* Couple date Data */   
    public static  byte              nbDatesTonight;
    public static  short[]           dateTonight;
    public static  byte[]            dateState;
    public static  byte              currentDate;
    public static  boolean           isCoupleDate;
    public static  byte              mgBonus;

    /* current minigame played */
    public static  MGCupidBoard         minigame = null;

    public static  byte        m_state                        = -1;
    public static  byte        m_previous_state               = -1;
    public static  boolean     showMessage                    = false;
    public static  boolean     ignoreKey;
    public static  boolean     m_loading                      = false;
    public static  byte        m_substate_load                = 0;
    public static  byte        talkingTo;
    public static  byte        talkingAbout;
    public static  boolean     m_in_game_menu                 = false;

    private static KRes         m_logoRes               = null;
    private static long         m_logoTimeStarted       = -1;
    private static short        m_logoActive            = -1;
    private static int          m_logoBGColor           = -1;
    private static boolean      m_logoIsShown           = false;
    private static boolean      m_logoProcessDone       = false;
    private static final short  SPLASH_SCREENS[]        = {  0,  1 };
    private static final int    SPLASH_COLORS[]         = { 0x00ffffff, 0x00000000 };

    public static  boolean     ShowSplashScreens;
    public static  boolean     ActivateFrameLoading;

    public static     byte  currentFateIdx          = 0;
    public static     byte  m_globalAvgDateScore;
    public static     byte  moodModifier;
    public static     byte  trustModifier;
    public static     byte  moneyBonus;
    
    public static void SetState(byte state)
    {
    
    	KCanvas.m_actionCode = 0;
        // Re-entering the current state keeps the older previous state, so returning to it still
        // goes back further.
        if(m_state != state) /* don't register the same state twice */
            m_previous_state = m_state;
        // State 41 is never kept as a return target; returning from it lands in state 5.
        if(m_previous_state == 41)
            m_previous_state = 5;
        m_state = state; 
        
        m_loading = false;
        isSaveEnabled = false;
        switch(m_state)
        {
            // Toggle states act and then return straight to the previous state; the return stops
            // the shared tail from running twice.
            case -30:
                cheat4Activated = !cheat4Activated;
                SetState(m_previous_state);
                return;
                
            case -20:
                SimUI.m_instance.areaManualMoving = !SimUI.m_instance.areaManualMoving;
                SetState(m_previous_state);
                return;
                
            case 0:
                if(!ShowSplashScreens) ActivateFrameLoading = true;
                // Each entry into state 0 moves to the next splash screen, starting at 0, and
                // frees the last logo first.
                m_logoActive = ( m_logoActive == -1 ) ? 0 : (short) (m_logoActive + 1);
                if (m_logoRes != null ) m_logoRes = KResource.releaseRes( m_logoRes.ro_hHandle );
                // After the last splash the sound question is asked in state 1, or, with splash
                // screens off, it goes straight to state 2.
                if (m_logoActive == SPLASH_SCREENS.length )
                {    
                    if(!ShowSplashScreens) { SetState((byte)2); return; /* skip logos */ }
                    SimUI.m_instance.showSoundConfirm = true;
                    SimUI.m_instance.menuSoundConfirm = SimUI.m_instance.MakeQuestionBox(null, getWords(177).toCharArray(), null, false, (byte)(0), (byte)-1);
                        
                    SetState((byte)1);
                    return;
                }
                m_logoBGColor = SPLASH_COLORS[m_logoActive];
                // The background colour is set even when no logo is loaded, so frame loading still
                // draws.
                if (ShowSplashScreens)m_logoRes = KResource.load(SPLASH_SCREENS[m_logoActive], 1 );

                m_logoTimeStarted = System.currentTimeMillis();
                m_logoIsShown = false;
                m_logoProcessDone = false;
                if(KSound.s_enabled)
                    SoundLoad(0);
                break;
                    
            case 1:
                m_logoTimeStarted = System.currentTimeMillis();
                if(KSound.s_enabled)
                    SoundLoad(0);
                break;
                
            case 2:
                ShowSplashScreens = false;
                ActivateFrameLoading = false;
                IndicatorEnabled = true;
                if(KSound.s_enabled)
                    SoundLoad(0);
                break;               

            case 5:
                isSaveEnabled = true;
            	m_substate_load = 0;
                timeActive = globalTimeActive;
                if(!SimUI.m_instance.areaLoaded)StartLoading();
                if(KSound.s_enabled)
                    SoundLoad(32);
                break;
                     
            case 6:
                SimUI.m_instance.unloadDateScene();
                minigame = new MGCupidBoard();
                // SimUI is torn down here and left null for the minigame, which is why the shared
                // tail checks for null.
                if(SimUI.m_instance.PDAIcon != null)SimUI.m_instance.PDAIcon = KResource.releaseRes( SimUI.m_instance.PDAIcon.ro_hHandle );
                SimUI.m_instance.ReleaseRessources();
                SimUI.m_instance = null;
                timeActive = false;
                if(KSound.s_enabled)
                   SoundLoad(0);
                break;

            // Loading states return early, skipping the SimUI refresh and indicator updates until
            // loading is done.
            case 7:
            case 61:
                StartLoading();
                if(KSound.s_enabled)
                    SoundLoad(0);
                return;
                
            case 8:
            case 33:
            case 47:
                if(KSound.s_enabled)
                    SoundLoad(32);
                break;

            case 16:
                if(KSound.s_enabled)
                    SoundLoad(37);
                break;
                
            case 19:
                /* no student followed */
                if(Follower == -1)
                {
                    return;                    
                }
                timeActive = globalTimeActive;
                // The old whole values are saved before the change so the UI can show before and
                // after and so the stat event fires only on a real increase.
                SimUI.m_instance.previousStatValue = (byte)(Student_Stats[Follower][currentLocation] >> 16);
                SimUI.m_instance.previousMoodValue = (byte)(Student_Stats[Follower][4] >> 16);
                // CurrentItem picks the intensity, 0 to 2, which adds 1, 2 or 5 to the stat; it
                // must stay below 3 or both rate tables overrun.
                Student_Stats[Follower][currentLocation] += ((int)intensityRates[SimUI.m_instance.CurrentItem]<<16);
                // Stats are 16.16 fixed point: the whole value sits in the upper 16 bits, so
                // 6553600 is 100 << 16 and caps a location stat at 100.
                Student_Stats[Follower][currentLocation] = KMath.clamp(Student_Stats[Follower][currentLocation], 0, 6553600);
                // The same intensity costs mood: +5, -2 or -4 whole points, clamped to 0 and this
                // student's MaxMoodValue.
                Student_Stats[Follower][4] += (moodIntensityRates[SimUI.m_instance.CurrentItem] << 16);
                Student_Stats[Follower][4] = KMath.clamp(Student_Stats[Follower][4], 0, MaxMoodValue[Follower]<<16);
                SimUI.m_instance.currentStatValue = (byte)(Student_Stats[Follower][currentLocation] >> 16);
                SimUI.m_instance.currentMoodValue = (byte)(Student_Stats[Follower][4] >> 16);
                Goal.statChangeEvent(Follower, 4);
                String addText = SetStudentMoodState(Follower);

                if(SimUI.m_instance.currentStatValue > SimUI.m_instance.previousStatValue)Goal.statChangeEvent(Follower, currentLocation);

                // Activity ids pack three intensities per location, so location 2 with item 1
                // gives 2*3+1 = 7.
                Goal.activityEvent(Follower, (byte)((currentLocation * 3) + SimUI.m_instance.CurrentItem));
                // When the sim cannot advance another 60 the clock is pinned to the end-of-day
                // value.
                if(!UpdateSim(60)) Time = "03:00".toCharArray();
                SimUI.m_instance.showStats = true;
                setIndicatorCenter((byte)2);
                
                timeActive = false;
                if(KSound.s_enabled)
                {    
                    Game.SoundLoad(128);
                    SimUI.m_instance.playSound = true;
                }
                
                if(addText != null)
                {
                	byte talker = 0;
                    
                    // The student leaves the activity at a low mood: the hardest item drops them
                    // at mood state 1 or less, any item above 0 drops them at state 0.
                    if(SimUI.m_instance.CurrentItem == 2 && Student_MoodState[Follower] <= 1
                        || ((SimUI.m_instance.CurrentItem >= 1) && Student_MoodState[Follower] == 0)
                    )
                    {
                        SimUI.m_instance.RemoveStudentFromActivity(SimUI.m_instance.CurrentItem);
                        SimUI.m_instance.dontAddActivity = true;
                    }
                    SimUI.m_instance.showMessage(addText.toCharArray(), 3, 3, (byte)19);
                    SimUI.m_instance.fullDrawMask = 31;
                    SimUI.m_instance.RedrawStates = 31;
                    return;
                }
                SimUI.m_instance.fullDrawMask = 31;
                SimUI.m_instance.RedrawStates = 31;
                break;
                                    
            case 21:
            	setIndicatorCenter((byte)0);
            	timeActive = false;
                if(KSound.s_enabled)
                    SoundLoad(32);
                break;

            case 25:
            case 42:
                showMessage = false;
                timeActive = false;
                SimUI.initDialogLoading();
                StartLoading();
                if(KSound.s_enabled)
                    SoundLoad(32);
                break;
                
            case 26:
                SimUI.LoadFontAssets();	
                timeActive = false;                
            	StartLoading();
                if(KSound.s_enabled)
                    SoundLoad(48);
                break;    

            case 28:
                timeActive = false;
                Follower = -1;
                if(KSound.s_enabled)
                {
                    Game.SoundLoad(16);
                    Game.SoundPlay(4, false);
                }
                break;

            case 29:
                StartLoading();
                break;

            case 31:
                timeActive = false;
            	// Dates are walked from the first; with none booked the evening goes straight to
            	// state 32.
            	currentDate = 0;
            	if(nbDatesTonight == 0)
            	{
            		SetState((byte)32);
                    return;
            	}
            	if(KSound.s_enabled)
            		SoundLoad(0);
        		// State 52 is re-entered once per date; currentDate selects the entry.
        		SetState((byte)52);
            	return;

            case 32:
            	UpdateLastDates();
            	if(KSound.s_enabled)
            		SoundLoad(0);
            	break;                

            case 37:
                if(KSound.s_enabled)
                {    
                    SoundLoad(1);
                    SimUI.m_instance.playSound = true;
                }
                timeActive = false;
                break;

            case 38:
                StartLoading();
                break;

            case 43:
                timeActive = false;
                SimUI.initDialogReleaseLoading();
                StartLoading();
                if(KSound.s_enabled)
                    SoundLoad(0);
                break;

            case 44:
            	timeActive = false;
            	ignoreKey = true;
            	hangoutActivityTimeMin = HANGOUT_ACTIVITY_TIME;
            	setIndicatorCenter((byte)0);
                setIndicatorLeft((byte)0);
                setIndicatorRight((byte)0);
                if(KSound.s_enabled)
                    SoundLoad(32);
            	break;

            case 46:
                setIndicatorLeft((byte)0);
        		StartLoading();
                if(KSound.s_enabled)
                    SoundLoad(32);
                break;

            case 52:
                isCoupleDate = false;
                mgBonus = -1;
                if(nbDatesTonight == 0)
                {
                    SetState((byte)32);
                    return;
                }
                SimUI.m_instance.unloadDateScene();
                if(dateState[currentDate] >= 2)
                {
                    // dateState 2 or higher means both showed up; 4 marks a couple date. Below 2
                    // only one came: 1 means the low-byte student, otherwise the high-byte one.
                    isCoupleDate = dateState[currentDate] == 4;
                    // Each dateTonight entry packs two students: the low byte is one, the next
                    // byte is the other.
                    UpdateImpressions((byte)(dateTonight[currentDate] & 0xff), (byte)(dateTonight[currentDate] >> 8));
                    SimUI.m_instance.showStats = false;
                    SimUI.showRightStats = false;
                    if(KSound.s_enabled)
                        SoundLoad(0);
                }
                else
                {
                    int index = 0;
                    /* the student who showed up for the date */
                    byte student = (byte)(dateState[currentDate] == 1 ? dateTonight[currentDate] & 0xff : dateTonight[currentDate] >> 8);
                    SimUI.m_instance.showTrustMood(3, student);
                    // A stood-up student loses 100 mood and 20 trust (1310720 is 20 << 16), each
                    // floored at zero.
                    Student_Stats[student][4] -= 6553600;
                    Student_Stats[student][5] -= 1310720;
                    if(Student_Stats[student][4] < 0)
                        Student_Stats[student][4] = 0;
                    if(Student_Stats[student][5] < 0)
                        Student_Stats[student][5] = 0;
                    Goal.statChangeEvent(student, 4);
                    Goal.statChangeEvent(student, 5);
                    if(KSound.s_enabled)
                    {
                        SoundLoad(64);
                        SimUI.m_instance.playSound = true;
                    }
                }
                setIndicatorRight((byte)0);
                setIndicatorLeft((byte)0);
                SimUI.m_instance.RedrawStates = 29;
                SimUI.m_instance.fullDrawMask = 29;
                SimUI.initDateSceneLoading();
                StartLoading();
                break;

            case 53:
                setIndicatorRight((byte)3);
                if(KSound.s_enabled)
                    SoundLoad(0);
                break;

            case 55:
                if(KSound.s_enabled)
                    SoundLoad(0);
                SetState((byte)6);
                return;

            case 56:
            {
                UpdateImpressions((byte)(dateTonight[currentDate] & 0xff), (byte)(dateTonight[currentDate] >> 8));
                // The average date score sets trust change: score 5 gives 0, score 10 gives +10,
                // score 0 gives -10, applied to both students and capped at each one's
                // MaxTrustValue.
                trustModifier = (byte)(-10 + (m_globalAvgDateScore << 1));
                int trustDelta = trustModifier << 16;
                Student_Stats[(byte)(dateTonight[currentDate] >> 8)][5] += trustDelta;
                Student_Stats[(byte)(dateTonight[currentDate] & 0xff)][5] += trustDelta;
                Student_Stats[(byte)(dateTonight[currentDate] >> 8)][5] = KMath.clamp(Student_Stats[(byte)(dateTonight[currentDate] >> 8)][5], 0, MaxTrustValue[(byte)(dateTonight[currentDate] >> 8)] << 16);
                Student_Stats[(byte)(dateTonight[currentDate] & 0xff)][5] = KMath.clamp(Student_Stats[(byte)(dateTonight[currentDate] & 0xff)][5], 0, MaxTrustValue[(byte)(dateTonight[currentDate] & 0xff)] << 16);
                // Money earned is ten per score point and is also added to the day's starting
                // balance so the daily earnings stay consistent.
                moneyBonus = (byte)(10 * m_globalAvgDateScore);
                Money += moneyBonus;
                startOfDayOlympos += moneyBonus;
                moodModifier = 0;
                // mgBonus 6 leaves mood unchanged; otherwise the mood change is -5 + 2*score,
                // capped at 100.
                if(mgBonus != 6)
                {
                    moodModifier = (byte)(-5 + (m_globalAvgDateScore << 1));
                    int moodDelta = moodModifier << 16;
                    Student_Stats[(byte)(dateTonight[currentDate] >> 8)][4] += moodDelta;
                    Student_Stats[(byte)(dateTonight[currentDate] & 0xff)][4] += moodDelta;
                    Student_Stats[(byte)(dateTonight[currentDate] >> 8)][4] = KMath.clamp(Student_Stats[(byte)(dateTonight[currentDate] >> 8)][4], 0, 6553600);
                    Student_Stats[(byte)(dateTonight[currentDate] & 0xff)][4] = KMath.clamp(Student_Stats[(byte)(dateTonight[currentDate] & 0xff)][4], 0, 6553600);
                    Goal.statChangeEvent(dateTonight[currentDate] & 0xff, 4);
                    Goal.statChangeEvent(dateTonight[currentDate] >> 8, 4);
                }
                /* a bad date with a crush ends the crush */
                if(m_globalAvgDateScore < 4
                    && (Student_CrushIdx[(byte)(dateTonight[currentDate] >> 8)] == (byte)(dateTonight[currentDate] & 0xff)
                    || Student_CrushIdx[(byte)(dateTonight[currentDate] & 0xff)] == (byte)(dateTonight[currentDate] >> 8)))
                {
                    char[] message;
                    int other;
                    if(Student_CrushIdx[(byte)(dateTonight[currentDate] >> 8)] == (byte)(dateTonight[currentDate] & 0xff))
                    {
                        Student_CrushIdx[(byte)(dateTonight[currentDate] >> 8)] = -1;
                        Student_Stats[(byte)(dateTonight[currentDate] >> 8)][4] = 0;
                        Goal.statChangeEvent(dateTonight[currentDate] >> 8, 4);
                        // The message text is chosen by the heartbroken student's sex and then
                        // filled in with both names in two passes.
                        message = SimUI.processText(getWords(Student_IsMale((byte)(dateTonight[currentDate] >> 8)) ? 2342 : 2318).toCharArray(), (byte)(dateTonight[currentDate] >> 8)).toCharArray();
                        other = dateTonight[currentDate] & 0xff;
                    }
                    else
                    {
                        Student_CrushIdx[(byte)(dateTonight[currentDate] & 0xff)] = -1;
                        Student_Stats[(byte)(dateTonight[currentDate] & 0xff)][4] = 0;
                        Goal.statChangeEvent(dateTonight[currentDate] & 0xff, 4);
                        message = SimUI.processText(getWords(Student_IsMale((byte)(dateTonight[currentDate] & 0xff)) ? 2342 : 2318).toCharArray(), (byte)(dateTonight[currentDate] & 0xff)).toCharArray();
                        other = dateTonight[currentDate] >> 8;
                    }
                    String text = SimUI.processText(message, (byte)other);
                    SimUI.m_instance.showMessage(text.toCharArray(), 3, 3, (byte)-1);
                }
                Goal.dateEvent((byte)(dateTonight[currentDate] >> 8), (byte)(dateTonight[currentDate] & 0xff), m_globalAvgDateScore);
                setIndicatorRight((byte)0);
                setIndicatorLeft((byte)0);
                SimUI.initDateSceneLoading();
                StartLoading();
                // Score 9 or more plays sound 1, 5 to 8 plays 2, lower plays 4.
                if(KSound.s_enabled)
                    SoundLoad(m_globalAvgDateScore >= 9 ? 1 : m_globalAvgDateScore >= 5 ? 2 : 4);
                break;
            }

            case 110:
        		// currentFateIdx steps through couples and must start below 4; each step shows one
        		// couple's dialog, then stops once it reaches 4.
        		if(++currentFateIdx < 4)
        		{
        			/* sets what message to show */
        			talkingAbout = currentFateIdx;
        			talkingTo   = Student_CoupleIdx[currentFateIdx];
            		showDialog((byte)5, (byte)42, (byte)110);
        		}
        		if(KSound.s_enabled)
            		Game.SoundLoad(0);
                break;

            default:
                break;
        }

        // The UI follows each game state once it has been set, when it exists.
        if(SimUI.m_instance != null)
            SimUI.m_instance.SetState();    

        // A pending message sets all three indicators, overriding the ones set by the state above.
        if( showMessage )
        {
            setIndicatorLeft( (byte)0 );
            setIndicatorCenter( (byte)2 );
            setIndicatorRight( (byte)3 );
        }

        if( m_in_game_menu )
        {
            // Inside the in-game menu the time setting is kept so closing the menu can restore it.
            previousTimeActive = timeActive;
        }
    }
}
