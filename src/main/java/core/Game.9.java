package core;
import kernel.KMath;

public final class Game {

	/** Number of students made active so far.*/
	public static int nUnlockedStudent = 0;
	/** Whether each student is active.*/
	public static boolean[] Student_IsActive;
	/** Statistics of each student (16.16 fixed point).*/
	public static int[][] Student_Stats;
	/** Desires in terms of statistics*/
	public static byte[][] Student_Desires;
	/** States of characters*/
	public static byte[] Student_State;
	public static byte[][] Student_LastDates;
	public static byte[][] Student_LastImpressions;
	public static byte[] Student_CrushDaysLeft;
	public static byte[] Student_CrushIdx;
	public static byte[] Student_CoupleNumDays;
	public static byte[] Student_CoupleIdx;
	public static byte nbDatesTonight;

	/** Dates of tonight, each packed as (male student << 8) | female student.*/
	public static short[] dateTonight;
	public static byte[] dateState;
	public static byte mgBonus;

	/** Current game state.*/
	public static byte m_state = -1;
	public static byte crushTimeLimitsActive;
	public static byte talkingAbout;
	public static byte m_globalAvgDateScore;
	public static byte m_globalAvgDateBonus;
	public static byte[] tabDateScore1 = new byte[10];
	public static byte[] tabDateScore2 = new byte[10];




	/**@return {@code true} if the date is confirmed, a crush date or a couple date.*/
	private static boolean isDateConfirmed(byte date) {
		if (dateState[date] == 2 || dateState[date] == 3 || dateState[date] == 4) {
			return true;
		}
		return false;
	}

	/**
	 * Makes a character be a playable character.
	 * @param student student's ID.
	 */
	private static void Student_MakeActive(int student) {
		// Returning early keeps nUnlockedStudent from counting the same student twice.
		if (Student_IsActive[student]) {
			return;
		}

		Student_IsActive[student] = true;
		Student_State[student] = 0;
		nUnlockedStudent++;
	}

	/**
	 * Gives a student a crush, limited to 5 days when crush time limits are active.
	 * @param student student's ID with crush.
	 * @param crush crush's ID.
	 */
	public static void Student_MakeCrush(int student, int crush) {
		Student_CrushIdx[student] = (byte) crush;
		// -1 days left means the crush never expires.
		Student_CrushDaysLeft[student] = (byte) ((crushTimeLimitsActive != 0) ? 5 : -1);
	}

