package core;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kernel.KCanvas;
import kernel.KFileBuffer;
import kernel.KGraphics;
import kernel.KMath;
import kernel.KRes;
import kernel.KUtils;

import minigame.MGCupidBoard;

/**
 * Main game class: handles state machine, and interaction with UI.
 *
 */
public final class Game
{

	// ----------------------------------------------------------------------------
	// UI strings constants
	// ----------------------------------------------------------------------------

	static final char STR_LOADING[] = "Loading...".toCharArray();

	// ----------------------------------------------------------------------------
	// attributes
	// ----------------------------------------------------------------------------

	/** instance of the Game singleton (must only be created once) */
	public static Game m_instance = null;

	// ----------------------------------------------------------------------------
	// Simulation specific data
	// ----------------------------------------------------------------------------
	public static int nUnlockedStudent = 0;

	// simulation data
	public static boolean DesiresUnlocked,LoveStatusUnlocked, IndicatorEnabled,FirstItemBought;
	public static byte[] MaxMoodValue;
	public static byte[] MaxTrustValue;

	// known students and their most basic stats (max 8, some very likely will be inactive)
	public static boolean Student_IsActive[];
	public static int Student_Stats[][];
	public static byte Student_StartOfDayStats[][], Student_StrengthStatIdx[], Student_FlawStatIdx[], Student_Desires[][],
	Student_MoodState[], Student_Schedule[][], Student_State[], Student_LastDates[][], Student_LastImpressions[][],
	Student_CrushDaysLeft[], Student_CrushIdx[], Student_CoupleNumDays[], Student_CoupleIdx[], Student_Items[],
	Student_WillNotHangOut[];
	public static byte AreaLocked = -1;
	// Day specific data
	public static boolean PDAEnabled;
	public static String StartTimeStr = null;
	public static char Time []= new char[6];
	public static short Day;
	public static long LastUpdateTime;
	public static boolean LastHour,timeActive,globalTimeActive;
	public static int currentTimeSlot;
	public static boolean EndOfDay;
	public static short Money, lovePoints,startOfDayLp,startOfDayOlympos,nextPromotion,lastRewardOlympos,lastRewardLP;
	public static byte currentLocation, Follower, nbDatesTonight; // current location, id of follower if any
	public static short dateTonight[];
	public static byte[] dateState;
	public static MGCupidBoard minigame = null;
	// game state
	public static byte m_state = -1;
	public static boolean showMessage = false;

	// simulation file
	public static KFileBuffer simFile; // simulation file loaded in memory at
										// once
	public static short simFileStudentOffset; // offset to
																			// access
																			// student
																			// data

	// progression variables
	public static byte currentPhase;
	public static boolean TheEnd = false;
	public static byte[] EndPhases = null;
	public static byte currentEndPhase = 0;
	public static boolean endHangOutEnabled,silentKey;
	public static byte[] settings = null;

	public static byte conditionType;

	// loading mechanism
	public static long m_loading_elapsed_time = 0;
	public static boolean m_loading = false;
	public static boolean m_in_game_menu = false;

	private static KRes m_logoRes = null;

	private static int m_logoBGColor = 0xFFFFFFFF;

	private static boolean m_logoIsShown = false;

	public static boolean ShowSplashScreens;
	public static boolean ActivateFrameLoading;
	public static boolean LoadingPulse;	
	public static byte m_indicator_center = 0;
	public static byte m_indicator_right = 0;
	public static byte m_indicator_left = 0;
	public static byte m_indicator_left_expected = 0;
	public static byte m_indicator_right_expected = 0;
	public static byte m_indicator_center_expected = 0;
	public static byte m_indicator_center_bck = 0;
	public static byte m_indicator_right_bck = 0;
	public static byte m_indicator_left_bck = 0;
	public static boolean m_indicator_ignore = false;
	public static short prevPromotion;
	public static byte cupidRank = -1;


	// LOADING screen
	static int loadingBoxHeight=0, loadingBoxWidth=0, loadingTextHeight=0, loadingTextWidth=0;
	static short loadingX = 0, loadingY = 0;


	//START OF DAY
	public static String[] StartOfDayMessages;
	public static boolean storeUnlocked;

	
	
	// ----------------------------------------------------------------------------
	// methods
	// ----------------------------------------------------------------------------
	
