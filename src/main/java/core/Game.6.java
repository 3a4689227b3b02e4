package core;
import dialog2.MMSceneState;
import kernel.KFileBuffer;
import kernel.KMath;
import kernel.KRes;
import kernel.KResource;

public final class Game
{
  public static Game m_instance              = null;

  public static final int[] intensityRates = {1, 2, 5};
  public static final int[] moodIntensityRates = {5, -2, -4};
  public static final short[] statDecayValues = {364, 273, 182};

  public static MMSceneState m_scene;

  public static byte[] Student_StrengthStatIdx;
  public static byte[] Student_FlawStatIdx;
  
  public static char[] Time                  = new char[6];
  public static long   LastUpdateTime;
  public static boolean LastHour;
  public static boolean timeActive;
  public static int currentTimeSlot;

  public static boolean EndOfDay;
  
  public static byte[] dateState;
  public static byte nDialogLeftInScene      = 0;
  public static KRes commands;
  public static short[] phaseFileOffsets     = null;

  public static byte currentPhase;
  public static byte conditionType;
  public static short conditionParam1;
  public static short conditionParam2;
  public static byte talkingTo;
  public static byte talkingAbout;
  public static byte dialogType;

  public static String[] StartOfDayMessages;
  public static byte CurrentStartOfDayMessage;
  public static byte crushDateChance;

  private static boolean MoveDialog300K() {
    m_scene.Move();
    // Scene variable 16 overrides normal scene ending and switches the game state first.
    if (MMSceneState.mm_variable[16] != 0) {
      SetState((byte) 16);
      return true;
    }
    if (m_scene.m_endScene) {
      if (SimUI.m_instance.showNextPromotionBox) {
        SetState((byte) 37);
        SimUI.m_instance.showNextPromotionBox = false;
        return true;
      } else if (SimUI.m_instance.prevStudentMenuChoice == -1) {
        EndScene();
        return true;
      } else if (ScenePostEvent()) {
        EndScene();
        SimUI.m_instance.prevStudentDormSelection = -1;
        return true;
      } else if (SimUI.m_instance.AnimateSelection) {
        EndScene();
        SimUI.m_instance.prevStudentDormSelection = -1;
        return true;
      }
      // Indices from 8 upward are not students, so no student menu is offered for them.
      if(talkingTo >= 8) {
          EndScene();
          return true;
      }
          SimUI.m_instance.CreateStudentMenu();
          
          SimUI.m_instance.RedrawStates = SimUI.m_instance.fullDrawMask;
    }
    SimUI.m_instance.Move();
    return false;
  }
  
  private static boolean ScenePostEvent() {
    // Dialogs still pending in the scene, or a love-points goal already met, count as handled
    // before any per-type check.
    if (nDialogLeftInScene > 0) return true;
    if (conditionType == 21 && lovePoints >= conditionParam1) return true;
    boolean result = false;
    switch (dialogType) {
      case 0:
        if (SimUI.m_instance.HangOutWithStudent()) {
          SimUI.m_instance.prevStudentDormSelection = -1;
          return true;
        }
        // falls through
      case 4:
        result = false;

        if (talkingTo < 8) {
          if (conditionType == 3 && conditionParam1 == talkingTo && conditionParam2 == dialogType)
          { return true; }
          result = Goal.genericEvent((byte) 17, SimUI.m_instance.Talker2ID)
                  || Goal.statChangeEvent(SimUI.m_instance.Talker2ID, 5);
          break;
        }
        result = false;
        break;
      case 1:
        if ((conditionType == 15 && Students_AreSetup((byte) conditionParam1, (byte) conditionParam2))
                || (conditionType == 3 && Students_AreSetup((byte)conditionParam1, (byte)-1) && conditionParam2 == dialogType)) {
          return true;
        }
        result = false;
        break;

      case 3:
        if (MMSceneState.mm_variable[17] != 0)
        {
          // Date state 4 marks an established couple, so they are split up; otherwise only the
          // crush is cleared.
          if (dateState[talkingTo] == 4)
              Student_BreakCouple(talkingTo, talkingAbout);
          else
          {
              Student_CrushIdx[talkingTo] = -1;
              result = Goal.crushDestroyedEvent();
          }
        }
        break;
      default:
        result = false;
    }
    return result;
  }
  
