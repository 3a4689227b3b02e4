package core;

import dialog2.MMDiaElmt;
import javax.microedition.lcdui.Image;

import kernel.KCanvas;
import kernel.KRes;
import kernel.KResource;
import kernel.KSound;

/**
 * Holds the per-state UI data; SetState rebuilds this data each time Game.m_state changes, and
 * each case of SetState prepares only what its own state draws.
 */
public final class SimUI
{
    public static SimUI m_instance;
    /**
     * The action bar height is 39 plus twice actionBar_shift; the shift is read through the class
     * name, so it must be a compile-time constant for this static initializer to see its final
     * value.
     */
    public static final byte ACTION_BAR_HEIGHT = (byte) (39 + (SimUI.actionBar_shift << 1));
    public KRes DifficultyStar; // Difficulty and Bonus
    public boolean ItemActivated;
    public long FrameCpt;
    public long Time;
    public long IconFrameCpt;
    public long SayByeFrameCpt;
    public long PDAAlertFrameCpt;
    public long PDAAlertTime;
    public byte ScheduleChangedCpt;
    public boolean ShowSayBye = false;
    // for dorm room
    public char[] StudentNameStr;
    public short StudentNameStrWidth;
    // Item kinds of each area's activities
    public final byte[][] AreaItems =
	{
		{ 0, 0, 0, 5 },
		{ 0, 0, 0, 5 },
		{ 0, 0, 0, 5 },
		{ 0, 0, 0, 5 },
		{ 1, 2, 4, 3, 5 },
	};
	public short ClockYPos;
	public boolean ShowClock;
    // Location size and pos
    private short areaH;
    // images
    public KRes CharacterIcons;
    public KRes Activities;
    // menu stuff
    private byte[] studentsInDorm;
    public byte FirstStudentShown;
    public byte LastStudentShown;
    public String SayBye;
    public char[] copyrightStr;
    public int copyrightXPos;
    public int copyrightYPos;
    private String CurrentlyStr;
    private String FreeStr;
    private String amStr;
    private String pmStr;
    public byte[] ActivitySchedule;
    public KRes OlymposIcons;
    public KRes StatsIcons;
    public KRes MoodIcons;
    public KRes BadgeIcons;
    public KRes PromIcon;
    public KRes PDADialogIcon;
    public boolean PDAInSection;
    public String DateIntroStr;
    public String CrushGoneStr;
    public byte m_avgGlobalScore;
    public static byte DateResultsNbStats;
    public byte[] StatsDateScore1;
    public byte[] StatsDateScore2;
    public byte Talker1ID;
    public byte Talker2ID; // Characters involved in a dialog/convo
    public short DialogBoxWidth;
    public short DialogBoxHeight;
    public short DialogTop;
    public boolean NGCheckmarkVisible;
    public int NGBlinkTimer;
    public KRes CrossIcon;
    public KRes CheckIcon;
    public String PromotionStr;
    public String PromotionStr2;
    public int CreditsScrollData;
    public int CreditsBoxX;
    public int CreditsBoxY;
    public int CreditsBoxW;
    public int CreditsBoxH;
    public int CreditsNbLineShown;
    public boolean CreditsFirstDraw;
    public short starStartX;
    public short starStartY;
    public int trophyAmp;
    public int trophyDegree;
    // used for menu
    public short[] MenuX;
    public short[] MenuHeight;
    public int[] MenuInnerColor;
    public int[][] MenuBorderColors;
    public byte CurrentItem;
    public byte CurrentSubItem;
    public short m_selection_arrow_degree;
    // IDs of some menus
    public int menuMainMenuIdx;
    public int menuEndOfDayIdx;
    public int menuCheat1Idx;
    public int menuActivityReturnIdx;
    public int menuMessageIdx;
    public int menuKickConfirmIdx;
    public int menuChangeConfirmIdx;
    public byte prevStudentDormSelection;
    public byte menuSelectedPhase;
    public byte menuSelectedChapter;
    // used for main menu logo
    public KRes MainMenuLogo;
    public byte StartX;
    public byte StartY;
    public int StartColor;
    public short RedrawStates;
    public short fullDrawMask;
    public String NoDateYetStr;
    public KRes Hearts;
    public boolean scheduleFirstStep;
    public byte previousState;
    private int studentToDisplay;
    public static boolean showFinalScore;
    public static boolean showDateBonus;
    public static boolean showRightStats;
    public static boolean animationEnded;
    public static boolean skipDateAnimation;
    public static byte blinkIteration;
    private int actTriState;
    private int actTriTimer;
    private int FreeStr_height;
    private int box_height;
    private int box_width;
    private int boxYPos;
    private int boxXPos;
    private int correction;
    private int heartHeight;
    private int heartWidth;
    private int loveStatusIconsWidth;
    private int loveStatusCrushSpacing;
    private int EOD_height;
    private int EOD_width;
    private int xPos_EOD;
    private int yPos_EOD;
    public byte prevCurrentItem;
    public boolean showStats;
    public boolean dontAddActivity;
    public String message;
    private short dialogMoodTrustMaxY;
    public int trustMoodDisplayMode;
    private short dialogMoodTrustY;
    public boolean showIndicator;
    public int blinkTimer;
    public KRes campusMap;
    public KRes selectCircle;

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

}
