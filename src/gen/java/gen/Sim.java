package gen;

import java.util.ArrayList;
import java.util.List;

/**
 * sim.bin: header (student block offset, goal table offset, phase count and offsets), the phases
 * of the script, the 8 student records and the goal tables. Offsets are absolute and fit in a
 * signed short. Opcodes and conditions: Game.executeCommands and Game.goToPhase.
 */
public final class Sim
{
	/** A phase: its command bytes, then its condition (flag, type, params). */
	static final class Phase
	{
		final Pak.Bytes cmds = new Pak.Bytes();
		byte[] cond = { 0 };
	}

	/**
	 * A phase's number is its place in this list, so the order of the phase() calls is the
	 * script's order. Chapter c gets promotion 2c and exam 2c + 1: chapter 6 is phases 10 and 11.
	 */
	static final List<Phase> phases = new ArrayList<>();

	// string ids of the script's own texts, above the ones the code names
	static int nextString = 7000;

	/** Registers a script text and returns its string id. */
	static int text(String s)
	{
		// Ids step by 16, so each text has 16 payload bytes. Up to 15 coded characters fit one
		// byte each. Longer texts take 2 bytes per 31-character word plus the terminator: "Exam:
		// chat with a student" (25 characters) takes 3 bytes.
		int id = nextString;
		nextString += 16;
		Text.put(id, s);
		return id;
	}

	static final String[] NAMES = { "Amy", "Bella", "Chloe", "Daisy", "Ethan", "Felix", "Gavin", "Henry" };

	// the eight chapters' names and love point targets
	static final String[] CHAPTERS = { "Freshman cupid", "Matchmaker", "Go-between", "Sweet talker", "Heart mender",
		"Love broker", "Second chances", "The four couples" };
	static final int[] TARGETS = { 40, 100, 180, 280, 400, 540, 700, 880 };

