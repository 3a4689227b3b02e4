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

	static final List<Phase> phases = new ArrayList<>();

	// string ids of the script's own texts, above the ones the code names
	static int nextString = 7000;

	/** Registers a script text and returns its string id. */
	static int text(String s)
	{
		int id = nextString;
		nextString += 16;
		Text.put(id, s);
		return id;
	}

	static final String[] NAMES = { "Amy", "Bella", "Chloe", "Daisy", "Ethan", "Felix", "Gavin", "Henry" };

	public static void build(String path) throws Exception
	{
		int exam1 = text("Exam: chat with a student");
		int[] couples = new int[4];
		for (int g = 0; g < 4; g++)
			couples[g] = text("Exam: " + NAMES[g] + " and " + NAMES[7 - g] + " a couple");

		// 0: chapter 1. PromotePlayer comes first; the students, features and goals are set up,
		// then play starts in the dorm. On to the exam once the love points reach the target.
		Phase p = phase();
		p.cmds.s8(4).s16(text("Chapter 1: Freshman cupid")).s16(40);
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
		p.cond = new byte[] { 1, 11 }; // the promotion exam

		// 1: the exam of chapter 1
		p = phase();
		p.cmds.s8(18).s8(0); // dynamic goals off, the goals cleared
		goal(p, 17, exam1, 0, 50).s8(-1);
		p.cond = new Pak.Bytes().s8(1).s8(0).s16(exam1).toArray();

		// 2: the promotion, chapter 2; its exam asks for the four couples of the ending
		p = phase();
		p.cmds.s8(43);
		p.cmds.s8(4).s16(text("Chapter 2: Matchmaker")).s16(100);
		p.cmds.s8(18).s8(1);
		p.cond = new byte[] { 1, 11 };

		// 3: the exam of chapter 2
		p = phase();
		p.cmds.s8(18).s8(0);
		for (int g = 0; g < 4; g++)
			goal(p, 30, couples[g], 0, 100).s8(g).s8(7 - g).s8(1);
		p.cond = new Pak.Bytes().s8(1).s8(0).s16(couples[3]).toArray();

		// 4: the last promotion box, then the ending: one phase for each girl and partner, the
		// fate dialogs and the end credits, stepped by condition 3
		p = phase();
		p.cmds.s8(43).s8(39);
		p.cond = new byte[] { 1, 3, -1, 4 };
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
			students.s8(s % 4).s8((s + 1) % 4); // strength and flaw stats
			for (int k = 0; k < 4; k++)
				students.s8(40 + 5 * ((s + k) % 3)); // desires
			for (int k = 0; k < 4; k++)
				students.s8(30 + 5 * ((s + 2 * k) % 4)); // stats
			students.s8(60).s8(50); // mood, trust
		}

		// goal tables: class data, then one potential-goal list per chapter
		Pak.Bytes classData = new Pak.Bytes().s8(2)
			.s8(0).s16(text("Raise $x's trust to $v")).s16(5).s16(5).s16(2).s16(2).s16(0).s16(0)
			.s8(21).s16(text("Set up $v dates today")).s16(5).s16(5).s16(3).s16(3);
		Pak.Bytes chapter = new Pak.Bytes().s8(2)
			.s8(0).s8(50).s8(0).s8(1).s8(3) // raise a trust by 10..30
			.s8(21).s8(100).s8(1).s8(2); // 1..2 dates today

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
		pos += 8 * 12;
		int goalOffset = pos;
		int classOffset = goalOffset + 18;
		int chapterOffset = classOffset + classData.size();
		Pak.Bytes goals = new Pak.Bytes().s16(classOffset);
		for (int c = 0; c < 8; c++)
			goals.s16(chapterOffset);
		goals.bytes(classData.toArray()).bytes(chapter.toArray());
		blocks.add(goals.toArray());

		Pak.Bytes out = new Pak.Bytes().s16(studentOffset).s16(goalOffset).s8(phases.size());
		for (int o : phaseOffsets)
			out.s16(o);
		for (byte[] b : blocks)
			out.bytes(b);
		if (out.size() > 32767)
			throw new IllegalStateException("sim.bin too large");
		Pak.write(path, out.toArray());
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
