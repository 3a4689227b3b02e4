/*
 * Manages the player's goal list. It loads per-type reward tables and per-chapter candidate tables
 * from a data file, randomly generates goals from the chapter's candidates under limits set by the
 * goals already listed, and keeps every goal in one static list. init must run before
 * loadChapterGoals and any generation, because generation reads names, baseLP, baseOP and
 * goalClassData by type, and reads the chapter's potentialGoal arrays. Event methods for stats,
 * schedules, dates, activities, crushes, couples and hang-outs scan currentGoals and call
 * markAsAccomplished, which enforces in-order completion during a promotion exam and handles
 * three-slot OR groups. saveGoal and loadGoal write and read each goal with a matching
 * type-dependent record, and the generators share a small static stack of wrap-around iterators.
 */
package core;

import kernel.KFileBuffer;
import kernel.KMath;

public final class Goal {
	/**
	 * Goal type codes, stored in save data and chapter tables and used as indices into names,
	 * baseLP, baseOP and goalClassDataOffsets; codes 16 to 20 and 32 have no constant here, 17 and
	 * 19 are handled by number in the switches below and 18 through the constant that follows.
	 */
	private static final byte
			GOAL_TYPE_LOAD_ANY = 0,
			GOAL_TYPE_LOAD_SPEC = 1,
			GOAL_TYPE_LOAD_HIGHEST = 2,
			GOAL_TYPE_LOAD_LOWEST = 3,
			GOAL_TYPE_LOAD_HIGHEST_JADE = 4,
			GOAL_TYPE_LOAD_LOWEST_JADE = 5,
			GOAL_TYPE_LOAD_SPEC_JADE = 6,
			GOAL_TYPE_LOAD_HIGHEST_GROUP = 7,
			GOAL_TYPE_LOAD_LOWEST_GROUP = 8,
			GOAL_TYPE_LOAD_TOTAL = 9,
			GOAL_TYPE_LOAD_SPEC_STUDENT = 10,

			GOAL_TYPE_SCHEDULE_ITENSITY_ANY = 11,
			GOAL_TYPE_SCHEDULE_ITENSITY_SPEC = 12,
			GOAL_TYPE_SCHEDULE_ITENSITY_ALL_MALES = 13,
			GOAL_TYPE_SCHEDULE_ITENSITY_ALL_FEMALES = 14,
			GOAL_TYPE_SCHEDULE_ACTIVITY_SPEC = 15,

			GOAL_TYPE_DATE_TIMES = 21,
			GOAL_TYPE_DATE_GRADE_ANY = 22,
			GOAL_TYPE_DATE_GRADE_ANY_NO_COUPLE_DATE = 23,
			GOAL_TYPE_DATE_GRADE_ANY_PROMOTION = 24,

			GOAL_TYPE_DATE_COUPLE_SPEC = 25,
			GOAL_TYPE_DATE_COUPLE_ANY = 26,
			GOAL_TYPE_DATE_COUPLE_ANY_PROMOTION = 27,

			GOAL_TYPE_DATE_COUPLE_SPEC_NO_FORCED = 28,
			GOAL_TYPE_CRUSH_DESTROYED = 29,
			GOAL_TYPE_COUPLE_TOGETHER = 30,
			GOAL_TYPE_COUPLE_NO_DATES = 31,

			GOAL_TYPE_ACCOMPLISH_OR_CONDITION = 33,
			GOAL_TYPE_SCHEDULE_ACTIVITY_AMOUNT = 34;

	/**
	 * Shares the goal type space: goals of type 18 are completed by hangOutEvent.
	 */
	private static final byte GENERIC_EVENT_INVITES_TO_HANG_OUT = 18;

	/**
	 * Positions within one type's block of goalClassData: LP and OP added per unit, and for the
	 * schedule-intensity types also LP and OP per slot.
	 */
	private static final byte GOAL_DATA_LP = 0, GOAL_DATA_OP = 1, GOAL_DATA_LP_PER_SLOT = 2, GOAL_DATA_OP_PER_SLOT = 3;

