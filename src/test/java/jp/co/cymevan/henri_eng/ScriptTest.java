/*
 * Drives the bundled title and event scripts through a GameHost, feeding it confirms, menu picks,
 * keys, taps and drags, then polling the interpreter, the message window, the menus and the screen
 * text with waitFor timeouts. Each test gets a fresh host from start and loses it in stop, so no
 * flag, variable or loaded script carries over from one test to the next. Results are read back
 * from interpreter flags, the two variable arrays and activeObject.
 */
package jp.co.cymevan.henri_eng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Scripts, the message window and menus, as the bundled title and event scripts run them.
@RunWith(RobolectricTestRunner.class)
public class ScriptTest
{
	/**
	 * Recreated before every test, so the game it holds starts from the title each time.
	 */
	private GameHost host;
	private StageScene game;

	@Before
	public void start()
	{
		host = new GameHost(false);
		game = host.game;
	}

	@After
	public void stop()
	{
		// Runs after every test, failed ones too, so a host's loop never outlives its test.
		host.stop();
	}

	@Test
	public void eventScriptRunsToItsEndWithItsFlagsAndVariables()
	{
		host.confirm();
		// From the title, confirm closes the opening message and item 3 of menu 0 starts the event
		// script.
		host.pick(0, 3);
		host.confirm();		// two pages of text
		host.confirm();
		host.confirm();		// the talk window
		// activeObject reaching 1 marks the point where the two-column menu is waiting for input.
		assertTrue(host.waitFor(() -> game.interpreter.activeObject == 1, 10000));
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);	// a menu with two columns
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_ENTER);
		host.confirm();
		assertTrue(host.waitFor(() -> game.interpreter.activeObject == 0, 10000));
		// Only the branches that menu pick reached set their flags: 6 and 8 are set, 5 and 7 are
		// not.
		assertFalse(game.interpreter.isFlagSet(5));
		assertTrue(game.interpreter.isFlagSet(6));
		assertFalse(game.interpreter.isFlagSet(7));
		assertTrue(game.interpreter.isFlagSet(8));
		assertEquals(10, game.variablesA[20]);
		assertEquals(0, game.variablesB[20]);
		assertEquals(0, game.variablesA[21]);
		assertEquals(10, game.variablesB[21]);
		assertEquals(10, game.variablesA[22]);
		assertEquals(10, game.variablesB[22]);
		assertEquals(1, game.variablesB[23]);
		assertEquals(2, game.variablesB[24]);	// the side entry ran twice beside the event
		assertEquals(103, game.variablesB[30]);	// the fourth item of the menu, through the table jump
		// 1 << 2 | 1 is 5, so bits 0 and 2 of variablesA[15] must both have been set.
		assertEquals(1 << 2 | 1, game.variablesA[15]);
		// Once the event is over, exactly one script slot is still loaded.
		assertEquals(1, game.interpreter.countLoadedSlots());
	}

	@Test
	public void messageWaitsForTheTap()
	{
		assertTrue(host.waitFor(() -> game.messageWindow.pauseActive, 10000));
		// Thirty frames let the message settle before its ready state and prompt are checked;
		// activeObject stays -1 while it waits.
		host.frames(30);
		assertTrue(game.messageWindow.ready);
		assertEquals(-1, game.interpreter.activeObject);
		assertTrue(host.screen().contains("Tap or press ENTER"));
		host.frames(6);
		host.tap(480, 600);
		assertTrue(host.waitFor(() -> game.interpreter.activeObject == 0, 5000));
		assertFalse(game.messageWindow.visible);
	}

	@Test
	public void menuReturnsTheTappedItemToTheScript()
	{
		host.confirm();
		assertTrue(host.waitFor(() -> game.interpreter.activeObject == 0, 5000));
		host.frames(3);
		host.tap(480, 360);		// the third row: the first tap moves the cursor there
		// Index 2 is the third row; activeObject still 0 shows the first tap only moved the cursor
		// and picked nothing.
		assertTrue(host.waitFor(() -> game.menus[0].getSelectedIndex() == 2, 3000));
		assertEquals(0, game.interpreter.activeObject);
		host.tap(480, 360);
		assertTrue(host.waitFor(() -> host.screen().contains("Can you clear?"), 5000));	// crazy mode's dialog
		// The tapped index, 2, comes back to the script in variablesA[0] and variablesB[2].
		assertEquals(2, game.variablesA[0]);
		assertEquals(2, game.variablesB[2]);
		assertFalse(game.menus[0].running);
	}

	@Test
	public void dragScrollsAMenuLongerThanItsRows()
	{
		host.confirm();
		assertTrue(host.waitFor(() -> game.interpreter.activeObject == 0, 5000));
		host.frames(3);
		assertEquals(0, game.menus[0].firstRow);
		// Dragging up by 180 pixels scrolls the rows: firstRow leaves 0, and activeObject stays 0
		// because a drag picks no item.
		host.drag(480, 380, 480, 200);
		assertTrue(host.waitFor(() -> game.menus[0].firstRow > 0, 3000));
		assertEquals(0, game.interpreter.activeObject);
	}

	@Test
	public void emptyMenuPicksNothing()
	{
		assertTrue(host.waitFor(() -> game.messageWindow.ready, 5000));	// the title script waits on its message
		// loadScript gives -1 for an entry the script lacks and a positive value when the entry is
		// found.
		assertEquals(-1, game.interpreter.loadScript("scr_event", "NO_SUCH_ENTRY"));
		assertTrue(game.interpreter.loadScript("scr_event", "EMPTY") > 0);
		assertTrue(host.waitFor(() -> game.interpreter.activeObject == 2, 5000));
		host.key(KeyEvent.KEYCODE_ENTER);
		host.tap(480, 240);
		host.frames(10);
		// Neither ENTER nor a tap picks anything from the empty menu, so it stays active and flag
		// 9 stays clear.
		assertEquals(2, game.interpreter.activeObject);
		assertFalse(game.interpreter.isFlagSet(9));
	}
}
