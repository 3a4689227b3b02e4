package core;

import animation.AnimInstance;

import kernel.KCanvas;
import kernel.KRes;

public final class SimUI 
{
	/**
	 * Shared static reference; it stays null until something assigns it.
	 */
	public static SimUI m_instance;

	/**
	 * Only read while the class is loading, to build ACTION_BAR_HEIGHT. Changing it at run time
	 * has no effect on that constant.
	 */
	private static byte actionBar_shift = 7;

	/**
	 * Evaluated once at class load: 32 + 7 + (7 << 1) = 53. It reads actionBar_shift, so that
	 * field must stay declared above this one. If it were moved below, it would still be 0 here
	 * and the height would become 39. Later writes to actionBar_shift do not change this value.
	 */
	public static final byte ACTION_BAR_HEIGHT	= (byte)( 32+7 + (actionBar_shift<<1) );

	public short[] ActionBarItemXPos;
	public boolean[] ActionBarItemEnabled;
	public byte[] ActionBarItemWidth;
	public String[] ActionBarItemStr;
	public byte[] ActionBarItemStrXOffset;

	public static short bubble_offset = 8;
	/**
	 * Fixed at class load as 14 + 8 = 22. Assigning bubble_offset afterwards does not update it,
	 * and bubble_offset must stay declared above this line to be seen with its value of 8.
	 */
	public static final byte ItemDescriptorHeight = (byte)(14 + bubble_offset);

	
	public short ItemDescriptorWidth;
	public byte ItemDescriptorYPos;
	public byte ItemDescriptorArrowYPos;
	
	public boolean AnimateSelection;
	public byte SelectAnimYOffset;
	
	public KRes DifficultyStar;
	
	/**
	 * Each row's length follows the item count of its area. Row 4 has five entries, the same as
	 * row 4 of AreaItems.
	 */
	public static final int[][] AreaItemDescriptions = new int[][]
	{
		new int[] { 2703, 2707, 2711, 5745 },
		new int[] { 2715, 2719, 2723, 5745 },
		new int[] { 2727, 2731, 2735, 5745 },
		new int[] { 2742, 2748, 2752, 5745 },
		new int[] { 5723, 5731, 5741, 5735, 5745 },
		new int[] { 5758, 5764, 5768, 5774 },
	};

	public boolean ItemActivated;
	
	public long FrameCpt;
	
	public long Time;
	public long IconFrameCpt;
	public long SayByeFrameCpt;
	public byte ClockFlashingFrameCounter;
	
	public long PDAAlertFrameCpt;
	public long PDAAlertTime;
	public byte ScheduleChangedCpt;
	
	public boolean ShowStudent = false;
	public boolean ShowChangedSlot = true;
	public boolean StudentsPerformingActivity = false;
	/**
	 * Room for three student ids at a time.
	 */
	public byte[] ActivityStudentId = new byte[3];
	public boolean ShowSayBye = false;
	
	public char[] StudentNameStr;
	public short StudentNameStrWidth;
	
	/**
	 * The final modifier fixes only the outer reference; the bytes inside can still be changed.
	 * Each row has the same length as the matching row of AreaItemDescriptions: four entries for
	 * rows 0 to 3 and five for row 4.
	 */
	public final byte[][] AreaItems = new byte[][]
	{
			{0, 0, 0, 5},
			{0, 0, 0, 5},
			{0, 0, 0, 5},
			{0, 0, 0, 5},
			{1, 2, 4, 3, 5}
	};
	
	public byte ClockWidth;
	public KRes PDAIcon;
	public short ClockXPos;
	public short ClockYPos;
	public boolean ShowClock;
	public boolean LastHourShowClock;
	public AnimInstance animCharac1;
	public AnimInstance animCharac2;
	
	public AnimInstance animCharac1Body;
	public AnimInstance animCharac2Body;

	public boolean showNextPromotionBox;
	
	/**
	 * Parallel to DIALOG_BG_COLORS: the same index picks the start colour here and its partner
	 * there, and both arrays hold six entries.
	 */
	public static final int[] DIALOG_BG_COLORS_START = new int[] { 0xA69D35, 0x29363B, 0x67004C, 0x7CAF6E, 0xAC489F, 0x202947};
	public static final int[] DIALOG_BG_COLORS = new int[] { 0xFEFF99, 0x8FBFCD, 0xCC0098, 0xCDFFCC, 0xD591F6, 0x627FE7};
	