  private static void EndScene() {
    ScenePostEvent();
    // Both branches wait for dialog resources to be fully released before either continuing the
    // scene or leaving dialog.
    if (nDialogLeftInScene > 0) {
      SimUI.initDialogReleaseLoading();
      while (SimUI.m_instance.releaseDialogInit() == false);  
      SetState((byte) -1);
    } else {
      SimUI.initDialogReleaseLoading();
      while (SimUI.m_instance.releaseDialogInit() == false);  
      QuitDialog();
    }
  }
  
  // Stats are 16.16 fixed point; index 4 holds mood, index 5 trust.
  public static void checkDialogEventVariables() {
    if (MMSceneState.mm_variable[19] != 0) {
      MMSceneState.mm_variable[19] = 0;
      if (dialogType == 4) {
        if (MMSceneState.mm_variable[17] == 0) {
          Student_Stats[talkingTo][5] -= (5<<16);
        } else {
          Student_Stats[talkingTo][5] += (10<<16);
        }
      } else if (dialogType == 3) {
        if (MMSceneState.mm_variable[17] != 0) {
          if (Student_CrushIdx[talkingTo] == talkingAbout) {
            Student_CrushIdx[talkingTo] = -1;
          } else if (Student_CoupleIdx[talkingTo] == talkingAbout) {
            Student_BreakCouple(talkingTo, talkingAbout);
          }
          if (GetStudentsDate(talkingTo, talkingAbout) != -1) CancelDate(talkingTo, false);
          Student_Stats[talkingTo][5] += (5<<16);
        } else {
          Student_Stats[talkingTo][5] -= (10<<16);
          Student_Stats[talkingAbout][5] -= (10<<16);
        }
      }
    }
    if (MMSceneState.mm_variable[22] != 0) {
      MMSceneState.mm_variable[22] = 0;
      Student_Stats[talkingTo][5] -= (5<<16);
      CancelDate(SimUI.m_instance.Talker2ID, true);
    }    
    if (dialogType == 4 && talkingTo < 8) {
      if (MMSceneState.mm_variable[7] != 0) {
        MMSceneState.mm_variable[7] = 0;
        Student_Stats[talkingTo][5] += (5<<16);
      }
      if (MMSceneState.mm_variable[9] != 0) {
        MMSceneState.mm_variable[9] = 0;
        Student_Stats[talkingTo][5] -= (10<<16);
      }
    }
    if (MMSceneState.mm_variable[23] != 0) {
        // Show next student promotion menu
        SimUI.m_instance.showNextPromotionBox = true;
        MMSceneState.mm_variable[23] = 0;
    }
    // Trust and mood changes above are unbounded until here; they are clamped to each student's
    // maximum, scaled to 16.16.
    if(talkingTo < 8) {
        Student_Stats[talkingTo][4] = KMath.clamp(Student_Stats[talkingTo][4], 0,
                MaxMoodValue[talkingTo]<<16);
        Student_Stats[talkingTo][5] = KMath.clamp(Student_Stats[talkingTo][5], 0,
                MaxTrustValue[talkingTo]<<16);
    }
  }

  private static boolean UpdateSim() {
    if (!timeActive) return true;
    long currentTime = System.currentTimeMillis();
    // Real-time clock: one game minute passes per elapsed second, and only one minute is applied
    // per call even if more time has gone by.
    if (currentTime - LastUpdateTime >= 1000) {
      LastUpdateTime = currentTime;
      return UpdateSim(1);
    }
    return true;
  }
  
  public static boolean[] Student_IsActive;
  public static int[][] Student_Stats;
  public static byte[][] Student_Schedule;
  public static short lovePoints;
  public static byte[] Student_State;
  public static byte[] Student_CrushIdx;
  public static byte[] Student_CoupleIdx;
  public static byte nbDatesTonight;
  public static short[] dateTonight;
  public static byte[] MaxMoodValue;
  public static byte[] MaxTrustValue;
  