	/**
	 * Checks if two characters have a date tonight.
	 * @param student1 Character's ID.
	 * @param student2 Character's ID, or {@code -1} to check any other character.
	 * @return {@code true} if the characters are set up on a date.
	 */
	private static boolean Students_AreSetup(byte student1, byte student2) {
		if (student2 == -1) {
			// If tonight student 1 have any date
			for (int d = 0; d < nbDatesTonight; d++) {
				// Dates are packed with the male ID in the high byte and the female ID in the low
				// byte. IDs stay below 8, so the sign extension of the short shift does not affect
				// the comparison.
				if (student1 == dateTonight[d] >> 8 || student1 == (dateTonight[d] & 0xFF)) {
					return true;
				}
			}

		} else {
			// If student 1 has a confirmed date with the student 2
			for (int d = 0; d < nbDatesTonight; d++) {
				if (dateState[d] >= 2 && (student1 == dateTonight[d] >> 8 && student2 == (dateTonight[d] & 0xFF) || student2 == dateTonight[d] >> 8 && student1 == (dateTonight[d] & 0xFF))) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Checks if two characters go on a date together.
	 * @param student1 Character's ID.
	 * @param student2 Character's ID.
	 * @return {@code true} if they have a date together, {@code false} otherwise.
	 */
	private static boolean Student_IsDatingWith(byte student1, byte student2) {
		for (int d = 0; d < nbDatesTonight; d++) {
			if (student1 == dateTonight[d] >> 8 && student2 == (dateTonight[d] & 0xFF)) {
				// When student1 holds the male slot, a female-asked pending date (state 1) does
				// not count; in the reverse order a male-asked one (state 0) does not.
				if (dateState[d] != 1) {
					return true;
				}
			} else if (student2 == dateTonight[d] >> 8 && student1 == (dateTonight[d] & 0xFF)) {
				if (dateState[d] != 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Destroys all actual crushes.
	 */
	private static void DestroyCrushes() {
		// Destroy all crushes
		for (int student = 0; student < 8; student++) {
			Student_CrushIdx[student] = -1;
		}

		// Destroy all crush dates.
		for (int date = 0; date < nbDatesTonight; date++) {
			if (dateState[date] == 3) {
				dateState[date] = -1;

				for (int j = date; j < nbDatesTonight - 1; j++) {
					dateState[j] = dateState[j + 1];
					dateTonight[j] = dateTonight[j + 1];
				}

				// After the shift the last slot duplicates its neighbour, so it is cleared before
				// the count drops.
				dateState[nbDatesTonight - 1] = -1;
				dateTonight[nbDatesTonight - 1] = -1;
				nbDatesTonight--;
				// The later dates have shifted down into this slot, so it must be checked again
				// before moving on.
				date--;
			}
		}
	}

	/**
	 * Destroys all effective couples.
	 */
	private static void DestroyCouples() {
		//------------------------------------------------------------------
		// Destroy all couples.
		//------------------------------------------------------------------
		for (int student = 0; student < 8; student++) {
			Student_CoupleIdx[student] = -1;
			Student_CoupleNumDays[student] = -1;
		}

		for (int date = 0; date < nbDatesTonight; date++) {
			if (dateState[date] == 4) {
				dateState[date] = -1;

				for (int j = date; j < nbDatesTonight - 1; j++) {
					dateState[j] = dateState[j + 1];
					dateTonight[j] = dateTonight[j + 1];
				}

				dateState[nbDatesTonight - 1] = -1;
				dateTonight[nbDatesTonight - 1] = -1;
				nbDatesTonight--;
				date--;
			}
		}
	}

	/**
	 * Creates the couple.
	 * @param student1 Character's ID.
	 * @param student2 Character's ID.
	 */
	public static void Student_CreateCouple(byte student1, byte student2) {
		// Make the couple.
		Student_CoupleIdx[student1] = student2;
		Student_CoupleIdx[student2] = student1;
		Student_CoupleNumDays[student1] = 0;
		Student_CoupleNumDays[student2] = 0;
	}

	/**
	 * Breaks the couple.
	 * @param student1 Character's ID.
	 * @param student2 Character's ID.
	 */
	private static void Student_BreakCouple(byte student1, byte student2) {
		// Break the couple.
		Student_CoupleIdx[student1] = -1;
		Student_CoupleIdx[student2] = -1;
		Student_CoupleNumDays[student1] = -1;
		Student_CoupleNumDays[student2] = -1;
	}

	/**
	 * Returns the character's first matching date.
	 * @param student Character ID.
	 * @param d1 {@code true} to ignore crush and couple dates.
	 * @return Date's ID or {@code -1} if the character have no date.
	 */
	public static byte GetStudentDate(byte student, boolean d1) {
		final boolean male = Student_IsMale(student);
		byte i = 0;
		for (i = 0; i < nbDatesTonight; i = (byte) (i + 1)) {
			final byte state = (byte) dateState[i];
			if (student == dateTonight[i] >> 8 || student == (dateTonight[i] & 0xFF)) {
				if (state == 2 || (state == 3 || state == 4) && !d1) {
					break;
				} else if (male && state == 0 || !male && state == 1) {
					break;
				}
			}
		}

		if (i >= nbDatesTonight) {
			return -1;
		}

		return i;
	}

	/**
	 * Gets the corresponding date with the two students.
	 * @param student1 The character's ID.
	 * @param student2 The character's ID.
	 * @return The date's ID, or {@code -1} if there is none.
	 */
	private static byte GetStudentsDate(byte student1, byte student2) {
		final boolean male = Student_IsMale(student1);
		byte i = 0;
		for (i = 0; i < nbDatesTonight; i = (byte) (i + 1)) {
			final byte state = (byte) dateState[i];
			if (student1 == GetDateStudent1(i) || student1 == GetDateStudent2(i)) {
				if (student2 == GetDateStudent1(i) || student2 == GetDateStudent2(i)) {
					if (state == 2 || state == 3 || state == 4) {
						break;
					} else if (male && state == 0) {
						break;
					} else if (!male && state == 1) {
						break;
					}
				}
			}
		}

		if (i >= nbDatesTonight) {
			return -1;
		}

		return i;
	}

	/**
	 * Returns the state of the character's date.
	 * @param cst Char's ID.
	 * @return Date's state, or {@code -1} if the character has no date.
	 */
	private static byte Student_GetDateStatus(byte cst) {
		final byte date;
		if ((date = GetStudentDate(cst, false)) == -1) {
			return -1;
		}
		return dateState[date];
	}

	/**
	 * Gets the character's appointment partner.
	 * @param cst Char's ID.
	 * @return Partner's ID, or {@code -1} if there is none.
	 */
	private static byte Student_GetDatedStudent(int cst) {
		final boolean male = Student_IsMale(cst);
		byte i = 0;
		for (i = 0; i < nbDatesTonight; i = (byte) (i + 1)) {
			if (GetDateStudent1(i) == cst || GetDateStudent2(i) == cst) {
				if (dateState[i] == 2 || dateState[i] == 3 || dateState[i] == 4) {
					break;
				} else if (male && dateState[i] == 0) {
					break;
				} else if (!male && dateState[i] == 1) {
					break;
				}
			}
		}

		if (i >= nbDatesTonight) {
			return -1;
		}

		if (GetDateStudent2(i) == cst) {
			return GetDateStudent1(i);
		}
		return GetDateStudent2(i);
	}


	/**
	 * Sets up a date between two characters.
	 * @param cst1 Char's ID.
	 * @param cst2 Char's ID.
	 * @return {@code -3 << 8} if {@code cst1} is in a couple, {@code (-2 << 8) | partner} if {@code cst1} already has a date,
	 * {@code 1 << 8} if the pending date with {@code cst2} is confirmed, {@code -1 << 8} if {@code cst1} lacks trust,
	 * {@code 2 << 8} if a new date has been created.
	 */
	private static short Student_SetUpOnADateWith(byte cst1, byte cst2) {
		final boolean male = Student_IsMale(cst1);

		if (Student_CoupleIdx[cst1] != -1) {
			return -3 << 8;
		}

		byte i = 0;
		for (i = 0; i < nbDatesTonight; i = (byte) (i + 1)) {
			// Look for an existing date of cst1.
			byte student1 = GetDateStudent1(i);
			byte student2 = GetDateStudent2(i);

			if (student1 == cst1 || student2 == cst1) {
				// Checks who is the other player.
				byte partner = (byte) ((student2 == cst1) ? student1 : student2);

				// This students already has a known partner.
				if (dateState[i] >= 2 || male && dateState[i] == 0 || !male && dateState[i] == 1) {
					// The partner ID is non-negative and below 256, so it sits in the low byte
					// under the -2 code.
					return (short) (-2 * 256 | partner);
				}

				// The other student already asked cst1 out.
				if (partner == cst2) {
					// Does the character trust enough to accept ?
					if (Student_CheckTrust(cst1, 1)) {
						// Accepting the other student's pending request confirms that same entry
						// rather than adding a second one.
						dateState[i] = 2;
						return 1 * 256;
					}
					return -1 * 256;
				}
			}
		}

		// If no date has been found, create one.
		if (male) {
			dateTonight[nbDatesTonight] = (short) (cst1 << 8);
			// The low byte is zero after the shift, so adding the non-negative ID packs it without
			// carrying into the high byte.
			dateTonight[nbDatesTonight] += cst2; // add cst2
			// State 0 marks a pending date asked by the male and state 1 one asked by the female;
			// 2 is confirmed, 3 a crush date and 4 a couple date.
			dateState[nbDatesTonight++] = 0; // cst1 is male.
		} else {
			dateTonight[nbDatesTonight] = (short) (cst2 << 8);
			dateTonight[nbDatesTonight] += cst1; // add cst1
			dateState[nbDatesTonight++] = 1;
		}

		return 2 * 256;
	}



	//-------------------------------------------------------------------------------
	// DATE
	//-------------------------------------------------------------------------------

	/**
	 * Gets the characters' ID involved in the date.
	 * @param i Date ID.
	 * @return Char's ID.
	 */
	public static byte GetDateStudent1(byte i) {
		return (byte) (dateTonight[i] >> 8);
	}

	/**
	 * Gets the characters' ID involved in the date.
	 * @param i Date ID.
	 * @return Char's ID.
	 */
	public static byte GetDateStudent2(byte i) {
		return (byte) (dateTonight[i] & 0x00FF);
	}

	/**
	 * Checks if the character is a male.
	 * @param student Char's ID.
	 * @return {@code true} if a male, {@code false} is female.
	 */
	public static boolean Student_IsMale(int student) {
		// IDs 0 to 3 are female and 4 to 7 are male, which is the layout the date packing and
		// impression indexing rely on.
		if (student >= 4) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if one of students is present in the student's dorm.
	 */
	public static boolean IsStudentInDorm() {
		for (int student = 0; student < 8; student++) {
			if (!Student_IsActive[student]) {
				continue;
			}
			if (Student_State[student] == 0) {
				return true;
			}

		}

		return false;
	}

	/**
	 * Creates a crush.
	 * @param student Character's ID or {@code -1} to use all characters.
	 */
	public static void CreateCrushes$25303cd(byte student) {

		if (student == -1) {
			for (byte date = 0; date < nbDatesTonight; date = (byte) (date + 1)) {
				dateState[date] = -1;
				dateTonight[date] = -1;
			}

			// Each student gets a crush on the mirrored student.
			for (int k = 0; k < 8; k++) {
				// Student k gets a crush on student 7 - k, so 0 pairs with 7 and 3 with 4, always
				// across genders.
				Student_MakeCrush(k, 8 - (k + 1));
			}
			return;
		}

		// Gives every active student of the opposite gender a crush on the given student.
		int beginStudent = Student_IsMale(student) ? 0 : 4;

		for (int increment = 0; increment < 4; increment++, beginStudent++) {
			if (!Student_IsActive[beginStudent]) {
				continue;
			}

			// Turns the student's crush dates back into pending dates
			for (byte date = 0; date < nbDatesTonight; date = (byte) (date + 1)) {
				byte student1 = GetDateStudent1(date);
				byte student2 = GetDateStudent2(date);

				if (student1 == beginStudent || student2 == beginStudent) {
					final int state = dateState[date];
					if (state == 3) {
						// The crush date becomes a pending date asked by this student, so state 1
						// if the student is male and 0 if female.
						dateState[date] = (byte) (Student_IsMale(beginStudent) ? 1 : 0);
					}
				}
			}

			Student_MakeCrush(beginStudent, student);
		}
	}

	/**
	 * Checks whether the character already has a crush.
	 * @param student Character's ID.
	 * @return {@code true} if he has a crush, {@code false} otherwise.
	 */
	private static boolean Student_HasCrush(int student) {
		if (Student_CrushIdx[student] != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the student's crush, or else the student's couple partner.
	 * @param student Student's ID.
	 * @return The crush's or partner's ID, or {@code -1} if there is none.
	 */
	public static int Student_GetCrushOrCoupleIdx(int student) {
		if (Student_CrushIdx[student] != -1) {
			return Student_CrushIdx[student];
		}
		if (Student_CoupleIdx[student] != -1) {
			return Student_CoupleIdx[student];
		}

		return -1;
	}

	/**
	 * Checks if the character has enough trust for the given action.
	 * @param student Student's ID.
	 * @param trustType Types of checks: {@code 0}, {@code 1} (accepting a date) or {@code 3}; any other type always passes.
	 * @return {@code true} if the student has enough trust, {@code false} otherwise.
	 */
	private static boolean Student_CheckTrust(int student, int trustType) {
		switch (trustType) {
			case 0:
				// Stat 5 is in 16.16 fixed point, so 0x1E0000 is 30, 0x320000 is 50 and 0x500000
				// is 80.
				if (Student_Stats[student][5] >= 0x1E0000) {
					return true;
				}
				return false;

			case 1:
				// A student with a crush always accepts a date with that crush
				if (Student_CrushIdx[student] != -1) {
					// talkingAbout must hold the proposed partner for the crush to bypass the
					// trust threshold.
					if (Student_CrushIdx[student] == talkingAbout) {
						return true;
					}

					if (Student_Stats[student][5] >= 0x320000) {
						return true;
					}

					return false;
				} else {
					if (Student_Stats[student][5] >= 0x320000) {
						return true;
					}

					return false;
				}

			case 3:
				if (Student_Stats[student][5] >= 0x500000) {
					return true;
				}

				return false;
		}

		return true;
	}

	//----------------------------------------------------------------------------------------------
	//	Dates
	//----------------------------------------------------------------------------------------------
	/**
	 * Checks if the given date was not confirmed.
	 * @param date Date's ID.
	 * @return {@code true} if date not respected, {@code false} otherwise.
	 */
	public static boolean IsDateStoodUp(byte date) {
		// States 0 and 1 are still pending requests; -1 also counts as stood up.
		return dateState[date] < 2;
	}

	/**
	 * Gets the bonus of the first equipped item of the student that matches the statistic.
	 * @param dateStudentIdx Student dated.
	 * @param stat Interested statistic (0-3).
	 * @return The bonus (item value * 2), or 0.
	 */
	private static byte getItemBonus(byte dateStudentIdx, byte stat) {
		for (int i = 0; i < 2; i++) {
			// STORE_ITEMS_INDEX holds 10 entries per student, 5 per item slot; offset 2 is the
			// stat the item affects and offset 3 its value. Slot i is tested with the equip bit 1
			// << i.
			if (Student_IsItemEquipped(dateStudentIdx, (byte) (1 << i)) && stat == STORE_ITEMS_INDEX[dateStudentIdx * 10 + 2 + 5 * i]) {
				return (byte) (STORE_ITEMS_INDEX[dateStudentIdx * 10 + 3 + 5 * i] << 1);
			}
		}

		return 0;
	}

	/**
	 * Computes the date scores and the mutual impressions of two students.
	 * @param student1 Female student's ID.
	 * @param student2 Male student's ID.
	 */
	private static void UpdateImpressions(int student1, int student2) {
		m_globalAvgDateScore = 0;
		m_globalAvgDateBonus = 0;

		// In here, calculation of scores and of mutual impressions.
		int sum1 = 0;
		int sum2 = 0;

		// Slots 0 to 3 hold the fixed desire scores seen by the first student and slots 4 to 7
		// those seen by the second; each starts at 10 and loses 1 per 5 points of distance.
		byte[] tabFixedDesireScore = new byte[8];

		// Slots 0 to 3 of each score table are per-stat scores, 4 to 7 per-stat bonuses, 8 the
		// total score and 9 the total bonus; all are reset before accumulating.
		for (int ii = 0; ii < tabDateScore1.length; ii++) {
			tabDateScore1[ii] = 0;
			tabDateScore2[ii] = 0;

			if (ii < 8) {
				tabFixedDesireScore[ii] = 10;
			}
		}

		for (byte i = 0; i < 4; i++) {
			// How far the second student is from the first student's desire.
			int stat = Student_Desires[student1][i] - (Student_Stats[student2][i] >> 16);

			// Each step of 5 points of distance lowers the fixed score by 1. A distance of 0 or
			// less scores 10, and a distance of 12 fails at j = 0, 5 and 10, then matches at 15 to
			// score 7. A distance above 45 leaves the loop with a fixed score of 0 and the date
			// score still 0.
			for (int j = 0; j < 50; j += 5) {
				if (stat <= j) {
					tabDateScore1[i] = tabFixedDesireScore[i];
					break;
				}

				tabFixedDesireScore[i]--;
			}

			// How far the first student is from the second student's desire.
			stat = Student_Desires[student2][i] - (Student_Stats[student1][i] >> 16);

			for (int j = 0; j < 50; j += 5) {
				if (stat <= j) {
					tabDateScore2[i] = tabFixedDesireScore[i + 4];
					break;
				}

				tabFixedDesireScore[i + 4]--;
			}

			//----------------------------------------------------------------------------------------------
			//	Crush bonus
			//----------------------------------------------------------------------------------------------

			// First student.
			if (tabFixedDesireScore[i] < 10 && Student_CrushIdx[student1] == student2) {
				tabDateScore1[i]++;
				// In state 52 the crush point is recorded separately as a bonus in slots 4 to 7.
				// Otherwise it is folded into the fixed score, which then stops it being treated
				// as a bonus at line 690.
				if (m_state == 52) {
					tabDateScore1[i + 4]++;
				} else {
					tabFixedDesireScore[i]++;
				}
			}

			//----------------------------------------------------------------------------------------------
			//	Item bonus
			//----------------------------------------------------------------------------------------------
			// First student.
			if (tabFixedDesireScore[i] < 10) {
				byte bonus = getItemBonus((byte) student2, i);
				tabDateScore1[i] += bonus;
				if (m_state == 52) {
					tabDateScore1[i + 4] += bonus;
				} else {
					tabFixedDesireScore[i] += bonus;
				}
			}

			// Second student.
			if (tabFixedDesireScore[i + 4] < 10 && Student_CrushIdx[student2] == student1) {
				tabDateScore2[i]++;
				if (m_state == 52) {
					tabDateScore2[i + 4]++;
				} else {
					tabFixedDesireScore[i + 4]++;
				}
			}

			// Second student.
			if (tabFixedDesireScore[i + 4] < 10) {
				byte bonus = getItemBonus((byte) student1, i);
				tabDateScore2[i] += bonus;
				if (m_state == 52) {
					tabDateScore2[i + 4] += bonus;
				} else {
					tabFixedDesireScore[i + 4] += bonus;
				}
			}

			// Bonus in the Mini-Game.
			if (m_state == 56 && mgBonus <= 4) {
				int mgBonusCur = 0;

				// An mgBonus of 0 to 3 names one stat and gives it 2 points; 4 gives 1 point to
				// every stat.
				if (mgBonus == i) {
					mgBonusCur = 2;
				}
				else if (mgBonus == 4) {
					mgBonusCur = 1;
				}

				if (mgBonusCur > 0) {
					if (tabFixedDesireScore[i] < 10) {
						tabDateScore1[i] += mgBonusCur;
						tabDateScore1[i + 4] += mgBonusCur;
					}

					if (tabFixedDesireScore[i + 4] < 10) {
						tabDateScore2[i] += mgBonusCur;
						tabDateScore2[i + 4] += mgBonusCur;
					}
				}
			}

			// Keeps between 0 and 10
			tabFixedDesireScore[i] = (byte) KMath.clamp(tabFixedDesireScore[i], 0, 10);
			tabFixedDesireScore[i + 4] = (byte) KMath.clamp(tabFixedDesireScore[i + 4], 0, 10);

			tabDateScore1[i] = (byte) KMath.clamp(tabDateScore1[i], 0, 10);
			tabDateScore1[i + 4] = (byte) KMath.clamp(tabDateScore1[i + 4], 0, 10);
			if (tabDateScore1[i] >= 10) {
				// A maxed score must still show at least the fixed desire score once the bonus is
				// taken away, so the bonus is shrunk to 10 minus the fixed score.
				if (tabDateScore1[i] - tabDateScore1[i + 4] < tabFixedDesireScore[i]) {
					tabDateScore1[i + 4] = (byte) (10 - tabFixedDesireScore[i]);
				}
			}

			// Total score.
			tabDateScore1[8] += tabDateScore1[i];
			// Total bonus.
			tabDateScore1[9] += tabDateScore1[i + 4];

			// For the second student.
			tabDateScore2[i] = (byte) KMath.clamp(tabDateScore2[i], 0, 10);
			tabDateScore2[i + 4] = (byte) KMath.clamp(tabDateScore2[i + 4], 0, 10);

			if (tabDateScore2[i] >= 10) {
				if (tabDateScore2[i] - tabDateScore2[i + 4] < tabFixedDesireScore[i + 4]) {
					tabDateScore2[i + 4] = (byte) (10 - tabFixedDesireScore[i + 4]);
				}
			}

			// Total score.
			tabDateScore2[8] += tabDateScore2[i];

			// Total bonus.
			tabDateScore2[9] += tabDateScore2[i + 4];

			sum1 += tabDateScore1[i] + tabDateScore2[i];
			sum2 += tabDateScore1[i + 4] + tabDateScore2[i + 4];

			// Male IDs are 4 to 7, so subtracting 4 gives a row of four impressions per male
			// partner; female IDs 0 to 3 index directly at line 722.
			Student_LastImpressions[student1][((int) student2 - 4) * 4 + i] = tabDateScore1[i];
			Student_LastDates[student1][(int) student2 - 4] = 0;

			Student_LastImpressions[student2][student1 * 4 + i] = tabDateScore2[i];
			Student_LastDates[student2][(int) student1] = 0;
		}

		if (m_state == 56) {
			// Minigame bonus.
			if (mgBonus == 5 || mgBonus == 7) {
				// mgBonus 5 takes up to 8 points off the total and records the loss as a negative
				// bonus. mgBonus 7 adds up to 16, never pushing the total past 80.
				if (mgBonus == 5) {
					// Penalty of up to 8 points.
					if (sum1 >= 8) {
						sum2 = -8;
						sum1 -= 8;

					} else {
						sum2 = -sum1;
						sum1 = 0;
					}

				} else {
					// Bonus of up to 16 points, capped at 80.
					if (sum1 < 80) {
						if (sum1 + 16 >= 80) {
							sum2 = 80 - sum1;
							sum1 = 80;
						} else {
							sum1 += 16;
							sum2 = 16;
						}

					} else {
						sum1 = 80;
						sum2 = 0;
					}
				}
			}
		}

		// When there is a positive bonus, it equals the total average minus the average without
		// the bonus, with the second term floored in 16.16 fixed point. For example, sum1 = 40 and
		// sum2 = 12 give 40/8 = 5, and (28 << 16)/8 >> 16 = 3 (3.5 floored), so the bonus is 2. A
		// zero or negative sum2, such as the mini-game penalty, is averaged directly.
		m_globalAvgDateBonus = (byte) ((sum2 > 0) ? sum1 / 8 - (((sum1 << 16) - (sum2 << 16)) / 8 >> 16) : sum2 / 8);
		// sum1 is at most 80 (four stats, two scores each, each clamped to 10), so the byte cast
		// keeps its value; 80 / 8 gives 10.
		m_globalAvgDateScore = (byte) KMath.clamp((byte) sum1 / 8, 0, 10);
	}

}