	/**
	 * Five entries, one per area, in the same order as AREA_ANIMATIONS_ID.
	 */
	public static  final int[] AREA_BG_COLOR = { 0x092B29, 0x490321, 0x20023E, 0x241300, 0x4D0038 };
	/**
	 * Five ids, indexed like AREA_BG_COLOR.
	 */
	public static final short[] AREA_ANIMATIONS_ID = {
		19462,
		19463,
		19464,
		19465,
		19466
	};
	public static final short[] STUDENTS_ANIMATION_ID = {
			20510,
			21543,
			22553,
			21544,
			21545,
			20511,
			20512,
			22554
	};

	/**
	 * Twelve entries, more than the eight in STUDENTS_ANIMATION_ID, so the two arrays are not
	 * indexed in parallel.
	 */
	public static final short[] STUDENTS_ACTIVITY_HOTSPOT = {
		8,
		-1,
		12,
		-1,
		-1,
		6,
		6,
		-1,
		-1,
		-1,
		-1,
		8
	};
	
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

	private short areaX;
	private short areaBottomY;
	private short areaW;
	private short areaReservedW;
	private short areaReservedH;
	private short areaYOffset;
	private short areaMarginH;
	private short areaTopY;
	private short areaY;
	private short areaH;
	
	public KRes CharacterIcons;
	public KRes Activities;
	public KRes MenuItems;
	public KRes[] ActivityAssets;
	
	private byte[] studentsInDorm;
	
	public byte FirstStudentShown;
	public byte LastStudentShown;
	public String SayBye;
	public byte SayByeWidth;
	
	public byte TransitionType;
	public short TransitionLineSize;
	public int[] PixelTransitionPosArray;
	public int currentTransitionPos1;
	public int currentTransitionPos2;
	public int currentTransitionPos3;
	public byte NextState;
	public byte Fading;

	public char[] copyrightStr;
	public int copyrightXPos;
	public int copyrightYPos;

	private String CurrentlyStr;
	private String FreeStr;
	private String amStr;
	private String pmStr;
	
	public short ScheduleXPos;
	public short ScheduleYPos;
	public short ScheduleHeight;
	public short ScheduleReducedYPos;
	public short ScheduleReducedHeight;
	public short ScheduleWidth;
	public short CurrentActXPos;
	public short CurrentActYPos;
	
	public short ScheduleSquaresXPos;
	public short h_space_between_boxes; //between squares
	public short v_space_between_boxes; //between rows
	public short schedShadowSize;
	public short ScheduleSquaresYPos;

	public short xPos;
	public short AmTxtXPos;
	public short AmTxtYPos;
	
	public byte[] ActivitySchedule;
	public byte NB_STORE_STRINGS;

	public byte PDAState;
	public KRes PDAIcons;

	public KRes OlymposIcons;
	public KRes StatsIcons;	
	public KRes MoodIcons;	
	public KRes BadgeIcons;
	public KRes PromIcon;
	public KRes EmmaIcon;
	public KRes PDADialogIcon;
	public boolean PDAInSection;
	public byte CurrentPDASectionItem;
	public byte[] NbItemPDASections;
	public int PDAGoalScrollData;
	public int PDAScrollAdditionalYSpace;
	
	public final static int[] STATS_COLOR = new int[] {  0x00BFF3, 0xA39B19, 0xFD0005, 0x3AB349, 0x7A85E1, 0x0AA6A4};
	public String MoneyStr;
	public String ChapterStr;
	public String LPStr;
	public String LPTargetStr;
	public String DayStr;
	public String RankStr;
	public String RewardsStr;
	public String[] StoreItemsStr;
	public String[] StoreItemsPricesStr;
	public String StoreIntroStr;

	public byte MoneyStrWidth;
	public byte RankStrWidth;
	public byte LPTextHeight;
	public byte RewardStrWidth;
	public byte RewardValueStrWidth;
	public byte StoreItemsStrWidth;
	public short LPIconXPos;
	public byte[] StoreItemsPricesStrWidth;
	
	
	public byte PDAContentXPos;
	public byte PDAContentYPos;
	public short PDAContentW;
	public short PDAContentH;
	
