package core;

import dialog2.MMDiaElmt;

import kernel.KCanvas;
import kernel.KRes;
import kernel.KResource;
import kernel.KSound;

public final class SimUI {

    /**
     * X offset of each item in the action bar (pixel-based)
     */
    public short[] ActionBarItemXPos;

    /**
     * Width of each item in the action bar (pixel-based)
     */
    public byte[] ActionBarItemWidth;

    /**
     * Text to be displayed in the action bar
     */
    public String[] ActionBarItemStr;

    /**
     * X offset of each text in the action bar (each item has a different string
     * width)
     */
    public byte[] ActionBarItemStrXOffset;

    /**
     * Width used to center the action bar texts
     */
    public short ItemDescriptorWidth;

    /**
     * Image of the difficulty stars
     */
    public KRes DifficultyStar;

    /**
     * Text string indices of the item descriptions, one row per area.
     */
    public static final int[][] AreaItemDescriptions = {
        {2703, 2707, 2711, 5745},
        {2715, 2719, 2723, 5745},
        {2727, 2731, 2735, 5745},
        {2742, 2748, 2752, 5745},
        {5723, 5731, 5741, 5735, 5745},
        {5758, 5764, 5768, 5774}
    };

    public KRes CharacterIcons;

    /**
     * Activities sprite
     */
    public KRes Activities;

    /**
     * Menu items sprite
     */
    public KRes MenuItems;

    public KRes[] ActivityAssets;

    /**
     * Unlocked students
     */
    private byte[] studentsInDorm;

    public String SayBye;

    public char[] copyrightStr;

    private String CurrentlyStr;

    private String FreeStr;
    private String amStr;
    private String pmStr;

    public byte[] ActivitySchedule;

    public byte PDAState;

    /**
     * PDA icon sprite
     */
    public KRes PDAIcons;
    public KRes OlymposIcons;
    public KRes StatsIcons;
    public KRes MoodIcons;
    public KRes BadgeIcons;
    public KRes PromIcon;
    public KRes EmmaIcon;
    public KRes PDADialogIcon;

    /**
     * Current options in the PDA
     */
    public byte CurrentPDASectionItem;

    /**
     * Number of items per section for the PDA contents
     */
    public byte[] NbItemPDASections;

    /**
     * Additional vertical scroll space taken by the rewards text
     */
    public int PDAScrollAdditionalYSpace;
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
    public byte PDAContentXPos;
    public short PDAContentW;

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
    public boolean PDAShowNewGoal;
    public boolean PDAShowNewGoalFoobar;
    public boolean PDAHighlight;
    public boolean ShowPDAHighlight;

    public String NewGoalAlertStr;
    public String PDAEnabledStr;
    public byte PDAAlertWidth;

    public KRes Exclamation;
    public KRes CrossIcon;
    public KRes CheckIcon;
    public KRes equipStatIcon;
    public String PromotionStr;
    public String[] CreditsStr;

    /**
     * Bell icon
     */
    public KRes BellIcon;

    /**
     * All the menu choices
     */
    public char[][][] MenuChoices;

    /**
     * Border colors of each menu entry
     */
    public int[][] MenuBorderColors;

    /**
     * Current menu selected items
     */
    public byte[] MenuCurrentChoice;

    /**
     * Highlight width of the selected option of each menu
     */
    public byte[] MenuHighlightWidth;

    /**
     * Highlight height of the selected option of each menu
     */
    public byte[] MenuHighlightHeight;

    public KRes[] MenuIcon;

    public boolean[] MenuShowGoalRewards;

    public byte CurrentItem;

    /**
     * Current selected item in a menu
     */
    public byte CurrentMenuItem;

    public int menuMainMenuIdx;

    public int menuMessageIdx;

    public int menuQuitConfirmIdx;

    /**
     * Main menu logo image
     */
    public KRes MainMenuLogo;

    /**
     * UI redraw states
     */
    public short RedrawStates;

    /**
     * Redraw mask to use the full draw
     */
    public short fullDrawMask;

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

    /**
     * Current selected index when navigating the store
     */
    public byte storeSelectedIndex;

    /**
     * Current selected index when navigating the pda main menu
     */
    public byte currentPDASelection;

    /**
     * Number of unlocked male students
     */
    public byte storeNbUnlockedMale;

    /**
     * Number of unlocked female students
     */
    public byte storeNbUnlockedFemale;

    /**
     * PDA trust image
     */
    private KRes imgTrust;
    public int trustMoodDisplayMode;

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
                PDAShowNewGoalFoobar = false;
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
                    ChapterStr = Game.getWords(2756) + String.valueOf((int) (Game.cupidRank + 1)) + " / " + String.valueOf(8);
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
        if (KCanvas.m_actionCode == 1) {
            // Up (code 1) moves the selection back and wraps from the first choice to the last.
            // Down (code 6) moves it forward and wraps to 0. The highlight is then sized to fit
            // the new choice.
            MenuCurrentChoice[menuIdx]--;
            if (MenuCurrentChoice[menuIdx] < 0) {
                MenuCurrentChoice[menuIdx] = (byte) (MenuChoices[menuIdx].length - 1);
            }
            MenuHighlightWidth[menuIdx] = (byte) TextWidth(MenuChoices[menuIdx][MenuCurrentChoice[menuIdx]], 0, MenuChoices[menuIdx][MenuCurrentChoice[menuIdx]].length);
            MenuHighlightHeight[menuIdx] = 6;
        } else if (KCanvas.m_actionCode == 6) {
            MenuCurrentChoice[menuIdx]++;
            if (MenuCurrentChoice[menuIdx] >= MenuChoices[menuIdx].length) {
                MenuCurrentChoice[menuIdx] = 0;
            }
            MenuHighlightWidth[menuIdx] = (byte) TextWidth(MenuChoices[menuIdx][MenuCurrentChoice[menuIdx]], 0, MenuChoices[menuIdx][MenuCurrentChoice[menuIdx]].length);
            MenuHighlightHeight[menuIdx] = 6;

        } else if (KCanvas.m_actionCode == 8) {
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
            if (KCanvas.m_actionCode == 2) {
                CurrentMenuItem--;
            } else if (KCanvas.m_actionCode == 5) {
                CurrentMenuItem++;
            } else if (KCanvas.m_actionCode == 8) {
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

} // End class SimUI
