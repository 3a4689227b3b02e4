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

public final class Game
{
	public static boolean isTelefonicaActive()
	{
	    return false;
	}
	public static boolean isOrangeActive()
    {
	    return false;
	}
	
	public static boolean	isSaveEnabled;
	static final char[] STR_LOADING = "Loading...".toCharArray();
	/**
	 * Built once when the class loads, so KUtils.s_midletApp must already be set before Game is
	 * first touched.
	 */
	public static final char[] version = new StringBuffer().append("VER. ").append(KUtils.s_midletApp.getAppProperty("MIDlet-Version")).toString().toCharArray();
	public static int versionTxtWidth;
	public static int versionTxtHeight;
	public static boolean cheatEnableActivityRandom		= false;
	public static boolean cheatEnableTimeSkipping		= false;

	public static byte cheatIdx1						= 0;
	public static byte cheat1State						= 0;
	public static int cheatIdxTimer						= 0;
	/**
	 * Cheat sequences are compared against key codes in order; cheatIdx fields track how far each
	 * sequence has been matched.
	 */
	public static final int CHEAT_CODE_1[]				= {2,5,2,2,5};

	public static byte cheatIdx3						= 0;
	public static final int CHEAT_CODE_3[]				= {2,5, 5,2,2,5};

	public static byte cheatIdx4						= 0;
	public static boolean cheat4Activated				= false;
	public static int cheat4var1;
	public static int cheat4var2						= 2;
	public static final int CHEAT_CODE_4[]				= {2,5, 5,2,2,2};
	
	public static byte cheatIdx5						= 0;
	public static final int CHEAT_CODE_5[]				= {2,5, 5,5,5,2};
	
	
	public static Game m_instance = null;
		
	public static final char[] STR_INTEROGATION			= {'?'};
	public static final char[] STR_ZERO					= {'O'};
	
	public static int nUnlockedStudent					= 0;
	public static boolean DesiresUnlocked;
	public static boolean LoveStatusUnlocked;
	public static boolean IndicatorEnabled;
	public static boolean potentialGoalsFinished		= false;
	
	
	public static final int intensityRates[]			= {1,2,5};
	public static final int moodIntensityRates[]		= {5,-2,-4};
	public static final short statDecayValues[]			= {364, 273 ,182};
	
	public static int hangoutActivityTimeMin;
	public static int HANGOUT_ACTIVITY_TIME			= 4000;


	public static byte NanogamePattern[] = new byte[12];

	public static MMSceneState m_scene;

	public static final int PDA_STATS_EQUIP_STR_INDEX[]		= {1224,1211};
	/**
	 * Flat table of store items, five ints per item: two string indices, then three item values.
	 * There are 16 items, 80 entries in total.
	 */
	public static final int STORE_ITEMS_INDEX[]				= {6278, 6270, 2, 4, 300, 6310, 6304, 0, 2, 150, 6336, 6330, 3, 2, 150, 6366, 6355, 1, 4, 300, 6394, 6386, 3, 2, 150, 6419, 6413, 0, 4, 300, 6448, 6440, 1, 2, 150, 6474, 6468, 3, 4, 300, 6500, 6492, 2, 4, 300, 6533, 6525, 0, 2, 150, 6556, 6551, 1, 4, 300, 6580, 6574, 3, 2, 150, 6604, 6596, 2, 4, 300, 6636, 6626, 3, 2, 150, 6664, 6656, 2, 2, 150, 6690, 6684, 0, 4, 300}; 
	
	public static boolean FirstItemBought;

	public static final int STR_ACTIVITY_NAMES_IDX[]										= new int[] { 2703,2707,2711,2715,2719,2723,2727,2731,2735,2742,2748,2752};
	                                                                                                                             
	public static final int STR_RANK_NAMES_IDX[] 											= new int[] { 2599,2603,2607,2611,2615,2619,2623,2627,2631};
	public static final int STR_ACTIVITY_INTENSITY_NAMES_IDX[] 								= new int[] { 831,835,839};
	public static final int STR_STAT_NAMES_IDX[] 											= new int[] { 2679,2683,2687,2691,2699,2695};

	public static byte MaxMoodValue[];
	public static byte MaxTrustValue[];

	public static int Student_Names[] = { 2641,2645,2665,2649,2653,2669,2657,2661 };
	public static  boolean Student_IsActive[];
	public static  int Student_Stats[][];

	public static byte Student_StartOfDayStats[][];
	public static byte Student_StrengthStatIdx[];
	public static byte Student_FlawStatIdx[] ;

	public static byte Student_Desires[][];
	public static byte Student_MoodState[];

	public static byte Student_Schedule[][] ;
	public static byte Student_State[] ;
	public static byte Student_LastDates[][] ;
	public static byte Student_LastImpressions[][] ;
		
