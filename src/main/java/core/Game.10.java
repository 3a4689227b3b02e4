package core;

import kernel.KCanvas;
import kernel.KFileBuffer;
import kernel.KRes;
import kernel.KResource;
import kernel.KSound;

public final class Game {
	public static int nUnlockedStudent = 0;
	public static boolean FirstItemBought;
	
	public static boolean[] Student_IsActive;
	public static int[][] Student_Stats;
	public static byte[][] Student_StartOfDayStats;
	public static byte[] Student_MoodState;
	/**
	 * Each entry is either -1 for an empty slot, or location*3 + intensity, as decoded by
	 * Student_GetLocation and Student_GetActivityIntensity.
	 */
	public static byte[][] Student_Schedule; // [étudiant][créneau horaire]
	public static byte[] Student_State;
	public static byte[][] Student_LastDates;
	public static byte[][] Student_LastImpressions;
	public static byte[] Student_CrushIdx;
	public static byte[] Student_CoupleNumDays;
	public static byte[] Student_CoupleIdx;
	
	public static byte[] Student_Items; // bits bas : objets possédés ; décalés de 2 : objets équipés
	public static byte[] Student_WillNotHangOut;

	public static char[] Time = new char[6];
	public static short Day;
	
	public static boolean LastHour;
	public static boolean timeActive;
	public static int currentTimeSlot;

	public static short Money;
	public static short lovePoints;
	public static short startOfDayLp;
	public static short startOfDayOlympos;
	public static short nextPromotion;
	public static short lastRewardOlympos;
	public static short lastRewardLP;

	public static byte currentLocation;

	public static byte Follower;

	public static byte nbDatesTonight;
	public static short[] dateTonight;
	public static byte[] dateState;
	
	public static boolean showMessage = false;

	public static KRes commands;
	public static short[] phaseFileOffsets = null;

	public static byte currentPhase;

	public static boolean m_in_game_menu = false;
	private static short m_logoActive = -1;
	public static byte[] topicsUsed;
	public static byte beatInitSeen;
	public static byte nBeatCharacs;
	public static byte[] beatIndex;

	public static KFileBuffer m_save_record_data;
	public static KRes[] s_sounds = new KRes[10];
	public static final short[] SND_LIST;

