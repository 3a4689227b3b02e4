import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import core.Game;
import core.SimUI;

/** J3's rule: a save record whose checksum does not match is no save; the title offers no Continue. */
public class SaveRecordTest
{
	@Test
	public void aSaveWithABadChecksumGivesATitleWithoutContinue() throws Exception
	{
		GameDriver.newGame();
		SimUI ui = SimUI.m_instance;
		InGameMenuTest.open();
		InGameMenuTest.choose(ui, 1); // save
		// Waiting for the saved message makes sure record 1 holds this game's save before it is
		// altered.
		GameDriver.waitFor("saved", 3000, () -> Game.showMessageFromIGM);
		GameDriver.press(GameDriver.FIRE);

		// one byte of the record changed: its checksum no longer matches
		RecordStore store = RecordStore.openRecordStore("mmsave", false);
		byte[] record = store.getRecord(1);
		// Any one changed byte breaks the checksum; a byte at 127 wraps to -128, which is still a
		// change.
		record[10]++;
		store.setRecord(1, record, 0, record.length);
		store.closeRecordStore();

		SimUI title = InGameMenuTest.quitToTheTitle(ui);
		// New Game, Help, Sound, Exit
		assertEquals(4, title.MenuChoices[title.menuMainMenuIdx].length);
		// The first entry is New Game, so no Continue comes before it.
		assertEquals(Game.getWords(25), new String(title.MenuChoices[title.menuMainMenuIdx][0]));
	}
}
