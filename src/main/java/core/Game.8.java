package core;
import dialog2.MMSceneState;

import javax.microedition.lcdui.Display;

import kernel.KCanvas;
import kernel.KFileBuffer;
import kernel.KMath;
import kernel.KRes;
import kernel.KSound;
import kernel.KUtils;

public final class Game
{
    //Static instance of Game.
    public static Game m_instance = null;
    
    //Number of unlocked character.
    public static int nUnlockedStudent = 0;
    
    //true if the desire tab is unlocked, false otherwise.
    public static boolean DesiresUnlocked;
    
   //true if the love status is unlocked, false otherwise.
    public static boolean LoveStatusUnlocked;
    
    //true if the desire indicator is enabled, false otherwise.
    public static boolean IndicatorEnabled;
    
    //Dialog scene currently loaded.
    public static MMSceneState m_scene;
    
    //Mood maximum value for each character.
    public static byte[] MaxMoodValue;
    
    //Trust maximum value for each character.
    public static byte[] MaxTrustValue;
    
    //Array containing character name Id. 
    public static int Student_Names[] = {
    		2641,     2645,    2665,    2649,
    		2653,     2669,    2657,    2661};
    
    /**
     * Stats are stored shifted left 16 bits; see command 29 for an example.
     */
    public static int[][] Student_Stats;
    
    //Number of day left for each active student's crush.
    public static byte[] Student_CrushDaysLeft;
    
    //Index of each student crush.
    public static byte[] Student_CrushIdx;
    
    //Index of the couple each student is involved into.
    public static byte[] Student_CoupleIdx;
    public static byte[] Student_WillNotHangOut;
    
    //true if PDA feature is unlocked, false otherwise.
    public static boolean PDAEnabled;
    
    //true if game time has been activated, false otherwise.    
    public static boolean timeActive;
    
    //true if the time feature is unlocked, false otherwise.    
    public static boolean globalTimeActive;
    
    //Customer love points.    
    public static short lovePoints;
    
    //Promotion next target.
    public static short nextPromotion;
    
    //Place the customer is currently at.
    public static byte currentLocation;
    
    //Number of date booked for curent day
    public static byte nbDatesTonight;
    
    //Dates booked for the current day.
    public static short[] dateTonight;
    
    //State of each date booked for the current day.
    public static byte[] dateState;
    
    //Current game states. 
    public static byte m_state          = -1;
    public static byte m_previous_state = -1;
    
    //true if beat intros are disabled, false otherwise.
    public static boolean isBeatIntroDisabled = false;
    
    public static byte nDialogLeftInScene = 0;
    public static KFileBuffer simFile;
    public static KRes commands;
    public static byte currentPhase;
    public static char[] lockedInMsg = null;
    public static boolean endHangOutEnabled;
    public static byte crushTimeLimitsActive;
    
    //Bitfield of game settings.
    public static byte[] settings = null;
    public static byte conditionType;
    public static short conditionParam1;
    
    //Dialogs related variables.
    public static byte talkingTo;
    public static byte talkingAbout;
    public static byte dialogType;
    public static byte dialogState;
    public static byte dialogNextState;
    public static char[] diaVar1;
    public static char[] diaVar2;
    
    //Beat related variables.
    public static byte[] topicsUsed;
    public static byte[] trashTopicsUsed;    
    
    public static byte beatInitSeen;
    public static byte[] beatIndex;
    
    public static short[] characToScene = new short[11];
    public static byte currentFateIdx = 0;
    public static short[] characToAnim = {
		    		0x1406,
		    		0x2C07,
		    		0x3806,
		    		0x2806,
		    		0x2005,
		    		0x1C05,
		    		0x1004,
		    		0x3403,
		    		0x2402,
		    		0x1803,
		    		0x3003,
		    		(short)-1};
    
    public static short prevPromotion;
    
    public static byte cupidRank = -1;
    
    //Set to true whenever a special feature is unlocked, false otherwise
    public static boolean crushesUnlocked;
    public static byte crushChance;
    public static byte crushDateChance;
    
    public static boolean storeUnlocked;
    public static boolean couplesUnlocked;
    
