package core;
import dialog2.MMSceneState;

import kernel.KCanvas;
import kernel.KFileBuffer;
import kernel.KRes;
import kernel.KResource;
import kernel.KUtils;

public final class Game
{
    // singleton instance
    public static Game m_instance = null;
    public static boolean DesiresUnlocked=false;
    public static boolean LoveStatusUnlocked=false;
    public static boolean IndicatorEnabled;
    public static boolean potentialGoalsFinished = false;
    public static MMSceneState m_scene;
    public static byte[] MaxMoodValue;
    public static byte[] MaxTrustValue;
    public static int[][] Student_Stats;
    public static byte [][] Student_Schedule;
    public static byte [] Student_State;
    public static byte [] Student_CoupleIdx;
    public static byte [] Student_WillNotHangOut;
    public static byte AreaLocked=-1;
    public static boolean PDAEnabled;
    public static boolean timeActive;
    public static boolean globalTimeActive;
    public static int currentTimeSlot;
    public static short lovePoints;
    public static short nextPromotion;
    public static byte currentLocation;
    public static byte m_state=-1;
    public static byte m_previous_state=-1;
    public static boolean showMessage=false;
    public static int forceKey=0;
    public static boolean isBeatIntroDisabled=false;
    public static byte nDialogLeftInScene=0;
    // key codes a script can inject, by script key index
    public static int[] scriptKeyMapping={2,5,1,6,8,-6,-7};
    // SCRIPT INTERPRETEUR SPECIFIC ATTRIBUTES

    public static KRes commands;

    public static byte nPhases;
    public static byte currentPhase;

    public static boolean TheEnd=false;
    public static byte[] EndPhases;
    public static byte currentEndPhase;

    public static char[] lockedInMsg=null;
    public static boolean endHangOutEnabled;
    public static byte crushTimeLimitsActive;
    public static boolean ignoreKey;
    public static boolean silentKey;

    // SETTING bits
    public static byte[] settings=null;


    // WAITGOAL RELATED VARIABLES
    public static byte conditionType;
    public static short conditionParam1;
    public static short conditionParam2;
    public static short scriptGlobalTimer;
    public static short scriptLocalTimer;

    // GFX RELATED VARIALBES

    public static boolean m_loading=false;

    public static byte talkingTo;
    public static boolean m_in_game_menu=false;
    public static byte m_indicator_left_bck=0;
    public static boolean m_indicator_ignore=false;
    public static byte currentFateIdx=0;

    public static char[] chapterName = null;
    public static short prevPromotion;
    public static byte cupidRank=-1;

    public static boolean crushesUnlocked;

    public static byte crushChance;

    public static byte crushDateChance;

    public static boolean storeUnlocked, couplesUnlocked;

