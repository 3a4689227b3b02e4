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
	static final int STR_CHAPTER_1 = 7000;
	static final int STR_GOAL_TRUST = 7040, STR_GOAL_DATES = 7080;

	public static void build(String path) throws Exception
	{
		Text.put(STR_CHAPTER_1, "Chapter 1: First steps");
		Text.put(STR_GOAL_TRUST, "Raise $x's trust to $v");
		Text.put(STR_GOAL_DATES, "Set up $v dates today");

		Phase p0 = phase();
		p0.cmds.s8(4).s16(STR_CHAPTER_1).s16(100); // PromotePlayer: nothing may come before it
		for (int s = 0; s < 8; s++)
			p0.cmds.s8(0).s8(s); // Student_MakeActive
		for (int bit : new int[] { 0, 1, 2, 3, 10 })
			p0.cmds.s8(2).s8(bit); // settings: talk, date, beat talk, trash talk, save
		p0.cmds.s8(21).s8(1); // the clock runs
		p0.cmds.s8(42).s8(22).s8(23).s8(24).s8(46).s8(47).s8(28); // PDA, store, crushes, couples, desires, love status, end of hang-out
		p0.cmds.s8(15).s8(20).s8(16).s8(5); // crush chance, crush date chance
		p0.cmds.s8(18).s8(1); // dynamic goals
		p0.cmds.s8(8).s8(4); // the dorm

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
			.s8(0).s16(STR_GOAL_TRUST).s16(5).s16(5).s16(2).s16(2).s16(0).s16(0)
			.s8(21).s16(STR_GOAL_DATES).s16(5).s16(5).s16(3).s16(3);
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
			Phase p = phases.get(i);
			byte[] cmds = p.cmds.toArray();
			byte[] rec = new Pak.Bytes().s16(cmds.length).bytes(cmds).bytes(p.cond).toArray();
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

	static Phase phase()
	{
		Phase p = new Phase();
		phases.add(p);
		return p;
	}
}
