package core;

import animation.AnimInstance;

import kernel.KCanvas;
import kernel.KRes;
import kernel.KMath;
import kernel.KResource;
import kernel.KSound;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import kernel.KGraphics;
import dialog2.MMDiaElmt;
import dialog2.MMSceneState;
import kernel.KUtils;
import constant.Constants;
import kernel.KFileBuffer;
import kernel.KFont;
import javax.microedition.lcdui.game.Sprite;
import animation.Animation;

public final class SimUI 
{
	/**
	 * Shared static reference; it stays null until something assigns it.
	 */
	// fields
	// public and statics
	public static SimUI m_instance;

	/**
	 * Only read while the class is loading, to build ACTION_BAR_HEIGHT. Changing it at run time
	 * has no effect on that constant.
	 */
	//In Area ActionBar properties
	// Action menu
	private static byte actionBar_shift = 7;

	/**
	 * Evaluated once at class load: 32 + 7 + (7 << 1) = 53. It reads actionBar_shift, so that
	 * field must stay declared above this one. If it were moved below, it would still be 0 here
	 * and the height would become 39. Later writes to actionBar_shift do not change this value.
	 */
	/**
	 * The action bar height is 39 plus twice actionBar_shift; the shift is read through the class
	 * name, so it must be a compile-time constant for this static initializer to see its final
	 * value.
	 */
	/**
	 * 39 plus twice the shift, so 39 + 14 = 53 pixels; the icons are drawn shift pixels down from
	 * the top, leaving the same margin below.
	 */
	/**
	 * The bar is 39 pixels plus twice actionBar_shift, one shift for each edge.
	 */
	public static final byte ACTION_BAR_HEIGHT	= (byte)( 32+7 + (actionBar_shift<<1) );

	// Icones Items du menu. 
	/**
	 * X offset of each item in the action bar (pixel-based)
	 */
	public short[] ActionBarItemXPos;
	// items enabled or disabled
	public boolean[] ActionBarItemEnabled;
	/**
	 * Width of each item in the action bar (pixel-based)
	 */
	public byte[] ActionBarItemWidth;
	/**
	 * Text to be displayed in the action bar
	 */
	//PDA Strings
	public String[] ActionBarItemStr;
	/**
	 * X offset of each text in the action bar (each item has a different string
	 * width)
	 */
	public byte[] ActionBarItemStrXOffset;

	// DESCRIPTOR OFFSET
	public static short bubble_offset = 8;
	/**
	 * Fixed at class load as 14 + 8 = 22. Assigning bubble_offset afterwards does not update it,
	 * and bubble_offset must stay declared above this line to be seen with its value of 8.
	 */
	public static final byte ItemDescriptorHeight = (byte)(14 + bubble_offset);

	
	/**
	 * Width used to center the action bar texts
	 */
	public short ItemDescriptorWidth;
	public byte ItemDescriptorYPos;
	public byte ItemDescriptorArrowYPos;
	
	public boolean AnimateSelection;
	/**  Relative Y position in the action bar of the selected item */
	public byte SelectAnimYOffset;
	
	// Difficulty and Bonus
	/**
	 * Image of the difficulty stars
	 */
	public KRes DifficultyStar;
	
	/**
	 * Each row's length follows the item count of its area. Row 4 has five entries, the same as
	 * row 4 of AreaItems.
	 */
	/**
	 * Text string indices of the item descriptions, one row per area.
	 */
	// Description offsets (words.txt)
	/**  Goal and task description word offsets, per area */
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
	
	/**
	 * True if talking to student
	 */
	public boolean ShowStudent = false;
	public boolean ShowChangedSlot = true;
	/**
	 * True if students performing activity
	 */
	public boolean StudentsPerformingActivity = false;
	/**
	 * Room for three student ids at a time.
	 */
	// id of the students that have an activity position on current area
	public byte[] ActivityStudentId = new byte[3];
	//flag to store if we can display say bye in the softbar
	public boolean ShowSayBye = false;
	
	// for dorm room
	public char[] StudentNameStr;
	public short StudentNameStrWidth;
	
	/**
	 * The final modifier fixes only the outer reference; the bytes inside can still be changed.
	 * Each row has the same length as the matching row of AreaItemDescriptions: four entries for
	 * rows 0 to 3 and five for row 4.
	 */
	/**
	 * Rows are indexed by Game.currentLocation 0 to 4 and columns by CurrentItem. The last row has
	 * one more entry than the others.
	 */
	// Item kinds of each area's activities
	// action bar item types for each location
	/**
	 * One row per location, indexed by Game.currentLocation; the dorm row (index 4) is the only
	 * one holding item code 1, which DrawFancyArea checks before drawing the selection arrow.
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
	// dialog background colors
	public static final int[] DIALOG_BG_COLORS = new int[] { 0xFEFF99, 0x8FBFCD, 0xCC0098, 0xCDFFCC, 0xD591F6, 0x627FE7};
	
	/**
	 * Five entries, one per area, in the same order as AREA_ANIMATIONS_ID.
	 */
	// Background colour of the action bar strip, per location
	// areas background colors
	public static  final int[] AREA_BG_COLOR = { 0x092B29, 0x490321, 0x20023E, 0x241300, 0x4D0038 };
	/**
	 * Five ids, indexed like AREA_BG_COLOR.
	 */
	// animation ids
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
	/**
	 * Indexed by currentLocation * 3 + slot, so it covers locations 0 to 3 with three slots each;
	 * -1 means that activity gets no hotspot animation.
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
	
	/**
	 * Reference to active viewport
	 */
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
	/**
	 * Current Area width
	 */
	private short areaW;
	private short areaReservedW;
	private short areaReservedH;
	private short areaYOffset;
	private short areaMarginH;
	private short areaTopY;
	private short areaY;
	// Location size and pos
	/**
	 * Current Area height
	 */
	private short areaH;
	
	//some icons
	// images
	//<editor-fold defaultstate="collapsed" desc="Variables">
	// icons sprite
	public KRes CharacterIcons;
	/**
	 * Activities sprite
	 */
	public KRes Activities;
	//used in actionbar
	/**
	 * Menu items sprite
	 */
	public KRes MenuItems;
	public KRes[] ActivityAssets;
	
	// menu stuff
	/**
	 * Unlocked students
	 */
	// students index used in locations and descriptions panels
	private byte[] studentsInDorm;
	
	public byte FirstStudentShown;
	public byte LastStudentShown;
	/**
	 * String displayed when Follow Player
	 */
	public String SayBye;
	public byte SayByeWidth;
	
	//Transition variables
	public byte TransitionType;
	public short TransitionLineSize;
	public int[] PixelTransitionPosArray;
	public int currentTransitionPos1;
	public int currentTransitionPos2;
	public int currentTransitionPos3;
	public byte NextState;
	/**
	 * 0 means no transition, 1 means covering the screen, and 2 means uncovering the screen after
	 * NextState is entered.
	 */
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
	
	//Activities shown per schedule slot when details about an activity are displayed.
	public byte[] ActivitySchedule;
	public byte NB_STORE_STRINGS;

	// PDA state
	//PDA Stuff
	public byte PDAState;
	/**
	 * PDA icon sprite
	 */
	public KRes PDAIcons;

	public KRes OlymposIcons;
	//icons
	public KRes StatsIcons;	
	// Trust/Mood meter
	public KRes MoodIcons;	
	public KRes BadgeIcons;
	public KRes PromIcon;
	public KRes EmmaIcon;
	public KRes PDADialogIcon;
	public boolean PDAInSection;
	/**
	 * Current options in the PDA
	 */
	public byte CurrentPDASectionItem;
	/**
	 * Number of items per section for the PDA contents
	 */
	public byte[] NbItemPDASections;
	public int PDAGoalScrollData;
	/**
	 * Additional vertical scroll space taken by the rewards text
	 */
	public int PDAScrollAdditionalYSpace;
	
	public final static int[] STATS_COLOR = new int[] {  0x00BFF3, 0xA39B19, 0xFD0005, 0x3AB349, 0x7A85E1, 0x0AA6A4};
	public String MoneyStr;
	public String ChapterStr;
	public String LPStr;
	public String LPTargetStr;
	public String DayStr;
	public String RankStr;
	public String RewardsStr;
	/**
	 * Name of each store item
	 */
	//Store Stuff
	public String[] StoreItemsStr;
	/**
	 * Price string of the store items
	 */
	public String[] StoreItemsPricesStr;
	public String StoreIntroStr;

	public byte MoneyStrWidth;
	public byte RankStrWidth;
	public byte LPTextHeight;
	public byte RewardStrWidth;
	public byte RewardValueStrWidth;
	public byte StoreItemsStrWidth;
	/**
	 * X position for the Love Points icon
	 */
	public short LPIconXPos;
	/**
	 * Width of each price string for each item in the store
	 */
	public byte[] StoreItemsPricesStrWidth;
	
	
	//PDA Stuff
	public byte PDAContentXPos;
	public byte PDAContentYPos;
	//PDA content region width and height
	public short PDAContentW;
	public short PDAContentH;
	
	//PDA variables
	public short PDAIconXpos;
	public short PDAIconYpos;

	//new buttons
	public short buttonHincrease;
	public short buttonWincrease;
	
	/**
	 * Pixel-based width of the entire LP progression bar
	 */
	public short LPProgressionWidth;
	/**
	 * Pixel-based width of the LP progression bar inside the borders
	 */
	public short LPProgressionMeterWidth;
	/**
	 * The calendar graphic
	 */
	public KRes CalendarImg;
	
		//Flame animation
		public byte CurrentFlameColor;
	

	
	/**
	 * Current frame for heart animation
	 */
	public byte currentFrame;
	public byte currentLimit;
	/**
	 * Heart animation counts
	 */
	public byte heartBeatCount;
	
	public String DateIntroStr;
	public String CrushGoneStr;
	
	public short resultBoxH;
	
	public boolean PDAShowNewGoal;
	public boolean PDAShowNewGoalOpening;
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
	
	// overall score
	public byte m_avgGlobalScore;
	public static byte DateResultsNbStats;
	//Stats
	// score ici est en fct de la couleur de girl1, score2 pour girl2
	public byte[] StatsDateScore1;
	public byte[] StatsDateScore2;
	public byte[] AlertBoltX;
	public byte[] AlertBoltW;
	public byte AlertBoltY;
	
	
	//Dialog variables
	public int DialogBoxColor;

	public int[] DialogBoxBorders;
	public byte Talker1ID;
	// Characters involved in a dialog/convo
	/**
	 * Co-actor displayed
	 */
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
	// new guy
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
	
	//UI vars for Credits
	public String[] CreditsStr;
	public int CreditsScrollData;
	public int CreditsBoxX;
	public int CreditsBoxY;
	public int CreditsBoxW;
	public int CreditsBoxH;
	public int CreditsNbLineShown;
	public boolean CreditsFirstDraw;
	
	//badge animation
	public int[] particles;
	// trophy
	public short starStartX;
	public short starStartY;
	
	public int trophyAmp;
	public int trophyDegree;
	/**
	 * Not final, so it can be changed at run time, and every reader sees the current value.
	 */
	public static int TITLE_BAR_HEIGHT = 0;
	/**
	 * Bell icon
	 */
	//Bell icon shown in the end-of-day message.
	public KRes BellIcon;
	
	//Each item has this array attached to
	//Where index corresponding to the menu index.
	//Index of the selected menu.
	public byte MenuIdx;
	//menu tweak
	// used for menu
	//Menu X position.
	public short MenuX[];
	//Content area X position.
	public short MenuContentX[];
	//Menu Y position.
	public short MenuY[];
	//Content area Y position.
	public short MenuContentY[];
	//Menu width.
	public short MenuWidth[];
	//Menu height.
	public short MenuHeight[];
	public short MenuTextHeight[];
	//Menu content width.
	public short MenuContentW[];
	//Menu content height.
	public short MenuContentH[];
	public short MenuTitleX[];
	public short MenuTitleY[];
	public byte[] MenuArrowXIncrement;
	public byte[] MenuFrameCpt;
	//Menu message.
	public char[][] MenuText;
	public int[] MenuScrollData;
	//Menu title.
	public char[][] MenuTitle;
	/**
	 * All the menu choices
	 */
	//Every possible choice for a menu.
	public char[][][] MenuChoices;	
	public int[] MenuAnchor;
	public int[] MenuTextAnchor;
	//Common part.
	//Inner menu color.
	public int[] MenuInnerColor;
	//Color of activate arrow. (Normal choice menu only)
	public int[] MenuArrowColor;

	//This arrow is white or black, it's necessary
	public int[] MenuArrowBorderColor;
	/**
	 * Border colors of each menu entry
	 */
	//to display it properly on black and red
	//backgrounds.
	//Border colors, outermost first.
	public int[][] MenuBorderColors;
	/**
	 * Current menu selected items
	 */
	//Value to read in MenuChoices array.
	public byte[] MenuCurrentChoice;
	/**
	 * Highlight width of the selected option of each menu
	 */
	public byte[] MenuHighlightWidth;
	/**
	 * Highlight height of the selected option of each menu
	 */
	public byte[] MenuHighlightHeight;
	//Icon part
	//One icon is assigned per menu.
	public KRes[] MenuIcon;
	public char[][] MenuQuestionText;
	
	public boolean[] MenuShowActivityIcon;
	public byte[] MenuIconType;
	
	public boolean[] MenuShowGoalRewards;
	
	//Selection currently available. 0 is default.
	public byte CurrentItem;
	//Sub-selection, e.g. the highlighted student.
	//selected sub item (schedule slot, campus map area)
	public byte CurrentSubItem;
	/**
	 * Current selected item in a menu
	 */
	public byte CurrentMenuItem;
	public byte CurrentScheduleSlot;

	public int m_currentChoice;
	public short m_selection_arrow_degree;
	
	//menuIdx
	// IDs of some menus
	public int menuMainMenuIdx;
	public int menuInGameMenuIdx;
	public int menuEndOfDayIdx;
	public int menuStudentIdx;
	public int menuCheat1Idx;
	public int menuActivityConfirmIdx;
	public int menuActivityReturnIdx;
	// ---- Message Box -----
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
	
	// used for main menu logo
	/**
	 * Main menu logo image
	 */
	public KRes MainMenuLogo;
	public byte StartX;
	public byte StartY;
	public int StartColor;


	/**
	 * MENU_COLOR and DESCRIPTOR_COLOR hold six entries each, while SHADOW_COLOR has five, so index
	 * 5 is valid only in the first two.
	 */
	// BASE UI VARS
	public static final int[] MENU_COLOR = new int[] { 0x275451, 0xB10750, 0x440087, 0x8E693F, 0xFF99CB, 0xFF99CB };
	/*
	 * used for the item descriptor bubble text colour
	 */
	//Highlight colors
	public static final int[] DESCRIPTOR_COLOR = new int[] { 0x41BCF7, 0xFF6F00, 0xF2C0FF, 0xE4BC81, 0xDD00B9, 0xDD00B9 };
	/**
	 * Valid indices are 0 to 4.
	 */
	/*
	 * for descriptor shadow
	 */
	public static final int[] SHADOW_COLOR = new int[] { 0x00618E, 0x413706, 0x660066, 0x993400, 0xAB3069 };
	//flame colors
	public static final int[] FLAME_COLORS = new int[] { 0xEA0C0C, 0xD41507, 0xC50202, 0xEA0C0C };
	
	public static final int[] MAIN_MENU_BORDERS = new int[] { 0x6636B6, 0xA97DF0, 0x6F3BAA, 0x9562CB, 0x6936B5 };
	
	/**
	 * Bit flags for what to repaint this frame: 1 for the area or content, 2 for the action bar
	 * and header, 4 for the softbar, 8 for the schedule, 0x10 for screens and dialogs, 0x20 for
	 * the scroll arrows, and 0x80 to clear the canvas. Frame clears them all each frame.
	 */
	/**
	 * UI redraw states
	 */
	/**  Bitmask of Components which need to be refreshed */
	/*
	 * Redraw states. Items needing a redraw are set here.
	 * Bit:
	 * 1: Action bar
	 * 2: PDA highlight
	 */
	//bitmap of screen parts to be redrawn
	public short RedrawStates;
	/**
	 * Redraw mask to use the full draw
	 */
	/**  Bitmask of the state flags which correspond to an entire update of the UI */
	// redraw states used for a full redraw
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

	//for the dialog in date
	public String NoDateYetStr;
	// Hearts
	public KRes Hearts;
	
	//love highway
	public String DatingStr;
	public String PartnerStr;
	
	public String CrushStr;
	public String CrusheeStr;
	public String HasACrushStr;
	public String NoOneCrushStr;
	
	// ---- LOVE_STATUS -----
	public KRes LoveStatusIcons;
	/**
	 * Ids of the students who have a crush on the co-actor
	 */
	public byte[] StudentsWithCrush;
	
	public short DatingIconYPos;
	public short DatingIconXPos;
	
	//Special date stats vars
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

	//schedule handling
	public boolean scheduleFirstStep;
	public byte previousState;

	private int studentToDisplay;

	public static boolean showFinalScore = false;
	// affiche juste les bonus, sans le score suite a la dragues
	public static boolean showDateBonus = false;
	// 0, c'est le premier ensemble de stats, 1 le 2ieme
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

	//Various
	public static boolean drawLSicons = false;
	private int loveStatusIconsWidth;
	private int loveStatusCrushSpacing;
	private int EOD_height;
	private int EOD_width;
	private int xPos_EOD;
	private int yPos_EOD;
	
	public boolean studentSelectInAreaInit;
	private KRes mapRes;		
	/**
	 * Gradient background image
	 */
	public KRes imgGradient;
	/**
	 * Id of current background
	 */
	public byte imgGradientId;
	/**
	 * Number of students with a crush on the co-actor
	 */
	public byte nbStudentCrushes;	
	public byte prevCurrentItem;
	public short dialogChoiceOffsetX;	
	public int dialogTextScrollData;	
	public int dialogTextScrollDest;

	public static byte dialogSpeechDivot;
	
	public byte storeConfirmChoice;	
	/**
	 * Current selected index when navigating the store
	 */
	public byte storeSelectedIndex;	
	// index perso dans layout
	public byte studentSelectedIndex;	
	public byte pdaSelectedItem;	
	public short storeItemPrice;	
	/**
	 * Current selected index when navigating the pda main menu
	 */
	public byte currentPDASelection;	
	public boolean showStoreItemInfos;	
	public int arrowMovingDelay;	
	public int offsetTriangle;
	public int offsetFactor;
	public boolean moveOffset;
	/**  True if the user is in a particular section of the PDA, and the cursor triangle can be moved */
	public static boolean moveTriangle=false;
	public boolean storeBuyConfirm;	
	public byte storeNbUnlockedStudentsByGender;	
	/**
	 * Number of unlocked male students
	 */
	public byte storeNbUnlockedMale;	
	/**
	 * Number of unlocked female students
	 */
	public byte storeNbUnlockedFemale;

	public boolean isPDAStudentSelected;
	// affichage activite termine
	public boolean showStats;
	public boolean dontAddActivity;
	public boolean showEquip;
	public String storeMessage;
	public String []strList;	
	public short strListLargestWidth;	
	boolean showSuccessMessage;
	public String message;
	
	// --- Icons and fonts ---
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
	/**
	 * PDA trust image
	 */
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
	// Positions x des icones etudiants sur l'ecran des layouts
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

    public SimUI() {
        byte[] unusedBytes = {27, 53, 108, 46, 64, 35, 85, 44, 33, 51, 75, 64, 12, 61, 93, 63, 63, 40, 48, 72, 72, 38, 102, 52};
        PDAIcon = null;
        vp = null;
        CharacterIcons = null;
        Activities = null;
        MenuItems = null;
        ActivityAssets = null;
        SayBye = null;
        NB_STORE_STRINGS = 19;
        PDAIcons = null;
        OlymposIcons = null;
        StatsIcons = null;
        MoodIcons = null;
        BadgeIcons = null;
        PromIcon = null;
        EmmaIcon = null;
        PDADialogIcon = null;
        NbItemPDASections = new byte[16];
        buttonHincrease = 5;
        buttonWincrease = 5;
        CalendarImg = null;
        CurrentFlameColor = 0;
        currentFrame = 0;
        DateIntroStr = null;
        CrushGoneStr = null;
        PDAShowNewGoal = false;
        PDAShowNewGoalOpening = false;
        PDAHighlight = false;
        ShowPDAHighlight = false;
        NewGoalAlertStr = null;
        PDAEnabledStr = null;
        Exclamation = null;
        StatsDateScore1 = new byte[4];
        StatsDateScore2 = new byte[4];
        AlertBoltX = new byte[]{1, 2, 4, 6, 8, 0, 2, 4, 4};
        AlertBoltW = new byte[]{2, 4, 5, 6, 7, 18, 18, 9, 9};
        NGValues = new byte[3];
        NGShowMood = false;
        CreditsStr = null;
        particles = null;
        trophyAmp = 0;
        trophyDegree = 0;
        MenuIdx = 0;
        MenuX = new short[5];
        MenuContentX = new short[5];
        MenuY = new short[5];
        MenuContentY = new short[5];
        MenuWidth = new short[5];
        MenuHeight = new short[5];
        MenuTextHeight = new short[5];
        MenuContentW = new short[5];
        MenuContentH = new short[5];
        MenuTitleX = new short[5];
        MenuTitleY = new short[5];
        MenuArrowXIncrement = new byte[5];
        MenuFrameCpt = new byte[5];
        MenuText = new char[5][];
        MenuScrollData = new int[5];
        MenuTitle = new char[5][];
        MenuChoices = new char[5][][];
        MenuAnchor = new int[5];
        MenuTextAnchor = new int[5];
        MenuInnerColor = new int[5];
        MenuArrowColor = new int[5];
        MenuArrowBorderColor = new int[5];
        MenuBorderColors = new int[5][3];
        MenuCurrentChoice = new byte[5];
        MenuHighlightWidth = new byte[5];
        MenuHighlightHeight = new byte[5];
        MenuIcon = new KRes[5];
        MenuQuestionText = new char[5][];
        MenuShowActivityIcon = new boolean[5];
        MenuIconType = new byte[5];
        MenuShowGoalRewards = new boolean[5];
        menuInGameMenuIdx = -1;
        menuQuitConfirmIdx = -1;
        menuPlayAnywayIdx = -1;
        menuIdxProtected = -1;
        menuNewGameConfirmIdx = -1;
        menuSoundConfirm = -1;
        showSoundConfirm = false;
        ShowQuitConfirm = false;
        ShowPlayAnyway = false;
        ShowNewGameConfirm = false;
        menuSelectedPhase = 0;
        menuSelectedChapter = 0;
        nChapter = 4;
        NoDateYetStr = null;
        Hearts = null;
        DatingStr = null;
        PartnerStr = null;
        CrushStr = null;
        CrusheeStr = null;
        HasACrushStr = null;
        NoOneCrushStr = null;
        LoveStatusIcons = null;
        StudentsWithCrush = null;
        msgNextState = -1;
        msgText = null;
        scheduleFirstStep = false;
        previousState = -1;
        studentToDisplay = 0;
        actTriState = 0;
        actTriTimer = 0;
        playSound = false;
        size116 = false;
        mapRes = null;
        imgGradient = null;
        imgGradientId = -1;
        prevCurrentItem = -1;
        dialogTextScrollData = 0;
        dialogTextScrollDest = 0;
        storeConfirmChoice = 0;
        storeSelectedIndex = 0;
        pdaSelectedItem = 0;
        storeItemPrice = 0;
        currentPDASelection = 0;
        showStoreItemInfos = false;
        arrowMovingDelay = 0;
        offsetTriangle = 0;
        offsetFactor = 1;
        moveOffset = false;
        storeBuyConfirm = false;
        storeNbUnlockedStudentsByGender = 0;
        storeNbUnlockedMale = 0;
        storeNbUnlockedFemale = 0;
        isPDAStudentSelected = false;
        showStats = false;
        dontAddActivity = false;
        showEquip = false;
        showSuccessMessage = false;
        message = null;
        characterY = 0;
        areaManualMoving = false;
        areaLoaded = false;
        areaPaused = false;
        dialogLoaded = false;
        datescene_left_character = false;
        datescene_right_character = false;
        displayDateScoreTrustMood = true;
        displayDateScoreOlympos = true;
        showIndicator = false;
        // Publishes this object as the shared instance only after every field above has its
        // starting value, so code reading m_instance never sees a half-initialised object.
        m_instance = this;
    }

   	/**
   	 * Each release() result is stored back into its field, so the field ends up holding whatever
   	 * release returns; this object also stops being the shared instance.
   	 */
   	public final void UnloadSimUI() {
        if(animActors != null)
            for (int i = 0; i < animActors.length; i++)
                animActors[i] = ((animActors[i] != null) ? animActors[i].release(): null);
        vp = (vp != null) ? vp.release() : null;
        animCharac1 = (animCharac1 != null) ? animCharac1.release(): null;
        animCharac2 = (animCharac2 != null) ? animCharac2.release() : null;
        animCharac1Body = (animCharac1Body != null) ? animCharac1Body.release(): null;
        animCharac2Body = (animCharac2Body != null) ? animCharac2Body.release() : null;
        // The gradient is freed through its resource handle, and its id is reset to -1 below so it
        // is loaded again next time.
        imgGradient = (imgGradient != null) ? KResource.releaseRes(imgGradient.ro_hHandle) : null;

        imgGradientId = -1;
        m_instance = null;
    }

    public final boolean init () {
        // Loading runs as a resumable state machine: each call does one step, bumps
        // Game.m_substate_load and returns false; step 8 resets the counter to 0 and returns true,
        // so the caller keeps calling until it gets true.
        switch (Game.m_substate_load) {
        case 0: // intro + PDA common data

            prevStudentDormSelection = -1;
            menuStudentIdx = -1 ;
            PDAInSection = false;
            NGPatternPos = 0;
            Game.setIndicatorLeft((byte) 4);
            MainMenuLogo = null;
            LastHourShowClock = true;
	    break;
	case 1: {

            // PDA menu data
            PDAState           = 0;
            CurrentPDASectionItem = 0;
            CurrentItem        = 0;
            RedrawStates  = 29;
            // Scales the clock width to the screen width in 16.16 fixed point, e.g. 240 * 15073 >>
            // 16 = 55. The cast keeps only the low 8 bits, so widths above 127 wrap.
            ClockWidth = (byte) (15073 * KCanvas.m_width >> 16);
            ClockXPos  = 1;
            ClockYPos = (short)(ACTION_BAR_HEIGHT + ItemDescriptorHeight + 3);
            ItemDescriptorWidth = calculateItemDescriptorWidth();
            areaY = (short) (ACTION_BAR_HEIGHT);

            AnimateSelection = false;
	    m_instance.PDAIcon = KResource.load((short) 17408, 1);

        }
	break;
    case 2:
        // Needs areaY from step 1, so this step must not run before it; setAreaDimension in step 8
        // overwrites areaH again.
        areaH = (short) (KCanvas.m_height-areaY-30);
	ItemDescriptorYPos = (byte) (areaY+1);
	ItemDescriptorArrowYPos = (byte) (areaY-6);
        LoadFontAssets();
	    break;
    case 3: // schedule data
            {
            ScheduleWidth = 0;

            // determine the schedule's total width
            char[] title = Game.getWords(5894).toCharArray();
            ScheduleWidth += TextWidth(title, 0, title.length) + 2;

            if (!size116) {
                schedShadowSize = 2;
                v_space_between_boxes   = (short)(schedShadowSize + 1);
                h_space_between_boxes = (short)(schedShadowSize + 1);
                // Three rows of 33-pixel boxes, each followed by its gap, plus top and bottom
                // padding, e.g. 6 + (33+3)*3 + 4 = 118.
                ScheduleHeight  = (short)(6 + (33 + v_space_between_boxes) * 3 + 4);
                ScheduleWidth  += (3*(33+h_space_between_boxes)+6);
            } else {
                schedShadowSize = 0;
                v_space_between_boxes   = 2;
                h_space_between_boxes = 2;
                ScheduleWidth  += (3*(33+h_space_between_boxes)+2);
                // Compact layout with no shadow: 2 + (33+2)*3 + 2 = 109.
                ScheduleHeight  = (short)(2 + (33 + v_space_between_boxes) * 3 + v_space_between_boxes);
            }

            // Centres the schedule; the extra -1 before the halving rounds an odd leftover width
            // down.
            ScheduleXPos    = (short) ((KCanvas.m_width - ScheduleWidth - 1) >> 1);
            // Vertical centring uses int arithmetic so a schedule taller than the area gives a
            // negative offset instead of wrapping.
            ScheduleYPos    = (short) (areaY + ((((int) areaH - (int) ScheduleHeight) >> 1)));

            ScheduleReducedHeight  = (short) (ScheduleHeight - 33);
            ScheduleReducedYPos    = (short) (ScheduleYPos + 33);


	    AmTxtXPos = (short) (ScheduleXPos+1+3);

            if (!size116) {
                CurrentActYPos          = (short) (ScheduleYPos+3+1);
                ScheduleSquaresXPos = (short) (ScheduleXPos + ScheduleWidth - 3 - 3*(33+h_space_between_boxes) - 1);
                // Places the squares grid so its last two rows sit 3 pixels above the schedule's
                // bottom edge; the reduced height above starts one box row lower.
                ScheduleSquaresYPos = (short) (ScheduleYPos + ScheduleHeight - ((33+v_space_between_boxes) << 1) - 3);

            } else {
                CurrentActYPos          = (short) (ScheduleYPos+2);
                ScheduleSquaresXPos = (short) (ScheduleXPos + ScheduleWidth - 3*(33+h_space_between_boxes));
            		ScheduleSquaresYPos = (short) (ScheduleYPos + ScheduleHeight - ((33+v_space_between_boxes) << 1) - 1);
            }

            AmTxtYPos = (short) (ScheduleSquaresYPos + 16 - 2);
            CurrentActXPos      = (short) (ScheduleSquaresXPos + ((33+h_space_between_boxes)<<1));

	    	// Must be loaded before any code that reads KMath's sine table.
	    	KMath.loadSinTable((short) 2049);

            }
	    break;
	    case 4:
	    PDAContentXPos     = (byte) (11);
	    PDAContentYPos     = (byte) (ItemDescriptorYPos+ItemDescriptorHeight+2+ (11-1));
	    PDAContentW        = (short) (KCanvas.m_width - (PDAContentXPos<<1));
	    // Takes the content area height as the space left below the action bar and item
	    // descriptor, less the 30-pixel bottom bar, 4 pixels of padding and a margin of
	    // PDAContentXPos on each side.
	    PDAContentH        = (short) (KCanvas.m_height-areaY-ItemDescriptorHeight-30-4-(PDAContentXPos<<1));
	    break;
	    case 5:
            // Counts the items in each PDA section; section 3 is the store, and its two entries
            // size both price arrays below.
            NbItemPDASections[0] = (byte) Game.nUnlockedStudent;
            NbItemPDASections[1] = 0;
            NbItemPDASections[2] = 0;
            NbItemPDASections[3] = 2;
	    StoreItemsStr = new String[NB_STORE_STRINGS];
	    StoreItemsPricesStr = new String[NbItemPDASections[3]];
	    StoreItemsPricesStrWidth = new byte[NbItemPDASections[3]];
            break;
	    case 6:
	    PDAIconXpos   = 6;
	    PDAIconYpos   = (short)(KCanvas.m_height - 30 + 1);
	    buttonX_corr = 5;
            NewGoalAlertStr = Game.getWords(799);
            PDAAlertWidth    = (byte) (TextWidth(NewGoalAlertStr.toCharArray(),0,NewGoalAlertStr.length())+4);
            PDAAlertHeight   = (byte) (TextHeight(NewGoalAlertStr.toCharArray(),0,NewGoalAlertStr.length(), true)+4);
            PDAAlertXPos  = 13;
            // Stacks the alert box directly above the PDA icon, leaving one row for each bolt
            // segment in AlertBoltX.
            PDAAlertYPos  = (short) (PDAIconYpos - PDAAlertHeight-AlertBoltX.length+1);
	    break;
	    case 7:
		for (int i = 0; i < MenuIcon.length; i++)
			MenuIcon[i] = null;
	    	TransitionLineSize = (short)(KCanvas.m_width / 16);
	    	// One entry per 16x16 pixel block of the screen, e.g. 240x320 gives 76800/256 = 300
	    	// entries. Step 8 fills and shuffles this array, so this step must run first.
	    	PixelTransitionPosArray = new int[(KCanvas.m_width * KCanvas.m_height) / 256];
	    break;
	    case 8:
            for (int i = 0; i < PixelTransitionPosArray.length; i++)
                PixelTransitionPosArray[i] = i;
            // fisher yates shuffling
            int tempIndex;
            int swapValue;
            // Walks i from the array length down to 1, swapping slot i-1 with a random slot in
            // 0..i-1; the slot may swap with itself, which keeps every ordering equally likely. An
            // empty array skips the loop.
            for (int i = PixelTransitionPosArray.length; i > 0; i--) {
                tempIndex = KMath.getRandom(0,i-1);
                swapValue   = PixelTransitionPosArray[i-1];
                PixelTransitionPosArray[i-1] = PixelTransitionPosArray[tempIndex];
                PixelTransitionPosArray[tempIndex] = swapValue;
            }
            // Title bar height comes from the small font, so the fonts loaded in step 2 must
            // already be in place.
            TITLE_BAR_HEIGHT = Game.fontBlackSmall.m_height;
            // bit 1: below the item descriptor, bit 2: above the action bar
            setAreaDimension(3);
            Game.m_substate_load = 0;
            return true;
        }
        Game.m_substate_load++;
        return false;
    }

    // helper methods

	private static short calculateItemDescriptorWidth() {

		short itemWidth = 0;
		short maxWidth = (short) (KCanvas.m_width-16);
		String itemWords;
		for (int i = 0; i < AreaItemDescriptions.length;  i++) {
			for (int j = 0; j < AreaItemDescriptions[i].length; j++) {
				itemWords = Game.getWords(AreaItemDescriptions[i][j]);
				if ((itemWidth = (short) TextWidth(itemWords.toCharArray(), 0,
						itemWords.length())) > maxWidth)
					maxWidth = itemWidth;
				if (maxWidth > KCanvas.m_width)
					return (short) KCanvas.m_width;
			}
		}

	    return maxWidth;

    }
    /**
     * Bit 1 places the top below the item descriptor, and bit 2 reserves 30 pixels at the bottom.
     * The area is capped at 240x320 and centred in the reserved space.
     */
    private void setAreaDimension(int flags) {
    	areaTopY 		= (short) ((flags & 1) != 0 ? (ItemDescriptorYPos+ItemDescriptorHeight+1) : 0);
	    areaBottomY 	= (short) ((flags & 2) != 0 ? KCanvas.m_height - 30 : KCanvas.m_height);
	    areaReservedW	= (short) (KCanvas.m_width);
	    areaReservedH 	= (short) (areaBottomY - areaTopY);
	    areaW = (areaReservedW > 240 ? 240 : areaReservedW);
	    areaH = (areaReservedH > 320 ? 320 : areaReservedH);

	    // allign in center

	    areaX = (short) (KCanvas.m_width - areaW >> 1);
	    // A 400-pixel reserved height gives areaH 320 and a margin of 40, so areaY is areaTopY +
	    // 40.
	    areaY 			= (short) ((areaReservedH - areaH >> 1) + areaTopY);	// reset y
	    areaMarginH      = (short) (areaReservedH - areaH >> 1);             // top/bottom margin
	    if (areaMarginH < 0) areaMarginH = 0;                    // negative numbers

    }


    public final void ShowFateMessageBox(char[] str){
	    Game.setIndicatorLeft((byte) 0);
            Game.setIndicatorCenter((byte) 2);
	    Game.setIndicatorRight((byte) 3);

        menuMessageIdx = MakeMessageBox(str, null, 17,3, false, 0xFFD67B, 0x8864E5, 0xFFD67B, 0x8864E5, (byte)-1);
        MoveMenuTo(menuMessageIdx, MenuX[menuMessageIdx], 1);

    }

    /**
     * A nextState of -1 shows the box over the current state; any other value switches to state 30
     * and keeps nextState for later. Both ways pause game time and disable saving.
     */
    public final void showMessage(char[] msgText, int xPos, int yPos, byte nextState) {
        this.msgText = msgText;
        this.msgNextState = nextState;
        menuMessageIdx   = MakeMessageBox(this.msgText, null, xPos, yPos, false, 0xFFD67B, 0x8864E5, 0xFFD67B, 0x8864E5, (byte)-1);
        // Marks the message box as protected, and saves the old time-active flag so it can be put
        // back when the message closes.
        menuIdxProtected = menuMessageIdx;
        Game.previousTimeActive = Game.timeActive;
        Game.timeActive = false;
        if (msgNextState == -1) {
            Game.showMessage = true;
            Game.isSaveEnabled = false;
            Game.setIndicatorLeft((byte) 0);
            Game.setIndicatorCenter((byte) 2);
	    Game.setIndicatorRight((byte) 3);
        } else {
            Game.m_state = 30;
            Game.isSaveEnabled = false;
            SetState();
        }
        // In state 46, flags bit 1 of RedrawStates so the screen under the message is redrawn.
        if(Game.m_state == 46)
        	RedrawStates |= 1;

    }

    /**
     * Opens a message over the in-game menu without touching the game state or the time flag.
     */
    private void showMessageFromIGM(char[] msgText, int xPos, int yPos) {
        this.msgText = msgText;
        messageFromIGMIdx = MakeMessageBox(this.msgText, null, xPos, yPos, false, 0xFFD67B, 0x8864E5, 0xFFD67B, 0x8864E5, (byte) 4);
        Game.showMessageFromIGM = true;

        Game.setIndicatorLeft((byte) 0);
        Game.setIndicatorCenter((byte) 2);
	}



    public final void showGoalCompleteMessage(char[] msgText, byte nextState) {
	this.msgText = msgText;

	// Only when no next state is given does it record the current state as the previous one.
	if (nextState <= -1) {
            Game.m_previous_state = Game.m_state;
	}
	this.msgNextState = nextState;
	Game.previousTimeActive = Game.timeActive;
        Game.timeActive = false;
	// Fonts are reloaded because the message box measures its text with them.
	LoadFontAssets();
	menuMessageIdx = MakeMessageBox(this.msgText, Game.getWords(2389).toCharArray(), 3, 3, true, 0xFFD67B, 0x8864E5, 0xFFD67B, 0x8864E5, (byte)-1);
	if (this.msgNextState == -1) {
	    Game.showMessage = true;
            Game.setIndicatorLeft((byte) 0);
            Game.setIndicatorCenter((byte) 2);
            Game.setIndicatorRight((byte) 3);
        } else {
            Game.m_state = 30;
            Game.setIndicatorLeft((byte) 0);
            SetState();
        }
	// The goal-complete sound only plays when sound is on.
	if (KSound.s_enabled) {
	    Game.SoundPlay(9, false);
	}
    }

	// draw the action bar header, directly displays the string
	private void DrawSectionHeader(int item)
	{	
		//draw the top descriptor bubble for the action bar
		DrawDescriptorBubble(KGraphics.getGraphics(), DESCRIPTOR_COLOR[Game.currentLocation], SHADOW_COLOR[Game.currentLocation], (byte)(item+1));		
		// The label is lower-cased before drawing, and its length is taken from the original
		// string, so both must have the same length.
		drawText(ActionBarItemStr[item].toLowerCase().toCharArray(), 0, ActionBarItemStr[item].length(), 
				((KCanvas.m_width >> 1) - (ItemDescriptorWidth >> 1) + ActionBarItemStrXOffset[item]), ItemDescriptorYPos + 1 + (bubble_offset >> 1),true);
		
		int textWidth = TextWidth(ActionBarItemStr[item].toLowerCase().toCharArray(), 0, ActionBarItemStr[item].length());
		// draw the difficulty stars for each activity
		if ( (Game.currentLocation != 4) && (item < (ActionBarItemStr.length - 1)))
		{
			int starX = ((KCanvas.m_width >> 1) - (ItemDescriptorWidth >> 1) + ActionBarItemStrXOffset[item] + textWidth);
			starX +=5;
			int star = 0;
			while ( star <= item)
			{
				KGraphics.drawRegion(DifficultyStar, 0, 14, 20, 14, 0, starX, ItemDescriptorYPos + (bubble_offset >> 1));
				star++;
				starX += 20;
			}
			while ( star < 3)
			{
				KGraphics.drawRegion(DifficultyStar, 0, 0, 20, 14, 0, starX, ItemDescriptorYPos + (bubble_offset >> 1));
				star++;
				starX += 20;
			}
		}				
	}

	public final void Frame(Graphics graphics)
	{
		// State -1 draws nothing, so the last frame stays on screen while the app shuts down.
		if ( Game.m_state == -1 ) //app is terminating
		{
			return;
		}
		
		KGraphics.setGraphics( graphics );
		//invalid state: clear the screen
		if ( Game.m_state <= -2 )
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
		}
		
		switch ( Game.m_state )
		{
		case -40:
			DrawMessageBox(menuCheat1Idx);
			return;
			
		case -3:
			DrawMessageBox(menuCheat1Idx);
			return;
			
		case -2:
			DrawMenu(menuCheat1Idx);
			return;
			
		default:
		{
			// main menu
			if ( Game.m_state == 2 )
			{
				// The background animation is clipped inside the 5 px frame of nested rectangles
				// drawn just after it.
				graphics.setClip(5, 5, KCanvas.m_width-10, KCanvas.m_height-10);
				DrawBackgroundSquareAnim();			
				graphics.setClip(0, 0, KCanvas.m_width, KCanvas.m_height);

				// display boxes
				for ( int i = 0; i < 5; i++)
				{
					graphics.setColor(MAIN_MENU_BORDERS[i]);
					graphics.drawRect(i, i, KCanvas.m_width-(i<<1)-1, KCanvas.m_height-(i<<1)-1);
				}
				KGraphics.drawImage(MainMenuLogo, KCanvas.m_width-((Image)MainMenuLogo.ro_ref).getWidth()-5, KCanvas.m_height-((Image)MainMenuLogo.ro_ref).getHeight()-5);
				
				if ( (showSoundConfirm) && (menuSoundConfirm != -1) )
				{
					DrawQuestionBox(menuSoundConfirm);
				}
				else
				{
					graphics.setColor(0);
					// The main menu is moved to (50, 50) every frame. The black rectangle behind
					// it, offset by (-1, +2), acts as a drop shadow.
					MoveMenuTo(menuMainMenuIdx, 50, 50);
					graphics.fillRect(MenuX[menuMainMenuIdx]-1, MenuY[menuMainMenuIdx]+2, MenuWidth[menuMainMenuIdx], MenuHeight[menuMainMenuIdx]);
					DrawMenu(menuMainMenuIdx);
					if (( ShowQuitConfirm ) && (menuQuitConfirmIdx != -1) )
					{
						DrawQuestionBox(menuQuitConfirmIdx);
					}
					else if ( (ShowPlayAnyway ) && (menuPlayAnywayIdx != -1) )
					{
						DrawQuestionBox(menuPlayAnywayIdx);
					}
					else if (  ( ShowNewGameConfirm) && (menuNewGameConfirmIdx != -1) )
					{
						DrawQuestionBox(menuNewGameConfirmIdx);
					}
				}
				return;
			}

			// Bit 0x80 clears everything above the 30 px softbar once; the XOR works only because
			// the bit was just tested set.
			if ((RedrawStates & 0x80) == 0x80)
			{
				//clear the game canvas
				graphics.setColor(0);
				graphics.fillRect(0, 0, KCanvas.m_width, (KCanvas.m_height-30));
				RedrawStates ^= 0x80;
			}
				
			// Bit 1 redraws the area background, except in state 26 and state 38.
			if ( ((RedrawStates & 1) == 1) && (Game.m_state != 26) && (Game.m_state != 38) )
			{
				DrawArea();
			}
				
			//draw the in area action bar
			if ( ((RedrawStates & 2) == 2) && (Game.m_state != 26) 
				 && ((fullDrawMask & 2) == 2) && (areaLoaded) && (Game.currentLocation <= 4) ) 
			{
				// the action bar resources can be missing at this point
				if ( MenuItems == null )
				{
					// The action bar strip is loaded lazily the first time it is needed; it stays
					// loaded after that.
					MenuItems = KResource.load((short)3076, 1);
				}
				DrawActionBar();
			}
			
			// ActionBarItemXPos must be set before this index runs; CurrentItem + 1 is used
			// because slot 0 of the item arrays is not indexed by CurrentItem.
			if ( (Game.m_state != 26) && (Game.m_state != 30)  
				 && (!Game.m_in_game_menu) && (Game.m_state != 46)
				 && (Game.m_state != 42) && (Game.m_state != 43)
				 && (Game.m_state != 29) && (Game.m_state != 28)
				 && (ActionBarItemXPos != null) && ((fullDrawMask & 2) == 2)
				 && ( Game.currentLocation <= 4) )
			{
				//draw the selection box for the in area action bar
				drawBoxSelection(graphics,ActionBarItemXPos[CurrentItem+1], 3 + actionBar_shift, ActionBarItemWidth[CurrentItem+1], 
						33,
						DESCRIPTOR_COLOR[Game.currentLocation],
						(!ItemActivated) && (Game.m_state == 5) && (! Game.showMessage));
			}
			
			//display the screens in the Game substate
			switch ( Game.m_state )
			{
			case 0:
			case 1:
				//	the copyright info
				if ( ((RedrawStates & 0x10) == 0x10) && Game.ShowSplashScreens )
				{
					graphics.setColor(0xFFFFFF);
					graphics.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
					drawText( copyrightStr, 0, copyrightStr.length, copyrightXPos,copyrightYPos,true);
					RedrawStates ^= 0x10;
				}
				break;
				
			case 5:
				if ( (Game.currentLocation <= 4) )
				{
					if ( (RedrawStates & 1) == 1 )
					{
						RedrawStates ^= 1;
					}
					
					if ( (RedrawStates & 2) == 2 )
					{
						//draw the bubble header
						DrawSectionHeader(CurrentItem);
						RedrawStates ^= 2;
					}
					
					// A 0 in AreaItems marks an item that asks for confirmation before it starts.
					if ( (ItemActivated) && (AreaItems[Game.currentLocation][CurrentItem] == 0) )
					{
						DrawQuestionBox(menuActivityConfirmIdx);
					}
				}
				break;
				
			case 8:
				DrawMenu(menuStudentIdx);
				break;
				
			case 16:
			case 17:
			case 18:
				if ( (RedrawStates & 0x10) == 0x10 )
				{
					DrawDialog(4);
				}
				break;
				
			case 19:
				if (showStats)
				{
					drawEndOfActivityMessage();
				}
				break;
			
			case 21:
				if ( (RedrawStates & 2) == 2 )
				{
					// selected student
					DrawIcon(graphics, CharacterIcons,ActionBarItemXPos[CurrentItem+1], 3 + actionBar_shift, Talker2ID,(byte)0);
					graphics.setColor( 14942264 );
					graphics.drawRect(ActionBarItemXPos[CurrentItem+1],  3 + actionBar_shift, ActionBarItemWidth[CurrentItem+1]-1, 32);
					RedrawStates ^= 2;
				}
				// falls through to the schedule drawing
				
			case 20:
			case 39:		
				if ( ((RedrawStates & 1) == 1) || ((RedrawStates & 8) == 8) )
				{
					// On the first pass through state 20 the schedule is not drawn and the redraw
					// bits stay set, so it is drawn on the next frame.
					if ( (Game.m_state == 20) && (scheduleFirstStep) )
					{
						//first pass, skip
						scheduleFirstStep = false;
					}
					else
					{
						DrawSchedule();
						// Only one of bits 1 and 8 is cleared per draw; if both were set, the
						// schedule is drawn again on the next frame.
						if ((RedrawStates & 1) == 1)
							RedrawStates ^= 1;
						else
							RedrawStates ^= 8;
					}
				}
				break;
				
			case 22:
			{
				if ( (RedrawStates & 2) == 2 )
				{
					DrawIcon(graphics, CharacterIcons,ActionBarItemXPos[CurrentItem+1], 3 + actionBar_shift, Talker2ID,(byte)0);
					graphics.setColor( 14942264 );
					graphics.drawRect(ActionBarItemXPos[CurrentItem+1],  3 + actionBar_shift, ActionBarItemWidth[CurrentItem+1]-1, 32);
					RedrawStates ^= 2;
				}
				//draw Dialog
				if( ( RedrawStates & 1) == 1 )
				{
					DrawBox(graphics, boxXPos, boxYPos, box_width, box_height, 12174067, new int[]{6697932, 12174067, 6697932}, false);
					int dialogWidth = KCanvas.m_width - 16;
					int loveStatusX = ((KCanvas.m_width - dialogWidth) >> 1) + (((dialogWidth >> 1) - 16 - 33) >> 1);
					int loveStatusY = boxYPos + ((box_height - 33) >> 1);
					
					// The selected student is drawn only when it lies in the window of 4 shown
					// from FirstStudentShown. Outside that window the frame returns early,
					// skipping the softbar, clock, menus and transitions.
					if ((CurrentSubItem - FirstStudentShown) < 4 && (CurrentSubItem-FirstStudentShown) >= 0)
					{
						//set student pictures
						DrawIcon(graphics, CharacterIcons, loveStatusX, loveStatusY, studentsInDorm[studentToDisplay], (byte)0);
						graphics.setColor(14942264);
						drawBoxSelection(graphics, loveStatusX, loveStatusY, 33, 33, DESCRIPTOR_COLOR[4], true);
						
						drawTriangle( graphics, loveStatusX + 16, loveStatusY - 14, 19, 9, 14942264, 0, (byte)4); 
						drawTriangle( graphics, loveStatusX + 16, loveStatusY + 33 + 8 + 5, 19, 9, 14942264, 0, (byte)5);
						
						// Last-date and impression tables are indexed relative to the opposite
						// sex: for a male talker the offset is 0, otherwise 4 is subtracted from
						// the student id.
						int offset = Game.Student_IsMale(Talker2ID) ? 0 : 4;

						// A last-date value of -1 means the two have never dated, so text is shown
						// instead of the hearts.
						if ( Game.Student_LastDates[Talker2ID][studentsInDorm[studentToDisplay] - offset] == -1 )
						{
							int textX = ((KCanvas.m_width >> 1) - ((heartWidth + 50) >> 1) + 15);
							int textY = boxYPos + ((box_height - TextHeight(NoDateYetStr.toCharArray(), 0, NoDateYetStr.length(), true)) >> 1);
							drawTextWrap(NoDateYetStr.toCharArray(), KCanvas.m_width - textX - 3,
									textX, textY+1, 0, 0, (byte)2);
						}
						else
						{
							int starY = boxYPos + 12;
							for (int i = 0; i < 4; i++)
							{
								int starX = ((KCanvas.m_width >> 1) - ((heartWidth + 50) >> 1) + 15);
								KGraphics.drawRegion(StatsIcons, 0, i * heartHeight, heartWidth, heartHeight, 0, starX, starY);
								graphics.setColor(0);
								graphics.drawRect(starX-1, starY-1, heartWidth+1, heartHeight+1);
								// Impressions are stored 4 per partner, one for each stat row
								// drawn here.
								int val = Game.Student_LastImpressions[Talker2ID][(studentsInDorm[studentToDisplay] - offset) * 4 + i];
								int heartX = starX + (heartWidth+2);
								// Each stat shows 5 hearts worth 2 points each, so values run 0 to
								// 10. Example: 7 draws full, full, full, half, empty.
								for (int j = 0; j < 5; j++)
								{
									if (val >= 2)
									{
										KGraphics.drawRegion(Hearts, 0, 0, 15, 15, 0, heartX, starY+1);
										val-=2;
									}
									else if (val == 1)
									{
										KGraphics.drawRegion(Hearts, 15, 0, 15, 15, 0, heartX, starY+1);
										val = 0;
									}
									else
									{
										KGraphics.drawRegion(Hearts, 30, 0, 15, 15, 0, heartX, starY+1);
									}
									heartX+=15;
								}
								// The remaining box height, less 24 px of margin, is split into 3
								// gaps between the 4 rows.
								starY+= ((box_height - 24 - (heartHeight << 2)) / 3) + heartHeight;
							}
						}
						
						RedrawStates ^= 1;
						break;
					}
					// Nothing else is drawn this frame while the selection is out of view,
					// including the transition step.
					return;
				}
				
				int dialogWidth = KCanvas.m_width - 16;
				int loveStatusX = ((KCanvas.m_width - dialogWidth) >> 1) + (((dialogWidth >> 1) - 16 - 33) >> 1);
				int loveStatusY = boxYPos + ((box_height - 33) >> 1);
				if ((CurrentSubItem - FirstStudentShown) < 4 && (CurrentSubItem-FirstStudentShown) >= 0)
				{
					graphics.setColor(14942264);
					drawBoxSelection(graphics, loveStatusX, loveStatusY, 33, 33, DESCRIPTOR_COLOR[4], true);
					break;
				}
				return;
			}
				
			case 23:
			{
				if ( (RedrawStates & 2) == 2 )
				{
					DrawIcon(graphics, CharacterIcons,ActionBarItemXPos[CurrentItem+1], 3 + actionBar_shift, Talker2ID,(byte)0);
					graphics.setColor( 14942264 );
					graphics.drawRect(ActionBarItemXPos[CurrentItem+1],  3 + actionBar_shift, ActionBarItemWidth[CurrentItem+1]-1, 32);
					RedrawStates ^= 2;
				}
				//draw Dialog
				if( ( RedrawStates & 1) == 1 )
				{
					DrawBox(graphics, boxXPos, boxYPos, box_width, box_height, 12174067, new int[]{6697932, 12174067, 6697932},false);
									
					// This vertically centres 3 lines of text, 5 spacings and 40 px of icons
					// inside the box.
					int loveStatusY = boxYPos + 3 + ((box_height - (Game.fontBlackSmall.m_height * 3) - (loveStatusCrushSpacing * 5) - 40) >> 1);
					drawTextWrap(ActionBarItemStr[CurrentItem].toCharArray(),box_width, boxXPos+3, loveStatusY, 0, 0, (byte)2);
					
					int gapX = 20 + (loveStatusCrushSpacing << 2);
					DatingIconYPos = (short) (loveStatusY + Game.fontBlackSmall.m_height + (loveStatusCrushSpacing << 1));
					// The three love icons are gapX apart and centred in the box. The added 4 *
					// spacing cancels the trailing part of the last gap, since 3 * gapX counts one
					// gap too many.
					DatingIconXPos = (short) (boxXPos+3 + (((box_width-6) - (3 * gapX) + (loveStatusCrushSpacing << 2))>>1));
					
					int loveStatusX = DatingIconXPos;
					drawLSicons = true;
					drawLoveIcon(graphics, loveStatusX, DatingIconYPos, (byte)0);
					drawLoveIcon(graphics, loveStatusX + gapX, DatingIconYPos, (byte)1);
					drawLoveIcon(graphics, loveStatusX + gapX + gapX, DatingIconYPos, (byte)3);
					drawLSicons = false;
					
					DI_width = 31;
					DI_height = 31;					
					
					graphics.setColor( 14942264 );
					// CurrentSubItem 0 to 2 picks one of the three icons, so the highlight moves
					// by one gap per step.
					loveStatusX = DatingIconXPos + (CurrentSubItem * gapX);
					drawBoxSelection( graphics, loveStatusX, DatingIconYPos, 20, 20, DESCRIPTOR_COLOR[4], true);
					
					drawTriangle( graphics, loveStatusX - 3 - 3, DatingIconYPos + 10, 5, 10, 14942264, 0, (byte)1 );
					drawTriangle( graphics, loveStatusX + 20 + 6, DatingIconYPos + 10, 5, 10, 14942264, 0, (byte)0 );
					
					int statYpos = DatingIconYPos + 20 + (loveStatusCrushSpacing << 1);
					
					switch(CurrentSubItem)
					{						
						case 0:
						{
							drawTextWrap(DatingStr.toCharArray(), box_width - 6 - 10, boxXPos+3 + 5, statYpos, 0, 0, (byte)2);
							statYpos+= (getNumLinesByText(DatingStr.toCharArray(), box_width - 6 - 10, 0, 0, 0)*Game.fontBlackSmall.m_height);
							statYpos+= loveStatusCrushSpacing;
							drawTextWrap(PartnerStr.toCharArray(), box_width - 6 - 10, boxXPos+3 + 5, statYpos, 0, 0, (byte)2);
						}
						break;
						
						case 1:
						{
							drawTextWrap(CrushStr.toCharArray(), box_width - 6 - 10, boxXPos+3 + 5, statYpos, 0, 0, (byte)2);
							statYpos+= (getNumLinesByText(CrushStr.toCharArray(), box_width - 6 - 10, 0, 0, 0)*Game.fontBlackSmall.m_height);
							statYpos+= loveStatusCrushSpacing;
							drawTextWrap(CrusheeStr.toCharArray(), box_width - 6 - 10, boxXPos+3 + 5, statYpos, 0, 0, (byte)2);
						}
						break;
						
						case 2:
						{
							drawTextWrap(HasACrushStr.toCharArray(), box_width - 6 - 10, boxXPos+3 + 5, statYpos, 0, 0, (byte)2);
							statYpos+= (getNumLinesByText(HasACrushStr.toCharArray(), box_width - 6 - 10, 0, 0, 0)*Game.fontBlackSmall.m_height);
							
							// StudentsWithCrush ends at the first -1, so -1 in slot 0 means the
							// list is empty.
							if (StudentsWithCrush[0] == -1)
							{
								statYpos+= loveStatusCrushSpacing;
								drawTextWrap(NoOneCrushStr.toCharArray(), box_width - 6 - 10, boxXPos+3 + 5, statYpos, 0, 0, (byte)2);
							}
							else
							{
								statYpos+= loveStatusCrushSpacing;
								// This centres nbStudentCrushes icons of 33 px with spacing
								// between them. Example: width 240, 3 students, spacing 5 gives
								// 114 px of icons, starting at x 63.
								loveStatusX = (KCanvas.m_width - ((nbStudentCrushes*(33+loveStatusCrushSpacing))-loveStatusCrushSpacing)) >> 1;
								for(int i=0; i<StudentsWithCrush.length && StudentsWithCrush[i] != -1; i++)
								{
									DrawIcon(graphics, CharacterIcons, loveStatusX, statYpos, StudentsWithCrush[i], (byte)0);
									loveStatusX += 33+loveStatusCrushSpacing;
								}
							}							
						}
						break;
						
						default:
						break;
					}
									
					RedrawStates ^= 1;
					break;
				}
				
				graphics.setColor( 14942264 );
				// When only the selection changes, just the highlight and arrows are redrawn,
				// using the same gap as the full draw.
				int loveStatusX = DatingIconXPos + (CurrentSubItem * (20 + (loveStatusCrushSpacing << 2)));
				drawBoxSelection( graphics, loveStatusX, DatingIconYPos, 20, 20, DESCRIPTOR_COLOR[4], true);
				drawTriangle( graphics, loveStatusX - 3 - 3, DatingIconYPos + 10, 5, 10, 14942264, 0, (byte)1 );
				drawTriangle( graphics, loveStatusX + 20 + 6, DatingIconYPos + 10, 5, 10, 14942264, 0, (byte)0 );
				break;
			}
				
			case 26:
				DrawPDA();
				break;
				
			case 28:
				if ( (RedrawStates & 1) == 1 )
				{
					DrawEndOfDayMessage(menuEndOfDayIdx);
					RedrawStates ^= 1;
				}
				break;
			
			case 30:
				DrawMessageBox(menuMessageIdx);
				if ( (RedrawStates & 1) == 1 )
				{
					RedrawStates ^= 1;
				}
				break;
				
			case 32:
				if ( ((RedrawStates & 0x10) == 0x10) && (menuEndOfDayIdx != -1) )
				{
					DrawEndOfDayMessage(menuEndOfDayIdx);
					RedrawStates ^= 0x10;
				}
				break;
			
			case 33:
				DrawQuestionBox(menuActivityReturnIdx);
				break;

			case 34:
				DrawQuestionBox(menuKickConfirmIdx);
				break;

			case 35:
				DrawQuestionBox(menuChangeConfirmIdx);
				break;
				
			case 37:
				// promotion screen
				if ( (RedrawStates & 0x10) == 0x10 )
				{
					DrawBox(graphics, DialogLeft, DialogTop, DialogBoxWidth, DialogBoxHeight, DialogBoxColor, DialogBoxBorders, false);
					KGraphics.drawImage(PDADialogIcon, DialogLeft + 3 + 5, DialogTop + 3 + 5);
					int iconWidth = ((Image)PDADialogIcon.ro_ref).getWidth();
					int textY = DialogTop + 3 + 5;
					textY += drawTextWrap(PromotionStr.toCharArray(), DialogBoxWidth - 6 - 10 - 5 - iconWidth,
							DialogLeft + 3 + 10 + iconWidth + 1, textY, 0, 0, (byte)0);
					int textWidth = TextWidth(PromotionStr2.toCharArray(), 0, PromotionStr2.length());
					int textX = DialogLeft + ((DialogBoxWidth - textWidth) >> 1);
					drawText(PromotionStr2.toCharArray(), 0, PromotionStr2.length(), textX, textY + 4, false);
					
					int badgeTop = textY + KGraphics.s_fontFG.m_height;
					int badgeY = badgeTop + ((DialogTop + DialogBoxHeight - badgeTop - 3 - 21) >> 1);
					int badgeX = (DialogBoxWidth - 22) >> 1;
					// the trophy wobbles along a circle
					int shakeX = 0;
					int shakeY = 0;
					if (trophyAmp > 0)
					{
						// KMath.sin returns a 1.14 fixed-point value, so the shift by 14 scales
						// the result to pixels. The +90 offset turns the sine into a cosine, so
						// the trophy moves along a circle of radius trophyAmp.
						shakeX = (trophyAmp * KMath.sin(trophyDegree + 90)) >> 14;
						shakeY = (trophyAmp * KMath.sin(trophyDegree)) >> 14;
					}
					DrawPromotionBadge(BadgeIcons, badgeX + shakeX, badgeY + shakeY, (byte)(Game.cupidRank + 1));
					
					if (particles != null)
					{
						// Each particle takes 5 ints, and 1000 ints hold 200 particles. Slots 0
						// and 1 are x and y in 24.8 fixed point. A particle is drawn only while
						// its x is positive.
						for (int i = 0; i < 1000; i += 5)
						{
							if (particles[i + 0] > 0)
							{
								// i always steps by 5, so i % 8 cycles through every residue, and
								// about one particle in four gets one of the two fixed colours.
								graphics.setColor(i % 8 == 0 ? 15204352
										: i % 8 == 1 ? 59392
										: KMath.getRandom(30, 255) + (KMath.getRandom(30, 255) << 8) + (KMath.getRandom(30, 255) << 16));
								graphics.drawLine(particles[i + 0] >> 8, particles[i + 1] >> 8, (particles[i + 0] >> 8) + 1, particles[i + 1] >> 8);
							}
						}
					}
					// Bits 1 and 2 are toggled, not cleared. They are only raised again when the
					// transition code sets them.
					RedrawStates ^= 0x10;
					RedrawStates ^= 1;
					RedrawStates ^= 2;
				}
				break;
				
			case 38:
				// end of day stats
				if ( (RedrawStates & 1) == 1 )
				{
					DrawBox(graphics, 1, yPos_EOD, KCanvas.m_width - 2, StatBoxH, 11047144, new int[]{14803425, 14205176, 14803425}, false);
					int statY = yPos_EOD + 3 + StatBoxContentYOffset;
					// Only the students on the current page are drawn, and the last page may be
					// partly filled.
					for (int i = CurrentStatPage * nbStudentPerStatPage; i < (CurrentStatPage + 1) * nbStudentPerStatPage && i < studentsInDorm.length; i++)
					{
						KGraphics.drawRegion(CharacterIcons, 0, studentsInDorm[i] * 31, 31, 31, 0, statIdentificationX, statY);
						int iconX = 4 + StatBoxContentXOffset;
						drawLSicons = true;
						for (int j = 0; j < 4; j++)
						{
							DrawIcon(graphics, StatsIcons, iconX + (EOD_WIDTH_OFFSET >> 1), statY, (byte)j, (byte)0);
							iconX += DI_width + 1 + EOD_WIDTH_OFFSET;
						}
						int moodX = iconX + (EOD_WIDTH_OFFSET >> 1);
						DrawMoodIcon(graphics, MoodIcons, moodX, statY, (byte)2);
						// The trust icon is loaded lazily on first use and reused after that.
						if (imgTrust == null)
						{
							imgTrust = KResource.load((short)3074, 1);
						}
						int trustX = moodX + (DI_width + 1 + (EOD_WIDTH_OFFSET >> 1)) + (EOD_WIDTH_OFFSET >> 1);
						DrawIcon(graphics, imgTrust, trustX, statY, (byte)0, (byte)0);
						drawLSicons = false;
						
						int valueY = statY + (DI_width + 1);
						int valueX = 4 + StatBoxContentXOffset;
						graphics.setColor(0);
						// One black strip holds the six value cells, which are each 1 px apart.
						graphics.fillRect(valueX, valueY, 6 * (DI_width + 1 + EOD_WIDTH_OFFSET) + 1, StatValueBoxH + 2);
						valueY++;
						valueX++;
						int valueWidth = DI_width + EOD_WIDTH_OFFSET;
						for (int j = 0; j < 6; j++)
						{
							String value;
							// Positive and zero changes get a leading "+" in white; negative ones
							// are drawn in a second colour and already carry their own sign.
							if (Game.Student_StartOfDayStats[studentsInDorm[i]][j] >= 0)
							{
								graphics.setColor(16777215);
								value = "+" + String.valueOf(Game.Student_StartOfDayStats[studentsInDorm[i]][j]);
							}
							else
							{
								graphics.setColor(16627417);
								value = String.valueOf(Game.Student_StartOfDayStats[studentsInDorm[i]][j]);
							}
							graphics.fillRect(valueX, valueY, valueWidth, StatValueBoxH);
							// The centring offsets are cast to byte, so cells wider than 254 px
							// would wrap around.
							byte textX = (byte) ((valueWidth - TextWidth(value.toCharArray(), 0, value.length())) >> 1);
							byte textY = (byte) ((StatValueBoxH - TextHeight(value.toCharArray(), 0, value.length(), true)) >> 1);
							drawText(value.toCharArray(), 0, value.length(), valueX + (byte)(textX + 1), valueY + textY, true);
							valueX += valueWidth + 1;
						}
						statY = valueY + StatBoxContentYOffset;
					}
					RedrawStates ^= 1;
				}
				// page arrows
				if (NbStatPages > 1)
				{
					int arrowY = (KCanvas.m_height - 30 - 6) >> 1;
					int arrowRightX = KCanvas.m_width - 2 - 3 + 1;
					int arrowColor = 16711680;
					// A positive ArrowOffset switches both arrows to the alternate colour.
					if (ArrowOffset > 0)
					{
						arrowColor = 16764159;
					}
					drawTriangle(graphics, 3, arrowY, 3, 6, arrowColor, 0, (byte)1);
					drawTriangle(graphics, arrowRightX, arrowY, 3, 6, arrowColor, 0, (byte)0);
				}
				break;
				
			case 42:
				if ( (RedrawStates & 0x10) == 0x10 )
				{
					DrawDialog(Game.dialogType == 5 ? 8 : 3);
					RedrawStates ^= 0x10;
				}
				if ( (Game.dialogType != 5) && ((RedrawStates & 0x20) == 0x20) )
				{
					DrawDialogScrollArrows();
					RedrawStates ^= 0x20;
				}
				if (studentSelectInAreaInit)
				{
					DrawStudentSelectInArea();
				}
				break;
				
			case 45:
				graphics.setClip(5, 5, KCanvas.m_width-10, KCanvas.m_height-10-30);
				DrawBackgroundSquareAnim();
				graphics.setClip(0, 0, KCanvas.m_width, KCanvas.m_height);
				for ( int i = 0; i < 5; i++)
				{
					graphics.setColor(MAIN_MENU_BORDERS[i]);
					graphics.drawRect(i, i, KCanvas.m_width-(i<<1)-1, KCanvas.m_height-(i<<1)-1-30);
				}
				DrawMessageBox(menuMessageIdx);
				break;
				
			case 46:
				if ( (RedrawStates & 1) == 1 )
				{
					drawCampusMap(graphics);
				}
				break;
				
			case 47:
				if (ItemActivated)
				{
					if (AreaItems[Game.currentLocation][CurrentItem] == 1)
					{
						//student menu to confirm the date
						DrawStudentDormName();
						break;
					}
					//show the first student info and an arrow icon
					DrawStudentSelection(graphics);
				}
				break;

			case 49:
			case 51:
			case 111:
				if ( (RedrawStates & 0x10) == 0x10 )
				{
					// State 111 shows a full-screen static image centred on black when both
					// conditions hold, and the credits otherwise.
					if(Game.m_state == 111 && Game.isOrangeActive() && Game.isStaticGMG())
					{
						graphics.setColor(0x000000); // black
						graphics.fillRect(0,0,KCanvas.m_width,KCanvas.m_height);
						final int startH = (KCanvas.m_height >> 1) - (((Image)Game.m_gmgImage.ro_ref).getHeight() >> 1);
						KGraphics.drawImage(Game.m_gmgImage, (KCanvas.m_width >> 1) - (((Image)Game.m_gmgImage.ro_ref).getWidth() >> 1), startH);
					}
					else
					{
						DrawCredits();
					}
					RedrawStates ^= 0x10;
				}
				break;
				
			case 52:
			{
				DrawDialog(0);					

				if (Game.IsDateStoodUp(Game.currentDate))
				{
					drawTrustMood();
				}
				DrawBox(graphics, 0, 0, KCanvas.m_width, 93, 
						16764159, new int[]{16751103, 16764159, 16751103}, false);
				KGraphics.drawImage(PromIcon, KCanvas.m_width - ((Image)PromIcon.ro_ref).getWidth() - 3 - 5, 8);
				drawTextWrap(DateIntroStr.toCharArray(), KCanvas.m_width - ((Image)PromIcon.ro_ref).getWidth() - 10 - 5 - 6, 8, 8, 0, 0, (byte)0);
				break;
			}
				
			case 53:
				DrawDialog(0);
				DrawBox(graphics, (KCanvas.m_width - 240)>>1, 0, 240, 93, 16764159, new int[]{16751103, 16764159, 16751103}, false);
				DrawDateStatsResults();
				if (showStats)
				{
					int yPos = KCanvas.m_height - 15 - 30 - 2;
					drawAverageScore((KCanvas.m_width - 79) >> 1, yPos);
				}
				break;
				
			case 56:
			{
				DrawDialog(0);
				DrawBox(graphics, (KCanvas.m_width - 240)>>1, 0, 240, 93, 16764159, new int[]{16751103, 16764159, 16751103}, false);
				DrawDateStatsResults();
				int yPos = KCanvas.m_height - 15 - 30 - 2;
				drawAverageScore((KCanvas.m_width - 79) >> 1, yPos);
				if (showFinalScore)
				{
					drawFinalDateScore();
				}
				break;
			}
				
			case 57:
			case 58:			
			case 59:
			{
				DrawDialog(0);
				DrawBox(graphics, 0, 0, KCanvas.m_width, 93, 16764159, new int[]{16751103, 16764159, 16751103}, false);
				KGraphics.drawImage(PromIcon, KCanvas.m_width - ((Image)PromIcon.ro_ref).getWidth() - 3 - 5, 8);
				drawTextWrap(DateIntroStr.toCharArray(), KCanvas.m_width - ((Image)PromIcon.ro_ref).getWidth() - 10 - 5 - 6, 8, 8, 0, 0, (byte)0);
				break;
			}
				
			case 63:
			{
				DrawDialog(0);
				DrawBox(graphics, (KCanvas.m_width - 240)>>1, 0, 240, 93, 16764159, new int[]{16751103, 16764159, 16751103}, false);
				// When entering from state 56, the date results stay on screen; otherwise the
				// intro text is shown.
				if (previousState == 56)
				{
					DrawDateStatsResults();
					int yPos = KCanvas.m_height - 15 - 30 - 2;
					drawAverageScore((KCanvas.m_width - 79) >> 1, yPos);
					if (showFinalScore)
					{
						drawFinalDateScore();
					}
					break;
				}
				KGraphics.drawImage(PromIcon, KCanvas.m_width - ((Image)PromIcon.ro_ref).getWidth() - 3 - 5, 8);
				drawTextWrap(DateIntroStr.toCharArray(), KCanvas.m_width - ((Image)PromIcon.ro_ref).getWidth() - 10 - 5 - 6, 8, 8, 0, 0, (byte)0);
				break;
			}
				
			case 100:
				DrawStudentSelectInArea();
				break;
		
			default:
				break;
				
			}//end of the 2nd switch
			
			// softbar
			if ( (( Game.m_state != 46) || Game.m_in_game_menu) && ((RedrawStates & 4) == 4) ) 
			{
				graphics.setColor(MENU_COLOR[Game.currentLocation]);
				graphics.drawRect(0, KCanvas.m_height-30, KCanvas.m_width, 30);
				graphics.fillRect(0, KCanvas.m_height-30, KCanvas.m_width, 30);
				
				char [] tmpstr = null;
				// The "say bye" label replaces the centre indicator, except in states 44 and 33,
				// and except in state 19 while stats are shown.
				if(ShowSayBye && Game.m_state != 44 
						  && (Game.m_state != 19 || !showStats) && Game.m_state != 33)
				{
					tmpstr = SayBye.toCharArray();
				}
				else
				{
					tmpstr = Game.indicators_texts[Game.m_indicator_center];
				}
				if (tmpstr != null)
				{
					int menu_height = TextHeight(tmpstr,0,tmpstr.length,true) + 6;
					int menu_width = TextWidth(tmpstr,0,tmpstr.length) + 6;
					DrawButton(graphics, tmpstr, (KCanvas.m_width >> 1) - (menu_width >> 1), 
							KCanvas.m_height - 30 + ((30 - menu_height - buttonHincrease)>>1), menu_width + buttonWincrease, menu_height + buttonHincrease, false);
				}		
				
				tmpstr = Game.indicators_texts[Game.m_indicator_left];
				
				switch ( Game.m_indicator_left )
				{
					case 4:
						if(!Game.showMessage)
						{
							graphics.drawImage((Image)PDAIcon.ro_ref, PDAIconXpos, PDAIconYpos, 20);
							if ( ShowPDAHighlight )
							{					
								// The exclamation mark is loaded once on first use and centred
								// over the PDA icon, raised by 7 px.
								if ( Exclamation == null )
								{
									Exclamation = KResource.load((short)3073, 1);
								}
								graphics.drawImage((Image)Exclamation.ro_ref, PDAIconXpos+2 + ((((Image)PDAIcon.ro_ref).getWidth() - ((Image)Exclamation.ro_ref).getWidth() )>>1),
											  PDAIconYpos - 7 + ((((Image)PDAIcon.ro_ref).getHeight() - ((Image)Exclamation.ro_ref).getHeight() )>>1), 20);
							}
							if ( PDAShowNewGoal )
							{
								DrawPDAMessageAlert(graphics);
							}
						}
						break;

					default:
						break;
				}
				if (tmpstr != null) 
				{
					int menu_width = (2 + TextWidth(tmpstr, 0, tmpstr.length)) + 4;
					int menu_height = TextHeight(tmpstr,0,tmpstr.length,true);
					DrawButton(graphics, tmpstr, 1 + buttonX_corr, (KCanvas.m_height - 30 + ((30 - menu_height - buttonHincrease ) >> 1)) - 1 - 2, menu_width + buttonWincrease, menu_height + buttonHincrease + 2 + 4, false);
				}	
				
				tmpstr = Game.indicators_texts[Game.m_indicator_right];
				if ( tmpstr != null ) 
				{
					int menu_width = 2 + TextWidth(tmpstr, 0, tmpstr.length)+4;
					int menu_height = TextHeight(tmpstr,0,tmpstr.length,true);
					DrawButton(graphics, tmpstr, KCanvas.m_width - menu_width - 1 - (buttonX_corr << 2), (KCanvas.m_height - 30 + ((30 - menu_height - buttonHincrease ) >> 1)) - 1 - 2, menu_width + buttonWincrease, menu_height + buttonHincrease + 2 + 4, false);
				}
			
				RedrawStates ^= 4;
			}

			// clock
			if ( Game.timeActive || 
					( ShowClock && Game.globalTimeActive ) )
			{					
				// In the last hour the clock border turns red while LastHourShowClock is set.
				if ( Game.LastHour && LastHourShowClock )
				{
					graphics.setColor(0xff0000);
				}
				else
				{
					graphics.setColor(7164088);
				}					
				graphics.fillRect(ClockXPos, ClockYPos, ClockWidth+2, 13);
				graphics.setColor(8938725);
				graphics.fillRect(ClockXPos+1, ClockYPos+1, ClockWidth, 11);
				
				// skip the leading zero of the hour
				int startIndex = 0;
				// Game.Time is assumed to start with the hour digits, and a leading '0' is not
				// drawn. The text stays centred because the width is measured from the same start
				// index.
				if ( Game.Time[0] == '0' )
				{
					startIndex = 1;
				}				
		
				// The clock text is centred inside the ClockWidth x 13 box; y is nudged up by 1
				// px.
				int x_pos = ClockWidth - TextWidth(Game.Time, startIndex, Game.Time.length - startIndex);
				x_pos = x_pos >> 1;
				
				int y_pos = 13 - TextHeight(Game.Time,0, Game.Time.length, true);
				y_pos = y_pos >> 1;
				y_pos--;
				
				drawText(Game.Time, startIndex, Game.Time.length - startIndex, ClockXPos + x_pos + 1, ClockYPos + y_pos,true);
			}
			
			if ( Game.showMessage )
			{		
				DrawMessageBox(menuMessageIdx);
			}
			
			if ( Game.m_in_game_menu )
			{
				DrawMenu(menuInGameMenuIdx);
				// Only one confirmation box is drawn over the in-game menu: save, then quit, then
				// the message, in that order of priority.
				if ( menuConfirmSaveIdx != -1 )
				{					
					DrawQuestionBox(menuConfirmSaveIdx);
				}
				else if ( menuConfirmQuitIdx != -1 )
				{
					DrawQuestionBox(menuConfirmQuitIdx);
				}
				else if ( Game.showMessageFromIGM )
				{
					DrawMessageBox(messageFromIGMIdx);
				}
			}
			
			// All redraw requests handled this frame are cleared here; only the transition code
			// below may set them again for the next frame.
			RedrawStates = 0;
			int[] Pos = null;
			if ( Fading != 0 )
			{
				if (TransitionType == 1)
				{
					// fade to black: a black curtain sliding over the screen
					if ( (Fading == 2) && (currentTransitionPos1 == KCanvas.m_width) )
					{
						try
						{
							Thread.sleep(600);
						}catch(Exception e){}
					}
					// The curtain moves 16 px per frame: rightward while covering (Fading 1),
					// leftward while uncovering (Fading 2).
					currentTransitionPos1 = (Fading == 1) ? (currentTransitionPos1 + 16) : (currentTransitionPos1 - 16);
										
					// When the curtain passes the right edge it is clamped to full width,
					// direction flips, and the new state is entered behind the black screen.
					if ( currentTransitionPos1 > KCanvas.m_width )
					{
						currentTransitionPos1 = KCanvas.m_width;
						Fading = 2;
						Game.SetState(NextState);						
					}
					
					if ( currentTransitionPos1 <= 0)
					{
						Fading = 0;
					}
					
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, currentTransitionPos1, KCanvas.m_height);
					// Redraw flags are raised only after RedrawStates was cleared above, so the
					// next frame repaints the new state under the shrinking curtain. The map state
					// (46) needs only bit 1.
					if ( Fading == 2 )
					{	
						if ( Game.m_state != 46 )
						{
							RedrawStates |= 31;
						}
						else
						{
							RedrawStates |= 1;
						}
					}
					return;
				}
				if (TransitionType == 0)
				{
					Pos = PixelTransitionPosArray;
				}			
				
				// With Fading 2 the blocks run back from the last index, so the 600 ms pause
				// happens once, while the screen is still fully covered. Pos is only set when
				// TransitionType is 0; any other type besides 1 leaves it null and this line
				// throws.
				if ( (Fading == 2) && (currentTransitionPos1 == (Pos.length - 1)) )
				{
					try
					{
						Thread.sleep(600);
					}catch(Exception e){}
				}
				
				// Fading 1 covers the screen: the darkest layer (pos1) grows slowest and the
				// lightest (pos3) fastest, so a grey front runs ahead of the black. Fading 2
				// reverses the speeds so the lightest layer recedes last.
				if ( Fading == 1 )
				{						
					currentTransitionPos1+=20;
					currentTransitionPos2+=30;
					currentTransitionPos3+=40;
			
					if ( currentTransitionPos2 >= Pos.length )
					{
						currentTransitionPos2 = Pos.length - 1;
					}
					
					if ( currentTransitionPos3 >= Pos.length )
					{
						currentTransitionPos3 = Pos.length - 1;
					}
				}
				else
				{
					currentTransitionPos1-=40;
					currentTransitionPos2-=30;
					currentTransitionPos3-=20;
			
					if ( currentTransitionPos1 < 0 )
					{
						currentTransitionPos1 = 0;
					}
					
					if ( currentTransitionPos2 < 0 )
					{
						currentTransitionPos2 = 0;
					}
					
					if ( currentTransitionPos3 < 0 )
					{
						currentTransitionPos3 = 0;
					}
				}
						
				// Only pos1 is clamped here while covering, and reaching the last index switches
				// to uncovering and enters the new state behind the black screen. Example: with 300
				// blocks, pos1 steps 0, 20, ... 280, 300 and is clamped to 299, so Fading becomes 2.
				if ( currentTransitionPos1 >= Pos.length )
				{
					currentTransitionPos1 = Pos.length - 1;
					Fading = 2;
					Game.SetState(NextState);
				}			

				// Once the darkest layer has reached the last block the whole screen is black, so
				// one fill replaces drawing every block.
				if ( currentTransitionPos1 == (Pos.length-1) )
				{
					graphics.setColor(0x000000);					
					graphics.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
				}
				else
				{
					// three layers of boxes, from lightest to darkest
					for (int i = 0; i <= currentTransitionPos3; i++)
					{					
						if (i < Pos.length)
						{
							int lineIndex = (Pos[i])/TransitionLineSize;
							int lineStartPos = ((Pos[i]) % TransitionLineSize);
					
							graphics.setColor(0x333333);
							graphics.fillRect(lineStartPos * 16, lineIndex * 16, 16, 16);
						}
					}
					
					for (int i = 0; i <= currentTransitionPos2; i++)
					{					
						if (i < Pos.length)
						{
							int lineIndex = (Pos[i])/TransitionLineSize;
							int lineStartPos = ((Pos[i]) % TransitionLineSize);
					
							graphics.setColor(0x111111);
							graphics.fillRect(lineStartPos * 16, lineIndex * 16, 16, 16);
						}
					}

					for (int i = 0; i <= currentTransitionPos1; i++)
					{					
						if ( i < Pos.length )
						{
							int lineIndex = Pos[i]/TransitionLineSize;
							int lineStartPos = Pos[i] % TransitionLineSize;
						
							graphics.setColor(0x000000);
							graphics.fillRect(lineStartPos * 16, lineIndex * 16, 16, 16);
						}
					}
				}

				// The lightest layer shrinks slowest while uncovering, so when it reaches 0 the
				// transition ends and NextState is set a second time, after the one set when the
				// screen first went black.
				if ( currentTransitionPos3 == 0 )
				{
					Fading = 0;
					Game.SetState(NextState);
				}				
								
				// Every flag is raised so that each frame of the transition repaints the whole
				// scene under the blocks.
				RedrawStates |= 0x1f;
			}
			return;
		}
		}	
	}
  
  
  /** Draw item descriptor: "outcolor" is the outline bubble, "color" the inner bubble. */
  private void DrawDescriptorBubble( Graphics g , int color , int outcolor , byte focus )
  {
    // In state 26 the strip under the action bar is not cleared, so whatever is already drawn
    // there stays behind the bubble.
    if ( Game.m_state != 26 )
    {
      // actionBarBack:
      g.setColor( AREA_BG_COLOR[ Game.currentLocation ] );
      g.fillRect( 0 , ACTION_BAR_HEIGHT , KCanvas.m_width , ItemDescriptorHeight );
    }

    // BorderColor:
    g.setColor( outcolor );
    // The outline bubble is drawn 1 px right and down of the fill bubble, so only a 1 px border
    // shows at the bottom and right.
    SimUI.fillRoundRect( ( KCanvas.m_width >> 1 ) - ( ItemDescriptorWidth >>1 ) + 1, ItemDescriptorYPos + 1, ItemDescriptorWidth, ItemDescriptorHeight, 6 );
    // The last action bar item anchors the arrow 4 px past its left edge; every other item anchors
    // it at its horizontal centre, 1 px right for the shadow offset.
    final int x =      focus == ActionBarItemXPos.length - 1 ? ActionBarItemXPos[ focus ] + 4 : ActionBarItemXPos[ focus ] + (ActionBarItemWidth[ focus ] >> 1 ) + 1;
    
    // Five lines from x-2 to x+2 all converge on the arrow tip, forming the outline triangle
    // behind the filled one.
    for ( int i = x - 2 ; i < x + 3 ; i++ )
      g.drawLine( i, ItemDescriptorYPos + 1, x, ItemDescriptorArrowYPos + 1 );
    
    // FillColor:
    g.setColor( color);
    SimUI.fillRoundRect( ( KCanvas.m_width >>1 ) - ( ItemDescriptorWidth >>1 ), ItemDescriptorYPos, ItemDescriptorWidth, ItemDescriptorHeight, 6 );
    
    // Same anchor as x, minus the 1 px shadow offset, so the filled arrow sits over its outline.
    final int x2 =      focus == ActionBarItemXPos.length - 1 ? ActionBarItemXPos[ focus ] + 3 : ActionBarItemXPos[ focus ] + (ActionBarItemWidth[ focus ] >> 1 );
    
      // x1,y1,x2,y2,x3,y3:
      KGraphics.fillTriangle( x2, ItemDescriptorArrowYPos, x2-4, ItemDescriptorYPos, x2+4 , ItemDescriptorYPos );
  }

  public final void unloadDateScene()
  { 
	  setAreaDimension(3);
	  eradicateAreaLayer();    

	  // While dates remain tonight only the gradient is released; the icon sets stay loaded for
	  // the next date.
	  if ( Game.currentDate < Game.nbDatesTonight )
	  {
		  m_instance.releaseGradient( );
	  }
	  else
	  {
		  if ( CharacterIcons!=null )
		    CharacterIcons = KResource.releaseRes( CharacterIcons.ro_hHandle );

		  // Icones items
		  for ( int i = 0 ; i < MenuIcon.length ; i++ )
		  if ( MenuIcon[i]!=null )
			  MenuIcon[i] = KResource.releaseRes( MenuIcon[i].ro_hHandle ) ;

		  if ( PromIcon != null )
			  PromIcon = KResource.releaseRes( PromIcon.ro_hHandle ) ;

		  if( StatsIcons != null )
		      StatsIcons = KResource.releaseRes( StatsIcons.ro_hHandle );

		  if( LoveStatusIcons != null )
		      LoveStatusIcons = KResource.releaseRes( LoveStatusIcons.ro_hHandle );
		  
		  if( MoodIcons != null )
		      MoodIcons= KResource.releaseRes( MoodIcons.ro_hHandle ) ;
		  
		  if( OlymposIcons != null )
		      OlymposIcons = KResource.releaseRes( OlymposIcons.ro_hHandle ) ;

		  if (imgTrust !=null )
			  imgTrust = KResource.releaseRes(imgTrust.ro_hHandle ) ;

		  if(Hearts != null)
			  Hearts= KResource.releaseRes( Hearts.ro_hHandle ) ;

		  // LoveStatusIcons was already released and nulled above, so this check is always false.
		  if(LoveStatusIcons != null)
			  LoveStatusIcons= KResource.releaseRes( LoveStatusIcons.ro_hHandle ) ;
		  
	  }
  }
  
  /** Eradicates any layer allocated to the area UI. */
  public static void eradicateAreaLayer()
  {
    // If paused area, release those resources :
    if ( m_instance.areaPaused )
    	m_instance.releasePausedAreaInit();
    
    // If area loaded, unload it :
    if ( m_instance.areaLoaded )
    	m_instance.releaseArea();

    // If dialog loaded, release this: 
    if ( m_instance.dialogLoaded )
    {
    	// Release dialog init: 
    	SimUI.initDialogReleaseLoading();
    	// Spins until releaseDialogInit reports completion, blocking the caller meanwhile.
    	while ( !m_instance.releaseDialogInit() ) {}
    }
  }

	/**
	 * Holds the per-state UI data; SetState rebuilds this data each time Game.m_state changes, and
	 * each case of SetState prepares only what its own state draws.
	 */

    /**
     * Called after Game.m_state has changed. Resources from the previous state are released first,
     * then the new state's menus, strings, layout values and redraw masks are set up. Cases that
     * return skip the shared code after the switch; cases that break reach the end of the method.
     */
    public final void SetState()
    {
        ReleaseRessources();
        ShowClock = false;
        // The state test can never pass because no value is both below 52 and above 60, so this
        // call to setIndicatorLeft is never made from here.
        if ((Game.m_state != -1) && (Game.m_state != 43)
            && (Game.m_state != 5) && (Game.m_state != 44)
            && (Game.m_state < 52) && (Game.m_state > 60)
            && (Game.m_state != 30) && (!Game.showMessage))
            Game.setIndicatorLeft((byte) 1);
        // While an in-game menu is open, fullDrawMask keeps its previous value, so the screen
        // under the menu is redrawn as before.
        if (!Game.m_in_game_menu)
            fullDrawMask = 0x1F;
        switch (Game.m_state)
        {
            case -40:
				menuSelectedChapter = 0;
            	// The message box shows menuSelectedChapter + 2. With menuSelectedChapter at 0,
            	// the box first shows "2".
            	menuCheat1Idx = MakeMessageBox( new String( (menuSelectedChapter + 2) + "").toCharArray(), "Select a chapter".toCharArray(), 
				                                        3, 3, false, 
                                                        16766587, 8938725,
                                                        16766587, 8938725, (byte) (-1));
            	return;
            case -3:
				menuSelectedPhase = Game.currentPhase;
            	menuCheat1Idx = MakeMessageBox( new String( menuSelectedPhase + "").toCharArray(), "Select a phase".toCharArray(), 
				                                        3, 3, false, 
                                                        16766587, 8938725,
                                                        16766587, 8938725, (byte) (-1));
            	return;
            case -2:
            {
                char[][] cheat1Items =
                {
                    ("Go to phase").toCharArray(),
                    ("Accomplish Goals").toCharArray(),
                    ("1000 LP").toCharArray(),
                    ("1000 Olympos").toCharArray(),
                    ((!Game.cheatEnableActivityRandom) ? "Enable activity hotkey" : "Disable activity hotkey").toCharArray(),
                    ((!Game.cheatEnableTimeSkipping) ? "Enable time skipping" : "Disable time skipping").toCharArray(),
                    ("Set Stats to 100").toCharArray(),
                    ("Emma is trustable").toCharArray(),
                    ("Mass Couples").toCharArray(),
                    ("Mass Crushes").toCharArray(),
                };
                menuCheat1Idx = MakeMenu(("Cheat 1").toCharArray(), null, cheat1Items, false, (byte) (-1));
            } return;
            case -1: // Debug
                fullDrawMask = 0x80;
                RedrawStates = fullDrawMask;
                return;
            case 0:
            case 6:
            case 7:
            case 41: return;
            case 1:
            {
                copyrightStr = Game.getWords(14).toCharArray();
				copyrightXPos = GetHorizontalOffset(TextWidth(copyrightStr, 0, copyrightStr.length), KCanvas.m_width, 1);
				copyrightYPos = GetVerticalOffset(TextHeight(copyrightStr, 0, copyrightStr.length, true), KCanvas.m_height, 2);
				fullDrawMask = 16;
				RedrawStates = 16;
            } return;
            case 2:
                {
                    StartX = 10;
                    StartY = 20;
                    StartColor = 13612027;
                    MainMenuLogo = KResource.load((short) 2, 1);
                    String startwords;
                    if ((KSound.s_enabled) && (previousState != 0))
                    {
                        startwords = Game.getWords(186);
                        Game.SoundPlay(3, true);
                    }
                    else
                        startwords = Game.getWords(192);
                    boolean saveExists = Game.saveExists();
                    char[][] mainMenuItems;
                    if (Game.m_gmgEnabled)
                    {
                        if (saveExists)
                            mainMenuItems = new char[][] { Game.getWords(41).toCharArray(), Game.getWords(25).toCharArray(),
                                Game.getWords(31).toCharArray(), startwords.toCharArray(), Game.getWords(35).toCharArray() };
                        else
                            mainMenuItems = new char[][] { Game.getWords(25).toCharArray(), Game.getWords(31).toCharArray(),
                                startwords.toCharArray(), Game.getWords(35).toCharArray() };
                    }
                    else if (saveExists)
                            mainMenuItems = new char[][] { Game.getWords(41).toCharArray(), Game.getWords(25).toCharArray(),
                                Game.getWords(31).toCharArray(), startwords.toCharArray(), Game.getWords(35).toCharArray() };
                        else
                            mainMenuItems = new char[][] { Game.getWords(25).toCharArray(), Game.getWords(31).toCharArray(),
                                startwords.toCharArray(), Game.getWords(35).toCharArray() };
                    menuMainMenuIdx = MakeMenu(null, null, mainMenuItems, false, (byte) (-1));
                    MoveMenuTo(menuMainMenuIdx, 7, 7);
                    MenuInnerColor[menuMainMenuIdx] = 13691391;
                    MenuBorderColors[menuMainMenuIdx] = new int[1];
                    MenuBorderColors[menuMainMenuIdx][0] = 6697675;
                    Game.setIndicatorRight((byte) 0);
                }
                break;
            case 5:
                // The second null test only matters if the first load returned null; it makes one
                // more attempt before the star image is used.
                if (Game.currentLocation < 4)
                {
					if(DifficultyStar == null)
						DifficultyStar = KResource.load((short) 3075, 1);
					if (DifficultyStar == null)
					    DifficultyStar = KResource.load((short) 3075, 1);
                }
                
                dontAddActivity = false;
                SayByeFrameCpt = FrameCpt;
                IconFrameCpt = FrameCpt;
                PDAAlertFrameCpt = FrameCpt;
                PDAAlertTime = System.currentTimeMillis();
                Time = System.currentTimeMillis();
                ItemActivated = false;
                Game.setIndicatorRight((byte) 3);
                Game.setIndicatorLeft((byte) 4);
                // Location 4 takes the 0x1F branch like the lower locations; only locations above
                // 4 use 0x84.
                if (Game.currentLocation > 4)
                {
                    fullDrawMask = 0x84;
                    RedrawStates = 0x84;
                }
                else
                {
                    fullDrawMask = 0x1F;
                    RedrawStates = 0x1F;
                }
                break;
            case 8:
                CreateStudentMenu();
                ShowSayBye = false;
                RedrawStates = 0x1F;
                fullDrawMask = 0x1F;
                break;
            case 13:
                SelectStudentInArea((byte) 13);
                return;
            case 16:
                Game.m_loading = true;
                NGCheckmarkVisible = true;
                NGBlinkTimer = 300;
                if (CheckIcon == null)
                    CheckIcon = KResource.load((short) 16388, 1);
                if (CrossIcon == null)
                    CrossIcon = KResource.load((short) 16389, 1);
                break;
            case 17:
            case 18:
                if (trustMoodDisplayMode > 0)
                	dialogMoodTrustY = dialogMoodTrustMaxY;
                RedrawStates = 0x1D;
                fullDrawMask = 0x1D;
                if (StatsIcons == null)
                {
                    StatsIcons = KResource.load((short) 16391, 1);
                }
                // The dialog text is run through processText with Talker2ID, so Talker2ID must
                // already be set before this state is entered.
                MMDiaElmt.dia_simple_m_text = processText(Game.getWords(5875).toCharArray(), Talker2ID).toCharArray();
                Game.setIndicatorCenter((byte) 0);
                Game.setIndicatorLeft((byte) 0);
                Game.setIndicatorRight((byte) 3);
                break;
            case 19:
            {
                actTriState = -1;
                actTriTimer = 200;
                if (MoodIcons == null)
                    MoodIcons = KResource.load((short) 16390, 1);
                if (StatsIcons == null)
                    StatsIcons = KResource.load((short) 16391, 1);
                Game.setIndicatorLeft((byte) 0);
                Game.setIndicatorRight((byte) 3);
                CurrentSubItem = 0;
                RedrawStates = fullDrawMask;
                break;
            }
            case 20:
                ActivitySchedule = new byte[6];
                Talker2ID = Game.Follower ;
                // For each of the 6 schedule slots, finds the student whose slot value equals
                // currentLocation * 3 + CurrentItem, or -1 if there is none. If several students
                // match, the highest index j wins. For example, location 1 and item 2 give the
                // value 5.
                for (int i = 0; i < 6; i++)
                {
                    ActivitySchedule[i] = -1;
                    for (byte j = 0; j < 8; j++)
                    {
                        if (Game.Student_Schedule[j][i] == Game.currentLocation * 3 + CurrentItem)
                            ActivitySchedule[i] = j;
                    }
                }
                // There is no break here, so state 20 also runs the setup of states 21 and 39
                // after it.
                scheduleFirstStep = true;
                // falls through to the common schedule setup
            case 21:
            case 39:
                {
                    FrameCpt = 0;
                    ScheduleChangedCpt = 0;
                    IconFrameCpt = 0;
                    PDAAlertFrameCpt = 0;
                    Time = System.currentTimeMillis();
                    PDAAlertTime = Time;
                    ShowClock = true;
                    if (Activities == null)
                    {
                        Activities = KResource.load((short) 19461, 1);
                    }
                    if (CharacterIcons == null)
                    {
                        CharacterIcons = KResource.load((short) 3077, 1);
                    }
                    CurrentlyStr = Game.getWords(5885);
                    FreeStr = Game.getWords(5890);
                    // The height is measured on the lower-case form of the text but with the
                    // length of the original string. This assumes lower-casing keeps the length
                    // the same.
                    FreeStr_height = TextHeight(FreeStr.toLowerCase().toCharArray(), 0, FreeStr.length(), true);
                    amStr = Game.getWords(5894);
                    pmStr = Game.getWords(5898);
                    RedrawStates = 0x1F;
                    fullDrawMask = 0x1F;
                    
                	if (Game.m_state == 21)
                	{
                        Game.setIndicatorCenter((byte) 0);
                        Game.setIndicatorLeft((byte) 1);
                	}
                	else if (Game.m_state == 39)
                	{
                		Game.setIndicatorCenter((byte) 0);
                		Game.setIndicatorLeft((byte) 0);
                	}
                	else
                	{
                		Game.setIndicatorCenter((byte) 6);
                		Game.setIndicatorLeft((byte) 1);
                	}
                    Game.setIndicatorRight((byte) 3);
                }
                break;
            case 22:
            	{
                    correction = 0;
                    // This first box_height value is replaced a few lines below. Only correction,
                    // which is set to 0, is kept.
                    box_height = areaH - 6 + correction;
                    boxXPos = 24;
                    boxYPos = ClockYPos + 13 + (3);
                    // box_height depends on boxYPos, so it must be worked out after boxYPos. With
                    // areaH at 100 and boxYPos at 40, the height is 100 - 40 + 48 = 108.
                    box_height = (short) (areaH - boxYPos + 15 + 33);
                    box_width = KCanvas.m_width - (boxXPos << 1);
                    // The terms simplify to m_width / 2 + 36 when m_width is a multiple of 4. For
                    // example, a width of 240 gives 156.
                    loveStatusIconsWidth = 3 * (KCanvas.m_width >> 2) - 16 + (33) * 2 + 2 - (KCanvas.m_width >> 2) - 16;
                    // This is the space left after three 44-pixel icons, divided by 3. With a
                    // width of 156, that is (156 - 132) / 3 = 8.
                    loveStatusCrushSpacing = (loveStatusIconsWidth - (44 * 3)) / 3;
                    heartHeight = 18;
                    heartWidth = 18;
                    // The list holds the unlocked students of the opposite sex to Talker2ID. An
                    // empty array makes LastStudentShown equal to -1.
                    studentsInDorm = Game.GetUnlockedStudents(!Game.Student_IsMale(Talker2ID));
                    ItemActivated = true;
                    FirstStudentShown = 0;
                    LastStudentShown = (byte) (studentsInDorm.length - 1);
                    CurrentSubItem = FirstStudentShown;
                    studentToDisplay = CurrentSubItem;
                    NoDateYetStr = Game.getWords(882);
                    NoDateYetStr.toCharArray();
                    NoDateYetStr.length();
                    if (StatsIcons == null)
                    {
                        StatsIcons = KResource.load((short) 16391, 1);
                    }
                    if (Hearts == null)
                    {
                        Hearts = KResource.load((short) 16385, 1);
                    }
                    Game.setIndicatorCenter((byte) 0);
                }
                RedrawStates = 0x1F;
                break;
            case 23:
            	{
                    box_height = 140;
                    box_width = 200;
                    boxXPos = (KCanvas.m_width - box_width) >> 1;
                    // The box is centred vertically between the action bar and a 30-pixel bottom
                    // strip. With a height of 320 and an action bar of 39, boxYPos is 39 + (320 -
                    // 39 - 30 - 140) / 2 = 94.
                    boxYPos = ACTION_BAR_HEIGHT + ((KCanvas.m_height - ACTION_BAR_HEIGHT - 30 - box_height) >> 1);              // centré
                    loveStatusCrushSpacing = 5 ;
                    LoadLoveStatus();
                    Game.setIndicatorCenter((byte) 0);
				}
				break;
            case 26:
                prevCurrentItem = CurrentItem;
                PDAInSection = false;
                ShowSayBye = false;
                break;
            case 28:
                EOD_width = KCanvas.m_width;
                // The height is half the screen minus one sixteenth of it. With a height of 320,
                // that is 160 - 20 = 140.
                EOD_height = (KCanvas.m_height >> 1) - (KCanvas.m_height >> 4);
                xPos_EOD = 0;
                yPos_EOD = ACTION_BAR_HEIGHT + ((KCanvas.m_height - 30 - ACTION_BAR_HEIGHT - EOD_height) >> 1);
                if (Activities == null && Game.currentLocation != 4)
                    Activities = KResource.load((short) 19461, 1);
                ItemActivated = true;
                menuEndOfDayIdx = MakeEndOfDayMessage(Game.getWords(5922).toCharArray(), false);
                SayBye = null;
                ShowSayBye = false;
                fullDrawMask = 0x1F;
                RedrawStates = 0x1F;
                Game.setIndicatorCenter((byte) 2);
                Game.setIndicatorLeft((byte) 0);
                break;
            case 29:
                Game.setIndicatorLeft((byte) 0);
                Game.setIndicatorRight((byte) 0);
                Game.setIndicatorCenter((byte) 0);
                return;
            case 30:
                m_instance.ItemActivated = false;
                fullDrawMask = 0x1F;
                RedrawStates = 0x1F;
                Game.setIndicatorLeft((byte) 0);
                Game.setIndicatorCenter((byte) 2);
                return;
            case 31:
                return;
            case 32:
                unloadDateScene();
                EOD_width = KCanvas.m_width;
                EOD_height = (KCanvas.m_height >> 1) - (KCanvas.m_height >> 4);
                xPos_EOD = 0;
                yPos_EOD = ACTION_BAR_HEIGHT + ((KCanvas.m_height - 30 - ACTION_BAR_HEIGHT - EOD_height) >> 1);
                // From here on, startOfDayLp no longer holds the day's starting love points. It
                // holds the points gained during the day, for the end-of-day message.
                Game.startOfDayLp = (short) (Game.lovePoints - Game.startOfDayLp);
                menuEndOfDayIdx = MakeEndOfDayMessage(Game.getWords(2166).toCharArray(), true);
                if (OlymposIcons == null)
                    OlymposIcons = KResource.load((short) 16394, 1);
                fullDrawMask = 0x1D;
                RedrawStates = 0x1D;
                Game.setIndicatorCenter((byte) 2);
                return;
            case 33:
            	Game.setIndicatorLeft((byte) 0);
                Game.setIndicatorCenter((byte) 6);
                {
                    if(MoodIcons != null)
                    {
                    	 // releaseRes returns the value stored back into the field, so the field
                    	 // does not keep pointing to the released resource.
                    	 MoodIcons = KResource.releaseRes(MoodIcons.ro_hHandle);
                    }
                    if(StatsIcons != null)
                    {
                    	 StatsIcons = KResource.releaseRes(StatsIcons.ro_hHandle);
                    }
                    if (Activities == null)
                        Activities = KResource.load((short) 19461, 1);
                    Talker2ID=Game.Follower;
                    menuActivityReturnIdx = MakeQuestionBox(
                        null,
                        Game.getWords(5904).toCharArray(),
                        processText((Game.getWords(5913)).toCharArray(), Talker2ID).toCharArray(),
                        true,
                        (byte) 0,
                        (byte) (-1));
                    // The student is removed only after the question box text has been built,
                    // because that text uses Talker2ID, taken from Follower.
                    RemoveStudentFromActivity(CurrentItem);
                    fullDrawMask = 0x1F;
                    RedrawStates = 0x1F;
                }
                break;
            case 34:
                if(Activities == null)
                {
                    Activities = KResource.load((short) 19461, 1);
                }
                menuKickConfirmIdx = MakeQuestionBox(null, Game.getWords(6217).toCharArray(),(Game.getWords( 6210 )).toCharArray(),
    			                                       true, (byte) 1, (byte) (-1));
                Game.setIndicatorLeft((byte) 0);
                Game.setIndicatorCenter((byte) 6);
                fullDrawMask = 0x10;
                RedrawStates = 0x10 | 0x4;
                break;
            case 35:
                if (Activities == null)
                {
                    Activities = KResource.load((short) 19461, 1);
                }
                menuChangeConfirmIdx = MakeQuestionBox(
                    null,
                    processText( Game.getWords(6200).toCharArray(), Game.Follower).toCharArray(), 
                    Game.getWords(6210).toCharArray(),
                    true,
                    (byte) (0),
                    (byte) (-1));
                Game.setIndicatorLeft((byte) 0);
                Game.setIndicatorCenter((byte) 6);
                fullDrawMask = 0x10;
                RedrawStates = 0x10 | 0x4;
                break;
            case 37:
            {
                if (BadgeIcons == null)
                    BadgeIcons = KResource.load((short) 16395, 1);
                ShowSayBye = false;
                if (Activities == null && Game.currentLocation != 4)
                    Activities = KResource.load((short) 19461, 1);
                Game.setIndicatorLeft((byte) 0);
                Game.setIndicatorCenter((byte) 2);
                PromotionStr = Game.getWords(2402);
                // This reads the name of the next rank, at cupidRank + 1, so cupidRank must be
                // below the last index of STR_RANK_NAMES_IDX.
                PromotionStr2 = Game.getWords(Game.STR_RANK_NAMES_IDX[Game.cupidRank + 1]);
                Talker2ID = 9 ;
                // InitDialogBox300K must run first, because the lines below read PDADialogIcon,
                // DialogTop and DialogBoxHeight.
                InitDialogBox300K((byte) 4);
                int iconWidth = ((Image) (PDADialogIcon.ro_ref)).getWidth() + 3;
                int iconHeight = ((Image) (PDADialogIcon.ro_ref)).getHeight();
                starStartX = (short) (KCanvas.m_width >> 1);
                starStartY = (short) (DialogTop + 3 + (2));
                // This moves the star down by the height of the promotion text, wrapped to the
                // inner width of the dialog, to the right of the icon.
                starStartY += getTextSize(PromotionStr.toCharArray(), DialogBoxWidth - 6, iconWidth + 1, iconHeight);
                // This centres a 21-pixel row in the space left inside the dialog, below the text
                // and within the 3-pixel margins.
                starStartY += ((DialogBoxHeight - 6 - (starStartY - (DialogTop + 3 /* the top margin */)) - 21) >> 1);
                trophyAmp = 64;
                trophyDegree = 0;
                fullDrawMask = 0x1D;
                RedrawStates = 0x1D;
            } return;
            case 38:
                return;
            case 40:
                if (campusMap != null)
                {
                    campusMap = KResource.releaseRes(campusMap.ro_hHandle);
					// selectCircle is only released together with campusMap, so the code expects
					// both to be loaded or both to be null.
					selectCircle = KResource.releaseRes(selectCircle.ro_hHandle);
                }
                Game.GotoArea(CurrentSubItem);
                return;
            case 43:
                return;
            case 44:
                PlaceStudentOnActivity((short) Game.Follower, CurrentItem);
                return;
            case 45:
                StartX = 10;
                StartY = 20;
                StartColor = 13612027;
                menuMessageIdx = MakeMessageBox(
                    (Game.getWords(2756).toUpperCase() + (Game.cupidRank + 1) + "\n" + new String(Game.chapterName)).toCharArray(),
                    null,
                    3, 3, false,
                    16693979, 8938725,
                    16693979, 8938725, (byte) (-1));
                // The message box is centred vertically above the 30-pixel bottom strip, and its X
                // position is kept.
                MoveMenuTo(menuMessageIdx, MenuX[menuMessageIdx], (KCanvas.m_height - 30 - MenuHeight[menuMessageIdx]) >> 1);
                Game.setIndicatorLeft((byte) 0);
                RedrawStates = 0x84;
                fullDrawMask = RedrawStates;
                Game.timeActive = false;
                return;
            case 47:
                // The earlier timeActive value is saved so that it can be put back if no student
                // can be chosen.
                Game.previousTimeActive = Game.timeActive;
                Game.timeActive = false;
                ItemActivated = true;
                ShowSayBye = false;
                Game.setIndicatorLeft((byte) 1);
                // Item kinds 2, 3 and 4 use the unlocked-students list. Kind 1 builds the list of
                // students present in the dorm. Kind 0 and kind 5 only skip the list building
                // here.
                if (AreaItems[Game.currentLocation][CurrentItem] != 2
                    && AreaItems[Game.currentLocation][CurrentItem] != 4
                    && AreaItems[Game.currentLocation][CurrentItem] != 3)
                {
                    if (AreaItems[Game.currentLocation][CurrentItem] == 1)
                    {
                        if (Game.conditionType == 17)
                            Game.goToPhase((byte) (Game.currentPhase + 1));
                        // collect the active students currently in the dorm
                        byte[] availableStudents = new byte[8];
                        for (int i = 0; i < 8; i++)
                            availableStudents[i] = -1;
                        int nbAvailable = 0;
                        for (int i = 0; i < 8; i++)
                        {
                            // Only the first 8 student slots are checked. A student is listed if
                            // active and in state 0.
                            if (Game.Student_IsActive[i] && Game.Student_State[i] == 0)
                                availableStudents[nbAvailable++] = (byte) i;
                        }
                        studentsInDorm = new byte[nbAvailable];
                        for (int i = 0; i < nbAvailable; i++)
                            studentsInDorm[i] = availableStudents[i];
                        FirstStudentShown = 0;
                        // At most three entries are shown at once, at indices 0 to 2. With a
                        // single student, LastStudentShown is 0.
                        LastStudentShown = studentsInDorm.length > 2 ? (byte) 2 : (byte) (studentsInDorm.length - 1);
                        CurrentSubItem = studentsInDorm.length > 1 ? (byte) 1 : (byte) 0;
                        // The empty-list check comes after the index setup, so the -1 value set
                        // above is never used. Time is restored before the message is shown.
                        if (studentsInDorm.length == 0)
                        {
                            Game.setIndicatorLeft((byte) 0);
                            ItemActivated = false;
                            Game.timeActive = Game.previousTimeActive;
                            showMessage(Game.getWords(6182).toCharArray(), 3, 3, (byte) 5);
                            return;
                        }
                        // count the male students and find the first one
                        byte nbMales = 0;
                        byte firstMale = -1;
                        for (byte i = 0; i < studentsInDorm.length; i++)
                        {
                            if (Game.Student_IsMale(studentsInDorm[i]))
                            {
                                nbMales++;
                                if (firstMale == -1)
                                    firstMale = i;
                            }
                        }
                        // swap half of the males with the students at the end of the list
                        byte halfMales = (byte) (nbMales >> 1);
                        byte swapIdx = firstMale;
                        for (byte i = 0; i < halfMales; i++)
                        {
                            byte tmp = studentsInDorm[swapIdx];
                            byte otherIdx = (byte) (studentsInDorm.length - i - 1);
                            studentsInDorm[swapIdx] = studentsInDorm[otherIdx];
                            studentsInDorm[otherIdx] = tmp;
                            swapIdx++;
                        }
                        // A -1 selection means there is no earlier choice, and the default index
                        // is used. A saved index must be smaller than the current list length.
                        if (prevStudentDormSelection != -1)
                        {
                            CurrentSubItem = prevStudentDormSelection;
                            // The activity index is the student id shifted right by one, so
                            // students 2k and 2k + 1 share activity k.
                            MoveToActivityIndex(studentsInDorm[CurrentSubItem] >> 1, false);
                        }
                        else
                            MoveToActivityIndex(studentsInDorm[CurrentSubItem] >> 1, true);
                        m_selection_arrow_degree = 0;
                    }
                }
                else
                {
                    studentsInDorm = Game.GetUnlockedStudents();
                    // Only this branch checks for a null result. The dorm branch always builds an
                    // array.
                    if (studentsInDorm == null)
                    {
                        Game.setIndicatorLeft((byte) 0);
                        showMessage(Game.getWords(6192).toCharArray(), 3, 3, (byte) 5);
                        return;
                    }
                    FirstStudentShown = 0;
                    LastStudentShown = studentsInDorm.length > 2 ? (byte) 2 : (byte) (studentsInDorm.length - 1);
                    CurrentSubItem = studentsInDorm.length > 1 ? (byte) 1 : (byte) 0;
                }
                Game.setIndicatorCenter((byte) 6);
                RedrawStates = 0x1F;
                // By this point studentsInDorm cannot be empty, so CurrentSubItem indexes a valid
                // entry.
                StudentNameStr = Game.getWords(Game.Student_Names[studentsInDorm[CurrentSubItem]]).toCharArray();
                StudentNameStrWidth = (short) TextWidth(StudentNameStr, 0, StudentNameStr.length);
                return;
            case 49:
            case 51:
            case 111:
                CreditsFirstDraw = false;
                CreditsBoxX = 8;
                // The credits box starts below the version text and keeps 8-pixel margins. Its
                // height also leaves room for the 30-pixel bottom strip.
                CreditsBoxY = 8 + Game.versionTxtHeight;
                CreditsBoxW = KCanvas.m_width - (CreditsBoxX << 1);
                CreditsBoxH = KCanvas.m_height - 16 - 30 - Game.versionTxtHeight;
                CreditsScrollData = 0;
                CreditsNbLineShown = -1;
                fullDrawMask = 20;
                RedrawStates = 20;
                Game.setIndicatorLeft(Game.m_state != 49 && Game.m_state != 111 ? (byte) 0 : (byte) 1);
                Game.setIndicatorCenter(Game.m_state == 111 && Game.isOrangeActive() && Game.isStaticGMG() ? (byte) 0
                        : (byte) 2);
                Game.setIndicatorRight((byte) 0);
                Game.StartLoading();
                return;
            case 52:
                m_avgGlobalScore = 0;
                message = Game.getWords(2250);
                Game.setIndicatorRight((byte) 3);
                // The date id packs one talker in the low byte and the other in the next byte. For
                // example, 0x0302 gives Talker1ID 2 and Talker2ID 3.
                Talker1ID = (byte) (Game.dateTonight[Game.currentDate] & 0xff);
                Talker2ID = (byte) (Game.dateTonight[Game.currentDate] >> 8);
                if (!Game.IsDateStoodUp(Game.currentDate))
                {
                    DateIntroStr = Game.getWords(5954);
                    DateIntroStr = processText(DateIntroStr.toCharArray(), Talker1ID);
                    DateIntroStr = processText(DateIntroStr.toCharArray(), Talker2ID);
                }
                else if (Game.dateState[Game.currentDate] == 0)
                {
                    DateIntroStr = Game.getWords(6087);
                    DateIntroStr = processText(DateIntroStr.toCharArray(), Talker2ID);
                    DateIntroStr = processText(DateIntroStr.toCharArray(), Talker1ID);
                    if (Game.Student_CrushIdx[Talker2ID] == Talker1ID)
                    {
                        Game.Student_CrushIdx[Talker2ID] = -1;
                        CrushGoneStr = Game.getWords(2342);
                        CrushGoneStr = processText(CrushGoneStr.toCharArray(), Talker2ID);
                        CrushGoneStr = processText(CrushGoneStr.toCharArray(), Talker1ID);
                        Goal.crushDestroyedEvent();
                    }
                    message = Game.SetStudentMoodState(Talker2ID);
                }
                else
                {
                    DateIntroStr = Game.getWords(6087);
                    DateIntroStr = processText(DateIntroStr.toCharArray(), Talker1ID);
                    DateIntroStr = processText(DateIntroStr.toCharArray(), Talker2ID);
                    if (Game.Student_CrushIdx[Talker1ID] == Talker2ID)
                    {
                        Game.Student_CrushIdx[Talker1ID] = -1;
                        CrushGoneStr = Game.getWords(2318);
                        CrushGoneStr = processText(CrushGoneStr.toCharArray(), Talker1ID);
                        CrushGoneStr = processText(CrushGoneStr.toCharArray(), Talker2ID);
                        Goal.crushDestroyedEvent();
                    }
                    message = Game.SetStudentMoodState(Talker1ID);
                }
                RedrawStates = 0x1D;
                fullDrawMask = 0x1D;
                return;
            case 53:
                if (PromIcon != null)
                    PromIcon = KResource.releaseRes(PromIcon.ro_hHandle);
                // StatsDateScore2 is cleared over StatsDateScore1.length entries, so it must be at
                // least that long.
                for (int i = 0; i < StatsDateScore1.length; i++)
                {
                    StatsDateScore1[i] = 0;
                    StatsDateScore2[i] = 0;
                }
                showFinalScore = false;
                showDateBonus = false;
                showRightStats = false;
                blinkIteration = 5;
                animationEnded = false;
                DateResultsNbStats = 0;
                showStats = false;
                skipDateAnimation = false;
                return;
            case 54:
                return;
            case 56:
            {
                Talker1ID = (byte) (Game.dateTonight[Game.currentDate] & 0xff);
                Talker2ID = (byte) (Game.dateTonight[Game.currentDate] >> 8);
                showFinalScore = false;
                showDateBonus = true;
                int bonusTextIdx;
                // Score 9 in either table, a non-zero global bonus, or mgBonus not being 6 selects
                // a bonus text, with 5 choosing the other text. Otherwise the no-bonus text is
                // used.
                if (Game.mgBonus != 6 && (Game.m_globalAvgDateBonus != 0 || Game.tabDateScore1[9] != 0
                    || Game.tabDateScore2[9] != 0))
                    bonusTextIdx = Game.mgBonus == 5 ? 2040 : 2046;
                else
                    bonusTextIdx = 2244;
                message = Game.getWords(bonusTextIdx);
                showStats = true;
                blinkIteration = 5;
                blinkTimer = 1000;
                showIndicator = true;
                skipDateAnimation = false;
                previousState = Game.m_state;
                DateResultsNbStats = 4;
                m_avgGlobalScore = Game.m_globalAvgDateScore;
                int resultTextIdx;
                // Bands of the global average score: 2 or less, 3 to 5, 6 to 7, and 8 or more.
                if (Game.m_globalAvgDateScore <= 2)
                    resultTextIdx = 2223;
                else if (Game.m_globalAvgDateScore < 6)
                    resultTextIdx = 2208;
                else if (Game.m_globalAvgDateScore < 8)
                    resultTextIdx = 2188;
                else
                    resultTextIdx = 2175;
                DateIntroStr = Game.getWords(resultTextIdx);
                DateIntroStr = processText(DateIntroStr.toCharArray(), Talker1ID);
                DateIntroStr = processText(DateIntroStr.toCharArray(), Talker2ID);
                RedrawStates = 0x1D;
                fullDrawMask = 0x1D;
            } return;
            case 57:
                Game.setIndicatorLeft((byte) 0);
                DateIntroStr = Game.getWords(6138);
                DateIntroStr = processText(DateIntroStr.toCharArray(), Talker1ID);
                DateIntroStr = processText(DateIntroStr.toCharArray(), Talker2ID);
                RedrawStates = 0x1D;
                fullDrawMask = 0x1D;
                previousState = Game.m_state;
                return;
            case 58:
                Game.setIndicatorLeft((byte) 0);
                DateIntroStr = Game.getWords(6158);
                DateIntroStr = processText(DateIntroStr.toCharArray(), Talker1ID);
                DateIntroStr = processText(DateIntroStr.toCharArray(), Talker2ID);
                previousState = Game.m_state;
                RedrawStates = 0x1D;
                fullDrawMask = 0x1D;
                return;
            case 59:
                Game.setIndicatorLeft((byte) 0);
                DateIntroStr = Game.getWords(6120);
                DateIntroStr = processText(DateIntroStr.toCharArray(), Talker1ID);
                DateIntroStr = processText(DateIntroStr.toCharArray(), Talker2ID);
                previousState = Game.m_state;
                RedrawStates = 0x1D;
                fullDrawMask = 0x1D;
                return;
            case 100:
                ShowSayBye = false;
                InitStudentSelectInArea();
                RedrawStates = 0x1F;
                fullDrawMask = 0x1F;
                return;
            default:
                // Any state without its own case, such as the dialog states, is set up by
                // SetDialogState300K.
                SetDialogState300K();
                break;
        }

    }

	public final boolean endDayStatsLoading()
	{
		switch (Game.m_substate_load)
		{
		default:
			break;
		case 0:
			Game.LoadingAdvance(true);
			break;
		case 1:
			for (int i = 0; i < 8; i++)
			{
				for (int j = 0; j < 6; j++)
					Game.Student_StartOfDayStats[i][j] = (byte)((Game.Student_Stats[i][j]>>16)-Game.Student_StartOfDayStats[i][j]);
			}
				

            if (KSound.s_enabled)
                Game.SoundLoad((byte) 0);
            Game.LoadingAdvance(true);
            break;
		case 2:
			if (OlymposIcons != null)
				OlymposIcons = KResource.releaseRes(OlymposIcons.ro_hHandle);
            if (CharacterIcons == null)
                CharacterIcons = KResource.load((short) 3077, (byte) 1);
            Game.LoadingAdvance(true);
            break;
		case 3:
            if (StatsIcons == null)
                StatsIcons = KResource.load((short) 16391, (byte) 1);
            Game.LoadingAdvance(true);
			break;
		case 4:
            if (MoodIcons == null)
                MoodIcons = KResource.load((short) 16390, (byte) 1);
			Game.LoadingAdvance(true);
			break;
		case 5:
			StatValueBoxH = (short)(TextHeight("3".toCharArray(), 0, "3".length(), true) + 2);
		{
			short titleH = 0;
			
				yPos_EOD = 4;

			StatBoxH = (short)(KCanvas.m_height - yPos_EOD - 30 - 4);

			statIdentificationX = (short)((KCanvas.m_width-2 >> 1) - 32 - 4);
			
			nbStudentPerStatPage = (byte) 4;
			
			// Spreads the free height evenly over the rows of 4 students, each 31 pixels tall,
			// after a 30 pixel band and 8 pixels of margin. Integer division drops the remainder.
			StatBoxContentYOffset = (short) ((KCanvas.m_height - 30 - 2 - 6 - nbStudentPerStatPage * 31) / nbStudentPerStatPage);
			
			StatBoxContentXOffset = (short) (((KCanvas.m_width - 2 - 4 - 153 ) >> 1) - EOD_WIDTH_OFFSET);

			Game.LoadingAdvance(true);
		}
			break;
		case 6:
    						
			// Runs after step 5 on every load, so the X offset always ends up 15 pixels to the
			// right of the centred value, and the identification column sits at a fixed X.
			StatBoxContentXOffset += 15;
			statIdentificationX = 11;
			Game.LoadingAdvance(true);
			break;
		case 7:
			// Page count is the ceiling of unlocked students over students per page, with at least
			// one page. Example: 6 students at 4 per page gives 2 pages; 3 students gives 1.
			NbStatPages = (short) (nbStudentPerStatPage<Game.nUnlockedStudent?
					(Game.nUnlockedStudent%nbStudentPerStatPage==0?Game.nUnlockedStudent/nbStudentPerStatPage:Game.nUnlockedStudent/nbStudentPerStatPage+1)
					:1);
			CurrentStatPage = 0;
			ArrowOffset = 0;
			FrameCpt = 0L;
			IconFrameCpt = 0L;
			PDAAlertFrameCpt = 0L;
			Time = PDAAlertTime = System.currentTimeMillis();
			studentsInDorm = Game.GetUnlockedStudents();
			Game.LoadingAdvance(true);
			break;
		case 8:
			Game.LoadingAdvance(true);
			break;
		case 9:
			fullDrawMask = 5;
			RedrawStates = 5;
			Game.setIndicatorCenter((byte) 2);
			Game.setIndicatorLeft((byte) 0);
			return true;
		}

		return false;
	}

	public final void CreateStudentMenu()
	{
		int nbChoices = 0;
		if (KUtils.getBit(Game.settings, 2))
			nbChoices++;
		if (KUtils.getBit(Game.settings, 0))
			nbChoices++;
		if (KUtils.getBit(Game.settings, 1))
			nbChoices++;
		boolean hasCrush = KUtils.getBit(Game.settings, 3)
				&& Game.Student_GetCrushOrCoupleIdx(Talker2ID) != -1;
		if (hasCrush)
			nbChoices++;
		if (Game.m_state == 42)
			nbChoices++;

		// The array size must match exactly the number of choices filled in below, so each
		// condition here has to appear in the same form in the filling steps.
		char[][] choices = new char[nbChoices][];
		int curChoice = 0;
		byte whichStudentDate;
		if (KUtils.getBit(Game.settings, 2))
		{
			// Choice 0 is always this entry when the bit is set, which is why the cursor is
			// advanced before the assignment.
			curChoice++;
			choices[0] = Game.getWords(2114).toCharArray(); 
		}

		if (KUtils.getBit(Game.settings, 0))
			choices[curChoice++] = Game.getWords(2118).toCharArray();

		if (KUtils.getBit(Game.settings, 1))
		{
			char dateChoice[];
			// The date label is shown when a date exists and its state is 2, or state 0 with a
			// male student, or state 1 with a female student. Otherwise the plain label is used.
			if ((whichStudentDate = Game.GetStudentDate(Talker2ID, true)) != -1
					&& (Game.dateState[whichStudentDate] == 2
							|| (Game.dateState[whichStudentDate] == 0 && Game.Student_IsMale(Talker2ID)) 
							|| (Game.dateState[whichStudentDate] == 1 && !Game.Student_IsMale(Talker2ID)))) 
				dateChoice = Game.getWords(2140).toCharArray(); //date
			else
				dateChoice = Game.getWords(2124).toCharArray();
			
			choices[curChoice++] = dateChoice ;
		}
		
		String separator = " ";
		if (hasCrush)
			choices[curChoice++] = Game.getWords(2673).toCharArray(); //couple			

		
		if (Game.m_state == 42)
		{
			choices[curChoice] = new String(
					Game.getWords(819) + separator
							+ new String(Game.AreaNames[Game.currentLocation]))
					.toCharArray();
		}

		menuStudentIdx = MakeMenu(null, null, choices, true, (byte) -1);

		Game.setIndicatorCenter((byte) 6);
		// Restores the last chosen entry, clamped to the last item because the menu may have fewer
		// entries this time. The value is then reset to -1 so it is used only once.
		if (prevStudentMenuChoice != -1)
		{
			if (prevStudentMenuChoice >= MenuChoices[menuStudentIdx].length)
				prevStudentMenuChoice = (byte) (MenuChoices[menuStudentIdx].length - 1);
			MenuCurrentChoice[menuStudentIdx] = prevStudentMenuChoice;
		}
		prevStudentMenuChoice = -1;
	}

	

	public final void InitStudentSelectInArea()
	{
		if (CharacterIcons == null)
			CharacterIcons = KResource.load((short) 3077, (byte) 1);
		ItemActivated = true;
		byte studentAvailable[] = new byte[4];
		// Students 0 to 3 are taken when the talker is male and 4 to 7 otherwise, and only active
		// ones are kept.
		int start = Game.Student_IsMale(Talker2ID) ? 0 : 4;
		int nbAvailable = 0;
		CurrentSubItem = 0;
		for (int i = 0; i < 4; i++)
			if (Game.Student_IsActive[i + start])
				studentAvailable[nbAvailable++] = (byte) (i + start);

		studentsInDorm = new byte[nbAvailable];
		for (int i = 0; i < nbAvailable; i++)
			studentsInDorm[i] = studentAvailable[i];

		// The selection starts on the second student when there is more than one. With no active
		// student the array is empty, and the name lookup below would index out of range.
		if (studentsInDorm.length > 1)
			CurrentSubItem = 1;
		FirstStudentShown = 0;
		LastStudentShown = 2;
		StudentNameStr = (Game.getWords(2130) + Game
				.getWords(Game.Student_Names[studentsInDorm[CurrentSubItem]]))
				.toCharArray();
		StudentNameStrWidth = (short) TextWidth(StudentNameStr, 0,
				StudentNameStr.length);
		Game.setIndicatorCenter((byte) 6);
		studentSelectInAreaInit = true;
		RedrawStates = fullDrawMask;
	}

	

	public final void MoveStudentSelectInArea()
	{
		boolean studentMoved = false;
		// Action code -6 leaves the selection. State 13 returns to state 5 instead of going back
		// to itself.
		if (KCanvas.m_actionCode == -6)
		{
			if (Game.m_state != 42)
			{
				if (Game.m_previous_state == 13)
					Game.SetState((byte) 5);
				else
					Game.SetState(Game.m_previous_state);
			} else
			{
				Game.setIndicatorLeft((byte) 0);
			}
			studentSelectInAreaInit = false;
		} else
		if (KCanvas.m_actionCode == Canvas.FIRE)
		{
			Game.setIndicatorCenter((byte) 6);
			studentSelectInAreaInit = false;
			if (Game.m_state == 42)
			{
				Game.talkingAbout = studentsInDorm[CurrentSubItem];
				Game.LoadDialogScene((byte) 1, (byte) 42, (byte) 5);
				if (KSound.s_enabled)
					Game.SoundPlay((byte) 5, false);
				studentSelectInAreaInit = false;
				menuStudentIdx = -1;
				Game.setIndicatorLeft((byte) 0);
				m_instance.RedrawStates = m_instance.fullDrawMask;
			} else
			{
				OnStudentSelect();
				studentSelectInAreaInit = false;
			}
		} else
		if (KCanvas.m_actionCode == Canvas.LEFT)
		{
			// Selection and the visible window all move together and wrap at both ends, so the
			// window stays in step with the selected student.
			CurrentSubItem--;
			if (CurrentSubItem < 0)
				CurrentSubItem = (byte)(studentsInDorm.length - 1);
			FirstStudentShown--;
			if (FirstStudentShown < 0)
				FirstStudentShown = (byte) (studentsInDorm.length - 1);
			LastStudentShown--;
			if (LastStudentShown < 0)
				LastStudentShown = (byte) (studentsInDorm.length - 1);
			studentMoved = true;
			Game.setIndicatorCenter((byte) 6);
			RedrawStates = fullDrawMask;
		}else
		if (KCanvas.m_actionCode == Canvas.RIGHT)
		{
			CurrentSubItem++;
			if (CurrentSubItem >= studentsInDorm.length)
				CurrentSubItem = 0;
			FirstStudentShown++;
			if (FirstStudentShown >= studentsInDorm.length)
				FirstStudentShown = 0;
			LastStudentShown++;
			if (LastStudentShown >= studentsInDorm.length)
				LastStudentShown = 0;
			studentMoved = true;
			Game.setIndicatorCenter((byte) 6);
			RedrawStates = fullDrawMask;
		}
		if (studentMoved)
		{
			StudentNameStr = (Game.getWords(2130) + Game
					.getWords(Game.Student_Names[studentsInDorm[CurrentSubItem]]))
					.toCharArray();
			StudentNameStrWidth = (short) TextWidth(StudentNameStr, 0,
					StudentNameStr.length);
		}
	}

	private void DrawStudentSelectInArea()
	{
		Graphics g = KGraphics.getGraphics();
		// Bit 1 asks for a full redraw, and it is cleared right after. Otherwise only the
		// selection box is drawn.
		if ((RedrawStates & 1) == 1)
		{
			DrawStudentSelection(g);
			RedrawStates ^= 1;
		} else
		{
			int sizeX = KCanvas.m_width - 16;
			// Keeps size minus the 6 pixel border even, so halving it for centring gives a whole
			// number.
			if ((sizeX - 6 & 1) != 0)
				sizeX++;
			int sizeYText = Game.fontBlackSmall.m_height;
			int sizeY = 66 + sizeYText;
			if ((sizeY - 6 & 1) != 0)
				sizeY++;
			int startX = KCanvas.m_width - sizeX >> 1;
			int startY = KCanvas.m_height - sizeY >> 1;
			startY += 10;
			sizeX -= 6;
			sizeY -= 6;
			int spaceInterICO;
			if(studentsInDorm.length == 2)
				spaceInterICO = sizeX >> 1;
			else
				spaceInterICO = (sizeX >> 1) - 16;


			// Half the gap left after one 33 pixel icon within each slot. With one student the
			// icon is moved one slot over so it sits in the middle.
			int decalX = (spaceInterICO - 33 >> 1);
			int icoStartY = startY + sizeYText + (sizeY - sizeYText >> 1) - 16 + 3;
			int icoStartX =  startX + decalX + 3;
			if(studentsInDorm.length == 1)
				icoStartX += 33 + decalX;
			
			// walk from the first shown student to the selected one, wrapping around
			int i=0;
			for (i = FirstStudentShown; i != CurrentSubItem; i++)
			{
				icoStartX += 33 + decalX;
				if(studentsInDorm.length == 2)
					icoStartX += decalX;
				// Setting i to -1 lets the i++ bring it back to 0, so the walk wraps from the last
				// student to the first.
				if (i == studentsInDorm.length-1)
					i = -1;
			}
			drawBoxSelection(g, icoStartX, icoStartY, 33, 33, DESCRIPTOR_COLOR[4], !Game.showMessage);
		}
	}

	private void SetDialogState300K()
	{
		switch (Game.m_state)
		{
		case 42:
			fullDrawMask = 31;
			RedrawStates = 31;
			// In state 42 the icon, menu and activity resources are released to free memory for
			// the dialog, and every redraw bit is set.
			if (CharacterIcons != null)
				CharacterIcons = KResource.releaseRes(CharacterIcons.ro_hHandle);
			if (MenuItems != null)
				MenuItems = KResource.releaseRes(MenuItems.ro_hHandle);
			if (Activities != null)
				Activities = KResource.releaseRes(Activities.ro_hHandle);

			break;
		}
		prevCurrentItem = CurrentItem;
	}

	public final boolean HangOutWithStudent()
	{
		Game.setIndicatorLeft((byte) 0);
		fullDrawMask = 29;
		byte state = Game.HangoutWith(Talker2ID);
		boolean success = false;
		if(state == 1)
		{
			if (SayBye == null)
			{
				SayBye = Game.getWords(2457);
				// Width is measured on the lower-case text, with 8 pixels of padding. It is worked
				// out only once because SayBye is then kept.
				SayByeWidth = (byte) TextWidth(SayBye.toLowerCase().toCharArray(), 0, SayBye.length());
				SayByeWidth += 8 ;
			}
			success = true;
		}
		
		
		
		RedrawStates = 29;
		Game.setIndicatorCenter((byte) 2);
		return success;
	}

	

	public final boolean nanoInit()
	{
		byte dialogType = 0;
		// Every case except the last moves to the next substate. Case 3 resets the substate to 0
		// and reports that loading is done.
		switch (Game.m_substate_load)
		{

		case 0:
		default:
			break;

		case 1:
			NGShowMood = false;
			FillNanogameArray(Talker2ID);
			break;

		case 2:
		{
			dialogInit(dialogType = (byte) 1);
			if (StatsIcons == null)
				StatsIcons = KResource.load((short) 16391, (byte) 1);
			InitDialogBox300K(dialogType);
			break;
		}
		case 3:
			CurrentSubItem = 1;
			MMDiaElmt.dia_simple_m_text = processText(Game.getWords(5875)
					.toCharArray(), Talker2ID).toCharArray();
			RedrawStates = 29;
			fullDrawMask = 29;
			Game.setIndicatorCenter((byte) 6);
			Game.setIndicatorLeft((byte) 0);
			Game.m_substate_load = 0;
			MMSceneState.mm_variable[16] = 0;
			return true;
		}
		Game.m_substate_load++;
		return false;
	}

	public final void releaseGradient()
	{
		// Sets the id to -1 first so that no gradient is treated as loaded, even when the image
		// was never loaded.
		imgGradientId = -1;
		if (imgGradient != null)
            imgGradient = KResource.releaseRes(imgGradient.ro_hHandle);
	}

    //</editor-fold>
  
    //<editor-fold defaultstate="collapsed" desc="Area initialization">
    /**
     * Function which is called every time when loading an area to read data from
     * its resource. Return true for loading done, false if still in progress.
     */
    public final boolean areaInit()
    {
        // Loading runs one step per call, selected by Game.m_substate_load. A step that breaks
        // advances the loader and returns false, so the caller must keep calling until true comes
        // back. Steps depend on earlier ones: the viewport needs mapRes, and positions need the
        // loaded actors.
        switch (Game.m_substate_load)
        {
            case 1:
            ShowStudent = false;

            FrameCpt = 0;
            SayByeFrameCpt = IconFrameCpt = 0;
            PDAAlertFrameCpt = 0;
            Time = System.currentTimeMillis();
            PDAAlertTime = Time;

            // Rebuild the background gradient when the location changed
            if (imgGradientId != Game.currentLocation)
            {
                // The gradient is cached by location id and rebuilt only when the id differs. Its
                // height follows KCanvas.m_height, and its colours come from the two parallel
                // colour tables indexed by location.
                imgGradient = KResource.addUserResource(
                    KGraphics.createGradient(KCanvas.m_height,
                    DIALOG_BG_COLORS_START[Game.currentLocation],
                    DIALOG_BG_COLORS[Game.currentLocation], true));

                imgGradientId = Game.currentLocation;
            }

            // check if init Builing
            if (Game.currentLocation > 4)
            {
                ItemActivated = false;
                Game.setIndicatorLeft((byte)4);
                Game.setIndicatorCenter((byte)6);
                return true;
            }
            break;

            case 2:
            // Current Item
            if (prevCurrentItem != -1)
            {
                CurrentItem = prevCurrentItem;
            }
            else
            {
                CurrentItem = 0;
            }
            
            break;
        
            case 3:
            // Init & Load Resources
            if (SayBye == null && Game.Follower != -1)
            {
                SayBye = Game.getWords(2457);
                // The width is measured on the lower-case text and stored in a byte with 8 pixels
                // of padding, so text wider than about 119 pixels would wrap.
                SayByeWidth = (byte)TextWidth(SayBye.toLowerCase().toCharArray(), 0, SayBye.length());
                SayByeWidth += 8;
            }

            if (Activities == null && Game.currentLocation != 4)
            {
                Activities = KResource.load((short)19461, 1);
            }

            if (Game.currentLocation == 4 && MenuItems == null)
            {
                MenuItems = KResource.load((short)3076, 1);
            }
            break;

            case 4:
            if (CharacterIcons == null)
            {
                CharacterIcons = KResource.load((short)3077, 1);
            }

            if (DifficultyStar == null && Game.currentLocation != 4)
            {
                DifficultyStar = KResource.load((short)3075, 1);
            }

            break;

            case 5:
            // Init Action Bar
            if (Game.currentLocation == 4)
            {
                ActionBarItemXPos = new short[6];
                ActionBarItemWidth = new byte[6];
                ActionBarItemXPos[0] = 3;
                ActionBarItemWidth[0] = 33;
                ActionBarItemWidth[5] = 21;
                // The last slot is narrower and right-aligned with a 2 pixel margin. For a 240
                // pixel wide canvas, X[5] = 240 - 21 - 3 - 2 = 214.
                ActionBarItemXPos[5] = (short)(((KCanvas.m_width) - ActionBarItemWidth[5] - ActionBarItemXPos[0] ) - 2);
                ActionBarItemEnabled = new boolean[6];

                for (int i = 0; i < 6; i++)
                {
                    ActionBarItemEnabled[i] = true;
                }

                // Slots 3 and 4 stay visible but follow the unlock flags; every other slot starts
                // enabled.
                ActionBarItemEnabled[3] = Game.DesiresUnlocked;
                ActionBarItemEnabled[4] = Game.LoveStatusUnlocked;

                for (int i = 1; i < 5; i++)
                {
                    // The four middle slots share the space left after five 33 pixel slots (165).
                    // With X[5] = 214 the spacing is 33 + (214 - 165) / 5 = 42, so slots 1 to 4
                    // land at 45, 87, 129 and 171.
                    ActionBarItemXPos[i] = (short)(ActionBarItemXPos[0] + i * (33 + ((int)(ActionBarItemXPos[5]) - 165) / 5));
                    ActionBarItemWidth[i] = 33;
                }
            }
            // Init Action Bar
            else
            {
                ActionBarItemXPos = new short[5];
                ActionBarItemWidth = new byte[5];
                ActionBarItemXPos[0] = 3;
                ActionBarItemWidth[0] = 33;
                ActionBarItemEnabled = new boolean[5];

                for (int i = 0; i < 5; i++)
                {
                    ActionBarItemEnabled[i] = true;
                }

                ActionBarItemWidth[4] = 21;
                ActionBarItemXPos[4] = (short)(((KCanvas.m_width) - ActionBarItemWidth[4] - ActionBarItemXPos[0] ) - 2);

                for (int i = 1; i < 4; i++)
                {
                    // Addition binds tighter than the shift, so this computes (X[0] + 33) << 1 =
                    // 72. With X[4] = 214 the gap is (214 - 72 - 99) >> 2 = 10, and slots 1 to 3
                    // land at 36 + 43 * i: 79, 122 and 165.
                    ActionBarItemXPos[i] = (short)(ActionBarItemXPos[0] + 33 + (i * (33 + (((int)(ActionBarItemXPos[4]) - ((int)(ActionBarItemXPos[0]) + 33 << 1) - 99) >> 2))));
                    ActionBarItemWidth[i] = 33;
                }
            }
            break;

            case 6:
            // Init items description
            ActionBarItemStr = new String[AreaItemDescriptions[Game.currentLocation].length];
            ActionBarItemStrXOffset = new byte[AreaItemDescriptions[Game.currentLocation].length];

            for (int i = 0; i < ActionBarItemStr.length; i++)
            {
                ActionBarItemStr[i] = Game.getWords(AreaItemDescriptions[Game.currentLocation][i]);
                ActionBarItemStrXOffset[i] = (byte)TextWidth(ActionBarItemStr[i].toLowerCase().toCharArray(), 0, ActionBarItemStr[i].length());
                
                if (AreaItems[Game.currentLocation][i] == 0)
                {
                    // Slots whose AreaItems entry is 0 are measured 60 pixels wider, which moves
                    // their centred label 30 pixels further left.
                    ActionBarItemStrXOffset[i] = (byte)(ActionBarItemStrXOffset[i] + 60);
                }

                // The label is centred in ItemDescriptorWidth, so that width must be set before
                // this step. The result is cast to a byte and wraps outside -128..127.
                ActionBarItemStrXOffset[i] = (byte)((ItemDescriptorWidth >> 1) - (ActionBarItemStrXOffset[i] >> 1));
            }

            

            break;

            case 7:
            // Calculate students (if any) program activity in current slot
            StudentsPerformingActivity = false;

            for (int i = 0; i < 3; i++)
            {
                ActivityStudentId[i] = -1;
            }

            if (Game.currentLocation != 4)
            {
                for (int i = 0; i < 8; i++)
                {
                    // A schedule entry encodes a location and a station: value / 3 is the location
                    // and value % 3 is the station index. -1 means no activity, and students in
                    // state 2 are left out.
                    if (Game.Student_Schedule[i][Game.currentTimeSlot] != -1 &&
                        Game.Student_Schedule[i][Game.currentTimeSlot] / 3 == Game.currentLocation &&
                        Game.Student_State[i] != 2)
                    {
                        // If two students share a station, the one with the higher index wins.
                        ActivityStudentId[Game.Student_Schedule[i][Game.currentTimeSlot] % 3] = (byte)i;
                        StudentsPerformingActivity = true;
                    }
                }
            }
            
            ItemActivated = false;
            // The indicators are left alone while a message is on screen.
            if (!Game.showMessage)
            {
                Game.setIndicatorLeft((byte)4);
                Game.setIndicatorCenter((byte)6);
            }
            break;

            case 8:
            mapRes = KResource.load(Constants.MAP_LUT[Game.currentLocation], 7);
            break;

            case 9:
            // The viewport is built from the map file. vpW and vpH give the full map size in
            // pixels: columns or rows times the tile size.
            vp = TileViewport.loadViewport((KFileBuffer)mapRes.ro_ref, areaW, areaH);

            vpW = (short)(vp.m_map_cols * vp.m_tileW);
            vpH = (short)(vp.m_map_rows * vp.m_tileH);

            // The map resource is released once the viewport holds its data, and the field takes
            // the value returned by the release call.
            mapRes = KResource.releaseRes(mapRes.ro_hHandle);
            break;
        
            case 10: //load decorations and activity stations
            switch(Game.currentLocation)
            {
                case 0:
                    // Decorations use four shorts per record. Activity stations use five shorts
                    // per record, and the last record holds the default position used when leaving
                    // or entering the area.
                    areaDecorationsData = new short[]
                    {
                        6, -1, 117, 192,
                        0, 1, 237, 152,
                        7, -1, 257, 200,
                        5, -1, 34, 211,
                        5, -1, 278, 140,
                        5, -1, 334, 160,
                        3, -1, 227, 115,
                        2, -1, 321, 204
                    };
                    
                    areaActivitiesData = new short[]
                    {
                        0, -1, -1, -1, 0,
                        0, -1, -1, -1, 0,
                        0, -1, -1, -1, 0,
                        -1, 81, 266, -1, 0
                    };
                    break;
                
                case 1:
                    areaDecorationsData = new short[]
                    {
                        -2, -1, -1, -1,
                        0, 1, 230, 170,
                        4, 5, 323, 265,
                        2, -1, 75, 249,
                        8, -1, 164, 185,
                        7, -1, 357, 110,
                        3, -1, 121, 238,
                        3, -1, 129, 242,
                        3, -1, 137, 246,
                        3, -1, 145, 250
                    };

                    areaActivitiesData = new short[]
                    {
                        -2, 95, 228, -1, 0,
                        0, -1, -1, -1, 0,
                        0, -1, -1, -1, 0,
                        -1, 98, 314, -1, 0
                    };

                    break;
                    
                case 2:
                    areaDecorationsData = new short[]
                    {
                        0, 1, 118, 214,
                        7, 8, 322, 230,
                        -2, -1, -1, -1,
                        2, -1, 25, 202,
                        2, -1, 225, 300,
                        2, -1, 342, 160,
                        3, -1, 138, 171,
                        3, -1, 192, 194,
                        3, -1, 262, 260,
                        3, -1, 285, 276,
                        5, -1, 137, 116,
                        4, -1, 302, 115,
                        4, -1, 422, 195,
                    };
                    
                    areaActivitiesData = new short[]
                    {
                        0, -1, -1, -1, 0,
                        0, -1, -1, -1, 0,
                        -2, 222, 118, -1, 0,
                        -1, 116, 274, -1, 0
                    };
                    break;
                    
                case 3:
                    areaDecorationsData = new short[]
                    {
                        -2, -1, -1, -1,
                        5, 6, 107, 173,
                        7, -1, 260, 167,
                        1, -1, 16, 130,
                        1, -1, 95, 90,
                        3, -1, 52, 106,
                        3, -1, 132, 64,
                        2, -1, 338, 137,
                        4, -1, 435, 182,
                        10, -1, 34, 182,
                        10, -1, 448, 262,
                        10, -1, 325, 208,
                        9, -1, 400, 242,
                        0, -1, 120, 225,
                        0, -1, 149, 138,
                        0, -1, 292, 192,
                        
                    };
                    
                    areaActivitiesData = new short[]
                    {
                        -2, 316, 310, -1, 0,
                        0, -1, -1, -1, 0,
                        0, -1, -1, -1, 0,
                        -1, 454, 306, -1, 0
                    };
                    break;
                    
                case 4:
                    areaDecorationsData = new short[]
                    {
                        0, -1, 227, 155,
                        0, -1, 273, 179,
                        1, -1, 163, 154,
                        1, -1, 120, 178,
                        2, -1, 159, 110,
                        2, -1, 195, 154,
                        3, -1, 227, 257
                    };

                    areaActivitiesData = new short[]
                    {
                        0, -1, -1, -1, -1,
                        1, -1, -1, -1, -1,
                        0, -1, -1, -1, -1,
                        1, -1, -1, -1, -1,
                        0, -1, -1, -1, -1,
                        1, -1, -1, -1, -1,
                        0, -1, -1, -1, -1,
                        1, -1, -1, -1, -1,
                        -1, 200, 160, -1, -1
                    };
                    break;
                    
                default:
                // A location without a layout ends this call the same way a normal step does.
                Game.LoadingAdvance(true);
                return false;
                
                
            }

            break;
            
            case 11:
            // Load Area Students/Actors
            LoadAreaActors();
            break;

            case 12:
            // Activity Positions
            InitActivityPositions();
            break;

            // States 52 and 56 skip the actor update and the camera placement, but the area is
            // still marked loaded.
            case 13:
            // Update Actors (once to initialize)
            if (Game.m_state != 52 && Game.m_state != 56)
            {
                UpdateActors();
            }

            break;

            case 14:
            // Move Camera/Actor at Current Activity Station
            if (Game.m_state != 52 && Game.m_state != 56)
            {
                if (Game.currentLocation == 4)
                {
                    // In location 4 a pending dorm selection opens state 47 instead of moving the
                    // camera, but only when goals are not complete and a student is in the dorm.
                    if (prevStudentDormSelection != -1 && !Game.CheckForCompleteGoals() && Game.IsStudentInDorm())
                    {
                        Game.SetState((byte)47);
                    }
                    else
                    {
                        // The last record index is (length - 1) / 5. For location 4, with nine
                        // records, this gives index 8.
                        MoveToActivityIndex((areaActivitiesData.length - 1) / 5, false);
                    }
                }
                else
                {
                    MoveToActivityIndex(CurrentItem, false);
                }

                // The remembered item is used once. Clearing it makes the next load start at item
                // 0 unless something sets it again.
                prevCurrentItem = -1;
                areaYOffset = 0;
                // A mask of 31 sets the low five bits, forcing a full redraw.
                fullDrawMask = 31;
                RedrawStates = 31;
            }

            areaPaused = false;
            areaLoaded = true;
            return true;

            default:
            Game.LoadingAdvance(true);
            return false;
        }

        Game.LoadingAdvance(true);
        return false;
    }
    
    /**
     * The caller must have allocated NGValues with at least three entries. Slot 0 first holds the
     * student's real stat, which is the value in the upper 16 bits cut down to a byte. Slots 1 and
     * 2 hold random decoys.
     */
    private void FillNanogameArray(byte studentId)
    {
        NGStat = (byte)MMSceneState.mm_variable[5];
        NGValues[0] = (byte)(Game.Student_Stats[studentId][NGStat] >> 16);

        do 
        {
            NGValues[1] = (byte)KMath.getRandom(0, 100);
        } while (NGValues[1] == NGValues[0]);

        // Both retry loops keep the three values distinct, so the answer is never ambiguous.
        do 
        {
            NGValues[2] = (byte)KMath.getRandom(0, 100);
        } while (NGValues[2] == NGValues[0] || NGValues[2] == NGValues[1]);

        // The answer slot cycles through the 12-entry pattern. The position is wrapped after each
        // use.
        NGAnswer = Game.NanogamePattern[NGPatternPos++];
        NGPatternPos %= 12;

        // Move the real value to the slot of the expected answer
        if (NGAnswer != 0)
        {
            // The real value is swapped into the slot named by NGAnswer, and the displaced decoy
            // moves to slot 0.
            NGValues[0] = NGValues[NGAnswer];
            NGValues[NGAnswer] = (byte)(Game.Student_Stats[studentId][NGStat] >> 16);
        }
    }

    /**
     * This fills the texts for the co-actor's love status page and lists which students have a
     * crush on them.
     */
    private void LoadLoveStatus()
    {
        ItemActivated = true;
        DatingStr = Game.getWords(889);
        PartnerStr = (Game.Student_CoupleIdx[Talker2ID] == -1 ? Game.getWords(894) :
            Game.getWords(Game.Student_Names[Game.Student_CoupleIdx[Talker2ID]]));
        
        CrushStr = Game.getWords(904);
        CrusheeStr = (Game.Student_CrushIdx[Talker2ID] == -1 ? Game.getWords(909) :
            Game.getWords(Game.Student_Names[Game.Student_CrushIdx[Talker2ID]]));
        HasACrushStr = Game.getWords(914);
        HasACrushStr = processText(HasACrushStr.toCharArray(), Talker2ID);

        if (StudentsWithCrush == null)
        {
            StudentsWithCrush = new byte[4];
        }
        
        // Only one group of four ids is scanned: ids 0 to 3 when the co-actor is male, ids 4 to 7
        // otherwise.
        byte IdOffset = (Game.Student_IsMale(Talker2ID) ? (byte)0 : (byte)4);

        nbStudentCrushes = 0;

        for (byte i = 0; i < 4; i++)
        {
            StudentsWithCrush[i] = -1;

            // Matches are packed at the front of the array, and unused entries stay -1. The write
            // index never passes i, so clearing entry i first does not overwrite an earlier match.
            if (Game.Student_CrushIdx[i + IdOffset] == Talker2ID)
            {
                StudentsWithCrush[nbStudentCrushes++] = (byte)(i + IdOffset);
            }
        }

        if (StudentsWithCrush[0] == -1)
        {
            // NoOneCrushStr is only refreshed when nobody has a crush, so otherwise it keeps its
            // old value.
            NoOneCrushStr = Game.getWords(926);
        }

        LoveStatusIcons = KResource.load((short)16386, 1);
        CurrentSubItem = 0;

        if (StudentsWithCrush[0] == -1)
        {
            NoOneCrushStr.toCharArray();
            NoOneCrushStr.length();
        }

        RedrawStates = 31;
    }
    //</editor-fold>


    /**
     * Initialize the PDA data, one loading step per call
     *
     * @return true once loading is complete
     */
    public final boolean pdaInit() {
        // Each call runs one loading step and then advances Game.m_substate_load through
        // LoadingAdvance. Step 16 resets the counter to 0 and is the only path that returns true.
        // Later steps read values from earlier ones: step 13 needs LPStr from step 12, steps 14
        // and 15 need StoreItemsStr from step 11, and step 15 needs widths from step 14. The step
        // order must not change.
        switch (Game.m_substate_load) {
            case 0:
                // Releasing the area first frees memory before the PDA sprites are loaded in steps
                // 3 to 9.
                releaseArea();
                break;

            case 1:
                // This runs only when the "PDA enabled" alert string has been set. That string is
                // then dropped, and the alert width is measured from the new-goal text.
                if (PDAEnabledStr != null) {
                    PDAEnabledStr = null;
                    PDAAlertWidth = (byte) TextWidth(NewGoalAlertStr.toCharArray(), 0, NewGoalAlertStr.length());
                }
                PDAShowNewGoal = false;
                PDAShowNewGoalOpening = false;
                PDAHighlight = false;
                ShowPDAHighlight = false;
                if (Exclamation != null) {
                    Exclamation = KResource.releaseRes(Exclamation.ro_hHandle);
                }

                CurrentPDASectionItem = 0;
                currentPDASelection = 0;
                CurrentItem = 0;
                currentFrame = 0;
                storeSelectedIndex = 0;
                PDAState = 0;
                // Sections 0, 4 and 5 list one item per unlocked student, and section 1 lists one
                // item per goal.
                NbItemPDASections[0] = (byte) Game.nUnlockedStudent;
                NbItemPDASections[1] = Goal.getNumGoals();
                NbItemPDASections[4] = (byte) Game.nUnlockedStudent;
                NbItemPDASections[5] = (byte) Game.nUnlockedStudent;
                break;

            case 2:
                /* Find studentsInDorm*/
                {
                    studentsInDorm = Game.GetUnlockedStudents();
                    storeNbUnlockedFemale = 0;
                    storeNbUnlockedMale = 0;
                    byte cur;
                    // The counter is a byte, so this loop only terminates correctly while fewer
                    // than 128 students are unlocked.
                    for (cur = 0; cur < studentsInDorm.length; cur++) {
                        if (Game.Student_IsMale(studentsInDorm[cur])) {
                            storeNbUnlockedMale++;
                        } else {
                            storeNbUnlockedFemale++;
                        }
                    }
                    heartBeatCount = 0;
                    currentLimit = 1;
                }
                break;

            case 3:
                // Each asset loads only if it is still null. Sprites kept alive by
                // ReleaseRessources are therefore reused rather than loaded twice.
                if (PDAIcons == null) {
                    PDAIcons = KResource.load((short) 16393, 1);
                }
                break;

            case 4:
                if (StatsIcons == null) {
                    StatsIcons = KResource.load((short) 16391, 1);
                }
                if (OlymposIcons == null) {
                    OlymposIcons = KResource.load((short) 16394, 1);
                }
                break;

            case 5:
                if (CharacterIcons == null) {
                    CharacterIcons = KResource.load((short) 3077, 1);
                }
                if (MoodIcons == null) {
                    MoodIcons = KResource.load((short) 16390, 1);
                }
                break;

            case 6:
                if (CalendarImg == null) {
                    CalendarImg = KResource.load((short) 16387, 1);
                }
                if (BadgeIcons == null) {
                    BadgeIcons = KResource.load((short) 16395, 1);
                }
                break;

            case 7:
                if (PromIcon == null) {
                    PromIcon = KResource.load((short) 16392, 1);
                }
                if (LoveStatusIcons == null) {
                    LoveStatusIcons = KResource.load((short) 16386, 1);
                }
                break;

            case 8:
                if (Hearts == null) {
                    Hearts = KResource.load((short) 16385, 1);
                }
                break;

            case 9:
                if (equipStatIcon == null) {
                    equipStatIcon = KResource.load((short) 16384, 1);
                }
                if (CheckIcon == null) {
                    CheckIcon = KResource.load((short) 16388, 1);
                }
                if (imgTrust == null) {
                    imgTrust = KResource.load((short) 3074, 1);
                }
                break;

            case 10:
                // Action Bar positioning initial pass
                {
                    ActionBarItemXPos = new short[4];
                    ActionBarItemWidth = new byte[4];
                    ActionBarItemXPos[0] = 3;
                    ActionBarItemWidth[0] = 35;
                    ActionBarItemWidth[3] = 35;
                    // Column 3 is right-aligned with the same margin that column 0 has on the
                    // left. Its value also feeds the spacing formula in the loop below.
                    ActionBarItemXPos[3] = (short) (KCanvas.m_width - ActionBarItemWidth[3] - ActionBarItemXPos[0]);
                    for (int i = 1; i < ActionBarItemXPos.length; i++) {
                        // Columns 1 and 2 are spaced evenly between column 0 and column 3. The gap
                        // is (XPos[3] - 4*35)/4 and column i sits at 3 + i*(35 + gap). Example:
                        // with a 240-pixel canvas, XPos[3] = 240-35-3 = 202 and the gap is
                        // (202-140)>>2 = 15, so columns sit at 3, 53, 103 and 153. The loop also
                        // writes index 3, replacing the right-aligned value set just above.
                        ActionBarItemXPos[i] = (short) (ActionBarItemXPos[0] + (i * (35 + ((ActionBarItemXPos[3] - (35 << 2)) >> 2))));
                        ActionBarItemWidth[i] = 35;
                    }
                }
                break;

            case 11:
                {
                    LoadStoreStrings();

                    // Four '8' glyphs act as a sample of the widest four-digit number. It reserves
                    // room for the LP labels whatever their actual value is.
                    char[] strBuff = {
                        '8', '8', '8', '8'
                    };
                    StoreItemsPricesStr[0] = ("x" + String.valueOf(250));
                    StoreItemsPricesStr[1] = ("x" + String.valueOf(250));
                    int textWidth = TextWidth(strBuff, 0, strBuff.length);
                    // The bar fills the content width minus the 6-pixel margin, minus two widths
                    // of the four-digit sample (one for each LP number on either side), minus 2
                    // more.
                    LPProgressionWidth = (short) (PDAContentW - 6 - (textWidth << 1) - 2);
                    // A target of zero or below would make the division throw, so the meter is
                    // drawn empty instead.
                    if (Game.nextPromotion > 0) {
                        // Fixed-point ratio: lovePoints<<16 divided by nextPromotion gives
                        // progress scaled by 65536, and this is multiplied by the inner bar width
                        // and shifted back down. Example: 50 of 200 LP with a 100-pixel bar gives
                        // (16384*98)>>16 = 24. The lovePoints<<16 step overflows an int once
                        // lovePoints reaches 32768.
                        LPProgressionMeterWidth = (short) ((((Game.lovePoints << 16) / Game.nextPromotion) * (LPProgressionWidth - 2)) >> 16);
                    } else {
                        LPProgressionMeterWidth = 0;
                    }
                }
                break;
            case 12:
                {
                    MoneyStr = String.valueOf(Game.Money);
                    ChapterStr = Game.getWords(2756) + String.valueOf(Game.cupidRank + 1) + " / " + String.valueOf(8);
                    LPStr = String.valueOf(Game.lovePoints);
                    LPTargetStr = String.valueOf(Game.nextPromotion);
                    DayStr = ": " + String.valueOf(Game.Day);
                    RankStr = Game.getWords(825);
                    RankStr = RankStr.concat(Game.getWords(Game.STR_RANK_NAMES_IDX[Game.cupidRank]));
                    if (Game.storeUnlocked) {
                        StoreIntroStr = Game.getWords(965);
                    } else {
                        StoreIntroStr = Game.getWords(1140);
                    }
                }
                break;
            case 13:
                {
                    RewardsStr = Game.getWords(2637);
                    RewardStrWidth = (byte) TextWidth(RewardsStr.toCharArray(), 0, RewardsStr.length());
                    // Extra scroll space covers the rewards caption's height plus 6 pixels of
                    // padding and a 24-pixel row.
                    PDAScrollAdditionalYSpace = TextHeight(RewardsStr.toCharArray(), 0, RewardsStr.length(), true) + 6 + 24;
                    LPTextHeight = (byte) TextHeight(LPStr.toCharArray(), 0, LPStr.length(), true);
                    byte height = (byte) TextHeight(LPTargetStr.toCharArray(), 0, LPTargetStr.length(), true);
                    if (height > LPTextHeight) {
                        LPTextHeight = height;
                    }
                    // LPTextHeight is the taller of the two LP labels, plus 2 pixels of padding.
                    LPTextHeight += 2;
                }
                break;

            case 14:
                {
                    MoneyStrWidth = (byte) TextWidth(MoneyStr.toCharArray(), 0, MoneyStr.length());
                    ChapterStr.toCharArray();
                    ChapterStr.length();
                    LPStr.toCharArray();
                    LPStr.length();
                    LPTargetStr.toCharArray();
                    LPTargetStr.length();
                    DayStr.toCharArray();
                    DayStr.length();
                    RankStrWidth = (byte) TextWidth(RankStr.toCharArray(), 0, RankStr.length());
                    StoreItemsPricesStrWidth[0] = (byte) TextWidth(StoreItemsPricesStr[0].toCharArray(), 0, StoreItemsPricesStr[0].length());
                    StoreItemsPricesStrWidth[1] = (byte) TextWidth(StoreItemsPricesStr[1].toCharArray(), 0, StoreItemsPricesStr[1].length());
                    StoreItemsStrWidth = (byte) TextWidth(StoreItemsStr[0].toCharArray(), 0, StoreItemsStr[0].length());
                }
                break;
            case 15:
                {
                    // A sample string of the widest expected reward value, used only for measuring
                    // its width.
                    String buf = ": 999";
                    RewardValueStrWidth = (byte) TextWidth(buf.toCharArray(), 0, buf.length());
                    // Layout reserves two icons of 36 pixels, each followed by a reward value,
                    // plus 24 pixels of spacing. LPIconXPos centres that block inside the PDA
                    // content area.
                    short offset = (short) (((36 + RewardValueStrWidth) << 1) + 24);
                    LPIconXPos = (short) (PDAContentXPos + ((PDAContentW - offset) >> 1));
                    short StoreItemsStrWidthTemp = (short) (byte) TextWidth(StoreItemsStr[1].toCharArray(), 0, StoreItemsStr[1].length());
                    // The width kept is the larger of the names of store items 0 and 1.
                    if (StoreItemsStrWidthTemp > StoreItemsStrWidth) {
                        StoreItemsStrWidth = (byte) StoreItemsStrWidthTemp;
                    }

                    {
                        // Only row 5 of AreaItemDescriptions feeds the action bar here, so there
                        // are four entries. That matches the four columns set up in step 10.
                        ActionBarItemStr = new String[AreaItemDescriptions[5].length];
                        ActionBarItemStrXOffset = new byte[AreaItemDescriptions[5].length];
                        for (int i = 0; i < ActionBarItemStr.length; i++) {
                            ActionBarItemStr[i] = Game.getWords(AreaItemDescriptions[5][i]);
                            // Width is measured on the lower-cased text, but its length comes from
                            // the original string. Next, that width is turned into a left offset
                            // that centres the text within ItemDescriptorWidth.
                            ActionBarItemStrXOffset[i] = (byte) TextWidth(ActionBarItemStr[i].toLowerCase().toCharArray(), 0, ActionBarItemStr[i].length());
                            ActionBarItemStrXOffset[i] = (byte) ((ItemDescriptorWidth >> 1) - (ActionBarItemStrXOffset[i] >> 1));
                        }
                    }

                    if (KSound.s_enabled) {
                        Game.SoundPlay(4, false);
                    }
                    // Bits 0x1 and 0x4 are set both as the full-draw mask and as the pending
                    // redraw state.
                    fullDrawMask = 0x5;
                    RedrawStates = 0x5;
                    Game.setIndicatorLeft((byte) 1);
                    Game.setIndicatorCenter((byte) 6);
                }
                break;
            case 16:
                Game.m_substate_load = 0;
                return true;
            default:
                break;
        } // switch
        Game.LoadingAdvance(true);
        return false;
    }

    /**
     * Quit the PDA menu
     */
    private void QuitPDA() {
        currentPDASelection = 0;
        CurrentPDASectionItem = 0;
        // Leaving the PDA resets its selections and switches to state 5.
        Game.SetState((byte) 5);
    }

    private void LoadStoreStrings() {
        StoreItemsStr[0] = Game.getWords(983);
        StoreItemsStr[1] = Game.getWords(991);
        StoreItemsStr[2] = Game.getWords(999);
        StoreItemsStr[3] = Game.getWords(1024);
        StoreItemsStr[4] = Game.getWords(1013);
        StoreItemsStr[5] = Game.getWords(1038);
        StoreItemsStr[6] = Game.getWords(1051);
        StoreItemsStr[7] = Game.getWords(1117);
        StoreItemsStr[8] = Game.getWords(1066);
        StoreItemsStr[9] = Game.getWords(1087);
        StoreItemsStr[10] = Game.getWords(1109);
        StoreItemsStr[11] = Game.getWords(1156);
        StoreItemsStr[12] = Game.getWords(939);
        StoreItemsStr[13] = Game.getWords(943);
        StoreItemsStr[14] = Game.getWords(949);
        StoreItemsStr[15] = Game.getWords(1180);
        StoreItemsStr[16] = Game.getWords(961);
        StoreItemsStr[17] = Game.getWords(1173);
        StoreItemsStr[18] = Game.getWords(1193);
    }

    /**
     * Release the assets depending on the current and previous states
     */
    public final void ReleaseRessources() {
        // Nothing is released in these states, or while the in-game menu is open. For states 52 to
        // 59, that holds unless the previous state was 28 or 31.
        if (Game.m_state == 30 || Game.m_in_game_menu
                || ((Game.m_state >= 52 && Game.m_state <= 59)
                && Game.m_previous_state != 28
                && Game.m_previous_state != 31) || Game.m_state == 63) {
            return;
        }

        // Activity sprites are dropped only when entering state 26, state 6 or state -1.
        if (Game.m_state == 26 || Game.m_state == 6 || Game.m_state == -1) {
            if (Activities != null) {
                Activities = KResource.releaseRes(Activities.ro_hHandle);
            }
            if (ActivityAssets != null) {
                for (int i = 0; i < ActivityAssets.length; i++) {
                    if (ActivityAssets[i] != null) {
                        ActivityAssets[i] = KResource.releaseRes(ActivityAssets[i].ro_hHandle);
                    }
                }
            }
            ActivityAssets = null;
        }
        switch (Game.m_previous_state) {
            case 2:
                // This resets the main menu's border colours when leaving state 2. The break under
                // default ends the switch, so no other case runs.
                MenuBorderColors[menuMainMenuIdx] = new int[3];
            default:
                break;
        }
        switch (Game.m_previous_state) {
            case 16:
            case 17:
            case 18:
            case 42:
                MMDiaElmt.dia_simple_m_text = null;
                break;
            case 26:
                if (MoodIcons != null) {
                    MoodIcons = KResource.releaseRes(MoodIcons.ro_hHandle);
                }
                if (imgTrust != null) {
                    imgTrust = KResource.releaseRes(imgTrust.ro_hHandle);
                }
                break;
            case 41:
                if (CharacterIcons != null) {
                    CharacterIcons = KResource.releaseRes(CharacterIcons.ro_hHandle);
                }
                if (MenuItems != null) {
                    MenuItems = KResource.releaseRes(MenuItems.ro_hHandle);
                }
                break;
        }

        for (int i = 0; i < MenuIcon.length; i++) {
            if (MenuIcon[i] != null) {
                MenuIcon[i] = KResource.releaseRes(MenuIcon[i].ro_hHandle);
            }
        }

        // MenuItems is kept only at location 4, and only when not entering state 26, 6 or -1.
        if ((Game.currentLocation != 4 || Game.m_state == 26 || Game.m_state == 6
                || Game.m_state == -1) && MenuItems != null) {
            MenuItems = KResource.releaseRes(MenuItems.ro_hHandle);
        }

        if ((Game.currentLocation == 4 || Game.m_state == 26 || Game.m_state == 6) && Activities != null) {
            Activities = KResource.releaseRes(Activities.ro_hHandle);
        }

        if (Game.m_previous_state != 47 && Game.m_previous_state != 5 && Game.m_previous_state != 19 && DifficultyStar != null) {
            DifficultyStar = KResource.releaseRes(DifficultyStar.ro_hHandle);
        }

        if (PromIcon != null) {
            PromIcon = KResource.releaseRes(PromIcon.ro_hHandle);
        }
        if (PDADialogIcon != null) {
            PDADialogIcon = KResource.releaseRes(PDADialogIcon.ro_hHandle);
        }
        if (EmmaIcon != null) {
            EmmaIcon = KResource.releaseRes(EmmaIcon.ro_hHandle);
        }
        if (BellIcon != null) {
            BellIcon = KResource.releaseRes(BellIcon.ro_hHandle);
        }

        // StatsIcons stays loaded for states 9, 10, 16, 17 and 18, and when coming back from
        // states 47, 5 or 19.
        if (StatsIcons != null && Game.m_state != 9
                && Game.m_state != 10 && Game.m_state != 10
                && Game.m_state != 16 && Game.m_state != 18
                && Game.m_state != 17 && Game.m_previous_state != 47
                && Game.m_previous_state != 5 && Game.m_previous_state != 19) {
            StatsIcons = KResource.releaseRes(StatsIcons.ro_hHandle);
        }
        if (Hearts != null) {
            Hearts = KResource.releaseRes(Hearts.ro_hHandle);
        }
        if (LoveStatusIcons != null) {
            LoveStatusIcons = KResource.releaseRes(LoveStatusIcons.ro_hHandle);
        }
        if (PDAIcons != null) {
            PDAIcons = KResource.releaseRes(PDAIcons.ro_hHandle);
        }
        switch (Game.m_state) {
            case 52:
                break;
            default:
                // MoodIcons is released only when bit 0x1 of trustMoodDisplayMode is set, and
                // never when entering state 52.
                if (MoodIcons != null && (trustMoodDisplayMode & 0x1) != 0x0) {
                    MoodIcons = KResource.releaseRes(MoodIcons.ro_hHandle);
                }
                break;
        }
        if (CalendarImg != null) {
            CalendarImg = KResource.releaseRes(CalendarImg.ro_hHandle);
        }
        if (BadgeIcons != null) {
            BadgeIcons = KResource.releaseRes(BadgeIcons.ro_hHandle);
        }
        if (MainMenuLogo != null) {
            MainMenuLogo = KResource.releaseRes(MainMenuLogo.ro_hHandle);
        }
        // OlymposIcons is kept while the message menu shows goal rewards.
        if (OlymposIcons != null && !MenuShowGoalRewards[menuMessageIdx]) {
            OlymposIcons = KResource.releaseRes(OlymposIcons.ro_hHandle);
        }

        if (Game.m_state != 34 && Game.m_state != 35) {
            ActivitySchedule = null;
        }

        if (equipStatIcon != null) {
            equipStatIcon = KResource.releaseRes(equipStatIcon.ro_hHandle);
        }
        if (CheckIcon != null && Game.m_state != 17) {
            CheckIcon = KResource.releaseRes(CheckIcon.ro_hHandle);
        }
        if (CrossIcon != null && Game.m_state != 18) {
            CrossIcon = KResource.releaseRes(CrossIcon.ro_hHandle);
        }
        if ((Game.m_state == 6 || Game.m_state == -1) && CharacterIcons != null) {
            CharacterIcons = KResource.releaseRes(CharacterIcons.ro_hHandle);
        }
        copyrightStr = null;
        PromotionStr = null;
        CurrentlyStr = null;
        FreeStr = null;
        amStr = null;
        pmStr = null;
        NoDateYetStr = null;
        DatingStr = null;
        PartnerStr = null;
        CrushStr = null;
        CrusheeStr = null;
        HasACrushStr = null;
        StudentsWithCrush = null;
        NoOneCrushStr = null;
        // Only the first two store names and prices are cleared. The remaining entries keep their
        // strings.
        if (StoreItemsStr != null) {
            StoreItemsStr[0] = null;
            StoreItemsStr[1] = null;
        }
        if (StoreItemsPricesStr != null) {
            StoreItemsPricesStr[0] = null;
            StoreItemsPricesStr[1] = null;
        }

        MoneyStr = null;
        ChapterStr = null;
        LPStr = null;
        LPTargetStr = null;
        DayStr = null;
        RankStr = null;
        DateIntroStr = null;

        CreditsStr = null;

        // The farewell text is kept while a follower is set, which means Follower is not -1.
        if (Game.Follower == -1) {
            SayBye = null;
        }
        // All references are dropped before gc and the cache clear, so the released assets can
        // actually be reclaimed.
        System.gc();
        KResource.clearCache();
    }

    /**
     * Move the selection in a menu
     *
     * @param menuIdx
     * @return -1 if no selection has been made, otherwise the selected choice
     */
    public final int MoveMenu(int menuIdx) {
        // Highlight the items
        if (KCanvas.m_actionCode == Canvas.UP) {
            // Up (code 1) moves the selection back and wraps from the first choice to the last.
            // Down (code 6) moves it forward and wraps to 0. The highlight is then sized to fit
            // the new choice.
            MenuCurrentChoice[menuIdx]--;
            if (MenuCurrentChoice[menuIdx] < 0) {
                MenuCurrentChoice[menuIdx] = (byte) (MenuChoices[menuIdx].length - 1);
            }
            MenuHighlightWidth[menuIdx] = (byte) TextWidth(MenuChoices[menuIdx][MenuCurrentChoice[menuIdx]], 0, MenuChoices[menuIdx][MenuCurrentChoice[menuIdx]].length);
            MenuHighlightHeight[menuIdx] = 6;
        } else if (KCanvas.m_actionCode == Canvas.DOWN) {
            MenuCurrentChoice[menuIdx]++;
            if (MenuCurrentChoice[menuIdx] >= MenuChoices[menuIdx].length) {
                MenuCurrentChoice[menuIdx] = 0;
            }
            MenuHighlightWidth[menuIdx] = (byte) TextWidth(MenuChoices[menuIdx][MenuCurrentChoice[menuIdx]], 0, MenuChoices[menuIdx][MenuCurrentChoice[menuIdx]].length);
            MenuHighlightHeight[menuIdx] = 6;

        } else if (KCanvas.m_actionCode == Canvas.FIRE) {
            // In state 2 the confirm key gives no sound.
            if (KSound.s_enabled && Game.m_state != 2) {
                Game.SoundPlay(5, false);
            }
            // Code 8 confirms the choice and returns its index. Any other key returns -1.
            return MenuCurrentChoice[menuIdx];
        }

        return -1;
    }

    /**
     * Move the selector in a question dialog
     *
     * @param menuIdx
     * @return -1 if no selection has been made, otherwise the selected item
     */
    private int MoveQuestionMenu(int menuIdx) {
        {
            // A question dialog always has exactly two answers, 0 and 1. Keys 2 and 5 move between
            // them, and moving past either end wraps to the other.
            if (KCanvas.m_actionCode == Canvas.LEFT) {
                CurrentMenuItem--;
            } else if (KCanvas.m_actionCode == Canvas.RIGHT) {
                CurrentMenuItem++;
            } else if (KCanvas.m_actionCode == Canvas.FIRE) {
                // The quit-confirm dialog confirms without a sound.
                if (KSound.s_enabled && menuIdx != menuQuitConfirmIdx) {
                    Game.SoundPlay(5, false);
                }
                return CurrentMenuItem;
            }
            if (CurrentMenuItem < 0) {
                CurrentMenuItem = 1;
            }
            if (CurrentMenuItem > 1) {
                CurrentMenuItem = 0;
            }
        }
        return -1;
    }

	/**
	 * Toolkit for UI interactions.
	 */

    private static final int DIALOG_TEXT = 1;
    private static final int DIALOG_OPTION = 2;
	private boolean MoveDialogScrolling(int mode) {
		boolean result=false;			
		// A nonzero destination means a scroll is in progress: it moves one step per call toward
		// zero, the sign giving the direction (1 or 2). Returns true while scrolling so callers
		// skip input.
		if(dialogTextScrollDest != 0) {
			result = true;
			int direction;
			if (this.dialogTextScrollDest < 0) {
				direction = 1;
				this.dialogTextScrollDest += 1;
			}
			else {
				direction = 2;
				this.dialogTextScrollDest -= 1;
			}
			m_instance.RedrawStates = m_instance.fullDrawMask;
			switch(mode) {
			case DIALOG_TEXT:
				this.dialogTextScrollData = MoveScrollableText(MMDiaElmt.dia_simple_m_text, DialogTextWidth, DialogTextHeight,
						(byte) direction, this.dialogTextScrollData, 0);
				break;
			case DIALOG_OPTION:
				// Option text is laid out 16 pixels narrower than plain dialog text.
				this.dialogTextScrollData = MoveScrollableText(Game.GetDialogChoice().dia_choice_m_text, DialogTextWidth-16, DialogTextHeight,
						(byte) direction, this.dialogTextScrollData, 0);
			}
			// The low 16 bits of the packed scroll value hold the scroll state; states 4 and 2 end
			// any pending scroll.
			int scrollState = dialogTextScrollData & 0xFFFF;
			if (scrollState == 4 || scrollState == 2) {
				this.dialogTextScrollDest = 0;
			}
		}
		else {
			// Guards only the simple text, even in option mode; a null simple text skips the
			// refresh entirely.
			if (MMDiaElmt.dia_simple_m_text != null) {
				switch(mode) {
				case DIALOG_TEXT:
					dialogTextScrollData = MoveScrollableText(MMDiaElmt.dia_simple_m_text, DialogTextWidth, DialogTextHeight,
							(byte) 0, this.dialogTextScrollData, 0);
					break;
				case DIALOG_OPTION:
					dialogTextScrollData = MoveScrollableText(Game.GetDialogChoice().dia_choice_m_text, DialogTextWidth-16, DialogTextHeight,
							(byte) 0, this.dialogTextScrollData, 0);

				}
			}
			int scrollState = dialogTextScrollData & 0xFFFF;
			if (scrollState == 4 || scrollState == 2) {
				m_instance.RedrawStates |= 0x20;
			}
			else {
				// Flips bit 0x20 instead of clearing it, so when the text is not at an end state
				// it alternates on and off each frame.
				m_instance.RedrawStates ^= 0x20;
			}
		}
		return result;
	}

	public final boolean MoveDialogText() {
		boolean result;
		// While a scroll animation is running, input is ignored and the dialog is not finished.
		if ((result=MoveDialogScrolling(DIALOG_TEXT))) {
			return false;
		}
		switch (KCanvas.m_actionCode) {
		case Canvas.UP: {
			// UP scrolls by one line height of the small font, DOWN by one line the
			// other way.
			dialogTextScrollDest = Game.fontBlackSmall.m_height;
			m_instance.RedrawStates = m_instance.fullDrawMask;
			break;
		}
		case Canvas.DOWN: {
			dialogTextScrollDest = -Game.fontBlackSmall.m_height;
			m_instance.RedrawStates = m_instance.fullDrawMask;
			break;
		}
		case Canvas.FIRE: {
			m_instance.RedrawStates = m_instance.fullDrawMask;
			// Falls through to default; true tells the caller the dialog was dismissed.
			result = true;
		}
		default: break;
		}
		return result;
	}

	public final boolean MoveDialogChoices() {
		MMDiaElmt newChoice;
		if (dialogChoiceOffsetX != 0) {
			if (dialogChoiceOffsetX < 0) {
				// Slides the choice back toward center by a quarter box width per call, clamped to
				// zero so it never overshoots.
				dialogChoiceOffsetX += m_instance.DialogBoxWidth>>2;
				if (dialogChoiceOffsetX > 0) {
					dialogChoiceOffsetX = 0;
				}
			}
			else if (dialogChoiceOffsetX > 0)  {
				dialogChoiceOffsetX -= m_instance.DialogBoxWidth>>2;
				if (dialogChoiceOffsetX < 0) {
					dialogChoiceOffsetX = 0;
				}
			}
			m_instance.RedrawStates = m_instance.fullDrawMask;
			return false;
		}
		if (MoveDialogScrolling(DIALOG_OPTION)) {
			return false;
		}
		switch (KCanvas.m_actionCode) {
		case Canvas.UP: 
			dialogTextScrollDest = Game.fontBlackSmall.m_height;
			m_instance.RedrawStates = m_instance.fullDrawMask;
			return false;
		case Canvas.DOWN:
			dialogTextScrollDest = -Game.fontBlackSmall.m_height;
			m_instance.RedrawStates = m_instance.fullDrawMask;
			return false;
		case Canvas.FIRE: 
			if (dialogSpeechDivot != 0) {
				dialogSpeechDivot = 0;
				m_instance.RedrawStates = m_instance.fullDrawMask;
				return true;	
			}
			else {
				// Starts the speech divot countdown; with steps of 10 it finishes at 40, so the
				// dialog closes a few calls later, or at once on a second FIRE.
				dialogSpeechDivot+=10;
				m_instance.RedrawStates = m_instance.fullDrawMask;
			}
		default: break;
		}
		if (dialogSpeechDivot > 0) {
			if (dialogSpeechDivot >= 40) {
				dialogSpeechDivot = 0;
				m_instance.RedrawStates = m_instance.fullDrawMask;
				return true;
			}
			else
			{
				dialogSpeechDivot += 10;
				m_instance.RedrawStates = m_instance.fullDrawMask;
			}
			return false;
		}
		MMDiaElmt oldChoice = Game.GetDialogChoice();
		switch (KCanvas.m_actionCode) {
		case Canvas.LEFT:  // MOVE SELECTION LEFT
			if (Game.dialogCurrentChoice > 0)  {
				Game.dialogPreviousChoice = Game.dialogCurrentChoice--;
				// Starts the new choice offset almost a full box width (minus 8) to one side and
				// resets scrolling for its text.
				this.dialogChoiceOffsetX = (short)-(m_instance.DialogBoxWidth-8);
				m_instance.dialogTextScrollData = 0;
				m_instance.dialogTextScrollDest = 0;
			}
			break;
		case Canvas.RIGHT: // MOVE SELECTION RIGHT
			if (Game.dialogCurrentChoice < Game.dialogChoices.length - 1) {
				Game.dialogPreviousChoice = Game.dialogCurrentChoice++;
				this.dialogChoiceOffsetX = (short)(m_instance.DialogBoxWidth-8);
				m_instance.dialogTextScrollData = 0;
				m_instance.dialogTextScrollDest = 0;
			}
			break;
		}
		if ((newChoice = Game.GetDialogChoice()) != oldChoice) {
			m_instance.UpdateEmotions(newChoice);
			m_instance.RedrawStates = m_instance.fullDrawMask;
		}
		return false;
	}

	private final void DrawStudentDormName() {
		Graphics graphics = KGraphics.getGraphics();
		graphics.setColor(SHADOW_COLOR[Game.currentLocation]);
		// Shadow drawn one pixel right and down under the descriptor bubble, colors picked per
		// location.
		fillRoundRect((KCanvas.m_width>>1)-(ItemDescriptorWidth>>1)+1, ItemDescriptorYPos+1, ItemDescriptorWidth, ItemDescriptorHeight, 6);
		graphics.setColor(DESCRIPTOR_COLOR[Game.currentLocation]);
		fillRoundRect((KCanvas.m_width>>1)-(ItemDescriptorWidth>>1), ItemDescriptorYPos, ItemDescriptorWidth, ItemDescriptorHeight, 6);
		drawText(StudentNameStr, 0, StudentNameStr.length, (((KCanvas.m_width-ItemDescriptorWidth)>>1)+((ItemDescriptorWidth-TextWidth(StudentNameStr, 0, StudentNameStr.length))>>1)),
                ItemDescriptorYPos+1+(bubble_offset>>1), true);
	}

	// Per-frame movement logic of the SimUI class: reads key input and advances menus,
	// question boxes, student and activity views, the stats screen, the trust and mood
	// meter and the trophy effect.

  /**
   * Advances the UI one frame for the current Game.m_state: animates the selection arrow, then
   * handles the key or action code for that state and sets RedrawStates bits for what must be
   * repainted.
   */
  public final void Move()
  {
    // arrow animation
    if(moveTriangle)
    {
      if(moveOffset)
      {
        // offsetTriangle bounces between 0 and 3 by flipping the sign of offsetFactor at either
        // end; if offsetFactor is 0 the arrow never moves.
        if(offsetTriangle >= 3 || offsetTriangle <= 0)
        {
          offsetFactor = -offsetFactor;
        }
        offsetTriangle += offsetFactor;
        moveOffset = false;
      }
      // The offset steps only once every 4 frames; reducing the counter modulo 4 keeps it from
      // growing without bound.
      if(++arrowMovingDelay % 4 == 0)
      {
        moveOffset = true;
      }
      arrowMovingDelay = arrowMovingDelay % 4;
    }

    switch(Game.m_state)
    {
    case -40:
      if(KCanvas.m_keyPressed == 16)
      {
        menuSelectedChapter--;
        if(menuSelectedChapter < 0)
        {
          // Wraps to nChapter, so the valid range is 0..nChapter inclusive; the text shown is the
          // chapter plus 2, e.g. index 0 displays "2".
          menuSelectedChapter = nChapter;
        }
        MenuText[menuCheat1Idx] = (new String((menuSelectedChapter + 2) + "")).toCharArray();
      }
      else if(KCanvas.m_keyPressed == 8)
      {
        menuSelectedChapter++;
        if(menuSelectedChapter > nChapter)
        {
          menuSelectedChapter = 0;
        }
        MenuText[menuCheat1Idx] = (new String((menuSelectedChapter + 2) + "")).toCharArray();
      }
      else if(KCanvas.m_actionCode == Canvas.FIRE)
      {
        // As New Game, the title's music stops; a new game, its script replayed up to the
        // promotion to the chapter shown (rank chapter - 1), or to its last phase, then the
        // chapter's screen and its first day.
        if(KSound.s_enabled) Game.SoundStopAndUnload();
        Game.StartOfGame();
        while(Game.cupidRank <= menuSelectedChapter && Game.currentPhase < Game.nPhases - 1)
          Game.fastForwardToPhase((byte)(Game.currentPhase + 1), true);
        Game.SetState((byte) 45);
      }
      break;
    case -3:
      if(KCanvas.m_keyPressed == 16)
      {
        menuSelectedPhase--;
        if(menuSelectedPhase < 0)
        {
          // Going down from 0 wraps to the last phase, nPhases - 1.
          menuSelectedPhase = (byte)(Game.nPhases - 1);
        }
        MenuText[menuCheat1Idx] = (new String(menuSelectedPhase + "")).toCharArray();
      }
      else if(KCanvas.m_keyPressed == 8)
      {
        menuSelectedPhase++;
        // The upper limit is nPhases - 1 exclusive, so stepping up only ever visits 0..nPhases -
        // 2.
        if(menuSelectedPhase >= (Game.nPhases - 1))
        {
          menuSelectedPhase = 0;
        }
        MenuText[menuCheat1Idx] = (new String(menuSelectedPhase + "")).toCharArray();
      }
      else if(KCanvas.m_actionCode == Canvas.FIRE)
      {
        Game.SetState((byte) 5);
        // The state is set before fast-forwarding, so the phase jump runs from the normal play
        // state.
        Game.fastForwardToPhase(menuSelectedPhase, true);
      }
      break;
    case -2:
    {
      int choice;
      if((choice = MoveMenu(menuCheat1Idx)) != -1)
      {
        switch(choice)
        {
        case 0:
          Game.SetState((byte) -3);
          return;
        case 1:
          Goal.accomplishAllGoals();
          break;
        case 2:
          Game.lovePoints += 1000;
          // Love points are capped at nextPromotion, so a single +1000 can reach the promotion
          // threshold but never go past it.
          if(Game.lovePoints > Game.nextPromotion)
          {
            Game.lovePoints = Game.nextPromotion;
          }
          Game.SetState((byte) 5);
          // The exam flag is set only once; after the cap above, reaching the threshold always
          // triggers this branch unless the exam is already pending.
          if(Game.lovePoints >= Game.nextPromotion && !Goal.promotionExam)
          {
            Goal.promotionExam = true;
            Game.potentialGoalsFinished = false;
            Game.lovePoints = Game.nextPromotion;
          }
          return;
        case 3:
          Game.Money += 1000;
          break;
        case 4:
          Game.cheatEnableActivityRandom = !Game.cheatEnableActivityRandom;
          // The toggles re-enter the cheat menu rather than going back to play, so several cheats
          // can be switched on in one visit.
          Game.SetState((byte) -2);
          return;
        case 5:
          Game.cheatEnableTimeSkipping = !Game.cheatEnableTimeSkipping;
          Game.SetState((byte) -2);
          return;
        case 6:
          Game.SetStatToMax();
          break;
        case 7:
          Game.EmmaIsTrustable();
          break;
        case 8:
          for(int i = 0; i < 4; i++)
          {
            // Pairs student i with 7 - i: 0-7, 1-6, 2-5, 3-4.
            Game.Student_CreateCouple((byte)i, (byte)(7 - i));
          }
          Game.SetupCouplesOnDailyDate();
          break;
        case 9:
          Game.CreateCrushes((byte)5);
          break;
        default:
          return;
        }
        Game.SetState((byte) 5);
      }
      break;
    }
    case 2:
      if(showSoundConfirm)
      {
        int choice = MoveQuestionMenu(menuSoundConfirm);
        if(choice != -1)
        {
          // The sound entry sits at index 3 when the menu also lists a load option, and at index 2
          // when no save exists.
          int optionIndex = (Game.saveExists() ? 3 : 2);
          // "Enable Sound"
          if(choice == 0)
          {
            KSound.Enable();
            Game.SoundPlay(3, true);
            MenuChoices[menuMainMenuIdx][optionIndex] = (Game.getWords(186).toCharArray());
          }
          // "Disable Sound"
          else
          {
            Game.SoundStopAndUnload();
            KSound.Disable();
            MenuChoices[menuMainMenuIdx][optionIndex] = (Game.getWords(192).toCharArray());
          }
          showSoundConfirm = false;
        }
      }
      else if(ShowNewGameConfirm)
      {
        int choice = MoveQuestionMenu(menuNewGameConfirmIdx);
        if(choice != -1)
        {
          if(choice == 0)
          {
            ShowNewGameConfirm = false;
            // An empty buffer is written to "mmsave" to test whether storage is writable before a
            // new game overwrites the save; if the write fails, the player is offered a game
            // without saving.
            KFileBuffer fb = new KFileBuffer(1024);
            if(!fb.writeRMS("mmsave"))
            {
              ShowPlayAnyway = true;
              menuPlayAnywayIdx = MakeQuestionBox(null, Game.getWords(104).toCharArray(), null, false, (byte) 0, (byte)-1);
              return;
            }
            m_currentChoice = 1;
            Game.StartLoading();
          }
          else
          {
            ShowNewGameConfirm = false;
          }
        }
      }
      else if(ShowPlayAnyway)
      {
        int choice = MoveQuestionMenu(menuPlayAnywayIdx);
        if(choice != -1)
        {
          if(choice == 0)
          {
            m_currentChoice = 1;
            Game.StartLoading();
            ShowPlayAnyway = false;
            // Play-anyway disables all saving for the session, because the storage write just
            // failed.
            Game.globalSaveEnabled = false;
          }
          else
          {
            // Declining to play without saves quits the game.
            Game.Quit();
          }
        }
      }
      else if(ShowQuitConfirm)
      {
        int choice = MoveQuestionMenu(menuQuitConfirmIdx);
        if(choice != -1)
        {
          if(choice == 0)
          {
            Game.Quit();
          }
          else
          {
            ShowQuitConfirm = false;
          }
        }
      }
      else
      {
        int choice = MoveMenu(menuMainMenuIdx);
        if(choice != -1)
        {
          switch(choice)
          {
          // "Play" / "Load game"
          case 0:
            // m_currentChoice 0 loads the existing save and 1 starts fresh; StartLoading reads it.
            if(Game.saveExists())
            {
              m_currentChoice = 0;
            }
            else
            {
              KFileBuffer hsBuffer = new KFileBuffer(1024);
              if(!hsBuffer.writeRMS("mmsave"))
              {
                // No save and can't write to RMS. Go in mode "Play anyway"
                ShowPlayAnyway = true;
                menuPlayAnywayIdx = MakeQuestionBox(null, Game.getWords(104).toCharArray(), null, false, (byte) 0, (byte)-1);
                // Breaking here skips StartLoading; the next frame runs the play-anyway question
                // instead.
                break;
              }
              m_currentChoice = 1;
            }
            Game.StartLoading();
            if(KSound.s_enabled) Game.SoundStopAndUnload();
            // Resetting the index forces the quit box to be rebuilt the next time it is needed.
            menuQuitConfirmIdx = -1;
            Game.setIndicatorRight((byte) 3);
            break;
          // "New game"
          case 1:
            // Ask for confirmation if a save exists
            if(Game.saveExists())
            {
              ShowNewGameConfirm = true;
              menuNewGameConfirmIdx = MakeQuestionBox(null, Game.getWords(82).toCharArray(), null, false, (byte) 0, (byte)-1);
              // run the new box once with a forced action code to set its starting answer
              int tempActionCode = KCanvas.m_actionCode;
              // Action code 5 is forced for one call so the new box starts on a fixed answer; the
              // real code is restored so the rest of the frame and the next frame see the real
              // input.
              KCanvas.m_actionCode = Canvas.RIGHT;
              MoveQuestionMenu(menuNewGameConfirmIdx);
              KCanvas.m_actionCode = tempActionCode;

              // safestChoice 1 points at the "no" answer of these confirmation boxes.
              Game.safestChoiceOn = true; Game.safestChoice = 1;
              if(KSound.s_enabled) Game.SoundStopAndUnload();
              Game.setIndicatorRight((byte) 3);
              break;
            }
            Game.SetState((byte) 49);
            return;
          // With no save the menu has one fewer entry, so index 2 is the sound toggle; with a
          // save, index 2 is the entry that leads to state 49.
          case 2:
            // sound toggle when no save exists
            if(!Game.saveExists())
            {
              if(KSound.s_enabled)
              {
                Game.SoundStopAndUnload();
                KSound.Disable();
                MenuChoices[menuMainMenuIdx][2] = (Game.getWords(192).toCharArray());
              }
              else
              {
                KSound.Enable();
                Game.SoundPlay(3, true);
                MenuChoices[menuMainMenuIdx][2] = (Game.getWords(186).toCharArray());
              }
              return;
            }
            Game.SetState((byte) 49);
            return;
          // Index 3 is the sound toggle when a save exists and Quit when it does not.
          case 3:
            // sound toggle when a save exists, otherwise quit
            if(Game.saveExists())
            {
              if(KSound.s_enabled)
              {
                Game.SoundStopAndUnload();
                KSound.Disable();
                MenuChoices[menuMainMenuIdx][3] = (Game.getWords(192).toCharArray());
              }
              else
              {
                KSound.Enable();
                Game.SoundPlay(3, true);
                MenuChoices[menuMainMenuIdx][3] = (Game.getWords(186).toCharArray());
              }
              return;
            }
            // The quit box is built only the first time and then reused, because
            // menuQuitConfirmIdx stays set.
            if(menuQuitConfirmIdx == -1)
            {
              menuQuitConfirmIdx = MakeQuestionBox(null, Game.getWords(142).toCharArray(), null, false, (byte) 0, (byte)-1);
              int tempActionCode = KCanvas.m_actionCode;
              KCanvas.m_actionCode = Canvas.RIGHT;
              MoveQuestionMenu(menuQuitConfirmIdx);
              KCanvas.m_actionCode = tempActionCode;
            }
            ShowQuitConfirm = true;
            Game.safestChoiceOn = true; Game.safestChoice = 1;
            break;
          // "Quit"
          case 4:
            if(menuQuitConfirmIdx == -1)
            {
              menuQuitConfirmIdx = MakeQuestionBox(null, Game.getWords(142).toCharArray(), null, false, (byte) 0, (byte)-1);
              int tempActionCode = KCanvas.m_actionCode;
              KCanvas.m_actionCode = Canvas.RIGHT;
              MoveQuestionMenu(menuQuitConfirmIdx);
              KCanvas.m_actionCode = tempActionCode;
            }

            Game.safestChoiceOn = true; Game.safestChoice = 1;
            ShowQuitConfirm = true;
            break;
          default:
          }
        }
      }
      // The main menu is fully repainted every frame, whichever box is open.
      RedrawStates |= fullDrawMask;
      break;
    case 5:
    case 44:
      // Only locations 0..4 have area rows in AreaItems; any other location is treated as already
      // arrived and redrawn.
      if((Game.currentLocation <= 4) && areaLoaded)
      {
        MoveArea();
      }
      else
      {
        vpDestReached = true;
        RedrawStates = 29;
      }
      break;
    case 8:
    {
      int choice;
      if((choice = MoveMenu(menuStudentIdx)) != -1)
      {
        // Closing the student menu clears its index so it is rebuilt the next time it opens.
        prevStudentMenuChoice = 0;
        menuStudentIdx = -1;
        switch(choice)
        {
        case 0:
          Game.talkingTo = Talker2ID;
          Game.showDialog((byte)4, (byte)42, (byte)5);
          break;
        case 1:
          Game.talkingTo = Talker2ID;
          Game.showDialog((byte)0, (byte)42, (byte)5);
          break;
        case 2:
          Game.talkingTo = Talker2ID;
          byte dateIdx = Game.GetStudentDate(Talker2ID, true);
          // A date dialog is shown only when the date's state matches this student: 2 for either
          // sex, 0 only for male students, 1 only for female ones. Otherwise state 13 is entered.
          if( dateIdx != -1 && ((Game.dateState[dateIdx] == 2) || ((Game.dateState[dateIdx] == 0) && Game.Student_IsMale(Talker2ID)) || ((Game.dateState[dateIdx] == 1) && !Game.Student_IsMale(Talker2ID))))
          {
            // talkingAbout is whichever of the two dated students is not the one being talked to.
            Game.talkingAbout = Game.GetDateStudent1(dateIdx) != Game.talkingTo ? Game.GetDateStudent1(dateIdx) : Game.GetDateStudent2(dateIdx);
            Game.showDialog((byte)6, (byte)42, (byte)5);
          }
          else
          {
            RedrawStates = 31;
            Game.SetState((byte) 13);
          }
          break;
        case 3:
          Game.showTrashTalk(Talker2ID, true);
          break;
        default:
        }
      }
      else if(KCanvas.m_actionCode == -6)
      {
        // Back returns to the dorm list (47) when the menu was opened from it, and to the area (5)
        // otherwise.
        if(prevStudentDormSelection != -1)
        {
          Game.SetState((byte) 47);
          prevStudentDormSelection = -1;
        }
        else
        {
          Game.SetState((byte) 5);
        }
        prevStudentMenuChoice = -1;
        menuStudentIdx = -1;
      }
      break;
    }
    case 16:
      // While the trust and mood meter is animating it takes all input for this frame.
      if(SimUI.m_instance.MoveDialogTrustMoodMeter())
      {
        break;
      }

      if(KCanvas.m_actionCode == Canvas.LEFT)
      {
        RedrawStates = fullDrawMask;
        CurrentSubItem--;
      }
      if(KCanvas.m_actionCode == Canvas.RIGHT)
      {
        RedrawStates = fullDrawMask;
        CurrentSubItem++;
      }
      // The answer index wraps inside NGValues in both directions.
      if(CurrentSubItem < 0)
      {
        CurrentSubItem = (byte)(NGValues.length - 1);
      }
      if(CurrentSubItem > NGValues.length - 1)
      {
        CurrentSubItem = 0;
      }
      if(KCanvas.m_actionCode == Canvas.FIRE)
      {
        if(CurrentSubItem == NGAnswer)
        {
          // The scene variable records whether the answer was right (1) or wrong (0) for later
          // dialog.
          MMSceneState.mm_variable[17] = (byte)1;
          if(KSound.s_enabled) Game.SoundPlay(0, false);
          Game.SetState((byte) 17);
        }
        else
        {
          MMSceneState.mm_variable[17] = (byte)0;
          if(KSound.s_enabled) Game.SoundPlay(2, false);
          Game.SetState((byte) 18);
        }
        break;
      }
      Game.setIndicatorCenter((byte) 6);
      break;
    case 17:
    case 18:
      NGBlinkTimer -= KUtils.s_elapsedTime;
      if(NGBlinkTimer <= 0)
      {
        NGCheckmarkVisible = !NGCheckmarkVisible;
        NGBlinkTimer = 300;
        RedrawStates = fullDrawMask;
      }
      // The mood display appears after 8 frames. Later frames advance the arrow animation every 5
      // frames, cycling 0..2.
      if((!NGShowMood) && (NGFrameCpt++ == 8))
      {
        NGShowMood = true;
        NGFrameChangeCpt = 0; NGArrows = 0; NGFrameCpt = 0;
        RedrawStates |= 0x10;
      }
      if(NGShowMood && (NGFrameCpt++ == 2 * 2))
      {
        NGFrameCpt = 0;
        NGArrows++;
        if(NGArrows > 2)
        {
          NGArrows = 0;
        }
        RedrawStates |= 0x10;
      }
      // After 33 frames of mood display, the stat change is applied and the dialog moves on.
      // m_state is set directly so SetState's transition is skipped.
      if(NGShowMood && NGFrameChangeCpt++ == 16 * 2)
      {
        Goal.statChangeEvent(SimUI.m_instance.Talker2ID, 5);
        Game.m_scene.NextBox();
        Game.m_state = 42;
        Game.setIndicatorLeft((byte) 0);
        Game.setIndicatorCenter((byte) 2);
      }
      break;
    case 19:
      if(showStats)
      {
        if(KSound.s_enabled && playSound)
        {
          Game.SoundPlay(7, false);
          playSound = false;
        }
        actTriTimer -= KUtils.s_elapsedTime;
        if(actTriTimer <= 0)
        {
          actTriTimer = 200;
          // The stats triangle cycles through 6 animation states, changing every 200 ms.
          actTriState = (actTriState + 1) % 6;
        }
        Game.setIndicatorCenter((byte) 2);
      }
      RedrawStates = (fullDrawMask = 31);
      break;
    case 20:
    {
      FrameCpt++;
      // The student icon blinks, toggling every 11 frames.
      if(FrameCpt - IconFrameCpt > 10L)
      {
        IconFrameCpt = FrameCpt;
        ShowStudent = !ShowStudent;
        RedrawStates |= 8;
      }
      if(KCanvas.m_actionCode == Canvas.FIRE)
      {
        RedrawStates |= 8;
        // If another student holds the slot, state 34 asks whether to kick them. If the follower
        // already has something scheduled there, state 35 asks whether to replace it. Otherwise
        // the activity is assigned directly.
        if(ActivitySchedule[CurrentSubItem] != -1 && ActivitySchedule[CurrentSubItem] != Game.Follower)
        {
          CurrentScheduleSlot = CurrentSubItem;
          Game.SetState((byte) 34);
        }
        else if(Game.Student_Schedule[Game.Follower][CurrentSubItem] != -1)
        {
          CurrentScheduleSlot = CurrentSubItem;
          Game.SetState((byte) 35);
        }
        else
        {
          // The activity code is location * 3 + item, e.g. location 2 item 1 gives 7.
          Game.Student_Schedule[Game.Follower][CurrentSubItem]= (byte)(Game.currentLocation * 3 + CurrentItem);
          Goal.scheduleChangeEvent(Game.Follower);
          Game.SetState((byte) 39);
        }
      }
      // slots form two rows of three
      if(KCanvas.m_actionCode == Canvas.LEFT)
      {
        RedrawStates |= 8;
        CurrentSubItem--;
        // Left and right wrap within a row: slots 0-2 form the top row and 3-5 the bottom row,
        // e.g. 3 - 1 lands on 2, so it is moved to 5.
        if(CurrentSubItem < 0)
        {
          CurrentSubItem = 2;
        }
        else if(CurrentSubItem == 2)
        {
          CurrentSubItem = 5;
        }
      }
      else if(KCanvas.m_actionCode == Canvas.RIGHT)
      {
        RedrawStates |= 8;
        CurrentSubItem++;
        if(CurrentSubItem == 3)
        {
          CurrentSubItem = 0;
        }
        else if(CurrentSubItem == 6)
        {
          CurrentSubItem = 3;
        }
      }
      else if(KCanvas.m_actionCode == Canvas.UP)
      {
        RedrawStates |= 8;
        // Up and down both swap rows, so row 0 and row 1 mirror each other.
        CurrentSubItem = CurrentSubItem < 3 ? (byte) (CurrentSubItem + 3) : (byte) (CurrentSubItem - 3);
      }
      else if(KCanvas.m_actionCode == Canvas.DOWN)
      {
        RedrawStates |= 8;
        CurrentSubItem = CurrentSubItem < 3 ? (byte) (CurrentSubItem + 3) : (byte) (CurrentSubItem - 3);
      }
      if(KCanvas.m_actionCode == -6)
      {
        RedrawStates |= 8;
        Game.SetState((byte) 5);
      }
    }
    break;
    case 21:
      if(KCanvas.m_actionCode == -6)
      {
        Game.SetState((byte) 47);
        // Returning to the dorm list reselects the student being viewed, with one neighbour shown
        // on each side that wraps at the ends. If the student is not found, the previous values
        // are kept.
        for(int i = 0; i < studentsInDorm.length; ++i)
        {
          if(studentsInDorm[i] == Talker2ID)
          {
            CurrentSubItem = (byte)i;
            FirstStudentShown = (byte)(i - 1);
            LastStudentShown = (byte)(i + 1);
            break;
          }
        }
        if(FirstStudentShown < 0)
        {
            FirstStudentShown = (byte)(studentsInDorm.length - 1);
        }
        if(LastStudentShown >= studentsInDorm.length)
        {
            LastStudentShown = 0;
        }

        StudentNameStr = Game.getWords(Game.Student_Names[studentsInDorm[CurrentSubItem]]).toCharArray();
        StudentNameStrWidth = (short)TextWidth(StudentNameStr, 0, StudentNameStr.length);
      }
      break;
    case 22:
      // Only left and right page through students here; any other input is checked only for back.
      if(KCanvas.m_actionCode != Canvas.UP && KCanvas.m_actionCode != Canvas.DOWN)
      {
        if(KCanvas.m_actionCode == -6)
        {
          Game.SetState((byte) 47);
          for(int i = 0; i < studentsInDorm.length; ++i)
          {
            if(studentsInDorm[i] == Talker2ID)
            {
              CurrentSubItem = (byte)i;
              FirstStudentShown = (byte)(i - 1);
              LastStudentShown = (byte)(i + 1);
              break;
            }
          }
          if(FirstStudentShown < 0)
          {
              FirstStudentShown = (byte)(studentsInDorm.length - 1);
          }
          if(LastStudentShown >= studentsInDorm.length)
          {
              LastStudentShown = 0;
          }

          StudentNameStr = Game.getWords(Game.Student_Names[studentsInDorm[CurrentSubItem]]).toCharArray();
          StudentNameStrWidth = (short)TextWidth(StudentNameStr, 0, StudentNameStr.length);
        }
        break;
      }
      if(KCanvas.m_actionCode == Canvas.UP)
      {
        studentToDisplay--;
        CurrentSubItem--;
      }
      else if(KCanvas.m_actionCode == Canvas.DOWN)
      {
        studentToDisplay++;
        CurrentSubItem++;
      }
      // Wraps within the FirstStudentShown..LastStudentShown window. This assumes first is not
      // above last, which the wrapped values do not guarantee.
      if(studentToDisplay < FirstStudentShown)
      {
          studentToDisplay = LastStudentShown;
          CurrentSubItem = LastStudentShown;
      }
      if(studentToDisplay > LastStudentShown)
      {
          studentToDisplay = FirstStudentShown;
          CurrentSubItem = FirstStudentShown;
      }
      RedrawStates |= 0x1f;
      break;
    case 23:
      if(KCanvas.m_actionCode == -6)
      {
        Game.SetState((byte) 47);
        for(int i = 0; i < studentsInDorm.length; i++)
        {
          if(studentsInDorm[i] == Talker2ID)
          {
            CurrentSubItem = (byte)i;
            FirstStudentShown = (byte)(i - 1);
            LastStudentShown = (byte)(i + 1);
            break;
          }
        }

        if(FirstStudentShown < 0)
        {
            FirstStudentShown = (byte)(studentsInDorm.length - 1);
        }
        if(LastStudentShown >= studentsInDorm.length)
        {
            LastStudentShown = 0;
        }

        StudentNameStr = Game.getWords(Game.Student_Names[studentsInDorm[CurrentSubItem]]).toCharArray();
        StudentNameStrWidth = (short)TextWidth(StudentNameStr, 0, StudentNameStr.length);
        break;
      }
      if(KCanvas.m_actionCode != Canvas.LEFT && KCanvas.m_actionCode != Canvas.RIGHT)
      {
        break;
      }
      if(KCanvas.m_actionCode == Canvas.LEFT)
      {
        CurrentSubItem--;
      }
      else if(KCanvas.m_actionCode == Canvas.RIGHT)
      {
        CurrentSubItem++;
      }
      // The view has three sub-pages, 0..2, and they wrap.
      if(CurrentSubItem < 0)
      {
          CurrentSubItem = 2;
      }
      if(CurrentSubItem > 2)
      {
          CurrentSubItem = 0;
      }
      RedrawStates |= 0x1f;
      break;
    case 25:
      RedrawStates = fullDrawMask;
      break;
    case 26:
      movePDA();
      break;
    case 30:
        if(KCanvas.m_actionCode == Canvas.FIRE)
        {
            if(msgNextState == -1)
            {
                SimUI.m_instance.RedrawStates = fullDrawMask;
                // -1 means return to the state that opened the message, so no transition is run.
                Game.m_state = Game.m_previous_state;
            }
            else
            {
                Game.SetState(msgNextState);
            }
            RedrawStates = fullDrawMask;
            msgText = null;
            ItemActivated = false;
            System.gc();
        }
        break;
    case 31:
      break;
    case 33:
    {
        int choice;
        if((choice = MoveQuestionMenu(menuActivityReturnIdx)) != -1)
        {
            Game.SetState(choice == 0 ? (byte) 20 : (byte) 5);
            MenuShowActivityIcon[menuActivityReturnIdx] = false;
        }
        break;
    }
    case 34:
    {
        switch(MoveQuestionMenu(menuKickConfirmIdx))
        {
        case 0:
            // Kicking removes the current occupant from the slot. If that slot is happening now,
            // the student's state is reset as well; then the follower takes the slot.
            Game.Student_Schedule[ActivitySchedule[CurrentScheduleSlot]][CurrentScheduleSlot] = -1;
            if(CurrentScheduleSlot == Game.currentTimeSlot)
            {
                Game.Student_State[ActivitySchedule[CurrentScheduleSlot]] = 0;
            }
            Game.Student_Schedule[Game.Follower][CurrentScheduleSlot] = (byte)(Game.currentLocation * 3 + CurrentItem);
            Goal.scheduleChangeEvent(Game.Follower);
            Game.SetState((byte) 39);

            break;
        case 1:
            RemoveStudentFromActivity(CurrentItem);
            Game.SetState(Game.m_previous_state);
            break;
        default:
        }
        RedrawStates |= fullDrawMask;
    }
    break;
    case 35:
    {
        switch(MoveQuestionMenu(menuChangeConfirmIdx))
        {
        case 0:
            Game.Student_Schedule[Game.Follower][CurrentScheduleSlot] = (byte)(Game.currentLocation * 3 + CurrentItem);
            Goal.scheduleChangeEvent(Game.Follower);
            Game.SetState((byte) 39);

            break;
        case 1:
            RemoveStudentFromActivity(CurrentItem);
            Game.SetState(Game.m_previous_state);
            break;
        default:
        }
        RedrawStates |= fullDrawMask;
    }
    break;
    case 37:
      if(trophyAmp > 0)
      {
        // The trophy wobble decays by 2 amplitude per frame. The particles are created once, when
        // the amplitude reaches 6 or less.
        trophyDegree += 30;
        trophyAmp -= 2;
        if(trophyAmp < 0)
        {
          trophyAmp = 0;
        }
        if(trophyAmp - 6 <= 0 && particles == null)
        {
          // each particle takes 5 ints: x, y (8.8 fixed point), x speed, y speed, y acceleration
          particles = new int[1000];
          for(int i = 0; i < 1000; i += 5)
          {
            int offsetX = KMath.getRandom(-20, 20);
            // Both bounds are -50, so every particle aims straight up by 50 pixels with a
            // horizontal spread of up to 20.
            int offsetY = KMath.getRandom(-50, -50);
            // direction packed as two 16-bit halves
            int direction = KMath.getVectorComponentPercentage(starStartX, starStartY, starStartX + offsetX, starStartY + offsetY);
            int dirX = direction >> 16;
            // Shifting left then arithmetic-right by 16 sign-extends the low half.
            int dirY = direction << 16 >> 16;
            int speed = KMath.getRandom(800, 2000);
            particles[i + 0] = starStartX << 8;
            particles[i + 1] = starStartY << 8;
            // Speed is scaled by the direction and then shifted down by 8, so the velocity is in
            // the same 8.8 units as the position.
            particles[i + 2] = dirX * speed >> 8;
            particles[i + 3] = dirY * speed >> 8;
            particles[i + 4] = KMath.getRandom(80, 100);
          }
        }
      }
      else
      {
        if(playSound && KSound.s_enabled)
        {
          Game.SoundPlay(0, false);
          playSound = false;
        }
        // Gravity is added to y speed before the position moves. Particles off the left, right or
        // bottom edge get x = -1, which marks them finished; the top edge is not checked.
        for(int i = 0; i < 1000; i += 5)
        {
          particles[i + 3] += particles[i + 4];
          particles[i + 0] += particles[i + 2];
          particles[i + 1] += particles[i + 3];
          // mark particles that left the screen
          if(particles[i + 1] >> 8 >= KCanvas.m_height
              || particles[i + 0] >> 8 >= KCanvas.m_width || particles[i + 0] >> 8 <= 0)
          {
            particles[i + 0] = -1;
          }
        }
      }
      RedrawStates = fullDrawMask;
      break;
    case 38:
      // The arrow flips every 7 frames; the frame counters are reset so they stay small.
      if(FrameCpt++ > 5L)
      {
        FrameCpt = 0L;
        IconFrameCpt = 0L;
        ArrowOffset = ArrowOffset == 0 ? (byte) 1 : (byte) 0;
      }
      if(KCanvas.m_actionCode == Canvas.LEFT)
      {
        CurrentStatPage--;
        RedrawStates = fullDrawMask;
      }
      else if(KCanvas.m_actionCode == Canvas.RIGHT)
      {
        CurrentStatPage++;
        RedrawStates = fullDrawMask;
      }
      else if(KCanvas.m_actionCode == Canvas.FIRE)
      {
        PrepareTransition((byte) 29, (byte) 1);
        break;
      }
      if(CurrentStatPage < 0)
      {
        CurrentStatPage = (short)(NbStatPages - 1);
      }
      if(CurrentStatPage >= NbStatPages)
      {
        CurrentStatPage = 0;
      }
      break;
    case 39:
      FrameCpt++;
      // After 35 frames the slot is committed and the state returns to the area. Until frame 25 it
      // blinks every 5 frames, and after that it is forced visible.
      if(FrameCpt - ScheduleChangedCpt > 35L)
      {
        RemoveStudentFromActivity(CurrentItem);
        ShowChangedSlot = true;
        Game.SetState((byte) 5);
      }
      // blink the changed slot, then leave it shown
      if(FrameCpt - ScheduleChangedCpt < 25L && (FrameCpt - ScheduleChangedCpt) % 5L == 0L)
      {
        ShowChangedSlot = !ShowChangedSlot;
        RedrawStates |= 8;
      }
      else if(FrameCpt - ScheduleChangedCpt > 25L && !ShowChangedSlot)
      {
        ShowChangedSlot = true;
        RedrawStates |= 8;
      }
      break;
    case 41:
        Game.EnterDialog();
        break;
    case 42:
      if(FrameCpt++ > 5L)
      {
        FrameCpt = 0L;
        IconFrameCpt = 0L;
        SayByeFrameCpt = 0L;
        PDAAlertFrameCpt = 0L;
        ArrowOffset = ArrowOffset == 0 ? (byte) 1 : (byte) 0;
        RedrawStates = fullDrawMask;
      }
      break;
    case 43:
        Game.QuitDialog();
        break;
    case 46:
        moveCampusMap();
        break;
    case 47:
      Game.setIndicatorLeft((byte) 1);
      if(KCanvas.m_actionCode == -6)
      {
        prevStudentDormSelection = -1;
        Game.SetState((byte) 5);
      }
      else if(KCanvas.m_actionCode == Canvas.LEFT || KCanvas.m_actionCode == Canvas.RIGHT)
      {
        if(KCanvas.m_actionCode == Canvas.LEFT)
        {
            CurrentSubItem--;
          if(CurrentSubItem < 0)
          {
              CurrentSubItem = (byte)(studentsInDorm.length - 1);
          }
            FirstStudentShown--;
          if(FirstStudentShown < 0)
          {
              FirstStudentShown = (byte)(studentsInDorm.length - 1);
          }
            LastStudentShown--;
          if(LastStudentShown < 0)
          {
              LastStudentShown = (byte)(studentsInDorm.length - 1);
          }
        }
        else if(KCanvas.m_actionCode == Canvas.RIGHT)
        {
            CurrentSubItem++;
          if(CurrentSubItem >= studentsInDorm.length)
          {
              CurrentSubItem = 0;
          }
            FirstStudentShown++;
          if(FirstStudentShown >= studentsInDorm.length)
          {
              FirstStudentShown = 0;
          }
          LastStudentShown++;
          if(LastStudentShown >= studentsInDorm.length)
          {
              LastStudentShown = 0;
          }
        }
        StudentNameStr = Game.getWords(Game.Student_Names[studentsInDorm[CurrentSubItem]]).toCharArray();
        StudentNameStrWidth = (short)TextWidth(StudentNameStr, 0, StudentNameStr.length);

        // Only items of type 1 follow the selection with the activity cursor; the index is the
        // student id halved.
        if(AreaItems[Game.currentLocation][CurrentItem] == 1)
        {
          MoveToActivityIndex(studentsInDorm[CurrentSubItem] >> 1, true);
        }
      }
      else if(KCanvas.m_actionCode == Canvas.FIRE)
      {
        switch(AreaItems[Game.currentLocation][CurrentItem])
        {
        case 1:
          if(CurrentSubItem < studentsInDorm.length)
          {
            prevStudentDormSelection = CurrentSubItem;
            Talker2ID = studentsInDorm[CurrentSubItem];
            // A student with a pending beat and no topic used goes straight to dialog. All others
            // open the student menu (state 8).
            if(Game.beatIndex[Talker2ID] >= 0)
            {
              if(Game.topicsUsed[Talker2ID] == -1)
              {
                studentSelectInAreaInit = false;
                Game.talkingTo = Talker2ID;
                Game.showDialog((byte)4, (byte)42, (byte)5);
                prevStudentMenuChoice = 0;
                return;
              }
              else
              {
                Game.SetState((byte) 8);
              }
            }
            else
            {
              Game.SetState((byte) 8);
            }
          }
          break;
        case 2:
          if(CurrentSubItem < studentsInDorm.length)
          {
            Talker2ID = studentsInDorm[CurrentSubItem];
            Game.SetState((byte) 21);
          }
          break;
        case 3:
          if(CurrentSubItem < studentsInDorm.length)
          {
            Talker2ID = studentsInDorm[CurrentSubItem];
            Game.SetState((byte) 23);
          }
          break;
        case 4:
          if(CurrentSubItem < studentsInDorm.length)
          {
            Talker2ID = studentsInDorm[CurrentSubItem];
            Game.SetState((byte) 22);
          }
          break;
        default:
          break;
        }
        // The confirm sound plays even for item types that do nothing.
        if(KSound.s_enabled) Game.SoundPlay(5, false);
      }
      if(AreaItems[Game.currentLocation][CurrentItem] == 1)
      {
        m_selection_arrow_degree = (short)((m_selection_arrow_degree + 20) % 360);
        MoveFancyArea();
      }
      break;
    case 52:
      if(trustMoodDisplayMode > 0)
      {
        moveTrustMood();
      }
      RedrawStates = fullDrawMask;
      break;
    case 53:
      if(!showStats)
      {
        if(!animationEnded)
        {
          updateStatsResults();
        }
      }
      else if(!animationEnded)
      {
        // The global score counts up by 1 per frame until it reaches the real average, then the
        // animation ends.
        if(m_avgGlobalScore < Game.m_globalAvgDateScore)
        {
          m_avgGlobalScore++;
        }
        else
        {
          animationEnded = true;
        }
      }
      if(blinkIteration > 0)
      {
        // The indicator toggles every 400 ms, blinkIteration times, and then stays visible.
        if((blinkTimer -= KUtils.s_elapsedTime) <= 0)
        {
          showIndicator = !showIndicator;
          blinkTimer = 400;
          blinkIteration--;
        }
      }
      else
      {
        showIndicator = true;
      }
      SimUI.m_instance.fullDrawMask = 29;
      SimUI.m_instance.RedrawStates = 29;
      break;
    case 54:
      break;
    case 56:
      if(blinkIteration > 0)
      {
        if((blinkTimer -= KUtils.s_elapsedTime) <= 0)
        {
          showIndicator = !showIndicator;
          blinkTimer = 400;
          blinkIteration--;
        }
      }
      else
      {
        showIndicator = true;
      }
      fullDrawMask = 29;
      RedrawStates = 29;
      break;
    case 100:
      MoveStudentSelectInArea();
      break;
    default:
      break;
    }
  }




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
			// While a message opened from the menu is showing, only FIRE dismisses it. Other
			// input falls through and is cleared at the end.
			if (KCanvas.m_actionCode == Canvas.FIRE) {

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
                            // Sends RIGHT through the question menu once, then restores the
                            // caller's action code so the real input is not lost. safestChoice 1
                            // marks the second answer.
                            KCanvas.m_actionCode = Canvas.RIGHT;
                            MoveQuestionMenu(menuConfirmQuitIdx);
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
                            KCanvas.m_actionCode = Canvas.RIGHT;
                            MoveQuestionMenu(menuConfirmQuitIdx);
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

	/**
	 * UI class
	 * 
	 */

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

		// left key
		if(KCanvas.m_actionCode == Canvas.LEFT)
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
					if( storeNbUnlockedStudentsByGender > 1)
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
					PDAGoalScrollData = SimUI.MoveScrollableText(Goal.getGoal(CurrentPDASectionItem).getName(),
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
					PDAGoalScrollData = SimUI.MoveScrollableText(Goal.getGoal(CurrentPDASectionItem).getName(),
							PDAContentW -  8,
							PDAContentH -  8,
							(byte) 0,
							PDAGoalScrollData,
							PDAScrollAdditionalYSpace);
				}
				RedrawStates = fullDrawMask = 0x1f ;
			}
		}
		// right key
		else if(KCanvas.m_actionCode == Canvas.RIGHT)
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
					if( storeNbUnlockedStudentsByGender > 1 ){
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
					PDAGoalScrollData = SimUI.MoveScrollableText(Goal.getGoal(CurrentPDASectionItem).getName(),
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
					PDAGoalScrollData = SimUI.MoveScrollableText(Goal.getGoal(CurrentPDASectionItem).getName(),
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
			else if ( KCanvas.m_actionCode == Canvas.DOWN && PDAInSection )
			{
				// Direction codes 1 and 2 scroll the goal text in opposite directions; the
				// returned value becomes the new scroll position.
				PDAGoalScrollData = SimUI.MoveScrollableText(Goal.getGoal(CurrentPDASectionItem).getName(), PDAContentW -  8, PDAContentH -  8,(byte) 1,PDAGoalScrollData,PDAScrollAdditionalYSpace);
				RedrawStates = fullDrawMask = 0x1f ;
			}
			else if ( KCanvas.m_actionCode == Canvas.UP && PDAInSection)
			{
				PDAGoalScrollData = SimUI.MoveScrollableText(Goal.getGoal(CurrentPDASectionItem).getName(), PDAContentW -  8, PDAContentH -  8,(byte) 2,PDAGoalScrollData,PDAScrollAdditionalYSpace);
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
				byte offset = (Game.Student_IsMale(Talker1ID) ? 0:storeNbUnlockedFemale );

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
			if (KCanvas.m_actionCode == Canvas.UP || KCanvas.m_actionCode == Canvas.DOWN)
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
			if (Game.storeUnlocked && KCanvas.m_actionCode == Canvas.DOWN)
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
			if (Game.storeUnlocked && KCanvas.m_actionCode == Canvas.UP)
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
			else if (showEquip==true && (KCanvas.m_actionCode == Canvas.UP || KCanvas.m_actionCode == Canvas.DOWN) )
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
			if(isPDAStudentSelected && (KCanvas.m_actionCode == Canvas.UP || KCanvas.m_actionCode == Canvas.DOWN) )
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
			else if( (!showStoreItemInfos) && (KCanvas.m_actionCode == Canvas.UP || KCanvas.m_actionCode == Canvas.DOWN)  )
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
			else if( (showSuccessMessage==false) && (KCanvas.m_actionCode == Canvas.LEFT || KCanvas.m_actionCode == Canvas.RIGHT) )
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

    private void OnStudentSelect()
    {
        switch (StudentSelectNextState)
        {
            // State 13 opens a dialog about the student picked from the dorm list, using
            // CurrentSubItem as the index.
            case 13:
                Game.talkingAbout = studentsInDorm[CurrentSubItem];
                Game.showDialog((byte) 1, (byte) 42, (byte) 5);
                if (KSound.s_enabled)
                {
                    Game.SoundPlay(5, false);
                }
                RedrawStates = 29;
                Game.setIndicatorCenter((byte) 6);
                break;
            default:
                break;
        }
    }

    /**
     * Records the state to use after selection, because state 100 reads it through
     * OnStudentSelect.
     */
    private void SelectStudentInArea(byte nextState)
    {
        StudentSelectNextState = nextState;
        Game.SetState((byte) 100);
    }

    public final void timeSlotChanged()
    {
        IconFrameCpt = FrameCpt;

        // Rebuilds the activity slots only in states 5, 17, 18 and 19. In other states the slots
        // and the redraw mask are left unchanged.
        if (Game.m_state == 5 || Game.m_state == 19 || Game.m_state == 17 || Game.m_state == 18)
        {
            for (int i = 0; i < 3; i++)
            {
                ActivityStudentId[i] = -1;
            }

            if (Game.currentLocation != 4)
            {
                // each schedule entry encodes location * 3 + activity slot
                for (int i = 0; i < 8; i++)
                {
                    // A student fills an activity slot when the current schedule entry is set,
                    // points at this location and the student is not in state 2. Location 4 never
                    // gets activity slots.
                    if (Game.Student_Schedule[i][Game.currentTimeSlot] != -1
                            && Game.Student_Schedule[i][Game.currentTimeSlot] / 3 == Game.currentLocation
                            && Game.Student_State[i] != 2)
                    {
                        // The slot index comes from entry % 3, so at most three students appear. A
                        // later student with the same slot replaces an earlier one.
                        ActivityStudentId[Game.Student_Schedule[i][Game.currentTimeSlot] % 3] = (byte) i;
                        StudentsPerformingActivity = true;
                    }
                }
            }
            RedrawStates = fullDrawMask;
        }
    }

    /**
     * Resets all transition positions so every transition starts from zero with fading on.
     */
    public final void PrepareTransition(byte nextState, byte transitionType)
    {
        NextState = nextState;
        currentTransitionPos1 = 0;
        currentTransitionPos2 = 0;
        currentTransitionPos3 = 0;
        Fading = 1;
        TransitionType = transitionType;
    }

/*------------------------------------------------------------------------------------------------
    Draw section.
------------------------------------------------------------------------------------------------*/

    // direction: 0 = tip to the right, 1 = tip to the left, 4 = tip on top, 5 = tip at the bottom
    private static void drawTriangle(Graphics g, int x, int y, int w, int h, int fillColor, int borderColor, byte direction)
    {
        g.setColor(fillColor);

        if (direction == 0)
        {
            for (int ly = y - (h >> 1); ly <= y + (h >> 1); ly++)
            {
                g.drawLine(x, ly, x + w, y);
            }
            g.setColor(borderColor);
            g.drawLine(x, y - (h >> 1), x, y + (h >> 1));
            g.drawLine(x, y - (h >> 1), x + w, y);
            g.drawLine(x, y + (h >> 1), x + w, y);
        }
        else if (direction == 1)
        {
            for (int ly = y - (h >> 1); ly <= y + (h >> 1); ly++)
            {
                g.drawLine(x, ly, x - w, y);
            }
            g.setColor(borderColor);
            g.drawLine(x, y - (h >> 1), x, y + (h >> 1));
            g.drawLine(x, y - (h >> 1), x - w, y);
            g.drawLine(x, y + (h >> 1), x - w, y);
        }
        else if (direction == 4)
        {
            for (int lx = x - (w >> 1); lx <= x + (w >> 1); lx++)
            {
                g.drawLine(x, y, lx, y + h);
            }
            g.setColor(borderColor);
            g.drawLine(x, y, x - (w >> 1), y + h);
            g.drawLine(x, y, x + (w >> 1), y + h);
            g.drawLine(x - (w >> 1), y + h, x + (w >> 1), y + h);
        }
        else if (direction == 5)
        {
            for (int lx = x - (w >> 1); lx <= x + (w >> 1); lx++)
            {
                g.drawLine(x, y, lx, y - h);
            }
            g.setColor(borderColor);
            g.drawLine(x, y, x - (w >> 1), y - h);
            g.drawLine(x, y, x + (w >> 1), y - h);
            g.drawLine(x - (w >> 1), y - h, x + (w >> 1), y - h);
        }
    }

    /**
     * Draws a wedge over the first third of w, then a solid body with a one-pixel rounded right
     * edge.
     */
    private static void drawFlame(Graphics g, int x, int y, int w, int h, int color)
    {
        g.setColor(color);

        int tipW = w / 3;
        int halfH = h >> 1;

        for (int ly = y - halfH; ly <= y + halfH; ly++)
        {
            g.drawLine(x, y, x + tipW, ly);
        }
        g.fillRect(x + tipW, y - halfH, w - tipW - 1, h);
        g.drawLine(x + w - 1, y - halfH + 1, x + w - 1, y + halfH - 1);
    }

    // scrollState holds the scroll position in the high 16 bits; the low bits of the result
    // flag whether the text can scroll up (2) or down (4)
    public static final int MoveScrollableText(char[] text, int w, int visibleH, byte direction, int scrollState, int extraH)
    {
        int textH = getTextSize(text, w, 0, 0) + extraH;
        // minPos is the most negative offset. For example, textH 100 and visibleH 60 give minPos
        // -40, so pos stays within -40..0. Text that fits gives minPos 0 and never scrolls.
        int minPos = textH > visibleH ? -(textH - visibleH) : 0;
        int pos = scrollState >> 16;
        int arrows = 0;

        switch (direction)
        {
            case 1:
                pos -= 2;
                if (pos < minPos)
                {
                    // Clamps at the bottom of the text so the last line stays at the lower edge of
                    // the view.
                    pos = (short) minPos;
                }
                break;
            case 2:
                if (minPos < 0)
                {
                    pos += 2;
                    if (pos > 0)
                    {
                        pos = 0;
                    }
                }
                break;
            default:
                break;
        }

        if (pos < 0)
        {
            arrows = 2;
        }
        if (pos > minPos)
        {
            arrows |= 4;
        }
        // The position is shifted back into the high half so the caller can pass the result
        // straight in as the next scrollState.
        return pos << 16 | arrows;
    }

    /**
     * The clip is widened 2 pixels above y so glyphs that rise above the line are not cut off. The
     * caller's clip is restored afterwards.
     */
    private static void DrawScrollableText(char[] text, int x, int y, int w, int h, int scrollState, byte textAlign)
    {
        Graphics g = KGraphics.getGraphics();

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.setClip(x, y - 2, w, h + 2);
        drawTextWrap(text, w, x, y + (scrollState >> 16), 0, 0, textAlign);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Uses 8.8 fixed point (<< 8 ... >> 8). For example, visibleH 60, textH 120 and trackH 84 give
     * thumbH (15360 / 120) * 80 >> 8 = 40. Requires textH > visibleH, otherwise the division by
     * textH - visibleH fails.
     */
    private static int FindSliderY(int textH, int visibleH, int trackH, int scrollPos)
    {
        int thumbH = (visibleH << 8) / textH * (trackH - 4) >> 8;
        int freeH = thumbH - 20;

        // The result is 2 pixels of top margin, plus the share of freeH for how far the text has
        // scrolled, plus the scroll fraction mapped onto the track.
        return 2 + (freeH * ((-scrollPos << 8) / (textH - visibleH)) >> 8)
                + ((-scrollPos << 8) / textH * (trackH - 4) >> 8);
    }

    /**
     * The slider is a fixed 21-pixel-tall bar drawn to the left of x.
     */
    private static void DrawSlider(int x, int y, int borderColor, int fillColor)
    {
        Graphics g = KGraphics.getGraphics();

        g.setColor(borderColor);
        g.drawLine(x - 4, y, x - 4, y + 20);
        g.drawLine(x - 2, y, x - 2, y);
        g.drawLine(x - 2, y + 20, x - 2, y + 20);
        g.setColor(fillColor);
        g.drawLine(x - 3, y + 1, x - 3, y + 20 - 1);
        g.drawLine(x - 2, y + 1, x - 2, y + 20 - 1);
    }

    /**
     * Loads the special-char sheet only once, while s_hearts_font is still null. Later calls leave
     * font_special_chars as it is.
     */
    public static void LoadFontAssets()
    {
        int index = 0;
        
        if(s_hearts_font == null)
        {
            s_hearts_font = KResource.load((short) 23560, 1);
            
            font_special_chars = new int[6];

            int cellX = 0;
            
            // each special char stores its resource handle followed by its clipping rect
            for(int i = 0; i < 3; i++)
            {
                font_special_chars[index++] = s_hearts_font.ro_hHandle;
                font_special_chars[index++] = getClippingRect((byte) cellX, (byte) 0, (byte) 10, (byte) 10);
                cellX += 10;
            }
        }
    }
    
    /**
     * Packs a rect into one int as x, y, w and h bytes from high to low. For example, (10, 0, 10,
     * 10) gives 0x0A000A0A. Readers take w from bits 8..15 and h from bits 0..7.
     */
    private static int getClippingRect(byte x, byte y, byte w, byte h)
    {
        return  (((byte) (x & 0xff)) << 24) | (((byte) (y & 0xff)) << 16) |
                (((byte) (w & 0xff)) <<  8) |  ((byte) (h & 0xff));
    }

    /**
     * Chars 1..n, where n is the number of loaded special chars, take their width from the
     * special-char rect. All other chars use the foreground font metrics. Before LoadFontAssets
     * has run there are no special chars.
     */
    private static int charWidth(char c)
    {
        KFont font = KGraphics.s_fontFG;
        boolean is_special_char = (font_special_chars != null) && (c > 0) && (c-1 < (font_special_chars.length >> 1));

        if(is_special_char) return ((font_special_chars[((c-1) << 1)+1] >> 8) & 0xff );    // cell width from the clipping rect
        
        // The m_metrics table, as used in this file, is split into 256-entry blocks: 0 is the
        // vertical offset, 256 the width, 512 the height, 768 the x source, and 1024 the top clip.
        int w = font.m_metrics[(c & 0xff) + 256];      // widths start at metrics index 256
        if( w == 0 ) return 0;
        // A bold glyph is drawn twice, one pixel apart, so it is one pixel wider.
        if(font.m_bold) w += 1;
        return w;
    }

    private static int charHeight(char c)
    {
        KFont font = KGraphics.s_fontFG;
        boolean is_special_char = (font_special_chars != null) && (c > 0) && (c-1 < (font_special_chars.length >> 1));

        if(is_special_char) return font_special_chars[((c-1) << 1)+1] & 0xff;               // character height
        return font.m_metrics[(c & 0xff) + 512];
    }
    
    /**
     * Adds a 1-pixel gap after every char, then drops the last one. When shadows are on, the
     * shadow's x offset is added. With len 0 the result is the shadow offset minus 1, or -1.
     */
    public static int TextWidth(char[] text, int offset, int len)
    {
        int w = 0;

        w = KGraphics.s_shadow ? KGraphics.s_shadowOffsetX : 0;

        while (len-- > 0)
        {
            w += charWidth(text[offset++]) + 1;
        }
        return w - 1;
    }

    private static int getTextMinOffset(char[] text, int offset, int len)
    {
        KFont font = KGraphics.s_fontFG;
        int offs = 0;
        
        // The offset of the first char seeds the minimum. An offset past the end of the text gives
        // 0.
        int minOffs = text.length > 0 && offset < text.length ? font.m_metrics[text[offset] & 0xFF] - 2 : 0;
        
        for (int i = offset; i < offset+len; ++i)
        {
            char c = text[i];

            if (c == '\n')
                continue;
            
            if ((offs = font.m_metrics[c & 0xFF] - 2) < minOffs)
                minOffs = offs;
        }
        return minOffs;
    }

    /**
     * With trimBtm false, the result is the full font height whatever the chars are. With true, it
     * is the lowest bottom edge (offset plus height) of the chars in the range. Spaces are
     * ignored, and an all-space range gives only the shadow offset.
     */
    public static final int TextHeight(char[] text, int offset, int len, boolean trimBtm)
    {
        int maxHeight = 0;
        
        KFont font = KGraphics.s_fontFG;
        
        if(!trimBtm)
        {
            return font.m_height + (KGraphics.s_shadow ? KGraphics.s_shadowOffsetY : 0);
        }
        
        for (int i = offset; i < offset+len; ++i)
        {
            char c = text[i];

            if (c == ' ')
                continue;

            int charHigh;
            int fontMetric;
            
            boolean is_special_char = font_special_chars != null && (c > 0) && (c-1 < (font_special_chars.length >> 1));
            
            // Special chars sit 2 pixels lower than normal glyphs because the -2 adjustment is not
            // applied to them.
            if(is_special_char)
            {
                charHigh = charHeight(c);
                fontMetric = font.m_metrics[c & 0xFF];
            }
            else
            {
                charHigh = charHeight( c);
                fontMetric = font.m_metrics[c & 0xFF] - 2;
            }
            
            if ((charHigh + fontMetric) > maxHeight)
            {
                maxHeight = charHigh + fontMetric;
            }
        }
        return maxHeight + (KGraphics.s_shadow ? KGraphics.s_shadowOffsetY : 0);
    }

    /**
     * Returns the pixel height used, or -1 when the block lies wholly left or right of the clip.
     * Lines are measured with a width of w minus wFirstLine until h is used up; after that the
     * full width w applies.
     */
    public static int drawTextWrap(char[] text, int w, int x, int y, int wFirstLine, int h, byte textAlign)
    {
        int usedHeight = 0;

        int offs = 0, nextOffs = 0, lineLen = 0, lineHeight = 0;
        
        int len = text.length;
        
        int alignX = 0;

        Graphics g = KGraphics.getGraphics();
        
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        // Returns early without drawing anything when the first line cannot touch the clip
        // horizontally.
        if(((x + wFirstLine < clipX) && (x + wFirstLine + w < clipX)) || ((x + wFirstLine) > (clipX + clipWidth)))
        {
            return -1;
        }
        
        while (offs < len)
        {
            alignX = 0;

            nextOffs = NextLine(text, offs, w - wFirstLine, true);
             
            if(nextOffs == -1) nextOffs = len;
            
            lineLen = nextOffs - offs;
            
            if (text[offs] == ' ') // skip the leading space of a wrapped line
            {
              offs++;
              lineLen--;
            }

            // Only the last line is trimmed to its real glyph bottom. Earlier lines use the full
            // font height so the spacing between lines stays even.
            lineHeight = TextHeight(text, offs, nextOffs != len ? lineLen : lineLen, nextOffs == len);
            
            switch(textAlign)
            {
                case 1:
                    alignX = (w - TextWidth(text, offs, nextOffs - offs) - wFirstLine);
                    break;
                case 2:
                    alignX = ((w - TextWidth(text, offs, nextOffs - offs) - wFirstLine) >> 1);
                    break;
                default:
                    break;
            }
            
            // A line is drawn when its top or bottom edge falls inside the vertical clip. Lines
            // wholly above or below the clip are skipped but still measured.
            if(!((y + usedHeight < clipY || y + usedHeight > (clipY + clipHeight)) &&  (y + usedHeight + lineHeight < clipY || y + usedHeight + lineHeight > (clipY + clipHeight))))
            {
                if (lineLen < 0)
                    lineLen = text.length - offs;

                // Trailing spaces, newlines and '$' markers are removed so they do not affect
                // drawing.
                while (lineLen > 0)
                {
                    char c = text[offs + lineLen - 1];

                    if (c != ' ' && c != '\n')
                    {
                        if (c == '$')
                            ;
                        else
                            break;
                    }
                    lineLen--;
                }
                drawText(text, offs, lineLen, x + wFirstLine + alignX, y + usedHeight, false);
            }
            
            // A '$' just before the break adds a 33-pixel vertical gap and skips the following
            // char.
            if (nextOffs < len && text[nextOffs - 1] == '$')
            {
                usedHeight += 33;
                nextOffs++;
            }

            usedHeight += lineHeight;

            h -= lineHeight;
            int minOffset = getTextMinOffset(text, offs, lineLen);
            // Short lines get 2 extra pixels of spacing. This rule must match getTextSize, or
            // scrolling limits will not agree with what is drawn.
            if (nextOffs != len && (lineHeight + minOffset) < 9)
            {
                usedHeight += 2;
                h -= 2;
            }

            if (h <= 0)
                wFirstLine = 0;

            offs = nextOffs;
            
            // Stops once the next line would start below the clip, since nothing further down can
            // be visible.
            if((y + usedHeight) > (clipY + clipHeight))
            {
                return usedHeight;
            }
        }
        return usedHeight;
    }

    private static int getNumLinesByText(char[] text, int w, int wFirstLine, int lineSpace, int h)
    {
        int nextOffs = NextLine(text, 0, w - wFirstLine - lineSpace, true);
        int nLines = 1;
        int lineHeight = TextHeight(text, 0, text.length, false);
        h -= lineHeight + 2;
        while (nextOffs >= 0)
        {
            nLines++;
            nextOffs = NextLine(text, nextOffs, w - wFirstLine - lineSpace, true);
            h -= lineHeight + 2;
            if (h <= 0)
                lineSpace = 0;
        }
        return nLines;
    }

    private static int getLargestLineByText(char[] text, int w, int lineSpace)
    {
        int nextOffs = 0, offs = 0, largestW = 0, lineW = 0;
        while (lineW != -1 && nextOffs != -1)
        {
            lineW = NextTextLineSize(text, offs, w - lineSpace, true);
            nextOffs = NextLine(text, offs, w - lineSpace, true);
            offs = nextOffs;
            if (lineW > largestW)
                largestW = lineW;
        }
        return largestW;
    }

    private static short getSizeByLineCount(int h, int nLines, int wFirstLine, int h_pi)
    {
        return (short) (wFirstLine + h_pi + (nLines - 1) * 2 + nLines * h);
    }

    /**
     * Measures the height with the same line and gap rules as drawTextWrap, but without clipping
     * and without the '$' gap.
     */
    public static final int getTextSize(char[] text, int w, int wFirstLine, int h)
    {
        int len = text.length;

        int totalHeight = 0;
        int offset = 0, nextOffs = 0, lineLen = 0;
        
        while (offset < len)
        {
            nextOffs = NextLine(text, offset, w - wFirstLine, true);
            
            if(nextOffs == -1) nextOffs = len;
            
            lineLen = nextOffs - offset;
            
            if(text[offset] == ' ') // skip the leading space of a wrapped line
            {
                offset++;
                lineLen--;
            }
           
            int lineHeight = TextHeight(text, offset, nextOffs != len ? lineLen : lineLen, nextOffs == len);
            totalHeight += lineHeight;

            boolean addGap = nextOffs != len && (lineHeight + getTextMinOffset(text, offset, lineLen)) < 9;
            if (addGap)
            {
                totalHeight += 2;
            }

            h -= addGap ? lineHeight + 2 : lineHeight;
            
            if (h <= 0)     
                wFirstLine = 0;

            offset = nextOffs;
        }
        return totalHeight;
    }

    /**
     * Returns the start of the next line, or -1 when the text ends. A break can only happen at a
     * space or '-' already passed. A single word wider than maxW stays on one line.
     */
    private static int NextLine(char[] lineText, int offset, int maxW, boolean recalc)
    {
        int w = 0;
        int tempOffset = -1;

        while (offset < lineText.length && lineText[offset] == ' ') // skip leading spaces
            offset++;
        
        while (offset < lineText.length)
        {
            char c = lineText[offset];
            // A newline ends the line, and the next line starts after it.
            if (c == '\n')
            {
                offset++;
                break;
            }

            w += charWidth(c);
            if ((offset+1) < lineText.length)
                w++;

            if (w > maxW && tempOffset >= 0)
            {
                offset = tempOffset;
                break;
            }
            offset++;

            if (offset < lineText.length && (lineText[offset] == ' ' || lineText[offset] == '-') && recalc)
                tempOffset = offset;
        }

        if (offset >= lineText.length)
            offset = -1;
        
        return offset;
    }

    /**
     * Uses the same walk as NextLine but returns the width of the line. When it wraps, this is the
     * width up to the last break point.
     */
    private static int NextTextLineSize(char[] lineText, int offset, int maxW, boolean recalc)
    {
        int tw = 0;
        int w = 0;
        int tempOffset = -1;
        int tempW = 0;

        while (offset < lineText.length && lineText[offset] == ' ')
            offset++;
        
        while (offset < lineText.length)
        {
            char c = lineText[offset];
            if (c == '\n')
                break;
           
            tw = charWidth(c);
            w += tw;
            
            if((offset+1) < lineText.length)
               w++;

            if (w > maxW && tempOffset >= 0)
            {
                w = tempW;
                break;
            }
            offset++;

            if (offset < lineText.length && (lineText[offset] == ' ' || lineText[offset] == '-') && recalc)
            {
                tempW = w;
                tempOffset = offset;
            }
        }

        return w;
    }

    /**
     * Chars 1..31 are drawn as special-char cells, and only with the small black font. For other
     * fonts they take up width but draw nothing. A '\n' moves to the next line, back to the
     * starting x.
     */
    private static void drawTextNoEffect(KFont fontInstance, char[] text, int offset, int length, int x, int y)
    {
        int rx = x;

        KFont smallBlackFont = (KFont) Game.s_fonts[Game.FONT_SMALL_BLACK].ro_ref;
        
        for(int i = offset; length > 0; length--)
        {
            char chr = text[i];
            
            if(chr == '\n')
            {
                x = rx;        
                y += fontInstance.m_height;
            }
            
            int index = chr & 0xff;
            
            int w = charWidth((char) index);
            if(w > 0)
            {
                int h = charHeight((char) index);
                if(h > 0)
                {
                    boolean is_special_char = (index > 0) && (index < 32);

                    if(is_special_char)
                    {
                        if((font_special_chars != null) && (fontInstance == smallBlackFont))
                        {
                            index--;

                            int clippingRect = font_special_chars[(index << 1) + 1];

                            int cellXcoord = ((clippingRect >> 24) & 0xff);
                            int cellYcoord = ((clippingRect >> 16) & 0xff);

                            KGraphics.drawRegion(KResource.getResObject(font_special_chars[index << 1]), cellXcoord, cellYcoord, w, h, 0, x, y);
                        }
                    }
                    else
                    {
                        int h0 = fontInstance.m_metrics[index] - 2;

                        byte xkerning = fontInstance.m_metrics[index + 768];

                        int hclippedTop = fontInstance.m_metrics[index + 1024] & 0xff;

                        Image image = fontInstance.m_images[index >> fontInstance.selectionShift];

                        KGraphics.drawRegion(image, xkerning, hclippedTop, w, h, 0, x, y + h0);

                        if (fontInstance.m_bold)
                        {
                            KGraphics.drawRegion(image, xkerning, hclippedTop, w, h, 0, x + 1, y + h0);
                        }
                    }
                }
                x += w + 1;
            }
            i++;
        }
    }

    /**
     * The shadow, drawn with the background font, goes first so the foreground text is drawn over
     * it. A length of 0 or less draws nothing.
     */
    public static void drawText(char[] text, int textOffset, int textLength, int x, int y, boolean leftAlign)
    {
        if(textLength <= 0 ) return;
        
        if (KGraphics.s_shadow)
        {
            drawTextNoEffect(KGraphics.s_fontBG, text, textOffset, textLength, x + KGraphics.s_shadowOffsetX, y + KGraphics.s_shadowOffsetY);
        }
        drawTextNoEffect(KGraphics.s_fontFG, text, textOffset, textLength, x, y);
    }

		public static String processText(char[] text, byte p){
			
			String str=new String(text);
			
			for (int i=0; i<text.length;i++){
				if (text[i]=='$'){
					String	pre=str.substring(0, i);
					switch (text[i+1]){
					case 'N':
					case 'x':
					case 'n':
					case 'X':
						str=pre.concat(Game.getWords(Game.Student_Names[p]));
						// Only the first '$' token is expanded: every handled code returns at
						// once, so later tokens stay as raw text. A '$' as the last char reads
						// past the array.
						str=str.concat(new String(text).substring(i+2));
						return str;
						
					case 'p':
					case 'P':
						str=pre.concat(Game.getWords(Game.STR_RANK_NAMES_IDX[p]));
						str=str.concat(new String(text).substring(i+2));
						return str;
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						int	rating;
						// "$10" is the only two-digit rating; i is bumped so the substring at i+2
						// skips both digits, e.g. "$10x" keeps "x".
						if (text[i+1]=='1' && i+2<text.length && text[i+2]=='0'){
							
							rating=10;
							i++;
						}else
							rating=text[i+1]-'0';
		          
		          // five star glyphs: full, half or empty
		          char[] star=new char[2];
		          star[1]=0x00;
		          // Ratings count half stars over five stars: 7 gives two full, one half, then two
		          // empty glyphs (7-2-2-2=1, then 1-1=0).
		          for (int s=0; s<5; s++)
		          {
		            if (rating >= 2)
		            {
		              star[0]=1;
		              rating -= 2;
		            }
		            else if (rating >= 1)
		            {
		              star[0]=2;
		              rating--;
		            }
		            else
		            {
		              star[0]=3;
		            }
		            // Each star adds its glyph code followed by a zero char, so every rating adds
		            // ten chars to the text.
		            pre=pre+star[0]+star[1];
		          }
		          
						str=pre.concat(new String(text).substring(i+2));
						return str;
					case 'A':
					case 'a':
						
						// Reads the row for the current location and the column for the current
						// item; both must be in range for AreaItemDescriptions.
						str=pre.concat(Game.getWords(SimUI.AreaItemDescriptions[Game.currentLocation][SimUI.m_instance.CurrentItem]));
						str=str.concat(new String(text).substring(i+2));
						return str;
					default:
						i++;
					}
				}
				
			}
			return str;	
		}

		
	// 0 and 1 are speech bubbles placed above the divot, 2 to 4 are boxed dialogs
	private void InitDialogBox300K(byte type) { 
		if (type == 0 || type == 1)
		{
			if (type == 1)
				DialogBoxColor = 0xCE76A2;
			else
				DialogBoxColor = 0xffffff;
			DialogTop = 1;
			
			// The bubble ends 12 pixels above the higher of the two divot points, so the divot
			// tail fits below it.
			DialogBoxHeight = (short) ((speechDivotY1 < speechDivotY2 ? speechDivotY1 : speechDivotY2) - 12);
			DialogBoxWidth = (short) (KCanvas.m_width - 12);
			// Centers horizontally; with width-12 this always leaves a 6 pixel margin per side.
			DialogLeft = (short) (KCanvas.m_width - DialogBoxWidth >> 1);
		}
		else if (type == 2 || type == 3 || type == 4)
		{
			// Talker 9 or the end of the game use the purple scheme and icon; only talker 10 uses
			// the pink one. Other talkers keep the previous colours and icon.
			if (Talker2ID == 9 || Game.TheEnd)
			{
				DialogBoxColor = 0xAA93E9;
				DialogBoxBorders = new int[]{ 0x6532CB, 0xAA93E9, 0x6532CB };
				
				PDADialogIcon = KResource.load((short) 23563, (byte) 1);
				
			}
			else if (Talker2ID == 10)
			{
				DialogBoxColor = 0xffccff;
				DialogBoxBorders = new int[]{ 0xff99ff, 0xffccff, 0xff99ff };
				
				PDADialogIcon = KResource.load((short) 16392, (byte) 1);
				
			}
			if (type == 3)
			{
				DialogBoxWidth = (short) (KCanvas.m_width - 2);
				// Leaves 30 pixels at the bottom plus a 2 pixel margin.
				DialogBoxHeight = (short) (KCanvas.m_height - 30 - 2);
				DialogTop = 1;
			}
			else if (type == 4)
			{
				DialogBoxWidth = (short) KCanvas.m_width;
				DialogBoxHeight = (short) ((KCanvas.m_height >> 1) - (KCanvas.m_height >> 4));
				// Centers the box in the band between the action bar and the bottom 30 pixel
				// strip.
				DialogTop = (short) (ACTION_BAR_HEIGHT + ((KCanvas.m_height - 30-ACTION_BAR_HEIGHT - DialogBoxHeight) >> 1));
			}
			else
			{
				DialogBoxWidth = (short) (KCanvas.m_width - 10);
				DialogBoxHeight = areaH;
				DialogTop = (short) ((KCanvas.m_height - DialogBoxHeight) >> 1);
			}
			DialogLeft = (short) ((KCanvas.m_width - DialogBoxWidth) >> 1);
		} 
		// Type 4 keeps its full width box and its text rectangle is left unchanged from the last
		// call.
		if (type != 4)
		{
			// Insets by a 2 pixel border on every side; the text area then insets a further 6
			// left, 6 right, 3 top and 3 bottom.
			DialogLeft += 2;
			DialogTop += 2;
			DialogBoxWidth -= 4;
			DialogBoxHeight -= 4;
			
				DialogTextLeft = (short) (DialogLeft  +2+6);
				DialogTextTop = (short) (DialogTop + 3 + 2);
				
				DialogTextWidth = (short) (DialogBoxWidth - (2+6) - 6);
				DialogTextHeight = (short) (DialogBoxHeight - 6 - 2);
		}
	}

	private static void drawBoxSelection(Graphics g, int x, int y, int w, int h,
			int borderColor, boolean drawComet) {
		int color=g.getColor();
		g.setColor(borderColor);
		// Two nested 1 pixel outlines form a 2 pixel frame outside the x,y,w,h area.
		g.drawRect(x-1, y-1, w+1, h+1);
		g.drawRect(x-2, y-2, w+3, h+3);
		
		if (drawComet)
			drawCometRectangle(g, x-1, y-1, w+2, h+2);

		// Restores the caller's colour so surrounding drawing is unaffected.
		g.setColor(color);
	}
	/**
	 * Fonction dessinant un rectangle avec la couleur évoluant continuellement selon sa position dans le rectangle.
	 * La traînée part de la position boxSelectionIdx et longe le contour dans le sens inverse des aiguilles d'une montre.
	 * x,y,w,h : position et taille du rectangle à dessiner.
	 */
	private static void drawCometRectangle(Graphics g, int x, int y, int w, int h) {

		
		int w2=(w<<1);
		int h2=(h<<1);
		// maxDist is twice the full perimeter, so the trail start walks the outline in two laps
		// per index cycle.
		int maxDist = w2+h2;

		// the comet covers 70% of the perimeter
		int boxCpt = (maxDist*70)/100;

		int col_R = (255);
		int col_G = (255);
		int col_B = (0);

		// Per-pixel integer steps from yellow (255,255,0) to the location's target colour; integer
		// division truncates, so the tail may stop short of the target.
		int col_R_stepPerPixel = ( ((BOX_SELECTION_COLOR_TO[Game.currentLocation]&0x00ff0000)>>16)-(255)) / boxCpt;		
		int col_G_stepPerPixel = (((BOX_SELECTION_COLOR_TO[Game.currentLocation]&0x0000ff00)>>8)-(255)) / boxCpt;		
		int col_B_stepPerPixel = ((BOX_SELECTION_COLOR_TO[Game.currentLocation]&0x000000ff) - (0)) / boxCpt;		

		int x2 = x + w - 1;
		int y2 = y + h - 1;

		int _boxSelectionIdx = boxSelectionIdx;


		int newPos = _boxSelectionIdx % maxDist;
		// Java's % keeps the sign of the dividend, so a negative index is wrapped into
		// 0..maxDist-1.
		if (newPos < 0)
			newPos += maxDist;

		// start position and direction of the dot depending on the
		// rectangle dimensions and the position step
		int dotX = 0, dotY = 0;
		int dirX = 0, dirY = 0;

		if (newPos < w) {
			dirX = -1;
			dotX = x + newPos;
			dotY = y ;
		} else if (newPos < w + h) {
			dirY = -1;
			dotX = x2;
			dotY = y + newPos - w;
		} else if (newPos < w+w + h) {
			dirX = 1;
			dotX = x2 - newPos + w + h; 
			dotY = y2;
		} else {
			dirY = 1;
			dotX = x;
			dotY = y2 - newPos + w+w + h;
		}

		// draw the comet pixel by pixel, fading towards the target color
		while (--boxCpt >=0) {
			
			// keep the dot on the rectangle outline
			if (dotY < y)
				dotY = y;
			else if (dotY > y2)
				dotY = y2;

			if (dotX < x)
				dotX = x;
			else if (dotX > x2)
				dotX = x2;

			// if the position has reached one of our corners, the direction
			// should be recomputed again.
			if (dotX == x) {
				if (dotY == y) {
					dirX = 0;
					dirY = 1;
				} else if (dotY == y2) {
					dirX = 1;
					dirY = 0;
				}
			} else if (dotX == x2) {
				if (dotY == y) {
					dirX = -1;
					dirY = 0;
				} else if (dotY == y2) {
					dirX = 0;
					dirY = -1;
				}
			}
			g.setColor(col_R<<16|col_G<<8|col_B);
			g.fillRect(dotX, dotY, 1, 1);
			dotX += dirX;
			dotY += dirY;

			col_R += col_R_stepPerPixel;
			col_G += col_G_stepPerPixel;
			col_B += col_B_stepPerPixel;
		}


	}
	private void BeginMenu(final int innerColor, final int bhaut, final int bmilieu,
			final int bbas, final byte _MENUIDX) {
		if(_MENUIDX == -1){
			// With no menu given, slots cycle through 0..2, skipping the protected slot or one
			// whose border array is too short.
			MenuIdx %= 3;
			if (MenuIdx == menuIdxProtected||MenuBorderColors[MenuIdx].length < 3)
				MenuIdx++;MenuIdx %= 3;
		}
		{
			MenuBorderColors[MenuIdx][2] = bhaut;
			MenuBorderColors[MenuIdx][1] = bmilieu;
			MenuBorderColors[MenuIdx][0] = bbas;
			MenuInnerColor[MenuIdx] = innerColor;
		}
		MenuArrowColor[MenuIdx] = 0x0;
		MenuArrowBorderColor[MenuIdx] = 0x0;
		 MenuX[MenuIdx] = 0;
		MenuY[MenuIdx] = 0;
		// 16 is the frame padding: FinalizeMenu subtracts it to get the content size, 8 per side.
		MenuWidth[MenuIdx] = 16;
		MenuHeight[MenuIdx] = 16;
		MenuTextHeight[MenuIdx] = 0;
		MenuCurrentChoice[MenuIdx] = 0;
		MenuHighlightWidth[MenuIdx] = 0;
		MenuHighlightHeight[MenuIdx] = 0;
		MenuAnchor[MenuIdx] = 3;
		MenuTextAnchor[MenuIdx] = 3;
		MenuTitle[MenuIdx] = null;
		MenuText[MenuIdx] = null;
		MenuChoices[MenuIdx] = null;
		MenuContentW[MenuIdx] = (short) (KCanvas.m_width - 16);
		MenuContentH[MenuIdx] = (short) (KCanvas.m_height - 16);
	}

	// returns the index of the finalized menu and moves on to the next one
	private byte FinalizeMenu() {
		if (MenuTitle[MenuIdx] != null) {
			int w;
			// Widens the menu so the title fits inside the 16 pixel padding.
			if ((w = TextWidth(MenuTitle[MenuIdx],0,
					MenuTitle[MenuIdx].length)) > MenuWidth[MenuIdx]- 16)
				MenuWidth[MenuIdx] += w - (MenuWidth[MenuIdx] -16);
		}
		if (MenuShowGoalRewards[MenuIdx]) 
		{
			// Room for two reward entries, each a value string plus 12 and 24 pixels, with a 24
			// pixel gap, minus 3.
			short rewardSize = (short) ((((RewardValueStrWidth + 12 + 24) << 1) + 24) - 3);
			if (MenuWidth[MenuIdx] < rewardSize + 16)
				MenuWidth[MenuIdx] = (short) (rewardSize + 16);
		}
		
		// A menu wider than the screen is cut to the screen width minus 2.
		if (MenuWidth[MenuIdx] > KCanvas.m_width)
			MenuWidth[MenuIdx] = (short) (KCanvas.m_width-2);
			
		// The menu must fit below the item descriptor strip.
		if (MenuHeight[MenuIdx] > KCanvas.m_height - (ItemDescriptorYPos + ItemDescriptorHeight))
			MenuHeight[MenuIdx] = (short) (KCanvas.m_height - (ItemDescriptorYPos + ItemDescriptorHeight));
		// The full height, title bar included, is kept for vertical placement before the title bar
		// is taken off.
		short h = MenuHeight[MenuIdx];

		if (MenuTitle[MenuIdx] != null)
			MenuHeight[MenuIdx] -= TITLE_BAR_HEIGHT;

		MenuX[MenuIdx] = GetHorizontalOffset(MenuWidth[MenuIdx], KCanvas.m_width, MenuAnchor[MenuIdx]);
		MenuY[MenuIdx] = (short) (ItemDescriptorYPos + ItemDescriptorHeight + GetVerticalOffset(h, (areaH - ItemDescriptorHeight)-1, MenuAnchor[MenuIdx]));

		if (MenuTitle[MenuIdx] != null)
			MenuY[MenuIdx] += TITLE_BAR_HEIGHT;
		MenuContentX[MenuIdx] = (short) (MenuX[MenuIdx] + 3 + 5 - ( 0));
		MenuContentY[MenuIdx] = (short) (MenuY[MenuIdx] + 3 + 5 - ( 0));
		MenuContentW[MenuIdx] = (short) ((MenuWidth[MenuIdx] - 16 + (  0)));
		MenuContentH[MenuIdx] = (short) (MenuHeight[MenuIdx] - 16 + (  0));

		if (MenuTitle[MenuIdx] != null) {
			MenuTitleX[MenuIdx] = MenuContentX[MenuIdx];
			MenuTitleY[MenuIdx] = (short) (MenuContentY[MenuIdx] - TITLE_BAR_HEIGHT - 5 + GetVerticalOffset(TextHeight(MenuTitle[MenuIdx],0,
					MenuTitle[MenuIdx].length,true), TITLE_BAR_HEIGHT,
					2));
		}
		MenuArrowXIncrement[MenuIdx] = 0;
		MenuFrameCpt[MenuIdx] = 0;
		// Returns the slot just built, then moves MenuIdx on; callers that passed an explicit slot
		// restore it.
		return MenuIdx++;

		
	}

	private static int GetMenuButtonWidth(char[] menuElemTitle) {
		return TextWidth(menuElemTitle,0,
					menuElemTitle.length)+ 2 + 4;
	}

	private static int GetMenuButtonHeight(char[] menuElemTitle) {
		return TextHeight(menuElemTitle,0,
					menuElemTitle.length,true) + 2 + 4;
	}

	private void MenuAddTitle(final char[] title) {
		MenuHeight[MenuIdx] += TITLE_BAR_HEIGHT;
		MenuTitle[MenuIdx] = title;
		
	}

	private void MenuAddText( char[] text) {
		
		MenuText[MenuIdx] = text;
		// Both width and height grow from the 16 pixel base set in BeginMenu.
		MenuWidth[MenuIdx] += getLargestLineByText(text, MenuContentW[MenuIdx],0);
		MenuHeight[MenuIdx] += getTextSize(text,MenuContentW[MenuIdx], 0,0);
		MenuScrollData[MenuIdx] = 0;
		MenuTextHeight[MenuIdx] = MenuHeight[MenuIdx]; 
	}

	private void MoveMenuTo(final int MenuIdx, final int x, final int y) {
		// Moves frame, content and title together so their offsets are kept.
		int y_increment = MenuY[MenuIdx] - y;
		int x_increment = MenuX[MenuIdx] - x;
		MenuX[MenuIdx] -= x_increment;
		MenuContentX[MenuIdx] -= x_increment;
		MenuTitleX[MenuIdx] -= x_increment;
		MenuY[MenuIdx] -= y_increment;
		MenuContentY[MenuIdx] -= y_increment;
		MenuTitleY[MenuIdx] -= y_increment;
	}

	private byte MakeMessageBox(final char[] strMsg, final char[] boxtitle, final int anchor, int textanchor, 
			final boolean drawRewardIconsIfNeeded, final int innerColor,
			final int bhaut, final int bmilieu, final int bbas, final byte MenuIdx) {
		// An explicit slot is used only for this call; the current index is restored after
		// FinalizeMenu.
		final byte originalMenuIdx = this.MenuIdx;
		if (MenuIdx != -1)
			this.MenuIdx = MenuIdx;
		BeginMenu(innerColor, bhaut, bmilieu, bbas, MenuIdx);
		MenuAnchor[this.MenuIdx] = anchor;
		MenuTextAnchor[this.MenuIdx] = textanchor;
		if (boxtitle != null)
			MenuAddTitle(boxtitle);

		
		if (strMsg != null)
			MenuAddText(strMsg);
		MenuShowGoalRewards[this.MenuIdx] = drawRewardIconsIfNeeded;
		if (drawRewardIconsIfNeeded) {
			// 28 pixels of height for the reward icon row.
			MenuHeight[this.MenuIdx] += 28;
		
			char[] text=": 999".toCharArray();
			SimUI.m_instance.RewardValueStrWidth = (byte) TextWidth(text,0,text.length);
			if (SimUI.m_instance.OlymposIcons == null)
				SimUI.m_instance.OlymposIcons = KResource.load((short) 16394, (byte) 1);
			
		}
		final byte result = FinalizeMenu();
		if (MenuIdx != -1)
			this.MenuIdx = originalMenuIdx;
		return result;
		
	}

	

	public final byte MakeQuestionBox(final char[] strMsg, final char[] boxtitle, final char[] questionText, boolean drawActivityIcon, byte activityIconType,final byte MenuIdx) {
	
		final byte originalMenuIdx = this.MenuIdx;
		Game.safestChoiceOn = false;
		if (MenuIdx != -1)
			this.MenuIdx = MenuIdx;
		int stringButtonsWidth;
		int stringButtonsHeight;
		BeginMenu(MENU_COLOR[4], 
				0x8864E5,
				0xB8A7E3,
				0x8864E5,
				MenuIdx);

		CurrentMenuItem = 0;
	
		
		
		MenuShowActivityIcon[this.MenuIdx]=drawActivityIcon;
		if (boxtitle!=null){
			// The box title is drawn as body text and strMsg as the title bar.
			MenuAddText(processText(boxtitle, Talker2ID).toCharArray());
		}
		if (questionText != null)
		{
			MenuQuestionText[this.MenuIdx] = questionText;
			MenuWidth[this.MenuIdx] += getLargestLineByText(questionText, MenuContentW[this.MenuIdx],0);
			MenuHeight[this.MenuIdx] += getTextSize(questionText,MenuContentW[this.MenuIdx], 0,0);
			MenuTextHeight[this.MenuIdx] = MenuHeight[this.MenuIdx];
		}
		else
		{
			MenuQuestionText[this.MenuIdx] = null;
		}
		if (strMsg!=null){
			MenuAddTitle(processText(strMsg, Talker2ID).toCharArray());
		}else
		
			MenuTitle[this.MenuIdx] = null;
				
		
		if (drawActivityIcon)
		{
			MenuIconType[this.MenuIdx] = activityIconType;
			if (activityIconType == 0)
				MenuIcon[this.MenuIdx] = KResource.load((short) 19461, (byte) 1);
			else
				MenuIcon[this.MenuIdx] = KResource.load((short) 3077, (byte) 1);
			// Adds the activity icon height plus 9 pixels of spacing.
			MenuHeight[this.MenuIdx] += 28+9;
		}

		MenuChoices[this.MenuIdx] = new char[][]{ Game.getWords(1245).toCharArray(), Game.getWords(1249).toCharArray()};

		
		stringButtonsWidth = GetMenuButtonWidth(MenuChoices[this.MenuIdx][0]);
															stringButtonsWidth += GetMenuButtonWidth(MenuChoices[this.MenuIdx][1]);
			// The two buttons sit side by side with a 2 pixel gap.
			stringButtonsWidth += 2;
		
		stringButtonsHeight = GetMenuButtonHeight(MenuChoices[this.MenuIdx][0]);
		if (stringButtonsWidth > MenuWidth[this.MenuIdx] - 16)
			MenuWidth[this.MenuIdx] += stringButtonsWidth - (MenuWidth[this.MenuIdx] - 16);
		MenuHeight[this.MenuIdx] += stringButtonsHeight+4 ;
		final byte result = FinalizeMenu();
		if (MenuIdx != -1)
			this.MenuIdx = originalMenuIdx;
		return result;
		
	}

	public final byte MakeEndOfDayMessage(final char[] str, final boolean drawRewardIconsIfNeeded) {
		String text;
		BeginMenu( 0xAA93E9, 0x6532CB, 0xAA93E9, 0x6532CB, (byte) -1);
		MenuShowGoalRewards[MenuIdx] = drawRewardIconsIfNeeded;
		MenuText[MenuIdx] = str;
		if (drawRewardIconsIfNeeded) {
			text = ": 999";
			SimUI.m_instance.RewardValueStrWidth = (byte) TextWidth(text.toCharArray(),0,text.length());
			
		}else
			this.BellIcon = KResource.load((short) 23561, (byte) 1);
		MenuIcon[MenuIdx] = KResource.load((short) 23563, (byte) 1);
		MenuTextHeight[MenuIdx] = (short) getTextSize(MenuText[MenuIdx], KCanvas.m_width - 6, 0,  0);
		// Fills the area height and full screen width; FinalizeMenu still limits the height to
		// below the item descriptor.
		MenuHeight[MenuIdx] = areaH;
		MenuWidth[MenuIdx] = (short) KCanvas.m_width;
		return FinalizeMenu();
	}

		
  
  private byte MakeMenu(char[] title, char[] text, char[][] choices, boolean draw_icon, byte prev_menu_idx) {
    int width;
    int middle_color, background_color;
    byte result;
    byte selected_choice = 0;  //First choice is default.

    // MakeMenu can build into a menu slot other than the current one; MenuIdx is switched for the
    // build and put back at the end, so callers still see their own selection afterwards.
    byte saved_idx = MenuIdx;
    if (prev_menu_idx != -1) {
      MenuIdx = prev_menu_idx;
    }

    middle_color  = 0xB9C2F3;
    background_color = 0x6633CC;
    BeginMenu(middle_color, background_color, middle_color, background_color, prev_menu_idx);
    // Line height is measured from the first choice only, so choices must hold at least one entry
    // and all lines are taken to share that height.
    int choice_height = TextHeight(choices[0], 0, choices[0].length, true);

    if (text != null) {
      text = processText(text, Talker2ID).toCharArray();
      MenuAddText(text);
    }

    if (title != null) {
      title = processText(title, Talker2ID).toCharArray();
      MenuAddTitle(title);
    }

    MenuChoices[MenuIdx] = choices;

    int nbLine = 0;
    for (int i = 0; i < choices.length; i++) {
      nbLine += getNumLinesByText(choices[i], MenuContentW[MenuIdx], 0, 0, 0);
      width = getLargestLineByText(choices[i], MenuContentW[MenuIdx], 1);
      // 16 pixels of the menu width are kept for the frame; the menu only grows when a wrapped
      // choice line is wider than what is left. For example, width 100 and a 90 pixel line grows
      // the menu by 6.
      if (width > (MenuWidth[MenuIdx]-16)) {
        MenuWidth[MenuIdx] += width-(MenuWidth[MenuIdx]-16);
      }
    }

    MenuWidth[MenuIdx] += 10; // space for the arrow preceding the menu

    // When an icon is shown its width is added to the menu; when not, any icon left in this slot
    // from an earlier menu is released so DrawMenu does not draw it.
    if (draw_icon == true) {
      MenuIcon[MenuIdx] = KResource.load((short) 3077, 1);
      MenuWidth[MenuIdx] += ((Image) MenuIcon[MenuIdx].ro_ref).getWidth();
    }
    else {
      if (MenuIcon[MenuIdx] != null) {
        MenuIcon[MenuIdx] = KResource.releaseRes(MenuIcon[MenuIdx].ro_hHandle);
      }
    }
    MenuHeight[MenuIdx] += getSizeByLineCount(choice_height, nbLine, 0, 0);

    if (draw_icon) {
      // 49 keeps the menu at least as tall as the icon area when the choices alone are shorter.
      if ((MenuHeight[MenuIdx]) < 49)
        MenuHeight[MenuIdx] = 49;
    }

    MenuCurrentChoice[MenuIdx] = selected_choice;

    MenuArrowColor[MenuIdx] = 0xff0000;
    MenuArrowBorderColor[MenuIdx] = 0xffffff;

    // The highlight is sized to the first choice and kept in a byte, so text over 127 pixels wide
    // wraps to a negative value.
    MenuHighlightWidth[MenuIdx] = (byte) TextWidth(MenuChoices[MenuIdx][0], 0, MenuChoices[MenuIdx][0].length);
    MenuHighlightHeight[MenuIdx] = 6;

    result = FinalizeMenu();

    // MenuIdx is only restored when it was changed above.
    if(prev_menu_idx != -1) {
        MenuIdx = saved_idx;
    }

    return result;
  }

  //----------------------------------------------------------------------
  //---------------BUILT IN COMMON FUNCTIONS------------------------------
  private static short GetHorizontalOffset(int size, int area_size, int align) {
    int off = 0;

    // Bit 1 centres and bit 8 right-aligns; with neither set the offset stays 0 (left). Centring
    // uses a shift, so an odd leftover pixel goes to the right, e.g. size 10 in 25 gives 7.
    if ( ( align & Graphics.HCENTER ) != 0 ) {        // horizontal centre
      off = ( area_size - size ) >> 1;
    }
    else if ( ( align & Graphics.RIGHT ) != 0 ) {   // right
      off = area_size - size;
    }

    return ( short ) off;
  }

  private static short GetVerticalOffset(int size, int area_size, int align) {
    int off = 0;

    // Same scheme vertically: bit 2 centres, bit 0x20 bottom-aligns, otherwise top.
    if ( ( align & Graphics.VCENTER ) != 0 ) {        // vertical centre
      off = ( area_size - size ) >> 1;
    }
    else if ( ( align & Graphics.BOTTOM ) != 0 ) { // bottom
      off = area_size - size;
    }

    return ( short ) off;
  }
  
  //----------------------------------------------------------------------
  //Message box types
  //This is the default Message box that display text on some lines.
  private void DrawMessageBox(int idx) {
    Graphics g = KGraphics.getGraphics();

    int x, y;

    //Drawing the main menu container
    DrawBox(g, MenuX[idx], MenuY[idx],
            MenuWidth[idx], MenuHeight[idx],
            MenuInnerColor[idx], MenuBorderColors[idx], (MenuTitle[idx] != null));

    int content_height = 0;
    if (MenuText[idx] != null) {
      DrawScrollableText(MenuText[idx], MenuContentX[idx], MenuContentY[idx],
              MenuContentW[idx], MenuContentH[idx],
              MenuScrollData[idx], (byte) 2);
      content_height = getTextSize(MenuText[idx], MenuContentW[idx], 0, 0);
    }
    if (MenuTitle[idx] != null) {
      drawTextWrap(MenuTitle[idx], MenuContentW[idx], MenuTitleX[idx], MenuTitleY[idx], 0, 0, (byte) 2);
    }


    if (MenuShowGoalRewards[idx]) {
      String reward_lp = (":" + String.valueOf(Game.lastRewardLP));
      String reward_olympos = (":" + String.valueOf(Game.lastRewardOlympos));

      int lp_width = TextWidth(reward_lp.toCharArray(), 0, reward_lp.length());
      int oly_width = TextWidth(reward_olympos.toCharArray(), 0, reward_olympos.length());
      // Total reward row width: both value strings, two 36 pixel icons (72), 24 pixels of gaps,
      // minus 3. It is used to centre the row in the content area.
      int total_width = lp_width + oly_width + 72 + 24 - 3;

      x = MenuContentX[idx] + ((MenuContentW[idx] - total_width) >> 1);
      // The reward row takes the last 24 pixels of the content area, matching the icon height.
      y = MenuContentY[idx] + MenuContentH[idx] - 24;

      KGraphics.drawRegion(m_instance.OlymposIcons, 0, 24, 36, 24, 0, x, y + 1);

      x += 36 + 3;

      // Text is centred vertically on the 24 pixel icon row; half the spare height is the offset.
      int y_add = 24 - TextHeight(reward_lp.toCharArray(), 0, reward_lp.length(), true);
      y_add = y_add >> 1;
      drawText(reward_lp.toCharArray(), 0, reward_lp.length(), x, y + y_add, true);

      x += lp_width + 12;

      KGraphics.drawRegion(m_instance.OlymposIcons, 0, 0, 36, 24, 0, x, y + 1);

      x += 36 + 6;

      drawText(reward_olympos.toCharArray(), 0, reward_olympos.length(), x, y + y_add, true);
    }

    // The upper 16 bits of MenuScrollData hold the slider position; it is only drawn when the
    // wrapped text is taller than the content area.
    int slider_y = (MenuScrollData[idx] >> 16);
    if (content_height > MenuContentH[idx]) {
      slider_y = MenuY[idx] + FindSliderY(content_height, MenuContentH[idx], MenuHeight[idx], slider_y);
      DrawSlider(MenuX[idx] + MenuWidth[idx], slider_y, MenuBorderColors[idx][0], MenuBorderColors[idx][1]);
    }
  }

  //Question box allows to create a simple Yes/No /layout where yes is on the
  //left and no is on the right of the layout.
  //It's usefull in such case as:
  // "Should I love her?"
  //      Yes   No
  //The container have a title.
  private void DrawQuestionBox(int idx) {
    Graphics g = KGraphics.getGraphics();
    int x, y;
    y = MenuContentY[idx];
    int menu_height;

    //Drawing the main menu container
    DrawBox(g, MenuX[idx], MenuY[idx],
            MenuWidth[idx], MenuHeight[idx],
            MenuInnerColor[idx], MenuBorderColors[idx], (MenuTitle[idx] != null));

    if (MenuText[idx] != null) {
      y += drawTextWrap(MenuText[idx], MenuContentW[idx], MenuContentX[idx], MenuContentY[idx], 0, 0, (byte) 2);
    }

    if (MenuTitle[idx] != null) {
      drawTextWrap(MenuTitle[idx], MenuContentW[idx], MenuTitleX[idx], MenuTitleY[idx], 0, 0, (byte) 2);
    }

    if (MenuShowActivityIcon[idx]) {
      y += 5;
      KRes res;
      byte type, index;
      if (Game.m_state == 35) {
        // In state 35 the icon is the follower's scheduled activity for the current slot.
        index = Game.Student_Schedule[Game.Follower][CurrentScheduleSlot];
        type = 1;
        res = MenuIcon[idx];
      }
      else if (MenuIconType[idx] == 0) {
        // Items come three per location, so the icon index is location * 3 plus the selected item.
        index = (byte) (Game.currentLocation * 3 + CurrentItem);
        type = 1;
        res = MenuIcon[idx];
      }
      //not item
      else {
        if (ActivitySchedule != null) {
          index = ActivitySchedule[CurrentScheduleSlot];
          res = MenuIcon[idx];
        }
        else {
          index = ActivityStudentId[CurrentItem];
          res = MenuIcon[idx];
        }
        type = 0;
      }
      // Icons are 33 pixels wide; this centres one in the content area, and the following 35
      // pixels leave room for it plus a gap.
      DrawIcon(g, res, (MenuContentX[idx] + ((MenuContentW[idx] - 33) >> 1)),
              y, index, type);
      y += 35;
    }

    if (MenuQuestionText[idx] != null) {
      y += drawTextWrap(MenuQuestionText[idx], MenuContentW[idx], MenuContentX[idx], y, 0, 0, (byte) 2);
    }
    y += 2;
    // Whatever height is left below the text, icon and question goes to the buttons, which sit at
    // its bottom.
    menu_height = (MenuContentY[idx] + MenuContentH[idx]) - y;

    int btn_width_0 = GetMenuButtonWidth(MenuChoices[idx][0]);
    int btn_width_1 = GetMenuButtonWidth(MenuChoices[idx][1]);
    int btn_height = GetMenuButtonHeight(MenuChoices[idx][0]);
    // Both buttons use the wider of the two widths so they look the same size.
    int btn_width = (btn_width_0 > btn_width_1) ? btn_width_0 : btn_width_1;
    // In states 33 and 35 the buttons are placed around the menu centre instead of centred in the
    // content area.
    boolean centreOnMenu = (Game.m_state == 33)
        || (Game.m_state == 35);
    x = MenuContentX[idx] + ((MenuContentW[idx] - (btn_width + btn_width + 2)) >> 1);
    if (centreOnMenu) {
      x = MenuX[idx] + (MenuWidth[idx] >> 1);
      x -= btn_width << 1;
    }
    y += (menu_height - btn_height);

    DrawButton(g, MenuChoices[idx][0], x, y, btn_width, btn_height, false);
    if (CurrentMenuItem == 0) {
      drawBoxSelection(g, x + 1, y + 1,
              btn_width - 2, btn_height - 2,
              DESCRIPTOR_COLOR[4], true);
    }

    if (centreOnMenu) {
      x = MenuX[idx] + (MenuWidth[idx] >> 1) + btn_width_0;
    }
    else {
      x += btn_width + 2;
    }
    DrawButton(g, MenuChoices[idx][1], x, y, btn_width, btn_height, false);
    if (CurrentMenuItem == 1) {
      drawBoxSelection(g, x + 1, y + 1,
              btn_width - 2, btn_height - 2,
              DESCRIPTOR_COLOR[4], true);
    }
  }

  public static final void DrawButton(Graphics g, char[] text, int x, int y, int w, int h, boolean chosen) {

    // The red inner color marks the chosen button; otherwise a light fill is used.
    int inner_color = (chosen) ? 0xC31919 : 0xCCCCFE;
    int[] border_color = new int[]{ 0x000000, 0xAA7EF9 };
    int txt_width = TextWidth(text, 0, text.length);
    int txt_height = TextHeight(text, 0, text.length, true);
    DrawBox(g, x, y, w, h, inner_color, border_color, false);
    // The label is centred in the button by halving the spare width and height.
    x += (w - txt_width) >> 1;
    y += (h - txt_height) >> 1;
    drawText(text, 0, text.length, x, y, true);
  }

  private void DrawEndOfDayMessage(int menu_idx) {
    Graphics g = KGraphics.getGraphics();


    int x, y, dx, dy;

    //Drawing the main menu container
    DrawBox(g, xPos_EOD, yPos_EOD,
            EOD_width, EOD_height,
            MenuInnerColor[menu_idx], MenuBorderColors[menu_idx], (MenuTitle[menu_idx] != null));

    // The end-of-day box has its own size and position, not the per-menu layout arrays; content
    // starts 16 pixels in from its corner.
    dx = 8 << 1;
    dy = 8 << 1;
    x = xPos_EOD + dx;
    y = yPos_EOD + dy;

    KGraphics.drawImage(MenuIcon[menu_idx], x, y);

    if (BellIcon != null) {
      // The bell is centred on the screen width, and the message text goes below the menu icon
      // with a 10 pixel gap.
      x = (KCanvas.m_width >> 1) - (((Image) BellIcon.ro_ref).getWidth() >> 1);
      KGraphics.drawImage(BellIcon, x, y);
      y += ((Image) MenuIcon[menu_idx].ro_ref).getHeight() + 10;

      x = xPos_EOD + dx;
      drawTextWrap(MenuText[menu_idx], EOD_width - 6 - 10, x, y, 0, 0, (byte) 2);

    }
    else if (MenuShowGoalRewards[menu_idx]) {
      y += 5;
      x = xPos_EOD + dx + ((Image) MenuIcon[menu_idx].ro_ref).getWidth();
      drawTextWrap(MenuText[menu_idx], EOD_width - ((Image) MenuIcon[menu_idx].ro_ref).getWidth() - 6 - 5 - 10, x, y, 0, 0, (byte) 2);

      // The start-of-day row is centred on 44 pixels plus the value width, then sits 37 pixels
      // above the box bottom.
      x = (EOD_width >> 1) - (44 + RewardValueStrWidth);
      y = yPos_EOD + EOD_height - 37;

      KGraphics.drawRegion(m_instance.OlymposIcons, 0, 24, 36, 24, 0, x, y);

      x += 36 + 2;

      String startLp = (": " + String.valueOf(Game.startOfDayLp));
      int y_add = 24 - TextHeight(startLp.toCharArray(), 0, startLp.length(), true);
      y_add = y_add >> 1;
      drawText(startLp.toCharArray(), 0, startLp.length(), x, y + y_add, true);

      x += RewardValueStrWidth + 10 + 5;

      KGraphics.drawRegion(m_instance.OlymposIcons, 0, 0, 36, 24, 0, x, y);
      x += 36 + 5;

      String startOly = (": " + String.valueOf(Game.startOfDayOlympos));
      drawText(startOly.toCharArray(), 0, startOly.length(), x, y + y_add, true);

    }
  }

  //Common part to all kind of menu
  private void DrawMenu(int idx) {
    Graphics g = KGraphics.getGraphics();
    int x, y;


    int txt_height, j;

    int font_delta_h = 0;

    x = MenuContentX[idx];
    y = MenuContentY[idx];
    DrawBox(g, MenuX[idx], MenuY[idx],
            MenuWidth[idx], MenuHeight[idx],
            MenuInnerColor[idx], MenuBorderColors[idx], (MenuTitle[idx] != null));

    if (MenuText[idx] != null) {
      drawTextWrap(MenuText[idx], MenuContentW[idx], MenuContentX[idx], MenuContentY[idx], 0, 0, (byte) 2);
    }

    if (MenuIcon[idx] != null) {
      DrawIcon(g, MenuIcon[idx], x, MenuY[idx] + ((MenuHeight[idx] - 33) >> 1), Talker2ID, (byte) 0);
      x += ((Image) MenuIcon[idx].ro_ref).getWidth() + 1;
    }

    if (MenuTitle[idx] != null) {
      drawTextWrap(MenuTitle[idx], MenuContentW[idx], MenuTitleX[idx], MenuTitleY[idx], 0, 0, (byte) 2);
    }

    if (MenuChoices[idx] != null) {
      int arrow_x = x + 3 - MenuArrowXIncrement[idx];
      // Every few frames the arrow offset toggles between 0 and 1, which makes the selection arrow
      // slide back and forth.
      if (MenuFrameCpt[idx]++ > 5) {
        MenuArrowXIncrement[idx] = (MenuArrowXIncrement[idx] > 0) ? (byte) 0 : (byte) 1;
        MenuFrameCpt[idx] = 0;
      }
      x += 10; //room for the sliding arrow before the choices

      txt_height = TextHeight(MenuChoices[idx][0], 0, MenuChoices[idx][0].length, true);

      for (j = 0; j < MenuChoices[idx].length; j++) {

        // Null entries are skipped and take no vertical space, but still count as choice indexes.
        if (MenuChoices[idx][j] != null) {
          if (j == MenuCurrentChoice[idx]) {
            drawTriangle(g, arrow_x,
                    y + (txt_height >> 1), 3, 6,
                    MenuArrowColor[idx], 0, (byte) 0);
          }
          drawTextWrap(MenuChoices[idx][j], MenuContentW[idx], x, y, 0, 0, (byte) 0);
          // Each choice takes one line height plus a 2 pixel gap.
          y += txt_height + 2;
        }
      }
    }
  }

  /**
   * Draws a box with nested borders: border[0] is the outermost color and the last entry the
   * innermost, so border.length sets the border thickness in pixels. With a title bar (is_hd) the
   * outer layers grow upward by TITLE_BAR_HEIGHT instead of 2, leaving room for the title above
   * the content frame.
   */
  public static void DrawBox(Graphics g, int x, int y, int w, int h, int inside, int[] border, boolean is_hd) {//is_hd: the box has a title bar

    int space = 2;
    if (is_hd) {
      space = TITLE_BAR_HEIGHT;
    }

    int layer0 = border.length - 1;
    int bordersize = border.length;
    int edge_offset;

    //border[0] is the outermost border color, the last one the innermost
    int bordered_x = x + bordersize;
    int bordered_y = y + bordersize;
    int x_pos, y_pos, bordered_w, bordered_h;
    int double_border = bordersize << 1;

    // Only the outer layers are stepped here; the innermost color is drawn once after the loop as
    // a plain rectangle around the fill.
    for (edge_offset = 0; edge_offset < layer0; edge_offset++) {
      g.setColor(border[edge_offset]);

      bordered_w = w - (edge_offset << 1) - 1;
      bordered_h = h - double_border + space - 1;

      x_pos = bordered_x - ((layer0 + 1) - edge_offset);
      y_pos = bordered_y - space + 1;
      // Each pass moves one pixel right and one up, narrowing by 2 and growing by 2, which gives
      // the stepped, bevelled corner.
      while (x_pos != bordered_x) {
        // With a title bar the layer is filled solid so the title area takes the border color;
        // with the default space of 2 only the outline is drawn.
        if (space > 1) {
          g.fillRect(x_pos, y_pos,
                  bordered_w + 1, bordered_h + 1);
        }
        else {
          g.drawRect(x_pos, y_pos,
                  bordered_w, bordered_h);
        }
        ++x_pos;
        --y_pos;
        bordered_w -= 2;
        bordered_h += 2;
      }
    }

    g.setColor(border[bordersize - 1]);
    g.drawRect(bordered_x, bordered_y, w - double_border - 1, h - double_border - 1);
    g.setColor(inside);
    // The fill starts one pixel inside the innermost border and is 2 pixels smaller, so it never
    // paints over that border.
    g.fillRect(bordered_x + 1, bordered_y + 1, w - double_border - 2, h - double_border - 2);
  }
  
  private void DrawStudentSelection(Graphics g) {
    int i;
    int w = KCanvas.m_width - (8 << 1);
    // Keeps (w - 6) even so the inner area splits evenly in half.
    w += ( w - 6 ) & 1;
    int h = Game.fontBlackSmall.m_height;

    int button_h = 66 + h + 5;
    button_h += ( button_h - 6 ) & 1;
		
    int x = (KCanvas.m_width - w) >> 1;
    int y = (KCanvas.m_height - button_h) >> 1;
    y += 10;
    DrawBox(g, x, y, w, button_h,
            0xB9C2F3, new int[] { 0x6633CC, 0xB9C2F3, 0x6633CC }, false );

    w -= 6;
    button_h -= 6;

    int x0 = x + 3;
    int y0 = y;

    // Icon spacing depends on how many students are shown: with two, each gets half the width;
    // otherwise a 16 pixel margin is removed. The 33 pixel icon is subtracted and the rest halved.
    i = (studentsInDorm.length == 2) ? ( w >> 1 ) : (( w >> 1 ) - 16);	
    i -= 33;
    i >>= 1; //Spacing between icons
    x0 += i;
		
    // A single student is moved over by one slot so it sits in the middle.
    if ( studentsInDorm.length == 1 ) {
      x0 += 33 + i;
    }

    y0 += h + ((button_h - h) >> 1);
    y0 -= 16;
    y0 += 3; // border

    final int spacing = i;
    i = FirstStudentShown;
    if (studentsInDorm.length > 0) {
      // At most three students are shown at once, starting from FirstStudentShown.
      for (int j = 0; j < 3; ++j)
      {
        if (j >= (studentsInDorm.length)) {
          break;
        }
        DrawIcon(g,CharacterIcons, x0, y0, studentsInDorm[i], (byte) 0);

        if ( i == CurrentSubItem ) {
          drawBoxSelection( g, x0, y0, 33, 33,
                            DESCRIPTOR_COLOR[4], !Game.showMessage );
        }

        if ( i == CurrentSubItem )
        {
          drawTriangle( g, x0 - 4, y0 + 16, 8, 16,
                        0xFF0000, 0, (byte)1 );
					
          drawTriangle( g, x0 + 33 + 3, y0 + 16, 8, 16,
                        0xFF0000, 0, (byte)0 );
        }

        x0 += 33 + spacing;

        if ( (studentsInDorm.length) == 2 ) {
          x0 += spacing;
        }

        ++i;

        // The index wraps to 0 so the shown students loop around the dorm list.
        if ( i == (studentsInDorm.length) ) {
          i = 0;
        }
      }
    }

    drawTextWrap(StudentNameStr, w - 6, (x + 3), (y + 8 + 3), 0, 0, (byte) 2);
  }

	private void DrawPDAMessageAlert(Graphics g) {
		// The box grows upward from its bottom edge. With a height of 40 and a current height of
		// 10, the top sits 30 pixels below PDAAlertYPos.
		int ytop = PDAAlertYPos + (PDAAlertHeight - PDAAlertCurrentHeight);

		short y_offset = PDAIconYpos;

		// The box appears only after AlertBoltY has counted up to the length of AlertBoltX, that
		// is, once the bolt has finished growing.
		if (AlertBoltY == AlertBoltX.length) {
			//draw the inside of  box
			g.setColor(16764159);
			g.fillRect(PDAAlertXPos, ytop, PDAAlertCurrentWidth, PDAAlertCurrentHeight);

			//draw the border
			g.setColor(MENU_COLOR[4]);
			g.drawRect(PDAAlertXPos, ytop, PDAAlertCurrentWidth, PDAAlertCurrentHeight);

			String message = PDAEnabledStr != null ? PDAEnabledStr : NewGoalAlertStr;

			if (PDAAlertCurrentHeight >= PDAAlertHeight) {
				int textH = TextHeight(message.toCharArray(), 0, message.length(), true);
				// Drawn only once the box has reached full height, so text never spills out of a
				// half-grown box. The y centres the wrapped text vertically: with height 40 and
				// text height 20 it starts at PDAAlertYPos + 11.
				drawTextWrap(message.toCharArray(), PDAAlertWidth, PDAAlertXPos + 1, PDAAlertYPos + (PDAAlertHeight - textH >> 1) + 1, 0, 0, (byte) 2);
			}
		}

		//the bottom-to-top, left-to-right lightning animation
		for (int j = 1; j < AlertBoltY - 1; j++) {
			g.setColor(MENU_COLOR[4]);
			g.drawLine((int) AlertBoltX[j] + 9,
					(int) y_offset - (j + 1),
					(int) AlertBoltX[j] + 9 + (int) AlertBoltW[j],
					(int) y_offset - (j + 1));
			g.drawLine((int) AlertBoltX[j] + 9,
					(int) y_offset - (j - 1),
					(int) AlertBoltX[j] + 9 + (int) AlertBoltW[j],
					(int) y_offset - (j - 1));
		}
		// The fill is drawn after the edge lines so it covers their inner overlap. Only the two
		// end pixels of each row are re-marked below.
		for (int i = 0; i < AlertBoltY; ++i) {
			g.setColor(16764159);
			g.drawLine((int) AlertBoltX[i] + 9,
					(int) y_offset - i,
					(int) AlertBoltX[i] + 9 + (int) AlertBoltW[i],
					(int) y_offset - i);
		}
		g.setColor(MENU_COLOR[4]);
		// Redraws the two end pixels of every row in the border color so the bolt keeps a visible
		// outline over the fill.
		for (int k = 0; k < AlertBoltY; k++) {
			g.drawLine((int) AlertBoltX[k] + 9, (int) y_offset - k, (int) AlertBoltX[k] + 9, (int) y_offset - k);
			g.drawLine((int) AlertBoltX[k] + 9 + (int) AlertBoltW[k], (int) y_offset - k, (int) AlertBoltX[k] + 9 + (int) AlertBoltW[k], (int) y_offset - k);
		}
	}
	
	private void drawLoveIcon(Graphics g, int x, int y, byte index) {
		int height, width;
		if (drawLSicons) {
			height = 18;
			width = 18;
		} else {
			width = 31;
			height = 31;
		}

		// Index 3 has no cell of its own. It reuses row 1 mirrored, inside a 1-pixel frame that
		// matches DrawIcon.
		if (index == 3) {
			g.setColor(0);
			g.drawRect(x, y, (width + 2) - 1, (height + 2) - 1);
			KGraphics.drawRegion(LoveStatusIcons, 0, 1 * height, width, height, Sprite.TRANS_MIRROR, x + 1, y + 1);
			return;
		}

		SimUI.DrawIcon(g, LoveStatusIcons, x, y, index, (byte) 0);
	}

	public static final void DrawIcon(Graphics g, KRes icon, int x, int y, byte type, byte index) {
		DrawIcon(g, icon, x, y, type, index, 0);
	}

	/**
	 * The static DI_width/DI_height are rewritten on every call from drawLSicons, so callers flip
	 * drawLSicons just around the call. An index of 0 steps down the sheet by type rows, and any
	 * other index steps across by type columns. The frame is 2 pixels larger than the cell: 20x20
	 * around an 18x18 icon, or 33x33 around a 31x31 one.
	 */
	private static void DrawIcon(Graphics g, KRes icon, int x, int y, byte type, byte index, int mirror) {
		int y1;
		int x1;
		if (drawLSicons) {
			DI_height = 18;
			DI_width = 18;
		} else {
			DI_width = 31;
			DI_height = 31;
		}

		if (index == 0) {
			y1 = type * DI_height;
			x1 = 0;
		} else {
			x1 = type * DI_width;
			y1 = 0;
		}

		g.setColor(0);
		g.drawRect(x, y, (DI_width + 2) - 1, (DI_height + 2) - 1);

		KGraphics.drawRegion(icon, x1, y1, DI_width, DI_height, mirror, x + 1, y + 1);
	}
	
	/**
	 * A symmetric badge is built from one 11x21 half-cell, drawn plain on the right and mirrored
	 * (transform 2) on the left. Type selects the 21-pixel row.
	 */
	private static void DrawPromotionBadge(KRes icon, int x, int y, byte type) { //levelup badge
		KGraphics.drawRegion(icon, 0, type * 21, 11, 21, Sprite.TRANS_NONE, (x + 11) - 1, y);
		KGraphics.drawRegion(icon, 0, type * 21, 11, 21, Sprite.TRANS_MIRROR, x, y);
	}

	/**
	 * Same mirrored-half technique: a 9x18 half at row type*18, inside a 20x20 frame.
	 */
	public static final void DrawMoodIcon(Graphics g, KRes moodicons, int x, int y, byte type) {
		g.setColor(0);
		g.drawRect(x, y, 19, 19);
		KGraphics.drawRegion(moodicons, 0, type * 18, 9, 18, Sprite.TRANS_NONE, (x + 9) + 1, y + 1);
		KGraphics.drawRegion(moodicons, 0, type * 18, 9, 18, Sprite.TRANS_MIRROR, x + 1, y + 1);
	}

	/**
	 * Returns without change unless both character animations exist. Only types 1 (simple) and 2
	 * (choice) carry an expression. Action numbers are offset by one from the expression value, so
	 * expression 0 plays action 1.
	 */
	public final void UpdateEmotions(MMDiaElmt dia) {
		if (animCharac1 == null || animCharac2 == null) {
			return;
		}

		AnimInstance animCharac;
		byte dia_expr;
		switch (dia.m_type) {
			case 1:
				// Speaker id 8 maps to the first character and every other id to the second.
				animCharac = MMDiaElmt.dia_speaker == 8 ? animCharac1 : animCharac2;

				dia_expr = MMDiaElmt.dia_simple_m_expr;
				break;
			case 2:
				animCharac = MMDiaElmt.dia_speaker == 8 ? animCharac1 : animCharac2;

				dia_expr = dia.dia_choice_m_expr;
				break;
			default:
				return;
		}

		animCharac.changeAction((int) dia_expr + 1, false, true);
	}

	// ==========================================================================
	//                   calculate the position of the divot                    =
	// ==========================================================================
	private static int[] GetSpeechDivotModule(AnimInstance guy, int mainModule) {
		// An unlisted mainModule falls back to module 0.
		int m = 0;
		switch (mainModule) {
			case 0:
				m = 13;
				break;
			case 1:
				m = 13;
				break;
			case 2:
				m = 13;
				break;
			case 3:
				m = 13;
				break;
			case 4:
				m = 12;
				break;
			case 5:
				m = 14;
				break;
			case 6:
				m = 13;
				break;
			case 7:
				m = 13;
				break;
			case 8:
				m = 10;
				break;
			case 9:
				m = 9;
				break;
			case 10:
				m = 9;
				break;
		}
		return guy.m_anim.getModuleInFrame(0, m);
	}

	// ==========================================================================
	// ==========================================================================
	private static void LoadDialogAnimHeadItem(AnimInstance anim_dialog, byte charac_id) {
		// Character 4 gets head action 10 only when the item is equipped, and nothing otherwise.
		// All other ids use 11 when equipped and 10 when not. Unknown ids leave -1, and no hotspot
		// is set.
		int action = -1;
		switch (charac_id) {
			case 0:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 1)) {
					action = 11;
				} else {
					action = 10;
				}
				break;

			case 1:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 1)) {
					action = 11;
				} else {
					action = 10;
				}
				break;

			case 2:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 1)) {
					action = 11;
				} else {
					action = 10;
				}
				break;

			case 3:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 1)) {
					action = 11;
				} else {
					action = 10;
				}
				break;

			case 4:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 1)) {
					action = 10;
				}
				break;

			case 5:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 1)) {
					action = 11;
				} else {
					action = 10;
				}
				break;

			case 6:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 1)) {
					action = 11;
				} else {
					action = 10;
				}
				break;

			case 7:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 1)) {
					action = 11;
				} else {
					action = 10;
				}
				break;
		}

		if (action != -1) {
			AnimInstance anim_item = new AnimInstance(Game.characToAnim[charac_id]);
			anim_item.changeAction(action, false, true);
			anim_dialog.setHotspot(0, anim_item);
		}
	}

	// ==========================================================================
	// ==========================================================================
	private static void LoadDialogAnimAccessItem(AnimInstance anim_dialog, byte charac_id) {
		// Only character 5 sets an action when unequipped (13). Character 4 uses 11 instead of 12.
		int action = -1;
		switch (charac_id) {
			case 0:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 2)) {
					action = 12;
				}
				break;

			case 1:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 2)) {
					action = 12;
				}
				break;

			case 2:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 2)) {
					action = 12;
				}
				break;

			case 3:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 2)) {
					action = 12;
				}
				break;

			case 4:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 2)) {
					action = 11;
				}
				break;

			case 5:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 2)) {
					action = 12;
				} else {
					action = 13;
				}
				break;

			case 6:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 2)) {
					action = 12;
				}
				break;

			case 7:
				if (Game.Student_IsItemEquipped(charac_id, (byte) 2)) {
					action = 12;
				}
				break;
		}

		if (action != -1) {
			AnimInstance anim_item = new AnimInstance(Game.characToAnim[charac_id]);
			anim_item.changeAction(action, false, true);
			anim_dialog.setHotspot(1, anim_item);
		}
	}

	private final void DrawFancyDialog(int toRender) {
		// Bit 8 draws the message box under the characters. It can also be drawn again later when
		// bit 2 is clear.
		if ((toRender & 8) != 0) {
			DrawMessageBox(menuMessageIdx);
		}

		final Graphics g = KGraphics.getGraphics();

		// The bottom 30 pixels are clipped away so the characters never draw over the strip below.
		// The clip is restored before the dialog layers.
		g.setClip(0, 0, KCanvas.m_width, KCanvas.m_height - 30);

		if (animCharac1Body != null) {
			animCharac1Body.draw(false);
		}
		if (animCharac2Body != null) {
			animCharac2Body.draw(false);
		}

		if (animCharac1 != null) {
			animCharac1.draw(false);
		}
		if (animCharac2 != null) {
			animCharac2.draw(false);
		}

		g.setClip(0, 0, KCanvas.m_width, KCanvas.m_height);
		if ((toRender & 2) != 0) {
			// The fancy box is skipped for box type 4 and whenever scene variable 16 is nonzero.
			// The divot (bit 1) depends on the box being drawn.
			if (MMSceneState.m_instance != null && (MMSceneState.m_instance.m_box != null && MMSceneState.m_instance.m_box.m_type != 4) && MMSceneState.mm_variable[16] == 0) {
				DrawFancyDialogBox();

				if ((toRender & 1) != 0) {
					DrawSpeechDivot();
				}
			}

		} else if ((toRender & 8) != 0) {
			DrawMessageBox(menuMessageIdx);

		} else if ((toRender & 4) != 0) {
			// Three nested rounded rectangles, each inset by 2 pixels per side, make a 2-pixel
			// black and a 2-pixel colored border around the fill.
			int dy = DialogTop;

			int dx = DialogLeft;
			int dw = DialogBoxWidth;
			int dh = 60;

			g.setColor(0);
			g.fillRoundRect(dx, dy, dw, dh + 10, 10, 10);

			dx += 2;
			dy += 2;
			dw -= 2 * 2;
			g.setColor(MENU_COLOR[4]);
			g.fillRoundRect(dx, dy, dw, dh + 6, 10, 10);

			dx += 2;
			dy += 2;
			dw -= 2 * 2;
			g.setColor(13530786);
			g.fillRoundRect(dx, dy, dw, dh + 2, 10, 10);

			//=====
			dx++;
			dy++;
			dw -= 2;
			drawTextWrap(MMDiaElmt.dia_simple_m_text, dw, dx, dy + 1 + (33 - Game.fontBlackSmall.m_height >> 1), 0, 0, (byte) 0);

			int icon_x = dx + (TextWidth(MMDiaElmt.dia_simple_m_text, 0, MMDiaElmt.dia_simple_m_text.length) + 4);
			int icon_y = dy + 1;
			// Forces the 18-pixel icon size for this one draw, then restores the default.
			drawLSicons = true;
			DrawIcon(g, StatsIcons, icon_x, icon_y, NGStat, (byte) 0);
			drawLSicons = false;

			icon_x += 22;
			drawText(Game.STR_INTEROGATION, 0, 1, icon_x, icon_y + (33 - Game.fontBlackSmall.m_height >> 1), true);

			int check_w = 10;
			int check_h = check_w;

			int h = (Game.fontBlackSmall.m_height + 2);
			// Centres the value row in the space left between the text line (dy+35) and the bottom
			// of the inner box.
			int y = dy + 35 + ((DialogTop + 2 + 2 + 1 + 60 - ((dy + 35) + h)) >> 1) - 1;

			g.setColor(16777215);

			for (int i = 0; i < NGValues.length; ++i) {
				String s = String.valueOf(NGValues[i]);

				// Slots sit at quarter intervals of the box width, each 33 pixels wide and shifted
				// 16 left so it is centred on the quarter mark.
				int x = DialogLeft + (i + 1) * (DialogBoxWidth >> 2) - 16;
				int w = 33;

				char[] text = s.toCharArray();
				int total_w = TextWidth(text, 0, text.length);

				g.fillRect(x, y, w, h);
				drawText(text, 0, text.length, x + (w - total_w >> 1), y + 1 + (h - TextHeight(text, 0, text.length, true) >> 1), true);

				KRes check_res = null;
				boolean draw = false;

				// Game states 17 and 18 show the check or the cross on the selected slot.
				// NGCheckmarkVisible toggles it, which makes it blink.
				if (CurrentSubItem == i && Game.m_state == 17) {
					check_res = CheckIcon;
					draw = NGCheckmarkVisible;

				} else if (CurrentSubItem == i && Game.m_state == 18) {
					check_res = CrossIcon;
					draw = NGCheckmarkVisible;
				}

				if (draw) {
					KGraphics.drawRegion(check_res, 0, 0, check_w, check_h, Sprite.TRANS_NONE, x + 11, y + ((h + 1) - check_h >> 1));
				}
			}

			//draw the text cursor
			int x = DialogLeft + (CurrentSubItem + 1) * (DialogBoxWidth >> 2) - 16;
			int w = 33;
			int h2 = Game.fontBlackSmall.m_height + 2;
			int y2 = y;
			g.setColor(16711680);
			g.drawRect(x, y2, w, h2);

			drawTriangle(g,
					x - 2,
					y + (Game.fontBlackSmall.m_height >> 1) + 1,
					8,
					8,
					16711680,
					0,
					(byte) 1);

			drawTriangle(g,
					x + w + 2,
					y + (Game.fontBlackSmall.m_height >> 1) + 1,
					8,
					8,
					16711680,
					0,
					(byte) 0);
		}

		drawTrustMood();
	}

	private void DrawFancyDialogBox() {
		final Graphics g = KGraphics.getGraphics();

		int dialog_type = MMSceneState.m_instance.m_box.m_type;
		int active_choice = 0;
		// The shift binds after the addition, so this is (DialogTop + DialogBoxHeight) / 2 and not
		// the box's midpoint.
		int mid = DialogTop + DialogBoxHeight >> 1;

		switch (dialog_type) {
			case 1:
				{
					int csize = 10;
					g.setColor(0);
					g.fillRoundRect(DialogLeft - 2, DialogTop - 2, DialogBoxWidth + (2 * 2), DialogBoxHeight + (2 * 2), csize, csize);

					g.setColor(16777215);
					g.fillRoundRect(DialogLeft, DialogTop, DialogBoxWidth, DialogBoxHeight, csize, csize);
				}
				//now print the text
				{
					g.setClip(DialogTextLeft, DialogTextTop,
							DialogTextWidth, DialogTextHeight);

					if (MMDiaElmt.dia_simple_m_text != null
							&& MMSceneState.mm_variable[16] == 0) {
						DrawScrollableText(MMDiaElmt.dia_simple_m_text, DialogTextLeft, DialogTextTop,
								DialogTextWidth, DialogTextHeight, dialogTextScrollData, (byte) 0);
					}
				}
				break;

			case 2:
				// The centre card slides by dialogChoiceOffsetX. Neighbour cards sit one card
				// width plus 4 pixels to either side and appear only when a previous or next
				// choice exists.
				int i_box_left = DialogLeft - 2 + 8 + dialogChoiceOffsetX;
				int i_box_w_reg2 = DialogBoxWidth + 4 - 16;
				{
					g.setColor(0); //black border
					int csize = 10;
					g.fillRoundRect(i_box_left, DialogTop - 2, i_box_w_reg2, DialogBoxHeight + (2 * 2), csize, csize);

					g.setColor(16764159); //interior
					g.fillRoundRect(i_box_left + 2, DialogTop, DialogBoxWidth - 16, DialogBoxHeight, csize, csize);

					if (Game.dialogCurrentChoice > 0) { //show choice to the left, with a red arrow
						g.setColor(0); //black border
						int side_left = i_box_left - i_box_w_reg2 - 4;
						g.fillRoundRect(side_left, DialogTop - 2, DialogBoxWidth + 4 - 16, DialogBoxHeight + (2 * 2), csize, csize);

						g.setColor(16764159); //interior
						g.fillRoundRect(side_left + 2, DialogTop, DialogBoxWidth - 16, DialogBoxHeight, csize, csize);

						// Arrows are hidden while a slide is in progress and show only when the
						// view is at rest.
						if (dialogChoiceOffsetX == 0) {
							drawTriangle(g,
									side_left + 2 + (DialogBoxWidth - 16 - 3) + 1 - ArrowOffset, mid, 3, 6,
									16711680,
									0,
									(byte) 1);
						}
					}

					//show choice to the right too, if available
					if (Game.dialogCurrentChoice < Game.dialogChoices.length - 1) {
						g.setColor(0); //black border
						int side_left = i_box_left + i_box_w_reg2 + 4;
						g.fillRoundRect(side_left, DialogTop - 2, DialogBoxWidth + 4 - 16, DialogBoxHeight + (2 * 2), csize, csize);

						g.setColor(16764159); //interior
						g.fillRoundRect(side_left + 2, DialogTop, DialogBoxWidth - 16, DialogBoxHeight, csize, csize);

						if (dialogChoiceOffsetX == 0) {
							drawTriangle(g,
									side_left + 2 + 1 + ArrowOffset, mid, 3, 6,
									16711680,
									0,
									(byte) 0);
						}
					}
				}

				MMDiaElmt choice = null;

				// While sliding, the choice being left is drawn in the neighbour slot on the
				// opposite side of the motion.
				if (dialogChoiceOffsetX != 0) {
					choice = Game.GetDialogPreviousChoice();

					if (dialogChoiceOffsetX > 0) { //the view is to the left
						i_box_left = i_box_left - i_box_w_reg2 - 4;
						g.setClip(i_box_left + 2, DialogTextTop, DialogTextWidth - 16 / 2, DialogTextHeight);
						drawTextWrap(choice.dia_choice_m_text, DialogTextWidth - 16, i_box_left + 2 + 8, DialogTextTop, 0, 0, (byte) 0);

					} else { //the view is to the right
						i_box_left = i_box_left + i_box_w_reg2 + 4;
						g.setClip(i_box_left + 2, DialogTextTop, DialogTextWidth - 16 / 2, DialogTextHeight);
						drawTextWrap(choice.dia_choice_m_text, DialogTextWidth - 16, i_box_left + 2 + 8, DialogTextTop, 0, 0, (byte) 0);
					}
				}

				choice = Game.GetDialogChoice();
				g.setClip(DialogTextLeft + dialogChoiceOffsetX + 8, DialogTextTop,
						DialogTextWidth - 16, DialogTextHeight);

				DrawScrollableText(choice.dia_choice_m_text, DialogTextLeft + dialogChoiceOffsetX + 8, DialogTextTop,
						DialogTextWidth - 16, DialogTextHeight, dialogTextScrollData, (byte) 0);

				break;
		}

		g.setClip(0, 0, KCanvas.m_width, KCanvas.m_height);

		//scroll arrows
		DrawDialogScrollArrows();
	}

	private void DrawDialogScrollArrows() {
		int arrow_mid = (int) DialogTextWidth;

		// The low 16 bits of dialogTextScrollData hold flags: 2 means the text can scroll up and 4
		// means it can scroll down.
		int flags = dialogTextScrollData & 0xFFFF;

		if ((flags & 2) != 0) {
			//is room to scroll up?
			drawTriangle2(DialogLeft + arrow_mid >> 1, DialogTop - 2, (byte) 1);
		}

		if ((flags & 4) != 0) {
			drawTriangle2(DialogLeft + arrow_mid >> 1, DialogTop + DialogBoxHeight - 4, (byte) 0);
		}
	}


	private final void DrawSpeechDivot()
	{
		Graphics g =  KGraphics.getGraphics();

		// Bottom edge of the dialog box, 2 pixels above its lower border, shared by both divots.
		int ydibot = (DialogTop + DialogBoxHeight - 2);

		if(MMDiaElmt.dia_speaker == 8)
		{
			int divotY = speechDivotY1;

			if(MMSceneState.m_instance.m_box.m_type == 2)
			{
				// For box type 2 a zero or negative divot length hides the divot altogether.
				if (dialogSpeechDivot<= 0)
					return;

				// limit the divot length
				if(speechDivotY1 - ydibot > dialogSpeechDivot)
				{
					divotY = ydibot + dialogSpeechDivot;
				}

			}

			// Black triangle first, 3 pixels wider on each side and 3 longer, so the filled
			// triangle drawn over it leaves a black border.
			g.setColor( 0x000000 );
			KGraphics.fillTriangle( speechDivotX1 - 6 - 2 - 1, ydibot, speechDivotX1 + 6 + 2 + 1, ydibot, speechDivotX1, divotY + 2 + 1 );
			g.setColor( MMSceneState.m_instance.m_box.m_type == 2 ? 0xFFCCFF : 0x00FFFFFF);
			KGraphics.fillTriangle( speechDivotX1 - 6, ydibot, speechDivotX1 + 6, ydibot, speechDivotX1, divotY );
		}
		else
		{
			g.setColor( 0x000000 );
			KGraphics.fillTriangle( speechDivotX2 - 6 - 2 - 1, ydibot, speechDivotX2 + 6 + 2 + 1, ydibot, speechDivotX2, speechDivotY2 + 2 + 1 );
			g.setColor( 0x00FFFFFF );

			KGraphics.fillTriangle( speechDivotX2 - 6, ydibot, speechDivotX2 + 6, ydibot, speechDivotX2, speechDivotY2 );
		}

	}


	private static void drawTriangle2(int x, int y, byte dir)
	{
		Graphics g =  KGraphics.getGraphics();
		int color = 0xFF0000;
		int color2 = 0xFFFFFF;

		int jmax,small,cpt;
		int tipY, baseY;
		// directions 2 and 3 draw the triangle sideways: swap the coordinates
		if(dir >= 2)
		{
			// XOR-free swap of x and y by add/subtract; sideways triangles reuse the same line
			// math with the axes exchanged, so drawLine calls below take (j,i) instead of (i,j).
			x+=y;
			y=x-y;
			x=x-y;
		}

		// The triangle is 9 pixels wide and 5 tall: base from x to x+8, apex at x+4, tip 4 pixels
		// away from the base.
		small = x + 4;
		jmax = x + 9 - 1;
		// Directions 0 and 2 put the tip below (or right of) the base; 1 and 3 put it above (or
		// left of) it, so the fill rows step the other way.
		if(dir == 0 || dir == 2)
		{
			cpt=+1;
			tipY = y + 4;
			baseY = y;
		}
		else
		{
			cpt=-1;
			tipY = y;
			baseY = y + 4;
		}

		int j = baseY;

		g.setColor((color));
		if(dir<2)
		{
			// draw filling
			for(int i = x+2,nj=jmax-2; i <= nj; i++,nj--)
			{
				j += cpt;
				g.drawLine(i, j, nj, j);
			}
			g.setColor((color2));
			// The white outline is drawn after the red filling so it stays on top of it.
			g.drawLine(x, baseY, jmax, baseY);
			g.drawLine(x, baseY, small, tipY);
			g.drawLine(small, tipY, jmax, baseY);
		}
		else
		{

			for(int i = x+2,nj=jmax-2; i <= nj; i++,nj--)
			{
				j += cpt;
				g.drawLine(j,i,j,nj);
			}
			g.setColor((color2));
			g.drawLine(baseY, x, baseY, jmax);
			g.drawLine(baseY, x, tipY, small);
			g.drawLine(tipY, small, baseY, jmax);
		}
	}

	private final void DrawDialog(int nIndex)
	{


		DrawFancyDialog(nIndex);

		// A value of -1 means no student menu is open.
		if(menuStudentIdx != -1)
			DrawMenu(menuStudentIdx);
	}


	private final void MoveArea()
	{
		// update the center indicator
		if(Game.m_state != 44 && !Game.showMessage)
		{
			// Indicator 0 only when an empty activity slot is selected outside location 4 with no
			// follower; anything else, including LEAVE items, shows indicator 6.
			if( (Game.currentLocation != 4 && AreaItems[ Game.currentLocation ][CurrentItem] != 5 && Game.Follower == -1 && ActivityStudentId[ CurrentItem ] == -1))
				Game.setIndicatorCenter((byte) 0);
			else
				Game.setIndicatorCenter((byte) 6);
		}
		// last hour clock flashing
		if (Game.LastHour)
		{
			// The clock toggles every 6 frames while in the last hour, and is always visible
			// otherwise.
			ClockFlashingFrameCounter++;
			if (ClockFlashingFrameCounter> 5)
			{
				ClockFlashingFrameCounter = 0;
				LastHourShowClock = !LastHourShowClock;
			}
		}
		else
		{
			LastHourShowClock = true;
		}

		FrameCpt++;


		// ANIMATE ACTION BAR ITEMS

		if ( AnimateSelection && FrameCpt - IconFrameCpt > 10 )
		{
			IconFrameCpt = FrameCpt;
			SelectAnimYOffset = (byte)(SelectAnimYOffset == 1 ? -1 : +1);
			RedrawStates |= (short)2;
		}

		//Animate students
		if ((StudentsPerformingActivity || (Game.currentLocation == 4 && Game.Follower != -1)) && FrameCpt - IconFrameCpt > 10)
		{
			IconFrameCpt = FrameCpt;
			if (Game.m_state != 44)
				ShowStudent = !ShowStudent;
			else
				ShowStudent = false;
			// Students blink outside state 44 and stay hidden during it.
			RedrawStates |= fullDrawMask;
		}

		// The say bye icon blinks every 19 frames only while no item is active; activating an item
		// hides it at once.
		if ( SayBye != null && FrameCpt - SayByeFrameCpt > 18 && !ItemActivated && Game.endHangOutEnabled )
		{
			SayByeFrameCpt = FrameCpt;
			ShowSayBye = !ShowSayBye;
			RedrawStates |= fullDrawMask;
		}
		else if( ItemActivated && ShowSayBye )
		{
			ShowSayBye = false;
			RedrawStates |= fullDrawMask;
		}

		// ANIMATE NEW GOALS
		if ( PDAHighlight && (FrameCpt - PDAAlertFrameCpt) > 10 && !ItemActivated )
		{
			ShowPDAHighlight = !ShowPDAHighlight;
			PDAAlertFrameCpt = FrameCpt;
			RedrawStates |= (short)4;
		}

		if ( PDAShowNewGoal )
		{
			// The new goal alert opens in three phases, 20 units per frame each: bolt grows, then
			// the box widens, then it heightens; each is clamped to its target.
			if ( AlertBoltY < AlertBoltX.length )
			{
				AlertBoltY += 20;
				if ( AlertBoltY > AlertBoltX.length )
					AlertBoltY = (byte)AlertBoltX.length;
			}
			else if ( PDAAlertCurrentWidth < PDAAlertWidth )
			{
				PDAAlertCurrentWidth += 20;
				if ( PDAAlertCurrentWidth > PDAAlertWidth )
					PDAAlertCurrentWidth = PDAAlertWidth;
			}
			else if ( PDAAlertCurrentHeight < PDAAlertHeight )
			{
				PDAAlertCurrentHeight += 20;
				if ( PDAAlertCurrentHeight > PDAAlertHeight )
				{
					PDAAlertCurrentHeight = PDAAlertHeight;
					PDAShowNewGoalOpening = false;
				}
			}
			// Assignment, not OR, so a running alert replaces any other pending redraw flags with
			// the full mask.
			RedrawStates = fullDrawMask;
			Time = System.currentTimeMillis( );
			// After 4 seconds the alert closes and the PDA switches to the blinking highlight.
			if ( (Time - PDAAlertTime) > 4000 )
			{
				PDAShowNewGoal = false;
				PDAShowNewGoalOpening = false;
				PDAHighlight = true;
				ShowPDAHighlight = true;
				PDAAlertFrameCpt = FrameCpt;
				PDAAlertTime = Time;
			}
		}


		MoveFancyArea();



		if ( KCanvas.m_actionCode  == Canvas.LEFT || KCanvas.m_actionCode  == Canvas.RIGHT )
		{
			if(ItemActivated)
			{
				if ( AreaItems[ Game.currentLocation ][CurrentItem] == 0 && (KCanvas.m_actionCode == Canvas.LEFT || KCanvas.m_actionCode == Canvas.RIGHT) )
				{
					if (CurrentMenuItem == 0) CurrentMenuItem = 1;
					else
						CurrentMenuItem = 0;
				}
			}
			else
			{
				if(KCanvas.m_actionCode  == Canvas.LEFT)
				{ // scroll left
					// Scrolling skips disabled items, checked at index CurrentItem+1; running past
					// either end wraps around below.
					do
						CurrentItem--;
					while(CurrentItem > 0 && !ActionBarItemEnabled[CurrentItem+1]); // check if the item is disabled
				}
				else
				{ // or scroll right
					do
						CurrentItem++;
					while(CurrentItem < ActionBarItemXPos.length-1 && !ActionBarItemEnabled[CurrentItem+1]); // check if the item is disabled
				}

				// loop
				if(CurrentItem < 0)	CurrentItem = (byte) (ActionBarItemXPos.length - 2);
				if(CurrentItem >= ActionBarItemXPos.length - 1)		CurrentItem = 0;


				if(Game.currentLocation != 4) MoveToActivityIndex(CurrentItem, true);


				RedrawStates |= fullDrawMask;
			}

			// update the center indicator
			if(Game.m_state != 44 && !Game.showMessage)
			{
				if( (Game.currentLocation != 4 && AreaItems[ Game.currentLocation ][CurrentItem] != 5 && Game.Follower == -1 && ActivityStudentId[ CurrentItem ] == -1))
					Game.setIndicatorCenter((byte) 0);
				else
					Game.setIndicatorCenter((byte) 6);
			}

		}
		// OK
		else if ( KCanvas.m_actionCode  == Canvas.FIRE )
		{
			if(ItemActivated)
			{
				// deactivate item
				ItemActivated = false;

				// dispatch action according to the item
				switch ( AreaItems[ Game.currentLocation ][CurrentItem] )
				{
					case 0:

						if(CurrentMenuItem == 0)
						{
							Game.SetState((byte) 44);

							if(KSound.s_enabled) Game.SoundPlay(5, false);

						}
						else
							Game.SetState((byte) 5);

						break;
				}
			}
			else
			{

				// The sim clock is paused while an item is active and previousTimeActive lets it
				// be restored on cancel.
				Game.previousTimeActive = Game.timeActive;

				// pause sim
				Game.timeActive = false;


				// activate item
				ItemActivated = true;

				Game.setIndicatorLeft( (byte)1);

				CurrentSubItem = 0;

				// dispatch action according to the item

				if ( AreaItems[ Game.currentLocation ][CurrentItem] == 5 ) // LEAVE
				{
					// While a locked-in message is set, LEAVE only shows it and the item is not
					// activated.
					if(Game.lockedInMsg != null)
					{
						showMessage(Game.lockedInMsg, 3, 3, (byte)-1);
						ItemActivated = false;
						return;
					}
					if(KSound.s_enabled) Game.SoundPlay(5, false);

					gotoCampusMap();

				}

				else if ( AreaItems[ Game.currentLocation ][CurrentItem] != 0 )
				{
					if(KSound.s_enabled) Game.SoundPlay(5, false);
					Game.SetState((byte) 47);
				}
				else
				{
					// -- activity with the follower --
					if(AreaItems[ Game.currentLocation ][CurrentItem] == 0 && Game.Follower != -1)
					{
						// follower's mood too low for this activity
						if ( (CurrentItem == 2 && Game.Student_MoodState[ Game.Follower ] <= 1 )
								|| (CurrentItem >= 1 && Game.Student_MoodState[ Game.Follower ] == 0 )
								)
						{
							ItemActivated = false;
							showMessage( processText( processText( Game.getWords(2500).toCharArray(), Game.Follower).toCharArray(), (byte)-1).toCharArray(), 3, 3, (byte)5 );
							Game.setIndicatorLeft((byte)0);
							return;
						}


						// display the menu with options
						if ( ActivityStudentId[ CurrentItem ] != -1 ) { // with activity
							menuActivityConfirmIdx = MakeQuestionBox( null , Game.getWords( 6217 ).toCharArray( ) , Game.getWords( 6210 ).toCharArray( ), true, (byte)1 , (byte)-1 );
							Game.setIndicatorLeft( (byte) 0);
						}
						else
						{
							if(KSound.s_enabled) Game.SoundPlay(5, false);
							menuActivityConfirmIdx = MakeQuestionBox( null , null , Game.getWords( 2493 ).toCharArray( ) , false, (byte)-1 ,(byte)-1 );
							Game.setIndicatorLeft( (byte) 0);
						}
					}

					// -- talk to student --
					else if(AreaItems[ Game.currentLocation ][CurrentItem] == 0 && Game.Follower == -1 && ActivityStudentId[ CurrentItem ] != -1)
					{
						Talker2ID = ActivityStudentId[ CurrentItem ];
						ShowSayBye = false;

						if(KSound.s_enabled) Game.SoundPlay(5, false);

						// A student whose intro beat bit is not set, or who has no topic used yet,
						// goes through the intro dialog; otherwise straight to state 8.
						if((Game.beatInitSeen & (1<<Talker2ID)) == 0 || (Game.topicsUsed[Talker2ID] == -1))
						{
							studentSelectInAreaInit = false;
							Game.talkingTo = Talker2ID;
							Game.showDialog((byte) 4, (byte) 42, (byte) 5);
						}
						else
						{
							Game.SetState((byte) 8);
						}

						return;
					}

					else if(AreaItems[ Game.currentLocation ][CurrentItem] == 0)
					{
						ItemActivated = false;
						Game.timeActive = Game.previousTimeActive;
						Game.setIndicatorLeft( (byte)4);
					}

					RedrawStates |= fullDrawMask;
				}
			}
		}
		// end hanging out with the follower
		else if ( KCanvas.m_keyPressed == 512 )
		{
			if (Game.Follower != -1 && Game.endHangOutEnabled && !ItemActivated)
			{
				// store follower status
				if (Game.Student_Schedule[Game.Follower][Game.currentTimeSlot] != -1)
				{
					Game.Student_State[Game.Follower] = 1;
					if (Game.currentLocation != 4)
					{
						if (Game.Student_Schedule[Game.Follower][Game.currentTimeSlot] / 3 == Game.currentLocation)
						{
							ActivityStudentId[Game.Student_Schedule[Game.Follower][Game.currentTimeSlot] % 3] = Game.Follower;
							StudentsPerformingActivity = true;
						}
					}
				}
				else
					Game.Student_State[Game.Follower] = 0;

				// say bye icon
				SayBye = null;
				ShowSayBye = false;

				Game.Follower = -1;

				RedrawStates |= fullDrawMask;
			}
		}
	}

	private final void DrawArea()
	{
		Graphics g = KGraphics.getGraphics();

		int i;

		if(Game.currentLocation <= 4)
		{
			g.setColor(AREA_BG_COLOR[Game.currentLocation]);
			// The area fill stops 30 pixels above the bottom of the screen, leaving that strip to
			// other drawing.
			g.fillRect(0, ACTION_BAR_HEIGHT, KCanvas.m_width, KCanvas.m_height-30-ACTION_BAR_HEIGHT);
		}

		if( !areaLoaded )
		{
			if( !areaPaused )
			{
				if(imgGradient != null){
					// The gradient image is tiled in 8 pixel wide strips across the screen.
					for(i=0;i<KCanvas.m_width;i+=8)
						KGraphics.drawImage(imgGradient,i, 0);
				}
				else
				{
					g.setColor(DIALOG_BG_COLORS[Game.currentLocation]);
					g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height-30);
				}

			}
			else
			{
				if(imgGradient != null){
					for(i=0;i<KCanvas.m_width;i+=8)
						KGraphics.drawImage(imgGradient,i, 0);
				}

			}

		}
		else
		{
			DrawFancyArea( areaX, areaY + areaYOffset );
		}

	}

	private final void LoadAreaActors( )
	{

		if ( animActors == null )
			animActors = new AnimInstance[ areaDecorationsData.length / 4 ];

		short animID = AREA_ANIMATIONS_ID[Game.currentLocation];
		// 4 values per actor: action, unused, x, y
		for ( int i = 0, j = 0; i < animActors.length; i++, j += 4 )
		{
			if ( j >= areaDecorationsData.length )
				return;

			int actionID = areaDecorationsData[ j ];
			// An action id of -2 leaves that actor slot null, so later loops must check for null.
			if ( actionID == -2 ) // actor is disabled, skip
			{
				continue;
			}

			if ( animActors[ i ] != null )
				animActors[ i ].reloadImages(false);
			else
			{
				animActors[ i ] = new AnimInstance(animID);
				animActors[i].changeAction(actionID, true, true);

				animActors[i].m_X=areaDecorationsData[ j + 2 ];
				animActors[i].m_Y=areaDecorationsData[ j + 3 ];
				animActors[i].m_update_hotspot=true;

			}
		}
	}

	private final void InitActivityPositions( )
	{
		int a = 0;
		// Activity records are 5 shorts: type, x, y, student id and one more; record a takes its
		// position from actor a.
		for ( int i = 0; i < areaActivitiesData.length; i+=5, a++ )
		{
			short type = areaActivitiesData[ i + 0];
			if ( type < 0 )
				continue;
			if (a >= animActors.length) continue;
			AnimInstance anim = animActors[a];
			areaActivitiesData[ i + 1 ] = (short)anim.m_X;
			areaActivitiesData[ i + 2 ] = (short)anim.m_Y;
		}
	}

	private final void MoveFancyArea( )
	{
		// Bits 1 and 2 are set every frame, so the action bar and area redraw continuously.
		RedrawStates |= 3;

		if ( areaManualMoving )
		{
			if ( KCanvas.m_keyPressed == 8 )
				vpY -= 10;
			else if ( KCanvas.m_keyPressed == 16 )
				vpY += 10;
			else if ( KCanvas.m_keyPressed == 2 )
				vpX -= 10;
			else if ( KCanvas.m_keyPressed == 4 )
				vpX += 10;
		}
		UpdateActors( );
		if ( areaManualMoving )
			return;
		if ( !vpDestReached )
		{
			// compute distance to the destination
			int vpDistanceX = vpDestX - vpX;
			int vpDistanceY = vpDestY - vpY;
			// decelerate along the path
			if ( vpX != vpDestX )
			{
				int n;
				// The viewport moves a quarter of the remaining distance per frame, at least 1
				// pixel; e.g. distance 40 steps 10, then 7 and so on.
				if ( KMath.abs( vpDistanceX ) < 4 )
					n = ( vpDistanceX < 0 ? -1 : +1 );
				else
					n = vpDistanceX >> 2;
				vpX += n;
			}
			if ( vpY != vpDestY )
			{
				int n;
				if ( KMath.abs( vpDistanceY ) < 4 )
					n = ( vpDistanceY < 0 ? -1 : +1 );
				else
					n = vpDistanceY >> 2;
				vpY += n;
			}
			else if ( vpX == vpDestX && vpY == vpDestY )
				vpDestReached = true;
		}
	}
	private final void UpdateActors( )
	{
		byte i;
		int j;

		byte currentStudentInActivity;

		// animate
		for ( j = 0; j < animActors.length; j++ )
		{
			if ( animActors[ j ] != null )
				animActors[ j ].updateAnimation();
		}

		// check state of actors for each activity
		for ( j = 0, i = 0; i < areaActivitiesData.length - 5; i += 5, j++ )
		{
			short type = areaActivitiesData[ i + 0];
			int deleteOldStudentOnActivity = 0;

			currentStudentInActivity = GetStudentOnActivity(Game.currentLocation, j );


			// See if the current student is in activity
			if ( Game.Follower != -1 && Game.Follower == currentStudentInActivity )
				deleteOldStudentOnActivity = 1;
			else
			{	// manage position only
				if ( currentStudentInActivity != -1 )
				{
					if(Game.currentLocation == 4) {

						int newIndex = j * 5;
						// At location 4 two activities share one actor, and the student animation
						// is stored per activity type on that actor.
						AnimInstance anim = animActors[j/2];
						if(anim.m_hotspotAnim[ type ] == null){
							anim.m_hotspotAnim[ type ] = new AnimInstance(STUDENTS_ANIMATION_ID[(int)(currentStudentInActivity)]);

							areaActivitiesData[ newIndex + 3] = (short)(currentStudentInActivity);
						}
						// changes action id of students according to their mood
						int newState = 12;
						// Students with mood state 0 play action 13, others action 12; the action
						// is only changed when it differs, so the animation is not restarted each
						// frame.
						if(Game.Student_MoodState[currentStudentInActivity] < 1) newState = 13;

						if(anim.m_hotspotAnim[ type ].m_currentActionID != newState){

							anim.m_hotspotAnim[ type ].changeAction(newState,true,true);
						}

					}
					else
					{
						if(currentStudentInActivity != areaActivitiesData[ i + 3])//if not equ. then reset postion
						{
							// prevents students from going where they mustn't
							if( (Game.Follower != -1) && areaActivitiesData[ i + 3] == Game.Follower && (Game.m_state == 44) )
								deleteOldStudentOnActivity = 0;
							else
								PlaceStudentOnActivity( (short)currentStudentInActivity, j );
						}

					}
				}
				else deleteOldStudentOnActivity = 1;
			}
			// The follower is never removed from an activity slot it occupies.
			if(deleteOldStudentOnActivity != 0 && (Game.Follower == -1 || areaActivitiesData[ i + 3] != Game.Follower))
			{
				RemoveStudentFromActivity(j);
			}

		}
	}

	/**
	 * Screen-side state for one area: the scrolling tile view, the actors placed on activity slots,
	 * the dialog talkers and the date-scene resources, each loaded in small steps so one frame does
	 * one unit of work.
	 */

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
		areaActivitiesData[a + 3] = s;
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
			AnimInstance actor;

			if ((actor = animActors[index]).m_hotspotAnim[hotspot] != null)
			{
				actor.m_hotspotAnim[hotspot] = actor.m_hotspotAnim[hotspot].release();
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
		cx = (ox < 0) ? (-ox) : 0;
		cy = (oy < 0) ? (-oy) : 0;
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
						Game.cheat4Angle += Game.cheat4AngleStep;

						if (Game.cheat4AngleStep > 0)
						{
							if (Game.cheat4Angle >= 180)
							{
								Game.cheat4Angle = 180;
								Game.cheat4AngleStep = -Game.cheat4AngleStep;
							}
						}
						else
						{
							if (Game.cheat4Angle <= 0)
							{
								Game.cheat4Angle = 0;
								Game.cheat4AngleStep = -Game.cheat4AngleStep;
							}
						}

						if (KMath.s_sin_table == null)
						{
							KMath.loadSinTable((short) 2049);
						}

						// Sine is fixed point with 14 fractional bits, so shifting by 3 then 14
						// gives a vertical bob of about -8 to 8 pixels.
						b = ((KMath.sin(Game.cheat4Angle) << 3) >> 14);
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
								if (animActors[index = (studentsInDorm[CurrentSubItem] >> 1)] != null)
								{
									genre = (byte) (studentsInDorm[CurrentSubItem] & 0x01);
									
									short hotspotPos = GetHotspotPosition(animActors[index], -1, genre);
									AnimInstance studentAnim;

									if ((studentAnim = animActors[index].m_hotspotAnim[genre]) != null)
									{
										byte frameLeft;
										byte frameRight;
										int total;
										byte frameTop;

										// frame infos are packed one byte per value
										frameLeft = (byte) ((b = GetAnimationActionFrameInfos(studentAnim, 0)) >> 24 & 0xFF);
										frameTop = (byte) ((b >> 8) & 0xFF);
										frameRight = (byte) ((b >> 16) & 0xFF);
										
										total = KMath.abs(frameRight - frameLeft);
										cx = animActors[index].m_X;
										
										if(Game.Student_IsMale(studentsInDorm[CurrentSubItem]))
											ox = frameLeft + (cx - 12 + (byte)(hotspotPos >> 8) + offX) + ((total - 9) >> 1);
										else
											ox = frameLeft + ((byte)(hotspotPos >> 8) + cx + 3 + offX) + ((total - 9) >> 1);
									
										// The arrow bobs by about 2 pixels using the same 14-bit
										// fixed-point sine.
										oy = frameTop - 4 - 1 + ((byte) hotspotPos + animActors[index].m_Y + offY) + ((KMath.sin(m_selection_arrow_degree) << 1) >> 14) - 5;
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

	/**
	 * Action bar, dialog mood/trust meter and dorm stats panel drawing; all geometry is in screen
	 * pixels taken from KCanvas dimensions.
	 */

	/** Draws action bar */
	private void DrawActionBar() {
		Graphics g = KGraphics.getGraphics();
		g.setColor(MENU_COLOR[Game.currentLocation]);
		g.fillRect(0, 0, KCanvas.m_width, ACTION_BAR_HEIGHT);

		// In location 4 the first slot shows the follower only while ShowStudent is set; otherwise
		// it shows character icon 8.
		if ((Game.currentLocation == 4) && (Game.Follower != -1) && (ShowStudent))
			DrawIcon(g, CharacterIcons, ActionBarItemXPos[0],
					3 + actionBar_shift, Game.Follower, (byte) 0);
		else
			DrawIcon(g, CharacterIcons, ActionBarItemXPos[0],
					3 + actionBar_shift, (byte) 8, (byte) 0);

		// Outside location 4 the follower gets an extra icon 33 pixels right of the first slot.
		if ((Game.currentLocation != 4) && (Game.Follower != -1))
			DrawIcon(g, CharacterIcons, ActionBarItemXPos[0] + 33,
					3 + actionBar_shift, Game.Follower, (byte) 0);

		if (Game.currentLocation == 4) {
			// Slot 0 and the last slot are drawn separately, so only the middle slots are looped;
			// slot i uses entry i - 1 of MenuItems or ActivityStudentId.
			for (int i = 1; i < ActionBarItemWidth.length - 1; i++)
				if (ActionBarItemEnabled[i]) {
					DrawIcon(g, MenuItems, ActionBarItemXPos[i],
							3 + actionBar_shift, (byte) (i - 1), (byte) 1);
				}
		} else {
			for (int i = 1; i < ActionBarItemWidth.length - 1; i++)
				if (ActionBarItemEnabled[i]) {
					if ((ActivityStudentId[(i - 1)] != -1) && (ShowStudent))
						DrawIcon(g, CharacterIcons, ActionBarItemXPos[i],
								3 + actionBar_shift,
								ActivityStudentId[(i - 1)], (byte) 0);
					else {
						// Each location owns three consecutive activity frames, so location 2,
						// slot 1 uses frame 2 * 3 + 0 = 6.
						DrawIcon(g, Activities, ActionBarItemXPos[i],
								3 + actionBar_shift,
								(byte) (Game.currentLocation * 3 + (i - 1)),
								(byte) 1);
					}
				}
		}

		// The last slot is a fixed 19x31 region of MenuItems at x 124, framed by the 20x32
		// rectangle drawn after it.
		KGraphics.drawRegion(MenuItems, 124, 0, 19, 31, 0,
				ActionBarItemXPos[(ActionBarItemWidth.length - 1)] + 1,
				3 + actionBar_shift + 1);

		g.setColor(0);
		g.drawRect(
				ActionBarItemXPos[(ActionBarItemWidth.length - 1)],
				3 + actionBar_shift, 20, 32);
	}

	/**
	 * Shows trust/mood meter
	 */
	public final void showTrustMood(int mode, byte studentIndex) {
		moodTrustStudentIdx = studentIndex;
		trustMoodDisplayMode = mode;
		if (imgPlusMinus == null)
			imgPlusMinus = KResource.load((short) 3072, 1);
		int off = 20;
		int padW = 4;
		// Box width is sized for three digits regardless of the actual values.
		int w = TextWidth("000".toCharArray(), 0, 3);
		dialogMoodTrustW = 0;
		// Bit 0x1 of mode enables the mood box and bit 0x2 the trust box; each adds off + w + 2 *
		// padW to the meter width.
		if ((trustMoodDisplayMode & 0x1) == 1) {
			if (MoodIcons == null)
				MoodIcons = KResource.load((short) 16390, 1);
			dialogMoodTrustW += (short) (off + w + padW * 2);
		}
		if ((trustMoodDisplayMode & 0x2) == 2) {
			if (imgTrust == null)
				imgTrust = KResource.load((short) 3074, 1);
			dialogMoodTrustW += (short) (off + w + padW * 2);
		}
		// The meter is right-aligned and starts 30 pixels above the bottom, then slides up to 50
		// pixels above it.
		dialogMoodTrustX = (short) (KCanvas.m_width - dialogMoodTrustW);
		dialogMoodTrustY = (short) (KCanvas.m_height - 30);
		dialogMoodTrustMaxY = (short) (KCanvas.m_height - 30 - 20);
		if ((trustMoodDisplayMode & 0x1) == 1) {
			// Stats are 16.16 fixed point; only the integer part is shown, so 0x00050000 displays
			// as 5.
			prevMood = Game.Student_Stats[moodTrustStudentIdx][4];
			txtMood = new String((new StringBuffer()).append("").append(
					prevMood >> 16).toString()).toCharArray();
		}
		if ((trustMoodDisplayMode & 0x2) == 2) {
			prevTrust = Game.Student_Stats[moodTrustStudentIdx][5];
			txtTrust = new String((new StringBuffer()).append("").append(
					prevTrust >> 16).toString()).toCharArray();
		}
		// Packed bonus state: high nibble is the mood sign, low nibble the trust sign; 0 is plus,
		// 1 is minus, 3 is none. 51 is 0x33, so both start hidden.
		moodTrustBonusType = (byte) 51;
		moodTrustBonusFrame = 0;
	}

	/**
	 * Hides trust/mood meter
	 */
	public final void hideTrustMood() {
		trustMoodDisplayMode = 0;
		if (MoodIcons != null)
			MoodIcons = KResource.releaseRes(MoodIcons.ro_hHandle);
		if (imgPlusMinus != null)
			imgPlusMinus = KResource.releaseRes(imgPlusMinus.ro_hHandle);
		if (imgTrust != null)
			imgTrust = KResource.releaseRes(imgTrust.ro_hHandle);
		txtTrust = txtMood = null;
	}

	private int moveTrustMood() {
		// While this scene variable is positive the meter is frozen and reports no change.
		if (MMSceneState.mm_variable[16] > 0)
			return 0;

		int TrustBar = Game.Student_Stats[moodTrustStudentIdx][5];
		int MoodBar = Game.Student_Stats[moodTrustStudentIdx][4];
		// The sign types and their rise offsets are unpacked here and repacked at the end, because
		// moodTrustBonusFrame holds mood in the upper 16 bits and trust in the lower 16.
		byte moodTrustBonusMood = (byte) ((moodTrustBonusType & 0xf0) >> 4);
		byte moodTrustBonusTrust = (byte) (moodTrustBonusType & 0xf);
		short moodTrustBonusMoodY = (short) (moodTrustBonusFrame >> 16);
		short moodTrustBonusTrustY = (short) (moodTrustBonusFrame & 0xffff);
		int result = 0;
		// the sign positions are measured from the meter position before this step
		short previousY = dialogMoodTrustY;
		// Sign rise speed grows with the distance between the meter and the dialog bottom, one
		// pixel per 32 of gap.
		int speed = (dialogMoodTrustY - DialogTop + DialogBoxHeight) >> 5;

		if ((KSound.s_enabled) && (playSound)) {
			Game.SoundPlay(6, false);
			playSound = false;
		}

		// Slide up 4 pixels per call, clamped so the meter stops exactly at the max Y.
		if (dialogMoodTrustY > dialogMoodTrustMaxY) {
			dialogMoodTrustY = (short) (dialogMoodTrustY - 4);
			if (dialogMoodTrustY < dialogMoodTrustMaxY)
				dialogMoodTrustY = dialogMoodTrustMaxY;
			result = 1;
		} else {
			dialogMoodTrustY = dialogMoodTrustMaxY;
			if ((trustMoodDisplayMode & 0x1) == 1) {
				// A changed stat restarts its sign at offset 0, plus for a rise and minus for a
				// drop, and returns 3.
				if (prevMood != MoodBar) {
					moodTrustBonusMood = (byte) (MoodBar > prevMood ? 0 : 1);
					txtMood = new String((new StringBuffer()).append("")
							.append(MoodBar >> 16).toString()).toCharArray();
					prevMood = MoodBar;
					moodTrustBonusMoodY = 0;
					result = 3;
				} else if ((short) (previousY - moodTrustBonusMoodY - 33 - 11) > DialogTop
						+ DialogBoxHeight) {
					moodTrustBonusMoodY += ((short) speed);
					result = 1;
				} else {
					moodTrustBonusMood = 3;
					result = 2;
				}
			}
			if ((trustMoodDisplayMode & 0x2) == 2) {
				if (prevTrust != TrustBar) {
					moodTrustBonusTrust = (byte) (TrustBar > prevTrust ? 0 : 1);
					txtTrust = new String((new StringBuffer()).append("")
							.append(TrustBar >> 16).toString()).toCharArray();
					prevTrust = TrustBar;
					moodTrustBonusTrustY = 0;
					result = 3;
				} else if (moodTrustBonusTrust < 3) {
					if ((short) (previousY - 33 - moodTrustBonusTrustY - 11) > DialogTop
							+ DialogBoxHeight) {
						moodTrustBonusTrustY += ((short) speed);
						result = 1;
					} else {
						moodTrustBonusTrust = 3;
						result = 2;
					}
				}
			}
			moodTrustBonusType = (byte) ((moodTrustBonusMood << 4) | moodTrustBonusTrust);
			moodTrustBonusFrame = (moodTrustBonusMoodY << 16)
					| moodTrustBonusTrustY;
		}
		return result;
	}

	private void drawTrustMood() {
		Graphics g = KGraphics.getGraphics();
		if (trustMoodDisplayMode <= 0)
			return;
		byte moodTrustBonusMood = (byte) ((moodTrustBonusType & 0xf0) >> 4);
		byte moodTrustBonusTrust = (byte) (moodTrustBonusType & 0xf);
		short moodTrustBonusMoodY = (short) (moodTrustBonusFrame >> 16);
		short moodTrustBonusTrustY = (short) (moodTrustBonusFrame & 0xffff);
		short x = dialogMoodTrustX;
		short y = dialogMoodTrustY;
		int off = 20;
		int w = TextWidth("000".toCharArray(), 0, 3) + 6;
		if ((trustMoodDisplayMode & 0x1) != 0) {
			// A sign is drawn only while its position stays below the dialog box.
			if ((moodTrustBonusMood < 3) && ((short) (y - moodTrustBonusMoodY - 33) > DialogTop + DialogBoxHeight))
				DrawTrustMoodSign(x, (short) (y - moodTrustBonusMoodY - 33),
						moodTrustBonusMood);
			DrawMoodIcon(g, MoodIcons, x, y, (byte) 2);
			x = (short) (x + off);
			g.setColor(16777215);
			g.fillRect(x, y, w, 20 - 1);
			g.setColor(0);
			g.drawRect(x - 1, y, w + 1, 20 - 1);
			int strWidth = TextWidth(txtMood, 0, txtMood.length);
			int strHeight = TextHeight(txtMood, 0, txtMood.length, true);
			drawText(txtMood, 0, txtMood.length, x + (w - strWidth >> 1), y
					+ (20 - strHeight >> 1), true);
			x = (short) (x + w);
		}
		if ((trustMoodDisplayMode & 0x2) != 0) {
			if (moodTrustBonusTrust < 3) {
				short signY = (short) (y - 33 - moodTrustBonusTrustY);
				if (y > DialogTop + DialogBoxHeight)
					DrawTrustMoodSign(x, signY, moodTrustBonusTrust);
			}
			
			// drawLSicons is raised only around these DrawIcon calls and lowered right after, so
			// other icon draws are not affected.
			drawLSicons = true;
			DrawIcon(g, imgTrust, x, y, (byte) 0, (byte) 0);
			drawLSicons = false;
			
			x = (short) (x + off);
			g.setColor(16777215);
			g.fillRect(x, y, w, 20 - 1);
			g.setColor(0);
			g.drawRect(x - 1, y, w + 1, 20 - 1);
			if (AnimateSelection)
				drawTriangle(g, dialogMoodTrustX - 6 - 5 + (1 + ArrowOffset),
						dialogMoodTrustY + 10, 6, 12, 16711680, 0, (byte) 0);
			int strWidth = TextWidth(txtTrust, 0, txtTrust.length);
			int strHeight = TextHeight(txtTrust, 0, txtTrust.length, true);
			drawText(txtTrust, 0, txtTrust.length, x + (w - strWidth >> 1), y
					+ (20 - strHeight >> 1), true);
		}
	}

	/**
	 * 0 draws the 11x11 plus and 1 the 11x5 minus from imgPlusMinus; any other value, including
	 * the hidden value 3, draws nothing.
	 */
	private void DrawTrustMoodSign(int x, int y, int moodTrustBonus) {
		KRes img = null;
		int sx = 0, sy = 0, sw = 0, sh = 0;
		switch (moodTrustBonus) {
		case 0:
			img = imgPlusMinus;
			sx = 0;
			sy = 0;
			sw = 11;
			sh = 11;
			break;
		case 1:
			img = imgPlusMinus;
			sx = 0;
			sy = 11;
			sw = 11;
			sh = 5;
			break;
		default:
			return;
		}
		KGraphics.drawRegion(img, sx, sy, sw, sh, 0, x, y);
	}

	public final boolean MoveDialogTrustMoodMeter() {
		if (trustMoodDisplayMode <= 0)
			return false;
		// 1 means still moving, so redraw everything; 2 means animation finished, so restore the
		// default indicators; 3 means a stat changed, so set the indicators and limit redraws to
		// mask 29.
		switch (moveTrustMood()) {
		default:
			break;
		case 1:
			RedrawStates = fullDrawMask;
			return true;
		case 2:
			setDialogDefaultIndicators();
			return true;
		case 3:
			Game.setIndicatorLeft((byte) 0);
			Game.setIndicatorCenter((byte) 0);
			Game.setIndicatorRight((byte) 3);
			RedrawStates = 29;
			fullDrawMask = 29;
			return true;
		}
		return false;
	}

	private void drawStats(Graphics g, int startX, int y) {
		int x;
		drawLSicons = true;
		int length = 4;
		// Four stat icons, then mood and trust, each DI_width + 1 apart, match the six bars below.
		for (byte icon = 0; icon < length; icon = (byte) (icon + 1)) {
			x = startX + icon * (DI_width + 1);
			DrawIcon(g, StatsIcons, x, y, icon, (byte) 0);
		}
		DrawMoodIcon(g, MoodIcons, startX + 4 * (DI_width + 1), y,
				Game.Student_MoodState[studentsInDorm[studentSelectedIndex]]);
		DrawIcon(g, imgTrust, startX + 5 * (DI_width + 1), y, (byte) 0,
				(byte) 0);
		drawLSicons = false;
		y += 20;
		g.setColor(0);
		g.fillRect(startX, y, 115, 32);
		for (int i = 0; i < 6; i++) {
			g.setColor(16777215);
			g.fillRect(startX + i * 19 + 1, y, 18, 31);
			// Bar height is value / 100 scaled to 31 pixels in 16.16 fixed point, so a bar fills
			// 31 pixels only when the stat is about 100 << 16.
			int v = Game.Student_Stats[studentsInDorm[studentSelectedIndex]][i] / 100;
			v = v * 31 >> 16;
			g.setColor(STATS_COLOR[i]);
			g.fillRect(startX + i * 19 + 1, y + (31 - v), 18, v);
			char[] str = String
					.valueOf(Game.Student_Stats[studentsInDorm[studentSelectedIndex]][i] >> 16)
					.toCharArray();
			drawText(str, 0, str.length, (startX + i * 19 + 1)
					+ (8 - (TextWidth(str, 0, str.length) >> 1)), y + 1, true);
		}
	}

	/**
	 * Repaints the whole PDA screen, but only when bit 0 of RedrawStates is set; that bit is
	 * cleared again at the end, so each request produces exactly one full repaint and later frames
	 * draw nothing until the bit is set again.
	 */
	private void DrawPDA() {
		Graphics g = KGraphics.getGraphics();
		if((this.RedrawStates & 1) == 1) {
			g.setColor(13395660);
			g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
			this.PDAIconH = 3 + actionBar_shift;
			int k = 0;

			// Icons sit side by side in the PDAIcons sheet in 35-pixel columns, so item y uses the
			// column starting at 35*y; ActionBarItemXPos must hold at least as many entries as
			// ActionBarItemWidth.
			for(int y = 0; y < this.ActionBarItemWidth.length; ++y) {
				KGraphics.drawRegion(this.PDAIcons, k, 0, 35, 35, 0, (int)this.ActionBarItemXPos[y], 3 + actionBar_shift);
				k += 35;
			}

			KGraphics.drawRegion(this.OlymposIcons, 0, 0, 36, 24, 0, KCanvas.m_width - 6 - 36, 3 + actionBar_shift);
			this.drawText(this.MoneyStr.toCharArray(), 0, this.MoneyStr.length(), KCanvas.m_width - 6 - this.MoneyStrWidth, 30 + actionBar_shift, true);
			this.DrawDescriptorBubble(g, 12512765, 31671, this.currentPDASelection);
			if(this.currentPDASelection == 0) {
				// Selection 0 shows a fixed word centred on the screen, while other selections use
				// their own label, placed from the bubble's left edge plus a per-item offset.
				this.drawText(Game.getWords(1218).toLowerCase().toCharArray(), 0, Game.getWords(1218).length(), KCanvas.m_width - Game.fontBlackSmall.textWidth(Game.getWords(1218).toCharArray(), 0, Game.getWords(1218).length()) >> 1, this.ItemDescriptorYPos + 1 + (bubble_offset >> 1), true);
			} else {
				this.drawText(this.ActionBarItemStr[this.currentPDASelection].toLowerCase().toCharArray(), 0, this.ActionBarItemStr[this.currentPDASelection].length(), (KCanvas.m_width >> 1) - (this.ItemDescriptorWidth >> 1) + this.ActionBarItemStrXOffset[this.currentPDASelection], this.ItemDescriptorYPos + 1 + (bubble_offset >> 1), true);
			}

			// The selection frame is two pixels thick, with short vertical ticks at each corner,
			// reaching 3 pixels up from the bottom edge and 2 down from the top edge; it is drawn
			// around the 35-pixel icon row starting at PDAIconH.
			g.setColor(12512765);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] - 1, this.PDAIconH + 35, (int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection] + 1, this.PDAIconH + 35);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] - 1, this.PDAIconH + 35 - 1, (int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection] + 1, this.PDAIconH + 35 - 1);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] - 2, this.PDAIconH, (int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection] + 1, this.PDAIconH);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] - 2, this.PDAIconH - 1, (int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection] + 1, this.PDAIconH - 1);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] - 1, this.PDAIconH + 35, (int)this.ActionBarItemXPos[this.currentPDASelection] - 1, this.PDAIconH + 35 - 3);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] - 2, this.PDAIconH + 35, (int)this.ActionBarItemXPos[this.currentPDASelection] - 2, this.PDAIconH + 35 - 3);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection], this.PDAIconH + 35, (int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection], this.PDAIconH + 35 - 3);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection] + 1, this.PDAIconH + 35, (int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection] + 1, this.PDAIconH + 35 - 3);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] - 1, this.PDAIconH, (int)this.ActionBarItemXPos[this.currentPDASelection] - 1, this.PDAIconH + 2);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] - 2, this.PDAIconH, (int)this.ActionBarItemXPos[this.currentPDASelection] - 2, this.PDAIconH + 2);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection], this.PDAIconH, (int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection], this.PDAIconH + 2);
			g.drawLine((int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection] + 1, this.PDAIconH, (int)this.ActionBarItemXPos[this.currentPDASelection] + this.ActionBarItemWidth[this.currentPDASelection] + 1, this.PDAIconH + 2);
			if(this.AnimateSelection) {
				g.setColor(13395660);
				// The single row at areaY is overdrawn in the background colour before the arrow
				// is drawn, and the arrow moves up and down with SelectAnimYOffset.
				g.drawLine(0, this.areaY, KCanvas.m_width, this.areaY);
				this.drawTriangle(g, (int)this.ActionBarItemXPos[this.currentPDASelection] + (this.ActionBarItemWidth[this.currentPDASelection] >> 1), this.ItemDescriptorArrowYPos + 1 + this.SelectAnimYOffset, 6, 3, 16711680, 0, (byte)4);
			}


			// A lighter fill marks the content box as active, but only while goals (state 1) are
			// being browsed inside the section.
			if(this.PDAState == 1 && this.PDAInSection) this.DrawBox(g, this.PDAContentXPos, this.PDAContentYPos, this.PDAContentW, this.PDAContentH, 15725311, new int[]{6697932, 15725311, 6697932}, false);
			else this.DrawBox(g, this.PDAContentXPos, this.PDAContentYPos, this.PDAContentW, this.PDAContentH, 12174067, new int[]{6697932, 12174067, 6697932}, false);

			int y;
			switch(this.PDAState) {
			case 0:
				if(this.PDAInSection) {
					// studentSelectedIndex indexes studentsInDorm, whose entry then indexes
					// Student_Names; both must be in range whenever the section is open.
					this.storeMessage = Game.getWords(Game.Student_Names[this.studentsInDorm[this.studentSelectedIndex]]);
					k = KCanvas.m_width - Game.fontBlackSmall.textWidth(this.storeMessage.toCharArray(), 0, this.storeMessage.length()) >> 1;
					y = this.PDAContentYPos + this.PDAContentH / 4;
					this.drawText(this.storeMessage.toCharArray(), 0, this.storeMessage.length(), k, y, true);
				}

				// Student icons are 33 pixels tall and centred vertically in the content box.
				this.drawStudentIcons(g, this.PDAContentYPos + (this.PDAContentH - 33 >> 1));
				break;
			case 1:
				// Nothing is drawn for an empty goal slot, so no slider or arrows appear for it.
				if(Goal.currentGoals[this.CurrentPDASectionItem] != null) {
					y = this.PDAContentYPos + 3 + 5 + 6;
					k = this.PDAContentXPos + 3 + 5 + 6;
					// Goal text is clipped to the box interior minus its 3-pixel border; the clip
					// is reset to the full screen before the arrows and slider, which sit on or
					// outside that border.
					g.setClip(this.PDAContentXPos + 3, this.PDAContentYPos + 3, this.PDAContentW - 6, this.PDAContentH - 6);
					this.DrawScrollableText(Goal.getGoal(this.CurrentPDASectionItem).getName(), k, y, this.PDAContentW - 6 - 10 - 12, this.PDAContentH - 8, this.PDAGoalScrollData, (byte)0);
					short numSlots = this.getSizeByLineCount(Game.fontBlackSmall.m_height, this.getNumLinesByText(Goal.getGoal(this.CurrentPDASectionItem).getName(), this.PDAContentW - 4, 0, 0, 0), 0, 0);
					// The upper 16 bits of PDAGoalScrollData hold the vertical scroll position.
					int scrollY = this.PDAGoalScrollData >> 16;
					int rewardsY = this.PDAContentYPos + 5 * this.PDAContentH / 8;
					int textHeight = numSlots + this.PDAScrollAdditionalYSpace;
					this.drawText(this.RewardsStr.toCharArray(), 0, this.RewardsStr.length(), this.PDAContentXPos + (this.PDAContentW - this.RewardStrWidth >> 1), rewardsY, true);
					// These two calls discard their results and have no effect on drawing.
					this.RewardsStr.toCharArray();
					this.RewardsStr.length();
					int iconY = this.PDAContentYPos + this.PDAContentH - 3 - 5 - 6 - 24;
					KGraphics.drawRegion(this.OlymposIcons, 0, 24, 36, 24, 0, this.LPIconXPos, iconY);
					String lpText = ": " + String.valueOf(Goal.getGoal(this.CurrentPDASectionItem).lp);
					int lpTextHeight = this.TextHeight(lpText.toCharArray(), 0, lpText.length(), true);
					int textX = this.LPIconXPos + 3 + 36;
					this.drawText(lpText.toCharArray(), 0, lpText.length(), textX, iconY + (24 - lpTextHeight >> 1), true);
					// The olympos icon follows the LP value, placed after a 12-pixel gap plus the
					// reserved width of the value text.
					int olymposX = textX + (this.RewardValueStrWidth + 12);
					KGraphics.drawRegion(this.OlymposIcons, 0, 0, 36, 24, 0, olymposX, iconY);
					olymposX += 42;
					String olymposText = " : " + String.valueOf(Goal.getGoal(this.CurrentPDASectionItem).olympos);
					this.drawText(olymposText.toCharArray(), 0, olymposText.length(), olymposX, iconY + (24 - lpTextHeight >> 1), true);
					g.setClip(0, 0, KCanvas.m_width, KCanvas.m_height);
					if(this.PDAInSection) {
						g.setColor(6697932);
						// The double chevrons on both sides are shown only when there is more than
						// one goal to page through.
						if(Goal.getNumGoals() > 1) {
							k = this.PDAContentXPos + 3;
							y = this.PDAContentYPos + this.PDAContentH - 7;
							g.drawLine(k, y, k + 3, y - 3);
							g.drawLine(k, y, k + 3, y + 3);
							k += 2;
							g.drawLine(k, y, k + 3, y - 3);
							g.drawLine(k, y, k + 3, y + 3);
							k = this.PDAContentXPos + this.PDAContentW - 4;
							y = this.PDAContentYPos + this.PDAContentH - 7;
							g.drawLine(k, y, k - 3, y - 3);
							g.drawLine(k, y, k - 3, y + 3);
							k -= 2;
							g.drawLine(k, y, k - 3, y - 3);
							g.drawLine(k, y, k - 3, y + 3);
						}

						// A slider appears only when the text plus the extra spacing is taller
						// than the visible area (box height minus 8).
						if(textHeight > this.PDAContentH - 8) {
							k = this.PDAContentYPos + this.FindSliderY(textHeight, this.PDAContentH - 8, this.PDAContentH, scrollY);
							this.DrawSlider(this.PDAContentXPos + this.PDAContentW, k, 6697932, 12512765);
						}
					}
				}
				break;
			case 2: {
				int chapterY = this.PDAContentYPos + this.PDAContentH / 5;
				this.drawText(this.ChapterStr.toCharArray(), 0, this.ChapterStr.length(), this.PDAContentXPos + (this.PDAContentW - this.TextWidth(this.ChapterStr.toCharArray(), 0, this.ChapterStr.length()) >> 1), chapterY + 3, true);
				// The bar is centred horizontally and placed two text heights above the box's
				// vertical middle; the outline is 2 pixels larger than the fill on each axis.
				short barY = (short)(this.PDAContentYPos + (this.PDAContentH >> 1) - (this.LPTextHeight << 1) + 1);
				int barX = this.PDAContentXPos + (this.PDAContentW - this.LPProgressionWidth >> 1);
				g.setColor(0);
				this.fillRoundRect(barX, barY - 1, this.LPProgressionWidth, this.LPTextHeight + 2, 4);
				g.setColor(16766587);
				this.fillRoundRect(barX + 1, barY, this.LPProgressionWidth - 2, this.LPTextHeight, 4);
				g.setColor(12916762);
				// A zero-width meter is skipped, so an empty bar shows only its background.
				if(this.LPProgressionMeterWidth != 0) this.fillRoundRect(barX + 1, barY, this.LPProgressionMeterWidth, this.LPTextHeight, 4);
				if(this.LPProgressionMeterWidth > 15) {
					// Four flames are drawn, each taking the next entry of FLAME_COLORS and
					// wrapping the index to 0 at the array length, so the colours rotate across
					// frames; the meter must be wider than 15 pixels so the widest flame starts
					// inside the bar.
					this.drawFlame(g, barX + 1 + this.LPProgressionMeterWidth - 15, barY + (this.LPTextHeight >> 1), 15, this.LPTextHeight, FLAME_COLORS[this.CurrentFlameColor++]);
					if((int)this.CurrentFlameColor == FLAME_COLORS.length) this.CurrentFlameColor = 0;

					this.drawFlame(g, barX + 1 + this.LPProgressionMeterWidth - 13, barY + (this.LPTextHeight >> 1), 13, this.LPTextHeight, FLAME_COLORS[this.CurrentFlameColor++]);
					if((int)this.CurrentFlameColor == FLAME_COLORS.length) this.CurrentFlameColor = 0;
					
					this.drawFlame(g, barX + 1 + this.LPProgressionMeterWidth - 11, barY + (this.LPTextHeight >> 1), 10, this.LPTextHeight - 2, FLAME_COLORS[this.CurrentFlameColor++]);
					if((int)this.CurrentFlameColor == FLAME_COLORS.length) this.CurrentFlameColor = 0;
					
					this.drawFlame(g, barX + 1 + this.LPProgressionMeterWidth - 8, barY + (this.LPTextHeight >> 1), 6, this.LPTextHeight - 4, FLAME_COLORS[this.CurrentFlameColor++]);
					if((int)this.CurrentFlameColor == FLAME_COLORS.length) this.CurrentFlameColor = 0;
					
					// Anchor mode 3 centres the heart on its point; mode 20 is restored right
					// after so later draws keep the default anchoring.
					KGraphics.setAnchorMode(Graphics.VCENTER | Graphics.HCENTER);
					// Heart at the meter's tip, kept inside the bar
					int heartX = barX + 1 + this.LPProgressionMeterWidth - 2;
					// The heart is kept inside the bar by pulling it back from the right end: the
					// small 10x10 heart by 5 pixels when currentLimit is 25, the 15x15 heart by 7
					// pixels otherwise.
					if(this.currentLimit == 25) {
						if(heartX + 5 > barX + this.LPProgressionWidth) heartX = barX + this.LPProgressionWidth - 5;
						KGraphics.drawRegion(this.Hearts, 0, 15, 10, 10, 0, heartX, barY + (this.LPTextHeight >> 1) + 1);
					} else {
						if(heartX + 7 > barX + this.LPProgressionWidth) heartX = barX + this.LPProgressionWidth - 7;
						KGraphics.drawRegion(this.Hearts, 0, 0, 15, 15, 0, heartX, barY + (this.LPTextHeight >> 1) + 1);
					}
					KGraphics.setAnchorMode(Graphics.TOP | Graphics.LEFT);
				}

				// Both labels are vertically centred on the bar using the height of the target
				// text; the LP label ends 1 pixel left of the bar and the target label starts 1
				// pixel right of it.
				int textOffsetY = this.LPTextHeight - this.TextHeight(this.LPTargetStr.toCharArray(), 0, this.LPTargetStr.length(), true) >> 1;
				this.drawText(this.LPStr.toCharArray(), 0, this.LPStr.length(), barX - this.TextWidth(this.LPStr.toCharArray(), 0, this.LPStr.length()) - 1, barY + textOffsetY, true);
				this.drawText(this.LPTargetStr.toCharArray(), 0, this.LPTargetStr.length(), barX + this.LPProgressionWidth + 1, barY + textOffsetY, true);

				// The calendar sits two-thirds of the way down and one-fifth of the way across;
				// for example, a box 150 high starting at y 40 gives calendarY = 40 + 300/3 = 140.
				int calendarY = this.PDAContentYPos + (this.PDAContentH << 1) / 3;
				int calendarX = this.PDAContentXPos + (this.PDAContentW << 1) / 10;
				KGraphics.drawImage(this.CalendarImg, calendarX, calendarY);
				calendarY += 4;
				this.drawText(this.DayStr.toCharArray(), 0, this.DayStr.length(), calendarX + 2 + ((Image)this.CalendarImg.ro_ref).getWidth(), calendarY + 1, true);
				calendarY -= 4;
				g.setColor(6632139);
				// The rank badge frame is centred on the rank text, which ends at 9/10 of the box
				// width minus 3.
				int rankX = this.PDAContentXPos + this.PDAContentW * 9 / 10 - 3 - (this.RankStrWidth >> 1) - 11;
				g.drawRect(rankX - 5, calendarY, 29, 28);
				g.fillRect(rankX - 3, calendarY + 2, 26, 25);
				rankX++;
				calendarY += 6;
				this.DrawPromotionBadge(this.BadgeIcons, rankX, calendarY, Game.cupidRank);
				int rankTextX = this.PDAContentXPos + this.PDAContentW * 9 / 10 - 3 - this.RankStrWidth - 1;
				calendarY += 25;
				this.drawText(this.RankStr.toCharArray(), 0, this.RankStr.length(), rankTextX, calendarY + 2, true);
				break;
			}
			// Every state from 3 to 15 except 12 shows a store page.
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
			case 14:
			case 15:
				this.drawStore(g);
				break;
			case 12:
				if(this.showStats) {
					this.storeMessage = this.processText(Game.getWords(Game.PDA_STATS_EQUIP_STR_INDEX[this.pdaSelectedItem]).toCharArray(), this.studentsInDorm[this.studentSelectedIndex]);
					k = KCanvas.m_width - Game.fontBlackSmall.textWidth(this.storeMessage.toCharArray(), 0, this.storeMessage.length()) >> 1;
					y = this.PDAContentYPos + 20;
					this.DrawIcon(g, this.CharacterIcons, KCanvas.m_width - 33 >> 1, y, this.studentsInDorm[this.studentSelectedIndex], (byte)0);
					y += 1 + 42;
					this.drawText(this.storeMessage.toCharArray(), 0, this.storeMessage.length(), k, y, true);
					y += 16;
					y += 18;
					y += -5;
					// The stats block is centred assuming it is 115 pixels wide (100 + 8 + 1 + 6);
					// the result is passed on as a byte.
					k = KCanvas.m_width - 100 - 8 - 1 - 6 >> 1;

					this.drawStats(g, y, (byte)k);
				} else if(this.showEquip) {
					this.storeMessage = this.processText(Game.getWords(Game.PDA_STATS_EQUIP_STR_INDEX[this.pdaSelectedItem]).toCharArray(), this.studentsInDorm[this.studentSelectedIndex]);
					k = KCanvas.m_width - Game.fontBlackSmall.textWidth(this.storeMessage.toCharArray(), 0, this.storeMessage.length()) >> 1;
					y = this.PDAContentYPos + 20;
					this.DrawIcon(g, this.CharacterIcons, KCanvas.m_width - 33 >> 1, y, this.studentsInDorm[this.studentSelectedIndex], (byte)0);
					y += 1 + 42;
					this.drawText(this.storeMessage.toCharArray(), 0, this.storeMessage.length(), k, y, true);
					y += 20;
					k = KCanvas.m_width - Game.fontBlackSmall.textWidth(Game.getWords(1180).toCharArray(), 0, Game.getWords(1180).length()) >> 1;
					this.drawText(Game.getWords(1180).toCharArray(), 0, Game.getWords(1180).length(), k, y, true);
					y += this.TextHeight(Game.getWords(1180).toCharArray(), 0, Game.getWords(1180).length(), true) + 10;
					k = KCanvas.m_width - (12 + this.strListLargestWidth + 10) >> 1;
					g.setColor(12512765);
					int row = 0;
					int shiftX = 0;

					for(int i = 0; i < this.strList.length; ++i) {
						// Bit i of the student's item mask matches strList[i]; the byte cast
						// leaves only 8 usable bits, so at most 8 entries can be shown, and
						// unowned items take no row.
						if(Game.Student_HasItem(this.studentsInDorm[this.studentSelectedIndex], (byte)(1 << i))) {
							this.DrawBox(g, k - shiftX, y - 3, 13, 14, 12512765, new int[]{0, 12512765}, false);
							if(Game.Student_IsItemEquipped(this.studentsInDorm[this.studentSelectedIndex], (byte)(1 << i))) {
								KGraphics.drawRegion(this.CheckIcon, 0, 0, 10, 10, 0, k + 1 - shiftX, y - 1);
							}

							if(i == this.itemSelectedIndex) {
								g.setColor(12512765);
								g.fillRect(k + 12 + 10 - 1 - shiftX, y - 2, this.strListLargestWidth + 2, Game.fontBlackSmall.m_height);
							}

							this.drawText(this.strList[i].toCharArray(), 0, this.strList[i].length(), k + 12 + 10 - shiftX, y, true);
							y += Game.fontBlackSmall.m_height + 4;
						}
					}
				} else {
					this.storeMessage = this.processText(Game.getWords(Game.PDA_STATS_EQUIP_STR_INDEX[this.pdaSelectedItem]).toCharArray(), this.studentsInDorm[this.studentSelectedIndex]);
					k = KCanvas.m_width - Game.fontBlackSmall.textWidth(this.storeMessage.toCharArray(), 0, this.storeMessage.length()) >> 1;
					y = this.PDAContentYPos + 20;
					this.DrawIcon(g, this.CharacterIcons, KCanvas.m_width - 33 >> 1, y, this.studentsInDorm[this.studentSelectedIndex], (byte)0);
					y += 1 + 42;
					this.drawText(this.storeMessage.toCharArray(), 0, this.storeMessage.length(), k, y, true);
					y = this.PDAContentYPos + (this.PDAContentH << 1) / 3;
					// drawLSicons is set only while these two icons are drawn and cleared again
					// right after.
					drawLSicons = true;
					this.DrawIcon(g, this.equipStatIcon, iconsPositionsX[3], y, (byte)0, (byte)1);
					this.DrawIcon(g, this.equipStatIcon, iconsPositionsX[4], y, (byte)1, (byte)1);
					// Selectable icons begin at index 3 of iconsPositionsX, so pdaSelectedItem 0
					// or 1 chooses entry 3 or 4; offsetTriangle pushes both arrows outward by the
					// same amount.
					this.drawBoxSelection(g, iconsPositionsX[this.pdaSelectedItem + 3] + 2, y + 2, DI_width - 2, DI_height - 2, 14942264, false);
					this.drawTriangle(g, iconsPositionsX[this.pdaSelectedItem + 3] - 3 - 1 - this.offsetTriangle, y + (DI_height >> 1), 6, 12, 16711680, 16777215, (byte)1);
					this.drawTriangle(g, iconsPositionsX[this.pdaSelectedItem + 3] + (DI_width + 2) + 3 + this.offsetTriangle, y + (DI_height >> 1), 6, 12, 16711680, 16777215, (byte)0);
					drawLSicons = false;
				}
				break;
			default:
				break;
			}

			// XOR clears bit 0 here only because the enclosing check guarantees it was set;
			// running this line without that check would set the bit instead and trigger another
			// repaint.
			this.RedrawStates = (short)(this.RedrawStates ^ 1);
		}

	}

   private void drawItemsList(Graphics g, String[] items, int x, int y, int w, int listIndex,
                              boolean focused, int width)
   {
      String str;
      int i, yAux = y, scopeH;

      // The loop stops at the first null entry, so a list may be shorter than its array; an empty
      // string still takes a row.
      for(i = 0; i < items.length && items[i] != null; ++i)
      {
         boolean hasItem;
         str = items[i];
         // Row height comes from the wrapped text at the same inner width used when drawing, so
         // rows stack without overlap.
         scopeH = SimUI.getTextSize(str.toCharArray(), width - 2 * 3, 0, 0);
         if(focused && i == listIndex)
         {
            SimUI.drawTriangle(g, x - 3 * 2 - 2 - offsetTriangle, yAux + (scopeH >> 1), 3, 6, 0xFF0000, 0xFFFFFF, (byte) 0);
            g.setColor(0xBEEDFD);
            g.fillRect(x - 1, yAux - 1, w + 2, scopeH + 2);
         }
         // An item is struck through when the selected student owns it: in state 13 the row index
         // i selects bit (1 << i), and elsewhere the row whose text equals word 1173 tests bit (1
         // << pdaSelectedItem).
         hasItem = (PDAState == 13
               && Game.Student_HasItem(studentsInDorm[studentSelectedIndex], (byte) (1 << i))
               || (str.equals(Game.getWords(1173)) && Game.Student_HasItem(studentsInDorm[studentSelectedIndex], (byte) (1 << pdaSelectedItem))));
         if(hasItem)
         {
            //Line on text
            int lineW = SimUI.TextWidth(str.toCharArray(), 0, str.length());
            // The unfocused state 13 list draws a "- " bullet shifted 3 pixels left, so the strike
            // line moves right by 3 to stay over the item text.
            int offSet = (PDAState == 13 && !focused) ? 3 : -1;
            g.setColor(0x888888);
            g.drawLine(x + offSet, yAux + (Game.fontBlackSmall.m_height >> 1) - 1,
                  x + lineW + offSet + 2, yAux + (Game.fontBlackSmall.m_height >> 1) - 1);
         }

         // The bulleted row wraps at the full width because it starts 3 pixels further left than
         // the other rows.
         if(PDAState == 13 && !focused)
         {
            //Bullet
            str = new StringBuffer().append("- ").append(str).toString();
            SimUI.drawTextWrap(str.toCharArray(), width, x - 3, yAux, 0, 0, (byte) 0);
         }
         else
         {
            SimUI.drawTextWrap(str.toCharArray(), width - 2 * 3, x, yAux, 0, 0, (byte) 0);
         }
         // Rows are separated by one pixel; the next row starts after the wrapped height of this
         // one.
         yAux += scopeH + 1;
      }
   }

   /**
    * Returns the widest wrapped line over the non-null items, used to centre a list; returns 0
    * when the first entry is null or the array is empty.
    */
   private static int getLargestWidth(String[] items, int width)
   {
      int i, w, largestWidth = 0;
      for(i = 0; i < items.length && items[i] != null; ++i)
      {
         w = getLargestLineByText(items[i].toCharArray(), width - 2 * 3, 0);
         if(w > largestWidth)
            largestWidth = w;
      }
      return largestWidth;
   }

   /**
    * Draws the store screens of the PDA; each case of PDAState is one screen, and unknown states
    * draw nothing.
    */
   private void drawStore(Graphics g)
   {
      int x, y, w, scopeY, scopeH;
      String str;
      switch(PDAState)
      {
         default:
            break;
         case 3:
            if(!PDAInSection)
            {
               x = PDAContentXPos + 3 + 2;
               y = PDAContentYPos + (PDAContentH >> 1) - 20;
               drawTextWrap(StoreIntroStr.toCharArray(), PDAContentW - ((Image) PromIcon.ro_ref)
                     .getWidth() - 3 - 5 * 2, x + 4, y, 0, 0, (byte) 0);
               KGraphics.drawImage(PromIcon, PDAContentXPos + PDAContentW - ((Image) PromIcon.ro_ref)
                     .getWidth() - 3 - 5, y + 20 - (((Image) PromIcon.ro_ref).getHeight() >> 1));

               // The unlock choice (store text 13) is offered from the intro screen only while the
               // store is locked and global time is running.
               if(!Game.storeUnlocked && Game.globalTimeActive)
               {
                  strList = new String[1];
                  strList[0] = StoreItemsStr[13];
                  w = getLargestWidth(strList, PDAContentW - 4 * 2);
                  x = (PDAContentW - w) >> 1;
                  y = PDAContentYPos + ((PDAContentH << 1) / 3);
                  drawItemsList(g, strList, x, y, w, storeSelectedIndex, true, PDAContentW - 4 * 2);
               }
            }
            break;

         case 4:
         case 5:
            if(PDAState == 4)
            {              
               drawTextWrap(StoreItemsStr[2].toCharArray(), PDAContentW - 3 * 2 - 12,
                  PDAContentXPos + 3 + 3 *2, PDAContentYPos + 3 + 3 * 2, 0, 0, (byte) 2);
            }
            else
            {
               drawTextWrap(StoreItemsStr[4].toCharArray(), PDAContentW - 3 * 2 - 12,
                  PDAContentXPos + 3 + 3 * 2, PDAContentYPos + 3 + 3 * 2, 0, 0, (byte) 2);
            }            

            //Student Names
            x = 0;
            // 33 is the icon height, so this centres the row of student icons vertically in the
            // content area.
            y = PDAContentYPos + ((PDAContentH - 33) >> 1);
            drawStudentIcons(g, y);
            // storeMessage is overwritten here with the selected student's name, so any earlier
            // message is lost once states 4 or 5 are drawn.
            storeMessage = Game.getWords(Game.Student_Names[studentsInDorm[studentSelectedIndex]]);
            x = (KCanvas.m_width  - Game.fontBlackSmall
               .textWidth(storeMessage.toCharArray(), 0, storeMessage.length())) >> 1;
            y = PDAContentYPos + ((3 * PDAContentH) >> 2) - (Game.fontBlackSmall.m_height >> 1);
            drawText(storeMessage.toCharArray(), 0, storeMessage.length(), x, y, true);
            break;

         case 6:
            // A student who already has a couple or crush gets only the message; the pick list is
            // skipped and RedrawStates gets the low five bits set.
            if(Game.Student_CoupleIdx[Talker1ID] != -1 || Game.Student_CrushIdx[Talker1ID] != -1)
            {
               drawTextWrap(storeMessage.toCharArray(), PDAContentW - 3 * 2 - 12,
                  PDAContentXPos + 3 + 3 * 2, PDAContentYPos + 3 + 3 * 2, 0, 0, (byte) 2);
               RedrawStates |= 0x1f;
            }
            else
            {
               y = PDAContentYPos + 3 + (3 * 2);
               scopeH = drawTextWrap(storeMessage.toCharArray(), PDAContentW - 3 * 2 - 12,
                  PDAContentXPos + 3 + 3 * 2, y, 0, 0, (byte) 2);

               // Icons are 33 wide on a 39 pixel pitch, so a row of n icons spans n * 39 - 6
               // pixels; half the unlocked count is used because the row shows one gender.
               x = ((Game.nUnlockedStudent >> 1) * 39 - 6);
               // The cast to byte wraps values above 127, so this centring only holds on screens
               // narrow enough to keep x in range.
               x = (byte) ((KCanvas.m_width - x) >> 1);
               y = PDAContentYPos + ((PDAContentH - 33) >> 1);

               //Draw the active student icons of one group
               byte activeIndex  = 0;
               // Students 0 to 3 and 4 to 7 form the two groups; a male Talker1 is shown the first
               // group, otherwise the second.
               int groupStart = Game.Student_IsMale(Talker1ID) ? 0 : 4;
               for(int i = groupStart; i < 4 + groupStart; ++i)
               {
                  if(Game.Student_IsActive[i])
                  {
                     SimUI.DrawIcon(g, CharacterIcons, x + activeIndex * 39, y, (byte) i, (byte) 0);
                     ++activeIndex;
                  }
               }
               // The selection box uses the selected slot position, which counts only active
               // students drawn in this row.
               SimUI.drawBoxSelection(g, x + studentSelectedIndex * 39, y, 33, 33,
                  DESCRIPTOR_COLOR[4], true);

               // The name lookup adds the group offset groupStart to the selected slot, so slots are
               // read as positions within the group.
               str = Game.getWords(Game.Student_Names[studentsInDorm[groupStart + studentSelectedIndex]]);
               x = (KCanvas.m_width  - Game.fontBlackSmall
                  .textWidth(str.toCharArray(), 0, str.length())) >> 1;
               y = PDAContentYPos + ((3 * PDAContentH) >> 2) - (Game.fontBlackSmall.m_height >> 1);
               drawText(str.toCharArray(), 0, str.length(), x, y, true);  
            }
            break;

         case 7:
         case 8:
            // State 8 uses price and love icon index 0, state 7 uses index 1.
            byte index = (byte) ((PDAState == 8) ? 0 : 1);

            y = PDAContentYPos + 3 + 3 * 2;
            // The wrapped height is cast to byte, so a message taller than 127 pixels would give a
            // wrong or negative height.
            scopeH = (byte) drawTextWrap(storeMessage.toCharArray(), PDAContentW - 3 * 2 - 12,
               PDAContentXPos + 3 + 3 * 2, y, 0, 0, (byte) 2);
            scopeY = y + scopeH;

            w = 98;
            x = (byte) ((KCanvas.m_width - w) >> 1);
            // Centres the block of two icons, the price line and the yes/no row in the space left
            // under the message.
            y = scopeY + ((PDAContentH - (scopeY - PDAContentYPos) - 3 - 3 - Game.fontBlackSmall.m_height - 3 * 2 - 33 - 24) >> 1) - 3 * 2;
            SimUI.DrawIcon(g, CharacterIcons, x, y, Talker1ID, (byte) 0);
            // drawLSicons is set only around the love icon draw and cleared right after, so other
            // icon draws are unaffected.
            drawLSicons = true;
            drawLoveIcon(g, x + 33 + 3 * 2, y + 3 * 2, (byte) (1 + index));
            drawLSicons = false;
            SimUI.DrawIcon(g, CharacterIcons, x + 65, y, Talker2ID, (byte) 0);

            // 39 skips the 33 pixel icon row plus spacing before the price line.
            y += 39 + 6;
            w = 36 + SimUI.TextWidth(StoreItemsPricesStr[index].toCharArray(),
               0, StoreItemsPricesStr[index].length());
            x = (KCanvas.m_width - w) >> 1;
            KGraphics.drawRegion(OlymposIcons, 0, 0, 36, 24, 0, x, y);

            x += 36 + 3;
            SimUI.drawText(StoreItemsPricesStr[index].toCharArray(), 0, StoreItemsPricesStr[index].length(), x,
               y + 24 - Game.fontBlackSmall.m_height, true);

            //Draw "Yes / No"
            String strYes = Game.getWords(1245);
            String strNo = Game.getWords(1249);
            int yesW = SimUI.TextWidth(strYes.toCharArray(), 0, strYes.length()),
               noW = SimUI.TextWidth(strNo.toCharArray(), 0, strNo.length());
            // The yes/no pair is centred with a 20 pixel gap; shifting left by 10 keeps the gap
            // from pushing the pair right.
            int yesX = ((KCanvas.m_width - (yesW + noW)) >> 1) - 10;
            int noX = yesX + 20 + yesW;
            // storeConfirmChoice 0 means yes and 1 means no; the same value picks the highlight
            // colours below.
            int confirmX = (storeConfirmChoice == 0) ? yesX : noX;
            int confirmY = (PDAContentYPos + PDAContentH - Game.fontBlackSmall.m_height - 3 - 6);

            SimUI.DrawBox(g, yesX - 3, confirmY - 3, yesW + 3 *2, Game.fontBlackSmall.m_height + 3,
               (storeConfirmChoice == 0) ? 0xBEEDFD : 0xCCCCFE,
               new int[] {0, (storeConfirmChoice == 0) ? 0xBEEDFD : 0xAA7EF9}, false);
            SimUI.drawText(strYes.toCharArray(), 0, strYes.length(), 
               yesX, confirmY, true);
            SimUI.DrawBox(g, noX - 3, confirmY - 3, noW + 3 *2, Game.fontBlackSmall.m_height + 3,
               (storeConfirmChoice == 1) ? 0xBEEDFD : 0xCCCCFE,
               new int[] {0, (storeConfirmChoice == 1) ? 0xBEEDFD : 0xAA7EF9}, false);
            SimUI.drawText(strNo.toCharArray(), 0, strNo.length(), noX, confirmY, true);

            //Draw arrow pointing at the selected choice
            SimUI.drawTriangle(g, confirmX - 10 - 3 - offsetTriangle, confirmY + ((Game.fontBlackSmall.m_height - 6) >> 1), 5, 9, 0xFF0000, 0xFFFFFF, (byte) 0);

            //If the user has confirmed an action, draw message
            if(showSuccessMessage)
               drawSuccessMessage();
            break;

         case 9:
            w = 0;
            w += SimUI.TextWidth(StoreItemsStr[0].toCharArray(), 0, StoreItemsStr[0].length());
            w += SimUI.TextWidth(StoreItemsPricesStr[0].toCharArray(), 0, StoreItemsPricesStr[0].length());
            x = (short) (((PDAContentW - 33 - (short) w) >> 1) - 12);
            // Each store row takes 44 pixels but the last has no trailing 20 pixel gap, so 44 * n
            // - 24 is the block height centred here; for 3 rows, 108.
            y = PDAContentYPos + ((PDAContentH - (44 * NbItemPDASections[3] - 24)) >> 1);
            // Store text and price entries are indexed by row, so both arrays need at least
            // NbItemPDASections[3] entries.
            for(int i = 0; i < NbItemPDASections[3]; ++i)
            {
               if(PDAInSection && CurrentPDASectionItem == i)
                  SimUI.drawTriangle(g, x - 3 - 3 * 2 - offsetTriangle, y + 10, 3, 6, 0xFF0000, 0xFFFFFF, (byte) 0);

               drawLSicons = true;
               drawLoveIcon(g, x, y, (byte) (1 + i));
               drawLSicons = false;

               SimUI.drawText(StoreItemsStr[i].toCharArray(), 0, StoreItemsStr[i].length(), x + 20 + 3 * 4,
                  y + ((20 - Game.fontBlackSmall.m_height) >> 1) + 2, true);
               // The coin icon and price follow each item's own text width, so prices do not line
               // up between rows.
               w = (short) SimUI.TextWidth(StoreItemsStr[i].toCharArray(), 0, StoreItemsStr[i].length());
               KGraphics.drawRegion(OlymposIcons, 0, 0, 36, 24, 0, x + 20 + 3 * 6 + w, y + 4 * 2);
               SimUI.drawText(StoreItemsPricesStr[i].toCharArray(), 0, StoreItemsPricesStr[i].length(), x + 20 + 3 * 8 + w + 36,
                  y + (4 * 2 + 24 -Game.fontBlackSmall.m_height), true);
               y += 44;
            }              
            break;

         case 10:
            x = PDAContentXPos + 3 + 1 + 33;
            y = PDAContentYPos + (PDAContentH >> 2);
            SimUI.drawText(StoreItemsStr[13].toCharArray(), 0, StoreItemsStr[13].length(), x, y, true);

            // The unlock cost is shown as a fixed 15 here, not read from the price table.
            short requirement = 15;
            str = new StringBuffer().append("X").append(String.valueOf(requirement)).toString();
            x += 9 * 12;
            y -= 5;
            KGraphics.drawRegion(OlymposIcons, 0, 0, 36, 24, 0, x, y);

            x += 36 + 4;
            y += 7;
            SimUI.drawText(str.toCharArray(), 0, str.length(), x, y, true);

            strList = new String[1];
            strList[0] = StoreItemsStr[14];
            w = getLargestWidth(strList, PDAContentW - 4 * 2);
            x = ((PDAContentW - w) >> 1) + 3 * 5;
            y = PDAContentYPos + ((PDAContentH << 1) / 3);
            drawItemsList(g, strList, x, y, w, storeSelectedIndex, true, PDAContentW - 4 * 2);                

            //If the user has confirmed an action, draw message
            if(showSuccessMessage)
               drawSuccessMessage();
            break;

         case 11:
            x = 0;
            y = PDAContentYPos + (PDAContentH >> 1) - 20;
            drawTextWrap(StoreItemsStr[11].toCharArray(), PDAContentW - ((Image) PromIcon.ro_ref)
                  .getWidth() - 3 * 2, PDAContentXPos + 3 * 2 + 1,
               PDAContentYPos + PDAContentH / 3, 0, 0, (byte) 0);
            KGraphics.drawImage(PromIcon, PDAContentXPos + PDAContentW - ((Image) PromIcon.ro_ref)
                  .getWidth() - 3 * 2 - 2, y + 20 - (((Image) PromIcon.ro_ref).getHeight() >> 1));

            strList = new String[3];
            // Without crushes the first entry is an empty string, not null, so the list still
            // keeps its row and index positions.
            strList[0] = (Game.crushesUnlocked) ? StoreItemsStr[12] : "";
            strList[1] = StoreItemsStr[16];
            strList[2] = StoreItemsStr[13];

            w = getLargestWidth(strList, PDAContentW - 4 * 2);
            x = (PDAContentW - w) >> 1;
            y = PDAContentYPos + ((PDAContentH << 1) / 3);
            drawItemsList(g, strList, x, y, w, storeSelectedIndex, true, PDAContentW - 4 * 2);
            break;

         case 13:
            drawStudentIcons(g, PDAContentYPos + (PDAContentH >> 2) + 15);
            storeMessage = Game.getWords(Game.Student_Names[studentsInDorm[studentSelectedIndex]]);
            x = (KCanvas.m_width  - Game.fontBlackSmall
               .textWidth(storeMessage.toCharArray(), 0, storeMessage.length())) >> 1;
            y = PDAContentYPos + ((PDAContentH >> 2)) - 10;
            drawText(storeMessage.toCharArray(), 0, storeMessage.length(), x, y, true);

            strList = new String[2];
            // Each student has 10 entries in STORE_ITEMS_INDEX, two items of 5; offset 1 is an
            // item's name, 0 its description, 2 its stat icon and 3 its heart count.
            strList[0] = Game.getWords(Game.STORE_ITEMS_INDEX[studentsInDorm[studentSelectedIndex] * 10 + 1]);
            strList[1] = Game.getWords(Game.STORE_ITEMS_INDEX[studentsInDorm[studentSelectedIndex] * 10 + 6]);

            w = getLargestWidth(strList, PDAContentW - 4 * 2);
            x = ((PDAContentW - w) >> 1) + 15;
            y = PDAContentYPos + PDAContentH - 10 - ((Game.fontBlackSmall.m_height + 1) << 1);

            drawItemsList(g, strList, x, y, w, pdaSelectedItem, isPDAStudentSelected, PDAContentW - 4 * 2 );
            break;

         case 14:
         case 15:
            if(showStoreItemInfos)
            {
               x = PDAContentXPos + 8;
               y = PDAContentYPos + (PDAContentH >> 3) + 5;
               // The width subtracts twice the x position of the content area, not only a margin.
               w = PDAContentW - PDAContentXPos * 2 - 10;

               str = Game.getWords(Game.STORE_ITEMS_INDEX[studentsInDorm[studentSelectedIndex] * 10 + pdaSelectedItem * 5 + 0]);
               SimUI.drawTextWrap(str.toCharArray(), w, x, y, 0, 0, (byte) 0);
               // In the description view the break leaves the switch, so the confirm and choice
               // parts below are drawn only in the item detail view.
               break;
            }
            else
            {
               str = Game.getWords(Game.STORE_ITEMS_INDEX[studentsInDorm[studentSelectedIndex] * 10 + pdaSelectedItem * 5 + 1]);
               x = PDAContentXPos + ((PDAContentW - SimUI.TextWidth(str.toCharArray(), 0, str.length())) >> 1);
               y = (PDAContentYPos + PDAContentH / 3) + 5;
               SimUI.drawText(str.toCharArray(), 0, str.length(), x, y, true);

               x = (PDAContentXPos + (PDAContentW >> 3));
               y = y + Game.fontBlackSmall.m_height + (3 * 2);

               //Draw the item stat icon
               drawLSicons = true;
               SimUI.DrawIcon(g, StatsIcons, x, y, (byte) Game.STORE_ITEMS_INDEX[studentsInDorm[studentSelectedIndex] * 10 + pdaSelectedItem * 5 + 2], (byte) 0);

               x += 25;
               int itemStats = Game.STORE_ITEMS_INDEX[studentsInDorm[studentSelectedIndex] * 10 + pdaSelectedItem * 5 + 3];
               // The heart count is cast to byte, so a stored value above 127 draws no hearts.
               for(int i = 0; i < (byte) itemStats; ++i)
               {
                  // Hearts are centred on the stat icon row using DI_height, the icon height.
                  KGraphics.drawRegion(Hearts, 0, 15, 10, 10, 0, x, y + (((DI_height + 4 - 2) - 10) >> 1));
                  x += 10 + 3;
               }

               str = new StringBuffer().append("x").append(storeItemPrice).toString();
               drawLSicons = false;
               y -= 1;
               x = PDAContentXPos + PDAContentW - (12*9);
               KGraphics.drawRegion(OlymposIcons, 0, 0, 36, 24, 0, x, y);

               x += 36 + 2;
               SimUI.drawText(str.toCharArray(), 0, str.length(), x, y, true);

               y += 24 + 2;
            }

            // scopeH is the space left between the item details and the bottom margin of the
            // content area, used to centre the confirm row.
            w = (PDAContentYPos + PDAContentH - 3);
            scopeH = (w - y);

            //Draw confirmation
            if(storeBuyConfirm)
            {

               scopeY = PDAContentYPos + (PDAContentH / 3) - 10;
               SimUI.DrawIcon(g, CharacterIcons, KCanvas.m_width - 33 >> 1, scopeY - 33, studentsInDorm[studentSelectedIndex], (byte) 0);

               x = PDAContentXPos + (PDAContentW >> 2);
               y += ((scopeH - (Game.fontBlackSmall.m_height + 2 *1)) >> 1); 
               str = Game.getWords(1173);
               w = Game.fontBlackSmall.textWidth(str.toCharArray(), 0, str.length());
               SimUI.drawText(str.toCharArray(), 0, str.length(), x, y + 3, true);                  

               x = x + (w + 5 + 10 + 3);
               strYes = Game.getWords(1245);
               strNo = Game.getWords(1249);
               yesW = SimUI.TextWidth(strYes.toCharArray(), 0, strYes.length());
               // The no width already includes its 6 pixels of padding here, while the yes width
               // gets it two lines below.
               noW = Game.fontBlackSmall.textWidth(strNo.toCharArray(), 0, strNo.length()) + 3 * 2;
               yesX = x;
               yesW += 3 * 2;
               SimUI.DrawBox(g, x - 2, y, yesW, Game.fontBlackSmall.m_height + 2 * 1,
                  (storeConfirmChoice == 0) ? 0xBEEDFD : 0xCCCCFE,
                  new int[] {0, (storeConfirmChoice == 0) ? 0xBEEDFD : 0xAA7EF9}, false);
               SimUI.drawText(strYes.toCharArray(), 0, strYes.length(), x, y + 3, true);   
               x += (yesW + 6 + 10);
               noX = x;
               SimUI.DrawBox(g, x - 2, y, noW, Game.fontBlackSmall.m_height + 2 * 1,
                  (storeConfirmChoice == 1) ? 0xBEEDFD : 0xCCCCFE,
                  new int[] {0, (storeConfirmChoice == 1) ? 0xBEEDFD : 0xAA7EF9}, false);
               SimUI.drawText(strNo.toCharArray(), 0, strNo.length(), x + 1, y + 3, true);
               x = (storeConfirmChoice == 0) ? yesX : noX;

               SimUI.drawTriangle(g, x - 10 - 3 - offsetTriangle, y + 3 * 2, 5, 9, 0xFF0000, 0xFFFFFF, (byte) 0);

               //If the user has confirmed an action, draw message
               if(showSuccessMessage)
                  drawSuccessMessage();
            }
            else
            {
               scopeY = PDAContentYPos + (PDAContentH / 3) - 10;
               SimUI.DrawIcon(g, CharacterIcons, KCanvas.m_width - 33 >> 1, scopeY - 33, studentsInDorm[studentSelectedIndex], (byte) 0);

               strList = new String[2];
               strList[0] = Game.getWords(1166);
               strList[1] = Game.getWords(1173);

               w = getLargestWidth(strList, PDAContentW - 4 * 2);
               x = ((PDAContentW - w) >> 1) + 15;
               y = PDAContentYPos + PDAContentH - 10 - ((Game.fontBlackSmall.m_height + 1) << 1);
               drawItemsList(g, strList, x, y, w, itemSelectedIndex, true, PDAContentW - 4 * 2);
            }
            break;
      }
   }

	private void drawStudentIcons(Graphics g, int ymenu)
	{
		byte xc;
		// The default branch also covers zero unlocked students. In that case the modulo by
		// nUnlockedStudent would divide by zero, so callers must have at least one student.
		switch (Game.nUnlockedStudent)
		{
			default:
				for (xc = 0; xc < 3; xc++)
				{
					// With exactly three students the icons are drawn in fixed order. With more, a
					// window of three is centred on the selection. For example, with 5 students
					// and index 0, the ids are 4, 0, 1. Adding nUnlockedStudent keeps the modulo
					// operand non-negative when the index is 0.
					int studentID = Game.nUnlockedStudent == 3 ? xc : (xc + studentSelectedIndex - 1 + Game.nUnlockedStudent) % Game.nUnlockedStudent;
					DrawIcon(g, CharacterIcons, iconsPositionsX[xc], ymenu, studentsInDorm[studentID], (byte) 0);
				}
				break;
			case 1:
				DrawIcon(g, CharacterIcons, iconsPositionsX[1], ymenu, studentsInDorm[studentSelectedIndex], (byte) 0);
				break;
			case 2:
				DrawIcon(g, CharacterIcons, iconsPositionsX[3], ymenu, studentsInDorm[0], (byte) 0);
				DrawIcon(g, CharacterIcons, iconsPositionsX[4], ymenu, studentsInDorm[1], (byte) 0);
				break;
		}
		int SIselectPosX;
		// With one student, or when the three-icon window is centred, the selection always sits at
		// the middle slot, (width - 33) / 2 for a 33-pixel icon.
		if (Game.nUnlockedStudent == 1 || Game.nUnlockedStudent > 3)
		{
			SIselectPosX = KCanvas.m_width - 33 >> 1;
		}
		else
		{
			// Two students use slots 3 and 4 of iconsPositionsX, matching the case 2 drawing
			// above. Three students use slots 0..2 directly.
			SIselectPosX = iconsPositionsX[Game.nUnlockedStudent == 2 ? studentSelectedIndex + 3 // 2 joueurs
					: studentSelectedIndex];
		}
		if (PDAInSection && Game.nUnlockedStudent > 1)
		{
			drawBoxSelection(g, SIselectPosX + 1, ymenu + 1, 31, 31, 0xE40038, false);
			if (!isPDAStudentSelected)
			{
				// triangle gauche
				drawTriangle(g, SIselectPosX - 3 - 1 - offsetTriangle, ymenu + 16, 6, 12, 0xFF0000, 0xFFFFFF, (byte) 1);
				// triangle droite
				drawTriangle(g, SIselectPosX + 30 + 3 + 3 + offsetTriangle, ymenu + 16, 6, 12, 0xFF0000, 0xFFFFFF, (byte) 0);
			}
		}
	}

	private void drawSuccessMessage()
	{
		Graphics g = KGraphics.getGraphics();
		int pdaTextRandTextStartX = KCanvas.m_width / 10;
		int pdaTextTextStartY = PDAContentYPos + PDAContentH / 10 + 3;
		int pdaTextTextEndX = 8 * KCanvas.m_width / 10;
		int pdaTextTextEndYTmp = PDAContentH >> 1;
		char[] messages = Game.getWords(1109).toCharArray();
		// The wrap width leaves room for the icon plus a 10-pixel gap. The same width must be
		// passed to drawTextWrap below, or the line count will not match the drawn text.
		int numLines = getNumLinesByText(messages, pdaTextTextEndX - pdaTextRandTextStartX - ((Image) PromIcon.ro_ref).getWidth() - 10, 0, 0, 0);
		int pdaTextTextEndY = numLines * Game.fontBlackSmall.m_height;
		// The box is at least half the content height. It grows to fit the text plus 8 pixels of
		// padding when the text is taller.
		if (pdaTextTextEndY + 8 > pdaTextTextEndYTmp)
		{
			pdaTextTextEndYTmp = pdaTextTextEndY + 8;
		}
		SimUI.DrawBox(g, pdaTextRandTextStartX, pdaTextTextStartY, pdaTextTextEndX, pdaTextTextEndYTmp, 0xB9C2F3, new int[] { 0x6633CC, 0xB9C2F3, 0x6633CC }, false);
		drawTextWrap(messages, pdaTextTextEndX - pdaTextRandTextStartX - ((Image) PromIcon.ro_ref).getWidth() - 10, pdaTextRandTextStartX + ((Image) PromIcon.ro_ref).getWidth() + 10, pdaTextTextStartY + (pdaTextTextEndYTmp - pdaTextTextEndY >> 1), 0, 0, (byte) 0);
		KGraphics.drawImage(PromIcon, pdaTextRandTextStartX + 5, pdaTextTextStartY + (pdaTextTextEndYTmp - ((Image) PromIcon.ro_ref).getHeight() >> 1));
	}

	private void drawEndOfActivityMessage()
	{
		Graphics g = KGraphics.getGraphics();
		char[] s = Game.getWords(2478).toCharArray();
		// Substitution is applied twice, so a placeholder that appears twice, or one produced by
		// the first pass, is also replaced.
		s = processText(s, Game.Follower).toCharArray();
		s = processText(s, Game.Follower).toCharArray();

		int vMin = KCanvas.m_height - ACTION_BAR_HEIGHT - 30 >> 1;
		int vX = 0;
		int vY = PDAContentYPos + (vMin >> 2);
		int vW = KCanvas.m_width + vX;
		int vH = vMin;
		int paddingTop = 5;
		int spacing = 5;
		int imageHeight = 31;
		int altmitY = (imageHeight - Game.fontBlackSmall.m_height >> 1) - 3;
		SimUI.DrawBox(g, vX, vY, vW, vH, 0xB9C2F3, new int[] { 0x6633CC, 0xB9C2F3, 0x6633CC }, false);
		int ay = vY + 3 + paddingTop;
		int textHeight = drawTextWrap(s, vW, 3, ay, 0, 0, (byte) 2);

		int mitY = ay + textHeight + spacing;
		String prevSMV = String.valueOf(previousMoodValue);
		String prevStV = String.valueOf(previousStatValue);
		int wmax = TextWidth(Game.STR_ZERO, 0, 1) * 3;
		int prevStVWidth = TextWidth(prevStV.toCharArray(), 0, prevStV.length());

		// This reserves space for the 31-pixel icon, 42 pixels for the arrows, and two numbers of
		// three zero-widths each. Halving the rest centres the row.
		int prevScoreX = vX + vW - imageHeight - 42 - (wmax << 1) - 6;
		prevScoreX = prevScoreX >> 1;
		int prevScoreY = mitY + (vY + vH - mitY + spacing >> 1) - imageHeight - 10;
		ay = prevScoreY + imageHeight + 10;
		drawLSicons = true;
		DrawIcon(g, StatsIcons, prevScoreX, prevScoreY, Game.currentLocation, (byte) 0);
		drawLSicons = false;
		DrawMoodIcon(g, MoodIcons, prevScoreX, ay, (byte) 2);
		prevScoreX += 36;
		// stats
		drawText(prevStV.toCharArray(), 0, prevStV.length(), prevScoreX + (wmax - prevStVWidth >> 1), prevScoreY + altmitY, true);
		// humeur
		int prevSMVWidth = TextWidth(prevSMV.toCharArray(), 0, prevSMV.length());
		drawText(prevSMV.toCharArray(), 0, prevSMV.length(), prevScoreX + (wmax - prevSMVWidth >> 1), ay + altmitY, true);
		// fleches
		int newScoreX = prevScoreX;
		newScoreX += wmax + spacing;
		// actTriState runs 0..5. In states 0..2 arrows appear one by one. In states 3..5 they
		// disappear from the left, since slots up to actTriState % 3 are skipped.
		if (actTriState < 6)
		{
			int trianglesColorStats = 0x00FF00;
			int trianglesColorHumeur = 0x00FF00;
			// The mood arrows turn red only when mood dropped. The stat arrows are always green.
			if (currentMoodValue - previousMoodValue < 0)
			{
				trianglesColorHumeur = 0xFF0000;
			}
			int maxt = actTriState % 3;
			for (int t = 0; t <= actTriState; t++)
			{
				int vt = t % 3;
				if (actTriState >= 3 && vt <= maxt)
				{
					continue;
				}
				drawTriangle(g, newScoreX + vt * 9, prevScoreY + 10, 15, 15, trianglesColorStats, 0, (byte) 0);
				drawTriangle(g, newScoreX + vt * 9, ay + 10, 15, 15, trianglesColorHumeur, 0, (byte) 0);
			}
		}
		newScoreX += 32;

		String newS_MV = String.valueOf(currentMoodValue);
		String newSV = String.valueOf(currentStatValue);
		// stats
		drawText(newSV.toCharArray(), 0, newSV.length(), newScoreX + (wmax - TextWidth(newSV.toCharArray(), 0, newSV.length()) >> 1), prevScoreY + altmitY, true);
		// humeur
		drawText(newS_MV.toCharArray(), 0, newS_MV.length(), newScoreX + (wmax - TextWidth(newS_MV.toCharArray(), 0, newS_MV.length()) >> 1), ay + altmitY, true);
	}

	private void DrawDateStatsResults()
	{
		int prevScoreY = 3 + 3;
		for (int i = 0; i < DateResultsNbStats; i++)
		{
			int affScoreY = prevScoreY;
			// dessine les icones
			int x = KCanvas.m_width - 18 >> 1;
			// Row i of the StatsIcons sheet is one 18x18 icon per stat. DateResultsNbStats must
			// not exceed the rows in the sheet.
			KGraphics.drawRegion(StatsIcons, 0, i * 18, 18, 18, 0, x, affScoreY);
			Graphics g = KGraphics.getGraphics();
			g.setColor(0);
			g.drawRect(x, affScoreY, 18, 18);
			if (showStats || !showRightStats)
			{
				x = x - 21;
				// couleur fille 1
				byte v1 = 0;
				if (showDateBonus)
				{
					v1 = Game.tabDateScore1[i];
					if (!showIndicator)
					{
						// Scores at index i+4 are bonuses subtracted when the indicator is off.
						// This assumes at most four stats, or the indices would overlap.
						v1 -= Game.tabDateScore1[i + 4];
					}
				}
				else
				{
					v1 = StatsDateScore1[i];
				}
				// dessin du coeur plein pour vert, demi pour orange, vide pour rouge
				for (int j = 0; j < 5; j++)
				{
					// dessin du coeur plein pour vert, demi pour orange, vide
					// pour rouge
					if (v1 >= 2)
					{
						// dessin du coeur plein
						KGraphics.drawRegion(Hearts, 0, 0, 15, 15, 0, x, affScoreY + 1);
						v1 -= 2;
					}
					else if (v1 == 1)
					{
						// dessin du coeur a demi rempli
						KGraphics.drawRegion(Hearts, 15, 0, 15, 15, Sprite.TRANS_MIRROR, x, affScoreY + 1);
						v1 = 0;
					}
					else
					{
						// dessin du coeur vide
						KGraphics.drawRegion(Hearts, 15 * 2, 0, 15, 15, 0, x, affScoreY + 1);
					}
					// The left column is drawn right to left, so its first heart sits next to the
					// central stat icon.
					x = x - 18;
				}
			}
			if (showStats || showRightStats)
			{
				x = (KCanvas.m_width + 18 >> 1) + 6;
				// couleur fille 2
				byte v2 = 0;
				if (showDateBonus)
				{
					v2 = Game.tabDateScore2[i];
					if (!showIndicator)
					{
						v2 -= Game.tabDateScore2[i + 4];
					}
				}
				else
				{
					v2 = StatsDateScore2[i];
				}
				for (int j = 0; j < 5; j++)
				{
					// dessin du coeur plein pour vert, demi pour orange, vide
					// pour rouge
					if (v2 >= 2)
					{
						// dessin du coeur plein
						KGraphics.drawRegion(Hearts, 0, 0, 15, 15, 0, x, affScoreY + 1);
						v2 -= 2;
					}
					else if (v2 == 1)
					{
						// dessin du coeur a demi rempli
						KGraphics.drawRegion(Hearts, 15, 0, 15, 15, 0, x, affScoreY + 1);
						v2 = 0;
					}
					else
					{
						// dessin du coeur vide
						KGraphics.drawRegion(Hearts, 15 * 2, 0, 15, 15, 0, x, affScoreY + 1);
					}
					x = x + 18;
				}// fin for j
			}
			prevScoreY += 21;
		}
	}

	private void drawAverageScore(int x, int y)
	{
		int averageScore = m_avgGlobalScore;
		// The global bonus is removed unless both the indicator and the bonus display are on.
		if (!showIndicator || !showDateBonus)
		{
			averageScore -= Game.m_globalAvgDateBonus;
		}

		for (int i = 0; i < 5; i++)
		{
			if (averageScore >= 2)
			{
				// dessin du coeur plein
				KGraphics.drawRegion(Hearts, 0, 0, 15, 15, 0, x, y);
				averageScore -= 2;
			}
			else if (averageScore == 1)
			{
				// dessin du coeur a demi rempli
				KGraphics.drawRegion(Hearts, 15, 0, 15, 15, 0, x, y);
				averageScore = 0;
			}
			else
			{
				// dessin du coeur vide
				KGraphics.drawRegion(Hearts, 15 * 2, 0, 15, 15, 0, x, y);
			}
			x = x + 18;
		}
		if (!showFinalScore && (showStats || showDateBonus))
		{
			// The message box is shown only while the blink counter is positive. It sits 10 pixels
			// above the hearts row.
			if (blinkIteration > 0)
			{
				int messageH = 3 + 3 + TextHeight(message.toCharArray(), 0, message.length(), true) + 10;
				int messageW = 3 + 3 + TextWidth(message.toCharArray(), 0, message.length()) + 10;
				int messageY = y - 10 - messageH;
				int messageX = KCanvas.m_width - messageW >> 1;
				Graphics g = KGraphics.getGraphics();
				DrawBox(g, messageX, messageY, messageW, messageH, 0xFFCCFF, new int[] { 0xFF99FF, 0xFFCCFF, 0xFF99FF }, false);
				drawText(message.toCharArray(), 0, message.length(), messageX + 3 + 5, messageY + 3 + 5, true);
			}
		}
	}

	private void drawFinalDateScore()
	{
		Graphics g = KGraphics.getGraphics();
		int rowY = 0;
		int vW = KCanvas.m_width - 60;
		int vH = KCanvas.m_height - 93;
		int vY = KCanvas.m_height - vH - 30 >> 1;
		int vX = KCanvas.m_width - 93 - 10 >> 1;
		vX -= 2;
		int prevScoreY = vY + 5;
		int endY = prevScoreY + vH;

		SimUI.DrawBox(g, KCanvas.m_width - vW >> 1, vY, vW, vH, 0xA890E8, new int[] { 0xE1E1E1, 0xD8C0F8, 0xA890E8 }, false);

		DrawIcon(g, CharacterIcons, vX, prevScoreY, Talker1ID, (byte) 0);
		vX += 36;

		drawLSicons = true;
		drawLoveIcon(g, vX + 7, prevScoreY + 7, (byte) 1);
		drawLSicons = false;
		vX += 36;

		DrawIcon(g, CharacterIcons, vX, prevScoreY, Talker2ID, (byte) 0);
		prevScoreY += 36;
		drawAverageScore(KCanvas.m_width - 79 >> 1, prevScoreY);
		prevScoreY += 15;
		int bX = (KCanvas.m_width >> 1) - 31;
		rowY = prevScoreY + drawTextWrap(DateIntroStr.toCharArray(), vW - 2 - 2, (KCanvas.m_width - vW >> 1) + 2, prevScoreY + 2, 0, 0, (byte) 2);
		rowY += 5;
		// The remaining height is centred around a 101-pixel block of modifier rows.
		rowY = rowY + (endY - rowY - 101 >> 1);
		if (displayDateScoreTrustMood)
		{
			// show mood modifier
			DrawMoodIcon(g, MoodIcons, bX, rowY, (byte) 2);
			String text = ": ";
			if (Game.moodModifier >= 0)
			{
				text += "+";
			}
			text += String.valueOf(Game.moodModifier);
			char[] textChars = text.toCharArray();
			int textH = TextHeight(textChars, 0, textChars.length, true);
			int bTextX = bX + 18 + 5;
			int bTextY = rowY + (18 - textH >> 1);
			drawText(textChars, 0, textChars.length, bTextX, bTextY, true);
			// show trust modifier
			rowY += 18 + 5;
			drawLSicons = true;
			DrawIcon(g, imgTrust, bX, rowY, (byte) 0, (byte) 0);
			drawLSicons = false;

			text = ": ";
			if (Game.trustModifier >= 0)
			{
				text += "+";
			}
			text += String.valueOf(Game.trustModifier);
			textChars = text.toCharArray();
			textH = TextHeight(textChars, 0, textChars.length, true);
			bTextY = rowY + (18 - textH >> 1);
			drawText(textChars, 0, textChars.length, bTextX, bTextY, true);
		}
		if (displayDateScoreOlympos)
		{
			String text = ": +" + String.valueOf(Game.moneyBonus);
			char[] textChars = text.toCharArray();
			rowY += 5;
			bX = (KCanvas.m_width >> 1) - 36;
			int imageH = 24;
			if (displayDateScoreTrustMood)
			{
				rowY += 18;
			}
			else
			{
				// Without the mood and trust rows above, the Olympos row moves up 3 pixels instead
				// of skipping 18.
				rowY -= 3;
			}
			KGraphics.drawRegion(OlymposIcons, 0, 0, 36, imageH, 0, bX, rowY);
			int textH = TextHeight(textChars, 0, textChars.length, true);
			int bTextY = rowY + (imageH - textH >> 1);
			drawText(textChars, 0, textChars.length, bX + 36 + 4, bTextY, true);
		}
	}

	private void DrawBackgroundSquareAnim()
	{
		Graphics g = KGraphics.getGraphics();
		int actualColor = StartColor;
		// couleur du premier carre de la ligne courante
		int lineColor = StartColor;
		g.setColor(actualColor);
		// On se positionne en (0,0)
		int posY = 0;
		// StartX is incremented here and again by the pre-increment on the next line, so the
		// horizontal offset advances two pixels per frame while the vertical one advances one.
		StartX++;
		// Both offsets wrap modulo 50, the side of one checker square, so they stay in 0..49 and
		// the pattern scrolls by less than a square before repeating.
		StartX = (byte) (++StartX % 50);
		StartY = (byte) (++StartY % 50);
		g.fillRect(0, 0, StartX, StartY);
		// An offset of zero means the grid has moved by one whole square, so the starting colour
		// is swapped to keep the checker pattern continuous across the wrap.
		if (StartX <= 0 || StartY <= 0)
		{
			// Decalage d'un carre entier : on change la couleur de depart
			actualColor = actualColor == 0xCFB3FB ? 0xB79DF6 : 0xCFB3FB;
			StartColor = actualColor;
			lineColor = actualColor;
		}
		int posX = StartX;
		// The first row is only StartY pixels tall, because the grid is shifted up by the offset;
		// every row after it is a full 50.
		byte tailleCoteCarreY = StartY;
		while (posY < KCanvas.m_height)
		{
			// On change de couleur a chaque rectangle
			for (; posX < KCanvas.m_width; posX += 50)
			{
				actualColor = actualColor == 0xCFB3FB ? 0xB79DF6 : 0xCFB3FB;
				g.setColor(actualColor);
				g.fillRect(posX, posY, 50, tailleCoteCarreY);
			}
			// On se positionne sur la ligne suivante
			posY += tailleCoteCarreY;
			tailleCoteCarreY = 50;
			// A chaque fin de ligne, on change de couleur
			lineColor = actualColor = lineColor == 0xCFB3FB ? 0xB79DF6 : 0xCFB3FB;
			g.setColor(actualColor);
			// Element partiel en debut de ligne
			g.fillRect(0, posY, StartX, 50);
			posX = StartX;
		}
	}

	private void DrawSchedule()
	{
		Graphics g = KGraphics.getGraphics();

		//draw background of the schedule and calendar
		final int[] col = { MENU_COLOR[4] , 0xfcd8ff , MENU_COLOR[4] };

		if(Game.m_state == 21)
		{
			DrawBox(g , ScheduleXPos - 0 , ScheduleYPos , ScheduleWidth + 0 , ScheduleHeight , 0xfcd8ff , col , false); 
		}
		else 
			DrawBox(g , ScheduleXPos , ScheduleReducedYPos , ScheduleWidth , ScheduleReducedHeight , 0xfcd8ff , col , false); 

		
		if(!size116)
			text_offset = 0;
		
//*** DRAW CURRENT STUDENT (NPC) ACTIVITY
		if(Game.m_state == 21)
			xPos = (short)(CurrentActXPos + 0);				
		else
			xPos = CurrentActXPos;				
	
		if(Game.m_state == 21)
		{
			// The talker's own schedule entry wins. Next comes the other-student icon from
			// ActivitySchedule, and a labelled blank box when both are -1.
			if(Game.Student_Schedule[Talker2ID][Game.currentTimeSlot] != -1) 					
				DrawIcon(g, Activities, xPos, CurrentActYPos, Game.Student_Schedule[Talker2ID][Game.currentTimeSlot], (byte)1);
			else if(ActivitySchedule != null && ActivitySchedule[Game.currentTimeSlot] != -1)
				DrawIcon(g, CharacterIcons, xPos, CurrentActYPos, ActivitySchedule[Game.currentTimeSlot], (byte)0);
			//if the activity is unknown
			else
			{								
				int _w;
				g.setColor(0xffffff); 
				g.fillRect(xPos, CurrentActYPos, 33, 33);
				g.setColor(0x000000);
				g.drawRect(xPos, CurrentActYPos, 33, 33);
				// The label is centred in the 33-pixel square: x = (33 - w) / 2 using a shift.
				// text_offset lifts it and is forced to 0 unless size116 is set.
				_w = TextWidth(FreeStr.toLowerCase().toCharArray(),0,FreeStr.length());
				drawText(FreeStr.toLowerCase().toCharArray() , 0 , FreeStr.length(), xPos + ((33 - _w) >> 1), CurrentActYPos + ((33 - FreeStr_height) >> 1) - text_offset, true);
			}
			
			drawText(CurrentlyStr.toLowerCase().toCharArray() , 0 , CurrentlyStr.length(), CurrentActXPos - TextWidth(CurrentlyStr.toLowerCase().toCharArray(),0,CurrentlyStr.length()) - 1 + (0), CurrentActYPos + 16 - 4 - text_offset, true);
		}
		
		//DRAW AM CAPTION
		drawText(amStr.toLowerCase().toCharArray(), 0, amStr.length() , AmTxtXPos , AmTxtYPos + 1, true);
		
		//DRAW PM CAPTION
		drawText(pmStr.toLowerCase().toCharArray(), 0, pmStr.length() , AmTxtXPos, AmTxtYPos + 33 + 2 + 1 , true);		

		
		
//*** DRAW THE SCHEDULE SQUARES AM
		int x_pos;
		int x_str;
		int y_pos;
		String str;

		x_pos = ScheduleSquaresXPos;
		for (int i = 0; i < 3; i++)
		{			
			if(!size116)
			{
				g.setColor(0x7f5b7f);
				g.fillRect(x_pos + schedShadowSize, ScheduleSquaresYPos + schedShadowSize, 33, 33);
			}
			//if the activity is related to the current student
			if(ActivitySchedule != null && ActivitySchedule[i] != -1 && ActivitySchedule[i] != Talker2ID && Game.Student_Schedule[Talker2ID][i] != -1)
			{
				if(ShowStudent)
					DrawIcon(g, CharacterIcons, x_pos, ScheduleSquaresYPos, ActivitySchedule[i], (byte)0);
				else
					DrawIcon(g, Activities, x_pos, ScheduleSquaresYPos, Game.Student_Schedule[Talker2ID][i], (byte)1);
			}
			else if(ActivitySchedule != null && ActivitySchedule[i] != -1 && ActivitySchedule[i] != Talker2ID)
				DrawIcon(g, CharacterIcons, x_pos, ScheduleSquaresYPos, ActivitySchedule[i], (byte)0);
			else if(Game.Student_Schedule[Talker2ID][i] == -1 || (Game.m_state == 39 && CurrentSubItem == i && !ShowChangedSlot))
			{
				g.setColor(0xff99ff);
				g.fillRect(x_pos, ScheduleSquaresYPos, 33, 33);
				g.setColor(0x000000);
				g.drawRect(x_pos, ScheduleSquaresYPos, 32, 32);
				// Morning slots 0..2 are labelled 9h, 10h, 11h.
				str = new String(9 + i + "h");				
				
				x_str = x_pos + ((33 - TextWidth(str.toCharArray(), 0, str.length())) >> 1);
				y_pos = ScheduleSquaresYPos + 1 + ((33 - TextHeight(str.toCharArray(), 0, str.length(), true)) >> 1);
					
				drawText(str.toCharArray(), 0, str.length(), x_str , y_pos, true);
			}
			else
				DrawIcon(g, Activities, x_pos, ScheduleSquaresYPos, Game.Student_Schedule[Talker2ID][i], (byte)1);
			
			//If the activity is selected in the customisation screen
			if(CurrentSubItem == i && Game.m_state == 20)
			{
				g.setColor(0xe40038);
				g.drawRect(x_pos, ScheduleSquaresYPos, 32, 32);
				g.drawRect(x_pos - 1, ScheduleSquaresYPos - 1, 34, 34);
			}
			x_pos += 33 + h_space_between_boxes;
		}		
//*** DRAW THE SCHEDULE SQUARES PM 
		x_pos = ScheduleSquaresXPos;
		for (int i = 0; i < 3; i++)
		{
			if(!size116)
			{
				g.setColor(0x7f5b7f);
				g.fillRect(x_pos + schedShadowSize, ScheduleSquaresYPos + 33 + v_space_between_boxes + schedShadowSize, 33, 33);
			}
			//If the activity is related to the current student
			if(ActivitySchedule != null && ActivitySchedule[i+3] != -1 &&ActivitySchedule[i+3] != Talker2ID && Game.Student_Schedule[Talker2ID][i+3] != -1)
			{
				if(ShowStudent)
					DrawIcon(g, CharacterIcons, x_pos, ScheduleSquaresYPos + 33 + v_space_between_boxes, ActivitySchedule[i+3], (byte)0);
				else
					DrawIcon(g, Activities, x_pos, ScheduleSquaresYPos + 33 + v_space_between_boxes, Game.Student_Schedule[Talker2ID][i+3], (byte)1);
			}
			//If the activity is related to the others student
			else if(ActivitySchedule != null && ActivitySchedule[i+3] != -1 && ActivitySchedule[i+3] != Talker2ID)
				DrawIcon(g, CharacterIcons, x_pos, ScheduleSquaresYPos + 33 + v_space_between_boxes, ActivitySchedule[i+3], (byte)0);
			else if(Game.Student_Schedule[Talker2ID][i+3] == -1 || (Game.m_state == 39 && CurrentSubItem == i + 3 && !ShowChangedSlot))
			{
				g.setColor(0xff99ff);
				g.fillRect(x_pos, ScheduleSquaresYPos + 33 + v_space_between_boxes, 33, 33);
				g.setColor(0x000000);
				g.drawRect(x_pos, ScheduleSquaresYPos + 33 + v_space_between_boxes, 32, 32);
				
				// Afternoon labels use 12-hour form: i = 0 gives 12h, i = 1 gives 13 - 12 = 1h, i
				// = 2 gives 2h.
				int ampmIndex = i + 12;
				if (ampmIndex > 12)
					ampmIndex -= 12 ;
				
				str = new String(ampmIndex + "h");
				
				x_str = x_pos + ((33 - TextWidth(str.toCharArray(), 0, str.length())) >> 1);
				y_pos = v_space_between_boxes + ScheduleSquaresYPos + 33 + ((33 - TextHeight(str.toCharArray(), 0, str.length(), true)) >> 1);
					
				drawText(str.toCharArray(), 0, str.length(), x_str , y_pos, true);							
			}
			else
				DrawIcon(g, Activities, x_pos, ScheduleSquaresYPos + 33 + v_space_between_boxes, Game.Student_Schedule[Talker2ID][i+3], (byte)1);
			
			//If the activity is selected in the customisation screen
			if(CurrentSubItem == i + 3 && Game.m_state == 20)
			{
				g.setColor(0xe40038);
				g.drawRect(x_pos, ScheduleSquaresYPos + 33 + v_space_between_boxes, 32, 32);
				g.drawRect(x_pos - 1, ScheduleSquaresYPos + 33 + v_space_between_boxes - 1, 34, 34);
			}
			x_pos += 33 + h_space_between_boxes;
		}		
	}
	
	
	
	public static void fillRoundRect(int x, int y, int w, int h, int degree)
	{
		Graphics g = KGraphics.getGraphics();
		// Clamps the corner radius to half the height plus 3 so the two cross rectangles keep a
		// usable size; w is not checked against it.
		if(degree > (h >> 1) + 3)
			degree = (h >> 1) + 3; 

		// Two overlapping rectangles make a cross shape; FillArcs then fills the four corner gaps.
		g.fillRect(x + degree, y, w - (degree << 1), h);
		g.fillRect(x, y + degree, w , h - (degree << 1));
		
		FillArcs(degree, x + degree - 1, y + degree - 1, x + w - degree , y + h - degree);
	}
	
	private static void FillArcs(int radius, int left, int top, int right, int bottom)
	{
		Graphics g = KGraphics.getGraphics();
		
		// Integer circle scan: for each column xx, yy shrinks until xx² + yy² fits within radius²,
		// giving each corner column's height. yy never grows back, so the loop stays linear in
		// radius.
		int radius2 = radius * radius;
		int xx = 0 ; 
		int yy = radius - 1;
		for(xx = 0; xx < radius ; xx++)
			{	
			int xx2 = xx*xx ;
			while( ((xx2 + (yy*yy))) > radius2)
				yy--;
				g.drawLine(right + xx , top, right + xx , top - yy);
				g.drawLine(right + xx , bottom, right + xx , bottom + yy);
				g.drawLine(left - xx , bottom, left - xx , bottom + yy);
				g.drawLine(left - xx , top, left - xx , top - yy);
		}		
	}

	private void DrawCredits()
	{
		Graphics g = KGraphics.getGraphics();
		// Borders, background, version and frame are drawn only on the first frame. Later frames
		// repaint just the inner box, and CreditsFirstDraw is set at the end.
		if(!CreditsFirstDraw)
		{
			// DRAW THE ANIMATED BG
			g.setClip(5, 5, KCanvas.m_width - 10 , KCanvas.m_height - 10 - 30);
			DrawBackgroundSquareAnim();
			
			g.setClip(0, 0, KCanvas.m_width , KCanvas.m_height);
			
			// DRAW PHONE BORDERS
			for(int j = 0 ; j < 5 ; j++)
			{				
				g.setColor(MAIN_MENU_BORDERS[j]);
				g.drawRect(j, j, KCanvas.m_width - (j << 1) -1, KCanvas.m_height - (j << 1) - 1 - 30);
			}

			//Draw version text
			if(Game.m_state != 111)
				drawText(Game.version, 0, Game.version.length, KCanvas.m_width - 5 - Game.versionTxtWidth - 1, 6, true);
			
			//Draw the frame of the credits box
			g.setColor(0);
			g.drawRect(CreditsBoxX + 1, CreditsBoxY + 1, CreditsBoxW, CreditsBoxH);
			g.setColor(0x6632cb);
			g.drawRect(CreditsBoxX, CreditsBoxY, CreditsBoxW, CreditsBoxH);
		}
		g.setColor(0xd0e9ff); 
		g.fillRect(CreditsBoxX + 1, CreditsBoxY + 1, CreditsBoxW - 1, CreditsBoxH - 1);
		
		g.setClip(CreditsBoxX, CreditsBoxY, CreditsBoxW, CreditsBoxH);
		int _y = CreditsBoxY + 2;		
		for(int i = CreditsScrollData ; i < CreditsStr.length ; i++)
		{
			char[] tab = CreditsStr[i].toCharArray();
			int _x = CreditsBoxX + 3 + ((CreditsBoxW - 4 - 3 - 1 - TextWidth(tab, 0, tab.length)) >> 1);
			drawText(tab, 0, tab.length , _x , _y, false);
			// Lines with no text height advance only 4 pixels, so blank lines make short gaps.
			_y += TextHeight(tab, 0, tab.length, true) > 0 ? Game.fontBlackSmall.m_height : 4;
			// Once the next line would pass the box bottom, the visible count is recorded for the
			// scroll arrows and the loop stops.
			if(_y > CreditsBoxY + CreditsBoxH - 2)
			{
				CreditsNbLineShown = i - CreditsScrollData;
				break;
			}
		}
		
		{
			char[] _ch = CreditsStr[0].toCharArray();
			// Estimates the total height from the first line's height. When everything fits, all
			// lines count as shown, so the lower arrow is hidden.
			if(CreditsStr.length* TextHeight(_ch, 0, _ch.length, true) < CreditsBoxH)
			{
				CreditsNbLineShown = CreditsStr.length;
				if(Game.isStaticGMG() && Game.isTelefonicaActive())
					Game.setIndicatorCenter((byte)0);
			}
		}
	
		// DRAW TRIANGLES TO INDICATE A SCROLL OF THE CREDITS
		g.setClip(0,0,KCanvas.m_width,KCanvas.m_height);
		if (m_instance.CreditsScrollData > 0)
			drawTriangle(g , CreditsBoxX + CreditsBoxW - 6 - 1, CreditsBoxY + 3 + 1, 6, 3, 0xff0000 , 0x0, (byte)4);
		
		// The lower arrow appears only while lines remain below the visible window.
		if (CreditsScrollData + CreditsNbLineShown < CreditsStr.length)
			drawTriangle(g , CreditsBoxX + CreditsBoxW - 6 - 1, CreditsBoxY + CreditsBoxH - 3 - 1, 6, 3, 0xff0000, 0x0, (byte)5);
		
		CreditsFirstDraw = true;
		
	}
	
	//---------------------
	// LOADING MULTIPLES
	//---------------------
	public final boolean SplitString(String param, int width)
	{
		// Resumable loader: the first call (substate 0) counts lines and allocates CreditsStr, and
		// each later call splits up to 10 more lines so loading can advance between frames.
		if(Game.m_substate_load == 0)
		{
			splitStringMaxLine = getNumLinesByText(param.toCharArray(), width, 0, 0, 0);
			if (splitStringMaxLine == 0)
				return true; // if the string is empty
	
			CreditsStr = new String[splitStringMaxLine];
			splitStringSegment = 10 ;
			charCpt = 0;
			splitStringActiveIndex = 0;
			Game.m_substate_load++;
		}
		//when coming back
		while (charCpt < splitStringMaxLine && charCpt < splitStringSegment)
		{
			int index;
			// When NextLine finds no further break, the last line runs to the end of the string.
			if ((index = NextLine(param.toCharArray(), splitStringActiveIndex, width, true)) == -1)
				index = param.length();
			CreditsStr[charCpt++] = param.substring(splitStringActiveIndex, index);
			splitStringActiveIndex = index;
		}
		Game.LoadingAdvance(true);
		// True only once every counted line has been stored; otherwise the segment limit grows so
		// the next call continues from charCpt.
		if (charCpt == splitStringMaxLine)
			return true;
		splitStringSegment += 10; //split 10 more lines on the next call
		return false;
	}
	
	//---------------------
	// LOAD CAMPUS MAP
	//---------------------
	public final boolean initCampusMap() 
	{
		// One resource step per call, driven by Game.m_substate_load. Only case 5 returns true and
		// skips LoadingAdvance; the other steps leave it to advance the substate.
		switch(Game.m_substate_load)
		{
		case 1:
			if(areaLoaded)
				releaseArea();		
			break;
		case 2:
			if(MenuItems != null)
				MenuItems = KResource.releaseRes(MenuItems.ro_hHandle);
			break;
		case 3:
			if(campusMap == null)
				campusMap = KResource.load((short)17409, 1);
			break;
		case 4:
			if(selectCircle == null)
				selectCircle = KResource.load((short)17410, 1);
			break;
		case 5:
			if(CharacterIcons == null)
				CharacterIcons = KResource.load((short)3077, 1);
			
			showIndicator = true;
			return true;		
		}
		
		Game.LoadingAdvance(true);
		return false;
	}
	
	//---------------------
	// MOVE CAMPUS MAP
	//---------------------
	private void moveCampusMap()
	{
		if(KCanvas.m_actionCode == Canvas.UP)
		{
			// Adding 5 before the modulo keeps the value non-negative when stepping back from
			// index 0: (0 - 1 + 5) % 5 = 4, so the selection wraps to the last of the five areas
			// instead of going to -1.
			itemSelectedIndex = (byte)((--itemSelectedIndex + 5) % 5);
			CurrentSubItem = MAP_AREA_INDEXES[itemSelectedIndex];
			RedrawStates = 1;
		}
		else if (KCanvas.m_actionCode == Canvas.DOWN)
		{
			// Forward step wraps the same way: (4 + 1) % 5 = 0. Both branches assume exactly five
			// selectable map areas in MAP_AREA_INDEXES.
			itemSelectedIndex = (byte)(++itemSelectedIndex % 5);
			CurrentSubItem = MAP_AREA_INDEXES[itemSelectedIndex];
			RedrawStates = 1;
		}
		else if(Game.selectKeyPressed())
		{
			if(Game.AreaLocked != -1 && Game.AreaLocked != CurrentSubItem)
				showMessage(Game.getWords(6228).toCharArray(), 3, 3, (byte)-1);
			else
			{
				PrepareTransition((byte)40, (byte)1);
				moveTriangle = false;
				
				if(KSound.s_enabled)
					Game.SoundPlay(5, false);
				
				RedrawStates = 1;
			}
		}

		if(Game.nUnlockedStudent > 0)
		{
			blinkTimer -= KUtils.s_elapsedTime;
			if(blinkTimer <= 0)
			{
				showIndicator = !showIndicator;
				blinkTimer = 1000;
				RedrawStates = 1;				
			}
		}
	}
	
	//---------------------
	// DRAW CAMPUS MAP
	//---------------------
	private void drawCampusMap(Graphics g) 
	{
		int l_posStrX = 0, l_posStrY = 4;
		int l_stringHeight;
		
		int _x = (KCanvas.m_width - ((Image)campusMap.ro_ref).getWidth()) >> 1;
		
		g.setColor(0xB98741);
		g.fillRect(0,0,KCanvas.m_width, KCanvas.m_height);
		
		int _y = 0;
		// A map taller than the screen is aligned to the bottom edge, so its top is cut off, and
		// the area name moves up to y = 2.
		if((l_stringHeight = ((Image)campusMap.ro_ref).getHeight()) > KCanvas.m_height)
		{
			_y = (KCanvas.m_height - l_stringHeight);
			l_posStrY = 2;
		}
		KGraphics.drawImage(campusMap, _x, _y);
		KGraphics.setAnchorMode(Graphics.VCENTER | Graphics.HCENTER);
		// MAP_BUILDINGS_COORD holds (x, y) pairs, so entry i sits at indexes 2i and 2i+1. The
		// anchor is put back to top-left right after, because later drawImage calls expect it.
		KGraphics.drawImage(selectCircle, _x + MAP_BUILDINGS_COORD[itemSelectedIndex<<1], _y + MAP_BUILDINGS_COORD[(itemSelectedIndex<<1) + 1]);
		KGraphics.setAnchorMode(Graphics.TOP | Graphics.LEFT);
		
		l_stringHeight = Game.fontBlackSmall.m_height;
		l_posStrX = (KCanvas.m_width - Game.fontBlackSmall.textWidth(Game.AreaNames[CurrentSubItem], 0, Game.AreaNames[CurrentSubItem].length)) >> 1;
		drawText(Game.AreaNames[CurrentSubItem], 0, Game.AreaNames[CurrentSubItem].length , l_posStrX , l_posStrY, true);
		
		nbStudentsByArea = 0;
		// Sized to the unlocked student count, so the collection loop below relies on at most that
		// many active students matching one area.
		studentsInDorm = new byte[Game.nUnlockedStudent];

		//Collect the students present in the selected area
		for(int i = 0; i < 8; i++)
		{
			// A location of -1 is counted as area 4, so students with no location show up only
			// when area 4 is selected. The current follower is always left out.
			if(Game.Student_IsActive[i] && Game.Follower != i && (Game.Student_GetLocation(i) == CurrentSubItem || (Game.Student_GetLocation(i) == -1 && CurrentSubItem == 4)))
				studentsInDorm[nbStudentsByArea++] = (byte)i;
		}
		
		int iconsSize1 = ((Image)CharacterIcons.ro_ref).getWidth(); 
		int l_width = 6 * iconsSize1 + 10;
				
		_y = l_posStrY + l_stringHeight;
		
		// With fewer than six students the row is exactly as wide as the icons plus 2-pixel gaps,
		// e.g. 3 icons of 16 px give 3*16 + 2*2 = 52. With none, the width is -2 and nothing is
		// drawn.
		if(nbStudentsByArea < 6)
			l_width = nbStudentsByArea * iconsSize1 + (nbStudentsByArea - 1) * 2;
		
		_x = (KCanvas.m_width - l_width) >> 1;
		
		for(int j = 0; j < nbStudentsByArea; j++)
		{
			DrawIcon(g, CharacterIcons, _x, _y, studentsInDorm[j], (byte)0);
			_x += iconsSize1 + 2;
			// After the sixth icon the remaining students start a second row centred on its own
			// width, e.g. 8 students leave 2 icons: 2*16 + 1*2 = 34 with 16 px icons.
			if(j == 5)
			{
				l_width = (nbStudentsByArea - 6) * iconsSize1 + (nbStudentsByArea - 6 - 1) * 2;
				_x = (KCanvas.m_width - l_width) >> 1;
				_y += iconsSize1 + 2;
			}
		}
		
		if(showIndicator || Game.showMessage)
		{
			String text = null; 
			boolean nostudentunlock = Game.nUnlockedStudent <= 0; 
			text = Game.getWords(nostudentunlock || Game.showMessage ? 2443 : 2450);
			
			// The button shows in two cases: some student is unlocked, or none are and a message
			// was requested.
			if((nostudentunlock && Game.showMessage) || !nostudentunlock)
			{
				char[]msg = text.toCharArray();
				int h = TextHeight(msg , 0 , msg.length , true) + 6;
				int w = TextWidth(msg , 0 , msg.length) + 6;
				DrawButton(g , msg , (KCanvas.m_width - w) >> 1 , KCanvas.m_height - h - 2 , w , h , false);
			}
		}
		// XOR clears bit 0 of the redraw bitmap once the map is drawn, leaving other screen parts'
		// bits untouched; callers set RedrawStates = 1 to request another draw.
		RedrawStates ^= 1;
	}
	
	//----------------
	// GO TO CAMPUS MAP
	//----------------
	private void gotoCampusMap() 
	{
		CurrentSubItem = Game.currentLocation;
		// Finds the list position of the current location so the selection circle starts on it. If
		// none matches, itemSelectedIndex keeps its previous value.
		for (byte i = 0; i < MAP_AREA_INDEXES.length; i++) 
		{
			if(Game.currentLocation == MAP_AREA_INDEXES[i])
			{
				itemSelectedIndex = i;
				break;
			}
		}
		studentSelectedIndex = 0;
		PrepareTransition((byte)46, (byte)1);
	}
    private static int GetAnimationActionFrameInfos(AnimInstance m_animInstances, int m_curActionFrame)
    {
        Animation mAnim = m_animInstances.m_anim;
        // A frame index of -1 means the instance's current frame; otherwise it picks that entry of
        // the current action's frame list.
        int frameId = (m_curActionFrame == -1)?
                m_animInstances.m_frameIndex : (int) mAnim.getActionFrames(m_animInstances.m_currentActionID)[m_curActionFrame];
        byte[] frameImgBuf = mAnim.m_sprites[frameId];

        byte l, t;
        int r, b;
        // The box starts at the origin, so the bounds always include it even when every module
        // lies away from it.
        l=t=0;
        r=b=0;

        int frameDataSize = frameImgBuf.length;
        for (int idx = 0; idx < frameDataSize; idx+=4)
        {
            byte imgId	= frameImgBuf[idx + 3];
            if (imgId == -1)
                continue;
            // Entries whose image id byte is -1 are hotspots, not modules; every other id indexes
            // five shorts per module, with width at +3 and height at +4.
            int baseIdx = imgId & 0xff;
            baseIdx *= 5;

            byte modX = frameImgBuf[idx + 1];
            byte modY = frameImgBuf[idx + 2];

            short modW	= mAnim.m_modules[baseIdx + 3];
            short modH	= mAnim.m_modules[baseIdx + 4];

            int modR = modX + modW;
            int modB = modY + modH;

            if (modX < l)
                l = modX;
            if (modY < t)
                t = modY;
            if (modR > r)
                r = modR;
            if (modB > b)
                b = modB;
        }
        int x = m_animInstances.m_X;
        int y = m_animInstances.m_Y;
        // Packs the bounds as one byte each: left, right, top, bottom
        return (((x+l + Animation.s_offsetX)&0xff)<< 24) | (((x+r + Animation.s_offsetX)&0xff)<< 16) |
                (((y+t + Animation.s_offsetY)&0xff )<< 8) | ((y+b+ Animation.s_offsetY)&0xff);
    }

    private static short GetHotspotPosition(AnimInstance m_animInstances,int m_curActionFrame, int iHotspot)
    {
        Animation mAnim = m_animInstances.m_anim;
        int frameId = (m_curActionFrame == -1)?
                m_animInstances.m_frameIndex : (int) mAnim.getActionFrames(m_animInstances.m_currentActionID)[m_curActionFrame];
        byte[] frameImgBuf = mAnim.m_sprites[frameId];
        int count = 0;
        int frameDataSize = frameImgBuf.length;
        for (int idx = 0; idx < frameDataSize; idx+=4)
        {
            byte imgId = frameImgBuf[idx + 3];
            // Only hotspot entries count; the iHotspot-th one (zero-based) returns x in the high
            // byte and y in the low byte, and -1 means none matched.
            if (imgId != -1)
                continue;
            if (count++ != iHotspot)
                continue;
            return (short) ((((int)frameImgBuf[idx + 1]&0xff) << 8) | (int)frameImgBuf[idx + 2]&0xff);
        }
        return  -1;
    }
}