    /**
     * Runs the script command stream until it ends or a command hands control back. Returns true
     * when the caller must stop and let the game run (a state change, dialog, message, wait or key
     * toggle), false when script work for now is done or a key was injected.
     */
    private static boolean executeCommands()
    {
        byte command = 0;
        KFileBuffer cmds = (KFileBuffer)commands.ro_ref;

        // Each command is a one-byte opcode followed by its own operands, so every case must read
        // exactly its operands or later commands are misparsed.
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
                        SimUI.m_instance.PDAShowNewGoalFoobar=true;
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
                    // The old promotion threshold becomes the new love point baseline before the
                    // next threshold is read.
                    prevPromotion=nextPromotion;
                    lovePoints = prevPromotion;
                    nextPromotion=cmds.readShort();
                    // The rank is incremented before loading, so the goals of the new chapter are
                    // loaded, and they are loaded before the old list is cleared and rebuilt.
                    Goal.loadChapterGoals(++cupidRank);
                    Goal.clearGoals();
                    Goal.promotionExam=false;
                    Goal.updateGoalList();
                    // On reaching rank 6 the couple links of students 0 and 7 are reset to -1.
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
                    // Each shown dialog uses up one of the dialogs counted by SetDialogsNS.
                    nDialogLeftInScene--;
                    talkingTo=cmds.readByte();
                    byte location=cmds.readByte();
                    setBeat(talkingTo,location);

                    // During the ending, the scene variables receive the current end phase and the
                    // couple index of the student for that phase.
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

                    // A finished scene is cleaned up first, so the message does not draw over it.
                    if(m_scene != null && m_scene.m_endScene)
                        sceneCleanUp();

                    char[] msgText = getWords(cmds.readShort()).toCharArray();
                    byte alignment=cmds.readByte();
                    int orientation=3;
                    boolean containsDollarSymbol=false;

                    // The '$' check runs on the raw text before processText rewrites it; font
                    // assets load only when that marker was present.
                    for(int i=0;i<msgText.length;i++)
                        if(msgText[i]=='$')
                        {
                            containsDollarSymbol=true;
                            break;
                        }

                    String processed= SimUI.processText(msgText,(byte)-1);
                    msgText=processed.toCharArray();

                    // Unknown alignment values keep the default orientation of 3, the same as
                    // alignment 1.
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

                    // A flag of 1 returns to the current state after the message; any other flag
                    // passes -1.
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
                    byte flag=cmds.readByte();
                    Goal.dynamicGoals=(flag!=0);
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
                    // Setting bit 10 is toggled, and resetting the in-game menu index forces the
                    // menu to be rebuilt.
                    KUtils.setBit(settings, val, (!KUtils.getBit(settings,val)));
                    SimUI.m_instance.menuInGameMenuIdx = -1;
                    break;

                case 28: // UnlockTheEnd
                    endHangOutEnabled=true;
                    break;

                case 29: // RestrictMoodValue
                    byte student_id=cmds.readByte();
                    byte stat=cmds.readByte();
                    // The limit byte is shifted into the upper 16 bits because stats are stored
                    // with 16 fractional bits; a limit of 3 becomes 196608.
                    int limit=cmds.readByte()<<16;

                    // Only lowers the stat, never raises it, and the mood state is recomputed
                    // afterwards so it matches the clipped value.
                    if(Student_Stats[student_id][stat]>limit)
                        Student_Stats[student_id][stat]=limit;

                    SetStudentMoodState(student_id);
                    break;

                case 30: // ForceNoHangOut
                    byte id=cmds.readByte();
                    byte yesNo=cmds.readByte();

                    // A student id of -1 applies the flag to all 8 students; any other value
                    // indexes one student directly.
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
                    currentFateIdx=-1;
                    SetState((byte)110);
                    return true;

                case 33: // SetupCrushes
                    CreateCrushes$25303cd(cmds.readByte());
                    break;

                case 34: //	EnterTowerMode
                    timeActive=false;
                    SetState((byte)51);
                    return true;

                case 35: // OverrideKey
                    // The operand indexes scriptKeyMapping, so it must be 0..6; the injected key
                    // goes straight to the canvas action code.
                    KCanvas.m_actionCode = scriptKeyMapping[cmds.readByte()];
                    silentKey=(cmds.readByte()==1?true:false);
                    // Returns false rather than true so that the injected key is processed before
                    // the script resumes.
                    return false;

                case 36: // WaitTime
                    // The wait byte is read unsigned and scaled by 100, so 0..255 gives 0..25500;
                    // the product fits in a short since 25500 is below 32767.
                    short waitTime=(short)(((int)cmds.readByte()&0xFF)*100);
                    byte type=cmds.readByte();

                    // Type 0 sets the global timer; every other type value sets the local timer.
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
                    // Bit 10 is cleared instead of toggled, so the ending always starts with it
                    // off.
                    val =10;
                    KUtils.setBit(settings, val, false);
                    SimUI.m_instance.menuInGameMenuIdx = -1;

                    m_in_game_menu=false;
                    TheEnd=true;
                    setIndicatorLeft((byte)0);

                    currentEndPhase=0;
                    int i=0;
                    EndPhases=new byte[6];

                    // One end phase for each of couples 0..3, in blocks of 4 phases offset by each
                    // student's couple index minus 4, followed by two more fixed phases. For
                    // example, with currentPhase 10 and a couple index of 5, the first entry is
                    // 10+1+1=12.
                    EndPhases[i++]=(byte)(currentPhase+1+(Student_CoupleIdx[0]-4));
                    EndPhases[i++]=(byte)(currentPhase+1+4+(Student_CoupleIdx[1]-4));
                    EndPhases[i++]=(byte)(currentPhase+1+8+(Student_CoupleIdx[2]-4));
                    EndPhases[i++]=(byte)(currentPhase+1+12+(Student_CoupleIdx[3]-4));
                    EndPhases[i++]=(byte)(currentPhase+1+16);
                    EndPhases[i]=(byte)(EndPhases[i-1]+1);

                    // Both states are set to 5, so that code reading the previous state also sees
                    // the in-game state during the ending.
                    m_state=m_previous_state=5;
                    goToPhase(EndPhases[currentEndPhase]);
                    return true;

                case 40: // LockArea
                    AreaLocked=cmds.readByte();

                    // Area 6 is tied to the left indicator: locking it hides the indicator and its
                    // saved value, and unlocking it shows the indicator again.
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
                    SimUI.m_instance.PDAShowNewGoalFoobar=true;
                    SimUI.m_instance.PDAHighlight=false;
                    SimUI.m_instance.AlertBoltY=0;

                    SimUI.m_instance.PDAAlertCurrentWidth=2;
                    SimUI.m_instance.PDAAlertCurrentHeight=2;
                    // The alert width is the text width plus 4, stored as a byte, so wider text
                    // wraps around.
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
                    // The new UI elements only appear after a reload, and only when the player is
                    // in state 5 at location 4.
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
                    byte stud_id = cmds.readByte();//student id
                    byte dayId = cmds.readByte();//day id
                    // A schedule entry divided by 3 gives its day, so there are three slots per
                    // day; day 1 covers entries 3..5. A freed slot that is the current time slot
                    // also resets the student's state to 0.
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
                    forceKey = scriptKeyMapping[cmds.readByte()];
                    // A forced -6 key switches to a fixed indicator layout and turns on indicator
                    // ignoring.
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
        // After the stream ends, the wait condition of the current phase decides whether to move
        // on to the next phase.
        boolean has_accomplished=false;

        if(conditionType == 11)
        {
            if(Goal.promotionExam)
            {
                has_accomplished=true;
            }
        }
        else if (conditionType == 0)
        {
            // Condition 0 is met by the goal in param1 unless potential goals are marked finished.
            if(!potentialGoalsFinished && Goal.isGoalAccomplished(conditionParam1))
                has_accomplished = true;
        }
        else if (conditionType == 6)
        {
            // Condition 6 is met in state 5 at the location in param1, or at any location when
            // param1 is -1.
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
            // During the ending, condition 3 steps through EndPhases. Past the last one, the index
            // is put back so it stays in range, and the script stops.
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
                // The step recurses to run the commands of the newly loaded phase.
                return executeCommands();
            }
            else
            {
                // Outside the ending, condition 3 is met when param2 is 1 and the students are set
                // up, or when param2 is 4 and the talker matches after one of the listed states
                // (param1 -1 matches any talker).
                if(conditionParam2==1 && Students_AreSetup((byte)conditionParam1, (byte)-1))
                    has_accomplished=true;
                else
                {
                    if(conditionParam1==SimUI.m_instance.Talker2ID)
                    {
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

            // Reaching nPhases ends the script; no phase past the last one is loaded.
            if(nextPhase == nPhases)
                return false;

            goToPhase(nextPhase);
            return executeCommands();
        }

        return false;
    }
}
