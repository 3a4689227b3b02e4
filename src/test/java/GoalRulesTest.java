import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import core.Game;
import core.Goal;
import kernel.KFileBuffer;

/**
 * The goal rules J25's goals rest on, called while the MIDlet waits on its main menu: each type's
 * class data as Goal.init reads it, the date goals done by a date, and the generators' iterator
 * stack.
 */
public class GoalRulesTest
{
	@BeforeClass
	public static void onTheMainMenu()
	{
		GameDriver.bootToMainMenu(false);
	}

	@Before
	public void eightFreeStudents()
	{
		// Game and Goal state is static and outlives each test, so every test starts from rank 0,
		// with eight active students and every couple index at -1.
		Game.cupidRank = 0;
		Game.nUnlockedStudent = 8;
		Game.Student_IsActive = new boolean[8];
		Arrays.fill(Game.Student_IsActive, true);
		Game.Student_CoupleIdx = new byte[8];
		Arrays.fill(Game.Student_CoupleIdx, (byte)-1);
		Goal.clearGoals();
		Goal.dynamicGoals = true;
		Goal.promotionExam = false;
	}

	/** A chapter's list of potential goals: type, cumulative chance, then two data bytes. */
	static void potentialGoals(int... entries)
	{
		// Each entry is four ints, and a trailing partial entry is dropped.
		int n = entries.length / 4;
		Goal.nPotentialGoals = (byte)n;
		Goal.potentialGoalTypes = new byte[n];
		Goal.potentialGoalProb = new byte[n];
		Goal.potentialGoalDataOffsets = new byte[n];
		Goal.potentialGoalData = new byte[2 * n];
		for (int i = 0; i < n; i++)
		{
			Goal.potentialGoalTypes[i] = (byte)entries[4 * i];
			// Chances are cumulative, so 25, 50, 75, 100 give each of four entries a quarter.
			Goal.potentialGoalProb[i] = (byte)entries[4 * i + 1];
			// Entry i's two data bytes sit at 2 * i, so entry 2 uses bytes 4 and 5.
			Goal.potentialGoalDataOffsets[i] = (byte)(2 * i);
			Goal.potentialGoalData[2 * i] = (byte)entries[4 * i + 2];
			Goal.potentialGoalData[2 * i + 1] = (byte)entries[4 * i + 3];
		}
	}

	@Test
	public void theAllGirlsScheduleTypeHasFourStepRewardsLikeTheAllBoysType()
	{
		byte[] bytes = new byte[64];
		// Nine two-byte offsets fill bytes 0 to 17, so the first offset's low byte points just
		// past them, at 18.
		bytes[1] = 18; // the nine offsets: the class data at 18
		int p = 18;
		bytes[p++] = 2; // two types: 14 (name, love points, money, four step rewards), then 21 (two)
		// Type 14 takes 1 + 8 * 2 = 17 bytes (19 to 35), and type 21 takes nine more, ending at
		// 45, inside the 64.
		p = classData(bytes, p, 14, 7000, 10, 20, 1, 2, 3, 4);
		classData(bytes, p, 21, 7016, 5, 6, 7, 8);
		Goal.init(new KFileBuffer(bytes, 0, bytes.length));
		assertEquals(7016, Goal.names[21]);
		assertEquals(5, Goal.baseLP[21]);
		assertEquals(6, Goal.baseOP[21]);
		assertEquals(7, Goal.goalClassData[Goal.goalClassDataOffsets[21]]);
		assertEquals(4, Goal.goalClassData[Goal.goalClassDataOffsets[14] + 3]);
	}

	static int classData(byte[] b, int p, int type, int... shorts)
	{
		b[p++] = (byte)type;
		for (int v : shorts)
		{
			// Values are written big-endian, so 7016 becomes 0x1B then 0x68; only the low 16 bits
			// of a value survive.
			b[p++] = (byte)(v >> 8);
			b[p++] = (byte)v;
		}
		return p;
	}

	@Test
	public void anAnyGradeDateGoalWithNoCoupleDateIsDoneByAGoodDateThatIsNotACoupleDate()
	{
		potentialGoals(23, 100, 3, 3);
		Goal.updateGoalList();
		assertEquals(1, Goal.nCurrentGoals);
		Goal g = Goal.currentGoals[0];
		Game.isCoupleDate = true;
		Goal.dateEvent(0, 4, (byte)3);
		assertFalse("a couple date", g.goalAccomplished);
		Game.isCoupleDate = false;
		Goal.dateEvent(0, 4, (byte)2);
		assertFalse("a worse grade", g.goalAccomplished);
		Goal.dateEvent(0, 4, (byte)3);
		assertTrue(g.goalAccomplished);
	}

	@Test
	public void coupleDateGoalsThatFailAfterFindingTheirStudentsLeaveTheIteratorStackAsItWas()
	{
		potentialGoals(22, 100, 0, 0);
		Goal.updateGoalList(); // a date of grade 0 or better: couple-date goals must stay below it
		assertEquals(1, Goal.nCurrentGoals);
		// Every draw here is a couple-date goal (type 25), and none may join the list.
		potentialGoals(25, 25, 1, 2, 25, 50, 1, 2, 25, 75, 1, 2, 25, 100, 1, 2);
		Goal.updateGoalList();
		assertEquals(1, Goal.nCurrentGoals);
	}
}