	public static void build(String path) throws Exception
	{
		// The exam condition names its goal by this text id, so the text is registered once and
		// the same id is used in every chapter.
		int exam = text("Exam: chat with a student");
		int[] couples = new int[4];
		for (int g = 0; g < 4; g++)
			couples[g] = text("Exam: " + NAMES[g] + " and " + NAMES[7 - g] + " a couple");

		// two phases a chapter. The promotion: the mentor's talk (after chapter 1), then
		// PromotePlayer with the chapter's name and love point target; on to the exam once the
		// love points reach the target. The exam: the dynamic goals off and cleared, the exam's
		// goals; the last chapter's asks for the four couples of the ending.
		for (int c = 0; c < 8; c++)
		{
			Phase p = phase();
			// Chapter 1 has no mentor talk before it.
			if (c > 0)
				p.cmds.s8(7).s8(Scenes.MENTOR).s8(Scenes.BEAT_PROMOTION); // the mentor's promotion talk: box 37 by var 23
			p.cmds.s8(4).s16(text("Chapter " + (c + 1) + ": " + CHAPTERS[c])).s16(TARGETS[c]);
			if (c == 0)
			{
				// the students, features and goals are set up, then play starts in the dorm
				for (int s = 0; s < 8; s++)
					p.cmds.s8(0).s8(s); // Student_MakeActive
				for (int bit : new int[] { 0, 1, 2, 3, 10 })
					p.cmds.s8(2).s8(bit); // settings: talk, date, beat talk, trash talk, save
				p.cmds.s8(21).s8(1); // the clock runs
				p.cmds.s8(42).s8(22).s8(23).s8(24).s8(46).s8(47).s8(28); // PDA, store, crushes, couples, desires, love status, end of hang-out
				p.cmds.s8(15).s8(20).s8(16).s8(5); // crush chance, crush date chance
				p.cmds.s8(18).s8(1); // dynamic goals
				goal(p, 18, text("Hang out with a student"), 20, 50).s8(-1);
				p.cmds.s8(8).s8(4); // the dorm
			}
			else
				p.cmds.s8(18).s8(1);
			p.cond = new byte[] { 1, 11 }; // the promotion exam

			p = phase();
			p.cmds.s8(18).s8(0);
			if (c < 7)
			{
				goal(p, 17, exam, 0, 50).s8(-1);
				// The exam phase moves on when its goal is met; the condition matches the goal by
				// its text id.
				p.cond = new Pak.Bytes().s8(1).s8(0).s16(exam).toArray();
			}
			else
			{
				for (int g = 0; g < 4; g++)
					goal(p, 30, couples[g], 0, 100).s8(g).s8(7 - g).s8(1);
				// Only the last couple's goal is in the condition.
				p.cond = new Pak.Bytes().s8(1).s8(0).s16(couples[3]).toArray();
			}
		}

		// the last promotion box, then the ending: one phase for each girl and partner, the
		// fate dialogs and the end credits, stepped by condition 3
		Phase p = phase();
		p.cmds.s8(7).s8(Scenes.MENTOR).s8(Scenes.BEAT_PROMOTION).s8(39); // the mentor's promotion talk, then EndingSequence
		// Phase 16. It and each phase after it step on by condition 3.
		p.cond = new byte[] { 1, 3, -1, 4 };
		// This makes 16 phases, one for each girl and boy pair, numbered 17 + 4g + (m - 4). The
		// fate dialogs are phase 33 and the credits phase 34.
		for (int g = 0; g < 4; g++)
			for (int m = 4; m < 8; m++)
			{
				p = phase();
				message(p, text(NAMES[g] + " and " + NAMES[m] + " stay together."));
				p.cond = new byte[] { 1, 3, -1, 4 };
			}
		p = phase();
		p.cmds.s8(32); // the fate dialogs
		p.cond = new byte[] { 1, 3, -1, 4 };
		p = phase();
		p.cmds.s8(34); // the end credits, then the title
		p.cond = new byte[] { 1, 3, -1, 4 };

		Pak.Bytes students = new Pak.Bytes();
		for (int s = 0; s < 8; s++)
		{
			// Strength and flaw always differ: student 3 has strength 3 and flaw 0.
			students.s8(s % 4).s8((s + 1) % 4); // strength and flaw stats
			for (int k = 0; k < 4; k++)
				students.s8(40 + 5 * ((s + k) % 3)); // desires
			for (int k = 0; k < 4; k++)
				students.s8(30 + 5 * ((s + 2 * k) % 4)); // stats
			students.s8(60).s8(50); // mood, trust
		}

		// goal tables (Goal.loadGoalClassData, loadChapterGoals, generateNewGoal): the class data of
		// each type the chapters generate, then a list of potential goals per chapter. Rewards are
		// the base plus a step reward per step: per 10 points of target for the stat goals, per
		// 20 points of target for 7, per date for 21, per grade for 22 and 26, per day for 30,
		// per intensity and per slot for 13.
		Pak.Bytes classData = new Pak.Bytes().s8(9); // the 9 types below
		// The number of step values must match the type's list in goalClass, or the reader falls
		// out of step with every later entry.
		goalClass(classData, 0, "Raise $x's trust to $v", 10, 10, 10, 10, 0, 0);
		goalClass(classData, 3, "Cheer $x up to a mood of $v", 10, 10, 5, 5, 0, 0);
		goalClass(classData, 6, "Raise $x's $s to $v", 10, 10, 5, 10, 0, 0);
		goalClass(classData, 7, "Get anyone's $s to $v", 5, 5, 5, 5);
		goalClass(classData, 13, "Every boy's schedule, $i activities: $v", 10, 10, 5, 5, 5, 5);
		goalClass(classData, 21, "Dates in one night: $v", 5, 10, 10, 10);
		goalClass(classData, 22, "Have a date of $g or better", 0, 0, 2, 3);
		goalClass(classData, 26, "Give $x a date of $g or better", 0, 0, 3, 3);
		goalClass(classData, 30, "Days as a couple for $x and $y: $v", 10, 10, 10, 10);

		// a chapter's list: type, cumulative chance (0..100, ascending), then the data. The stat
		// goals 0, 3, 6: lowest rounded value now, then the least and most raise (10 a step); 7,
		// 21, 22, 26, 30: least and most target, dates, grade or days; 13: highest intensity,
		// least and most slots.
		byte[] chapter1 = chapterGoals(new int[][] {
			{ 0, 60, 0, 10, 10 }, // trust +10
			{ 21, 80, 1, 1 }, // a date tonight
			{ 22, 100, 5, 7 } });
		byte[] chapter2 = chapterGoals(new int[][] {
			{ 7, 15, 50, 70 },
			{ 21, 30, 1, 2 },
			{ 22, 45, 6, 8 },
			{ 26, 65, 5, 7 },
			{ 30, 85, 1, 2 },
			{ 13, 100, 1, 1, 2 } });
		byte[] laterChapters = chapterGoals(new int[][] {
			{ 0, 15, 30, 10, 20 },
			{ 6, 35, 0, 10, 20 },
			{ 3, 50, 0, 10, 20 },
			{ 22, 70, 7, 9 },
			{ 26, 90, 6, 8 },
			{ 21, 100, 2, 3 } });

		// layout
		int header = 5 + 2 * phases.size();
		List<byte[]> blocks = new ArrayList<>();
		int pos = header;
		int[] phaseOffsets = new int[phases.size()];
		for (int i = 0; i < phases.size(); i++)
		{
			byte[] cmds = phases.get(i).cmds.toArray();
			byte[] rec = new Pak.Bytes().s16(cmds.length).bytes(cmds).bytes(phases.get(i).cond).toArray();
			phaseOffsets[i] = pos;
			blocks.add(rec);
			pos += rec.length;
		}
		int studentOffset = pos;
		blocks.add(students.toArray());
		// Each student record is 12 bytes: 2 strength and flaw, 4 desires, 4 stats, mood and
		// trust.
		pos += 8 * 12;
		int goalOffset = pos;
		// Nine offset shorts come first (classes, chapter 1, chapter 2 and chapters 3 to 8), which
		// is 18 bytes.
		int classOffset = goalOffset + 18;
		int chapter1Offset = classOffset + classData.size();
		int chapter2Offset = chapter1Offset + chapter1.length;
		int laterOffset = chapter2Offset + chapter2.length;
		Pak.Bytes goals = new Pak.Bytes().s16(classOffset).s16(chapter1Offset).s16(chapter2Offset);
		// Chapters 3 to 8 share one list.
		for (int c = 2; c < 8; c++)
			goals.s16(laterOffset);
		goals.bytes(classData.toArray()).bytes(chapter1).bytes(chapter2).bytes(laterChapters);
		blocks.add(goals.toArray());

		// Every offset is written as a signed short, so the whole file must stay under 32768
		// bytes.
		Pak.Bytes out = new Pak.Bytes().s16(studentOffset).s16(goalOffset).s8(phases.size());
		for (int o : phaseOffsets)
			out.s16(o);
		for (byte[] b : blocks)
			out.bytes(b);
		Pak.write(path, out.toArray());
	}

