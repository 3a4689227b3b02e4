/*
 * Holds the whole game's state in static fields and drives it through a byte-numbered state
 * machine. SetState enters a state and does its one-time setup, Move advances the current state
 * once per frame, and Frame draws it, handing most work to SimUI or the minigame. Loading is
 * spread over frames: StartLoading raises m_loading, then Move calls MoveLoading each frame, which
 * steps m_substate_load through per-state work until EndLoading clears it. Story flow comes from
 * phases in a sim file: goToPhase takes a phase's command bytes and exit condition, and
 * executeCommands runs them and moves on when the condition holds. Student stats are 16.16 fixed
 * point, tonight's dates are packed shorts with a parallel state array, and Save and load write
 * and read all of it in one fixed order.
 */
package core;

import animation.Animation;

import dialog2.MMDiaElmt;
import dialog2.MMSceneState;
import kernel.KFileBuffer;
import kernel.KFont;
import kernel.KGraphics;
import kernel.KMath;
import kernel.KRes;
import kernel.KResource;
import kernel.KUtils;

import minigame.MGCupidBoard;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import kernel.KCanvas;
import kernel.KSound;
import javax.microedition.lcdui.Display;

public final class Game
{
	/**
	 * Returns a constant false.
	 */
	public static boolean isTelefonicaActive()
	{
	    return false;
	}
	/**
	 * Returns a constant false, so each credits-screen guard of the form isOrangeActive() &&
	 * isStaticGMG() && m_state == 111 in Move is false, and scrolling and confirm stay enabled in
	 * state 111.
	 */
	public static boolean isOrangeActive()
    {
	    return false;
	}
	
	//  Save / debug flags                                                 //
	public static boolean	isSaveEnabled;
	// UI strings constants
	static final char[] STR_LOADING = "Loading...".toCharArray();
	/**
	 * Built once when the class loads, from the MIDlet-Version application property. If the
	 * property is missing, StringBuffer.append writes the text null in its place. Its pixel size
	 * is measured in init step 9, after the font has been set up.
	 */
	public static final char[] version = new StringBuffer().append("VER. ").append(KUtils.s_midletApp.getAppProperty("MIDlet-Version")).toString().toCharArray();
	public static int versionTxtWidth;
	public static int versionTxtHeight;
	/**
	 * Debug switches read in Move. When one is set, key code 1024 either spawns random students or
	 * advances the clock by 60 minutes.
	 */
	public static boolean cheatEnableActivityRandom		= false;
	public static boolean cheatEnableTimeSkipping		= false;

	/**
	 * How far the player has got in CHEAT_CODE_1. Any key that does not match the next code resets
	 * it to 0.
	 */
	public static byte cheatIdx1						= 0;
	/**
	 * The state recorded when a key sequence completes, so that the back key in state -2 or -3 can
	 * return straight to it.
	 */
	public static byte cheat1State						= 0;
	/**
	 * Time left before partial sequences are dropped. Each matching key sets it to 500, and it
	 * only counts down in Move while on the main menu with a key pressed.
	 */
	public static int cheatIdxTimer						= 0;
	/**
	 * Action codes compared with KCanvas.m_actionCode, one per key press. Completing the sequence
	 * opens state -2.
	 */
	public static final int CHEAT_CODE_1[]				= {2,5,2,2,5};

	public static byte cheatIdx3						= 0;
	/**
	 * Completing this sequence enters state -20, which toggles manual area movement and then
	 * returns to the previous state.
	 */
	public static final int CHEAT_CODE_3[]				= {2,5, 5,2,2,5};

	public static byte cheatIdx4						= 0;
	/**
	 * Flipped each time state -30 is entered, which happens after CHEAT_CODE_4 is completed.
	 */
	public static boolean cheat4Activated				= false;
	public static int cheat4Angle;
	public static int cheat4AngleStep						= 2;
	/**
	 * Completing it toggles cheat4Activated through state -30. Its first five codes are the same
	 * as CHEAT_CODE_3, so only the sixth key decides which of the two completes.
	 */
	public static final int CHEAT_CODE_4[]				= {2,5, 5,2,2,2};
	
	public static byte cheatIdx5						= 0;
	/**
	 * Checked only while in state 2. Completing it enters state -40, where Move just forwards each
	 * frame to SimUI.
	 */
	public static final int CHEAT_CODE_5[]				= {2,5, 5,5,5,2};
	
	
	// attributes
	/** instance of the Game singleton (must only be created once) */
	// singleton instance
	//Static instance of Game.
	public static Game m_instance = null;
		
	public static final char[] STR_INTEROGATION			= {'?'};
	public static final char[] STR_ZERO					= {'O'};
	
	// Simulation specific data
	//Number of unlocked character.
	/** Number of students made active so far.*/
	public static int nUnlockedStudent					= 0;
	// simulation data
	//true if the desire tab is unlocked, false otherwise.
	public static boolean DesiresUnlocked;
	//true if the love status is unlocked, false otherwise.
	public static boolean LoveStatusUnlocked;
	//true if the desire indicator is enabled, false otherwise.
	public static boolean IndicatorEnabled;
	/**
	 * When true, CheckForCompleteGoals scans the goal list for finished goals, and it clears the
	 * flag once the scan finds none. While it is true, Move does not switch to the end-of-day
	 * state even after the clock has stopped.
	 */
	public static boolean potentialGoalsFinished		= false;
	
	
	/**
	 * Stat points per game hour, indexed by activity intensity 0 to 2 (a schedule entry mod 3, or
	 * the chosen item in state 19). UpdateStudentsStats adds (rate << 16) * minutes / 60.
	 * Intensity 2 for 30 minutes adds 5 * 65536 * 30 / 60 = 163840, which is two and a half
	 * points.
	 */
	public static final int intensityRates[]			= {1,2,5};
	/**
	 * Mood change per game hour, using the same intensity index. Only the lowest intensity raises
	 * mood.
	 */
	public static final int moodIntensityRates[]		= {5,-2,-4};
	/**
	 * Fixed-point amount each untrained skill loses per game minute. UpdateStudentsStats uses
	 * index 2 for the student's strength stat, index 0 for the flaw stat and index 1 otherwise. An
	 * hour costs the strength stat 182 * 60 = 10920 (about a sixth of a point) and the flaw stat
	 * 364 * 60 = 21840 (a third of a point).
	 */
	public static final short statDecayValues[]			= {364, 273 ,182};
	
	/**
	 * Time left in state 44. Move subtracts each frame's elapsed time and goes on to state 19 once
	 * the value drops below 0.
	 */
	public static int hangoutActivityTimeMin;
	/**
	 * Starting value copied into hangoutActivityTimeMin each time state 44 is entered.
	 */
	public static int HANGOUT_ACTIVITY_TIME			= 4000;


	/**
	 * Filled in init step 10 with values from 0 to 2.
	 */
	public static byte NanogamePattern[] = new byte[12];

	//Dialog scene currently loaded.
	public static MMSceneState m_scene;

	public static final int PDA_STATS_EQUIP_STR_INDEX[]		= {1224,1211};
	/**
	 * getItemBonus reads this in groups. Each student owns 10 entries, split into two items of 5;
	 * an item's third entry is the stat it helps and its fourth is its value, doubled into the
	 * bonus. For student 1's second item the base is 1 * 10 + 5 = 15, so the stat is at entry 17
	 * and the value at entry 18.
	 */
	public static final int STORE_ITEMS_INDEX[]				= {6278, 6270, 2, 4, 300, 6310, 6304, 0, 2, 150, 6336, 6330, 3, 2, 150, 6366, 6355, 1, 4, 300, 6394, 6386, 3, 2, 150, 6419, 6413, 0, 4, 300, 6448, 6440, 1, 2, 150, 6474, 6468, 3, 4, 300, 6500, 6492, 2, 4, 300, 6533, 6525, 0, 2, 150, 6556, 6551, 1, 4, 300, 6580, 6574, 3, 2, 150, 6604, 6596, 2, 4, 300, 6636, 6626, 3, 2, 150, 6664, 6656, 2, 2, 150, 6690, 6684, 0, 4, 300}; 
	
	/**
	 * StartOfGame sets it to true. The first Student_ObtainItem call clears it and shows a
	 * one-time message. It is saved and loaded with the game.
	 */
	public static boolean FirstItemBought;

	/**
	 * In this table and the index tables below it, each entry is a string index passed to
	 * getWords.
	 */
	public static final int STR_ACTIVITY_NAMES_IDX[]										= new int[] { 2703,2707,2711,2715,2719,2723,2727,2731,2735,2742,2748,2752};
	                                                                                                                             
	public static final int STR_RANK_NAMES_IDX[] 											= new int[] { 2599,2603,2607,2611,2615,2619,2623,2627,2631};
	public static final int STR_ACTIVITY_INTENSITY_NAMES_IDX[] 								= new int[] { 831,835,839};
	public static final int STR_STAT_NAMES_IDX[] 											= new int[] { 2679,2683,2687,2691,2699,2695};

	//Mood maximum value for each character.
	public static byte MaxMoodValue[];
	//Trust maximum value for each character.
	public static byte MaxTrustValue[];

	//Array containing character name Id. 
	public static int Student_Names[] = { 2641,2645,2665,2649,2653,2669,2657,2661 };
	// known students and their most basic stats (max 8, some very likely will be inactive)
	/** Whether each student is active.*/
	public static  boolean Student_IsActive[];
	/** Statistics of each student (16.16 fixed point).*/
	public static  int Student_Stats[][];

	/**
	 * Integer part of each stat, captured at the start of each day in startDayInit. It is kept for
	 * the end-of-day comparison and saved with the game.
	 */
	public static byte Student_StartOfDayStats[][];
	/**
	 * Index of the stat that decays slowest in UpdateStudentsStats. It is read from the sim file
	 * together with Student_FlawStatIdx, which marks the stat that decays fastest.
	 */
	public static byte Student_StrengthStatIdx[];
	public static byte Student_FlawStatIdx[] ;

	/** Desires in terms of statistics*/
	public static byte Student_Desires[][];
	/**
	 * Mood band from 0 to 4, recomputed from stat 4 by SetStudentMoodState. That method compares
	 * the new band with this stored one to decide whether to strip activities and return a
	 * message.
	 */
	public static byte Student_MoodState[];

	/**
	 * Each entry is either -1 for an empty slot, or location*3 + intensity, as decoded by
	 * Student_GetLocation and Student_GetActivityIntensity.
	 */
	// [étudiant][créneau horaire]
	public static byte Student_Schedule[][] ;
	/** States of characters*/
	public static byte Student_State[] ;
	/**
	 * For each student and partner slot, the number of evenings since their last date.
	 * UpdateImpressions sets it to 0, UpdateLastDates raises every non-negative entry each night,
	 * and -1 means no date yet. Females index a partner as male id - 4; males index by the
	 * female's id.
	 */
	public static byte Student_LastDates[][] ;
	/**
	 * Four date impressions per partner, one per skill stat. UpdateImpressions stores them at
	 * partner slot * 4 + stat, using the same partner indexing as Student_LastDates.
	 */
	public static byte Student_LastImpressions[][] ;
		
	//Number of day left for each active student's crush.
	public static byte Student_CrushDaysLeft[] ;
	//  Active dialog / sim globals                                        //
	//Index of each student crush.
	public static byte Student_CrushIdx[] ;
	
	/**
	 * How many days a couple has lasted: 0 when Student_CreateCouple forms it, -1 when there is no
	 * couple. startDayInit raises both partners only while visiting students 0 to 3, so each
	 * couple gains exactly one day per morning.
	 */
	public static byte Student_CoupleNumDays[];
	//Index of the couple each student is involved into.
	public static byte Student_CoupleIdx[];

	// bits bas : objets possédés ; décalés de 2 : objets équipés
	public static byte Student_Items[];

	/**
	 * A value of 1 makes HangoutWith refuse the student. Script command 30 sets it for one student
	 * or for all, and LoadDialogScene passes it to the dialog as variable 20.
	 */
	public static byte Student_WillNotHangOut[];
	
	
	/**
	 * Five area names, indexed by location and filled in init step 9.
	 */
	public static char AreaNames[][];
	/**
	 * -1 when no area is locked. Script command 40 sets it and command 41 clears it; the value 6
	 * also hides the left soft key.
	 */
	public static byte AreaLocked											=	-1;
	// Day specific data
	//true if PDA feature is unlocked, false otherwise.
	public static boolean PDAEnabled;
	
	/**
	 * Set to 09:00 in init step 9. StartOfGame and each new day copy it back into Time.
	 */
	public static String StartTimeStr=null;
	//Time in characters, allows a quick access to the currrent time
	public static char Time[]=new char[6];
	/**
	 * StartOfGame sets it to -1, so the first startDayInit raises it to day 0.
	 */
	public static short  Day;
	
	/**
	 * Wall-clock time of the last game minute. UpdateSim() adds one minute once at least 1000 ms
	 * have passed, so a three-second stall still adds only one minute.
	 */
	public static long LastUpdateTime;
	/**
	 * True while the clock is in the last slot, 5. It is recomputed when the hour changes and
	 * after a load.
	 */
	public static boolean LastHour;
	// Sim-time and score state.
	//true if game time has been activated, false otherwise.    
	public static boolean timeActive;
	//true if the time feature is unlocked, false otherwise.    
	public static boolean globalTimeActive;
	/**
	 * Copy of timeActive taken when the in-game menu opens. It is restored when a message closes
	 * without a next state, or when an activated item is dismissed.
	 */
	public static boolean previousTimeActive;
	/**
	 * Time slot from 0 to 5, one per game hour from the start of the day. UpdateSim advances it at
	 * each hour wrap and ends the day when it would reach 6.
	 */
	public static int currentTimeSlot;
	/**
	 * Set when the clock passes the last slot. From then on UpdateSim(int) returns false until
	 * startDayInit clears the flag.
	 */
	public static boolean EndOfDay;
	public static boolean globalSaveEnabled;
	
	/**
	 * Raised by 10 times the date score in state 56.
	 */
	public static short Money;
	
	//Customer love points.    
	public static short lovePoints;
	/**
	 * Holds lovePoints at the start of the day. The summary in state 32 rewrites it to the day's
	 * gain, which is lovePoints minus that start value.
	 */
	public static short startOfDayLp;
	/**
	 * Reset each morning and raised by each date's money bonus, so it ends up holding the day's
	 * money earnings.
	 */
	public static short startOfDayOlympos;
	//Promotion next target.
	public static short nextPromotion;
	/**
	 * Money and love points given by the last goal rewarded in CheckForCompleteGoals. They are
	 * kept for display and written to the save file.
	 */
	public static short lastRewardOlympos;
	public static short lastRewardLP;

	// current location, id of follower if any
	//Place the customer is currently at.
	public static byte currentLocation;
	/* Flags */
	public static byte Follower;

	/* Student currently followed */
	/* Couple date Data */
	//  Dates management  //
	//Number of date booked for curent day
	public static byte nbDatesTonight;
	//Dates booked for the current day.
	/** Dates of tonight, each packed as (male student << 8) | female student.*/
	public static short dateTonight[];
	//State of each date booked for the current day.
	public static byte dateState[];

	/**
	 * Index into tonight's dates of the date being played in states 52 to 63.
	 */
	public static byte currentDate;
	/**
	 * Set to true in state 52 when the current date has state 4, the couple date created by
	 * SetupCouplesOnDailyDate.
	 */
	public static boolean isCoupleDate;

	/**
	 * Reset to -1 before each date. UpdateImpressions reads it only in state 56: values 0 to 3 add
	 * 2 points to that stat, 4 adds 1 point to each stat, 5 takes up to 8 points off the total,
	 * and 7 adds up to 16. State 56 also skips the mood change when it is 6.
	 */
	public static byte mgBonus;
	/* current minigame played */
	// Active minigame.
	public static MGCupidBoard minigame = null;

	// game state
	// Top-level state machine.
	//Current game states. 
	public static byte m_state = -1;
	/**
	 * SetState sets it to the state being left, unless the same state is re-entered, and records
	 * 41 as 5. The toggle states -20 and -30 restore it after returning.
	 */
	public static byte m_previous_state = -1;
	// Active message-box flag.
	public static boolean showMessage = false;
	public static boolean showMessageFromIGM = false;
	/**
	 * Set when the in-game menu opens, to whether a message box or state 30 was showing at that
	 * moment.
	 */
	public static boolean showMessageWasOn = false;

	/**
	 * A key the script insists on, set by command 54. While it is non-zero, Move drops every other
	 * key except 97 and keeps the soft keys locked, until this key arrives.
	 */
	public static int forceKey	= 0;

	//true if beat intros are disabled, false otherwise.
	public static boolean isBeatIntroDisabled = false;

	/**
	 * Dialogs still due in the current scene; script command 53 sets it and command 7 lowers it.
	 * While it is above 0, ScenePostEvent reports an event and EndScene goes to state -1 instead
	 * of leaving the dialog.
	 */
	public static byte nDialogLeftInScene = 0;

	// key codes a script can inject, by script key index
	public static int scriptKeyMapping[] = {2, 5, 1, 6, 8, -6, -7};

	// simulation file
	// simulation file loaded in memory at
	public static KFileBuffer simFile;
	// once
	// offset to
	public static short simFileStudentOffset;
	/**
	 * Offset of the goal section, read from the start of the sim file right after the student
	 * offset.
	 */
	public static short simFileGoalOffset;
    // SCRIPT INTERPRETEUR SPECIFIC ATTRIBUTES
    public static KRes commands;
	/**
	 * Number of phases in the sim file. Once the last phase is reached, executeCommands stops
	 * advancing.
	 */
	public static byte nPhases;

	
	/**
	 * File offset of each phase, read in init step 3 and used by goToPhase and load.
	 */
	public static short phaseFileOffsets[] = null;
	// access
	// student
	// data
	// progression variables
	public static byte currentPhase;


	/**
	 * Set by script command 39 for the ending. It forces the left soft key to 0 and makes a type 3
	 * exit condition step through EndPhases.
	 */
	public static boolean TheEnd = false;
	/**
	 * Six phase numbers played in order during the ending, built by command 39.
	 */
	public static byte EndPhases[];
	/**
	 * Index into EndPhases of the ending phase now running.
	 */
	public static byte currentEndPhase;

    /**
     * Text set by script command 12 and cleared by command 13.
     */
    public static char[]   lockedInMsg = null;

	/**
	 * Set by script command 28.
	 */
	public static boolean endHangOutEnabled;
	/**
	 * When non-zero, Student_MakeCrush gives each crush a 5-day limit instead of no limit.
	 */
	public static byte crushTimeLimitsActive;
	
	/**
	 * While set, Move wipes the action and key codes every frame. State 44 and script command 37
	 * set it; the end of state 44 and command 38 clear it.
	 */
	public static boolean   ignoreKey;
	/**
	 * Set by script command 35 so that Frame skips exactly one draw.
	 */
	public static boolean   silentKey;

	// Settings bitfield.
	// SETTING bits
	//Bitfield of game settings.
	public static byte  settings[] = null;

	// WAITGOAL RELATED VARIABLES
	public static byte	   conditionType;
	/**
	 * Parameters of the current phase's exit condition, as read by goToPhase. What they mean
	 * depends on conditionType.
	 */
	public static short    conditionParam1;
	public static short	   conditionParam2;
	// Script timers.
	public static short	   scriptGlobalTimer;
	/**
	 * Time before script commands run again. Unlike scriptGlobalTimer, which freezes all of Move,
	 * this only holds back executeCommands, and Move runs the commands in the frame where it
	 * expires.
	 */
	public static short    scriptLocalTimer;
	
	public static KRes m_gmgImage;
	public static boolean m_gmgEnabled = false;
	/**
	 * Set from the Midlet-More-Games property by checkGetMoreStatus.
	 */
	public static String  m_gmgRequestUrl;

	// loading mechanism
	// Loading animation state.
	public static long m_loading_elapsed_time = 0L;
	// GFX RELATED VARIALBES
	public static boolean m_loading = false;
	/**
	 * Step counter shared by init, startDayInit and MoveLoading. StartLoading and EndLoading reset
	 * it to 0.
	 */
	public static byte m_substate_load = 0;
	/**
	 * Step counter for leaving the minigame in MoveLoading state 7. It is reset to 0 on the last
	 * step.
	 */
	public static byte m_minigameEnd_loadStep = 0;
	public static byte m_unloadDialog_loadStep = 0;
	public static byte m_loadDialog_loadStep = 0;
	public static byte m_loadDateScene_step = 0;

	public static byte FONT_SMALL_BLACK = 0;
	public static byte MAX_FONTS = 1;
	/**
	 * One slot per font, sized by MAX_FONTS. Init step 7 loads the small black font only if its
	 * slot is empty.
	 */
	public static KRes s_fonts[] = new KRes[Game.MAX_FONTS];
	/**
	 * Compressed string resource loaded in init step 8 and decoded by getWords.
	 */
	public static KRes s_rawCompressedStrings;

	// Dialog participants.
	//Dialogs related variables.
	public static byte talkingTo;
	/**
	 * The student being discussed in a dialog, paired with talkingTo. Dialog setup and the date
	 * and crush handlers use both to index the student arrays.
	 */
	public static byte talkingAbout;
	/**
	 * Dialog type passed to LoadDialogScene. ScenePostEvent and checkDialogEventVariables branch
	 * on it.
	 */
	public static byte dialogType;
	/**
	 * dialogState is the state entered when the dialog launches; dialogNextState is the state
	 * QuitDialog returns to.
	 */
	public static byte dialogState;
	public static byte dialogNextState;

	public static boolean m_in_game_menu = false;
	/**
	 * The action code held back while the in-game menu is open, since Move zeroes m_actionCode
	 * before calling moveInGameMenu.
	 */
	public static int actionCodePrevious;
	
	private static String getGMGText() {
		return null;
		}
	
	/**
	 * True only when the URL is non-null and equals static or is empty, so a missing property
	 * gives false.
	 */
	public static boolean isStaticGMG() {
		if (m_gmgRequestUrl != null && ( m_gmgRequestUrl.equals("static") || m_gmgRequestUrl.equals("")))
			return true;
		else
			return false;
	}
	/**
	 * Reads the Midlet-More-Games property into m_gmgRequestUrl as a side effect and reports
	 * whether it exists. Init stores the result in m_gmgEnabled.
	 */
	private static boolean checkGetMoreStatus() {
		if ((m_gmgRequestUrl = KUtils.s_midletApp.getAppProperty("Midlet-More-Games")) != null) {
			return true;

		}
		return false;
	}
    /**
     * Copies the font and shadow settings into the static text state of KGraphics. Init step 8
     * calls it with the small black font and no shadow.
     */
    private static void initTextRendering(KFont s_fontFG, KFont s_fontBG, boolean s_shadow, int s_shadowOffsetX, int s_shadowOffsetY)
    {
        KGraphics.s_fontFG = s_fontFG;
        KGraphics.s_fontBG = s_fontBG;
        KGraphics.s_shadow = s_shadow;
        KGraphics.s_shadowOffsetX = s_shadowOffsetX;
        KGraphics.s_shadowOffsetY = s_shadowOffsetY;
    }
	/**
	 * Writes five score slots. Each slot takes 2 points as character 1, a single leftover point as
	 * character 2, and an empty slot as character 3, unless noTrailing stops at the first empty
	 * slot. Score 7 gives 1, 1, 1, 2, 3; score 3 with noTrailing gives only 1, 2. Points beyond 10
	 * are not shown.
	 */
	public static StringBuffer appendSpecialScoreCharacter(StringBuffer buffer, int score, boolean noTrailing)
	{
		for(int slot=0; slot<5; slot++)
		{
			if(score>=2)
			{
				buffer.append((char)1);
				score-=2;
			}
			else if(score>=1)
			{
				buffer.append((char)2);
				score--;
			}
			else
			{
				if(noTrailing) return buffer;
				buffer.append((char)3);
			}
		}
		
		return buffer;
	}
	