    /**
     * Advances the game phase by phase up to the given phase, applying each phase's commands. With
     * wantActions false, only flags and settings are applied; goals, beats, crushes, couples and
     * stat caps are left alone, but the stream is still read in full. The method always ends by
     * switching to state 5.
     */
    public static void fastForwardToPhase(byte phase, boolean wantActions)
    {
        // Nothing is torn down when the game is already at the requested phase.
        if (phase == currentPhase)
        {
            return;
        }
 
        SimUI.eradicateAreaLayer();
        SimUI.m_instance.releaseGradient();
         
        // Phases are replayed one at a time rather than jumping straight to the target, so every
        // intermediate phase's unlocks and settings take effect in order. A target at or below the
        // current phase replays nothing.
        while (currentPhase < phase)
        {
            // Condition type 11 marks the upcoming step as a promotion exam; command 4 clears the
            // mark again after the promotion is applied.
            if (conditionType == 11)
            {
                Goal.promotionExam = true;
                if (wantActions)
                {
                    Goal.clearGoals();
                }
            }

            // The goal whose id matches the exit condition is checked before all goals with that
            // exit condition are removed, because after removal its type can no longer be looked
            // up.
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

            // Each phase step replays the command stream of the phase just entered, so goToPhase
            // must run first to point commands at the new phase's data.
            KFileBuffer fb = (KFileBuffer)commands.ro_ref;
            // Every case must consume exactly its operand bytes, including ignored ones such as
            // 26, 53 and the fixed skips; the stream has no length per command, so one misread
            // byte shifts every later command.
            while (!fb.EOF())
            {
                final byte command = fb.readByte();

                switch (command)
                {
                    case 8: // location
                    {
                        byte location = fb.readByte();
                        currentLocation = location;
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
                        final byte index = fb.readByte();
                        Student_MakeActive(index);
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
                        byte enable = fb.readByte();
                        crushTimeLimitsActive = enable;
                    }
                    break;

                    case 12: // sets the locked msg
                    {
                        final int index = fb.readShort();
                        final String text = getWords(index);
                        lockedInMsg = text.toCharArray();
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
                        byte crushrate = fb.readByte();
                        crushChance = crushrate;
                    }
                    break;

                    case 16: // crush date chance
                    {
                        byte crushrate = fb.readByte();
                        crushDateChance = crushrate;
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
                        // An index of -1 applies the value to all eight students; any other index
                        // must lie in 0..7. The same rule holds for commands 45 and 57.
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
                        byte flag = fb.readByte();
                        KUtils.setBit(
                            settings,
                            flag,
                            true);
                    }
                    break;

                    case 33:
                    {
                        if (wantActions)
                        {
                            CreateCrushes$25303cd(fb.readByte());
                        }
                        else
                        {
                            // The operand byte must still be consumed when actions are skipped, or
                            // the next command would be read from the middle of this one.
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
                            Goal g = new Goal(fb, true, false);
                        }
                        else
                        {
                            Goal g = new Goal(fb, false, false);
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
                        m_previous_state = 18;
                        // The count of dialogs left in the scene is kept at zero or above, even
                        // when more dialog commands arrive than were counted.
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
                            // The three operand bytes are read only when actions are wanted;
                            // otherwise the else branch must skip exactly 3 bytes so the stream
                            // stays aligned with the next command.
                            int target = fb.readByte();

                            // Stat values are stored shifted left 16 bits, so the byte cap read
                            // from the stream is shifted the same way before comparing; a cap of 3
                            // becomes 196608. The stat is only ever lowered to the cap, never
                            // raised.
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
                    	fb.skip(4);
                    break;

                    // This is a promotion. Two bytes are skipped before the new target is read.
                    // When actions are wanted, love points are reset to the old target, which is
                    // the threshold of the rank just reached.
                    case 4:
                    {
                        cupidRank++;
                        	fb.skip(2);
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
                        // The bit flips on each occurrence, so an even number of these commands in
                        // the replayed phases leaves it unchanged. The in-game menu selection is
                        // reset so the menu is rebuilt.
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

                    // Unknown commands consume no operand bytes, so any unlisted command that
                    // carries operands would misalign the rest of this phase's stream.
                    default:
                    break;
                }
            }
        }

        // Chapter goals are loaded for the rank reached after all promotions in the replayed
        // phases have been applied.
        Goal.loadChapterGoals(cupidRank);
        if (wantActions && Goal.dynamicGoals)
        {
            Goal.nCurrentGoals = 0;
            Goal.updateGoalList();
        }

        if (wantActions)
        {
            // When actions are wanted, every beat intro is marked as not yet seen and all
            // used-topic bitfields are cleared, so topic picking starts over.
            beatInitSeen = -1;
            for (int i = 0; i < topicsUsed.length; i++)
            {
                topicsUsed[i] = 0;
            }
        }
        SetState((byte)5);
    }

    public static void EnterDialog()
    {
    	SetState(dialogState);
    }

    public static void QuitDialog()
    {
    	Goal.statChangeEvent(SimUI.m_instance.Talker2ID, 5);
    	SetState(dialogNextState);
    }

    /**
     * Speaks about the student's crush, or about their couple partner when there is no crush. If
     * neither is set, the topic is -1 and no name is loaded into diaVar1.
     */
    public static void showTrashTalk(byte student, boolean interactive)
    {
        byte topic;
        talkingTo = student;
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
        LoadDialogScene(type, nextState, nextState2);
        LaunchDialogState();
    }

    /**
     * Fills the scene variables, then builds and starts the scene for this dialog type. Any
     * previous scene is released first. A next state of -1 or 47 is turned into 5.
     */
    public static void LoadDialogScene(byte type, byte nextState, byte nextState2)
    {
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

        // Student-specific variables are set only for the eight students; a speaker index of 8 or
        // above leaves them at their previous values.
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

        // Slot 11 mirrors the current speaker's animation. Slot 8 is reset each time because type
        // 5 overwrites it with the fated student's animation.
        characToAnim[11] = characToAnim[talkingTo];
        characToAnim[8] = 0x2402;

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
        if (talkingAbout >= 0)
        {
            final String name = getWords(Student_Names[talkingAbout]);
            diaVar1 = name.toCharArray();
        }

        // For type 1, mm_variable[12] is the date index from Student_GetDateStatus, or -1 when
        // there is no date. With no date, a date is set up if the student trusts enough, or if
        // they have a crush and are being asked about that crush.
        if (type == 1)
        {
            byte hasBoyFriend = (byte)MMSceneState.mm_variable[12];
            diaVar2 = null;
            if (hasBoyFriend == -1)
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
                // Date state 3 with both speakers as the two partners marks this as talking about
                // the date partner itself.
                if (dateState[hasBoyFriend] == 3)
                {
                    final byte bSo1  = GetDateStudent1(hasBoyFriend);
                    final byte bSo2  = GetDateStudent2(hasBoyFriend);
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

            if (hasBoyFriend == -1)
            {
                boolean isFollowed  =
                        MMSceneState.mm_variable[14] == 1;
                boolean isAdmired   =
                        MMSceneState.mm_variable[15] == 1;
                boolean trustExceeded       =
                        MMSceneState.mm_variable[6] == 1;
                boolean makeItanASS         = false;

                if (isFollowed)
                {
                    if (isAdmired || trustExceeded)
                    {
                        makeItanASS = true;
                    }
                }
                else
                {
                    if (trustExceeded)
                    {
                        makeItanASS = true;
                    }
                }

                if (makeItanASS)
                {
                    Student_SetUpOnADateWith(
                            talkingTo,
                            talkingAbout);
                }
            }
        }

        // Only types 0, 1, 3, 4, 5 and 6 create a scene; any other type leaves m_scene null when
        // StartScene is called.
        if (type == 3)
        {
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
            // Each student owns one bit of beatInitSeen, so the speaker index must stay below the
            // width of a byte.
            beatInitSeen |= (1 << talkingTo);
            MMSceneState.mm_variable[4]           = beatIndex[talkingTo];
            // A -1 in topicsUsed means the beat intro has not been shown yet. The intro is shown
            // with topic -1, and the bitfield is then reset so later visits pick real topics.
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
            // Type 5 replaces both speakers with the fated student and that student's couple
            // partner.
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

    /**
     * The loaded area is released and marked paused before entering the dialog state, to free it
     * during the dialog.
     */
    private static void LaunchDialogState()
    {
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
        beatIndex[student]  = beat;
        // The topics bitfield is set to -1 so the next type-4 dialog plays the beat intro. When
        // intros are disabled, it is set to 0 so topics are picked directly.
        topicsUsed[student] = isBeatIntroDisabled ? (byte)0 : (byte)-1;
    }

    public static void sceneCleanUp()
    {
        m_scene = null;
        MMSceneState.releaseEverything();
    }

    /**
     * The sim file is loaded lazily once and kept until releaseSimFile drops it.
     */
    public static KFileBuffer loadSimFile()
    {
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
        // Sound is stopped and the run flag is cleared before the MIDlet is destroyed. The app
        // reference is then cleared so a second call does nothing.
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

    /**
     * Cancels the student's booked date. An unconfirmed date is removed only when this student's
     * sex matches the pending state (0 for male, 1 for female). Removing it shifts later entries
     * down one slot to keep the list packed. A confirmed date is instead set back to the other
     * side's pending state.
     */
    private static void CancelDate(byte student, boolean fateful)
    {
        byte confirmedDate = GetStudentDate(student, fateful);

        if (confirmedDate < 0)
        {
            return;
        }

        if (!isDateConfirmed(confirmedDate))
        {
            if (dateState[confirmedDate] == 0 && Student_IsMale(student) ||
                dateState[confirmedDate] == 1 && !Student_IsMale(student))
            {
                nbDatesTonight--;
                for (int i = confirmedDate; i < nbDatesTonight; i++)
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
                dateState[confirmedDate] = 1;
            }
            else
            {
                dateState[confirmedDate] = 0;
            }
        }
    }

}