  private static boolean UpdateSim(int minutes) {
    if (!timeActive) return true;
    // Returning false tells the caller the day is over; slot 6 is never stored, since it is pulled
    // back to 5.
    if (currentTimeSlot == 6 || EndOfDay) return false;
    CurrentStartOfDayMessage = 0;
    UpdateStudentsStats(minutes);
    String currentTime = new String(Time);
    short minute =  Short.parseShort(currentTime.substring(3, 5));
    short hour =  Short.parseShort(currentTime.substring(0, 2));

    minute += minutes;
    // Each hour crossed moves to the next time slot; reaching slot 6 pins the clock at 03:00 on
    // slot 5 and ends the day without writing the computed time.
    while (minute >= 60) {
        minute -= 60;
        hour++;
        // Hours are kept on a 12-hour dial, so 12 rolls over to 1.
        if (hour > 12) hour -= 12;
        // time incrementing
        currentTimeSlot++;
        if (currentTimeSlot == 6) {
            currentTimeSlot--;
            Time[0] = '0';
            Time[1] = '3';
            Time[3] = '0';
            Time[4] = '0';
            EndOfDay = true;
            return false;
        }
        int i = 0;
        // Update student state
        for (; i < 8; i++) {
            if (Student_IsActive[i] && (Student_Schedule[i][currentTimeSlot] != -1) && Student_State[i] != 2) {
                Student_State[i] = 1;
            } else if (Student_State[i] == 2) {// on date                    
                continue;
            } else {
                Student_State[i] = 0;
            }
        }
    } // for minutes
    // Comparing against the hour parsed before the update detects a slot change even when minutes
    // alone carried over.
    if (hour != Short.parseShort(currentTime.substring(0, 2))) {
      LastHour = (currentTimeSlot == 5);
      SimUI.m_instance.ClockFlashingFrameCounter = 0;
      SimUI.m_instance.timeSlotChanged();
    }
    Time[0] = (char) ('0' + (hour) / 10);
    Time[1] = (char) ('0' + (hour) % 10);
    Time[3] = (char) ('0' + (minute) / 10);
    Time[4] = (char) ('0' + (minute) % 10);

    byte studentB = 0;
    boolean datePlanned = false;
    for(byte i=0; i < 8; i++) {
        if(Student_CrushIdx[i] == -1) continue;
        studentB = Student_CrushIdx[i];
        for (int j = 0; j < nbDatesTonight; j++) {
          // A date already booked tonight involving either student blocks a new one; each packed
          // entry holds one student index per byte.
          if ((dateTonight[j] & 0x00FF) == i || (dateTonight[j] >> 8) == i
              || (dateTonight[j] & 0x00FF) == studentB || (dateTonight[j] >> 8) == studentB)
          {
            datePlanned = true;
          }
        }
        if(Student_State[i] == 1 && Student_State[studentB] == 1 &&
           (Student_Schedule[i][currentTimeSlot]/3) == (Student_Schedule[studentB][currentTimeSlot]/3) &&
           crushDateChance != 0 && !datePlanned) {
            //schedule date
            for (int j = 0; j <= minutes; j++) {
              int percent = KMath.getRandom(1, 100);
              if (percent <= crushDateChance) {
                // The male student is always stored in the high byte and the other in the low
                // byte, so each entry keeps that byte order.
                if (Game.Student_IsMale(i)) {
                  dateTonight[nbDatesTonight] = (short) (i<<8);
                  dateTonight[nbDatesTonight] += studentB;
                } else {
                  dateTonight[nbDatesTonight] = (short) i;
                  dateTonight[nbDatesTonight] += (short) (studentB<<8);
                }
                // New crush dates start in date state 3, with the counter advanced in the same
                // step so dateState stays aligned with dateTonight.
                dateState[nbDatesTonight++] = 3;
                StartOfDayMessages[CurrentStartOfDayMessage] = SimUI.processText(getWords(2279).toCharArray(), (byte) i);
                // The second processText pass fills in the partner's name on the text already
                // personalised for student i, then advances the message slot.
                StartOfDayMessages[CurrentStartOfDayMessage] = SimUI.processText(StartOfDayMessages[CurrentStartOfDayMessage++].toCharArray(), studentB);
                break;
              }
            }
        }
        datePlanned = false;
    } // for student

    return true;
  }
  