	/**
	 * Moves the shared compressed-string buffer to position i + 1 and decodes one string from
	 * there. Each call therefore changes the buffer's read position.
	 */
	public static String getWords(int i)
	{
	    ((KFileBuffer)s_rawCompressedStrings.ro_ref).Seek(i+1);
		
		return KUtils.readCompressedString((KFileBuffer)s_rawCompressedStrings.ro_ref, null).toString();
	}
	
	/**
	 * Returns entries of dialogChoices, so these work only while that array is set; UnloadGame
	 * sets it to null.
	 */
	public static MMDiaElmt GetDialogPreviousChoice() { return dialogChoices[dialogPreviousChoice]; }
	public static MMDiaElmt GetDialogChoice()         { return dialogChoices[dialogCurrentChoice];  }
	
	public Game()
	{
		// Registers the new object as m_instance; all the game state itself lives in static
		// fields.
		m_instance = this;
	}
	
	private static void UnloadGame()
    {
		// Tears down a running game for RestartGame. It sets the state to -1 directly, without
		// SetState, then frees the SimUI resources, the dialog scene, the minigame, the sim file,
		// the phase commands and the logo, and clears the PDA and ending flags.
		m_state = -1;
		m_in_game_menu = false;

		SimUI.m_instance.ReleaseRessources();
		SimUI.m_instance.UnloadSimUI();

		if(m_scene!=null) sceneCleanUp();
		
		if(minigame!=null)	minigame = minigame.release();
		
		if(simFile!=null)
			simFile = null;
		

		dialogChoices = null;

		// Each field is set to whatever KResource.releaseRes returns.
		commands			=	commands		!=	null	?	KResource.releaseRes(commands.ro_hHandle):null;
		m_logoRes					=	m_logoRes	!=	null	?	KResource.releaseRes(m_logoRes.ro_hHandle):null;
			
		PDAEnabled	= false;
		TheEnd		= false;
	}
	
	
	public static void Init()
	{
		// First entry point. It resets resource handling and the time flags, turns on splash
		// screens, checks for the more-games link, and enters state 0, whose Move handler then
		// runs init one step at a time.
		KResource.init();
        timeActive      =   false;
        LastHour        =   false;
		
		ShowSplashScreens				= true;
		ActivateFrameLoading			= false;
		
        m_gmgEnabled					= checkGetMoreStatus();

		SetState((byte)0);
	}

	// Loads the game data one step per call; returns true once every step is done.
	private static boolean init()
	{
		// Runs one loading step per call, from Move while the first splash logo is shown. Every
		// step except the last bumps m_substate_load and returns false. Later steps depend on
		// earlier ones: the sim file header (steps 2 and 3) comes before ReadSimParams (4) and the
		// goals (6), and the strings (8) come before any text is looked up (9).
		switch (m_substate_load)
		{
			case 0:
				Animation.setDefaultAutoManageHeapSetting(true);
				globalSaveEnabled	= true;
				// 19 character slots size beatIndex, topicsUsed and trashTopicsUsed.
				nBeatCharacs		= 19;
				beatIndex			= new byte[nBeatCharacs];
				break;
			case 1:
				topicsUsed		= new byte[nBeatCharacs];
				trashTopicsUsed	= new byte[nBeatCharacs];
				for(int i=0; i<nBeatCharacs; i++)
				{
					// -1 marks a character whose dialog has not started a topic yet.
					// LoadDialogScene then uses topic -1 and sets the slot to 0.
					topicsUsed[i] = -1;
				}
				break;
			case 2:
			{
				// The sim file starts with two shorts: the offset of the student section and the
				// offset of the goal section.
				loadSimFile();
				simFileStudentOffset	= simFile.readShort();
				simFileGoalOffset		= simFile.readShort();
				break;
			}
			case 3:
				// The phase table comes next: a count byte followed by one short offset per phase.
				nPhases = simFile.readByte();
				phaseFileOffsets = new short[nPhases];
				for(int i=0; i<nPhases; i++)
				{
					phaseFileOffsets[i] = simFile.readShort();
				}
				break;
			case 4:
				ReadSimParams();
				break;
			case 5:
				// Scene id for each talkingTo value. Slot 8 is not set here and stays 0.
				characToScene[0]	= 5125;
				characToScene[1]	= 11270;
				characToScene[3]	= 10245;
				characToScene[4]	= 8196;
				characToScene[6]	= 4099;
				characToScene[7]	= 13314;
				characToScene[9]	= 6146;
				characToScene[10]	= 12290;
				characToScene[2]	= 14341;
				characToScene[5]	= 7172;
				break;
			case 6:
				// The goal section is read last, and then the file is dropped. goToPhase and load
				// read it again through loadSimFile when they need it.
				simFile.Seek(simFileGoalOffset);
				Goal.init(simFile);
				releaseSimFile();
				break;
			case 7:
				if(s_fonts[FONT_SMALL_BLACK] == null)
				{
					s_fonts[FONT_SMALL_BLACK] = KResource.load("00.fpak", 3);
				}
				fontBlackSmall = (KFont)s_fonts[FONT_SMALL_BLACK].ro_ref;
				break;
			case 8:
				// Must come before step 9, which decodes its names through getWords.
				s_rawCompressedStrings = KResource.load((short)2048, 11);
				initTextRendering(fontBlackSmall, null, false, 0, 0);
				break;
			case 9:
				AreaNames		= new char[5][];
				AreaNames[4]	= getWords(2146).toCharArray();
				AreaNames[1]	= getWords(2150).toCharArray();
				AreaNames[3]	= getWords(2158).toCharArray();
				AreaNames[2]	= getWords(2162).toCharArray();
				AreaNames[0]	= getWords(2154).toCharArray();
				StartTimeStr	= new String("09:00");
				Time			= StartTimeStr.toCharArray();
				versionTxtWidth		= SimUI.TextWidth(version, 0, version.length);
				versionTxtHeight	= SimUI.TextHeight(version, 0, version.length, true);
				// Only slots 1, 2, 3 and 6 get text; the other slots stay null.
				indicators_texts	= new char[8][];
				indicators_texts[0]	= null;
				indicators_texts[1]	= getWords(2439).toCharArray();
				indicators_texts[2]	= getWords(2443).toCharArray();
				indicators_texts[3]	= getWords(2467).toCharArray();
				indicators_texts[4]	= null;
				indicators_texts[5]	= null;
				indicators_texts[6]	= getWords(2450).toCharArray();
				indicators_texts[7]	= null;
				break;
			case 10:
				// random pattern values in 0..2
				for(int i=0; i<NanogamePattern.length; i++)
				{
					// The modulus keeps the sign of a negative random value, giving -2 to 2, so
					// the next line folds negative values into 0 to 2.
					NanogamePattern[i] = (byte)(KMath.getRandom() % 3);
					NanogamePattern[i] = NanogamePattern[i] < 0 ? (byte)-NanogamePattern[i] : NanogamePattern[i];
				}
				// Resets the shared step counter for the next loader before reporting that loading
				// is complete.
				m_substate_load = 0;
				InitFrameLoading();
				return true;
			default:
				break;
		}
		m_substate_load++;
		return false;
	}

	/**
	 * Logo resource shown in state 0. It is released on each entry to state 0 and by UnloadGame.
	 */
	private static KRes m_logoRes             	=   null;
	/**
	 * Time the current splash or the sound prompt began. Move waits 3000 ms from this time.
	 */
	private static long m_logoTimeStarted     	=   -1;
	/**
	 * Index of the splash being shown. It is -1 before the first splash, rises on each entry to
	 * state 0, and equals SPLASH_SCREENS.length when the splashes are done.
	 */
	private static short m_logoActive         	=   -1;
	private static int m_logoBGColor          	=   -1;
	
	/**
	 * Frame sets it once the splash has been drawn. Move starts the loading work only after that,
	 * so the logo stays on screen while the work runs.
	 */
	private static boolean m_logoIsShown      	= false;
	/**
	 * Set when the loading work tied to the current splash (init, or SimUI setup) has finished.
	 * Move advances to the next splash only after that.
	 */
	private static boolean m_logoProcessDone  	= false;
	
	/**
	 * Resource ids of the splash images, paired by index with the background colors below.
	 */
	private final static short SPLASH_SCREENS[]  	= { 0,	1	};
	private final static int   SPLASH_COLORS[]   	= {	0x00FFFFFF,
														0x00000000
													  };




	/**
	 * Starts true. When false, state 0 loads without drawing logos; entering state 2 sets it to
	 * false, so later restarts skip the logos.
	 */
	public static boolean ShowSplashScreens;
	/**
	 * Forces the loading screen in Frame. It is set in state 0 when splashes are off and cleared
	 * on entering state 2.
	 */
	public static boolean ActivateFrameLoading;
	/**
	 * Flipped on every loading step and, when the loading screen is forced, on every drawn frame,
	 * which makes the loading square blink.
	 */
	public static boolean LoadingPulse;

	

    /**
     * Each soft key has three values: the one shown, the one last requested (_expected), and a
     * backup (_bck). The backup is taken outside message boxes, menus and state 30, and Move
     * restores it when a message closes.
     */
    public static byte m_indicator_center	= 0;
    public static byte m_indicator_right	= 0;
    public static byte m_indicator_left		= 0;

    public static byte m_indicator_left_expected	= 0;
    public static byte m_indicator_right_expected	= 0;
    public static byte m_indicator_center_expected	= 0;

    // Soft-key indicator backups, restored when a message box closes.
    public static byte m_indicator_center_bck		= 0;
    public static byte m_indicator_right_bck		= 0;
    public static byte m_indicator_left_bck			= 0;
    /**
     * While true, the setIndicator methods do nothing. Move clears it each frame and sets it again
     * for the in-game menu or while a forced key is awaited.
     */
    public static boolean m_indicator_ignore		= false;

	/**
	 * Soft-key label for each indicator value, filled in init step 9.
	 */
	public static char [][] indicators_texts =	( char [][])null;


    /**
     * When set, an interruption restores SimUI's current menu item to safestChoice.
     */
    public static boolean safestChoiceOn = false;
    public static byte    safestChoice   = 0;

	/**
	 * Student names inserted into dialog text: diaVar1 is the student being talked about, and
	 * diaVar2 is the crush or date partner in date dialogs.
	 */
	public static char[] diaVar1;
	public static char[] diaVar2;
	//Beat related variables.
	public static byte topicsUsed[];
	/**
	 * For each student, a 4-bit mask of trash-talk topics already used; getRandomIndex picks from
	 * it.
	 */
	public static byte trashTopicsUsed[];
	public static MMDiaElmt dialogChoices[];

	public static byte dialogPreviousChoice;
	public static byte dialogCurrentChoice;
    
    /**
     * One bit per talkingTo value, set when a type 4 dialog starts. fastForwardToPhase resets it
     * to -1.
     */
    public static byte  beatInitSeen;
    
	/**
	 * Number of character slots, 19, set in init step 0.
	 */
	public static byte nBeatCharacs;
	/**
	 * Beat number of each character's type 4 dialog. setBeat sets it, and it is passed to the
	 * scene as variable 4.
	 */
	public static byte beatIndex[];

	/**
	 * Eleven slots, so talkingTo values up to 10 can pick a type 4 scene.
	 */
	public static short characToScene[] = new short[11];

	/**
	 * Index stepped from 0 to 3 in state 110. Script command 32 sets it to -1, so the first step
	 * reaches 0.
	 */
	public static byte currentFateIdx = 0;

	/**
	 * Text being split for the credits box. It is kept between frames while SplitString works,
	 * then cleared.
	 */
	public static String strCredits = null;

	/**
	 * Animation id for each talkingTo value. LoadDialogScene overwrites slot 11 with the talker's
	 * entry, and slot 8 according to the dialog type.
	 */
	public static short characToAnim[] =
	{
		5126,
		11271,
		14342,
		10246,
		8197,
		7173,
		4100,
		13315,
		9218,
		6147,
		12291,
		-1
	};

	public static char chapterName[] = null;
	public static short prevPromotion;
	/**
	 * -1 before the first promotion; script command 4 raises it. PDA new-goal alerts show only
	 * once it is above 0, and reaching rank 6 breaks the couples of students 0 and 7.
	 */
	public static byte cupidRank = -1;
	
	public static KFont fontBlackSmall=null;
	
	
	/**
	 * Save record buffer, created with 1024 bytes on the first save. saveExists and load replace
	 * it with the stored record.
	 */
	public static KFileBuffer m_save_record_data;
	
	/**
	 * The loaded sound for each SND_LIST slot, or null. SoundLoad keeps these in step with a bit
	 * mask.
	 */
	public static KRes s_sounds[] = new KRes[10];
	
	public final static short SND_LIST[];

	/**
	 * SND_LIST gives the resource id of each sound slot 0 to 9. SoundLoad loads and SoundPlay
	 * plays a sound through the same index.
	 */
	static
	{
		short[] sndFlags = {1, 2, 4, 8, 48, 32, 64, 128, 256, 512};
		SND_LIST = new short[] {1024, 1026, 1025, 1028, 1029, 1030, 1031, 1032, 1033, 1027};
		String[] sndFiles = { "date_high.mid","date_mid.mid","date_low.mid" ,"main_theme.mid","pda.mid","select.mid","stat_down.mid","stat_up.mid","toggle.mid", "goal_done.mid"};
	}

	
	/**
	 * Cursor into StartOfDayMessages. UpdateSim fills slots from 0 and leaves the cursor at the
	 * count; state 5 then counts it down, showing messages newest first, while state 29 walks it
	 * up from 0 through the morning messages.
	 */
	public static byte CurrentStartOfDayMessage;
	//Set to true whenever a special feature is unlocked, false otherwise
	public static boolean crushesUnlocked;
	/**
	 * Percent chance each morning that an eligible student gets a crush.
	 */
	public static byte crushChance;
	/**
	 * Percent chance per game minute, rolled in UpdateSim, that two crush-linked students at the
	 * same place book a date.
	 */
	public static byte crushDateChance;

	public static boolean storeUnlocked;

	public static boolean couplesUnlocked;
	
	// Global date result aggregates (used in date score recap).
	public static byte m_globalAvgDateScore;
	public static byte m_globalAvgDateBonus;

	/**
	 * Scores for the two students of a date. Entries 0 to 3 hold the score per skill stat, 4 to 7
	 * the part of each score that came from bonuses, 8 the total score and 9 the total bonus.
	 * State 53 first shows score minus bonus, then the bonus.
	 */
	public static byte[] tabDateScore1 = new byte[10];
	public static byte[] tabDateScore2 = new byte[10];
	
	/**
	 * Changes applied in state 56 and kept for the results screen: the trust and mood deltas in
	 * points, and the money won.
	 */
	public static byte moodModifier;
	public static byte trustModifier;
	public static byte moneyBonus;
	

	// LOADING screen
	static int loadingBoxHeight = 0;
	/**
	 * Size and position of the loading box, computed by InitFrameLoading.
	 */
	static int loadingBoxWidth = 0;
	static int loadingTextHeight = 0;
	static int loadingTextWidth = 0;
	static short loadingX = 0;
	static short loadingY = 0;
	
	//START OF DAY
	public static String StartOfDayMessages[];

	/**
	 * Main game class: handles state machine, and interaction with UI.
	 *
	 */

	
	
	// ----------------------------------------------------------------------------
	// methods
	// ----------------------------------------------------------------------------
	
	static void StartOfGame() {		
		// Resets all progress for a new or loaded game. ReadSimParams must run here because it
		// allocates the student and date arrays that the loops below fill. This also relies on
		// StartTimeStr having been set in init step 9.
		conditionType = -1;

		MaxMoodValue = new byte[8];
		for(int i=0; i<8; i++)
		{
			MaxMoodValue[i] = (byte)100;
		}

		MaxTrustValue = new byte[8];
		for(int i=0; i<8; i++)
		{
			MaxTrustValue[i] = (byte)100;
		}

		// Eleven setting bits, all cleared. Scripts set them with command 2, and bits 0, 1 and 3
		// gate choices in the student menu.
		settings = KUtils.createBitArray(11);

		nUnlockedStudent = 0;		
		currentPhase = -1;
		cupidRank = -1;

		EndOfDay = false;
		endHangOutEnabled = false;

		PDAEnabled = false;

		DesiresUnlocked=false;
		LoveStatusUnlocked=false;

		IndicatorEnabled = true;

		AreaLocked = -1;

		LastHour = false;
		FirstItemBought = true;
		// Starts at location 5, outside the area range 0 to 4, which MoveLoading treats as a
		// dialog background.
		currentLocation = 5;
		Follower = -1;

		TheEnd = false;
		EndPhases = null;
		currentEndPhase = 0;

		// Reloads the student section so every student array comes fresh from the file; the
		// previous game's student data is discarded.
		loadSimFile();
		ReadSimParams();
		releaseSimFile();

		storeUnlocked = false;

		// dates
		nbDatesTonight = 0;
		// All 32 slots are emptied, not only the ones currently counted.
		for(int i=0; i<dateTonight.length; i++)
		{
			dateTonight[i] = -1;
			dateState[i] = -1;
		}

		StartOfDayMessages = new String[8];

		for(int i=0; i<8; i++)
		{
			Student_IsActive[i] = false;
			Student_CrushIdx[i] = -1;
			Student_CoupleIdx[i] = -1;
			Student_CoupleNumDays[i] = -1;
			Student_State[i] = 0;
			// Recomputes the mood band from the mood stat read from the file. Any message it
			// returns is dropped here.
			SetStudentMoodState((byte)i);

			for(int j=0; j<6; j++)
			{
				Student_Schedule[i][j] = -1;
			}

			for(int d=0; d<4; d++)
			{
				Student_LastDates[i][d] = -1;

				for(int s=0; s<4; s++)
				{
					// The slot d * 4 + s follows UpdateImpressions' layout of partner * 4 + stat.
					Student_LastImpressions[i][d * 4 + s] = -1;
				}
			}

		}

		// time of day
		currentTimeSlot = 0;
		timeActive = false;
		globalTimeActive = false;
		Time = StartTimeStr.toCharArray();
		LastUpdateTime = System.currentTimeMillis();

		// status
		lovePoints = 0;
		nextPromotion = 0;
		prevPromotion = 0;
		Money = 0;
		SimUI.m_instance.NGStat = -1;
		
		startOfDayLp = 0;
		startOfDayOlympos = 0;
		lastRewardOlympos = 0;
		lastRewardLP = 0;

		Day = -1;

		Goal.clearGoals();
	}

	private static void ReadSimParams() {
		// Allocates every per-student array and the 32 date slots, then reads 12 bytes per student
		// from the student section: strength index, flaw index, four desires and six stats. Each
		// stat byte becomes 16.16 fixed point, so 40 is stored as 40 << 16 = 2621440.
		int i = 0;

		// rewind to the students part
		simFile.Seek(simFileStudentOffset);

		Student_IsActive = new boolean[8];
		Student_Stats = new int [8][6];
		Student_StartOfDayStats = new byte[8][6];
		Student_StrengthStatIdx = new byte [8];
		Student_FlawStatIdx = new byte [8];
		Student_Desires = new byte[8][4];
		Student_MoodState = new byte[8];
		Student_Schedule = new byte[8][6];
		Student_State = new byte[8];
		Student_LastDates = new byte[8][4];
		Student_LastImpressions = new byte[8][16];
		Student_CrushDaysLeft = new byte [8];
		Student_CrushIdx = new byte [8];
		Student_CoupleNumDays = new byte [8];
		Student_CoupleIdx = new byte [8];
		Student_Items = new byte [8];
		Student_WillNotHangOut = new byte [8];
		dateTonight = new short[32];
		dateState = new byte[32];

		// read Student stats and such
		for (i=0; i < 8; ++i)
		{
			Student_StrengthStatIdx[i] = simFile.readByte();
			Student_FlawStatIdx[i] = simFile.readByte();
			// desires
			for(int j=0; j<4; j++)
			{
				Student_Desires[i][j] = simFile.readByte();
			}
			// stats are kept as 16.16 fixed point values
			for(int s=0; s<6; s++)
			{
				Student_Stats[i][s] = simFile.readByte()<< 16;
			}

			// Only the first 8 date slots are reset here; StartOfGame clears all 32.
			dateTonight[i] = -1;
			dateState[i] = -1;
		}
	}

	private static void InitFrameLoading() {
		// Sizes the loading box as the text plus 3 pixels on each side and centres it, leaving 13
		// extra pixels of width for the blinking square. On a 176-pixel screen with 50-pixel text,
		// the box is 56 wide and starts at (176 - 56 - 13) >> 1 = 53.
		loadingTextWidth = SimUI.TextWidth(STR_LOADING,0,STR_LOADING.length);
		loadingTextHeight = SimUI.TextHeight(STR_LOADING,0, STR_LOADING.length,true);

		loadingBoxWidth = loadingTextWidth + 3*2;
		loadingBoxHeight = loadingTextHeight + 3*2;

		loadingX = (short)(((KCanvas.m_width - loadingBoxWidth - (3+10))>>1));
		loadingY = (short)(((KCanvas.m_height - loadingTextHeight )>>1));
	}