	public short PDAIconXpos;
	public short PDAIconYpos;

	public short buttonHincrease;
	public short buttonWincrease;
	
	public short LPProgressionWidth;
	public short LPProgressionMeterWidth;
	public KRes CalendarImg;
	
		public byte CurrentFlameColor;
	

	
	public byte currentFrame;
	public byte currentLimit;
	public byte heartBeatCount;
	
	public String DateIntroStr;
	public String CrushGoneStr;
	
	public short resultBoxH;
	
	public boolean PDAShowNewGoal;
	public boolean PDAShowNewGoalFoobar;
	public boolean PDAHighlight;
	public boolean ShowPDAHighlight;
	public String NewGoalAlertStr;
	public String PDAEnabledStr;
	public byte PDAAlertWidth;
	public byte PDAAlertCurrentWidth;
	public byte PDAAlertHeight;
	public byte PDAAlertCurrentHeight;
	public byte PDAAlertXPos;
	public short PDAAlertYPos;
	public KRes Exclamation;
	
	public byte m_avgGlobalScore;
	public static byte DateResultsNbStats;
	public byte[] StatsDateScore1;
	public byte[] StatsDateScore2;
	public byte[] AlertBoltX;
	public byte[] AlertBoltW;
	public byte AlertBoltY;
	
	
	public int DialogBoxColor;

	public int[] DialogBoxBorders;
	public byte Talker1ID;
	public byte Talker2ID;
	
	public short DialogBoxWidth;
	public short DialogBoxHeight;
	public short DialogTop;
	public short DialogLeft;
	public short DialogTextWidth;
	public short DialogTextHeight;
	public short DialogTextTop;
	public short DialogTextLeft;
	
	public byte StudentSelectNextState;
	
	public byte NGStat;
	public byte[] NGValues;
	public byte NGAnswer;
	public byte NGPatternPos;
	public boolean NGShowMood;
	public byte NGFrameCpt;
	public boolean NGCheckmarkVisible;
	public int NGBlinkTimer;
	public byte NGFrameChangeCpt;
	public byte NGArrows;
	
	public KRes CrossIcon;
	public KRes CheckIcon;

	public KRes equipStatIcon;
	
	public String PromotionStr;
	public String PromotionStr2;
	
	public String[] CreditsStr;
	public int CreditsScrollData;
	public int CreditsBoxX;
	public int CreditsBoxY;
	public int CreditsBoxW;
	public int CreditsBoxH;
	public int CreditsNbLineShown;
	public boolean CreditsFirstDraw;
	
	public int[] particles;
	public short starStartX;
	public short starStartY;
	
	public int trophyAmp;
	public int trophyDegree;
	/**
	 * Not final, so it can be changed at run time, and every reader sees the current value.
	 */
	public static int TITLE_BAR_HEIGHT = 0;
	public KRes BellIcon;
	
	public byte MenuIdx;
	public short MenuX[];
	public short MenuContentX[];
	public short MenuY[];
	public short MenuContentY[];
	public short MenuWidth[];
	public short MenuHeight[];
	public short MenuTextHeight[];
	public short MenuContentW[];
	public short MenuContentH[];
	public short MenuTitleX[];
	public short MenuTitleY[];
	public byte[] MenuArrowXIncrement;
	public byte[] MenuFrameCpt;
	public char[][] MenuText;
	public int[] MenuScrollData;
	public char[][] MenuTitle;
	public char[][][] MenuChoices;	
	public int[] MenuAnchor;
	public int[] MenuTextAnchor;
	public int[] MenuInnerColor;
	public int[] MenuArrowColor;

	public int[] MenuArrowBorderColor;
	public int[][] MenuBorderColors;
	public byte[] MenuCurrentChoice;
	public byte[] MenuHighlightWidth;
	public byte[] MenuHighlightHeight;
	public KRes[] MenuIcon;
	public char[][] MenuQuestionQuestion;
	
	public boolean[] MenuShowActivityIcon;
	public byte[] MenuIconType;
	
	public boolean[] MenuShowGoalRewards;
	
	public byte CurrentItem;
	public byte CurrentSubItem;
	public byte CurrentMenuItem;
	public byte CurrentScheduleSlot;

	public int m_currentChoice;
	public short m_selection_arrow_degree;
	