	/**
	 * A type's class data: type, name, base love points and money, then the type's step rewards
	 * (four shorts for 0, 3, 6, 11, 12, 13, 14; two for 2, 4, 5, 7, 8, 21, 22, 23, 25, 26, 28, 30;
	 * none for the others, Goal.loadGoalClassData).
	 */
	static void goalClass(Pak.Bytes b, int type, String name, int lp, int money, int... steps)
	{
		b.s8(type).s16(text(name)).s16(lp).s16(money);
		for (int v : steps)
			b.s16(v);
	}

	/** A chapter's potential goals, with the data bytes each type has (Goal.loadChapterGoals). */
	static byte[] chapterGoals(int[][] entries)
	{
		// The entry count is one byte.
		Pak.Bytes b = new Pak.Bytes().s8(entries.length);
		for (int[] e : entries)
			for (int v : e)
				b.s8(v);
		return b.toArray();
	}

	/** NewGoal (opcode 3): type, name, love points, money; the caller adds the type's bytes. */
	static Pak.Bytes goal(Phase p, int type, int name, int lp, int money)
	{
		return p.cmds.s8(3).s8(type).s16(name).s16(lp).s16(money);
	}

	/** ShowMessage (opcode 9), centred, then on with the script. */
	static void message(Phase p, int text)
	{
		p.cmds.s8(9).s16(text).s8(0).s8(0);
	}

	static Phase phase()
	{
		Phase p = new Phase();
		phases.add(p);
		return p;
	}
}