	private static void StartOfGame() {		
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
		currentLocation = 5;
		Follower = -1;

		TheEnd = false;
		EndPhases = null;
		currentEndPhase = 0;

		loadSimFile();
		ReadSimParams();
		// ReadSimParams allocates every Student_* array and dateTonight/dateState, so the loops
		// below must run after it; the sim file is only needed during this read and is released
		// right away.
		releaseSimFile();

		storeUnlocked = false;

		// dates
		nbDatesTonight = 0;
		// Clears all 32 date slots; ReadSimParams only cleared the first 8.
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
			// SetStudentMoodState runs before this student's schedule, dates and impressions are
			// reset below, so it sees only the fields set above.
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
					// Impressions are a flat 4x4 block per student: date d, slot s lives at d*4+s,
					// e.g. d=2, s=1 is index 9 of the 16.
					Student_LastImpressions[i][(int)d * 4 + s] = -1;
				}
			}

		}

		// time of day
		currentTimeSlot = 0;
		timeActive = false;
		globalTimeActive = false;
		// StartTimeStr must be set before a new game starts; a null value throws here.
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
				// Each stat byte is shifted into the integer part of a 16.16 value, e.g. a stored
				// 40 becomes 40<<16 = 2621440.
				Student_Stats[i][s] = simFile.readByte()<< 16;
			}

			dateTonight[i] = -1;
			dateState[i] = -1;
		}
	}

	private static void InitFrameLoading() {
		loadingTextWidth = SimUI.TextWidth(STR_LOADING,0,STR_LOADING.length);
		loadingTextHeight = SimUI.TextHeight(STR_LOADING,0, STR_LOADING.length,true);

		loadingBoxWidth = loadingTextWidth + 3*2;
		loadingBoxHeight = loadingTextHeight + 3*2;

		// Box width adds 3+10 beyond the padded text (room for the pulse square), so that extra is
		// subtracted before halving to centre the whole box; FrameLoading draws it with the same
		// +3+10.
		loadingX = (short)(((KCanvas.m_width - loadingBoxWidth - (3+10))>>1));
		loadingY = (short)(((KCanvas.m_height - loadingTextHeight )>>1));
	}

	private static void FrameLoading(Graphics g) {
		// Drawn only once loading has run for more than 1 ms or frame loading is forced; otherwise
		// the previous frame stays on screen.
		if(m_loading_elapsed_time > 1L || ActivateFrameLoading)
		{
			// Background is black while SimUI is fading, otherwise the normal loading colour.
			g.setColor(SimUI.m_instance != null && SimUI.m_instance.Fading !=0 ? 0x0 : 0xD591F6);
				g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);

			if(ActivateFrameLoading)
				LoadingPulse = !LoadingPulse;
			int textY,textX;

				textX = loadingX + ((loadingBoxWidth - loadingTextWidth)>>1);
				textY = loadingY + ((loadingBoxHeight - loadingTextHeight)>>1);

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
			// Marks the logo as shown so the splash is not presented after a forced loading frame.
			if(ActivateFrameLoading)
				m_logoIsShown = true;
			FrameLoading(g);
			return;
		}

		// A silent key consumes exactly one frame without drawing.
		if(silentKey)
		{
			silentKey = false;
			return;
		}

		switch(m_state)
		{
		case 0:
			{
				m_logoIsShown = true;
				if(ShowSplashScreens)
				{
					KGraphics.setAnchorMode(20);
					KGraphics.getGraphics().setColor(m_logoBGColor);
						KGraphics.getGraphics().fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
						KGraphics.drawImage(m_logoRes, (KCanvas.m_width >> 1) - (((Image)m_logoRes.ro_ref).getWidth() >> 1), (KCanvas.m_height >> 1) - (((Image)m_logoRes.ro_ref).getHeight() >> 1));
				}
			}

			break;
		// SimUI takes priority; the minigame draws only when no SimUI instance exists.
		default:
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
		KCanvas.s_interrupted = true;
	}

	/**
	 * The parameter shadows the static field; Game.currentLocation is assigned explicitly below.
	 */
	public static void GotoArea(byte currentLocation) {
			SimUI.m_instance.prevStudentDormSelection = -1;
			SimUI.m_instance.prevStudentMenuChoice = -1;
			
			if(SimUI.m_instance.areaLoaded)
			{
				SimUI.m_instance.releaseArea();
			}
			// The gradient image is kept when the destination reuses it and released otherwise,
			// before the location changes.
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
		int studentIDs[] = new int[3];
		// Picks one of three locations; each location owns three consecutive spots, so a spot id
		// is locationID*3 + i, ranging 0..8.
		int locationID = KMath.getRandom(0,29997)%3;
		for(int i =0; i< studentIDs.length; i++)
		{
			boolean found = false;
			 while(!found)
	         {
	        	 // &7 keeps the id within the eight student slots. The loop accepts the first
	        	 // draw, so the same student can be picked twice and its spot overwritten.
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
		if(m_indicator_ignore)
			return;

		// Also reacts when only the expected value differs, so a value masked while indicators
		// were disabled gets reapplied.
		if(m_indicator_center != value || m_indicator_center_expected != value)
		{
			// The backup value is not updated in state 30, during a message or in the in-game
			// menu, so it can be restored afterwards.
			if(m_state!=30 && !showMessage && !m_in_game_menu)
				m_indicator_center_bck = value;
			m_indicator_center_expected = value;
			// Disabled indicators show 0, unless a message is shown, in which case the centre and
			// right soft keys stay visible.
			m_indicator_center = (!IndicatorEnabled && !showMessage) ? 0 : value;
			// Bit 4 asks SimUI to redraw the indicator area on the next frame.
			SimUI.m_instance.RedrawStates |= 4;
			SimUI.m_instance.fullDrawMask |= 4;
		}
	}

	public static void setIndicatorLeft(byte value)
	{
		if(m_indicator_ignore)
			return;

		// After the end the left indicator is always cleared.
		if(Game.TheEnd)
			value = 0;

		switch(value)
		{
		case 4:
			// Value 4 requires the PDA; it shows as empty until the PDA is enabled.
			if(!Game.PDAEnabled)
				value = 0;
			break;
		}
		if(m_indicator_left != value || m_indicator_left_expected != value)
		{
			if(m_state!=30 && !showMessage && !m_in_game_menu)
				m_indicator_left_bck = value;
			m_indicator_left_expected = value;
			// Unlike the centre and right, the left indicator is hidden whenever indicators are
			// disabled, even during a message.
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

			m_indicator_right = ( !IndicatorEnabled && !showMessage ) ? 0 : value;
			SimUI.m_instance.RedrawStates |= 4;
			SimUI.m_instance.fullDrawMask |= 4;
		}
	}

}
