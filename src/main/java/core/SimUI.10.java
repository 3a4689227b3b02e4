package core;
import dialog2.MMSceneState;

import kernel.KCanvas;
import kernel.KFileBuffer;
import kernel.KMath;
import kernel.KSound;
import kernel.KUtils;

// Per-frame movement logic of the SimUI class: reads key input and advances menus,
// question boxes, student and activity views, the stats screen, the trust and mood
// meter and the trophy effect.
public final class SimUI
{
  public static SimUI m_instance;
  public boolean ItemActivated;
  public long FrameCpt;
  public long IconFrameCpt;
  public long SayByeFrameCpt;
  public long PDAAlertFrameCpt;
  public byte ScheduleChangedCpt;
  public boolean ShowStudent = false;
  public boolean ShowChangedSlot = true;
  public char[] StudentNameStr;
  public short StudentNameStrWidth;
  public final byte[][] AreaItems =
  {
    {0, 0, 0, 5},
    {0, 0, 0, 5},
    {0, 0, 0, 5},
    {0, 0, 0, 5},
    {1, 2, 4, 3, 5}
  };
  public boolean vpDestReached;
  private byte[] studentsInDorm;
  public byte FirstStudentShown;
  public byte LastStudentShown;
  public byte[] ActivitySchedule;
  // overall score
  public byte m_avgGlobalScore;
  public byte Talker2ID;
  // new guy
  public byte[] NGValues;
  public byte NGAnswer;
  public boolean NGShowMood;
  public byte NGFrameCpt;
  public boolean NGCheckmarkVisible;
  public int NGBlinkTimer;
  public byte NGFrameChangeCpt;
  public byte NGArrows;
  public int[] particles;
  // trophy
  public short starStartX;
  public short starStartY;
  public int trophyAmp;
  public int trophyDegree;
  public char[][] MenuText;
  public char[][][] MenuChoices;
  public boolean[] MenuShowActivityIcon;
  public byte CurrentItem;
  public byte CurrentSubItem;
  public byte CurrentScheduleSlot;
  public int m_currentChoice;
  public short m_selection_arrow_degree;
  public int menuMainMenuIdx;
  public int menuStudentIdx;
  public int menuCheat1Idx;
  public int menuActivityReturnIdx;
  public int menuKickConfirmIdx;
  public int menuChangeConfirmIdx;
  public int menuQuitConfirmIdx;
  public int menuPlayAnywayIdx;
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
  public short RedrawStates;
  public short fullDrawMask;
  public short NbStatPages;
  public short CurrentStatPage;
  public byte ArrowOffset;
  public byte msgNextState;
  public char[] msgText;
  private int studentToDisplay;
  public static boolean animationEnded;
  public static byte blinkIteration;
  private int actTriState;
  private int actTriTimer;
  public boolean playSound;
  public boolean studentSelectInAreaInit;
  public int arrowMovingDelay;
  public int offsetTriangle;
  public int offsetFactor;
  public boolean moveOffset;
  public static boolean moveTriangle;
  public boolean showStats;
  public boolean areaLoaded;
  public int trustMoodDisplayMode;
  public boolean showIndicator;
  public int blinkTimer;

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
      else if(KCanvas.m_actionCode == 8)
      {
        Game.SetState((byte) 5);
      }
      break;
    case -3:
      if(KCanvas.m_keyPressed == 16)
      {
        menuSelectedPhase--;
        if(menuSelectedPhase < 0)
        {
          // Going down from 0 wraps to nPhases, but going up resets to 0 at nPhases - 1, so the
          // two directions do not cover the same range.
          menuSelectedPhase = (byte)(Game.nPhases);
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
      else if(KCanvas.m_actionCode == 8)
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
              KCanvas.m_actionCode = 5;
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
              KCanvas.m_actionCode = 5;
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
              KCanvas.m_actionCode = 5;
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
          byte m_date = Game.GetStudentDate(Talker2ID, true);
          // A date dialog is shown only when the date's state matches this student: 2 for either
          // sex, 0 only for male students, 1 only for female ones. Otherwise state 13 is entered.
          if( m_date != -1 && ((Game.dateState[m_date] == 2) || ((Game.dateState[m_date] == 0) && Game.Student_IsMale(Talker2ID)) || ((Game.dateState[m_date] == 1) && !Game.Student_IsMale(Talker2ID))))
          {
            // talkingAbout is whichever of the two dated students is not the one being talked to.
            Game.talkingAbout = Game.GetDateStudent1(m_date) != Game.talkingTo ? Game.GetDateStudent1(m_date) : Game.GetDateStudent2(m_date);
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

      if(KCanvas.m_actionCode == 2)
      {
        RedrawStates = fullDrawMask;
        CurrentSubItem--;
      }
      if(KCanvas.m_actionCode == 5)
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
      if(KCanvas.m_actionCode == 8)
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
      if(KCanvas.m_actionCode == 8)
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
      if(KCanvas.m_actionCode == 2)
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
      else if(KCanvas.m_actionCode == 5)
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
      else if(KCanvas.m_actionCode == 1)
      {
        RedrawStates |= 8;
        // Up and down both swap rows, so row 0 and row 1 mirror each other.
        CurrentSubItem = CurrentSubItem < 3 ? (byte) (CurrentSubItem + 3) : (byte) (CurrentSubItem - 3);
      }
      else if(KCanvas.m_actionCode == 6)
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
      if(KCanvas.m_actionCode != 1 && KCanvas.m_actionCode != 6)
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
      if(KCanvas.m_actionCode == 1)
      {
        studentToDisplay--;
        CurrentSubItem--;
      }
      else if(KCanvas.m_actionCode == 6)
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
      if(KCanvas.m_actionCode != 2 && KCanvas.m_actionCode != 5)
      {
        break;
      }
      if(KCanvas.m_actionCode == 2)
      {
        CurrentSubItem--;
      }
      else if(KCanvas.m_actionCode == 5)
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
        if(KCanvas.m_actionCode == 8)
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
      if(KCanvas.m_actionCode == 2)
      {
        CurrentStatPage--;
        RedrawStates = fullDrawMask;
      }
      else if(KCanvas.m_actionCode == 5)
      {
        CurrentStatPage++;
        RedrawStates = fullDrawMask;
      }
      else if(KCanvas.m_actionCode == 8)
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
      else if(KCanvas.m_actionCode == 2 || KCanvas.m_actionCode == 5)
      {
        if(KCanvas.m_actionCode == 2)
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
        else if(KCanvas.m_actionCode == 5)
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
      else if(KCanvas.m_actionCode == 8)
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
}