	public static byte Student_CrushDaysLeft[] ;
	public static byte Student_CrushIdx[] ;
	
	public static byte Student_CoupleNumDays[];
	public static byte Student_CoupleIdx[];

	public static byte Student_Items[];

	public static byte Student_WillNotHangOut[];
	
	
	public static char AreaNames[][];
	public static byte AreaLocked											=	-1;
	public static boolean PDAEnabled;
	
	public static String StartTimeStr=null;
	public static char Time[]=new char[6];
	public static short  Day;
	
	public static long LastUpdateTime;
	public static boolean LastHour;
	public static boolean timeActive;
	public static boolean globalTimeActive;
	public static boolean previousTimeActive;
	public static int currentTimeSlot;
	public static boolean EndOfDay;
	public static boolean globalSaveEnabled;
	
	public static short Money;
	
	public static short lovePoints;
	public static short startOfDayLp;
	public static short startOfDayOlympos;
	public static short nextPromotion;
	public static short lastRewardOlympos;
	public static short lastRewardLP;

	public static byte currentLocation;
	public static byte Follower;

	public static byte nbDatesTonight;
	public static short dateTonight[];
	public static byte dateState[];

	public static byte currentDate;
	public static boolean isCoupleDate;

	public static byte mgBonus;
	public static MGCupidBoard minigame = null;

	public static byte m_state = -1;
	public static byte m_previous_state = -1;
	public static boolean showMessage = false;
	public static boolean showMessageFromIGM = false;
	public static boolean showMessageWasOn = false;

	public static int forceKey	= 0;

	public static boolean isBeatIntroDisabled = false;

	public static byte nDialogLeftInScene = 0;

	public static int scriptKeyMapping[] = {2, 5, 1, 6, 8, -6, -7};

	public static KFileBuffer simFile;
	public static short simFileStudentOffset;
	public static short simFileGoalOffset;
    public static KRes commands;
	public static byte nPhases;

	
	public static short phaseFileOffsets[] = null;
	public static byte currentPhase;


	public static boolean TheEnd = false;
	public static byte EndPhases[];
	public static byte currentEndPhase;

    public static char[]   lockedInMsg = null;

	public static boolean endHangOutEnabled;
	public static byte crushTimeLimitsActive;
	
	public static boolean   ignoreKey;
	public static boolean   silentKey;

	public static byte  settings[] = null;

	public static byte	   conditionType;
	public static short    conditionParam1;
	public static short	   conditionParam2;
	public static short	   scriptGlobalTimer;
	public static short    scriptLocalTimer;
	
	public static KRes m_gmgImage;
	public static boolean m_gmgEnabled = false;
	public static String  m_gmgRequestUrl;

	public static long m_loading_elapsed_time = 0L;
	public static boolean m_loading = false;
	public static byte m_substate_load = 0;
	public static byte m_minigameEnd_loadStep = 0;
	public static byte m_unloadDialog_loadStep = 0;
	public static byte m_loadDialog_loadStep = 0;
	public static byte m_loadDateScene_step = 0;

	public static byte FONT_SMALL_BLACK = 0;
	public static byte MAX_FONTS = 1;
	/**
	 * One slot per font; FONT_SMALL_BLACK must stay below MAX_FONTS.
	 */
	public static KRes s_fonts[] = new KRes[Game.MAX_FONTS];
	public static KRes s_rawCompressedStrings;

	public static byte talkingTo;
	public static byte talkingAbout;
	public static byte dialogType;
	public static byte dialogState;
	public static byte dialogNextState;

	public static boolean m_in_game_menu = false;
	public static int actionCodePrevious;
	
	private static String getGMGText() {
		return null;
		}
	
	/**
	 * Treats an app property value of "static" or an empty value as a static get-more-games entry.
	 * A null URL, meaning the property is absent, counts as not static.
	 */
	public static boolean isStaticGMG() {
		if (m_gmgRequestUrl != null && ( m_gmgRequestUrl.equals("static") || m_gmgRequestUrl.equals("")))
			return true;
		else
			return false;
	}
	/**
	 * Stores the property value in m_gmgRequestUrl as a side effect, which isStaticGMG later
	 * reads.
	 */
	private static boolean checkGetMoreStatus() {
		if ((m_gmgRequestUrl = KUtils.s_midletApp.getAppProperty("Midlet-More-Games")) != null) {
			return true;

		}
		return false;
	}
    private static void initTextRendering(KFont s_fontFG, KFont s_fontBG, boolean s_shadow, int s_shadowOffsetX, int s_shadowOffsetY)
    {
        KGraphics.s_fontFG = s_fontFG;
        KGraphics.s_fontBG = s_fontBG;
        KGraphics.s_shadow = s_shadow;
        KGraphics.s_shadowOffsetX = s_shadowOffsetX;
        KGraphics.s_shadowOffsetY = s_shadowOffsetY;
    }
	/**
	 * Appends five score slots, each worth up to 2 points: char 1 for a full slot, char 2 for a
	 * half slot, char 3 for an empty slot. For example, a score of 5 gives 1,1,2,3,3. With
	 * noTrailing set, the output stops at the first empty slot, so 5 gives only 1,1,2. Scores
	 * above 10 are clipped to five full slots.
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
	 * The index is offset by one before seeking into the compressed string buffer, so callers pass
	 * the raw string index. Not reentrant, because every call moves the shared buffer position.
	 */
	public static String getWords(int i)
	{
	    ((KFileBuffer)s_rawCompressedStrings.ro_ref).Seek(i+1);
		
		return KUtils.readCompressedString((KFileBuffer)s_rawCompressedStrings.ro_ref, null).toString();
	}
	