	/**
	 * Percent bonus on the olympos reward, indexed by Game.cupidRank in the private constructor;
	 * with every entry 0 the reward equals the OP passed in.
	 */
	public static final byte[] OlymposModificationRatios = {0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Nine offsets read by init: entry 0 locates the goal class data and entry 1 + chapter locates
	 * that chapter's candidate list.
	 */
	public static short[] goalFileOffsets;
	/**
	 * Candidate goals for the current chapter, filled by loadChapterGoals as parallel arrays
	 * indexed by candidate; potentialGoalDataOffsets points into potentialGoalData, which holds 1
	 * to 3 parameter bytes per candidate.
	 */
	public static byte
			nPotentialGoals,
			potentialGoalTypes[], potentialGoalProb[], potentialGoalData[],
			potentialGoalDataOffsets[];
	/**
	 * Number of used slots at the front of currentGoals; an OR-condition goal occupies three
	 * consecutive slots, itself followed by its two sub-goals.
	 */
	public static byte nCurrentGoals;
	/**
	 * Holds at most 24 goals; registerGoal appends and removeGoal shifts later entries down, so
	 * the list keeps registration order.
	 */
	public static Goal[] currentGoals = new Goal[24];
	/**
	 * Per goal type (codes 0 to 34): the text id of the name template and the base LP and OP
	 * rewards, read by loadGoalClassData.
	 */
	public static short
			names[] = new short[35],
			baseLP[] = new short[35], baseOP[] = new short[35];
	/**
	 * Per-type reward increments, up to four shorts per type, located through
	 * goalClassDataOffsets.
	 */
	public static short[] goalClassData = new short[140];
	public static byte goalClassDataOffsets[] = new byte[35];

	/**
	 * student1 and student2 are student indices 0 to 7, or -1 for none or any; stat, intensity,
	 * activity and grade1 apply only to the types that read them.
	 */
	public byte type, student1, student2, intensity, activity, grade1, stat;
	public boolean goalAccomplished;
	/**
	 * Counts matching activities for GOAL_TYPE_SCHEDULE_ACTIVITY_AMOUNT; it is not part of the
	 * saved record.
	 */
	public byte activityCounter = 0;
	/**
	 * name is the text id used by findGoalIndex and getName; lp and olympos are the rewards paid
	 * by giveGoalRewards.
	 */
	public short name, lp, olympos;
	/**
	 * Target whose meaning depends on type: a stat level in whole units (stats are compared as
	 * value1 << 16), a date count, a day count, a slot count or an activity count.
	 */
	public int value1;

	/**
	 * Stack of up to six nested iterators used by initIter, initRandomIter and iterateIter;
	 * currentIter is the top level, -1 when empty, and callers reset it to -1 before starting a
	 * fresh nest.
	 */
	public static byte minOfIter[] = new byte[6],
			rangeOfIter[] = new byte[6],
			countOfIter[] = new byte[6];
	public static int offsetOfIter[] = new int[6];
	public static byte currentIter;

	/**
	 * dynamicGoals enables refilling in updateGoalList; promotionExam forces in-order completion,
	 * withholds LP rewards and changes how goals are checked and removed.
	 */
	public static boolean dynamicGoals, promotionExam;
	/**
	 * Dates counted since the last dayPassedEvent, compared with GOAL_TYPE_DATE_TIMES targets.
	 */
	public static byte dateCounter;

	/**
	 * Scratch buffer reused by every getName call, so each result is copied into a new char array
	 * before it is returned.
	 */
	public static StringBuffer sb = new StringBuffer(200);

	/**
	 * Reads the offset table from the current position of kfb, then seeks to offset 0 for the
	 * class data; this must run before loadChapterGoals or any generation.
	 */
	public static final void init(KFileBuffer kfb) {
		goalFileOffsets = new short[9];
		for (int i = 0; i <= 8; i++)
			goalFileOffsets[i] = kfb.readShort();
		kfb.Seek(goalFileOffsets[0]);
		loadGoalClassData(kfb);
	}

	/**
	 * Reads one record per goal type: type code, name id, base LP, base OP, then 4, 2 or 0 reward
	 * shorts. The first case group falls through into the second, so those types read four shorts
	 * and the second group two; types in neither group read none.
	 */
	private static void loadGoalClassData(KFileBuffer kfb) {
		byte nTypes = kfb.readByte();
		for (byte i = 0, goalClassOffset = 0, goalType; i < nTypes; i++) {
			goalType = kfb.readByte();
			names[goalType] = kfb.readShort();
			baseLP[goalType] = kfb.readShort();
			baseOP[goalType] = kfb.readShort();
			// The offset is recorded before reading, so it points at this type's first short even
			// for a type that reads none.
			goalClassDataOffsets[goalType] = goalClassOffset;
			switch (goalType) {
				case GOAL_TYPE_LOAD_ANY:
				case GOAL_TYPE_LOAD_LOWEST:
				case GOAL_TYPE_LOAD_SPEC_JADE:
				case GOAL_TYPE_SCHEDULE_ITENSITY_ANY:
				case GOAL_TYPE_SCHEDULE_ITENSITY_SPEC:
				case GOAL_TYPE_SCHEDULE_ITENSITY_ALL_MALES:
				case GOAL_TYPE_SCHEDULE_ITENSITY_ALL_FEMALES:
					goalClassData[goalClassOffset++] = kfb.readShort();
					goalClassData[goalClassOffset++] = kfb.readShort();
				case GOAL_TYPE_LOAD_HIGHEST:
				case GOAL_TYPE_LOAD_HIGHEST_JADE:
				case GOAL_TYPE_LOAD_LOWEST_JADE:
				case GOAL_TYPE_LOAD_HIGHEST_GROUP:
				case GOAL_TYPE_LOAD_LOWEST_GROUP:
				case GOAL_TYPE_DATE_TIMES:
				case GOAL_TYPE_DATE_GRADE_ANY:
				case GOAL_TYPE_DATE_GRADE_ANY_NO_COUPLE_DATE:
				case GOAL_TYPE_DATE_COUPLE_SPEC:
				case GOAL_TYPE_DATE_COUPLE_ANY:
				case GOAL_TYPE_DATE_COUPLE_SPEC_NO_FORCED:
				case GOAL_TYPE_COUPLE_TOGETHER:
					goalClassData[goalClassOffset++] = kfb.readShort();
					goalClassData[goalClassOffset++] = kfb.readShort();
			}
		}
	}

	/**
	 * Replaces the candidate arrays with the list for currentChapter, which must be below 8
	 * because goalFileOffsets has nine entries. Each record is type, probability threshold (see
	 * generateNewGoal), then 3, 2 or 1 data bytes chosen by the fall-through switch; types in no
	 * case read no data. The sim file is opened and released around the read.
	 */
	public static final void loadChapterGoals(int currentChapter) {
		KFileBuffer kfb = Game.loadSimFile();
		kfb.Seek(goalFileOffsets[1 + currentChapter]);
		nPotentialGoals = kfb.readByte();
		potentialGoalTypes = new byte[nPotentialGoals];
		potentialGoalProb = new byte[nPotentialGoals];
		potentialGoalDataOffsets = new byte[nPotentialGoals];
		// Sized for three bytes per candidate, the most any type reads.
		potentialGoalData = new byte[nPotentialGoals * 3];
		byte potentialGoalDataOffset = 0;
		for (int i = 0; i < nPotentialGoals; i++) {
			potentialGoalTypes[i] = kfb.readByte();
			potentialGoalProb[i] = kfb.readByte();
			potentialGoalDataOffsets[i] = potentialGoalDataOffset;
			switch (potentialGoalTypes[i]) {
				case GOAL_TYPE_LOAD_ANY:
				case GOAL_TYPE_LOAD_LOWEST:
				case GOAL_TYPE_LOAD_SPEC_JADE:
				case GOAL_TYPE_SCHEDULE_ITENSITY_ANY:
				case GOAL_TYPE_SCHEDULE_ITENSITY_SPEC:
				case GOAL_TYPE_SCHEDULE_ITENSITY_ALL_MALES:
				case GOAL_TYPE_SCHEDULE_ITENSITY_ALL_FEMALES:
					// Fall-through: this group reads three bytes, the next group two, and
					// GOAL_TYPE_SCHEDULE_ACTIVITY_SPEC one.
					potentialGoalData[potentialGoalDataOffset++] = kfb.readByte();
				case GOAL_TYPE_LOAD_SPEC:
				case GOAL_TYPE_LOAD_HIGHEST:
				case GOAL_TYPE_LOAD_HIGHEST_JADE:
				case GOAL_TYPE_LOAD_LOWEST_JADE:
				case GOAL_TYPE_LOAD_HIGHEST_GROUP:
				case GOAL_TYPE_LOAD_LOWEST_GROUP:
				case GOAL_TYPE_LOAD_TOTAL:
				case GOAL_TYPE_DATE_TIMES:
				case GOAL_TYPE_DATE_GRADE_ANY:
				case GOAL_TYPE_DATE_GRADE_ANY_NO_COUPLE_DATE:
				case GOAL_TYPE_DATE_COUPLE_SPEC:
				case GOAL_TYPE_DATE_COUPLE_ANY:
				case GOAL_TYPE_DATE_COUPLE_SPEC_NO_FORCED:
				case GOAL_TYPE_COUPLE_TOGETHER:
					potentialGoalData[potentialGoalDataOffset++] = kfb.readByte();
				case GOAL_TYPE_SCHEDULE_ACTIVITY_SPEC:
					potentialGoalData[potentialGoalDataOffset++] = kfb.readByte();
			}
		}
		Game.releaseSimFile();
	}

	/**
	 * Reads one goal record from kfb; the students default to -1 first because loadGoal sets them
	 * only for types that store them. When register is true the goal is appended to currentGoals.
	 */
	public Goal(KFileBuffer kfb, boolean register, boolean fromGetOut) {
		student1 = student2 = -1;
		loadGoal(kfb);
		if (register)
			registerGoal(fromGetOut);
	}

	/**
	 * marks the goal as accomplished if its stat target is already reached
	 */
	public final void staticGoalCheck() {
		switch (type) {
			case GOAL_TYPE_LOAD_ANY:
			case GOAL_TYPE_LOAD_LOWEST:
			case GOAL_TYPE_LOAD_SPEC_JADE:
				// Stats are stored shifted left 16 bits, so a target of 40 is compared as 40 << 16
				// = 2621440; types not listed here complete only through the event methods.
				if (Game.Student_Stats[student1][stat] >= value1 << 16)
					markAsAccomplished();
				break;
			case GOAL_TYPE_LOAD_HIGHEST:
			case GOAL_TYPE_LOAD_LOWEST_JADE:
			case GOAL_TYPE_LOAD_LOWEST_GROUP:
				// For these types any single active student reaching the target completes the
				// goal.
				for (int i = 0; i < 8; i++)
					if (Game.Student_IsActive[i])
						if (Game.Student_Stats[i][stat] >= value1 << 16) {
							markAsAccomplished();
							return;
						}
				break;
			default:
				break;
		}
	}

	/**
	 * Used by the generators. It takes the name from the type table, applies the rank bonus to the
	 * OP reward and appends the goal to currentGoals at once, so callers set stat, students and
	 * targets on a goal that is already registered.
	 */
	private Goal(byte type, short lp, short op) {
		this.type = type;
		this.name = names[this.type];
		this.lp = lp;
		// Adds op times the percentage in 16.16 fixed point, truncated: with op 100 and a ratio of
		// 10, (10 << 16) / 100 = 6553 and 100 * 6553 >> 16 = 9, giving 109.
		olympos = (short) (op + (op * ((OlymposModificationRatios[Game.cupidRank] << 16) / 100) >> 16));

		student1 = student2 = -1;

		registerGoal(true);
	}


	/**
	 * Reads a goal count and then that many records, each followed by its accomplished flag. The
	 * flag is read after construction because registerGoal resets it to false. The local count
	 * shadows the static one, which registerGoal increments, and goals are appended to any already
	 * registered.
	 */
	public static final void load(KFileBuffer kfb) {
		byte nCurrentGoals = kfb.readByte();
		Goal goal;
		for (int i = 0; i < nCurrentGoals; i++) {
			goal = new Goal(kfb, true, false);
			goal.goalAccomplished = kfb.readBoolean();
		}
	}

	/**
	 * Writes the count, then each goal's record and a 1 or 0 accomplished byte, in the order load
	 * reads them.
	 */
	public static final void save(KFileBuffer kfb) {
		kfb.writeByte(nCurrentGoals);
		for (int i = 0; i < nCurrentGoals; i++) {
			currentGoals[i].saveGoal(kfb);
			kfb.writeByte(currentGoals[i].goalAccomplished ? 1 : 0);
		}
	}

	/**
	 * Writes the header (type, name, lp, olympos) and then the type's fields; this layout must
	 * match loadGoal case for case. The six load types in the first group do not write stat
	 * because loadGoal derives it from the type. Types in no case, such as
	 * GOAL_TYPE_DATE_GRADE_ANY_PROMOTION and GOAL_TYPE_COUPLE_NO_DATES, write only the header.
	 */
	private final void saveGoal(KFileBuffer kfb) {
		kfb.writeByte(type);
		kfb.writeShort(name);
		kfb.writeShort(lp);
		kfb.writeShort(olympos);

		switch (type) {
			case GOAL_TYPE_ACCOMPLISH_OR_CONDITION:
				break;
			case Goal.GOAL_TYPE_LOAD_ANY:
			case Goal.GOAL_TYPE_LOAD_LOWEST:
				kfb.writeByte(student1);
			case Goal.GOAL_TYPE_LOAD_SPEC:
			case Goal.GOAL_TYPE_LOAD_HIGHEST:
			case Goal.GOAL_TYPE_LOAD_HIGHEST_JADE:
			case Goal.GOAL_TYPE_LOAD_LOWEST_JADE:
				kfb.writeByte(value1);
				break;
			case Goal.GOAL_TYPE_LOAD_SPEC_JADE:
				kfb.writeByte(student1);
			case Goal.GOAL_TYPE_LOAD_HIGHEST_GROUP:
			case Goal.GOAL_TYPE_LOAD_LOWEST_GROUP:
				kfb.writeByte(stat);
				kfb.writeByte(value1);
				break;
			case Goal.GOAL_TYPE_LOAD_TOTAL:
				kfb.writeByte(student1);
				kfb.writeByte(value1);
				break;
			case Goal.GOAL_TYPE_LOAD_SPEC_STUDENT:
				kfb.writeByte(student1);
				break;
			case Goal.GOAL_TYPE_SCHEDULE_ITENSITY_ANY:
				kfb.writeByte(student1);
			case Goal.GOAL_TYPE_SCHEDULE_ITENSITY_SPEC:
			case Goal.GOAL_TYPE_SCHEDULE_ITENSITY_ALL_MALES:
			case Goal.GOAL_TYPE_SCHEDULE_ITENSITY_ALL_FEMALES:
				kfb.writeByte(intensity);
				kfb.writeByte(value1);
				break;
			case Goal.GOAL_TYPE_SCHEDULE_ACTIVITY_SPEC:
				kfb.writeByte(student1);
				kfb.writeByte(activity);
				break;
			case 17:
			case GENERIC_EVENT_INVITES_TO_HANG_OUT:
				kfb.writeByte(student1);
				break;
			case 19:
				kfb.writeByte(student1);
				kfb.writeByte(intensity);
				break;
			case Goal.GOAL_TYPE_DATE_TIMES:
				kfb.writeByte(value1);
				break;
			case Goal.GOAL_TYPE_DATE_GRADE_ANY:
			case Goal.GOAL_TYPE_DATE_GRADE_ANY_NO_COUPLE_DATE:
				kfb.writeByte(grade1);
				break;
			case Goal.GOAL_TYPE_DATE_COUPLE_ANY:
				kfb.writeByte(student1);
				kfb.writeByte(grade1);
				break;
			case Goal.GOAL_TYPE_DATE_COUPLE_ANY_PROMOTION:
			case GOAL_TYPE_CRUSH_DESTROYED:
				kfb.writeByte(student1);
				break;
			case Goal.GOAL_TYPE_DATE_COUPLE_SPEC_NO_FORCED:
			case Goal.GOAL_TYPE_DATE_COUPLE_SPEC:
				kfb.writeByte(student1);
				kfb.writeByte(student2);
				kfb.writeByte(grade1);
				break;
			case GOAL_TYPE_COUPLE_TOGETHER:
				kfb.writeByte(student1);
				kfb.writeByte(student2);
				kfb.writeByte(value1);
				break;
			case Goal.GOAL_TYPE_SCHEDULE_ACTIVITY_AMOUNT:
				kfb.writeByte(student1);
				kfb.writeByte(activity);
				kfb.writeByte(value1);
				break;
		}
	}

	/**
	 * Reads the record written by saveGoal; every field a type does not store keeps the value set
	 * before the call or a fixed value set here.
	 */
	private void loadGoal(KFileBuffer kfb) {
		type = kfb.readByte();
		name = kfb.readShort();
		lp = kfb.readShort();
		olympos = kfb.readShort();

		switch (type) {
			case Goal.GOAL_TYPE_LOAD_ANY:
			case Goal.GOAL_TYPE_LOAD_LOWEST:
				student1 = kfb.readByte();
			case Goal.GOAL_TYPE_LOAD_SPEC:
			case Goal.GOAL_TYPE_LOAD_HIGHEST:
			case Goal.GOAL_TYPE_LOAD_HIGHEST_JADE:
			case Goal.GOAL_TYPE_LOAD_LOWEST_JADE:
				// stat is derived rather than stored: 5 for GOAL_TYPE_LOAD_ANY, LOAD_SPEC and
				// LOAD_HIGHEST, and 4 for LOAD_LOWEST and the two jade types, matching the stats
				// the generators assign.
				stat = (type != GOAL_TYPE_LOAD_HIGHEST && type != GOAL_TYPE_LOAD_SPEC && type != GOAL_TYPE_LOAD_ANY) ? (byte) 4 : (byte) 5;
				value1 = kfb.readByte();
				break;
			case Goal.GOAL_TYPE_LOAD_SPEC_JADE:
				student1 = kfb.readByte();
			case Goal.GOAL_TYPE_LOAD_HIGHEST_GROUP:
			case Goal.GOAL_TYPE_LOAD_LOWEST_GROUP:
				stat = kfb.readByte();
				value1 = kfb.readByte();
				break;
			case Goal.GOAL_TYPE_LOAD_TOTAL:
				student1 = kfb.readByte();
				value1 = kfb.readByte();
				break;
			case Goal.GOAL_TYPE_LOAD_SPEC_STUDENT:
				student1 = kfb.readByte();
				break;
			case Goal.GOAL_TYPE_SCHEDULE_ITENSITY_ANY:
				student1 = kfb.readByte();
			case Goal.GOAL_TYPE_SCHEDULE_ITENSITY_SPEC:
			case Goal.GOAL_TYPE_SCHEDULE_ITENSITY_ALL_MALES:
			case Goal.GOAL_TYPE_SCHEDULE_ITENSITY_ALL_FEMALES:
				intensity = kfb.readByte();
				value1 = kfb.readByte();
				break;
			case Goal.GOAL_TYPE_SCHEDULE_ACTIVITY_SPEC:
				student1 = kfb.readByte();
				activity = kfb.readByte();
				break;
			case 17:
			case GENERIC_EVENT_INVITES_TO_HANG_OUT:
				student1 = kfb.readByte();
				break;
			case 19:
				student1 = kfb.readByte();
				intensity = kfb.readByte();
				break;
			case GOAL_TYPE_DATE_TIMES:
				value1 = kfb.readByte();
				break;
			case GOAL_TYPE_DATE_GRADE_ANY:
			case GOAL_TYPE_DATE_GRADE_ANY_NO_COUPLE_DATE:
				grade1 = kfb.readByte();
				student1 = student2 = -1;
				break;
			case GOAL_TYPE_DATE_GRADE_ANY_PROMOTION:
				student1 = student2 = -1;
				// Promotion date goals store no grade, so grade1 is set to 9 on load, the same
				// grade the generator uses.
				grade1 = 9;
				break;
			case GOAL_TYPE_DATE_COUPLE_ANY:
				student1 = kfb.readByte();
				student2 = -1;
				grade1 = kfb.readByte();
				break;
			case GOAL_TYPE_DATE_COUPLE_ANY_PROMOTION:
				student1 = kfb.readByte();
				student2 = -1;
				grade1 = 9;
				break;
			case Goal.GOAL_TYPE_DATE_COUPLE_SPEC_NO_FORCED:
			case Goal.GOAL_TYPE_DATE_COUPLE_SPEC:
				student1 = kfb.readByte();
				student2 = kfb.readByte();
				grade1 = kfb.readByte();
				break;
			case GOAL_TYPE_CRUSH_DESTROYED:
				student1 = kfb.readByte();
				break;
			case GOAL_TYPE_COUPLE_TOGETHER:
				student1 = kfb.readByte();
				student2 = kfb.readByte();
				value1 = kfb.readByte();
				break;
			case Goal.GOAL_TYPE_SCHEDULE_ACTIVITY_AMOUNT:
				student1 = kfb.readByte();
				activity = kfb.readByte();
				value1 = kfb.readByte();
				break;
			case GOAL_TYPE_ACCOMPLISH_OR_CONDITION:
			default:
				break;
		}
	}

	/**
	 * Counts goals as displayed: an OR-condition goal and its two sub-goals count once, so [A, OR,
	 * B, C, D] has 5 entries and returns 3.
	 */
	protected static byte getNumGoals() {
		int nGoals = nCurrentGoals;
		for (int i = 0; i < nCurrentGoals; i++)
			if (currentGoals[i].type == GOAL_TYPE_ACCOMPLISH_OR_CONDITION)
				nGoals -= 2;

		return (byte) nGoals;
	}

	/**
	 * Maps a displayed index to an array index by stepping over three slots for each OR-condition
	 * goal: with [OR, B, C, D], idx 1 gives realIdx 3, which is D.
	 */
	protected static Goal getGoal(byte idx) {
		int realIdx = 0;
		for (int i = 0; i < idx; i++)
			realIdx += (currentGoals[realIdx].type == GOAL_TYPE_ACCOMPLISH_OR_CONDITION) ? 3 : 1;

		return currentGoals[realIdx];
	}

	private static byte numGoalWithStat(byte type, byte stat) {
		byte num = 0;
		for (int i = 0; i < nCurrentGoals; i++)
			if (currentGoals[i].type == type && currentGoals[i].stat == stat)
				++num;
		return num;
	}

	/**
	 * True when the student appears in fewer than two goals, or when at most one student is
	 * unlocked, which lets a lone student take more goals.
	 */
	private static boolean studentHasLittleGoals(int idx) {
		int nGoals = 0;
		for (int i = 0; i < nCurrentGoals; i++)
			if (currentGoals[i].student1 == idx || currentGoals[i].student2 == idx)
				++nGoals;
		return nGoals < 2 || Game.nUnlockedStudent <= 1;
	}

	private static boolean goalWithStudentAndStatExists(byte type, int idx, int stat) {
		for (int i = 0; i < nCurrentGoals; i++)
			if (currentGoals[i].type == type && currentGoals[i].student1 == idx && currentGoals[i].stat == stat)
				return true;
		return false;
	}

	/**
	 * Checks the couple date types, codes 25 to 28, in either student slot.
	 */
	private static boolean dateGoalWithStudentExists(int idx) {
		for (int i = 0; i < nCurrentGoals; i++)
			if (currentGoals[i].type >= GOAL_TYPE_DATE_COUPLE_SPEC && currentGoals[i].type <= GOAL_TYPE_DATE_COUPLE_SPEC_NO_FORCED)
				if (currentGoals[i].student1 == idx || currentGoals[i].student2 == idx)
					return true;
		return false;
	}

	private static boolean goalWithStudentExists(byte type, int idx) {
		for (int i = 0; i < nCurrentGoals; i++)
			if (currentGoals[i].type == type && (currentGoals[i].student1 == idx || currentGoals[i].student2 == idx))
				return true;

		return false;
	}

	private static boolean goalExists(byte type) {
		for (int i = 0; i < nCurrentGoals; i++)
			if (currentGoals[i].type == type)
				return true;

		return false;
	}

	/**
	 * Picks a start candidate by scanning potentialGoalProb as ascending thresholds for the first
	 * one at or above a random 0..100 value, then tries each candidate once from there, wrapping
	 * around, until one yields a goal. With thresholds [30, 70, 100] and a roll of 50, candidates
	 * 1, 2 and 0 are tried; a roll above every threshold starts at 0. Types with no case here, and
	 * failed generators, are skipped, so a call may add nothing.
	 */
	private static void generateNewGoal() {
		int rand = KMath.getRandom(0, 100);
		// Resets the iterator stack, since the generators nest random iterators and may return
		// with levels still pushed.
		currentIter = -1;
		int count;
		for (count = 0; count < nPotentialGoals && rand > potentialGoalProb[count]; ++count) ;

		for (int j = 0; j < nPotentialGoals; ++j) {
			int i = (count + j) % nPotentialGoals;
			int type = potentialGoalTypes[i];
			int offData = potentialGoalDataOffsets[i];
			int offsetClassData = goalClassDataOffsets[type];
			// The first two shorts of the type's class data block: LP and OP added per unit of
			// difficulty.
			short lpClassData = goalClassData[offsetClassData];
			short opClassData = goalClassData[offsetClassData + GOAL_DATA_OP];
			switch (type) {
				case GOAL_TYPE_LOAD_ANY:
				case GOAL_TYPE_LOAD_LOWEST:
				case GOAL_TYPE_LOAD_SPEC_JADE:
					if (generateBuildStatSpecific((byte) type, potentialGoalData[offData], potentialGoalData[offData + 1], potentialGoalData[offData + 2], lpClassData, opClassData))
						return;
					break;

				case GOAL_TYPE_LOAD_LOWEST_JADE: {
					int minImprovement = potentialGoalData[offData];
					int maxImprovement = potentialGoalData[offData + 1];
					// Candidate targets step by 10 from min to max: min 20 and max 50 give 4
					// targets, 20, 30, 40 and 50.
					int nIncreases = 1 + (maxImprovement - minImprovement) / 10;
					// Only one such goal on stat 4 at a time, and a target is accepted only if no
					// active student has reached it yet.
					if (numGoalWithStat((byte) type, (byte) 4) == 0) {
						int rndOffset = KMath.getRandom(0, nIncreases - 1);
						for (i = 0; i < nIncreases; ++i) {
							int thisImprovement = minImprovement + ((rndOffset + i) % nIncreases) * 10;
							boolean found = false;
							for (int k = 0; k < 8 && !found; k++)
								if (Game.Student_IsActive[k])
									if (Game.Student_Stats[k][4] >= thisImprovement << 16)
										found = true;

							if (!found) {
								// Rewards scale with target / 20, so a target of 50 adds 2 times
								// the per-unit LP and OP to the base.
								int multiplier = thisImprovement / 20;
								Goal newGoal = new Goal((byte) type, (short) (baseLP[type] + multiplier * lpClassData), (short) (baseOP[type] + multiplier * opClassData));
								newGoal.stat = 4;
								newGoal.value1 = thisImprovement;
								return;
							}
						}
					}
				}
				break;
				case GOAL_TYPE_LOAD_HIGHEST_GROUP:
				case GOAL_TYPE_LOAD_LOWEST_GROUP: {
					int minImprovement = potentialGoalData[offData];
					int maxImprovement = potentialGoalData[offData + 1];
					int nIncreases = 1 + (maxImprovement - minImprovement) / 10;
					// Tries stats 0 to 3 from a random start, skipping any stat that already has a
					// goal of this type.
					int rndOffset = KMath.getRandom(0, 3);
					for (int j2 = 0; j2 < 4; ++j2) {
						int st = (rndOffset + j2) % 4;
						if (numGoalWithStat((byte) type, (byte) st) == 0) {
							int rndIncrease = KMath.getRandom(0, nIncreases - 1);
							for (i = 0; i < nIncreases; ++i) {
								// The target is in 16.16 fixed point for the stat comparison and
								// is converted back to whole units after counting.
								int thisImprovement = (minImprovement + ((rndIncrease + i) % nIncreases) * 10) << 16;
								int nStudentValid = 0;
								// nStudentYes ends as the number of active students; nStudentValid
								// counts those already at the target.
								int nStudentYes = 8;
								for (int k = 0; k < 8; k++)
									if (Game.Student_IsActive[k]) {
										if (Game.Student_Stats[k][st] >= thisImprovement)
											++nStudentValid;
									} else
										--nStudentYes;

								thisImprovement /= 0x10000;
								// The lowest-group goal needs a target that no active student has
								// reached; the highest-group goal needs one that not every active
								// student has reached.
								if ((type == GOAL_TYPE_LOAD_LOWEST_GROUP) ? nStudentValid == 0 : nStudentValid != nStudentYes) {
									int multiplier = thisImprovement / 20;
									Goal newGoal = new Goal((byte) type, (short) (baseLP[type] + multiplier * lpClassData), (short) (baseOP[type] + multiplier * opClassData));
									newGoal.stat = (byte) st;
									newGoal.value1 = thisImprovement;
									return;
								}
							}
						}
					}
				}
				break;
				case GOAL_TYPE_LOAD_TOTAL:
					// Total goals pass 0 as the minimum current level and 0 as the per-step
					// rewards, so their rewards are the base values only.
					if (generateBuildStatSpecific((byte) type, (byte) 0, potentialGoalData[offData], potentialGoalData[offData + 1], (short) 0, (short) 0))
						return;
					break;
				case GOAL_TYPE_SCHEDULE_ITENSITY_ALL_MALES:
				case GOAL_TYPE_SCHEDULE_ITENSITY_ALL_FEMALES:
					if (generateScheduleIntensity((byte) type, potentialGoalData[offData], potentialGoalData[offData + 1], potentialGoalData[offData + 2]))
						return;
					break;
				case GOAL_TYPE_DATE_TIMES: {
					// Only one date-count goal at a time; continue moves on to the next candidate.
					if (goalExists((byte) type))
						continue;
					int nDates = KMath.getRandom(potentialGoalData[offData], potentialGoalData[offData + 1]);
					Goal newGoal = new Goal((byte) type, (short) (baseLP[type] + nDates * lpClassData), (short) (baseOP[type] + nDates * opClassData));
					newGoal.value1 = nDates;
					return;
				}
				case GOAL_TYPE_DATE_GRADE_ANY:
				case GOAL_TYPE_DATE_GRADE_ANY_NO_COUPLE_DATE:
					if (generateDateAnyGoal((byte) type, potentialGoalData[offData], potentialGoalData[offData + 1], lpClassData, opClassData))
						return;
					break;
				case GOAL_TYPE_DATE_GRADE_ANY_PROMOTION:
					// Promotion grade goals use a fixed grade of 9 and 10 LP and OP per grade,
					// ignoring the chapter data.
					if (generateDateAnyGoal((byte) type, (byte) 9, (byte) 9, (short) 10, (short) 10))
						return;
					break;
				case GOAL_TYPE_DATE_COUPLE_SPEC:
				case GOAL_TYPE_DATE_COUPLE_ANY:
				case GOAL_TYPE_DATE_COUPLE_SPEC_NO_FORCED:
					if (generateDateSpecificGoal((byte) type, potentialGoalData[offData], potentialGoalData[offData + 1], lpClassData, opClassData))
						return;
					break;
				case GOAL_TYPE_DATE_COUPLE_ANY_PROMOTION:
					// Promotion couple goals use a fixed grade of 9 and 15 LP and OP per grade.
					if (generateDateSpecificGoal((byte) type, (byte) 9, (byte) 9, (short) 15, (short) 15))
						return;
					break;
				case GOAL_TYPE_COUPLE_TOGETHER: {
					int student1 = -1;
					int student2 = -1;
					// Looks for an active student in 0..3 who has no keep-together goal, no
					// partner (Student_CoupleIdx -1) and few goals; the loop ends at -1 when none
					// qualifies.
					for (student1 = initRandomIter(0, 3); student1 != -1; student1 = iterateIter()) {
						if (Game.Student_IsActive[student1]) {
							if (!hasCoupleKeepTogetherGoal(student1)) {
								if (Game.Student_CoupleIdx[student1] == -1 && studentHasLittleGoals(student1)) {
									break;
								}
							}
						}
					}

					// break leaves the switch, so the next candidate is tried; the return below is
					// reached only after a couple goal has been made.
					if (student1 == -1)
						break;

					// The same search in 4..7 for the second student.
					for (student2 = initRandomIter(4, 7); student2 != -1; student2 = iterateIter()) {
						if (Game.Student_IsActive[student2]) {
							if (!hasCoupleKeepTogetherGoal(student2)) {
								if (Game.Student_CoupleIdx[student2] == -1 && studentHasLittleGoals(student2)) {
									break;
								}
							}
						}
					}

					if (student2 == -1)
						break;

					// Rewards scale with the number of days drawn from the chapter's range.
					int numDays = KMath.getRandom(potentialGoalData[offData], potentialGoalData[offData + 1]);
					Goal newGoal = new Goal((byte) type, (short) (baseLP[type] + numDays * lpClassData), (short) (baseOP[type] + numDays * opClassData));
					newGoal.student1 = (byte) student1;
					newGoal.student2 = (byte) student2;
					newGoal.value1 = numDays;
				}
				return;
			}
		}
	}

	private static boolean hasCoupleKeepTogetherGoal(int student) {
		for (int i = 0; i < nCurrentGoals; i++) {
			if (currentGoals[i].type == GOAL_TYPE_COUPLE_TOGETHER) {
				if (currentGoals[i].student1 == student || currentGoals[i].student2 == student) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Pushes an iterator over start..end that begins at offset and wraps, so offset 5 over 4..7
	 * yields 5, 6, 7, 4 and then -1. offsetOfIter is set to offset - start - 1 because iterateIter
	 * pre-increments it and adds start back.
	 */
	private static int initIter(int offset, int start, int end) {
		currentIter++;
		minOfIter[currentIter] = (byte) start;
		countOfIter[currentIter] = (byte) (end - start + 1);
		rangeOfIter[currentIter] = countOfIter[currentIter];
		offsetOfIter[currentIter] = offset - start - 1;
		return iterateIter();
	}

	/**
	 * Like initIter but begins at a random position: over 0..3 with offset 6 it yields 3, 0, 1, 2
	 * and then -1.
	 */
	private static int initRandomIter(int start, int end) {
		currentIter++;
		minOfIter[currentIter] = (byte) start;
		countOfIter[currentIter] = (byte) (end - start + 1);
		rangeOfIter[currentIter] = countOfIter[currentIter];
		offsetOfIter[currentIter] = KMath.getRandom(0, 1000);
		return iterateIter();
	}

	/**
	 * Returns the next value of the top iterator. Once every value in the range has been returned,
	 * it pops the level and returns -1, so a loop run to exhaustion leaves the stack as it found
	 * it. Loops left early must call popIter or rely on a later reset of currentIter.
	 */
	private static byte iterateIter() {
		if (--countOfIter[currentIter] < 0)
			currentIter--;
		else
			return (byte) (minOfIter[currentIter] + ++offsetOfIter[currentIter] % rangeOfIter[currentIter]);

		return -1;
	}

	private static void popIter() {
		currentIter--;
	}

	/**
	 * Returns a random active, unpartnered student in start..end with no couple date goal and few
	 * goals, or -1. On success the search level is popped here; on failure iterateIter has already
	 * popped it.
	 */
	private static int findStudentForDateGoal(int start, int end) {
		for (int student = initRandomIter(start, end); student != -1; student = iterateIter()) {
			if (Game.Student_IsActive[student]) {
				if (Game.Student_CoupleIdx[student] == -1 && !dateGoalWithStudentExists(student)) {
					if (studentHasLittleGoals(student)) {
						popIter();
						return student;
					}
				}
			}
		}

		return -1;
	}

	/**
	 * Picks one student from 0..7 for the promotion type, otherwise one from 0..3 and one from
	 * 4..7, then draws a grade. Returns false without creating a goal if no student or grade fits.
	 */
	private static boolean generateDateSpecificGoal(byte type, byte lowGrade, byte highGrade, short lp, short op) {
		int student1 = -1;
		int student2 = -1;

		if (type == GOAL_TYPE_DATE_COUPLE_ANY_PROMOTION) {
			student1 = findStudentForDateGoal(0, 7);
			if (student1 == -1)
				return false;
		} else {
			student1 = findStudentForDateGoal(0, 3);
			if (student1 == -1)
				return false;

			student2 = findStudentForDateGoal(4, 7);
			if (student2 == -1)
				return false;
		}

		// Keeps couple goals strictly below any grade-any date goal: a range of 3..6 with an
		// existing grade-any goal at grade 5 becomes 3..4, and the call fails if nothing is left.
		for (int i = 0; i < nCurrentGoals; i++) {
			if (currentGoals[i].type >= GOAL_TYPE_DATE_GRADE_ANY && currentGoals[i].type <= GOAL_TYPE_DATE_GRADE_ANY_PROMOTION) {
				if (highGrade >= currentGoals[i].grade1) {
					highGrade = (byte) (currentGoals[i].grade1 - 1);
					if (lowGrade > highGrade)
						return false;
				}
			}
		}

		int grade = KMath.getRandom(lowGrade, highGrade);
		Goal newGoal = new Goal(type, (short) (baseLP[type] + grade * lp), (short) (baseOP[type] + grade * op));
		newGoal.grade1 = (byte) grade;
		newGoal.student1 = (byte) student1;
		newGoal.student2 = (byte) student2;

		return true;
	}

	/**
	 * Counterpart of generateDateSpecificGoal: at most one goal of each grade-any type, with a
	 * grade strictly above every couple date goal, so a range of 2..6 with a couple goal at 4
	 * becomes 5..6.
	 */
	private static boolean generateDateAnyGoal(byte type, byte lowGrade, byte highGrade, short lp, short op) {
		if (goalExists(type))
			return false;

		for (int i = 0; i < nCurrentGoals; i++) {
			if (currentGoals[i].type >= GOAL_TYPE_DATE_COUPLE_SPEC && currentGoals[i].type <= GOAL_TYPE_DATE_COUPLE_SPEC_NO_FORCED) {
				if (lowGrade <= currentGoals[i].grade1) {
					lowGrade = (byte) (currentGoals[i].grade1 + 1);
					if (lowGrade > highGrade)
						return false;
				}
			}
		}

		int grade = KMath.getRandom(lowGrade, highGrade);
		Goal newGoal = new Goal(type, (short) (baseLP[type] + grade * lp), (short) (baseOP[type] + grade * op));
		newGoal.grade1 = (byte) grade;
		newGoal.student2 = newGoal.student1 = -1;
		return true;
	}

	/**
	 * Chooses a random student and stat and sets a target above the stat's current level rounded
	 * to 10. Stats 0..3 are used unless the type is GOAL_TYPE_LOAD_LOWEST (stat 4) or
	 * GOAL_TYPE_LOAD_ANY (stat 5). Allows at most two goals per type and stat, and one per type,
	 * student and stat.
	 */
	private static boolean generateBuildStatSpecific(byte type, byte minImprovement, byte minValue, byte maxValue, short lp, short op) {
		int minStat = 0, maxStat = 3;
		if (type == GOAL_TYPE_LOAD_LOWEST)
			minStat = maxStat = 4;
		if (type == GOAL_TYPE_LOAD_ANY)
			minStat = maxStat = 5;
		for (int student = initRandomIter(0, 7); student != -1; student = iterateIter()) {
			// For GOAL_TYPE_LOAD_TOTAL the student may not already have such a goal; other types
			// check only the student and stat pair below.
			if (Game.Student_IsActive[student] && studentHasLittleGoals(student) && (!goalWithStudentExists(type, student) || type != GOAL_TYPE_LOAD_TOTAL))
				for (int stat = initRandomIter(minStat, maxStat); stat != -1; stat = iterateIter()) {
					int x = Game.Student_Stats[student][stat];
					// Rounds the stored 16.16 stat to the nearest 10: a level of 37 gives (37 + 5)
					// / 10 * 10 = 40.
					int value = ((x >> 16) + 5) / 10 * 10;

					if (value >= minImprovement && !goalWithStudentAndStatExists(type, student, stat) && numGoalWithStat(type, (byte) stat) < 2) {
						int base = value;
						if (type == GOAL_TYPE_LOAD_TOTAL)
							base = 0;
						// Steps run from minValue / 10 to maxValue / 10, so a level of 40 with
						// data 10 and 30 gives a target of 50, 60 or 70. Total goals use base 0,
						// so their target is an absolute level that must still exceed this stat's
						// rounded level and may not exceed 100.
						for (int j = initRandomIter(minValue / 10, maxValue / 10); j != -1; j = iterateIter()) {
							int target = base + j * 10;
							if (target <= 100 && target > value) {
								Goal newGoal = new Goal(type, (short) (baseLP[type] + j * lp), (short) (baseOP[type] + j * op));
								if (type != GOAL_TYPE_LOAD_TOTAL)
									newGoal.stat = (byte) stat;
								newGoal.student1 = (byte) student;
								newGoal.value1 = target;
								return true;
							}
						}
					}
				}
		}
		return false;
	}

	/**
	 * Draws an intensity 0..maxIntensity and a slot count minSlots..maxSlots, then searches the
	 * type's student group. For GOAL_TYPE_SCHEDULE_ITENSITY_ANY, the first eligible student who
	 * does not yet meet the target gets a personal goal. For the all-males and all-females types,
	 * a group goal is made only if no eligible student already meets it. Rewards add per-intensity
	 * and per-slot amounts from four class data shorts.
	 */
	private static final boolean generateScheduleIntensity(byte type, byte maxIntensity, byte minSlots, byte maxSlots) {
		int intensity;
		int nSlots;

		// Group types allow one goal each; the any type may repeat for different students.
		if (type != GOAL_TYPE_SCHEDULE_ITENSITY_ANY && goalExists(type))
			return false;

		// Resets the iterator stack, discarding any levels the caller left.
		currentIter = -1;

		int offsetClassData = goalClassDataOffsets[type];
		short lpPerIntensity = goalClassData[offsetClassData + GOAL_DATA_LP];
		short opPerIntensity = goalClassData[offsetClassData + GOAL_DATA_OP];
		short lpPerSlot = goalClassData[offsetClassData + GOAL_DATA_LP_PER_SLOT];
		short opPerSlot = goalClassData[offsetClassData + GOAL_DATA_OP_PER_SLOT];

		for (intensity = initRandomIter(0, maxIntensity); intensity != -1; intensity = iterateIter())
			for (nSlots = initRandomIter(minSlots, maxSlots); nSlots != -1; nSlots = iterateIter()) {
				int minStudent, maxStudent;
				if (type == GOAL_TYPE_SCHEDULE_ITENSITY_ALL_MALES) {
					minStudent = 4;
					maxStudent = 7;
				} else if (type == GOAL_TYPE_SCHEDULE_ITENSITY_ALL_FEMALES) {
					minStudent = 0;
					maxStudent = 3;
				} else {
					minStudent = 0;
					maxStudent = 7;
				}

				int j;
				for (j = initRandomIter(minStudent, maxStudent); j != -1; j = iterateIter()) {
					if (Game.Student_IsActive[j]) {
						if (!goalWithStudentExists(type, (byte) j))
							if (studentHasLittleGoals(j) || type != GOAL_TYPE_SCHEDULE_ITENSITY_ANY) {
								int nValidSlots = 0;
								// A slot counts when its activity code is below 12 and code mod 3
								// equals the intensity, so code 7 counts for intensity 1; counting
								// stops at nSlots because only reaching it matters.
								for (int k = 0; k < Game.Student_Schedule[j].length; k++) {
									int s = Game.Student_Schedule[j][k];
									if (s % 3 == intensity && s < 12)
										nValidSlots++;
									if (nValidSlots == nSlots)
										break;
								}

								if (nValidSlots >= nSlots) {
									// a student already meets the target, so a group goal would be trivial
									if (type != GOAL_TYPE_SCHEDULE_ITENSITY_ANY)
										break;
								} else if (type == GOAL_TYPE_SCHEDULE_ITENSITY_ANY) {
									short lp = (short) (baseLP[type] + lpPerIntensity * intensity + lpPerSlot * nSlots);
									short op = (short) (baseOP[type] + opPerIntensity * intensity + opPerSlot * nSlots);
									Goal newGoal = new Goal(type, lp, op);
									newGoal.student1 = (byte) j;
									newGoal.intensity = (byte) intensity;
									newGoal.value1 = nSlots;
									return true;
								}
							}
					}
				}

				// j is -1 only when the student loop ran out without a break. For group types that
				// means no student already meets the target, so the goal is made; otherwise the
				// loop broke and its level is popped before the next slot count.
				if (j == -1) {
					if (type != GOAL_TYPE_SCHEDULE_ITENSITY_ANY) {
						short lp = (short) (baseLP[type] + lpPerIntensity * intensity + lpPerSlot * nSlots);
						short op = (short) (baseOP[type] + opPerIntensity * intensity + opPerSlot * nSlots);
						Goal newGoal = new Goal(type, lp, op);
						newGoal.intensity = (byte) intensity;
						newGoal.value1 = nSlots;
						return true;
					}
				} else
					popIter();
			}

		return false;
	}

	/**
	 * Removes g and shifts later entries down. An OR-condition goal first removes its two
	 * sub-goals, each at i + 1 because the first removal shifts the second into place. The parent
	 * stays listed meanwhile, so the count cannot reach zero inside those calls. When the list
	 * becomes empty, updateGoalList refills it.
	 */
	public static void removeGoal(Goal g) {
		int i = 0;
		for (; i < nCurrentGoals && currentGoals[i] != g; i++) ;

		if (currentGoals[i].type == GOAL_TYPE_ACCOMPLISH_OR_CONDITION) {
			removeGoal(currentGoals[i + 1]);
			removeGoal(currentGoals[i + 1]);
		}

		currentGoals[i] = null;

		nCurrentGoals--;
		for (int j = i; j < nCurrentGoals; j++)
			currentGoals[j] = currentGoals[j + 1];

		if (nCurrentGoals <= 0)
			updateGoalList();
	}

	/**
	 * A goal that is no longer listed counts as accomplished. During a promotion exam a listed
	 * goal with its flag set also counts; otherwise a listed goal never does.
	 */
	public static boolean isGoalAccomplished(short goalName) {
		int gIndex = findGoalIndex(goalName);

		if (Goal.promotionExam) {
			if (gIndex == -1 || currentGoals[gIndex].goalAccomplished)
				return true;
		} else if (gIndex == -1) {
			return true;
		}

		return false;
	}

	/**
	 * Sets goalAccomplished and returns true. It returns false if the flag was already set, or if,
	 * during a promotion exam, an earlier goal in the list is still open, which forces completion
	 * in list order.
	 */
	private boolean markAsAccomplished() {
		if (goalAccomplished)
			return false;

		boolean foundPreviousGoal = false;
		byte thisGoalIndex = 0;

		// find this goal's index and whether an earlier goal is still open
		int i = 0;
		for (; i < nCurrentGoals; i++) {
			if (currentGoals[i] == this) {
				thisGoalIndex = (byte) i;
				break;
			}

			if (!currentGoals[i].goalAccomplished)
				foundPreviousGoal = true;
		}

		if (Goal.promotionExam && foundPreviousGoal)
			return false;

		// The first sub-goal of an OR group is marked without setting Game.potentialGoalsFinished,
		// and Game.CheckForNewGoalsToNotify(-1) is called; getName then shows both sub-goals.
		i = (thisGoalIndex - 1);
		if (i >= 0) {
			if (currentGoals[i].type == GOAL_TYPE_ACCOMPLISH_OR_CONDITION) {
				Game.CheckForNewGoalsToNotify(-1);
				goalAccomplished = true;
				return true;
			}

			// The second sub-goal completes the whole group only when the first is already done;
			// otherwise it is marked like an ordinary goal below.
			i -= 1;
			if (i >= 0 && currentGoals[i].type == GOAL_TYPE_ACCOMPLISH_OR_CONDITION) {
				if (currentGoals[i + 1].goalAccomplished) {
					goalAccomplished = true;
					currentGoals[i].goalAccomplished = true;
					Game.potentialGoalsFinished = true;
					return true;
				}
			}
		}

		goalAccomplished = true;
		Game.potentialGoalsFinished = true;

		return true;
	}

	/**
	 * LP is withheld during a promotion exam; olympos is added to both Money and
	 * startOfDayOlympos.
	 */
	public final void giveGoalRewards() {
		if (!Goal.promotionExam)
			Game.lovePoints += lp;
		Game.Money += olympos;
		Game.startOfDayOlympos += olympos;
	}

	/**
	 * Appends at nCurrentGoals and clears the flag; load restores the saved flag after this call.
	 */
	private void registerGoal(boolean updateGoalList) {
		currentGoals[nCurrentGoals++] = this;
		goalAccomplished = false;
	}

	/**
	 * Expands the name template: '$' followed by x, y, s, v, i, a or g inserts student1's name,
	 * student2's name, the lowercased stat name, value1, the intensity name, the activity name or
	 * the grade1 score character. '$' and a digit inserts that digit as a score character, and '$'
	 * with any other letter is dropped. With value1 60, '$x to $v' gives student1's name followed
	 * by ' to 60'.
	 */
	public final char[] getName() {
		// An OR-condition goal shows its first sub-goal's name until that sub-goal is
		// accomplished, then "first: second". The first name becomes a String before the second
		// call because both calls reuse sb.
		if (type == GOAL_TYPE_ACCOMPLISH_OR_CONDITION) {
			for (int i = 0; i < nCurrentGoals; i++) {
				if (currentGoals[i] == this) {
					if (currentGoals[i + 1].goalAccomplished)
						return ((new StringBuffer(String.valueOf(currentGoals[i + 1].getName()))).append(": ").append(currentGoals[i + 2].getName())).toString().toCharArray();
					else
						return currentGoals[i + 1].getName();
				}
			}
		}
		sb.delete(0, sb.length());
		char[] nameStr = Game.getWords(name).toCharArray();
		for (int i = 0; i < nameStr.length; i++) {
			if (nameStr[i] == '$') {
				i++;
				if (nameStr[i] == 'x')
					sb.append(Game.getWords(Game.Student_Names[student1]));
				else if (nameStr[i] == 'y')
					sb.append(Game.getWords(Game.Student_Names[student2]));
				else if (nameStr[i] == 's')
					sb.append(Game.getWords(Game.STR_STAT_NAMES_IDX[stat]).toLowerCase());
				else if (nameStr[i] == 'v')
					sb.append((new StringBuffer("")).append(value1).toString());
				else if (nameStr[i] == 'i')
					sb.append(Game.getWords(Game.STR_ACTIVITY_INTENSITY_NAMES_IDX[intensity]));
				else if (nameStr[i] == 'a')
					sb.append(Game.getWords(Game.STR_ACTIVITY_NAMES_IDX[activity]));
				else if (nameStr[i] == 'g')
					Game.appendSpecialScoreCharacter(sb, grade1, false);
				else if (nameStr[i] >= '0' && nameStr[i] <= '9')
					Game.appendSpecialScoreCharacter(sb, (nameStr[i] - '0'), false);
			} else
				sb.append(nameStr[i]);
		}

		return sb.toString().toCharArray();
	}

	/**
	 * Returns the first index whose name id matches, or -1.
	 */
	public static final int findGoalIndex(short goalName) {
		for (int i = 0; i < nCurrentGoals; i++)
			if (currentGoals[i].name == goalName) return i;
		return -1;
	}

	/**
	 * Only the count is reset; old references stay in the array until registration overwrites
	 * them.
	 */
	public static final void clearGoals() {
		nCurrentGoals = 0;
	}

	/**
	 * Calls generateNewGoal once per missing slot up to 4, so 1 current goal gives 3 calls. A
	 * failed call adds nothing, so the list may stay short, and an OR group counts as three
	 * entries.
	 */
	public static final void updateGoalList() {
		if (!Goal.dynamicGoals || Goal.promotionExam)
			return;

		int nGoals = Goal.nCurrentGoals;
		while (nGoals++ < 4) Goal.generateNewGoal();
	}

	/**
	 * Checks the load goals after one of student's stats changed. Types with a student1 require
	 * that student; the others accept whichever student reached the target on the goal's stat. A
	 * total goal needs all four stats 0..3 at value1. Returns the result of the last
	 * markAsAccomplished call made, which is false for a goal already marked.
	 */
	public static final boolean statChangeEvent(int student, int stat) {
		boolean someAccomplished = false;

		for (int i = 0; i < nCurrentGoals; i++) {
			final Goal g = currentGoals[i];
			boolean accomplished = false;
			switch (g.type) {
				case GOAL_TYPE_LOAD_ANY:
				case GOAL_TYPE_LOAD_LOWEST:
				case GOAL_TYPE_LOAD_SPEC_JADE:
					if (student != g.student1)
						break;
				case GOAL_TYPE_LOAD_SPEC:
				case GOAL_TYPE_LOAD_HIGHEST:
				case GOAL_TYPE_LOAD_HIGHEST_JADE:
				case GOAL_TYPE_LOAD_LOWEST_JADE:
				case GOAL_TYPE_LOAD_HIGHEST_GROUP:
				case GOAL_TYPE_LOAD_LOWEST_GROUP:
					if (stat == g.stat) {
						if (Game.Student_Stats[student][stat] >= g.value1 << 16)
							accomplished = true;
					}
					break;
				case GOAL_TYPE_LOAD_TOTAL:
					if (student != g.student1) break;
					accomplished = true;
					int v = g.value1 << 16;
					for (int j = 4; --j >= 0; )
						if (Game.Student_Stats[student][j] < v) {
							accomplished = false;
							break;
						}

					break;
			}

			if (accomplished)
				someAccomplished = g.markAsAccomplished();
		}

		return someAccomplished;
	}

	/**
	 * Completes type-18 goals for any student when student1 is -1, otherwise only for that
	 * student.
	 */
	public static final void hangOutEvent(int student) {
		// is goal: invites to hang out
		for (int i = 0; i < nCurrentGoals; i++) {
			Goal g = currentGoals[i];
			if (g.type == GENERIC_EVENT_INVITES_TO_HANG_OUT) {
				if (g.student1 == -1 || g.student1 == student) {
					g.markAsAccomplished();
				}
			}
		}
	}

	/**
	 * With student1 -1, a crush-destroyed goal needs no active student to have a crush. Otherwise
	 * it scans indices 0..3 when Game.Student_IsMale(student1) is true and 4..7 when not, and
	 * needs no active student there whose crush is student1. continue skips goals still blocked.
	 * Returns the last markAsAccomplished result.
	 */
	public static boolean crushDestroyedEvent() {
		boolean accomplished = false;
		for (int i = 0; i < nCurrentGoals; i++) {
			Goal g = currentGoals[i];
			if (g.type == GOAL_TYPE_CRUSH_DESTROYED) {
				if (g.student1 == -1) {
					int student = 0;
					for (; student < 8; student++)
						if (Game.Student_IsActive[student])
							if (Game.Student_CrushIdx[student] != -1)
								break;

					if (student != 8)
						continue;
				} else {
					int student = 0;
					int offset = 0;
					if (!Game.Student_IsMale(g.student1))
						offset += 4;

					for (; student < 4; offset++, student++) {
						if (Game.Student_IsActive[offset])
							if (Game.Student_CrushIdx[offset] == g.student1) {
								break;
							}
					}

					if (student != 4)
						continue;
				}

				accomplished = g.markAsAccomplished();
			}
		}
		return accomplished;
	}

	/**
	 * Matches the goal's pair in either order and completes the goal once the couple's day count
	 * for student1 reaches value1.
	 */
	public static void coupleDayEvent(int student1, int student2) {
		// is goal: couple day milestone
		for (int i = 0; i < nCurrentGoals; i++) {
			final Goal g = currentGoals[i];
			if (g.type == GOAL_TYPE_COUPLE_TOGETHER) {
				if (g.student1 == student1 || g.student1 == student2) {
					if (g.student2 == student1 || g.student2 == student2) {
						if (g.value1 <= Game.Student_CoupleNumDays[student1]) {
							// goal accomplished
							g.markAsAccomplished();
						}
					}
				}
			}
		}
	}

	/**
	 * Counts the date, then checks each date type. The grade types need grade >= grade1, the
	 * promotion and no-couple-date grade types also need Game.isCoupleDate to be false, and
	 * GOAL_TYPE_DATE_COUPLE_SPEC_NO_FORCED needs the exact grade. With grade1 5, a date of grade 6
	 * completes the >= types but not that one.
	 */
	public static void dateEvent(int student1, int student2, byte grade) {
		dateCounter++;
		for (int i = 0; i < nCurrentGoals; i++) {
			Goal g = currentGoals[i];
			if (g.type == GOAL_TYPE_DATE_TIMES) {
				if (dateCounter >= g.value1)
					g.markAsAccomplished();
			} else if (g.type == GOAL_TYPE_DATE_GRADE_ANY) {
				if (grade >= g.grade1)
					g.markAsAccomplished();
			} else if (g.type == GOAL_TYPE_DATE_GRADE_ANY_PROMOTION || g.type == GOAL_TYPE_DATE_GRADE_ANY_NO_COUPLE_DATE) {
				if (grade >= g.grade1 && !Game.isCoupleDate)
					g.markAsAccomplished();
			} else if (g.type == GOAL_TYPE_DATE_COUPLE_SPEC || g.type == GOAL_TYPE_DATE_COUPLE_ANY_PROMOTION) {
				// A student of -1 matches any partner; a set student must be one of the two on the
				// date.
				if (g.student1 != -1 && g.student1 != student1 && g.student1 != student2)
					continue;
				if (g.student2 != -1 && g.student2 != student1 && g.student2 != student2)
					continue;

				if (grade >= g.grade1)
					g.markAsAccomplished();
			} else if (g.type == GOAL_TYPE_DATE_COUPLE_SPEC_NO_FORCED) {
				if (g.student1 != -1 && g.student1 != student1 && g.student1 != student2)
					continue;
				if (g.student2 != -1 && g.student2 != student1 && g.student2 != student2)
					continue;

				if (grade == g.grade1)
					g.markAsAccomplished();
			} else if (g.type == GOAL_TYPE_DATE_COUPLE_ANY) {
				// Here student1 must take part; student2 is not checked.
				if (g.student1 != student1 && g.student1 != student2)
					continue;

				if (grade >= g.grade1)
					g.markAsAccomplished();
			}
		}
	}

	/**
	 * Resets the per-day date count used by GOAL_TYPE_DATE_TIMES.
	 */
	public static void dayPassedEvent() {
		dateCounter = 0;
	}

	/**
	 * Completes the no-dates goal only when no active student has a partner.
	 */
	public static void postDateEvent() {
		for (int i = 0; i < nCurrentGoals; i++)
			switch (currentGoals[i].type) {
				case GOAL_TYPE_COUPLE_NO_DATES: {
					int student = 0;
					for (; student < 8; student++)
						if (Game.Student_IsActive[student])
							if (Game.Student_CoupleIdx[student] != -1)
								break;

					if (student == 8)
						currentGoals[i].markAsAccomplished();
				}
				break;
			}
	}

	/**
	 * Re-checks the open schedule goals after student's schedule changed, counting over six slots
	 * with the same code rules as generateScheduleIntensity.
	 */
	public static void scheduleChangeEvent(int student) {
		Goal g;
		int minStudent, maxStudent, i, j, k, s, nValidSlots;
		for (i = 0; i < nCurrentGoals; i++) {
			g = currentGoals[i];
			if (!g.goalAccomplished) {
				switch (g.type) {
					case GOAL_TYPE_LOAD_SPEC_STUDENT:
						// Any schedule change by the goal's student, or by anyone when student1 is
						// -1, completes this type.
						if (g.student1 == -1 || g.student1 == student)
							g.markAsAccomplished();
						break;

					case GOAL_TYPE_SCHEDULE_ITENSITY_ANY:
					case GOAL_TYPE_SCHEDULE_ITENSITY_SPEC:
						// The any type is tied to its student; the specific type is checked for
						// whichever student changed.
						if (g.type == GOAL_TYPE_SCHEDULE_ITENSITY_ANY && student != g.student1)
							break;

						for (nValidSlots = j = 0; j < 6; ++j) {
							if ((s = Game.Student_Schedule[student][j]) < 12) {
								if (s % 3 == g.intensity)
									++nValidSlots;
							}
						}

						if (nValidSlots >= g.value1)
							g.markAsAccomplished();
						break;

					case GOAL_TYPE_SCHEDULE_ITENSITY_ALL_MALES:
					case GOAL_TYPE_SCHEDULE_ITENSITY_ALL_FEMALES:
						// Resets the iterator stack, since a failing check below leaves its level
						// pushed.
						currentIter = -1;
						if (g.type == GOAL_TYPE_SCHEDULE_ITENSITY_ALL_MALES) {
							if (student < 4)
								break;
							minStudent = 4;
							maxStudent = 7;
						} else {
							if (student >= 4)
								break;
							minStudent = 0;
							maxStudent = 3;
						}

						// every active student of the group must reach the target
						for (j = initIter(student, minStudent, maxStudent); j != -1; j = iterateIter()) {
							if (!Game.Student_IsActive[j])
								continue;

							for (nValidSlots = k = 0; k < 6; ++k) {
								if ((s = Game.Student_Schedule[j][k]) < 12) {
									if (s % 3 == g.intensity)
										++nValidSlots;
								}
							}

							if (nValidSlots < g.value1)
								break;
						}

						// j is -1 only if the loop ran out, meaning no active member fell short.
						if (j == -1)
							g.markAsAccomplished();
						break;

					case GOAL_TYPE_SCHEDULE_ACTIVITY_SPEC:
						if (g.student1 != student)
							break;

						for (nValidSlots = j = 0; j < 6; ++j)
							if (Game.Student_Schedule[student][j] == g.activity)
								++nValidSlots;

						// All six slots must hold the goal's activity.
						if (nValidSlots != 6)
							break;

						g.markAsAccomplished();
						break;

				}
			}
		}
	}

	/**
	 * Type 19 goals complete on an activity whose code mod 3 matches intensity, with -1 meaning
	 * any intensity or any student. Amount goals count matching activities and complete when the
	 * count equals value1.
	 */
	public static final void activityEvent(int student, byte activityType) {
		for (int i = 0; i < nCurrentGoals; i++) {
			Goal g = currentGoals[i];
			if (!g.goalAccomplished) {
				switch (g.type) {
					case 19:
						if (g.intensity == -1 || g.intensity == activityType % 3)
							if (g.student1 == -1 || g.student1 == student)
								g.markAsAccomplished();
						break;
					case GOAL_TYPE_SCHEDULE_ACTIVITY_AMOUNT:
						if (g.student1 == student && g.activity == activityType)
							if (++g.activityCounter == g.value1)
								g.markAsAccomplished();
						break;
				}
			}
		}
	}

	/**
	 * Only type 17 is handled: a matching event completes the goal for its student, or for any
	 * student when student1 is -1. Returns the last markAsAccomplished result.
	 */
	public static final boolean genericEvent(byte eventType, int student) {
		boolean someAccomplished = false;
		for (int i = 0; i < nCurrentGoals; i++) {
			Goal g = currentGoals[i];
			if (!g.goalAccomplished)
				if (eventType == g.type) {
					switch (eventType) {
						case 17:
							if (student == g.student1 || g.student1 == -1)
								someAccomplished = g.markAsAccomplished();
							break;
					}
				}
		}

		return someAccomplished;
	}

	/**
	 * Marks in list order, so during a promotion exam each earlier goal is already marked when the
	 * next one is tried.
	 */
	public final static void accomplishAllGoals() {
		for (int i = 0; i < nCurrentGoals; i++) {
			currentGoals[i].markAsAccomplished();
		}
		Game.CheckForCompleteGoals();
	}

	/**
	 * Removes the goal whose name id is goalExit; nothing happens when it is not listed.
	 */
	public static void removeGoalsByExitCondition(short goalExit) {
		int gIndex = Goal.findGoalIndex(goalExit);
		if (gIndex == -1)
			return;

		if (!promotionExam) {
			removeGoal(currentGoals[gIndex]);
		} else {
			// During a promotion exam the goal is removed together with all goals before it. Each
			// removal shifts the list down, so the first goal is removed each time.
			for (int i = 0; i <= gIndex; i++)
				removeGoal(currentGoals[0]);
		}
	}
}