	public int menuMainMenuIdx;
	public int menuInGameMenuIdx;
	public int menuEndOfDayIdx;
	public int menuStudentIdx;
	public int menuCheat1Idx;
	public int menuActivityConfirmIdx;
	public int menuActivityReturnIdx;
	public int menuMessageIdx;
	public int messageFromIGMIdx;
	public int menuConfirmSaveIdx;
	public int menuConfirmQuitIdx;
	public int menuKickConfirmIdx;
	public int menuChangeConfirmIdx;
	public int menuQuitConfirmIdx;
	public int menuPlayAnywayIdx;
	public int menuIdxProtected;
	public int menuNewGameConfirmIdx;
	public byte prevStudentMenuChoice;
	public byte prevStudentDormSelection;

	public int menuSoundConfirm;
	public boolean showSoundConfirm;
	public boolean ShowQuitConfirm;
	public boolean ShowPlayAnyway;
	public boolean ShowNewGameConfirm;
	
	public byte menuSelectedPhase;
	public byte menuSelectedChapter;
	public byte nChapter;
	
	public KRes MainMenuLogo;
	public byte StartX;
	public byte StartY;
	public int StartColor;


	/**
	 * MENU_COLOR and DESCRIPTOR_COLOR hold six entries each, while SHADOW_COLOR has five, so index
	 * 5 is valid only in the first two.
	 */
	public static final int[] MENU_COLOR = new int[] { 0x275451, 0xB10750, 0x440087, 0x8E693F, 0xFF99CB, 0xFF99CB };
	public static final int[] DESCRIPTOR_COLOR = new int[] { 0x41BCF7, 0xFF6F00, 0xF2C0FF, 0xE4BC81, 0xDD00B9, 0xDD00B9 };
	/**
	 * Valid indices are 0 to 4.
	 */
	public static final int[] SHADOW_COLOR = new int[] { 0x00618E, 0x413706, 0x660066, 0x993400, 0xAB3069 };
	public static final int[] FLAME_COLORS = new int[] { 0xEA0C0C, 0xD41507, 0xC50202, 0xEA0C0C };
	
	public static final int[] MAIN_MENU_BORDERS = new int[] { 0x6636B6, 0xA97DF0, 0x6F3BAA, 0x9562CB, 0x6936B5 };
	
	public short RedrawStates;
	public short fullDrawMask;
	
	/**
	 * Mutable static, shared by all instances.
	 */
	public static  int BOX_SELECTION_SPEED = 2;
	/**
	 * This is the same array object as DESCRIPTOR_COLOR, not a copy, so writing an element through
	 * either name changes both.
	 */
	public static  final int[] BOX_SELECTION_COLOR_TO = DESCRIPTOR_COLOR;
	public static int boxSelectionIdx = 0;

	public String NoDateYetStr;
	public KRes Hearts;
	
	public String DatingStr;
	public String PartnerStr;
	
	public String CrushStr;
	public String CrusheeStr;
	public String HasACrushStr;
	public String NoOneCrushStr;
	
	public KRes LoveStatusIcons;
	public byte[] StudentsWithCrush;
	
	public short DatingIconYPos;
	public short DatingIconXPos;
	
	public short StatBoxH;
	public short nbStudentPerStatPage;
	public short StatBoxContentYOffset;
	public short StatBoxContentXOffset;
	public short NbStatPages;
	public short CurrentStatPage;
	
	public short StatValueBoxH;

	public byte ArrowOffset;
	
	public short statIdentificationX;

	public byte msgNextState;
	public char[] msgText;

	public boolean scheduleFirstStep;
	public byte previousState;

	private int studentToDisplay;

	public static boolean showFinalScore = false;
	public static boolean showDateBonus = false;
	public static boolean showRightStats = false;
	public static boolean animationEnded = false;
	public static boolean skipDateAnimation = false;
	public static byte blinkIteration = 0;
	private int actTriState;
	private int actTriTimer;
	
	public byte currentStatValue;
	public byte currentMoodValue;
	
	public int previousStatValue;
	public int previousMoodValue;

	public boolean playSound;
	
	private int text_offset;
	private int FreeStr_height;

	private int box_height ;
	private int box_width ;

	private int boxYPos ;
	private int boxXPos ;
	private int correction ;
	private int buttonX_corr ;