	public static MMDiaElmt GetDialogPreviousChoice() { return dialogChoices[dialogPreviousChoice]; }
	public static MMDiaElmt GetDialogChoice()         { return dialogChoices[dialogCurrentChoice];  }
	
	public Game()
	{
		m_instance = this;
	}
	
	/**
	 * Resets the state and releases the UI, scene, minigame, sim data, commands and logo. Each
	 * release happens only when its reference is non-null, so calling this twice does no harm.
	 */
	private static void UnloadGame()
    {
		m_state = -1;
		m_in_game_menu = false;

		SimUI.m_instance.ReleaseRessources();
		SimUI.m_instance.UnloadSimUI();

		if(m_scene!=null) sceneCleanUp();
		
		if(minigame!=null)	minigame = minigame.release();
		
		if(simFile!=null)
			simFile = null;
		

		dialogChoices = null;

		// releaseRes returns the value that is stored back into the field, which clears the
		// reference after release.
		commands			=	commands		!=	null	?	KResource.releaseRes(commands.ro_hHandle):null;
		m_logoRes					=	m_logoRes	!=	null	?	KResource.releaseRes(m_logoRes.ro_hHandle):null;
			
		PDAEnabled	= false;
		TheEnd		= false;
	}
	
	
	/**
	 * Runs once at startup. It only prepares flags and the resource system; the heavy loading
	 * happens step by step in init after SetState(0).
	 */
	public static void Init()
	{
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
		// Each call runs exactly one case and then advances m_substate_load, so the caller must
		// keep calling until true is returned; case 10 resets the counter to 0 so a later reload
		// starts from the first step again.
		switch (m_substate_load)
		{
			case 0:
				Animation.setDefaultAutoManageHeapSetting(true);
				globalSaveEnabled	= true;
				nBeatCharacs		= 19;
				// beatIndex, topicsUsed and trashTopicsUsed are all sized by nBeatCharacs, so it
				// must be set before case 1 runs.
				beatIndex			= new byte[nBeatCharacs];
				break;
			case 1:
				topicsUsed		= new byte[nBeatCharacs];
				trashTopicsUsed	= new byte[nBeatCharacs];
				for(int i=0; i<nBeatCharacs; i++)
				{
					// -1 marks a character with no topic used yet.
					topicsUsed[i] = -1;
				}
				break;
			case 2:
			{
				// The sim file must be loaded here before cases 3 through 6 read from it
				// sequentially; the two offsets are read first because case 6 seeks back to
				// simFileGoalOffset.
				loadSimFile();
				simFileStudentOffset	= simFile.readShort();
				simFileGoalOffset		= simFile.readShort();
				break;
			}
			case 3:
				// Phase offsets follow the two header shorts in file order, so this step must run
				// after case 2 and before ReadSimParams continues reading from the same position.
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
				// Only the characters listed here get a scene id; indices 8 and 9 are filled from
				// elsewhere or left at 0.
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
				// Seeking to the goal offset makes Goal.init independent of how far ReadSimParams
				// advanced; the file is released right after, so no later step may read from
				// simFile.
				simFile.Seek(simFileGoalOffset);
				Goal.init(simFile);
				releaseSimFile();
				break;
			case 7:
				// The font resource is loaded only once and reused across reloads, since
				// UnloadGame does not clear s_fonts.
				if(s_fonts[FONT_SMALL_BLACK] == null)
				{
					s_fonts[FONT_SMALL_BLACK] = KResource.load("00.fpak", 3);
				}
				fontBlackSmall = (KFont)s_fonts[FONT_SMALL_BLACK].ro_ref;
				break;
			case 8:
				// Strings must be loaded before case 9, which calls getWords for area names and
				// indicator texts.
				s_rawCompressedStrings = KResource.load((short)2048, 11);
				initTextRendering(fontBlackSmall, null, false, 0, 0);
				break;
			case 9:
				// Five areas, indexed 0..4; the order of the assignments does not matter.
				AreaNames		= new char[5][];
				AreaNames[4]	= getWords(2146).toCharArray();
				AreaNames[1]	= getWords(2150).toCharArray();
				AreaNames[3]	= getWords(2158).toCharArray();
				AreaNames[2]	= getWords(2162).toCharArray();
				AreaNames[0]	= getWords(2154).toCharArray();
				// The day clock starts at 09:00, and Time holds its characters.
				StartTimeStr	= new String("09:00");
				Time			= StartTimeStr.toCharArray();
				versionTxtWidth		= SimUI.TextWidth(version, 0, version.length);
				versionTxtHeight	= SimUI.TextHeight(version, 0, version.length, true);
				// Null entries are indicators without a text, so readers must handle null.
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
					// getRandom may return a negative value, whose remainder is also negative, for
					// example -7 % 3 gives -1; the next line flips the sign so every entry ends up
					// in 0..2.
					NanogamePattern[i] = (byte)(KMath.getRandom() % 3);
					NanogamePattern[i] = NanogamePattern[i] < 0 ? (byte)-NanogamePattern[i] : NanogamePattern[i];
				}
				// Returning true here skips the increment at the end, so the reset to 0 is kept.
				m_substate_load = 0;
				InitFrameLoading();
				return true;
			default:
				break;
		}
		m_substate_load++;
		return false;
	}

	private static KRes m_logoRes             	=   null;
	private static long m_logoTimeStarted     	=   -1;
	private static short m_logoActive         	=   -1;
	private static int m_logoBGColor          	=   -1;
	
	private static boolean m_logoIsShown      	= false;
	private static boolean m_logoProcessDone  	= false;
	
	private final static short SPLASH_SCREENS[]  	= { 0,	1	};
	private final static int   SPLASH_COLORS[]   	= {	0x00FFFFFF,
														0x00000000
													  };




	public static boolean ShowSplashScreens;
	public static boolean ActivateFrameLoading;
	public static boolean LoadingPulse;

	

    public static byte m_indicator_center	= 0;
    public static byte m_indicator_right	= 0;
    public static byte m_indicator_left		= 0;

    public static byte m_indicator_left_expected	= 0;
    public static byte m_indicator_right_expected	= 0;
    public static byte m_indicator_center_expected	= 0;

    public static byte m_indicator_center_bck		= 0;
    public static byte m_indicator_right_bck		= 0;
    public static byte m_indicator_left_bck			= 0;
    public static boolean m_indicator_ignore		= false;

	public static char [][] indicators_texts =	( char [][])null;


    public static boolean safestChoiceOn = false;
    public static byte    safestChoice   = 0;

	public static char[] diaVar1;
	public static char[] diaVar2;
	public static byte topicsUsed[];
	public static byte trashTopicsUsed[];
	public static MMDiaElmt dialogChoices[];

	public static byte dialogPreviousChoice;
	public static byte dialogCurrentChoice;
    
    public static byte  beatInitSeen;
    
	public static byte nBeatCharacs;
	public static byte beatIndex[];

	public static short characToScene[] = new short[11];

	public static byte currentFateIdx = 0;

	public static String strCredits = null;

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
	public static byte cupidRank = -1;
	
	public static KFont fontBlackSmall=null;
	
	
	public static KFileBuffer m_save_record_data;
	
	public static KRes s_sounds[] = new KRes[10];
	
	public final static short SND_LIST[];

	static
	{
		// The two tables line up by position: sound i uses SND_LIST[i].
		short[] sndFlags = {1, 2, 4, 8, 48, 32, 64, 128, 256, 512};
		SND_LIST = new short[] {1024, 1026, 1025, 1028, 1029, 1030, 1031, 1032, 1033, 1027};
		String[] sndFiles = { "date_high.mid","date_mid.mid","date_low.mid" ,"main_theme.mid","pda.mid","select.mid","stat_down.mid","stat_up.mid","toggle.mid", "goal_done.mid"};
	}

	
	public static byte CurrentStartOfDayMessage;
	public static boolean crushesUnlocked;
	public static byte crushChance;
	public static byte crushDateChance;

	public static boolean storeUnlocked;

	public static boolean couplesUnlocked;
	
	public static byte m_globalAvgDateScore;
	public static byte m_globalAvgDateBonus;

	public static byte[] tabDateScore1 = new byte[10];
	public static byte[] tabDateScore2 = new byte[10];
	
	public static byte moodModifier;
	public static byte trustModifier;
	public static byte moneyBonus;
	

	static int loadingBoxHeight = 0;
	static int loadingBoxWidth = 0;
	static int loadingTextHeight = 0;
	static int loadingTextWidth = 0;
	static short loadingX = 0;
	static short loadingY = 0;
	
	public static String StartOfDayMessages[]; 
}