  private static void UpdateStudentsStats(int minutes) {
    int scheduleIndex = -1;
    String time = new String(Time);
    int currentTS = currentTimeSlot;
    // Minutes left until the next hour boundary, which is also the next time-slot boundary; at
    // "10:45" this is 15, so the first chunk covers 15 minutes and each later chunk covers a full
    // 60.
    int startMinute = 60 - Short.parseShort(time.substring(3, 5));

    while (minutes > 0 && currentTS < 6) {
      int durationInMinutes = (minutes > startMinute) ? startMinute : minutes;
      //Update student stats first
      for (int i = 0; i < 8; i++) {
          if (!Student_IsActive[i]) { scheduleIndex = -1; continue;}
          if (Student_State[i] != 2 && Student_Schedule[i][currentTS] != -1) {
              scheduleIndex = Student_Schedule[i][currentTS] / 3;
              if (scheduleIndex < 4) {
                  //Set particular skill and mood depending on the group of students.
                  byte timidValue = (byte) (Student_Stats[i][scheduleIndex]>>16);
                  int intensity = intensityRates[(Student_Schedule[i][currentTS] % 3)];
                  // Gain scales with the fraction of an hour spent, in 16.16: intensity 5 over 15
                  // minutes adds (5<<16)*15/60, which is 1.25 points.
                  Student_Stats[i][scheduleIndex] += (intensity<<16)*durationInMinutes/60;
                  Student_Stats[i][scheduleIndex] = KMath.clamp(Student_Stats[i][scheduleIndex], 0, (100<<16));
                  byte timidValue2 = (byte) (Student_Stats[i][scheduleIndex]>>16);
                  if(timidValue2 > timidValue)
                      Goal.statChangeEvent(i, scheduleIndex);
                  // modify mood too
                  intensity = moodIntensityRates[(Student_Schedule[i][currentTS] % 3)];
                  Student_Stats[i][4] += (intensity<<16)*durationInMinutes/60;
                  Student_Stats[i][4] = KMath.clamp(Student_Stats[i][4], 0, (MaxMoodValue[i]<<16));
                  Goal.statChangeEvent(i, 4);
                  String s = SetStudentMoodState((byte) i);
                  if(s != null)
                      StartOfDayMessages[CurrentStartOfDayMessage++] = s;
              }
          }
          //Now check character decay rates for skills for this student
          for (int stat = 0; stat < 4; stat++) {
            // The stat being trained this slot does not decay; scheduleIndex is reset to -1 after
            // each student so an earlier student's activity never shields a later one.
            if(scheduleIndex == stat) continue;
            int theDecayRate = 1;
            if(stat == Student_StrengthStatIdx[i]) {
                theDecayRate = 2;
            }
            else if(stat == Student_FlawStatIdx[i]) {
                theDecayRate = 0;
            }
            // Decay is per minute in raw 16.16 units; the rate index is 2 for the strength stat
            // and 0 for the flaw stat, so with 182 against 364 the strength stat decays at half
            // the rate of the flaw stat.
            Student_Stats[i][stat] -= (durationInMinutes)*statDecayValues[theDecayRate];
            Student_Stats[i][stat] = KMath.clamp(Student_Stats[i][stat], 0, 100<<16);
          }
          scheduleIndex = -1;
      }
      // Subtracting the full chunk can take minutes to zero or below, which ends the loop; the
      // clock itself is advanced separately by UpdateSim.
      minutes -= startMinute;
      startMinute = 60;
      currentTS++;
    }
  }

  
  public static final void goToPhase(byte phase) {
    KFileBuffer file = loadSimFile();
    // Each phase record is a short length, that many command bytes, a flag byte, then an optional
    // condition whose parameter widths depend on conditionType.
    file.Seek(phaseFileOffsets[phase]);
    short m_commandsSize = file.readShort();
    // The previous phase's command resource is released before the new one is registered, so only
    // one stays held.
    if (commands != null) {
      KResource.releaseRes(commands.ro_hHandle);
      commands = null;
    }
    commands = KResource.addUserResource(new KFileBuffer(file, file.Tell(), m_commandsSize));
    currentPhase = phase;
    file.Seek(file.Tell() + m_commandsSize);
    byte condTrue = file.readByte();
    if (condTrue == 0) conditionType = -1;
    else {
      conditionType = file.readByte();
      if (conditionType == 0) {
        conditionParam1 = file.readShort();
      } else if (conditionType == 6) {
        conditionParam1 = file.readByte();
      } else if (conditionType == 3 || conditionType == 15) {
        conditionParam1 = file.readByte();
        conditionParam2 = file.readByte();
      } else if (conditionType == 21) {
        conditionParam1 = file.readShort();
      }
    }
    // A phase with no commands and no condition is skipped by recursing to the next one; the sim
    // file is released only once by the phase that stops.
    if (m_commandsSize == 0 && conditionType == -1) {
      byte nextPhase = (byte) (phase+1);
      goToPhase(nextPhase);
    } else releaseSimFile();
  }
}