	private static void FrameLoading(Graphics g) {
		// Draws only after the loading time passes 1, or when the loading screen is forced, so a
		// load that ends in its first frame shows no box.
		if(m_loading_elapsed_time > 1L || ActivateFrameLoading)
		{
			// The background is black while SimUI is fading and the fixed loading color otherwise.
			g.setColor(SimUI.m_instance != null && SimUI.m_instance.Fading !=0 ? 0x0 : 0xD591F6);
				g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);

			if(ActivateFrameLoading)
				LoadingPulse = !LoadingPulse;
			int textY,textX;

				textX = loadingX + ((loadingBoxWidth - loadingTextWidth)>>1);
				textY = loadingY + ((loadingBoxHeight - loadingTextHeight)>>1);

				// The box is drawn 13 pixels wider than measured, leaving room for the square to
				// the left of the text.
				SimUI.DrawBox(g, loadingX, loadingY, loadingBoxWidth + 3 + 10, loadingBoxHeight, 0xCCCCFE, new int[]{0,0xAA7EF9}, false);
				SimUI.drawText(STR_LOADING, 0, STR_LOADING.length,textX + 3+4,textY, true);
				g.setColor(LoadingPulse ? 0xCCCCFE :  0xAA7EF9 );
					g.fillRect(textX + 2, loadingY + ((loadingBoxHeight - 3)>>1), 3, 3);
		}

	}

	public static void Frame(Graphics g)
	{
		// if the loading screen is active
		if(m_loading || ActivateFrameLoading)
		{
			// While loading, only the loading screen is drawn. A forced loading screen also marks
			// the logo as shown, so Move's splash work can go ahead without a splash image.
			if(ActivateFrameLoading)
				m_logoIsShown = true;
			FrameLoading(g);
			return;
		}

		if(silentKey)
		{
			// A scripted key override asked for one silent frame, so nothing is drawn this time.
			silentKey = false;
			return;
		}

		switch(m_state)
		{
		case 0:
			{
				// Marks the splash as drawn so Move may start the loading step tied to it.
				m_logoIsShown = true;
				if(ShowSplashScreens)
				{
					KGraphics.setAnchorMode(Graphics.TOP | Graphics.LEFT);
					KGraphics.getGraphics().setColor(m_logoBGColor);
						KGraphics.getGraphics().fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
						// Centres the logo image on the screen over the splash color.
						KGraphics.drawImage(m_logoRes, (KCanvas.m_width >> 1) - (((Image)m_logoRes.ro_ref).getWidth() >> 1), (KCanvas.m_height >> 1) - (((Image)m_logoRes.ro_ref).getHeight() >> 1));
				}
			}

			break;
		default:
				// SimUI is null while the minigame runs, because state 6 drops it, so the minigame
				// draws instead.
				if(SimUI.m_instance != null )
				SimUI.m_instance.Frame(g);
				else if(minigame != null)
				{
					minigame.Frame(g);
				}
			break;
		}
	}

	public static void Stop()
	{
		// Marks an interruption. On the next call, Move forces a full redraw and injects the menu
		// key -7, which opens the in-game menu in most states.
		KCanvas.s_interrupted = true;
	}

	public static void GotoArea(byte currentLocation) {
			// Moves the player to another area. It clears the menu memory, frees the loaded area
			// and, if the location changes, the background gradient, then enters state 5, which
			// starts loading because the area is no longer loaded.
			SimUI.m_instance.prevStudentDormSelection = -1;
			SimUI.m_instance.prevStudentMenuChoice = -1;
			
			if(SimUI.m_instance.areaLoaded)
			{
				SimUI.m_instance.releaseArea();
			}
			if(SimUI.m_instance.imgGradientId != currentLocation)
				SimUI.m_instance.releaseGradient();
			Game.currentLocation = currentLocation;
			SimUI.m_instance.CurrentItem = 0;
			SimUI.m_instance.prevCurrentItem = -1;
			SetState((byte)5);
	}

	/**
	 * Spawn students for the current time slot
	 */
	private static void SpawnStudents() {
		// Debug helper. It picks three students at random (ids 0 to 7 from & 7, repeats allowed)
		// and one location from 0 to 2, then puts student i at intensity i in the current slot.
		// For location 1, the third student gets entry 1 * 3 + 2 = 5.
		int studentIDs[] = new int[3];
		int locationID = KMath.getRandom(0,29997)%3;
		for(int i =0; i< studentIDs.length; i++)
		{
			boolean found = false;
			 while(!found)
	         {
	        	 studentIDs[i] = (KMath.getRandom(0,69993)&7);
	        	 found = true;
	         }
			 // place the student at a spot of the chosen location
			 Student_Schedule[studentIDs[i]][currentTimeSlot] = (byte)(locationID*3  + i);
			 Student_State[studentIDs[i]] = 1;
		}
	}

	public static void setIndicatorCenter(byte value)
	{
		// Does nothing while the indicators are locked.
		if(m_indicator_ignore)
			return;

		// Acts only when the shown or expected value differs, so repeated calls do not trigger
		// redraws. The backup is not updated while a message, menu or state 30 is up, so it keeps
		// the key that Move restores when the message closes.
		if(m_indicator_center != value || m_indicator_center_expected != value)
		{
			if(m_state!=30 && !showMessage && !m_in_game_menu)
				m_indicator_center_bck = value;
			m_indicator_center_expected = value;
			// Shows 0 when indicators are disabled, except under a message box, whose close key
			// must stay visible.
			m_indicator_center = (!IndicatorEnabled && !showMessage) ? 0 : value;
			// Adds flag 4 to both SimUI draw masks so the next draw repaints the soft keys.
			SimUI.m_instance.RedrawStates |= 4;
			SimUI.m_instance.fullDrawMask |= 4;
		}
	}

	public static void setIndicatorLeft(byte value)
	{
		if(m_indicator_ignore)
			return;

		// During the ending the left key is forced to 0, and value 4 is allowed only once the PDA
		// is unlocked.
		if(Game.TheEnd)
			value = 0;

		switch(value)
		{
		case 4:
			if(!Game.PDAEnabled)
				value = 0;
			break;
		}
		if(m_indicator_left != value || m_indicator_left_expected != value)
		{
			if(m_state!=30 && !showMessage && !m_in_game_menu)
				m_indicator_left_bck = value;
			m_indicator_left_expected = value;
			// Unlike the other two keys, the left key is hidden whenever indicators are disabled,
			// even under a message box.
			m_indicator_left = IndicatorEnabled ? value : 0;
			SimUI.m_instance.RedrawStates |= 4;
			SimUI.m_instance.fullDrawMask |= 4;
		}
	}

	public static void setIndicatorRight(byte value)
	{
		if(m_indicator_ignore)
			return;

		if(m_indicator_right != value ||  m_indicator_right_expected != value)
		{
			if(m_state!=30 && !showMessage && !m_in_game_menu)
				m_indicator_right_bck = value;
			m_indicator_right_expected = value;

			// Follows the same display rule as the center key.
			m_indicator_right = ( !IndicatorEnabled && !showMessage ) ? 0 : value;
			SimUI.m_instance.RedrawStates |= 4;
			SimUI.m_instance.fullDrawMask |= 4;
		}
	}
    
    public static void SetState(byte state)
    {
    
    	// Drops the key that caused the change so it cannot act again in the new state.
    	KCanvas.m_actionCode = 0;
        final byte previous = m_previous_state;
        // Re-entering the same state keeps the older previous state, so going back still leaves
        // that state.
        if(m_state != state) /* don't register the same state twice */
            m_previous_state = m_state;
        // State 41 is recorded as 5, so going back from a state entered from 41 lands on the area
        // view.
        if(m_previous_state == 41)
            m_previous_state = 5;
        m_state = state; 
        
        // Entering any state stops loading; the states that load call StartLoading again below.
        m_loading = false;
        isSaveEnabled = false;
        switch(m_state)
        {
            // Toggle states act and then return straight to the previous state, which gets back
            // its own previous state; the return stops the shared tail from running twice.
            case -30:
                cheat4Activated = !cheat4Activated;
                SetState(m_previous_state);
                m_previous_state = previous;
                return;
                
            case -20:
                SimUI.m_instance.areaManualMoving = !SimUI.m_instance.areaManualMoving;
                SetState(m_previous_state);
                m_previous_state = previous;
                return;
                
            case 0:
                // Each entry to state 0 shows the next splash, and without splashes the loading
                // screen is forced instead. Once the index passes the last splash, state 1 (the
                // sound prompt) follows, or state 2 when splashes are off.
                if(!ShowSplashScreens) ActivateFrameLoading = true;
                m_logoActive = ( m_logoActive == -1 ) ? 0 : (short) (m_logoActive + 1);
                if (m_logoRes != null ) m_logoRes = KResource.releaseRes( m_logoRes.ro_hHandle );
                if (m_logoActive == SPLASH_SCREENS.length )
                {    
                    if(!ShowSplashScreens) { SetState((byte)2); return; /* skip logos */ }
                    SimUI.m_instance.showSoundConfirm = true;
                    SimUI.m_instance.menuSoundConfirm = SimUI.m_instance.MakeQuestionBox(null, getWords(177).toCharArray(), null, false, (byte)(0), (byte)-1);
                        
                    SetState((byte)1);
                    return;
                }
                m_logoBGColor = SPLASH_COLORS[m_logoActive];
                if (ShowSplashScreens)m_logoRes = KResource.load(SPLASH_SCREENS[m_logoActive], 1 );

                // Restarts the splash timer and clears the drawn and done flags that Move's state
                // 0 waits on.
                m_logoTimeStarted = System.currentTimeMillis();
                m_logoIsShown = false;
                m_logoProcessDone = false;
                // A mask of 0 releases every loaded sound.
                if(KSound.s_enabled)
                    SoundLoad(0);
                break;
                    
            case 1:
                // Sound prompt: Move moves on to state 2 once 3000 ms have passed since this time.
                m_logoTimeStarted = System.currentTimeMillis();
                if(KSound.s_enabled)
                    SoundLoad(0);
                break;
                
            case 2:
                // Main menu. Splashes and the forced loading screen are off from here on, so a
                // restart skips the logos.
                ShowSplashScreens = false;
                ActivateFrameLoading = false;
                IndicatorEnabled = true;
                if(KSound.s_enabled)
                    SoundLoad(0);
                break;               

            case 5:
                // Area view, the only state that allows saving. Time resumes from the script
                // setting, and the area is loaded only if it is not already in memory.
                isSaveEnabled = true;
            	m_substate_load = 0;
                timeActive = globalTimeActive;
                if(!SimUI.m_instance.areaLoaded)StartLoading();
                if(KSound.s_enabled)
                    SoundLoad(32);
                break;
                     
            case 6:
                // Minigame. The date scene, the PDA icon and all SimUI resources are freed and
                // SimUI is dropped, so Frame and Move use the minigame instead. MoveLoading state
                // 7 builds SimUI again afterwards.
                SimUI.m_instance.unloadDateScene();
                minigame = new MGCupidBoard();
                if(SimUI.m_instance.PDAIcon != null)SimUI.m_instance.PDAIcon = KResource.releaseRes( SimUI.m_instance.PDAIcon.ro_hHandle );
                SimUI.m_instance.ReleaseRessources();
                SimUI.m_instance = null;
                timeActive = false;
                if(KSound.s_enabled)
                   SoundLoad(0);
                break;

            case 7:
            case 61:
                // Both states start a load and return at once, skipping the common tail.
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
                    // Without a follower nothing is applied, and the shared tail is skipped as
                    // well.
                    return;                    
                }
                // Back from the mood message, the activity is already applied.
                if(m_previous_state == 30)
                    break;
                timeActive = globalTimeActive;
                SimUI.m_instance.previousStatValue = (byte)(Student_Stats[Follower][currentLocation] >> 16);
                SimUI.m_instance.previousMoodValue = (byte)(Student_Stats[Follower][4] >> 16);
                Student_Stats[Follower][currentLocation] += (intensityRates[SimUI.m_instance.CurrentItem]<<16);
                // 6553600 is 100 << 16, the stat ceiling; mood is capped by the student's own
                // maximum instead.
                Student_Stats[Follower][currentLocation] = KMath.clamp(Student_Stats[Follower][currentLocation], 0, 6553600);
                Student_Stats[Follower][4] += (moodIntensityRates[SimUI.m_instance.CurrentItem] << 16);
                Student_Stats[Follower][4] = KMath.clamp(Student_Stats[Follower][4], 0, MaxMoodValue[Follower]<<16);
                SimUI.m_instance.currentStatValue = (byte)(Student_Stats[Follower][currentLocation] >> 16);
                SimUI.m_instance.currentMoodValue = (byte)(Student_Stats[Follower][4] >> 16);
                Goal.statChangeEvent(Follower, 4);
                String addText = SetStudentMoodState(Follower);

                // The skill goal event fires only when the integer part of the stat went up.
                if(SimUI.m_instance.currentStatValue > SimUI.m_instance.previousStatValue)Goal.statChangeEvent(Follower, currentLocation);

                Goal.activityEvent(Follower, (byte)((currentLocation * 3) + SimUI.m_instance.CurrentItem));
                // When the update reports the day as over, the clock is set to 03:00.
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
                    
                    // Removes the activity from the area when the new mood cannot support it:
                    // intensity 2 below band 2, or intensity 1 or 2 at band 0. These are the same
                    // activities SetStudentMoodState strips from the schedule.
                    if(SimUI.m_instance.CurrentItem == 2 && Student_MoodState[Follower] <= 1
                        || ((SimUI.m_instance.CurrentItem >= 1) && Student_MoodState[Follower] == 0)
                    )
                    {
                        SimUI.m_instance.RemoveStudentFromActivity(SimUI.m_instance.CurrentItem);
                        SimUI.m_instance.dontAddActivity = true;
                    }
                    // Shows the mood message, asking for state 19 again when it closes, and
                    // returns before the redraw below.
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
                // Dialog states: the dialog assets load over several frames.
                showMessage = false;
                timeActive = false;
                SimUI.initDialogLoading();
                StartLoading();
                if(KSound.s_enabled)
                    SoundLoad(32);
                break;
                
            case 26:
                // PDA: loads the font assets and starts a staged load.
                SimUI.LoadFontAssets();	
                timeActive = false;                
            	StartLoading();
                if(KSound.s_enabled)
                    SoundLoad(48);
                break;    

            case 28:
                // End-of-day screen. The follower is dropped; mask 16 loads sound slot 4, which is
                // then played.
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
                // Evening. It starts with date 0 and goes straight to the summary (state 32) when
                // there are no dates, otherwise to the first date (state 52).
                timeActive = false;
            	currentDate = 0;
            	if(nbDatesTonight == 0)
            	{
            		SetState((byte)32);
                    return;
            	}
            	if(KSound.s_enabled)
            		SoundLoad(0);
        		SetState((byte)52);
            	return;

            case 32:
            	// Summary: adds one evening to every recorded last date.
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
                // Date scene for currentDate. Confirmed dates (state 2 and up) get their scores
                // computed. A stood-up date costs the student who came 100 mood and 20 trust
                // (6553600 and 1310720 in fixed point), floored at 0.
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
                    isCoupleDate = dateState[currentDate] == 4;
                    // The low byte is the female and the high byte the male, matching the
                    // parameter order of UpdateImpressions.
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
                // Date results after the minigame. Both students' trust changes by 2 * score - 10
                // and their mood by 2 * score - 5, and money rises by 10 * score. With a score of
                // 7: trust +4, mood +9, money +70.
                UpdateImpressions((byte)(dateTonight[currentDate] & 0xff), (byte)(dateTonight[currentDate] >> 8));
                trustModifier = (byte)(-10 + (m_globalAvgDateScore << 1));
                int trustDelta = trustModifier << 16;
                Student_Stats[(byte)(dateTonight[currentDate] >> 8)][5] += trustDelta;
                Student_Stats[(byte)(dateTonight[currentDate] & 0xff)][5] += trustDelta;
                Student_Stats[(byte)(dateTonight[currentDate] >> 8)][5] = KMath.clamp(Student_Stats[(byte)(dateTonight[currentDate] >> 8)][5], 0, MaxTrustValue[(byte)(dateTonight[currentDate] >> 8)] << 16);
                Student_Stats[(byte)(dateTonight[currentDate] & 0xff)][5] = KMath.clamp(Student_Stats[(byte)(dateTonight[currentDate] & 0xff)][5], 0, MaxTrustValue[(byte)(dateTonight[currentDate] & 0xff)] << 16);
                moneyBonus = (byte)(10 * m_globalAvgDateScore);
                Money += moneyBonus;
                startOfDayOlympos += moneyBonus;
                moodModifier = 0;
                // An mgBonus of 6 leaves mood unchanged.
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
                    // With a score below 4, the crush is cleared and that student's mood drops to
                    // 0. The message is chosen by the gender of the student losing the crush and
                    // then filled in with both names.
                    if(Student_CrushIdx[(byte)(dateTonight[currentDate] >> 8)] == (byte)(dateTonight[currentDate] & 0xff))
                    {
                        Student_CrushIdx[(byte)(dateTonight[currentDate] >> 8)] = -1;
                        Student_Stats[(byte)(dateTonight[currentDate] >> 8)][4] = 0;
                        Goal.statChangeEvent(dateTonight[currentDate] >> 8, 4);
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
                // A score of 9 or more loads mask 1 (slot 0), 5 or more mask 2 (slot 1), and
                // anything lower mask 4 (slot 2); these are the slots state 56 plays.
                if(KSound.s_enabled)
                    SoundLoad(m_globalAvgDateScore >= 9 ? 1 : m_globalAvgDateScore >= 5 ? 2 : 4);
                break;
            }

            case 110:
        		// Fate sequence: shows the couple dialog for each of students 0 to 3 in turn,
        		// returning here after each one. After index 3 no dialog is opened.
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

        // Shared tail for states that break out of the switch. SimUI is told of the change, a
        // showing message keeps its soft keys, and the in-game menu keeps the current time flag.
        if(SimUI.m_instance != null)
            SimUI.m_instance.SetState();    

        if( showMessage )
        {
            setIndicatorLeft( (byte)0 );
            setIndicatorCenter( (byte)2 );
            setIndicatorRight( (byte)3 );
        }

        if( m_in_game_menu )
        {
            previousTimeActive = timeActive;
        }
    }
    
    public static void SetupCouplesOnDailyDate() {
        
        // Books tonight's couple dates. Only females 0 to 3 are visited, so each couple appears
        // once, packed as partner << 8 | female with state 4. Female 1 with male 6 gives 0x0601.
        for (int i = 0; i < 4; i++) {
            if (Student_IsActive[i] && Student_CoupleIdx[i] != -1 && Student_IsActive[Student_CoupleIdx[i]]) {
                //low byte: first student, high byte: partner
                dateTonight[nbDatesTonight] = (short) i;
                dateTonight[nbDatesTonight] += Student_CoupleIdx[i] << 8;
                dateState[nbDatesTonight++] = 4;
            }
        }
    }

    public static void CheckForNewGoalsToNotify(int lastNbOfGoals) {
        
        // A rise in the goal count loads the exclamation icon once and, from rank 1 on, starts the
        // PDA alert.
        if (Goal.nCurrentGoals > lastNbOfGoals) { //a new goal appeared, display exclamation point
            if (SimUI.m_instance.Exclamation == null) {
                SimUI.m_instance.Exclamation = KResource.load((short) 3073, 1);
            }
            if(Game.cupidRank > 0) {
                SimUI.m_instance.PDAShowNewGoal = true;
                SimUI.m_instance.PDAShowNewGoalOpening = true;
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
        
        // Handles at most one finished goal per call, so the caller returns and checks again on
        // the next frame. A finished goal is skipped when either of the two goals before it has
        // type 33. When none remain, the flag is cleared.
        if(Game.potentialGoalsFinished) /*only need to check for potential completed goals*/{
            for(int i = 0; i < Goal.nCurrentGoals; i++) {
                if(!Goal.currentGoals[i].goalAccomplished) {
                    continue;
                }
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
                
                // Reaching the promotion target caps love points at it and sets up the promotion
                // exam.
                if(lovePoints >= Game.nextPromotion) { //if a promotion is achievable: flag the promotion exam
                    Goal.promotionExam = true;
                    lovePoints = Game.nextPromotion;
                }
                return true;
            }
            Game.potentialGoalsFinished = false;
        }
        return false;
    }

    private static boolean startDayInit() { //initialize games' data at the start of the day
        
        // Day-start loader, one step per call from MoveLoading state 29. Step 0 does nothing, so
        // the first frame only shows the loading screen. Step 6 returns true; the other steps
        // advance through LoadingAdvance.
        switch(m_substate_load) {
            case 0:
                break;
            case 1:             
                EndOfDay = false;
                Follower = (byte) -1;
                currentTimeSlot = 0;
                LastHour = false;
                Day++;
                Goal.dayPassedEvent();  //be sure to activate the DayEvent for the dynamic goals                
                startOfDayLp = lovePoints;
                startOfDayOlympos = 0;
                              
                break;
            case 2:
                Time = Game.StartTimeStr.toCharArray();
                if(Goal.dynamicGoals) {
                    // The goal count is taken before the update so that new goals can be
                    // announced.
                    byte prevNbOfGoals = Goal.nCurrentGoals; //save the initial number of goals, to check if new ones appeared later
                    Goal.updateGoalList();
                    CheckForNewGoalsToNotify(prevNbOfGoals);
                }
                break;
            
            case 3:
                
                for (int i = 0; i < 8; i++) {  //loop on all students slots
                    // The snapshot is taken for every slot, active or not, before anything
                    // changes.
                    StartOfDayMessages[i] = null;                  
                    //save stats for stat comparison in the end of day summary
                    for (int s = 0; s < 6; s++)
                        Student_StartOfDayStats[i][s] = (byte) (Student_Stats[i][s] >> 0x10);
                    
                    if (!Student_IsActive[i])  
                        continue;
                    

                        //crush
                    if (Game.crushesUnlocked && Student_CoupleIdx[i] == -1 && Student_CrushIdx[i] == -1 && KMath.getRandom(1, 100) <= Game.crushChance) { //chances of getting a crush on a random eligible student
                        // A crush goes to the opposite gender: females 0 to 3 choose among males 4
                        // to 7, and males among 0 to 3. The four candidates are tried in turn from
                        // a random start, skipping inactive ones and any already crushing on this
                        // student. A female with rand 2 tries 6, 7, 4 and 5.
                        int rand = KMath.getRandom(0, 3);
                        for (int cpt = 0; cpt < 4; cpt++) { //try to get crush at random on this person
                            int male = (Student_IsMale(i)) ? 0 : 4;
                            int crush = ((rand + cpt) % 4) + male;
                            if (Student_IsActive[crush] && Student_CrushIdx[crush] != i) {
                                Student_MakeCrush(i, crush);
                                // Two passes fill in this student's name first, then the crush's
                                // name.
                                StartOfDayMessages[i] = SimUI.processText(Game.getWords(2256).toCharArray(), (byte)i);
                                StartOfDayMessages[i] = SimUI.processText(StartOfDayMessages[i].toCharArray(), (byte)crush);
                                break;
                            }
                        }
                    }
                    //end of crush creation                

                    //unrequited love
                    if (Student_CrushIdx[i] != -1) {
                        // -1 means no time limit; reaching 0 ends the crush with a message.
                        if (Student_CrushDaysLeft[i] != -1) {
                            if ((--Student_CrushDaysLeft[i]) == 0) { //unrequited love
                                StartOfDayMessages[i] = Game.getWords(2303);
                                StartOfDayMessages[i] = SimUI.processText(StartOfDayMessages[i].toCharArray(), (byte)i);
                                StartOfDayMessages[i] = SimUI.processText(StartOfDayMessages[i].toCharArray(), Student_CrushIdx[i]);
                                Student_CrushIdx[i] = -1;
                                Goal.crushDestroyedEvent();
                            }
                        }
                    }
                    //couple days
                    if ((i < 4)) {
                        // Only females reach this point, so both partners gain one day per couple.
                        if (Student_CoupleIdx[i] != -1) {
                            Student_CoupleNumDays[i]++;
                            Student_CoupleNumDays[(Student_CoupleIdx[i])]++;
                            Goal.coupleDayEvent(i, Student_CoupleIdx[i]);
                        }
                    }
                    // Sets each student to their slot-0 activity or the dorm, which also ends any
                    // following left over from the day before.
                    Student_State[i] = (byte)((Student_Schedule[i][currentTimeSlot] != -1) ? 0x01 : 0);
                }         
                break;
            case 4:             
                // Empties all 32 date slots. The old entries become -257 with state -1, and the
                // count of zero keeps them unused.
                mgBonus = -1;
                currentDate = 0;
                nbDatesTonight = 0;
                for(int i = 0; i < dateTonight.length; i++){
                    dateTonight[i] = (short)-1;
                    dateTonight[i] -= 256;
                    dateState[i] = (byte) 0xFF;
                }
                break;
            case 5:         
                SetupCouplesOnDailyDate();
                break;
            case 6:             
                // Opens the day outside (location 4) with every SimUI layer marked for redraw.
                CurrentStartOfDayMessage = 0;
                currentLocation = (byte) 4;
                SimUI.m_instance.CurrentItem = 0;
                SimUI.m_instance.prevCurrentItem = -1;
                SimUI.m_instance.fullDrawMask = 0x1F;
                SimUI.m_instance.RedrawStates = 0x1F;
           
                
                if(KSound.s_enabled) {
                    SoundLoad(0);
                }
                return true; //exit current loading process
        }
        Game.LoadingAdvance(true);
        
        return false;
    }
    
    
    private static void MoveLoading() {
        // Runs one frame of loading for the current state. Each branch calls EndLoading once its
        // init reports done, which lets Move go on in the same frame.
        switch (Game.m_state) {
            case 2:
                // Main menu choice 0 resumes a game: reset, load the save, then place students for
                // the current slot. Choice 1 starts over at phase 0 and enters state -1, where
                // Move lets the script take over.
                switch(SimUI.m_instance.m_currentChoice) {
                    case 0:
                        switch (Game.m_substate_load) {
                            case 0:
                                Game.LoadingAdvance(true);
                                StartOfGame();                            
                                break;
                            case 1:   
                                Game.LoadingAdvance(true);
                                // Falls through, so loading and placing the students happen in one
                                // frame.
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
                // Locations outside 0 to 4 are dialog backgrounds. Only a full-height gradient
                // from the dialog color tables is built for them, once per location.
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
         
                // areaInit works in steps and returns true once the area is ready.
                if(SimUI.m_instance.areaInit()) {
                    EndLoading();
                    SimUI.m_instance.RedrawStates = SimUI.m_instance.fullDrawMask;
                }
                break;
                
                
                
            case 7:
                // Leaving the minigame takes four frames: a pause, releasing the minigame,
                // rebuilding SimUI, then running SimUI's init until done, before the results in
                // state 56.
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
                 
                // The credits text is fetched once and split over several frames until SplitString
                // returns true. State 111 uses getGMGText instead.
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
        // Loading time is not counted as play time for the next frame, and any interruption during
        // loading is ignored.
        KUtils.s_elapsedTime = 0;
        KCanvas.s_interrupted = false;
    }
    private static void EndLoading() {
        m_loading = false;
        m_substate_load = 0;
    }
    public static void LoadingAdvance(boolean state) {
        // Passing false only toggles the pulse.
        if(state)
            m_substate_load++;
        LoadingPulse = !LoadingPulse;
    }
    public static void StartLoading() {
        // From the next frame, Move calls MoveLoading until EndLoading runs.
        m_loading = true;
        m_substate_load = 0;
    }

	/**
	 * Central game loop and scene controller.
	 *
	 * This static class owns the global game state machine and the main
	 * per-frame Move() loop.
	 */
    
	public static void Move()
	{
        // Advances the selection animation index every frame.
        SimUI.boxSelectionIdx += SimUI.BOX_SELECTION_SPEED;
        SimUI.boxSelectionIdx &= ~0;
		
		// Sequence 5 is read only on the main menu, and the timer for partial sequences only
		// counts down here, on the main menu with a key pressed.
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
            cheatIdxTimer -= KUtils.s_elapsedTime;
            if (cheatIdxTimer <= 0)
            {
                cheatIdx1 = 0;
                cheatIdx3 = 0;
                cheatIdx4 = 0;
            }
        }

		// Sequences 1, 3 and 4 are matched on every frame that has a key. Each keeps its own
		// index, so one key can advance several sequences at once.
		if (KCanvas.m_actionCode != 0)
        {
            if (KCanvas.m_actionCode == CHEAT_CODE_1[cheatIdx1])
            {
                cheatIdx1++;
                cheatIdxTimer = 500;
                if (cheatIdx1 >= CHEAT_CODE_1.length)
                {
                    cheatIdx1 = 0;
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
                    // Completing code 3 or code 4 records the current state and eats the key; code
                    // 3 toggles the manual camera (-20), code 4 the wobble (-30).
                    cheat1State = m_state;
                    KCanvas.m_actionCode = 0;
                    SetState((byte) -20);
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
                    SetState((byte) -30);
                }
            }
            else
            {
                cheatIdx4 = 0;
            }
        }
		switch (m_state)
        {
            // Debug states take all input themselves and skip the rest of Move.
            case -40:
                SimUI.m_instance.Move();
                return;
            case -3:
            case -2:
                // Leave the cheat screen and return to the state it was opened from.
                if (KCanvas.m_actionCode == -6)
                {
                    m_state = cheat1State;
                    return;
                }
                SimUI.m_instance.Move();
                return;
        }
        
        // Cleared each frame; the in-game menu and a forced key set it again below.
        m_indicator_ignore = false;
      // Block all action while loading.
      if (m_loading)
      {
          // One loading step per frame. If loading finished, the rest of Move runs in the same
          // frame.
          m_loading_elapsed_time += KUtils.s_elapsedTime;
          MoveLoading();
          if (m_loading)
          {
              return;
          }
      }
      else m_loading_elapsed_time = 0;

      if (KCanvas.s_interrupted)
      {
          // After an interruption: a full redraw, the minigame redraws its bonus message, and the
          // menu key -7 is injected so the trap below opens the in-game menu.
          KCanvas.s_interrupted = false;
          if (SimUI.m_instance != null)
          {
        	  SimUI.m_instance.RedrawStates = 159;
        	  SimUI.m_instance.CreditsFirstDraw = false;
        	 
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


      if (m_in_game_menu)
      {
          // The key is saved and then cleared, so only the menu handles it and the game below
          // never sees it.
          actionCodePrevious = KCanvas.m_actionCode;
          KCanvas.m_actionCode = 0;
          SimUI.m_instance.moveInGameMenu();
          m_indicator_ignore = true;

          return;
      }

      if (scriptGlobalTimer > 0)
      {
          // Script pause: while the global timer runs, nothing else in Move happens, including the
          // clock. A WaitTime byte of 20 gives 2000.
          scriptGlobalTimer -= KUtils.s_elapsedTime;
          return;
      }

      if (ignoreKey)
      {
          KCanvas.m_actionCode = KCanvas.m_keyPressed = 0;
      }

      if (forceKey != 0)
      {
          // The awaited key releases the lock, code 97 passes through unchanged, and any other key
          // is dropped.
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
    	  // Input and game logic wait while SimUI is fading.
    	  if (SimUI.m_instance.Fading != 0)
          return;
      }
      
      boolean runScriptCommands = true;
      // While the local timer runs, script commands are not run at the end of this frame.
  	if (scriptLocalTimer > 0)
       {
           runScriptCommands = false;
           scriptLocalTimer -= KUtils.s_elapsedTime;
           if (scriptLocalTimer <= 0)
           {
               // When the local timer runs out, the script resumes at once; true means it changed
               // state or showed something.
               if (executeCommands()) return;
           }
       }
  	
  	
  	// MENU PRESSED TRAP
  	if (SimUI.m_instance != null && KCanvas.m_actionCode == -7 && m_state != 2 && !m_in_game_menu &&
				m_state != 46 && m_state != 49 && m_state != 51 &&
				m_state != 0 && m_state != 1)
		{
			// Outside the listed states, the menu key opens the in-game menu. Time is paused here
			// and restored from previousTimeActive later.
			showMessageWasOn = showMessage || m_state == 30;
			previousTimeActive = timeActive;
			timeActive = false;
			
			SimUI.m_instance.openInGameMenu();
			
			setIndicatorCenter((byte) 6);
			
			
			return;
  	}
  	
  	// While a message box is open it owns all input. FIRE closes it, UP and DOWN scroll
  	// its text, and anything else is dropped. This branch always returns.
  	if (showMessage)
		{
	      if (KCanvas.m_actionCode == Canvas.FIRE)
			  {
	          // Stops showing this message's goal rewards.
	          SimUI.m_instance.MenuShowGoalRewards[SimUI.m_instance.menuMessageIdx] = false;
	          showMessage = false;
	
	          if (m_state == 5)
	          {
	              // Saving was turned off while the box was up, so it is turned back on for the
	              // area view.
	              isSaveEnabled = true;
	          }
	
	          // Restores the soft keys that were backed up before the box opened.
	          setIndicatorLeft( m_indicator_left_bck ) ;
	          setIndicatorCenter( m_indicator_center_bck );
	          setIndicatorRight( m_indicator_right_bck);

			  // Used for triggering a state transition on message box close.
			  SimUI.m_instance.menuIdxProtected = (byte) -1;
			  if (SimUI.m_instance.msgNextState != -1)
			  {
			      SetState(SimUI.m_instance.msgNextState);
			  }
			  else
			  {
			      // Without a next state, time resumes as it was when the box opened.
			      timeActive = previousTimeActive;
			  }

			  SimUI.m_instance.RedrawStates = SimUI.m_instance.fullDrawMask;
			  return;
			}
	      
			else if (KCanvas.m_actionCode == Canvas.UP)
			{
				// Direction 2 is passed for UP and direction 1 for DOWN. The new scroll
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
			else if (KCanvas.m_actionCode == Canvas.DOWN )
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
				KCanvas.m_actionCode = 0;
				SimUI.m_instance.Move();
			}
			return;
  	}
  	
		
  	if (cheatEnableActivityRandom && KCanvas.m_keyPressed == 1024)
       {
           // Debug keys only: key code 1024 together with the matching switch.
           SpawnStudents();
           KCanvas.m_keyPressed = 0;
       }
  	
  	if (cheatEnableTimeSkipping && KCanvas.m_keyPressed == 1024)
       {
         UpdateSim(60);
        
         // Shows the newest message UpdateSim queued, as state 5 does below.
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
                // Waits until the splash has been shown for 3000 ms and its loading work is done;
                // without splashes, only the work is awaited. Logo 0 runs init; logo 1 builds
                // SimUI and runs its init.
                if ( ShowSplashScreens && 3000 >= System.currentTimeMillis() - m_logoTimeStarted || !m_logoProcessDone)
                {
	                if (m_logoIsShown && !m_logoProcessDone)
	                {
	                    switch (m_logoActive)
	                    {
	                        case 0:
	                            if (!init())
	                            {
	                                return;
	                            }
	                            break;

	                        case 1:
	                            if (SimUI.m_instance == null)
	                            {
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
                    // Moves on to the next splash, or past the last one.
                    SetState((byte) 0);
                }
                return;//}}

            case 1:
            	if (3000 < System.currentTimeMillis() - m_logoTimeStarted)
            	{
            	    // After three seconds of the sound prompt, splash tracking is reset and the
            	    // main menu follows.
            	    m_logoActive = 0;
           	        m_logoProcessDone = false;
           	        SetState((byte) 2);
            	}
                return;

            case 2:
            // States whose input is handled entirely by SimUI.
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
		    	// The area view first hands out one finished goal per frame, then shares the
		    	// moving-view handling with state 47.
		    	if (CheckForCompleteGoals())
	            {
		    		return;
		    	}
	    		// fall through
	    	case 47:
	    		if (!SimUI.m_instance.vpDestReached && SimUI.m_instance.areaLoaded)
	    		{
	    			// While the view is moving, confirm (FIRE) and key 512 are eaten so they
	    			// do not act on the area.
	    			if (KCanvas.m_actionCode == Canvas.FIRE || KCanvas.m_keyPressed == 512 )
	    			{
	    				KCanvas.m_keyPressed = (short)(KCanvas.m_actionCode = 0);
	    			}
	    			SimUI.m_instance.Move();
	    			return;
	    		}
	    		break;

	     	case 6:
	    		// The minigame runs its own logic; SimUI is null here.
	    		minigame.Move();
	    		return;

	    	case 7:
	    	// These states wait for loading or an immediate state change.
	    	case 55:
	    		return;

	    	case 19:
	    		// FIRE closes the stats box. The student joins the activity in state 33, or the
	    		// player returns to the area when dontAddActivity was set.
	    		if (KCanvas.m_actionCode == Canvas.FIRE)
	    		{
	    			if (SimUI.m_instance.showStats)
	    			{
	    				SimUI.m_instance.showStats = false;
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
	    		// Input waits while the trust and mood meter animates.
	    		if (SimUI.m_instance.MoveDialogTrustMoodMeter())
	    		{
	    			return;
	    		}
	    		if (SimUI.m_instance.studentSelectInAreaInit)
	    		{
	    			SimUI.m_instance.MoveStudentSelectInArea();
	    			if (KCanvas.m_actionCode == -6)
	    			{
	    				SimUI.m_instance.RedrawStates = SimUI.m_instance.fullDrawMask;
	    				return;
	    			}
	    		}
	    		else if (SimUI.m_instance.menuStudentIdx != -1)
	    		{
	    			if (KCanvas.m_actionCode == Canvas.UP || KCanvas.m_actionCode == Canvas.DOWN)
	    			{
	    				SimUI.m_instance.RedrawStates = SimUI.m_instance.fullDrawMask;
	    			}
	    			int choice;
	    			if ((choice = SimUI.m_instance.MoveMenu(SimUI.m_instance.menuStudentIdx)) != -1)
	    			{
	    				SimUI.m_instance.RedrawStates = SimUI.m_instance.fullDrawMask;
	    				SimUI.m_instance.prevStudentMenuChoice = 0;
	    				// Student menu results: 0 opens a type 4 talk; 1 a type 0 dialog if
	    				// settings bit 0 is set; 2 a date dialog if bit 1 is set; 3 trash talk if
	    				// bit 3 is set and the student has a crush or partner; 4 ends the scene. A
	    				// locked choice also ends the scene.
	    				switch (choice)
	    				{
	    					case 0:
	    						LoadDialogScene((byte) 4, (byte) 42, (byte) 5);
	    						break;
	    					case 1:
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
	    							// Choice 2 opens the type 6 dialog only for a confirmed date,
	    							// or one pending on this student's side. Otherwise the player
	    							// picks a partner in the area selector.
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
	    		if (KCanvas.m_actionCode == Canvas.FIRE)
	    		{
	    			SimUI.m_instance.showSuccessMessage = false;
	    			SimUI.m_instance.ShowClock = false;
	    			setIndicatorCenter((byte) 2);
	    			// State 31 starts the evening from its first date, then goes on to 52.
	    			SetState((byte) 31);
	    		}
	    		return;

	    	case 29:
	    		// Shows the start-of-day messages one per close, skipping empty slots. After slot
	    		// 7 the day starts outside.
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
                 // Builds the summary once; startOfDayLp becomes the day's love-point gain.
                 if ((SimUI.m_instance.menuEndOfDayIdx == (byte)-1))
                 {
                     startOfDayLp = (short)(lovePoints - startOfDayLp);
                     SimUI.m_instance.menuEndOfDayIdx = SimUI.m_instance.
                    		MakeEndOfDayMessage(getWords(2166).toCharArray(), true); 
                     SimUI.m_instance.RedrawStates = SimUI.m_instance.fullDrawMask;
                 }

                 if (KCanvas.m_actionCode == Canvas.FIRE)
                 {
                     SetState((byte) 38);
                 }
                 return;
		     
		     case 33:
		         // Only left, right and FIRE are passed to SimUI.
		         if (KCanvas.m_actionCode == Canvas.LEFT ||
		        	       KCanvas.m_actionCode == Canvas.RIGHT ||
		        	       KCanvas.m_actionCode == Canvas.FIRE)
		        	   {
		        	       SimUI.m_instance.Move();
		        	   }
                 return;

            case 37:
            	// FIRE ends the promotion scene only after the trophy animation has settled.
            	if (KCanvas.m_actionCode == Canvas.FIRE &&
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
            	// Keys are ignored for the whole hangout animation, then the result follows in
            	// state 19.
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
                 // FIRE starts the transition to state 29, the day-start loader.
                 if (KCanvas.m_actionCode == Canvas.FIRE)
                 {
                     SimUI.m_instance.PrepareTransition((byte) 29, (byte) 1);
                 }
                 return;

	    	case 49:
	    	case 51:
	    	case 111:
	    		// Credits: key code 16 scrolls down three lines and 8 scrolls up three. With 20
	    		// lines, 8 shown and the top at 10, one step down gives 13, which passes the end
	    		// and is pulled back to 12; the center key then changes according to the state.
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
                else if (KCanvas.m_actionCode == Canvas.FIRE && !(isOrangeActive() && isStaticGMG() && m_state == 111))
                {
                    // FIRE at the end either restarts (state 51) or opens the more-games link
                    // (state 111, not static) and quits if the platform asks to. Elsewhere, FIRE
                    // pages down by one page less a line.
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
                                if(KUtils.s_midletApp.platformRequest(m_gmgRequestUrl))
                                {
                                    Quit();
                                }
                            }
                            catch (Exception e){}
                        }
                    }
                    // Before the box is first drawn the page size is unknown (-1), and the jump
                    // would take the scroll below 0: confirm waits for the first draw.
                    else if (SimUI.m_instance.CreditsNbLineShown != -1)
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
                	// Back from state 49 or 111 returns to the main menu.
                	SetState((byte) 2);
                }
                return;
             case 52:
            	 // FIRE steps through the date scene. A stood-up date shows its pending message,
            	 // then moves to the next date or, after the last, runs the post-date event and
            	 // the summary. A kept date shows the result box first and then the stat reveal in
            	 // state 53.
            	 if (KCanvas.m_actionCode == Canvas.FIRE)
                 {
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
                 // Each FIRE reveals one more stage: the first student's four scores without
                 // bonus, then the second student's, then the total, then the bonus if there is
                 // one, then state 55 and the minigame. skipDateAnimation jumps straight on.
                 if (KCanvas.m_actionCode == Canvas.FIRE)
                 {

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
                 if (KCanvas.m_actionCode == Canvas.FIRE)
                 {
                     SetState((byte) 55);
                 }
                 else
                 {
                     SimUI.m_instance.Move();
                 }
                 return;
            case 56:
            	// The first FIRE reveals the final score and plays its sound. The second decides
            	// the outcome: a score of 9 or more with couples unlocked forms a couple (state
            	// 57) or, if the male already has one, shows state 58. Lower scores break an
            	// existing couple (59) or go straight to 63.
            	if (KCanvas.m_actionCode == Canvas.FIRE)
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
                    if (m_globalAvgDateScore >= 9 && couplesUnlocked)
                    {
                        if (Student_CoupleIdx[(byte)(dateTonight[currentDate] >> 8)] == -1)
                        {
                        	String totalHTMLtext = null;
                            Student_CreateCouple((byte)(dateTonight[currentDate] >> 8), (byte)(dateTonight[currentDate] & 0xFF));
                            // Forming the couple ends either partner's crush on someone else, with
                            // a message for each.
                            if (Student_CrushIdx[(byte)(dateTonight[currentDate] & 0xFF)] != -1
                                    && Student_CrushIdx[(byte) (dateTonight[currentDate] & 0xFF)] != (byte) (dateTonight[currentDate] >> 8))
                            {
                                totalHTMLtext = getWords(2365);
                                totalHTMLtext = SimUI.processText(totalHTMLtext.toCharArray(), (byte)(dateTonight[currentDate] & 0xFF));
                                totalHTMLtext = SimUI.processText(totalHTMLtext.toCharArray(), (byte)(dateTonight[currentDate] >> 8));
                                totalHTMLtext = SimUI.processText(totalHTMLtext.toCharArray(), Student_CrushIdx[(byte)(dateTonight[currentDate] & 0xFF)]);
                                Student_CrushIdx[(byte)(dateTonight[currentDate] & 0xFF)] = -1;
                                SimUI.m_instance.showMessage(totalHTMLtext.toCharArray(), 3, 3, (byte)-1);
                            }
                            if (Student_CrushIdx[(byte)(dateTonight[currentDate] >> 8)] != -1
                                    && Student_CrushIdx[(byte) (dateTonight[currentDate] >> 8)] != (byte) (dateTonight[currentDate] & 0xFF))
                            {
                                totalHTMLtext = getWords(2365);
                                totalHTMLtext = SimUI.processText(totalHTMLtext.toCharArray(), (byte)(dateTonight[currentDate] >> 8));
                                totalHTMLtext = SimUI.processText(totalHTMLtext.toCharArray(), (byte)(dateTonight[currentDate] & 0xFF));
                                totalHTMLtext = SimUI.processText(totalHTMLtext.toCharArray(), Student_CrushIdx[(byte)(dateTonight[currentDate] >> 8)]);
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
            	if (KCanvas.m_actionCode == Canvas.FIRE)
                {
                    SetState((byte) 63);
                }
                return;
            case 63:
            	// Hands out finished goals first. Then it moves to the next date or, after the
            	// last, to the summary.
            	if (!CheckForCompleteGoals())
            	{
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

        // Script commands run after the state logic unless the local timer held them back; true
        // means the script took over this frame.
        if (runScriptCommands && executeCommands())
        {
            return;
        }
	        
        switch (m_state)
        {
            case 5:
                // State 5 first shows the messages UpdateSim queued, newest first, one at a time.
                if ((-- CurrentStartOfDayMessage) >= 0)
                {
                    SimUI.m_instance.showMessage(StartOfDayMessages[CurrentStartOfDayMessage].toCharArray(), 3, 3, (byte)-1);
                    SimUI.m_instance.fullDrawMask = 31;
                    SimUI.m_instance.RedrawStates = 31;
                    return;
                }
                CurrentStartOfDayMessage = 0;
                // Ends the day once the clock stops, but only after pending goal checks are done.
                if (!UpdateSim() && !potentialGoalsFinished)
                {
                    SetState((byte) 28);
                    return;
                }
                // A tick that queued messages leaves input for the next frame, which shows them.
                if (CurrentStartOfDayMessage > 0)
                {
                    return;
                }
                if (SimUI.m_instance.PDAShowNewGoalOpening)
                {
                    KCanvas.m_actionCode = 0;
                    KCanvas.m_keyPressed = 0;
                }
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
                // Passes only directional, FIRE and back keys to SimUI; states 22, 23, 34 and 35
                // below filter keys in the same way.
                if (KCanvas.m_actionCode == Canvas.DOWN ||
                       KCanvas.m_actionCode == Canvas.UP ||
                       KCanvas.m_actionCode == Canvas.LEFT ||
                       KCanvas.m_actionCode == Canvas.RIGHT ||
                       KCanvas.m_actionCode == Canvas.FIRE ||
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
                if (KCanvas.m_actionCode == Canvas.LEFT ||
             	       KCanvas.m_actionCode == Canvas.RIGHT ||
             	       KCanvas.m_actionCode == Canvas.UP ||
             	       KCanvas.m_actionCode == Canvas.DOWN ||
             	       KCanvas.m_actionCode == -6)
             	   {
             	       SimUI.m_instance.Move();
             	   }
                break;

            case 34:
            case 35:
            	if (KCanvas.m_actionCode == Canvas.LEFT ||
          	       KCanvas.m_actionCode == Canvas.RIGHT ||
          	       KCanvas.m_actionCode == Canvas.FIRE ||
          	       KCanvas.m_actionCode == -6)
          	   {
          	       SimUI.m_instance.Move();
          	   }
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
        
        // Common tail: advances the game clock and ends the day when it stops.
        if (!UpdateSim() && !potentialGoalsFinished)
        {
        	SetState((byte) 28);
        }
	}

  private static boolean MoveDialog300K() {
    // Runs the scene for one frame, and variable 16 sends the player to state 16. At the end of
    // the scene the checks run in order: promotion box, a talk not opened from the student menu, a
    // post event, the selection animation, a non-student talker. If none applies, the student menu
    // opens again.
    m_scene.Move();
    if (MMSceneState.mm_variable[16] != 0) {
      SetState((byte) 16);
      return true;
    }
    if (m_scene.m_endScene) {
      if (SimUI.m_instance.showNextPromotionBox) {
        SetState((byte) 37);
        SimUI.m_instance.showNextPromotionBox = false;
        return true;
      } else if (SimUI.m_instance.prevStudentMenuChoice == -1) {
        EndScene();
        return true;
      } else if (ScenePostEvent()) {
        EndScene();
        SimUI.m_instance.prevStudentDormSelection = -1;
        return true;
      } else if (SimUI.m_instance.AnimateSelection) {
        EndScene();
        SimUI.m_instance.prevStudentDormSelection = -1;
        return true;
      }
      if(talkingTo >= 8) {
          EndScene();
          return true;
      }
          SimUI.m_instance.CreateStudentMenu();
          
          SimUI.m_instance.RedrawStates = SimUI.m_instance.fullDrawMask;
    }
    SimUI.m_instance.Move();
    return false;
  }
  
  private static boolean ScenePostEvent() {
    // Decides whether a finished dialog triggered something that should end the scene: dialogs
    // still pending, a love-point exit condition met, a hangout starting, or a goal event. Type 3
    // applies a crush or couple break when variable 17 is set.
    if (nDialogLeftInScene > 0) return true;
    if (conditionType == 21 && lovePoints >= conditionParam1) return true;
    boolean result = false;
    switch (dialogType) {
      case 0:
        if (SimUI.m_instance.HangOutWithStudent()) {
          SimUI.m_instance.prevStudentDormSelection = -1;
          return true;
        }
        // falls through
      case 4:
        result = false;

        if (talkingTo < 8) {
          // A type 3 exit condition on this student and this dialog type counts as an event.
          if (conditionType == 3 && conditionParam1 == talkingTo && conditionParam2 == dialogType)
          { return true; }
          result = Goal.genericEvent((byte) 17, SimUI.m_instance.Talker2ID)
                  || Goal.statChangeEvent(SimUI.m_instance.Talker2ID, 5);
          break;
        }
        result = false;
        break;
      case 1:
        // Date dialogs count when the exit condition's pair now has a confirmed date, or when the
        // student has any date under a type 3 condition.
        if ((conditionType == 15 && Students_AreSetup((byte) conditionParam1, (byte) conditionParam2))
                || (conditionType == 3 && Students_AreSetup((byte)conditionParam1, (byte)-1) && conditionParam2 == dialogType)) {
          return true;
        }
        result = false;
        break;

      case 3:
        if (MMSceneState.mm_variable[17] != 0)
        {
          // An established couple is split up; otherwise only the crush is cleared.
          if (Student_CoupleIdx[talkingTo] == talkingAbout)
              Student_BreakCouple(talkingTo, talkingAbout);
          else
          {
              Student_CrushIdx[talkingTo] = -1;
              result = Goal.crushDestroyedEvent();
          }
        }
        break;
      default:
        result = false;
    }
    return result;
  }
  
  private static void EndScene() {
    // EndScene applies ScenePostEvent itself and ignores its result. The dialog is released
    // synchronously by looping until releaseDialogInit reports done.
    ScenePostEvent();
    // The talk is over: a later dialog not opened from the student menu ends without it.
    SimUI.m_instance.prevStudentMenuChoice = -1;
    // With dialogs left, the state goes to -1 so the script continues; otherwise QuitDialog
    // returns to dialogNextState.
    if (nDialogLeftInScene > 0) {
      SimUI.initDialogReleaseLoading();
      while (SimUI.m_instance.releaseDialogInit() == false);  
      SetState((byte) -1);
    } else {
      SimUI.initDialogReleaseLoading();
      while (SimUI.m_instance.releaseDialogInit() == false);  
      QuitDialog();
    }
  }
  
  // Stats are 16.16 fixed point; index 4 holds mood, index 5 trust.
  public static void checkDialogEventVariables() {
    // Applies and clears the dialog result flags, so each one counts once. Variable 19 after a
    // type 4 talk gives +10 trust when variable 17 is set and -5 otherwise. After type 3, variable
    // 17 set ends the crush or couple and any date with +5 trust; otherwise both students lose 10
    // trust.
    if (MMSceneState.mm_variable[19] != 0) {
      MMSceneState.mm_variable[19] = 0;
      if (dialogType == 4) {
        if (MMSceneState.mm_variable[17] == 0) {
          Student_Stats[talkingTo][5] -= (5<<16);
        } else {
          Student_Stats[talkingTo][5] += (10<<16);
        }
      } else if (dialogType == 3) {
        if (MMSceneState.mm_variable[17] != 0) {
          if (Student_CrushIdx[talkingTo] == talkingAbout) {
            Student_CrushIdx[talkingTo] = -1;
          } else if (Student_CoupleIdx[talkingTo] == talkingAbout) {
            Student_BreakCouple(talkingTo, talkingAbout);
          }
          if (GetStudentsDate(talkingTo, talkingAbout) != -1) CancelDate(talkingTo, false);
          Student_Stats[talkingTo][5] += (5<<16);
        } else {
          Student_Stats[talkingTo][5] -= (10<<16);
          Student_Stats[talkingAbout][5] -= (10<<16);
        }
      }
    }
    // Variable 22 cancels the talker's pending date, skipping crush and couple dates, and costs 5
    // trust.
    if (MMSceneState.mm_variable[22] != 0) {
      MMSceneState.mm_variable[22] = 0;
      Student_Stats[talkingTo][5] -= (5<<16);
      CancelDate(SimUI.m_instance.Talker2ID, true);
    }    
    if (dialogType == 4 && talkingTo < 8) {
      if (MMSceneState.mm_variable[7] != 0) {
        MMSceneState.mm_variable[7] = 0;
        Student_Stats[talkingTo][5] += (5<<16);
      }
      if (MMSceneState.mm_variable[9] != 0) {
        MMSceneState.mm_variable[9] = 0;
        Student_Stats[talkingTo][5] -= (10<<16);
      }
    }
    if (MMSceneState.mm_variable[23] != 0) {
        // Show next student promotion menu
        SimUI.m_instance.showNextPromotionBox = true;
        MMSceneState.mm_variable[23] = 0;
    }
    if(talkingTo < 8) {
        // Final clamp to each student's own limits. Talkers 8 and up are not students and are
        // skipped.
        Student_Stats[talkingTo][4] = KMath.clamp(Student_Stats[talkingTo][4], 0,
                MaxMoodValue[talkingTo]<<16);
        Student_Stats[talkingTo][5] = KMath.clamp(Student_Stats[talkingTo][5], 0,
                MaxTrustValue[talkingTo]<<16);
    }
  }

  private static boolean UpdateSim() {
    // While time is paused the day simply continues.
    if (!timeActive) return true;
    long currentTime = System.currentTimeMillis();
    if (currentTime - LastUpdateTime >= 1000) {
      LastUpdateTime = currentTime;
      return UpdateSim(1);
    }
    return true;
  }
  
  private static boolean UpdateSim(int minutes) {
    // Returns false once the day is over. Otherwise it advances stats, then the clock, then
    // student states, then crush dates.
    if (!timeActive) return true;
    if (currentTimeSlot == 6 || EndOfDay) return false;
    // Messages from this tick are written from slot 0; state 5 shows them by counting this value
    // back down.
    CurrentStartOfDayMessage = 0;
    UpdateStudentsStats(minutes);
    String currentTime = new String(Time);
    // Time holds HH:MM: characters 0 and 1 are the hour, 3 and 4 the minutes.
    short minute =  Short.parseShort(currentTime.substring(3, 5));
    short hour =  Short.parseShort(currentTime.substring(0, 2));

    minute += minutes;
    // Each whole hour moves to the next slot, and the hour wraps from 12 to 1.
    while (minute >= 60) {
        minute -= 60;
        hour++;
        if (hour > 12) hour -= 12;
        // time incrementing
        currentTimeSlot++;
        // Passing slot 5 ends the day, setting the clock to 03:00 and raising EndOfDay.
        if (currentTimeSlot == 6) {
            currentTimeSlot--;
            Time[0] = '0';
            Time[1] = '3';
            Time[3] = '0';
            Time[4] = '0';
            EndOfDay = true;
            return false;
        }
        int i = 0;
        // Update student state
        for (; i < 8; i++) {
            // Students with an activity in the new slot go to it, followers (state 2) stay where
            // they are, and everyone else returns to the dorm.
            if (Student_IsActive[i] && (Student_Schedule[i][currentTimeSlot] != -1) && Student_State[i] != 2) {
                Student_State[i] = 1;
            } else if (Student_State[i] == 2) {// on date                    
                continue;
            } else {
                Student_State[i] = 0;
            }
        }
    } // for minutes
    if (hour != Short.parseShort(currentTime.substring(0, 2))) {
      LastHour = (currentTimeSlot == 5);
      SimUI.m_instance.ClockFlashingFrameCounter = 0;
      SimUI.m_instance.timeSlotChanged();
    }
    // For example, hour 9 and minute 5 give 09:05.
    Time[0] = (char) ('0' + (hour) / 10);
    Time[1] = (char) ('0' + (hour) % 10);
    Time[3] = (char) ('0' + (minute) / 10);
    Time[4] = (char) ('0' + (minute) % 10);

    byte studentB = 0;
    boolean datePlanned = false;
    // Crush dates: when a student and their crush are both at an activity in the same location
    // this slot, and neither has a date booked, they get minutes + 1 rolls against
    // crushDateChance. The first success books a state 3 date.
    for(byte i=0; i < 8; i++) {
        if(Student_CrushIdx[i] == -1) continue;
        studentB = Student_CrushIdx[i];
        for (int j = 0; j < nbDatesTonight; j++) {
          if ((dateTonight[j] & 0x00FF) == i || (dateTonight[j] >> 8) == i
              || (dateTonight[j] & 0x00FF) == studentB || (dateTonight[j] >> 8) == studentB)
          {
            datePlanned = true;
          }
        }
        if(Student_State[i] == 1 && Student_State[studentB] == 1 &&
           (Student_Schedule[i][currentTimeSlot]/3) == (Student_Schedule[studentB][currentTimeSlot]/3) &&
           crushDateChance != 0 && !datePlanned) {
            //schedule date
            for (int j = 0; j <= minutes; j++) {
              int percent = KMath.getRandom(1, 100);
              if (percent <= crushDateChance) {
                if (Game.Student_IsMale(i)) {
                  // The male goes in the high byte and the female in the low byte.
                  dateTonight[nbDatesTonight] = (short) (i<<8);
                  dateTonight[nbDatesTonight] += studentB;
                } else {
                  dateTonight[nbDatesTonight] = (short) i;
                  dateTonight[nbDatesTonight] += (short) (studentB<<8);
                }
                dateState[nbDatesTonight++] = 3;
                // Queues a message naming both students.
                StartOfDayMessages[CurrentStartOfDayMessage] = SimUI.processText(getWords(2279).toCharArray(), i);
                StartOfDayMessages[CurrentStartOfDayMessage] = SimUI.processText(StartOfDayMessages[CurrentStartOfDayMessage++].toCharArray(), studentB);
                break;
              }
            }
        }
        datePlanned = false;
    } // for student

    return true;
  }
  
  private static void UpdateStudentsStats(int minutes) {
    // Applies minutes of activity gain and decay, split at hour boundaries so each part uses its
    // own slot's schedule. At 10:50 with 30 minutes, 10 minutes count for the current slot and 20
    // for the next.
    int scheduleIndex = -1;
    String time = new String(Time);
    int currentTS = currentTimeSlot;
    int startMinute = 60 - Short.parseShort(time.substring(3, 5));

    while (minutes > 0 && currentTS < 6) {
      int durationInMinutes = (minutes > startMinute) ? startMinute : minutes;
      //Update student stats first
      for (int i = 0; i < 8; i++) {
          if (!Student_IsActive[i]) { scheduleIndex = -1; continue;}
          // Students following the player (state 2) gain nothing from their schedule.
          if (Student_State[i] != 2 && Student_Schedule[i][currentTS] != -1) {
              scheduleIndex = Student_Schedule[i][currentTS] / 3;
              // Only locations 0 to 3 train a skill, and the location index is also the stat
              // index.
              if (scheduleIndex < 4) {
                  //Set particular skill and mood depending on the group of students.
                  byte oldStatValue = (byte) (Student_Stats[i][scheduleIndex]>>16);
                  int intensity = intensityRates[(Student_Schedule[i][currentTS] % 3)];
                  // Intensity 1 (rate 2) for 30 minutes adds 2 * 65536 * 30 / 60 = 65536, one
                  // point.
                  Student_Stats[i][scheduleIndex] += (intensity<<16)*durationInMinutes/60;
                  Student_Stats[i][scheduleIndex] = KMath.clamp(Student_Stats[i][scheduleIndex], 0, (100<<16));
                  byte newStatValue = (byte) (Student_Stats[i][scheduleIndex]>>16);
                  if(newStatValue > oldStatValue)
                      Goal.statChangeEvent(i, scheduleIndex);
                  // modify mood too
                  intensity = moodIntensityRates[(Student_Schedule[i][currentTS] % 3)];
                  Student_Stats[i][4] += (intensity<<16)*durationInMinutes/60;
                  Student_Stats[i][4] = KMath.clamp(Student_Stats[i][4], 0, (MaxMoodValue[i]<<16));
                  Goal.statChangeEvent(i, 4);
                  String s = SetStudentMoodState((byte) i);
                  if(s != null)
                      StartOfDayMessages[CurrentStartOfDayMessage++] = s;
              }
          }
          //Now check character decay rates for skills for this student
          for (int stat = 0; stat < 4; stat++) {
            // The trained stat does not decay; scheduleIndex is reset for each student below.
            if(scheduleIndex == stat) continue;
            int theDecayRate = 1;
            if(stat == Student_StrengthStatIdx[i]) {
                theDecayRate = 2;
            }
            else if(stat == Student_FlawStatIdx[i]) {
                theDecayRate = 0;
            }
            Student_Stats[i][stat] -= (durationInMinutes)*statDecayValues[theDecayRate];
            Student_Stats[i][stat] = KMath.clamp(Student_Stats[i][stat], 0, 100<<16);
          }
          scheduleIndex = -1;
      }
      // After the first part, each later part may cover a full hour.
      minutes -= startMinute;
      startMinute = 60;
      currentTS++;
    }
  }

  
  public static final void goToPhase(byte phase) {
    // Loads a phase. The record is a short size, that many command bytes, a byte saying whether an
    // exit condition follows, then the condition type and its parameters. A phase with no commands
    // and no condition is skipped by recursing to the next one; the sim file stays loaded for that
    // and is dropped at the end.
    KFileBuffer file = loadSimFile();
    file.Seek(phaseFileOffsets[phase]);
    short commandsSize = file.readShort();
    if (commands != null) {
      KResource.releaseRes(commands.ro_hHandle);
      commands = null;
    }
    // The command bytes become a resource that executeCommands and fastForwardToPhase read; the
    // old resource is released first.
    commands = KResource.addUserResource(new KFileBuffer(file, file.Tell(), commandsSize));
    currentPhase = phase;
    file.Seek(file.Tell() + commandsSize);
    byte condTrue = file.readByte();
    if (condTrue == 0) conditionType = -1;
    else {
      conditionType = file.readByte();
      // Parameters by condition type: 0 and 21 take a short, 6 a byte, 3 and 15 two bytes, and
      // other types none.
      if (conditionType == 0) {
        conditionParam1 = file.readShort();
      } else if (conditionType == 6) {
        conditionParam1 = file.readByte();
      } else if (conditionType == 3 || conditionType == 15) {
        conditionParam1 = file.readByte();
        conditionParam2 = file.readByte();
      } else if (conditionType == 21) {
        conditionParam1 = file.readShort();
      }
    }
    if (commandsSize == 0 && conditionType == -1) {
      goToPhase((byte) (phase+1));
    } else releaseSimFile();
  }

    private static boolean executeCommands()
    {
        byte command = 0;
        KFileBuffer cmds = (KFileBuffer)commands.ro_ref;

        while(!cmds.EOF())
        {
            command = cmds.readByte();

            switch(command)
            {
                case 0: // student_makeActive
                    byte student=cmds.readByte();
                    Student_MakeActive(student);
                    break;

                case 2: // UnlockMiniGame
                    byte game=cmds.readByte();
                    KUtils.setBit(settings,game,true);
                    break;

                case 3: // NewGoal
                    Goal g=new Goal(cmds,true,true);
                    g.staticGoalCheck();

                    if(SimUI.m_instance.Exclamation==null)
                        SimUI.m_instance.Exclamation=KResource.load((short)3073,1);

                    if(cupidRank>0)
                    {
                        // PDA ALERT SHOW
                        SimUI.m_instance.PDAShowNewGoal=true;
                        SimUI.m_instance.PDAShowNewGoalOpening=true;
                        SimUI.m_instance.PDAHighlight=false;
                        SimUI.m_instance.AlertBoltY=0;

                        SimUI.m_instance.PDAAlertCurrentWidth=2;
                        SimUI.m_instance.PDAAlertCurrentHeight=2;
                        SimUI.m_instance.PDAAlertFrameCpt=SimUI.m_instance.FrameCpt;
                        SimUI.m_instance.PDAAlertTime=System.currentTimeMillis();
                    }
                    break;

                case 4: // PromotePlayer
                    // 1 - initialize new goals
                    chapterName = getWords(cmds.readShort()).toCharArray();
                    prevPromotion=nextPromotion;
                    lovePoints = prevPromotion;
                    nextPromotion=cmds.readShort();
                    Goal.loadChapterGoals(++cupidRank);
                    Goal.clearGoals();
                    Goal.promotionExam=false;
                    Goal.updateGoalList();
                    if (cupidRank == 6)
                    {
                        Student_CoupleIdx[0] = -1;
                        Student_CoupleIdx[7] = -1;
                    }
                    SetState((byte)45);
                    SimUI.eradicateAreaLayer();
                    SimUI.m_instance.releaseGradient();
                    return true;

                case 5: // SetupStudent
                    byte studentId = cmds.readByte();
                    byte area = cmds.readByte();
                    setBeat(studentId,  area);
                    break;

                case 7: // ShowDialog
                    // Uses up one of the dialogs counted by command 53.
                    nDialogLeftInScene--;
                    talkingTo=cmds.readByte();
                    byte location=cmds.readByte();
                    setBeat(talkingTo,location);

                    // In the ending, the scene gets the female's index and her partner as
                    // variables 1 and 21.
                    if(TheEnd)
                    {
                        MMSceneState.mm_variable[1]=currentEndPhase;
                        MMSceneState.mm_variable[21] =Student_CoupleIdx[currentEndPhase];
                    }
                    showDialog((byte)4,(byte)42,m_state);
                    return true;

                case 8: // GotoArea
                    byte areaIdx=cmds.readByte();
                    GotoArea(areaIdx);
                    return true;

                case 9: // ShowMessage
                    byte flags;

                    // A finished scene is cleaned up before the message is shown.
                    if(m_scene != null && m_scene.m_endScene)
                        sceneCleanUp();

                    char[] msgText = getWords(cmds.readShort()).toCharArray();
                    byte alignment=cmds.readByte();
                    int orientation=3;
                    boolean containsDollarSymbol=false;

                    // A $ in the raw text makes it load the font assets before the message is
                    // shown.
                    for(int i=0;i<msgText.length;i++)
                        if(msgText[i]=='$')
                        {
                            containsDollarSymbol=true;
                            break;
                        }

                    msgText=SimUI.processText(msgText,(byte)-1).toCharArray();

                    // Alignments 0, 1 and 2 map to box anchors; any other value keeps 3.
                    switch(alignment)
                    {
                        case 0:
                            orientation = 33;
                            break;

                        case 1:
                            orientation = 3;
                            break;

                        case 2:
                            orientation = 17;
                            break;
                    }

                    if(containsDollarSymbol)
                        SimUI.LoadFontAssets();

                    flags=cmds.readByte();

                    // Flag 1 returns to the current state when the message closes.
                    if(flags == 1)
                    {
                        SimUI.m_instance.showMessage(msgText,orientation,3,m_state);
                    }
                    else
                    {
                        SimUI.m_instance.showMessage(msgText,orientation,3,(byte)-1);
                    }

                    return true;

                case 12: // ForceLockedInMode
                    lockedInMsg=getWords(cmds.readShort()).toCharArray();
                    break;

                case 13: // RemoveLITalker
                    lockedInMsg=null;
                    break;

                case 15: // StudentsCrushesChance
                    crushChance=cmds.readByte();
                    break;
                case 16: // StudentsCouplesDateChance
                    crushDateChance = cmds.readByte();
                    break;

                case 18: // DynamicPotentialGoals
                    byte enable=cmds.readByte();
                    Goal.dynamicGoals=(enable!=0);
                    if(!Goal.dynamicGoals)
                        Goal.clearGoals();
                    else
                    {
                        // UPDATE POTENTIALS
                        byte prevNGoals=Goal.nCurrentGoals;
                        Goal.updateGoalList();
                        CheckForNewGoalsToNotify(prevNGoals);
                    }

                    break;

                case 21: // SetTimeActive
                    globalTimeActive=(cmds.readByte()==1?true:false);
                    timeActive=globalTimeActive;
                    break;

                case 22: // UnlockStore
                    storeUnlocked=true;
                    break;

                case 23: // UnlockCrush
                    crushesUnlocked=true;
                    break;

                case 24: // UnlockCouple
                    couplesUnlocked=true;
                    break;

                case 25: // FlipDatingTip
                    byte val = 10;
                    KUtils.setBit(settings, val, (!KUtils.getBit(settings,val)));
                    SimUI.m_instance.menuInGameMenuIdx = -1;
                    break;

                case 28: // UnlockTheEnd
                    endHangOutEnabled=true;
                    break;

                case 29: // RestrictMoodValue
                    byte student_id=cmds.readByte();
                    byte stat=cmds.readByte();
                    // The limit is a whole-point byte turned into fixed point. The stat is only
                    // lowered, never raised.
                    int limit=cmds.readByte()<<16;

                    if(Student_Stats[student_id][stat]>limit)
                        Student_Stats[student_id][stat]=limit;

                    SetStudentMoodState(student_id);
                    break;

                case 30: // ForceNoHangOut
                    byte id=cmds.readByte();
                    byte yesNo=cmds.readByte();

                    if(id==-1)
                        for(int i=0;i<8;i++)
                            Student_WillNotHangOut[i]=yesNo;
                    else
                        Student_WillNotHangOut[id]=yesNo;
                    break;

                case 31: // CrushTimeLimit
                    crushTimeLimitsActive=cmds.readByte();
                    break;

                case 32: // DoFateSelect
                    // Set to -1 so state 110's first increment shows student 0.
                    currentFateIdx=-1;
                    SetState((byte)110);
                    return true;

                case 33: // SetupCrushes
                    CreateCrushes(cmds.readByte());
                    break;

                case 34: //	EnterTowerMode
                    timeActive=false;
                    SetState((byte)51);
                    return true;

                case 35: // OverrideKey
                    // Injects a key from scriptKeyMapping for the rest of this frame and can hide
                    // the next draw. Returning false lets Move act on the key.
                    KCanvas.m_actionCode = scriptKeyMapping[cmds.readByte()];
                    silentKey=(cmds.readByte()==1?true:false);
                    return false;

                case 36: // WaitTime
                    // The wait is the unsigned byte times 100, so 25 gives 2500. Type 0 freezes
                    // Move; any other type only delays the commands.
                    short waitTime=(short)(((int)cmds.readByte()&0xFF)*100);
                    byte type=cmds.readByte();

                    if(type==0)
                        scriptGlobalTimer=waitTime;
                    else
                        scriptLocalTimer=waitTime;

                    return true;

                case 37: // SetKeyIgnore
                    ignoreKey=true;
                    return true;

                case 38: // ClearKeyIgnore
                    ignoreKey=false;
                    return true;

                case 39: // EndingSequence
                    // The ending: the tip flag is cleared, the menu closed and six ending phases
                    // chosen. Each of females 0 to 3 has four phases, one per male partner 4 to 7,
                    // followed by two shared phases. With currentPhase 40 and female 0 paired with
                    // male 5, her phase is 40 + 1 + 1 = 42.
                    val =10;
                    KUtils.setBit(settings, val, false);
                    SimUI.m_instance.menuInGameMenuIdx = -1;

                    m_in_game_menu=false;
                    TheEnd=true;
                    setIndicatorLeft((byte)0);

                    currentEndPhase=0;
                    int i=0;
                    EndPhases=new byte[6];

                    EndPhases[i++]=(byte)(currentPhase+1+(Student_CoupleIdx[0]-4));
                    EndPhases[i++]=(byte)(currentPhase+1+4+(Student_CoupleIdx[1]-4));
                    EndPhases[i++]=(byte)(currentPhase+1+8+(Student_CoupleIdx[2]-4));
                    EndPhases[i++]=(byte)(currentPhase+1+12+(Student_CoupleIdx[3]-4));
                    EndPhases[i++]=(byte)(currentPhase+1+16);
                    EndPhases[i]=(byte)(EndPhases[i-1]+1);

                    // Set directly, without SetState's side effects, so the ending starts from the
                    // area state with the area state as previous.
                    m_state=m_previous_state=5;
                    goToPhase(EndPhases[currentEndPhase]);
                    return true;

                case 40: // LockArea
                    AreaLocked=cmds.readByte();

                    if(AreaLocked==6)
                    {
                        setIndicatorLeft((byte)0);
                        m_indicator_left_bck=0;
                    }
                    break;

                case 41: // UnlockArea
                    if(AreaLocked==6)
                    {
                        setIndicatorLeft((byte)1);
                    }

                    AreaLocked=-1;
                    break;

                case 42: // UnlockPDA
                    SimUI.m_instance.PDAEnabledStr= getWords(806);
                    PDAEnabled=true;

                    if(SimUI.m_instance.Exclamation==null)
                        SimUI.m_instance.Exclamation=KResource.load((short)3073,1);

                    // PDA alert ShowNewGoal
                    SimUI.m_instance.PDAShowNewGoal=true;
                    SimUI.m_instance.PDAShowNewGoalOpening=true;
                    SimUI.m_instance.PDAHighlight=false;
                    SimUI.m_instance.AlertBoltY=0;

                    SimUI.m_instance.PDAAlertCurrentWidth=2;
                    SimUI.m_instance.PDAAlertCurrentHeight=2;
                    // The alert box is the PDA text width plus 4.
                    SimUI.m_instance.PDAAlertWidth=(byte)(SimUI.TextWidth(SimUI.m_instance.PDAEnabledStr.toCharArray(),0,SimUI.m_instance.PDAEnabledStr.length())+4);
                    SimUI.m_instance.PDAAlertFrameCpt=SimUI.m_instance.FrameCpt;
                    SimUI.m_instance.PDAAlertTime=System.currentTimeMillis();
                    SimUI.m_instance.RedrawStates=SimUI.m_instance.fullDrawMask;

                    setIndicatorLeft((byte)4);
                    break;

                case 43:
                    SetState((byte)37);
                    return true;

                case 44: // Clear all crush and couple data
                    DestroyCouples();
                    DestroyCrushes();
                    return true;
                case 45: // Student_SetMaxMood
                    byte studId = cmds.readByte();
                    byte value = cmds.readByte();

                    if(studId == -1)
                        for(int s = 0; s < 8; ++s)
                            MaxMoodValue[s] = value;
                    else
                        MaxMoodValue[studId] = value;
                    break;
                case 46: // Student_SetupDesire
                    DesiresUnlocked=true;
                    // If the player is outside in the area view, resources are freed and loading
                    // restarts so the area is rebuilt with the new feature.
                    if(m_state == 5 && currentLocation == 4)
                    {
                        SimUI.m_instance.ReleaseRessources();
                        m_loading=true;
                    }
                    break;
                case 47: // Student_SetupLoveLevel
                    LoveStatusUnlocked=true;
                    if(m_state == 5 && currentLocation == 4)
                    {
                        SimUI.m_instance.ReleaseRessources();
                        m_loading=true;
                    }
                    break;
                case 48: // Student_ScheduleFree - clear all slots of one day
                    // Clears every slot whose location equals the given byte. If that is the
                    // current slot, a student who is not following goes to the dorm.
                    byte stud_id = cmds.readByte();//student id
                    byte dayId = cmds.readByte();//day id
                    for(int j = 0; j < Student_Schedule[stud_id].length; ++j)
                        if(Student_Schedule[stud_id][j]/3 == dayId)
                        {
                            Student_Schedule[stud_id][j] = -1;
                            if(j == Game.currentTimeSlot)
                                Student_State[stud_id] = 0;
                        }
                    break;
                case 49: // AnimateSelection
                    SimUI.m_instance.AnimateSelection = true;
                    SimUI.m_instance.SelectAnimYOffset = 1;
                    break;
                case 50: // StopAnimateSelection
                    SimUI.m_instance.AnimateSelection = false;
                    SimUI.m_instance.RedrawStates = SimUI.m_instance.fullDrawMask;
                    break;
                case 51: // DisableIndicator
                    IndicatorEnabled = false;
                    setIndicatorCenter((byte)0);
                    break;
                case 52: // EnableIndicator
                    IndicatorEnabled = true;
                    setIndicatorCenter((byte)6);
                    if(m_state != 26 && PDAEnabled)
                    {
                        // enable the indicator icon only if none PDA view is running
                        setIndicatorLeft((byte)4);
                    }
                    else if (!PDAEnabled)
                    {
                        setIndicatorLeft((byte)0);
                    }
                    else
                    {
                        setIndicatorLeft((byte)1);
                    }
                    break;
                case 53: // SetDialogsNS
                    nDialogLeftInScene = cmds.readByte();//nDialogs
                    break;
                case 54:
                    // A forced back key (-6) shows only the left soft key and locks the keys until
                    // it is pressed.
                    forceKey = scriptKeyMapping[cmds.readByte()];
                    if(forceKey == -6)
                    {
                        setIndicatorLeft((byte) 4);
                        setIndicatorCenter((byte)0);
                        setIndicatorRight((byte) 0);
                        m_indicator_ignore=true;
                    }
                    return false;
                case 55:
                    isBeatIntroDisabled = false;
                    return false;
                case 56:
                    isBeatIntroDisabled = true;
                    return false;
                case 57: // Student_SetMaxTrust
                    studId = cmds.readByte();
                    value = cmds.readByte();
                    if(studId == -1)
                        for(int s = 0; s < 8; ++s)
                            MaxTrustValue[s] = value;
                    else
                        MaxTrustValue[studId] = value;
                    break;
                default:
                    break;

            }
        }
        boolean has_accomplished=false;

        // Exit conditions: 11 is the promotion exam being ready, 0 a goal done, 6 being at a
        // location on the area view (-1 for any), 12 being in the PDA, 15 two students with a
        // confirmed date, 3 dialog-related, 18 being in the nanogame, 21 enough love points, and
        // -1 none.
        if(conditionType == 11)
        {
            if(Goal.promotionExam)
            {
                has_accomplished=true;
            }
        }
        else if (conditionType == 0)
        {
            if(!potentialGoalsFinished && Goal.isGoalAccomplished(conditionParam1))
                has_accomplished = true;
        }
        else if (conditionType == 6)
        {
            if(Game.m_state == 5 &&
                    (Game.currentLocation == conditionParam1 || conditionParam1 == -1))
                has_accomplished = true;
        }
        else if(conditionType == 12)
        {
            if(Game.m_state == 26)
            {
                has_accomplished=true;
            }
        }
        else if(conditionType == 15)
        {
            if(Students_AreSetup((byte)conditionParam1, (byte)conditionParam2))
                has_accomplished = true;
        }
        else if(conditionType == 3)
        {
            // During the ending, a type 3 condition just steps to the next ending phase and runs
            // it, staying on the last one.
            if(TheEnd)
            {
                currentEndPhase++;

                if(currentEndPhase>=EndPhases.length)
                {
                    currentEndPhase--;
                    return false;
                }

                goToPhase(EndPhases[currentEndPhase]);
                setIndicatorLeft((byte)0);
                return executeCommands();
            }
            else
            {
                // Outside the ending, type 3 is met by a date for the student (second parameter
                // 1), by a type 4 talk with that student just ending, or by any type 4 talk when
                // the student is -1.
                if(conditionParam2==1 && Students_AreSetup((byte)conditionParam1, (byte)-1))
                    has_accomplished=true;
                else
                {
                    if(conditionParam1==SimUI.m_instance.Talker2ID)
                    {
                        // The previous states listed here are the ones a finished talk returns
                        // from.
                        if (conditionParam2 ==4 && (m_previous_state == 18 || m_previous_state == 17 || m_previous_state == 43 || m_previous_state == 42))
                            has_accomplished=true;
                    }
                    else
                    {
                        if(conditionParam1==-1 && conditionParam2 ==4)
                            has_accomplished=true;
                    }
                }
            }
        }
        else if(conditionType == 18)
        {
            if(Game.m_state == 16)
                has_accomplished=true;
        }
        else if (conditionType == 21)
        {
            if(lovePoints >= conditionParam1)
                has_accomplished = true;
        }
        else if (conditionType == -1)
        {
            // no condition: go straight to the next phase
            has_accomplished = true;
        }

        if(has_accomplished)
        {
            byte nextPhase= (byte) (currentPhase + 1);

            // The last phase stays current once it is reached.
            if(nextPhase == nPhases)
                return false;

            goToPhase(nextPhase);
            return executeCommands();
        }

        return false;
    }
    
    public static void fastForwardToPhase(byte phase, boolean wantActions)
    {
        // Replays phases up to phase without interaction. Each loop first settles the current exit
        // condition, then loads the next phase and applies its flag-setting commands while
        // skipping the arguments of the rest. With wantActions false, as in load, goals and stats
        // are left for the save data to restore.
        if (phase == currentPhase)
        {
            return;
        }
 
        SimUI.eradicateAreaLayer();
        SimUI.m_instance.releaseGradient();
         
        while (currentPhase < phase)
        {
            if (conditionType == 11)
            {
                Goal.promotionExam = true;
                if (wantActions)
                {
                    Goal.clearGoals();
                }
            }

            if (wantActions && conditionType == 0)
            {
                int idx = Goal.findGoalIndex(conditionParam1);
                if (idx >= 0)
                {
                    Goal g = Goal.currentGoals[idx];
                    // Exit goal was a crush one: clear every crush.
                    if (g.type == 29)
                    {
                        for (int i = 0; i < Game.nUnlockedStudent; i++)
                        {
                            Game.Student_CrushIdx[i] = (byte)-1;
                            Game.Student_CrushDaysLeft[i] = (byte)-1;
                        }
                    }
                }

                Goal.removeGoalsByExitCondition(conditionParam1);
            }

            goToPhase((byte)(currentPhase + 1));

            // The skips for commands 9, 35, 36, 40, 48 and 54 match the argument sizes
            // executeCommands reads for them, keeping the scan aligned.
            KFileBuffer fb = (KFileBuffer)commands.ro_ref;
            while (!fb.EOF())
            {
                final byte command = fb.readByte();

                switch (command)
                {
                    case 8: // location
                    {
                        currentLocation = fb.readByte();
                    }
                    break;

                    case 22: // enable store
                        storeUnlocked = true;
                    break;

                    case 23: // enable crush
                        crushesUnlocked = true;
                    break;

                    case 24: // enable couples
                        couplesUnlocked = true;
                    break;

                    case 0: // create student
                    {
                        Student_MakeActive(fb.readByte());
                    }
                    break;

                    case 21: // starts the time
                    {
                        byte enable = fb.readByte();

                        timeActive = enable == 1;
                        globalTimeActive = timeActive;
                    }
                    break;

                    case 31:
                    {
                        crushTimeLimitsActive = fb.readByte();
                    }
                    break;

                    case 12: // sets the locked msg
                    {
                        lockedInMsg = getWords(fb.readShort()).toCharArray();
                    }
                    break;

                    case 13: // clears the locked msg
                        lockedInMsg = null;
                    break;

                    case 28: // enable the end hang out button
                        endHangOutEnabled = true;
                    break;

                    case 15: // crush chance
                    {
                        crushChance = fb.readByte();
                    }
                    break;

                    case 16: // crush date chance
                    {
                        crushDateChance = fb.readByte();
                    }
                    break;

                    case 18: // set bool if random/dynamic quests are allowed
                    {
                        byte enable = fb.readByte();
                        Goal.dynamicGoals = enable != 0;
                        if (wantActions && !Goal.dynamicGoals)
                        {
                            Goal.clearGoals();
                        }
                    }
                    break;

                    case 26:
                    {
                        byte state = fb.readByte();
                    }
                    break;

                    case 40:
                        fb.skip(1);
                    break;

                    case 30: // students who won't hang out
                    {
                        byte idx = fb.readByte();
                        byte state = fb.readByte();
                        if (idx == (byte)-1)
                        {
                            for (int i = 0; i < 8; i++)
                            {
                                Student_WillNotHangOut[i] = state;
                            }
                        }
                        else
                        {
                            Student_WillNotHangOut[idx] = state;
                        }
                    }
                    break;

                    case 2: // sets a settings bit
                    {
                        byte settingBit = fb.readByte();
                        KUtils.setBit(
                            settings,
                            settingBit,
                            true);
                    }
                    break;

                    case 33:
                    {
                        if (wantActions)
                        {
                            CreateCrushes(fb.readByte());
                        }
                        else
                        {
                            fb.skip(1);
                        }
                    }
                    break;

                    case 44:
                    {
                        if (wantActions)
                        {
                            DestroyCouples();
                        }
                    }
                    break;

                    case 42: // enable PDA
                        PDAEnabled = true;
                    break;

                    case 35:
                    	fb.skip(2);
                    break;

                    case 36:
                        fb.skip(2);
                    break;

                    case 3: // creates a goal
                    {
                        if (wantActions)
                        {
                            new Goal(fb, true, false);
                        }
                        else
                        {
                            new Goal(fb, false, false);
                        }
                    }
                    break;

                    case 47: // love status unlocked
                         LoveStatusUnlocked = true;
                    break;

                    case 7:
                    {
                        byte studentIdx = fb.readByte();
                        byte beatIdx = fb.readByte();
                        SimUI.m_instance.Talker2ID = studentIdx;
                        // Records state 18 as the previous state, so a type 3 talk condition
                        // counts as met when it is checked.
                        m_previous_state = 18;
                        if (--nDialogLeftInScene < 0)
                        {
                            nDialogLeftInScene = 0;
                        }

                        if (wantActions)
                        {
                            setBeat(studentIdx, beatIdx);
                        }
                    }
                    break;

                    case 29: // caps a student stat
                    {
                        if (wantActions)
                        {
                            final byte student = fb.readByte();
                            final byte stat = fb.readByte();
                            int target = fb.readByte();

                            target <<= 16;
                            if (Student_Stats[student][stat] > target)
                            {
                                Student_Stats[student][stat] = target;
                            }
                        }
                        else
                        {
                        	fb.skip(3);
                        }
                    }
                    break;

                    case 57: // Sets trust max to [amt] for student [idx]
                    {
                        final byte idx = fb.readByte();
                        final byte val = fb.readByte();
                        if (idx == (byte)-1)
                        {
                            for (int i = 0; i < 8; i++)
                            {
                                MaxTrustValue[i] = val;
                            }
                        }
                        else
                        {
                            MaxTrustValue[idx] = val;
                        }
                    }
                    break;

                    case 48:
                    	fb.skip(2);
                    break;

                    case 46: // desires unlocked
                        DesiresUnlocked = true;
                    break;

                    case 45: // Sets mood max to [amt] for student [idx]
                    {
                        final byte idx = fb.readByte();
                        final byte val = fb.readByte();

                        if (idx == (byte)-1)
                        {
                            for (int i = 0; i < 8; i++)
                            {
                                MaxMoodValue[i] = val;
                            }
                        }
                        else
                        {
                            MaxMoodValue[idx] = val;
                        }
                    }
                    break;

                    case 9:
                    	// Four bytes: a string index short, the alignment and the flags.
                    	fb.skip(4);
                    break;

                    // This is a promotion: the chapter's name, then the new target. When actions
                    // are wanted, love points are reset to the old target, which is the threshold
                    // of the rank just reached.
                    case 4:
                    {
                        cupidRank++;
                        chapterName = getWords(fb.readShort()).toCharArray();
                        prevPromotion = nextPromotion;
                        nextPromotion = fb.readShort();
                        Goal.promotionExam = false;
                        if (wantActions)
                        {
                            lovePoints = prevPromotion;
                            Goal.clearGoals();
                        }
                        currentLocation = 4;
                    }
                    break;

                    case 5:
                    {
                        final byte studentIdx = fb.readByte();
                        final byte beatIdx = fb.readByte();
                        if (wantActions)
                        {
                            setBeat(studentIdx, beatIdx);
                        }
                    }
                    break;

                    case 54:
                    	fb.skip(1);
                    break;

                    case 53:
                    {
                        byte enabled = fb.readByte();
                    }
                    break;

                    case 51: // desire indicators
                    {
                        IndicatorEnabled = false;
                    }
                    break;

                    case 52: // desire indicators
                    {
                        IndicatorEnabled = true;
                    }
                    break;

                    case 25: // toggles settings bit 10
                    {
                        if (KUtils.getBit(settings, 10))
                        {
                            KUtils.setBit(settings, 10, false);
                        }
                        else
                        {
                            KUtils.setBit(settings, 10, true);
                        }
                        SimUI.m_instance.menuInGameMenuIdx = -1;
                    }
                    break;

                    case 55:
                        isBeatIntroDisabled = false;
                    break;

                    case 56:
                        isBeatIntroDisabled = true;
                    break;

                    default:
                    break;
                }
            }
        }

        Goal.loadChapterGoals(cupidRank);
        if (wantActions && Goal.dynamicGoals)
        {
            Goal.nCurrentGoals = 0;
            Goal.updateGoalList();
        }

        if (wantActions)
        {
            // Topic tracking restarts after a fast forward with actions.
            beatInitSeen = -1;
            for (int i = 0; i < topicsUsed.length; i++)
            {
                topicsUsed[i] = 0;
            }
        }
        // Ends on the area view.
        SetState((byte)5);
    }

    public static void EnterDialog()
    {
    	SetState(dialogState);
    }

    public static void QuitDialog()
    {
    	// Fires the trust goal event for the talker, then returns to the state set when the dialog
    	// was loaded.
    	Goal.statChangeEvent(SimUI.m_instance.Talker2ID, 5);
    	SetState(dialogNextState);
    }

    public static void showTrashTalk(byte student, boolean interactive)
    {
        byte topic;
        talkingTo = student;
        // Trash talk is about the student's crush, or about their partner when they have no crush.
        if (Student_CrushIdx[student] == -1)
        {
            topic = Student_CoupleIdx[student];
        }
        else
        {
            topic = Student_CrushIdx[student];
        }

        talkingAbout = topic;

        if (interactive)
        {
            showDialog((byte)3, (byte)42, (byte)5);
        }
        else
        {
            LoadDialogScene((byte)3, (byte)42, (byte)5);
        }
    }

    public static void showDialog(byte type, byte nextState, byte nextState2)
    {
        // Loads the scene and enters it at once.
        LoadDialogScene(type, nextState, nextState2);
        LaunchDialogState();
    }

    public static void LoadDialogScene(byte type, byte nextState, byte nextState2)
    {
        // Prepares a dialog by setting the dialog variables from student data before the scene
        // starts. A next state of -1 or 47 becomes 5.
        if (m_scene != null)
        {
            sceneCleanUp();
        }

        SimUI.m_instance.ItemActivated = false;

        dialogType = type;
        dialogState = nextState;
        if (nextState2 == -1)
        {
            nextState2 = 5;
        }

        if (nextState2 == 47)
        {
            nextState2 = 5;
        }

        dialogNextState = nextState2;

        // Student variables are set only for students 0 to 7.
        if (talkingTo < 8)
        {
            MMSceneState.mm_variable[14] =
                    Student_HasCrush(talkingTo) ? 1 : 0;
            MMSceneState.mm_variable[15] =
                    Student_CrushIdx[talkingTo] == talkingAbout ? 1 : 0;

            MMSceneState.mm_variable[13] =
                    Student_CoupleIdx[talkingTo] == talkingAbout ||
                            Student_IsDatingWith(talkingTo, talkingAbout) ?
                                    1 : 0;
            MMSceneState.mm_variable[12] =
                    Student_GetDateStatus(talkingTo);
            MMSceneState.mm_variable[6] =
                    Student_CheckTrust(
                            talkingTo,
                            type) ? 1 : 0;
            MMSceneState.mm_variable[20] = Student_WillNotHangOut[talkingTo];
        }

        MMSceneState.mm_variable[17] = 0;
        MMSceneState.mm_variable[0]  = type;
        MMSceneState.mm_variable[7]  = 0;
        MMSceneState.mm_variable[10] = 0;
        MMSceneState.mm_variable[9]  = 0;
        MMSceneState.mm_variable[11] = 0;

        characToAnim[11] = characToAnim[talkingTo];
        characToAnim[8] = 0x2402;

        // Outside state 42, the trust meter is shown for students and hidden for other talkers and
        // for type 5.
        if (m_state != 42)
        {
            if (talkingTo < 8 && type != 5)
            {
                SimUI.m_instance.showTrustMood(2, talkingTo);
            }
            else
            {
            	SimUI.m_instance.hideTrustMood();
            }
        }

        SimUI.m_instance.Talker1ID = 8;
        SimUI.m_instance.Talker2ID = talkingTo;
        // diaVar1 keeps its old value when no student is being discussed.
        if (talkingAbout >= 0)
        {
            diaVar1 = getWords(Student_Names[talkingAbout]).toCharArray();
        }

        // For type 1, dateIdx is the index of the student's date tonight, or -1 when there is
        // no date. With no date, a date is set up if the student trusts enough, or if they have a
        // crush and are being asked about that crush.
        if (type == 1)
        {
            byte dateIdx = GetStudentDate(talkingTo, false);
            diaVar2 = null;
            if (dateIdx == -1)
            {
                if (Student_HasCrush(talkingTo))
                {
                    diaVar2 =
                            getWords(
                                    Student_Names[Student_CrushIdx[talkingTo]]).toCharArray();
                }
            }
            else
            {
                if (dateState[dateIdx] == 3)
                {
                    final byte bSo1  = GetDateStudent1(dateIdx);
                    final byte bSo2  = GetDateStudent2(dateIdx);
                    if ((bSo1 == talkingAbout || bSo2 == talkingAbout) &&
                            (bSo1 == talkingTo || bSo2 == talkingTo))
                    {
                        MMSceneState.mm_variable[24] = 1;
                    }
                }
                else if (MMSceneState.mm_variable[13] == 0)
                {
                    diaVar2 =
                            getWords(Student_Names[Student_GetDatedStudent(talkingTo)]).toCharArray();
                }
            }

            if (dateIdx == -1)
            {
                boolean hasCrush  =
                        MMSceneState.mm_variable[14] == 1;
                boolean crushIsTalkingAbout   =
                        MMSceneState.mm_variable[15] == 1;
                boolean trustExceeded       =
                        MMSceneState.mm_variable[6] == 1;
                boolean setUpDate         = false;

                if (hasCrush)
                {
                    if (crushIsTalkingAbout || trustExceeded)
                    {
                        setUpDate = true;
                    }
                }
                else
                {
                    if (trustExceeded)
                    {
                        setUpDate = true;
                    }
                }

                if (setUpDate)
                {
                    Student_SetUpOnADateWith(
                            talkingTo,
                            talkingAbout);
                }
            }
        }

        if (type == 3)
        {
            // The topic is picked from four unused ones, and variable 2 gives the gender of the
            // student being discussed.
            MMSceneState.mm_variable[5] =
                getRandomIndex(
                        trashTopicsUsed,
                        talkingTo,
                        4);
            MMSceneState.mm_variable[2]   =
                Student_IsMale(talkingAbout) ? 1 : 0;

            m_scene = new MMSceneState((short)15361);
        }
        else if (type == 4)
        {
            beatInitSeen |= (1 << talkingTo);
            MMSceneState.mm_variable[4]           = beatIndex[talkingTo];
            // On the first talk since setBeat, the topic is -1 and the slot is marked as started.
            if (topicsUsed[talkingTo] != -1)
            {
                MMSceneState.mm_variable[5] = getRandomIndex(
                        topicsUsed,
                        talkingTo,
                        4);
            }
            else
            {
                MMSceneState.mm_variable[5] = -1;
                topicsUsed[talkingTo] = 0;
            }

            m_scene = new MMSceneState(characToScene[talkingTo]);
        }
        else if (type == 5)
        {
            // Type 5 takes the pair from currentFateIdx and that student's partner.
            talkingAbout = currentFateIdx;
            talkingTo = Student_CoupleIdx[currentFateIdx];

            SimUI.m_instance.Talker1ID  = talkingAbout;
            SimUI.m_instance.Talker2ID  = talkingTo;

            characToAnim[8]       = characToAnim[talkingAbout];

            MMSceneState.mm_variable[1]  = talkingAbout;
            MMSceneState.mm_variable[21] = talkingTo;

            m_scene = new MMSceneState((short)15360);
        }
        else if (type == 0 || type == 1 || type == 6)
        {
            m_scene = new MMSceneState((short)15360);
        }

        m_scene.StartScene();
    }

    private static void LaunchDialogState()
    {
        // Frees the loaded area and pauses it, applies pending dialog flags, then enters the
        // dialog state.
        if (SimUI.m_instance.areaLoaded)
        {
            SimUI.m_instance.releaseArea();
            SimUI.m_instance.areaPaused = true;
        }

        checkDialogEventVariables();
        SetState(dialogState);
    }

    // Picks a random topic index below n not yet marked in the bitfield
    // array[talkingTo], marks it as used and returns it.
    private static int getRandomIndex(byte[] array, byte talkingTo, int n)
    {
        // Example with n = 4 and mask 1011: a draw of 1 finds bit 1 set and moves to 2, which is
        // free. It returns 2 and the mask becomes 1111, so the next call clears the mask first.
        int full    = (1 << n) - 1;
        if (full == array[talkingTo])
        {
            array[talkingTo] = 0;
        }

        int index = KMath.getRandom(0, (n - 1));
        while (true)
        {
            int mask = (1 << index);
            if ((array[talkingTo] & mask) == 0)
            {
                array[talkingTo] |= mask;
                return index;
            }
            else
            {
                if (++index >= n)
                {
                    index = 0;
                }
            }
        }
    }

    private static void setBeat(byte student, byte beat)
    {
        // Stores the beat and restarts topics: -1 gives an intro first, and 0 is used when intros
        // are disabled.
        beatIndex[student]  = beat;
        topicsUsed[student] = isBeatIntroDisabled ? (byte)0 : (byte)-1;
    }

    public static void sceneCleanUp()
    {
        m_scene = null;
        MMSceneState.releaseEverything();
    }

    public static KFileBuffer loadSimFile()
    {
        // Opened lazily; the same buffer is shared until releaseSimFile drops it.
        if (simFile == null)
        {
            simFile = new KFileBuffer("sim.bin");
        }

        return simFile;
    }

    public static void releaseSimFile()
    {
        simFile = null;
    }

    /**
    * Stop gameplay and Exit.
    */
    public static void Quit()
    {
        // Stops the game loop and the sound, then asks the platform to end the MIDlet and forgets
        // it.
        KCanvas.GameRunning(false);
    	KSound.Disable();
        SoundStopAndUnload();

        KCanvas.s_threadIsRunning = false;

        if (KUtils.s_midletApp != null)
        {
            Display.getDisplay(KUtils.s_midletApp).setCurrent(null);
            KUtils.s_midletApp.notifyDestroyed();
            KUtils.s_midletApp = null;
        }
    }

    private static void CancelDate(byte student, boolean fateful)
    {
        // Cancels a student's date. A pending date on this student's side (state 0 for a male, 1
        // for a female) is removed and later entries shift down, so cancelling A from A, B, C
        // leaves B, C. A confirmed date drops back to pending from the other partner's side.
        // fateful is passed as the flag that skips crush and couple dates.
        byte dateIdx = GetStudentDate(student, fateful);

        if (dateIdx < 0)
        {
            return;
        }

        if (!isDateConfirmed(dateIdx))
        {
            if (dateState[dateIdx] == 0 && Student_IsMale(student) ||
                dateState[dateIdx] == 1 && !Student_IsMale(student))
            {
                nbDatesTonight--;
                for (int i = dateIdx; i < nbDatesTonight; i++)
                {
                    dateTonight[i] = dateTonight[i + 1];
                    dateState[i]   = dateState[i + 1];
                }
            }
        }
        else
        {
            if (Student_IsMale(student))
            {
                dateState[dateIdx] = 1;
            }
            else
            {
                dateState[dateIdx] = 0;
            }
        }
    }




	/**@return {@code true} if the date is confirmed, a crush date or a couple date.*/
	private static boolean isDateConfirmed(byte date) {
		if (dateState[date] == 2 || dateState[date] == 3 || dateState[date] == 4) {
			return true;
		}
		return false;
	}

	/**
	 * Makes a character be a playable character.
	 * @param student student's ID.
	 */
	private static void Student_MakeActive(int student) {
		// Students who are already active are left alone, so the count is never raised twice for
		// one student.
		if (Student_IsActive[student]) {
			return;
		}

		Student_IsActive[student] = true;
		Student_State[student] = 0;
		nUnlockedStudent++;
	}

	/**
	 * Gives a student a crush, limited to 5 days when crush time limits are active.
	 * @param student student's ID with crush.
	 * @param crush crush's ID.
	 */
	public static void Student_MakeCrush(int student, int crush) {
		Student_CrushIdx[student] = (byte) crush;
		Student_CrushDaysLeft[student] = (byte) ((crushTimeLimitsActive != 0) ? 5 : -1);
	}

	/**
	 * Checks if two characters have a date tonight.
	 * @param student1 Character's ID.
	 * @param student2 Character's ID, or {@code -1} to check any other character.
	 * @return {@code true} if the characters are set up on a date.
	 */
	private static boolean Students_AreSetup(byte student1, byte student2) {
		if (student2 == -1) {
			// If tonight student 1 have any date
			for (int d = 0; d < nbDatesTonight; d++) {
				if (student1 == dateTonight[d] >> 8 || student1 == (dateTonight[d] & 0xFF)) {
					return true;
				}
			}

		} else {
			// If student 1 has a confirmed date with the student 2
			for (int d = 0; d < nbDatesTonight; d++) {
				if (dateState[d] >= 2 && (student1 == dateTonight[d] >> 8 && student2 == (dateTonight[d] & 0xFF) || student2 == dateTonight[d] >> 8 && student1 == (dateTonight[d] & 0xFF))) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Checks if two characters go on a date together.
	 * @param student1 Character's ID.
	 * @param student2 Character's ID.
	 * @return {@code true} if they have a date together, {@code false} otherwise.
	 */
	private static boolean Student_IsDatingWith(byte student1, byte student2) {
		// A pending date counts only from the side that set it up: the male side for state 0, the
		// female side for state 1.
		for (int d = 0; d < nbDatesTonight; d++) {
			if (student1 == dateTonight[d] >> 8 && student2 == (dateTonight[d] & 0xFF)) {
				if (dateState[d] != 1) {
					return true;
				}
			} else if (student2 == dateTonight[d] >> 8 && student1 == (dateTonight[d] & 0xFF)) {
				if (dateState[d] != 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Destroys all actual crushes.
	 */
	private static void DestroyCrushes() {
		// Destroy all crushes
		for (int student = 0; student < 8; student++) {
			Student_CrushIdx[student] = -1;
		}

		// Destroy all crush dates.
		for (int date = 0; date < nbDatesTonight; date++) {
			// Removing a crush date shifts the later dates down and steps back one, so the shifted
			// entry is checked too. Date states 3, 3, 2 leave only the 2.
			if (dateState[date] == 3) {
				dateState[date] = -1;

				for (int j = date; j < nbDatesTonight - 1; j++) {
					dateState[j] = dateState[j + 1];
					dateTonight[j] = dateTonight[j + 1];
				}

				dateState[nbDatesTonight - 1] = -1;
				dateTonight[nbDatesTonight - 1] = -1;
				nbDatesTonight--;
				date--;
			}
		}
	}

	/**
	 * Destroys all effective couples.
	 */
	private static void DestroyCouples() {
		//------------------------------------------------------------------
		// Destroy all couples.
		//------------------------------------------------------------------
		for (int student = 0; student < 8; student++) {
			Student_CoupleIdx[student] = -1;
			Student_CoupleNumDays[student] = -1;
		}

		for (int date = 0; date < nbDatesTonight; date++) {
			// Removes couple dates in the same way, so date states 4, 2 leave only the 2.
			if (dateState[date] == 4) {
				dateState[date] = -1;

				for (int j = date; j < nbDatesTonight - 1; j++) {
					dateState[j] = dateState[j + 1];
					dateTonight[j] = dateTonight[j + 1];
				}

				dateState[nbDatesTonight - 1] = -1;
				dateTonight[nbDatesTonight - 1] = -1;
				nbDatesTonight--;
				date--;
			}
		}
	}

	/**
	 * Creates the couple.
	 * @param student1 Character's ID.
	 * @param student2 Character's ID.
	 */
	public static void Student_CreateCouple(byte student1, byte student2) {
		// Make the couple.
		Student_CoupleIdx[student1] = student2;
		Student_CoupleIdx[student2] = student1;
		Student_CoupleNumDays[student1] = 0;
		Student_CoupleNumDays[student2] = 0;
	}

	/**
	 * Breaks the couple.
	 * @param student1 Character's ID.
	 * @param student2 Character's ID.
	 */
	private static void Student_BreakCouple(byte student1, byte student2) {
		// Break the couple.
		Student_CoupleIdx[student1] = -1;
		Student_CoupleIdx[student2] = -1;
		Student_CoupleNumDays[student1] = -1;
		Student_CoupleNumDays[student2] = -1;
	}

	/**
	 * Returns the character's first matching date.
	 * @param student Character ID.
	 * @param skipCrushAndCoupleDates {@code true} to ignore crush and couple dates.
	 * @return Date's ID or {@code -1} if the character have no date.
	 */
	public static byte GetStudentDate(byte student, boolean skipCrushAndCoupleDates) {
		// Returns the first matching date. It counts confirmed dates, crush and couple dates
		// unless they are skipped, and pending dates on this student's own side.
		final boolean male = Student_IsMale(student);
		byte i = 0;
		for (i = 0; i < nbDatesTonight; i = (byte) (i + 1)) {
			final byte state = dateState[i];
			if (student == dateTonight[i] >> 8 || student == (dateTonight[i] & 0xFF)) {
				if (state == 2 || (state == 3 || state == 4) && !skipCrushAndCoupleDates) {
					break;
				} else if (male && state == 0 || !male && state == 1) {
					break;
				}
			}
		}

		if (i >= nbDatesTonight) {
			return -1;
		}

		return i;
	}

	/**
	 * Gets the corresponding date with the two students.
	 * @param student1 The character's ID.
	 * @param student2 The character's ID.
	 * @return The date's ID, or {@code -1} if there is none.
	 */
	private static byte GetStudentsDate(byte student1, byte student2) {
		final boolean male = Student_IsMale(student1);
		byte i = 0;
		for (i = 0; i < nbDatesTonight; i = (byte) (i + 1)) {
			final byte state = dateState[i];
			if (student1 == GetDateStudent1(i) || student1 == GetDateStudent2(i)) {
				if (student2 == GetDateStudent1(i) || student2 == GetDateStudent2(i)) {
					if (state == 2 || state == 3 || state == 4) {
						break;
					} else if (male && state == 0) {
						break;
					} else if (!male && state == 1) {
						break;
					}
				}
			}
		}

		if (i >= nbDatesTonight) {
			return -1;
		}

		return i;
	}

	/**
	 * Returns the state of the character's date.
	 * @param cst Char's ID.
	 * @return Date's state, or {@code -1} if the character has no date.
	 */
	private static byte Student_GetDateStatus(byte cst) {
		final byte date;
		if ((date = GetStudentDate(cst, false)) == -1) {
			return -1;
		}
		return dateState[date];
	}

	/**
	 * Gets the character's appointment partner.
	 * @param cst Char's ID.
	 * @return Partner's ID, or {@code -1} if there is none.
	 */
	private static byte Student_GetDatedStudent(int cst) {
		final boolean male = Student_IsMale(cst);
		byte i = 0;
		for (i = 0; i < nbDatesTonight; i = (byte) (i + 1)) {
			if (GetDateStudent1(i) == cst || GetDateStudent2(i) == cst) {
				if (dateState[i] == 2 || dateState[i] == 3 || dateState[i] == 4) {
					break;
				} else if (male && dateState[i] == 0) {
					break;
				} else if (!male && dateState[i] == 1) {
					break;
				}
			}
		}

		if (i >= nbDatesTonight) {
			return -1;
		}

		if (GetDateStudent2(i) == cst) {
			return GetDateStudent1(i);
		}
		return GetDateStudent2(i);
	}


	/**
	 * Sets up a date between two characters.
	 * @param cst1 Char's ID.
	 * @param cst2 Char's ID.
	 * @return {@code -3 << 8} if {@code cst1} is in a couple, {@code (-2 << 8) | partner} if {@code cst1} already has a date,
	 * {@code 1 << 8} if the pending date with {@code cst2} is confirmed, {@code -1 << 8} if {@code cst1} lacks trust,
	 * {@code 2 << 8} if a new date has been created.
	 */
	private static short Student_SetUpOnADateWith(byte cst1, byte cst2) {
		final boolean male = Student_IsMale(cst1);

		if (Student_CoupleIdx[cst1] != -1) {
			return -3 << 8;
		}

		byte i = 0;
		for (i = 0; i < nbDatesTonight; i = (byte) (i + 1)) {
			// Look for an existing date of cst1.
			byte student1 = GetDateStudent1(i);
			byte student2 = GetDateStudent2(i);

			if (student1 == cst1 || student2 == cst1) {
				// Checks who is the other player.
				byte partner = ((student2 == cst1) ? student1 : student2);

				// This students already has a known partner.
				if (dateState[i] >= 2 || male && dateState[i] == 0 || !male && dateState[i] == 1) {
					// For example, partner 6 gives -512 | 6 = -506.
					return (short) (-2 * 256 | partner);
				}

				// The other student already asked cst1 out.
				if (partner == cst2) {
					// Does the character trust enough to accept ?
					if (Student_CheckTrust(cst1, 1)) {
						// Confirms the date the other student had asked for.
						dateState[i] = 2;
						return 1 * 256;
					}
					return -1 * 256;
				}
			}
		}

		// If no date has been found, create one.
		if (male) {
			// A new pending date with the male in the high byte: male 5 asking female 2 stores
			// 0x0502 with state 0.
			dateTonight[nbDatesTonight] = (short) (cst1 << 8);
			dateTonight[nbDatesTonight] += cst2; // add cst2
			dateState[nbDatesTonight++] = 0; // cst1 is male.
		} else {
			dateTonight[nbDatesTonight] = (short) (cst2 << 8);
			dateTonight[nbDatesTonight] += cst1; // add cst1
			dateState[nbDatesTonight++] = 1;
		}

		return 2 * 256;
	}



	//-------------------------------------------------------------------------------
	// DATE
	//-------------------------------------------------------------------------------

	/**
	 * Gets the characters' ID involved in the date.
	 * @param i Date ID.
	 * @return Char's ID.
	 */
	public static byte GetDateStudent1(byte i) {
		return (byte) (dateTonight[i] >> 8);
	}

	/**
	 * Gets the characters' ID involved in the date.
	 * @param i Date ID.
	 * @return Char's ID.
	 */
	public static byte GetDateStudent2(byte i) {
		return (byte) (dateTonight[i] & 0x00FF);
	}

	/**
	 * Checks if the character is a male.
	 * @param student Char's ID.
	 * @return {@code true} if a male, {@code false} is female.
	 */
	public static boolean Student_IsMale(int student) {
		// Ids 4 to 7 are male and 0 to 3 female.
		if (student >= 4) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if one of students is present in the student's dorm.
	 */
	public static boolean IsStudentInDorm() {
		for (int student = 0; student < 8; student++) {
			if (!Student_IsActive[student]) {
				continue;
			}
			// State 0 means no activity this slot and not following the player.
			if (Student_State[student] == 0) {
				return true;
			}

		}

		return false;
	}

	/**
	 * Creates a crush.
	 * @param student Character's ID or {@code -1} to use all characters.
	 */
	public static void CreateCrushes(byte student) {

		if (student == -1) {
			// With -1, the counted dates are wiped and each student gets a crush on its mirror, 7
			// - k: 0 on 7, 1 on 6, and so on.
			for (byte date = 0; date < nbDatesTonight; date = (byte) (date + 1)) {
				dateState[date] = -1;
				dateTonight[date] = -1;
			}

			// Each student gets a crush on the mirrored student.
			for (int k = 0; k < 8; k++) {
				Student_MakeCrush(k, 8 - (k + 1));
			}
			return;
		}

		// Gives every active student of the opposite gender a crush on the given student.
		int beginStudent = Student_IsMale(student) ? 0 : 4;

		for (int increment = 0; increment < 4; increment++, beginStudent++) {
			if (!Student_IsActive[beginStudent]) {
				continue;
			}

			// Turns the student's crush dates back into pending dates
			for (byte date = 0; date < nbDatesTonight; date = (byte) (date + 1)) {
				byte student1 = GetDateStudent1(date);
				byte student2 = GetDateStudent2(date);

				if (student1 == beginStudent || student2 == beginStudent) {
					final int state = dateState[date];
					if (state == 3) {
						// The crush date becomes a pending date asked by the other student, so
						// state 1 if this student is male and 0 if female.
						dateState[date] = (byte) (Student_IsMale(beginStudent) ? 1 : 0);
					}
				}
			}

			Student_MakeCrush(beginStudent, student);
		}
	}

	/**
	 * Checks whether the character already has a crush.
	 * @param student Character's ID.
	 * @return {@code true} if he has a crush, {@code false} otherwise.
	 */
	private static boolean Student_HasCrush(int student) {
		if (Student_CrushIdx[student] != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the student's crush, or else the student's couple partner.
	 * @param student Student's ID.
	 * @return The crush's or partner's ID, or {@code -1} if there is none.
	 */
	public static int Student_GetCrushOrCoupleIdx(int student) {
		if (Student_CrushIdx[student] != -1) {
			return Student_CrushIdx[student];
		}
		if (Student_CoupleIdx[student] != -1) {
			return Student_CoupleIdx[student];
		}

		return -1;
	}

	/**
	 * Checks if the character has enough trust for the given action.
	 * @param student Student's ID.
	 * @param trustType Types of checks: {@code 0}, {@code 1} (accepting a date) or {@code 3}; any other type always passes.
	 * @return {@code true} if the student has enough trust, {@code false} otherwise.
	 */
	private static boolean Student_CheckTrust(int student, int trustType) {
		switch (trustType) {
			case 0:
				// Thresholds in fixed point: 0x1E0000 is 30 points, 0x320000 is 50 and 0x500000 is
				// 80.
				if (Student_Stats[student][5] >= 0x1E0000) {
					return true;
				}
				return false;

			case 1:
				// A student with a crush always accepts a date with that crush
				if (Student_CrushIdx[student] != -1) {
					if (Student_CrushIdx[student] == talkingAbout) {
						return true;
					}

					if (Student_Stats[student][5] >= 0x320000) {
						return true;
					}

					return false;
				} else {
					if (Student_Stats[student][5] >= 0x320000) {
						return true;
					}

					return false;
				}

			case 3:
				if (Student_Stats[student][5] >= 0x500000) {
					return true;
				}

				return false;
		}

		return true;
	}

	//----------------------------------------------------------------------------------------------
	//	Dates
	//----------------------------------------------------------------------------------------------
	/**
	 * Checks if the given date was not confirmed.
	 * @param date Date's ID.
	 * @return {@code true} if date not respected, {@code false} otherwise.
	 */
	public static boolean IsDateStoodUp(byte date) {
		return dateState[date] < 2;
	}

	/**
	 * Gets the bonus of the first equipped item of the student that matches the statistic.
	 * @param dateStudentIdx Student dated.
	 * @param stat Interested statistic (0-3).
	 * @return The bonus (item value * 2), or 0.
	 */
	private static byte getItemBonus(byte dateStudentIdx, byte stat) {
		for (int i = 0; i < 2; i++) {
			// Items 1 and 2 (bits 0 and 1) are checked; the first equipped item that helps this
			// stat gives twice its value.
			if (Student_IsItemEquipped(dateStudentIdx, (byte) (1 << i)) && stat == STORE_ITEMS_INDEX[dateStudentIdx * 10 + 2 + 5 * i]) {
				return (byte) (STORE_ITEMS_INDEX[dateStudentIdx * 10 + 3 + 5 * i] << 1);
			}
		}

		return 0;
	}

	/**
	 * Computes the date scores and the mutual impressions of two students.
	 * @param student1 Female student's ID.
	 * @param student2 Male student's ID.
	 */
	private static void UpdateImpressions(int student1, int student2) {
		// Scores a date, with student1 female and student2 male. For each skill stat, each student
		// scores the other against their own desire: 10 when the partner meets it, minus 1 for
		// every 5 points short, down to 0. A desire of 60 against a stat of 48 is 12 short and
		// gives 7. Crush, item and minigame bonuses apply only below 10. The eight scores add up
		// to at most 80 and are averaged over 8.
		m_globalAvgDateScore = 0;
		m_globalAvgDateBonus = 0;

		// In here, calculation of scores and of mutual impressions.
		int sum1 = 0;
		int sum2 = 0;

		byte[] tabFixedDesireScore = new byte[8];

		for (int ii = 0; ii < tabDateScore1.length; ii++) {
			tabDateScore1[ii] = 0;
			tabDateScore2[ii] = 0;

			if (ii < 8) {
				tabFixedDesireScore[ii] = 10;
			}
		}

		for (byte i = 0; i < 4; i++) {
			// How far the second student is from the first student's desire.
			int distance = Student_Desires[student1][i] - (Student_Stats[student2][i] >> 16);

			// At or over the desire scores 10, up to 5 short 9, and so on to 1 at up to 45 short;
			// beyond that the score stays 0.
			for (int j = 0; j < 50; j += 5) {
				if (distance <= j) {
					tabDateScore1[i] = tabFixedDesireScore[i];
					break;
				}

				tabFixedDesireScore[i]--;
			}

			// How far the first student is from the second student's desire.
			distance = Student_Desires[student2][i] - (Student_Stats[student1][i] >> 16);

			for (int j = 0; j < 50; j += 5) {
				if (distance <= j) {
					tabDateScore2[i] = tabFixedDesireScore[i + 4];
					break;
				}

				tabFixedDesireScore[i + 4]--;
			}

			//----------------------------------------------------------------------------------------------
			//	Crush bonus
			//----------------------------------------------------------------------------------------------

			// First student.
			if (tabFixedDesireScore[i] < 10 && Student_CrushIdx[student1] == student2) {
				tabDateScore1[i]++;
				// In state 52 the crush point is recorded separately as a bonus in slots 4 to 7.
				// Otherwise it is folded into the fixed score, which then stops it being treated
				// as a bonus.
				if (m_state == 52) {
					tabDateScore1[i + 4]++;
				} else {
					tabFixedDesireScore[i]++;
				}
			}

			//----------------------------------------------------------------------------------------------
			//	Item bonus
			//----------------------------------------------------------------------------------------------
			// First student.
			if (tabFixedDesireScore[i] < 10) {
				byte bonus = getItemBonus((byte) student2, i);
				tabDateScore1[i] += bonus;
				if (m_state == 52) {
					tabDateScore1[i + 4] += bonus;
				} else {
					tabFixedDesireScore[i] += bonus;
				}
			}

			// Second student.
			if (tabFixedDesireScore[i + 4] < 10 && Student_CrushIdx[student2] == student1) {
				tabDateScore2[i]++;
				if (m_state == 52) {
					tabDateScore2[i + 4]++;
				} else {
					tabFixedDesireScore[i + 4]++;
				}
			}

			// Second student.
			if (tabFixedDesireScore[i + 4] < 10) {
				byte bonus = getItemBonus((byte) student1, i);
				tabDateScore2[i] += bonus;
				if (m_state == 52) {
					tabDateScore2[i + 4] += bonus;
				} else {
					tabFixedDesireScore[i + 4] += bonus;
				}
			}

			// Bonus in the Mini-Game.
			if (m_state == 56 && mgBonus <= 4) {
				int mgBonusCur = 0;

				if (mgBonus == i) {
					mgBonusCur = 2;
				}
				else if (mgBonus == 4) {
					mgBonusCur = 1;
				}

				if (mgBonusCur > 0) {
					if (tabFixedDesireScore[i] < 10) {
						tabDateScore1[i] += mgBonusCur;
						tabDateScore1[i + 4] += mgBonusCur;
					}

					if (tabFixedDesireScore[i + 4] < 10) {
						tabDateScore2[i] += mgBonusCur;
						tabDateScore2[i + 4] += mgBonusCur;
					}
				}
			}

			// Keeps between 0 and 10
			tabFixedDesireScore[i] = (byte) KMath.clamp(tabFixedDesireScore[i], 0, 10);
			tabFixedDesireScore[i + 4] = (byte) KMath.clamp(tabFixedDesireScore[i + 4], 0, 10);

			tabDateScore1[i] = (byte) KMath.clamp(tabDateScore1[i], 0, 10);
			tabDateScore1[i + 4] = (byte) KMath.clamp(tabDateScore1[i + 4], 0, 10);
			// A capped 10 keeps only the bonus needed to reach it: base 8 with 3 bonus points is
			// capped and shown as bonus 2.
			if (tabDateScore1[i] >= 10) {
				if (tabDateScore1[i] - tabDateScore1[i + 4] < tabFixedDesireScore[i]) {
					tabDateScore1[i + 4] = (byte) (10 - tabFixedDesireScore[i]);
				}
			}

			// Total score.
			tabDateScore1[8] += tabDateScore1[i];
			// Total bonus.
			tabDateScore1[9] += tabDateScore1[i + 4];

			// For the second student.
			tabDateScore2[i] = (byte) KMath.clamp(tabDateScore2[i], 0, 10);
			tabDateScore2[i + 4] = (byte) KMath.clamp(tabDateScore2[i + 4], 0, 10);

			if (tabDateScore2[i] >= 10) {
				if (tabDateScore2[i] - tabDateScore2[i + 4] < tabFixedDesireScore[i + 4]) {
					tabDateScore2[i + 4] = (byte) (10 - tabFixedDesireScore[i + 4]);
				}
			}

			// Total score.
			tabDateScore2[8] += tabDateScore2[i];

			// Total bonus.
			tabDateScore2[9] += tabDateScore2[i + 4];

			// sum1 totals the eight scores and sum2 the bonus parts.
			sum1 += tabDateScore1[i] + tabDateScore2[i];
			sum2 += tabDateScore1[i + 4] + tabDateScore2[i + 4];

			// Male IDs are 4 to 7, so subtracting 4 gives a row of four impressions per male
			// partner; female IDs 0 to 3 index directly.
			Student_LastImpressions[student1][(student2 - 4) * 4 + i] = tabDateScore1[i];
			Student_LastDates[student1][student2 - 4] = 0;

			Student_LastImpressions[student2][student1 * 4 + i] = tabDateScore2[i];
			Student_LastDates[student2][student1] = 0;
		}

		if (m_state == 56) {
			// Minigame bonus.
			if (mgBonus == 5 || mgBonus == 7) {
				// Minigame outcome 5 takes away up to 8 points and 7 adds up to 16, capped at 80;
				// sum2 then holds the change.
				if (mgBonus == 5) {
					// Penalty of up to 8 points.
					if (sum1 >= 8) {
						sum2 = -8;
						sum1 -= 8;

					} else {
						sum2 = -sum1;
						sum1 = 0;
					}

				} else {
					// Bonus of up to 16 points, capped at 80.
					if (sum1 < 80) {
						if (sum1 + 16 >= 80) {
							sum2 = 80 - sum1;
							sum1 = 80;
						} else {
							sum1 += 16;
							sum2 = 16;
						}

					} else {
						sum1 = 80;
						sum2 = 0;
					}
				}
			}
		}

		// With a positive change, the average bonus is the average score minus the average without
		// the change, worked out in fixed point. sum1 = 70 and sum2 = 16 give 8 - 6 = 2, and an
		// average score of 70 / 8 = 8.
		m_globalAvgDateBonus = (byte) ((sum2 > 0) ? sum1 / 8 - (((sum1 << 16) - (sum2 << 16)) / 8 >> 16) : sum2 / 8);
		m_globalAvgDateScore = (byte) KMath.clamp((byte) sum1 / 8, 0, 10);
	}

	public static byte HangoutWith(byte studentId) {
		// Hanging out needs 30 trust and no refusal flag. A previous follower returns to their
		// slot or the dorm, and the new follower is taken off any activity in the area.
		if (Student_WillNotHangOut[studentId] == 1) {
			return -1;
		}
		if (Student_CheckTrust(studentId, 0)) {
			if (Follower != -1) {
				if (Student_Schedule[Follower][currentTimeSlot] != -1) {
					Student_State[Follower] = 1;
				} else {
					Student_State[Follower] = 0;
				}
			}
			
			Follower = studentId;
			Student_State[Follower] = 2;
			Goal.hangOutEvent(Follower);
			
			for (int j = 0; j < SimUI.m_instance.ActivityStudentId.length; j++) {
				if (SimUI.m_instance.ActivityStudentId[j] == Follower) {
					SimUI.m_instance.ActivityStudentId[j] = -1;
					SimUI.m_instance.RedrawStates = SimUI.m_instance.fullDrawMask;
				}
			}

			if (SimUI.m_instance.areaLoaded) {
				SimUI.m_instance.RemoveStudentFromActivity(Game.Student_GetActivityIntensity(studentId));
			}

			return (byte)1;
		}

		return (byte)-1;
		
	}
	private static void UpdateLastDates() {
		// Adds one more evening for every partner the student has dated.
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 4; j++) {
				if (Student_LastDates[i][j] != -1) {
					Student_LastDates[i][j]++;
				}
			}
		}
	}
	public static byte[] GetUnlockedStudents() {
		// Returns null when no student is active.
		if (nUnlockedStudent == 0) {
			return null;
		}

		final byte[] unlockedStudents = new byte[nUnlockedStudent];
		int nStudent = 0;
		for (int i=0; i<8; i++) {
			if (Student_IsActive[i]) {
				unlockedStudents[nStudent++] = (byte)i;
			}
		}
		
		return unlockedStudents;
	}
	public static byte[] GetUnlockedStudents(boolean male) {
		if (nUnlockedStudent == 0) {
			return null;
		}

		// Sized for all active students, then trimmed to the number found for the gender.
		final byte[] unlockedStudents = new byte[nUnlockedStudent];
		int nStudent = 0;
		for (int i=0; i<8; i++) {
			if (Student_IsActive[i] 
			    && Student_IsMale(i) == male) {
				unlockedStudents[nStudent++] = (byte)i;
			}
		}
		
		byte[] finalStudents = new byte[nStudent];
		for (int i=0; i<finalStudents.length; i++) {
			finalStudents[i] = unlockedStudents[i];
		}
		
		return finalStudents;
	}
	
	public static void Student_ObtainItem(final int studentId, final byte item) {
		// Sets the ownership bit; the first item ever obtained gives a one-time message.
		Student_Items[studentId] |= item;
		if (FirstItemBought) {
			FirstItemBought = false;
			SimUI.m_instance.showMessage(getWords(3535).toCharArray(),3,
			                             3, (byte)-1);
		}
	}
	
	public static boolean Student_HasItem(int studentId, final byte item) {
		if ((Student_Items[studentId] & item) != 0){
			return true;
		} 
		return false;
	}
	public static boolean Student_IsItemEquipped(int studentId, final byte item) {
		// Equipped bits sit two above the owned bits: item 1 equipped is bit 2 and item 2 is bit
		// 3.
		if ((Student_Items[studentId] & (item<<2)) != 0) {
			return true;
		} 
		return false;
	}
	// Renvoie l'entrée du planning divisée par 3, ou -1 si le créneau est vide.
	public static byte Student_GetLocation(int studentId) {
		byte scheduleItem = Student_Schedule[studentId][currentTimeSlot];
		if (scheduleItem >= 0) {
			return (byte)(Student_Schedule[studentId][currentTimeSlot] / 3);
		}
		else {
			return -1;
		}

	}
	// Renvoie l'entrée du planning modulo 3, ou -1 si le créneau est vide.
	// Dehors (lieu 4) avec un créneau vide, renvoie l'id de l'étudiant.
	public static byte Student_GetActivityIntensity(int studentId) {
		byte scheduleItem = Student_Schedule[studentId][currentTimeSlot];
		if ((currentLocation == 4) && (scheduleItem == -1))
			return (byte) studentId;
		
		if (scheduleItem >= 0) {
			return (byte)(Student_Schedule[studentId][currentTimeSlot] % 3);
		}
		else {
			return -1;
		}

	}

	// Renvoie un string si l'humeur du personnage a changé.
	public static String SetStudentMoodState(byte studentId) {
		// Mood bands from stat 4: exactly 100 is 4, above 66 is 3, 20 and up is 2, under 10 is 0,
		// and 10 to 19 is 1, so 15 points gives 1. Falling to 0 drops intensity 1 and 2
		// activities, and falling to 1 from above drops intensity 2. Each of these changes returns
		// a message; otherwise the result is null.
		String event = null;
		String moodMessage = null;
		
		byte oldState = Student_MoodState[studentId];
		
		if (Student_Stats[studentId][4] == 100 * 65536) {
			Student_MoodState[studentId] = 4;
		} else if (Student_Stats[studentId][4] > 66*65536) {
			Student_MoodState[studentId] = 3;
		} else if (Student_Stats[studentId][4] >= 20*65536) {
			Student_MoodState[studentId] = 2;
		} else if (Student_Stats[studentId][4] < 10*65536) {
			Student_MoodState[studentId] = 0;
		} else if (Student_Stats[studentId][4] < 20*65536) {
			Student_MoodState[studentId] = 1;
		}
	
		moodMessage = null;
		if (Student_MoodState[studentId] == 0 && oldState > 0) {
			// retire les activités d'intensité 1 et 2 du planning
			for (int j = 0; j < 6; j++) {
				if (Student_Schedule[studentId][j] != -1 &&
						(Student_Schedule[studentId][j] % 3) >= 1){
					Student_Schedule[studentId][j] = -1;

					// refresh
					if (j == currentTimeSlot) {
						// A student currently at a removed activity goes back to the dorm unless
						// following the player.
						if (Student_State[studentId] != 2)
							Student_State[studentId] = 0;
					}
				}
			}

			event = getWords(2555);
			moodMessage = SimUI.processText(event.toCharArray(), studentId);

		} else if (Student_MoodState[studentId] == 1 && oldState > 1) {

			// retire les activités d'intensité 2 du planning
			for (int j = 0; j < 6; j++) {
				if (Student_Schedule[studentId][j] != -1 &&
						((Student_Schedule[studentId][j] % 3) == 2)){
					Student_Schedule[studentId][j] = -1;

					// refresh
					if (j == currentTimeSlot) {
						if (Student_State[studentId] != 2)
							Student_State[studentId] = 0;
					}
				}
			}

			event = SimUI.processText(getWords(2535).toCharArray(), studentId);
			moodMessage = SimUI.processText(event.toCharArray(), studentId);

		} else if (Student_MoodState[studentId] == 1 && oldState < 1) {
			event = getWords(2579);
			moodMessage = SimUI.processText(event.toCharArray(), studentId);

		} else if (Student_MoodState[studentId] == 2 && oldState < 2) {
			event = getWords(2523);
			moodMessage = SimUI.processText(event.toCharArray(), studentId);

		}
		return moodMessage;
	}
	
	public static final boolean Save() {
		// Writes the save record. load reads the same fields in the same order, so both must
		// change together. Stats keep only their integer parts, and a check built with 66 is
		// appended before the record is stored under mmsave.
		if (m_save_record_data == null) {
			m_save_record_data = new KFileBuffer(1024);
		}
		else {
			m_save_record_data.Seek(0);
		}
		
		m_save_record_data.writeShort(Day);
		m_save_record_data.writeByte(currentTimeSlot);
		m_save_record_data.writeByte(Time.length);
		for (int i = 0; i < Time.length; ++i) {
			m_save_record_data.writeByte(Time[i]);
		}
		m_save_record_data.writeShort(Money);
		m_save_record_data.writeShort(lovePoints);
		m_save_record_data.writeShort(lastRewardOlympos);
		m_save_record_data.writeShort(lastRewardLP);
		m_save_record_data.writeShort(startOfDayLp);
		m_save_record_data.writeShort(startOfDayOlympos);
		m_save_record_data.writeShort(nextPromotion);
		m_save_record_data.writeByte(currentPhase);
		
		Goal.save(m_save_record_data);
		m_save_record_data.writeArray(beatIndex, 0, nBeatCharacs);
		m_save_record_data.writeByte(beatInitSeen);
		m_save_record_data.writeArray(topicsUsed, 0, topicsUsed.length);
		m_save_record_data.writeByte(nbDatesTonight);
		for (int i = 0; i < nbDatesTonight; i++) {
			m_save_record_data.writeShort(dateTonight[i]);
			m_save_record_data.writeByte(dateState[i]);
		}
		
		for (int i=0; i < 8; i++) {
			m_save_record_data.writeByte((Student_IsActive[i]) ? 1 : 0);
			for (int j=0; j < Student_Stats[i].length; j++) {
				m_save_record_data.writeByte(Student_Stats[i][j]>>16);
				m_save_record_data.writeByte(Student_StartOfDayStats[i][j]);
			}
			m_save_record_data.writeByte(Student_MoodState[i]);
			m_save_record_data.writeArray(Student_Schedule[i], 0, Student_Schedule[i].length);
			m_save_record_data.writeByte(Student_CoupleIdx[i]);
			m_save_record_data.writeByte(Student_CoupleNumDays[i]);
			m_save_record_data.writeByte(Student_CrushIdx[i]);
			m_save_record_data.writeArray(Student_LastImpressions[i], 0, Student_LastImpressions[i].length);
			m_save_record_data.writeArray(Student_LastDates[i], 0, Student_LastDates[i].length);
			m_save_record_data.writeByte(Student_Items[i]);
		}
		
		m_save_record_data.writeByte((FirstItemBought) ? 1 : 0);
		
		m_save_record_data.appendSaveFileCRC((byte)66);
		
		return m_save_record_data.writeRMS("mmsave");
	}
	
	private static void load() {
		// Restores a save after StartOfGame: the header fields, then phase 0's commands, a fast
		// forward to the saved phase without actions, then goals, topics, dates and students in
		// Save's order. A null record leaves the new game state as it is.
		m_save_record_data = KFileBuffer.readRMS("mmsave", 1024, (byte)66);
		
        if (m_save_record_data == null) {
        	return;
        }

		Day = m_save_record_data.readShort();
		currentTimeSlot = m_save_record_data.readByte();
		Time = new char[m_save_record_data.readByte()];
		for (int i = 0; i < Time.length; ++i) {
			Time[i] = (char)m_save_record_data.readByte();
		}
		Money = m_save_record_data.readShort();
		lovePoints = m_save_record_data.readShort();
		lastRewardOlympos = m_save_record_data.readShort();
		lastRewardLP = m_save_record_data.readShort();
		startOfDayLp = m_save_record_data.readShort();
		startOfDayOlympos = m_save_record_data.readShort();
		nextPromotion = m_save_record_data.readShort();
		byte targetPhase = m_save_record_data.readByte();
		
		KFileBuffer file = loadSimFile();
		file.Seek(phaseFileOffsets[0]);
		short commandSize = file.readShort();
		
		if (commands != null) {
			KResource.releaseRes(commands.ro_hHandle);
			commands = null;
		}
		commands = KResource.addUserResource(new KFileBuffer(file, file.Tell(), commandSize));
		
		//this is also where we jump to the particular phase to finish the load game
		fastForwardToPhase (targetPhase, false);
		
		Goal.load(m_save_record_data);
		m_save_record_data.readFully(beatIndex, nBeatCharacs);
		beatInitSeen = m_save_record_data.readByte();
		m_save_record_data.readFully(topicsUsed, topicsUsed.length);
		nbDatesTonight = m_save_record_data.readByte();
		for (int i=0; i < nbDatesTonight; i++) {
			dateTonight[i] = m_save_record_data.readShort();
			dateState[i] = m_save_record_data.readByte();
		}
		
		for (int i=0; i < 8; i++) {
			// l'état actif enregistré est lu mais ignoré
			m_save_record_data.readByte();
			// Active flags were already restored when fastForwardToPhase replayed command 0.
			for (int j=0; j < Student_Stats[i].length; j++) {
				Student_Stats[i][j] = m_save_record_data.readByte()<<16;
				Student_StartOfDayStats[i][j] = m_save_record_data.readByte();
			}
			Student_MoodState[i] = m_save_record_data.readByte();
			m_save_record_data.readFully(Student_Schedule[i], Student_Schedule[i].length);
			Student_CoupleIdx[i] = m_save_record_data.readByte();
			Student_CoupleNumDays[i] = m_save_record_data.readByte();
			Student_CrushIdx[i] = m_save_record_data.readByte();
			m_save_record_data.readFully(Student_LastImpressions[i], Student_LastImpressions[i].length);
			m_save_record_data.readFully(Student_LastDates[i], Student_LastDates[i].length);
			Student_Items[i] = m_save_record_data.readByte();

		}	
		
		FirstItemBought = (m_save_record_data.readByte() == (byte)1) ? true : false;
		
		// The last-slot check, as in UpdateSim.
		LastHour = (currentTimeSlot == 6 - 1);
		SimUI.m_instance.ClockFlashingFrameCounter = 0;
	}

	public static final boolean saveExists() {
		// Also leaves the record it read in m_save_record_data.
		m_save_record_data = KFileBuffer.readRMS("mmsave", 1024, (byte)66);
        if (m_save_record_data == null) {
        	return false;
        }
        
        return true;
	}
	
	public static final void SkipToTheEndOfDay(){
		
		// Runs the clock to the end of the day in one step. At 10:20 in slot 1, 40 minutes end the
		// hour and 4 more slots add 240, for 280 minutes.
		String time = new String(Time);
		int minutes = Short.parseShort(time.substring(3, 5));
		int numTimeLeft = 6 - (currentTimeSlot + 1);
		short timeLeft = (short)((60 - minutes) + numTimeLeft * 60);
		
		boolean save_state = timeActive;
		// Time is forced on so the update runs even while paused, then the old setting is put
		// back.
		timeActive = true;
		UpdateSim(timeLeft);
		timeActive = save_state;
	}

	public static void EmmaIsTrustable() {
		// Sets every student's trust to 100 points.
		for (int i = 0; i < 8; i++) {
			Student_Stats[i][5] = 100 * 65536;
		}
	}

	public static void SetStatToMax() {
		// Sets all six stats of every student to 100.
		for (int i=0; i<8; i++) {
			for (int j=0; j<Student_Stats[i].length; j++) {
				Student_Stats[i][j] = 100 * 65536;
			}
		}
	}
	public static boolean selectKeyPressed() {
		if(KCanvas.m_actionCode == Canvas.FIRE)
			return true;
		else
			return false;
	}
	
	public static boolean backKeyPressed() {
		// Codes 97 and -6 both count as back.
		if(KCanvas.m_actionCode == 97 || KCanvas.m_actionCode == -6)
			return true;
		else
			return false;
	}
	
	// Charge les sons dont le bit est levé dans le masque et libère les autres.
	public static void	SoundLoad(int mask) {
		// For example, mask 48 keeps or loads slots 4 and 5 and releases all the others.
		for (int i = 0; i < 10; i++) {
			boolean isoldMask = (s_sounds[i] != null);
			boolean isNewMask = (mask&(1<<i)) != 0;

			if (!isoldMask && isNewMask) {
				s_sounds[i] = KResource.load(SND_LIST[i],10);
			}
			
			if (isoldMask && !isNewMask) {
				s_sounds[i] = KResource.releaseRes(s_sounds[i].ro_hHandle);
			}
		}
	}

	public static void SoundPlay (int sound, boolean n_repeat) {
		if (KSound.s_enabled)
			KSound.PlaySong(SND_LIST[sound], n_repeat);
	}

	public static void	SoundStopAndUnload() {
		KSound.Stop();

		for (int i = 0; i < 10; i++) {
			if (s_sounds[i] != null) {
				s_sounds[i] = KResource.releaseRes(s_sounds[i].ro_hHandle);
			}
		}
	}
	
	public static void RestartGame() {
      // Full restart: unloads the game, clears input and flags, and starts again from the first
      // splash. Since state 2 turned splashes off, the loading steps run again without logos.
      UnloadGame();
      KCanvas.m_actionCode = 0;
      KCanvas.m_keyPressed = 0;
      showMessage = false;
      m_in_game_menu = false;
      m_logoActive = -1;
      SetState((byte) 0);
	}
}