	private int PDAIconH ;

	private int heartHeight;
	private int heartWidth;

	private boolean size116 ;

	public static boolean drawLSicons = false;
	private int loveStatusIconsWidth;
	private int loveStatusCrushSpacing;
	private int EOD_height;
	private int EOD_width;
	private int xPos_EOD;
	private int yPos_EOD;
	
	public boolean studentSelectInAreaInit;
	private KRes mapRes;		
	public KRes imgGradient;
	public byte imgGradientId;
	public byte nbStudentCrushes;	
	public byte prevCurrentItem;
	public short dialogChoiceOffsetX;	
	public int dialogTextScrollData;	
	public int dialogTextScrollDest;

	public static byte dialogSpeechDivot;
	
	public byte storeConfirmChoice;	
	public byte storeSelectedIndex;	
	public byte studentSelectedIndex;	
	public byte pdaSelectedItem;	
	public short storeItemPrice;	
	public byte currentPDASelection;	
	public boolean showStoreItemInfos;	
	public int arrowMovingDelay;	
	public int offsetTriangle;
	public int offsetFactor;
	public boolean moveOffset;
	public static boolean moveTriangle=false;
	public boolean storeBuyConfirm;	
	public byte storeNbUnlockedStudentsByGender;	
	public byte storeNbUnlockedMale;	
	public byte storeNbUnlockedFemale;

	public boolean isPDAStudentSelected;
	public boolean showStats;
	public boolean dontAddActivity;
	public boolean showEquip;
	public String storeMessage;
	public String []strList;	
	public short strListLargestWidth;	
	boolean showSuccessMessage;
	public String message;
	
	private static int []font_special_chars;
	public static KRes s_hearts_font;
	public int speechDivotX1;
	public int speechDivotX2;
	public int speechDivotY1;
	public int speechDivotY2;

	private static int DI_width ;
	private static int DI_height ;
	
	public static int EOD_WIDTH_OFFSET = 10;
	private int characterY;
	public boolean areaManualMoving;
	public boolean areaLoaded;	
	public boolean areaPaused;	
	public boolean dialogLoaded;	
	public boolean datescene_left_character;
	public boolean datescene_right_character;
	private KRes imgPlusMinus;
	private KRes imgTrust;
	private int moodTrustBonusFrame;
	private byte moodTrustBonusType;
	private short dialogMoodTrustMaxY;
	public int trustMoodDisplayMode;

	private byte moodTrustStudentIdx;
	private short dialogMoodTrustX;
	private short dialogMoodTrustY;

	private short dialogMoodTrustW; 	
	private int prevMood;
	private int prevTrust;
	private char[] txtTrust;
	private char[] txtMood;
	public byte itemSelectedIndex;
	/**
	 * Computed once, when SimUI is first loaded, from KCanvas.m_width, so the canvas width must
	 * already be set by then. For a width of 240 the entries are 32, 103, 174, 52 and 157. A later
	 * change to m_width leaves these positions as they were.
	 */
	public static int[] iconsPositionsX = new int[] { 32, ( KCanvas.m_width - 33 ) >> 1, 174, ( KCanvas.m_width - 31 ) >> 2, KCanvas.m_width - 31 - ( (KCanvas.m_width - 31 ) >> 2 ) };
	
	public boolean displayDateScoreTrustMood;
	public boolean displayDateScoreOlympos;
	private int splitStringMaxLine;
	private int splitStringSegment;
	private int splitStringActiveIndex;
	private int charCpt;
	public boolean showIndicator;
	public int blinkTimer;
	public KRes campusMap;
	public KRes selectCircle;
	public int nbStudentsByArea;
	
	/**
	 * Flat list of x,y pairs, one pair per building: building i has its x at index 2*i and its y
	 * at 2*i + 1. The five pairs line up with the five entries of MAP_AREA_INDEXES.
	 */
	public static final int[] MAP_BUILDINGS_COORD 	= new int[]{ 144,129, 60,151, 180,195, 60,236, 143,265 }; 
	/**
	 * Entry i gives the area index for the building stored at MAP_BUILDINGS_COORD[2*i].
	 */
	public static final byte[] MAP_AREA_INDEXES 	= new byte[]{ 4, 1, 0, 3, 2 }; // custom order
}