	public static byte HangoutWith(byte studentId) {
		// A value of 1 refuses before trust is checked. Returns 1 on success and -1 otherwise.
		if (Student_WillNotHangOut[studentId] == 1) {
			return -1;
		}
		boolean HangOut = Student_CheckTrust(studentId, 0);

		if (HangOut) {
			// The previous follower returns to its scheduled activity (state 1), or to idle (state
			// 0) if the current slot is empty.
			if (Follower != -1) {
				if (Student_Schedule[Follower][currentTimeSlot] != -1) {
					Student_State[Follower] = 1;
				} else {
					Student_State[Follower] = 0;
				}
			}
			
			Follower = studentId;
			Student_State[Follower] = 2;
			Goal.hangOutEvent(Follower);
			
			// The new follower is removed from every activity slot on screen, which forces a full
			// redraw.
			for (int j = 0; j < SimUI.m_instance.ActivityStudentId.length; j++) {
				if (SimUI.m_instance.ActivityStudentId[j] == Follower) {
					SimUI.m_instance.ActivityStudentId[j] = -1;
					SimUI.m_instance.RedrawStates = SimUI.m_instance.fullDrawMask;
				}
			}

			if (SimUI.m_instance.areaLoaded) {
				SimUI.m_instance.RemoveStudentFromActivity(Game.Student_GetActivityIntensity(studentId));
			}

			return (byte)1;
		}

		return (byte)-1;
		
	}
	private static void UpdateLastDates() {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 4; j++) {
				if (Student_LastDates[i][j] != -1) {
					// Entries equal to -1 mean no date and are not aged. Every other entry counts
					// up by one each call.
					Student_LastDates[i][j]++;
				}
			}
		}
	}
	public static byte[] GetUnlockedStudents() {
		// Returns null rather than an empty array when no student is unlocked, so callers must
		// check.
		if (nUnlockedStudent == 0) {
			return null;
		}

		// Sized by nUnlockedStudent. If that count is lower than the number of active flags, this
		// overflows.
		final byte[] unlockedStudents = new byte[nUnlockedStudent];
		int nStudent = 0;
		for (int i=0; i<8; i++) {
			if (Student_IsActive[i]) {
				unlockedStudents[nStudent++] = (byte)i;
			}
		}
		
		return unlockedStudents;
	}
	public static byte[] GetUnlockedStudents(boolean male) {
		if (nUnlockedStudent == 0) {
			return null;
		}

		final byte[] unlockedStudents = new byte[nUnlockedStudent];
		int nStudent = 0;
		for (int i=0; i<8; i++) {
			if (Student_IsActive[i] 
			    && Student_IsMale(i) == male) {
				unlockedStudents[nStudent++] = (byte)i;
			}
		}
		
		// The array is trimmed because only some of the unlocked students match the gender.
		byte[] finalStudents = new byte[nStudent];
		for (int i=0; i<finalStudents.length; i++) {
			finalStudents[i] = unlockedStudents[i];
		}
		
		return finalStudents;
	}
	
	public static void Student_ObtainItem(final int studentId, final byte item) {
		// item is a bit in the low bits (owned). Equipping uses the same bit shifted left by 2, so
		// items must fit in bits 0..1.
		Student_Items[studentId] |= item;
		// The first-purchase message is shown once, then the flag stays false.
		if (FirstItemBought) {
			FirstItemBought = false;
			SimUI.m_instance.showMessage(getWords(3535).toCharArray(),3,
			                             3, (byte)-1);
		}
	}
	
	public static boolean Student_HasItem(int studentId, final byte item) {
		if ((Student_Items[studentId] & item) != 0){
			return true;
		} 
		return false;
	}
	public static boolean Student_IsItemEquipped(int studentId, final byte item) {
		if ((Student_Items[studentId] & (item<<2)) != 0) {
			return true;
		} 
		return false;
	}
	// Renvoie l'entrée du planning divisée par 3, ou -1 si le créneau est vide.
	public static byte Student_GetLocation(int studentId) {
		byte scheduleItem = Student_Schedule[studentId][currentTimeSlot];
		if (scheduleItem >= 0) {
			return (byte)(Student_Schedule[studentId][currentTimeSlot] / 3);
		}
		else {
			return -1;
		}

	}
	// Renvoie l'entrée du planning modulo 3, ou -1 si le créneau est vide.
	// Dehors (lieu 4) avec un créneau vide, renvoie l'id de l'étudiant.
	public static byte Student_GetActivityIntensity(int studentId) {
		byte scheduleItem = Student_Schedule[studentId][currentTimeSlot];
		// Outside with nothing scheduled, the student id is returned instead of an intensity, so
		// callers at location 4 can get values above 2.
		if ((currentLocation == 4) && (scheduleItem == -1))
			return (byte) studentId;
		
		if (scheduleItem >= 0) {
			return (byte)(Student_Schedule[studentId][currentTimeSlot] % 3);
		}
		else {
			return -1;
		}

	}

	// Renvoie un string si l'humeur du personnage a changé.
	public static String SetStudentMoodState(byte studentId) {
		String event = null;
		String moodMessage = null;
		
		byte oldState = Student_MoodState[studentId];
		
		// Stats are 16.16 fixed point: 100*65536 is exactly 100, and only that exact value gives
		// state 4. Values from 10 to just under 20 fall through to state 1.
		if (Student_Stats[studentId][4] == 100 * 65536) {
			Student_MoodState[studentId] = 4;
		} else if (Student_Stats[studentId][4] > 66*65536) {
			Student_MoodState[studentId] = 3;
		} else if (Student_Stats[studentId][4] >= 20*65536) {
			Student_MoodState[studentId] = 2;
		} else if (Student_Stats[studentId][4] < 10*65536) {
			Student_MoodState[studentId] = 0;
		} else if (Student_Stats[studentId][4] < 20*65536) {
			Student_MoodState[studentId] = 1;
		}
	
		moodMessage = null;
		// Falling to mood 0 drops every intensity 1 or 2 activity. A student in state 2
		// (following) keeps that state.
		if (Student_MoodState[studentId] == 0 && oldState > 0) {
			// retire les activités d'intensité 1 et 2 du planning
			for (int j = 0; j < 6; j++) {
				if (Student_Schedule[studentId][j] != -1 &&
						(Student_Schedule[studentId][j] % 3) >= 1){
					Student_Schedule[studentId][j] = -1;

					// refresh
					if (j == currentTimeSlot) {
						if (Student_State[studentId] != 2)
							Student_State[studentId] = 0;
					}
				}
			}

			event = getWords(2555);
			moodMessage = SimUI.processText(event.toCharArray(), studentId);

		} else if (Student_MoodState[studentId] == 1 && oldState > 1) {

			// retire les activités d'intensité 2 du planning
			for (int j = 0; j < 6; j++) {
				if (Student_Schedule[studentId][j] != -1 &&
						((Student_Schedule[studentId][j] % 3) == 2)){
					Student_Schedule[studentId][j] = -1;

					// refresh
					if (j == currentTimeSlot) {
						if (Student_State[studentId] != 2)
							Student_State[studentId] = 0;
					}
				}
			}

			event = SimUI.processText(getWords(2535).toCharArray(), studentId);
			moodMessage = SimUI.processText(event.toCharArray(), studentId);

		} else if (Student_MoodState[studentId] == 1 && oldState < 1) {
			event = getWords(2579);
			moodMessage = SimUI.processText(event.toCharArray(), studentId);

		} else if (Student_MoodState[studentId] == 2 && oldState < 2) {
			event = getWords(2523);
			moodMessage = SimUI.processText(event.toCharArray(), studentId);

		}
		return moodMessage;
	}
	
	public static final boolean Save() {
		if (m_save_record_data == null) {
			m_save_record_data = new KFileBuffer(1024);
		}
		else {
			m_save_record_data.Seek(0);
		}
		
		// The field order here must match load() byte for byte. Adding or reordering fields breaks
		// older saves unless load changes the same way.
		m_save_record_data.writeShort(Day);
		m_save_record_data.writeByte(currentTimeSlot);
		m_save_record_data.writeByte(Time.length);
		for (int i = 0; i < Time.length; ++i) {
			m_save_record_data.writeByte(Time[i]);
		}
		m_save_record_data.writeShort(Money);
		m_save_record_data.writeShort(lovePoints);
		m_save_record_data.writeShort(lastRewardOlympos);
		m_save_record_data.writeShort(lastRewardLP);
		m_save_record_data.writeShort(startOfDayLp);
		m_save_record_data.writeShort(startOfDayOlympos);
		m_save_record_data.writeShort(nextPromotion);
		m_save_record_data.writeByte(currentPhase);
		
		Goal.save(m_save_record_data);
		// Only nBeatCharacs entries are written, so load must know the same count before reading.
		m_save_record_data.writeArray(beatIndex, 0, nBeatCharacs);
		m_save_record_data.writeByte(beatInitSeen);
		m_save_record_data.writeArray(topicsUsed, 0, topicsUsed.length);
		m_save_record_data.writeByte(nbDatesTonight);
		// Only the tonight's dates in use are written. Load fills dateTonight/dateState in place,
		// so those arrays must already hold at least this many entries.
		for (int i = 0; i < nbDatesTonight; i++) {
			m_save_record_data.writeShort(dateTonight[i]);
			m_save_record_data.writeByte(dateState[i]);
		}
		
		for (int i=0; i < 8; i++) {
			m_save_record_data.writeByte((Student_IsActive[i]) ? 1 : 0);
			for (int j=0; j < Student_Stats[i].length; j++) {
				// Only the integer part of the 16.16 value is written, one byte per stat. Stats
				// stay within 0..100, so it fits.
				m_save_record_data.writeByte(Student_Stats[i][j]>>16);
				m_save_record_data.writeByte(Student_StartOfDayStats[i][j]);
			}
			m_save_record_data.writeByte(Student_MoodState[i]);
			m_save_record_data.writeArray(Student_Schedule[i], 0, Student_Schedule[i].length);
			m_save_record_data.writeByte(Student_CoupleIdx[i]);
			m_save_record_data.writeByte(Student_CoupleNumDays[i]);
			m_save_record_data.writeByte(Student_CrushIdx[i]);
			m_save_record_data.writeArray(Student_LastImpressions[i], 0, Student_LastImpressions[i].length);
			m_save_record_data.writeArray(Student_LastDates[i], 0, Student_LastDates[i].length);
			m_save_record_data.writeByte(Student_Items[i]);
		}
		
		m_save_record_data.writeByte((FirstItemBought) ? 1 : 0);
		
		// Readers must pass the same tag, 66, to readRMS. Otherwise the record is rejected and
		// returns null.
		m_save_record_data.appendSaveFileCRC((byte)66);
		
		boolean retVal = m_save_record_data.writeRMS("mmsave");
		
		return retVal;
	}
	
	private static void load() {
		m_save_record_data = KFileBuffer.readRMS("mmsave", 1024, (byte)66);
		
        if (m_save_record_data == null) {
        	return;
        }

		Day = m_save_record_data.readShort();
		currentTimeSlot = m_save_record_data.readByte();
		// The length comes from the save and is not checked against 6. SkipToTheEndOfDay reads
		// characters 3..4, so it needs at least 5.
		Time = new char[m_save_record_data.readByte()];
		for (int i = 0; i < Time.length; ++i) {
			Time[i] = (char)m_save_record_data.readByte();
		}
		Money = m_save_record_data.readShort();
		lovePoints = m_save_record_data.readShort();
		lastRewardOlympos = m_save_record_data.readShort();
		lastRewardLP = m_save_record_data.readShort();
		startOfDayLp = m_save_record_data.readShort();
		startOfDayOlympos = m_save_record_data.readShort();
		nextPromotion = m_save_record_data.readShort();
		byte targetPhase = m_save_record_data.readByte();
		
		// Script commands always reload from phase 0's offset, and fastForwardToPhase then replays
		// up to the saved phase.
		KFileBuffer file = loadSimFile();
		file.Seek(phaseFileOffsets[0]);
		short commandSize = file.readShort();
		
		if (commands != null) {
			KResource.releaseRes(commands.ro_hHandle);
			commands = null;
		}
		commands = KResource.addUserResource(new KFileBuffer(file, file.Tell(), commandSize));
		
		//this is also where we jump to the particular phase to finish the load game
		fastForwardToPhase (targetPhase, false);
		
		Goal.load(m_save_record_data);
		m_save_record_data.readFully(beatIndex, nBeatCharacs);
		beatInitSeen = m_save_record_data.readByte();
		m_save_record_data.readFully(topicsUsed, topicsUsed.length);
		nbDatesTonight = m_save_record_data.readByte();
		for (int i=0; i < nbDatesTonight; i++) {
			dateTonight[i] = m_save_record_data.readShort();
			dateState[i] = m_save_record_data.readByte();
		}
		
		for (int i=0; i < 8; i++) {
			// l'état actif enregistré est lu mais ignoré
			m_save_record_data.readByte();
			for (int j=0; j < Student_Stats[i].length; j++) {
				// Only the integer part was saved (Stats>>16), so any fractional part is lost on
				// load. For example, 37.5 (0x258000) comes back as 37 (0x250000).
				Student_Stats[i][j] = m_save_record_data.readByte()<<16;
				Student_StartOfDayStats[i][j] = m_save_record_data.readByte();
			}
			Student_MoodState[i] = m_save_record_data.readByte();
			m_save_record_data.readFully(Student_Schedule[i], Student_Schedule[i].length);
			Student_CoupleIdx[i] = m_save_record_data.readByte();
			Student_CoupleNumDays[i] = m_save_record_data.readByte();
			Student_CrushIdx[i] = m_save_record_data.readByte();
			m_save_record_data.readFully(Student_LastImpressions[i], Student_LastImpressions[i].length);
			m_save_record_data.readFully(Student_LastDates[i], Student_LastDates[i].length);
			Student_Items[i] = m_save_record_data.readByte();

		}	
		
		FirstItemBought = (m_save_record_data.readByte() == (byte)1) ? true : false;
		
		// Time slots run 0..5, so slot 5 is the last hour of the day.
		LastHour = (currentTimeSlot == 6 - 1);
		SimUI.m_instance.ClockFlashingFrameCounter = 0;
	}

	public static final boolean saveExists() {
		// This also replaces m_save_record_data, so a later Save reuses the buffer just read.
		m_save_record_data = KFileBuffer.readRMS("mmsave", 1024, (byte)66);
        if (m_save_record_data == null) {
        	return false;
        }
        
        return true;
	}
	
	public static final void SkipToTheEndOfDay(){
		
		String time = new String(Time);
		// Time is read as "HH:MM"-style text, where characters 3..4 are the minutes. Example: slot
		// 2 at minute 20 gives (60-20) + 3*60 = 220 minutes until the end of the day.
		String min = time.substring(3, 5);
		int minutes = Short.parseShort(min);
		int numTimeLeft = 6 - (currentTimeSlot + 1);
		short timeLeft = (short)((60 - minutes) + numTimeLeft * 60);
		
		// UpdateSim is forced to advance time even while the clock is paused. The flag is restored
		// afterwards.
		boolean save_state = timeActive;
		timeActive = true;
		UpdateSim(timeLeft);
		timeActive = save_state;
	}

	public static void EmmaIsTrustable() {
		for (int i = 0; i < 8; i++) {
			Student_Stats[i][5] = 100 * 65536;
		}
	}

	public static void SetStatToMax() {
		for (int i=0; i<8; i++) {
			for (int j=0; j<Student_Stats[i].length; j++) {
				Student_Stats[i][j] = 100 * 65536;
			}
		}
	}
	public static boolean selectKeyPressed() {
		if(KCanvas.m_actionCode == 8)
			return true;
		else
			return false;
	}
	
	public static boolean backKeyPressed() {
		// Either of these two action codes counts as back.
		if(KCanvas.m_actionCode == 97 || KCanvas.m_actionCode == -6)
			return true;
		else
			return false;
	}
	
	// Charge les sons dont le bit est levé dans le masque et libère les autres.
	public static void	SoundLoad(int mask) {
		for (int i = 0; i < 10; i++) {
			boolean isoldMask = (s_sounds[i] != null);
			boolean isNewMask = (mask&(1<<i)) != 0;

			if (!isoldMask && isNewMask) {
				// The bit i of mask matches SND_LIST[i]. Only state changes load or release, so
				// calling again with the same mask does nothing.
				s_sounds[i] = KResource.load(SND_LIST[i],10);
			}
			
			if (isoldMask && !isNewMask) {
				s_sounds[i] = KResource.releaseRes(s_sounds[i].ro_hHandle);
			}
		}
	}

	public static void SoundPlay (int sound, boolean n_repeat) {
		if (KSound.s_enabled)
			KSound.PlaySong(SND_LIST[sound], n_repeat);
	}

	public static void	SoundStopAndUnload() {
		KSound.Stop();

		for (int i = 0; i < 10; i++) {
			if (s_sounds[i] != null) {
				s_sounds[i] = KResource.releaseRes(s_sounds[i].ro_hHandle);
			}
		}
	}
	
	public static void RestartGame() {
      UnloadGame();
      KCanvas.m_actionCode = 0;
      KCanvas.m_keyPressed = 0;
      showMessage = false;
      m_in_game_menu = false;
      m_logoActive = -1;
      SetState((byte) 0);
	}
}
