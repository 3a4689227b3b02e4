package core;

import animation.AnimInstance;

import kernel.KCanvas;
import kernel.KMath;
import kernel.KRes;
import kernel.KResource;
import kernel.KSound;

public final class SimUI {
    // fields
    // public and statics
    public static SimUI      m_instance;
    public KRes PDAIcon;
    public AnimInstance animCharac1;
    private TileViewport vp;
    private short areaY;
    public KRes CharacterIcons;
    public KRes Activities;
    public KRes MenuItems;
    public KRes[] ActivityAssets;
    public String SayBye;
    public byte NB_STORE_STRINGS;
    public KRes PDAIcons;
    public KRes OlymposIcons;
    public KRes StatsIcons;
    public KRes MoodIcons;
    public KRes BadgeIcons;
    public KRes PromIcon;
    public KRes EmmaIcon;
    public KRes PDADialogIcon;
    public byte[] NbItemPDASections;
    public short buttonHincrease;
    public short buttonWincrease;
    public KRes CalendarImg;
    public byte CurrentFlameColor;
    public byte currentFrame;
    public String DateIntroStr;
    public String CrushGoneStr;
    public boolean PDAShowNewGoal;
    public boolean PDAShowNewGoalFoobar;
    public boolean PDAHighlight;
    public boolean ShowPDAHighlight;
    public String NewGoalAlertStr;
    public String PDAEnabledStr;
    public KRes Exclamation;
    public byte[] StatsDateScore1;
    public byte[] StatsDateScore2;
    public byte[] AlertBoltX;
    public byte[] AlertBoltW;
    public byte[] NGValues;
    public boolean NGShowMood;
    public String[] CreditsStr;
    public int[] particles;
    public int trophyAmp;
    public int trophyDegree;
    public byte MenuIdx;
    public short[] MenuX;
    public short[] MenuContentX;
    public short[] MenuY;
    public short[] MenuContentY;
    public short[] MenuWidth;
    public short[] MenuHeight;
    public short[] MenuTextHeight;
    public short[] MenuContentW;
    public short[] MenuContentH;
    public short[] MenuTitleX;
    public short[] MenuTitleY;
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
    public int menuInGameMenuIdx;
    public int menuQuitConfirmIdx;
    public int menuPlayAnywayIdx;
    public int menuIdxProtected;
    public int menuNewGameConfirmIdx;
    public int menuSoundConfirm;
    public boolean showSoundConfirm;
    public boolean ShowQuitConfirm;
    public boolean ShowPlayAnyway;
    public boolean ShowNewGameConfirm;
    public byte menuSelectedPhase;
    public byte menuSelectedChapter;
    public byte nChapter;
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
    public byte msgNextState;
    public char[] msgText;
    public boolean scheduleFirstStep;
    public byte previousState;
    private int studentToDisplay;
    private int actTriState;
    private int actTriTimer;
    public boolean playSound;
    private boolean size116;
    private KRes mapRes;
    public KRes imgGradient;
    public byte imgGradientId;
    public byte prevCurrentItem;
    public int dialogTextScrollData;
    public int dialogTextScrollDest;
    public byte storeConfirmChoice;
    public byte storeSelectedIndex;
    public byte pdaSelectedItem;
    public short storeItemPrice;
    public byte currentPDASelection;
    public boolean showStoreItemInfos;
    public int arrowMovingDelay;
    public int offsetTriangle;
    public int offsetFactor;
    public boolean moveOffset;
    public boolean storeBuyConfirm;
    public byte storeNbUnlockedStudentsByGender;
    public byte storeNbUnlockedMale;
    public byte storeNbUnlockedFemale;
    public boolean isPDAStudentSelected;
    public boolean showStats;
    public boolean dontAddActivity;
    public boolean showEquip;
    boolean showSuccessMessage;
    public String message;
    private int characterY;
    public boolean areaManualMoving;
    public boolean areaLoaded;
    public boolean areaPaused;
    public boolean dialogLoaded;
    public boolean datescene_left_character;
    public boolean datescene_right_character;
    public boolean displayDateScoreTrustMood;
    public boolean displayDateScoreOlympos;
    public boolean showIndicator;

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
        PDAShowNewGoalFoobar = false;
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
        MenuQuestionQuestion = new char[5][];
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
            int tempDir;
            // Walks i from the array length down to 1, swapping slot i-1 with a random slot in
            // 0..i-1; the slot may swap with itself, which keeps every ordering equally likely. An
            // empty array skips the loop.
            for (int i = PixelTransitionPosArray.length; i > 0; i--) {
                tempIndex = KMath.getRandom(0,i-1);
                tempDir   = PixelTransitionPosArray[i-1];
                PixelTransitionPosArray[i-1] = PixelTransitionPosArray[tempIndex];
                PixelTransitionPosArray[tempIndex] = tempDir;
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

		short cumul = 0;
		short maxWidth = (short) (KCanvas.m_width-16);
		String itemWords;
		for (int i = 0; i < AreaItemDescriptions.length;  i++) {
			for (int j = 0; j < AreaItemDescriptions[i].length; j++) {
				itemWords = Game.getWords(AreaItemDescriptions[i][j]);
				if ((cumul = (short) TextWidth(itemWords.toCharArray(), 0,
						itemWords.length())) > maxWidth)
					maxWidth = cumul;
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
	    areaW = (short) (areaReservedW > 240 ? 240 : areaReservedW);
	    areaH = (short) (areaReservedH > 320 ? 320 : areaReservedH);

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
}
