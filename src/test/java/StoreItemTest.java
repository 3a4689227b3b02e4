import static org.junit.Assert.*;

import org.junit.Test;

import core.Game;
import core.SimUI;

/**
 * J20: buying items for a student in the store (300 and 150): too little money (1131), bought,
 * already owned (1193); wearing them from the PDA's student page; they show on the student's
 * portrait and add to the date scores his date gives him.
 */
public class StoreItemTest
{
	@Test
	public void itemsBoughtAndWornShowAndHelpOnADate()
	{
		GameDriver.newGame();
		SimUI ui = SimUI.m_instance;
		// Ethan's items: 0 on his head (300, Arts +4), 1 an accessory (150, Fitness +2)
		int boy = 4, girl = 0;
		item(ui, boy, 0);
		assertEquals(300, ui.storeItemPrice);
		// A new game has less than the 300 needed, so the store refuses the purchase.
		buy();
		GameDriver.answerMessage(Game.getWords(1131));
		GameDriver.quitPda();

		GameDriver.cheat(3); // 1000 money
		GameDriver.waitForState(5, 3000);
		item(ui, boy, 0);
		buy();
		assertEquals(15, ui.PDAState);
		GameDriver.press(GameDriver.FIRE); // yes
		// Menu item 0 is checked as item id 1, and item 1 as id 2.
		assertTrue(Game.Student_HasItem(boy, (byte)1));
		// 1000 - 300 = 700.
		assertEquals(700, Game.Money);
		GameDriver.answerMessage(Game.getWords(3535)); // the first item's tip
		GameDriver.press(GameDriver.FIRE);
		assertEquals(14, ui.PDAState);
		buy();
		GameDriver.answerMessage(name(boy) + " already has this item.");
		// A second purchase of an owned item costs nothing.
		assertEquals(700, Game.Money);

		// Back from the item's page (14) to the item list (13).
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(13, ui.PDAState);
		GameDriver.press(GameDriver.DOWN);
		assertEquals(1, ui.pdaSelectedItem);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(150, ui.storeItemPrice);
		buy();
		GameDriver.press(GameDriver.FIRE); // yes
		assertTrue(Game.Student_HasItem(boy, (byte)2));
		// 700 - 150 = 550.
		assertEquals(550, Game.Money);
		GameDriver.press(GameDriver.FIRE);

		// wear both: home tab, his page, the items
		GameDriver.pressUntil("the store tab", GameDriver.SOFT_LEFT, 4, () -> ui.PDAState == 3);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(0, ui.PDAState);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.pressUntil(name(boy), GameDriver.RIGHT, 8, () -> ui.studentSelectedIndex == boy);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(12, ui.PDAState);
		assertFalse("his page offers stats and items", ui.showStats);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(ui.showEquip);
		// FIRE wears item 0, DOWN moves to item 1, and FIRE wears that too.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(Game.Student_IsItemEquipped(boy, (byte)1));
		assertTrue(Game.Student_IsItemEquipped(boy, (byte)2));
		GameDriver.quitPda();

		// on his portrait: the head item (his action 10) and the accessory (11)
		GameDriver.talkTo(boy);
		GameDriver.waitFor("his portrait", 5000, () -> GameDriver.dialogReady() && GameDriver.settled());
		assertEquals(10, ui.animCharac2.m_hotspotAnim[0].m_currentActionID);
		assertEquals(11, ui.animCharac2.m_hotspotAnim[1].m_currentActionID);
		GameDriver.finishDialog();
		askForADate(girl);
		GameDriver.talkTo(girl);
		GameDriver.finishDialog();
		askForADate(boy);
		// A value of 2 marks tonight's first date as confirmed.
		assertEquals(2, Game.dateState[0]);
		GameDriver.pressUntil("the dorm", GameDriver.SOFT_LEFT, 3, () -> Game.m_state == 5);

		// tonight, her scores of him: she wants 20 more Arts (2) and 10 more Fitness (0) than he
		// has, at most 6 and 8 points of 10 without his items (one more for a crush on him);
		// their bonus (+8, +4) fills both
		GameDriver.skipToTheBell();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(52, 8000);
		// Each score is capped at 10: 7 + 8 = 15 and 9 + 4 = 13 with a crush both reach it, and so
		// do 6 + 8 and 8 + 4.
		assertEquals(10, Game.tabDateScore1[2]);
		assertEquals(10, Game.tabDateScore1[0]);
		// Entries 4 and up hold the item bonus for each stat.
		assertTrue("the bonus is shown apart", Game.tabDateScore1[4 + 2] > 0 && Game.tabDateScore1[4 + 0] > 0);
	}

	/** From the area: PDA, store, items (13), the student, the item: its page (14). */
	static void item(SimUI ui, int student, int item)
	{
		GameDriver.openPda();
		GameDriver.storeEntry(1);
		assertEquals(13, ui.PDAState);
		// Up to 8 RIGHT presses cycle through the students.
		GameDriver.pressUntil(name(student), GameDriver.RIGHT, 8, () -> ui.studentSelectedIndex == student);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(ui.isPDAStudentSelected);
		GameDriver.pressUntil("item " + item, GameDriver.DOWN, 2, () -> ui.pdaSelectedItem == item);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(14, ui.PDAState);
	}

	/** On an item's page: DOWN to "buy", FIRE. */
	static void buy()
	{
		SimUI ui = SimUI.m_instance;
		// Entry 1 of the item page is "buy".
		GameDriver.pressUntil("buy", GameDriver.DOWN, 2, () -> ui.itemSelectedIndex == 1);
		GameDriver.press(GameDriver.FIRE);
	}

	/** At the end of a talk, the student menu: set up a date with the other student, then leave. */
	static void askForADate(int with)
	{
		SimUI ui = SimUI.m_instance;
		GameDriver.chooseStudentMenuItem(2);
		GameDriver.waitFor("the partner picker", 5000, () -> ui.studentSelectInAreaInit && GameDriver.settled());
		GameDriver.pickStudent(with);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the date's dialog", 5000, () -> GameDriver.dialogReady() && GameDriver.settled());
		GameDriver.finishDialog();
		GameDriver.chooseStudentMenuItem(ui.MenuChoices[ui.menuStudentIdx].length - 1); // leave
		GameDriver.waitForState(47, 5000);
	}

	static String name(int s)
	{
		return Game.getWords(Game.Student_Names[s]);
	}
}
