import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import core.SimUI;

/**
 * J19: the store's crush services (250 each): too little money (1131), a new crush, a student who
 * already has one (1051), ending it, and a student in a couple (1038).
 */
public class CrushServiceTest
{
	@Test
	public void makeAndEndACrushInTheStore()
	{
		GameDriver.newGame();
		SimUI ui = SimUI.m_instance;
		assertEquals(0, Game.Money);
		crushServices();
		GameDriver.press(GameDriver.FIRE); // new crush
		GameDriver.answerMessage(Game.getWords(1131));
		GameDriver.quitPda();

		GameDriver.cheat(3); // 1000 money
		GameDriver.waitForState(5, 3000);
		assertEquals(1000, Game.Money);
		// a girl with no crush (the morning may have given some) falls for the first boy
		int girl = 0;
		while (Game.Student_CrushIdx[girl] != -1)
			girl++;
		crushServices();
		GameDriver.press(GameDriver.FIRE);
		pickStudent(ui, girl);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("the boys", 6, ui.PDAState);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("the confirm", 8, ui.PDAState);
		GameDriver.press(GameDriver.FIRE); // yes
		assertEquals(4, Game.Student_CrushIdx[girl]);
		assertEquals(750, Game.Money);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(9, ui.PDAState);

		// she already has a crush
		GameDriver.press(GameDriver.FIRE);
		pickStudent(ui, girl);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.answerMessage(name(girl) + " already has a crush on " + name(4) + ".");
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(9, ui.PDAState);

		// end it
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(5, ui.PDAState);
		pickStudent(ui, girl);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("the confirm", 7, ui.PDAState);
		GameDriver.press(GameDriver.FIRE); // yes
		assertEquals(-1, Game.Student_CrushIdx[girl]);
		assertEquals(500, Game.Money);
		GameDriver.quitPda();

		// in a couple: no crush for sale
		GameDriver.cheat(8); // couples 0-7, 1-6, 2-5, 3-4
		GameDriver.waitForState(5, 3000);
		crushServices();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE); // the first student
		GameDriver.answerMessage(name(0) + " is already with " + name(7) + ".");
		assertEquals(-1, Game.Student_CrushIdx[0]);
		assertEquals(500, Game.Money);
	}

	/** From the area: the PDA, the store, its crush services (9). */
	static void crushServices()
	{
		GameDriver.openPda();
		GameDriver.storeEntry(0);
		assertEquals(9, SimUI.m_instance.PDAState);
	}

	/** In a list of students: RIGHT until the student is selected (all are unlocked, in order). */
	static void pickStudent(SimUI ui, int student)
	{
		GameDriver.pressUntil("student " + student, GameDriver.RIGHT, 8, () -> ui.studentSelectedIndex == student);
	}

	static String name(int s)
	{
		return Game.getWords(Game.Student_Names[s]);
	}
}
