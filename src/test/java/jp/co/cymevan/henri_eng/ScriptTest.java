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
		host.stop();
	}

	@Test
	public void eventScriptRunsToItsEndWithItsFlagsAndVariables()
	{
		host.confirm();
		host.pick(0, 3);
		host.confirm();		// two pages of text
		host.confirm();
		host.confirm();		// the talk window
		assertTrue(host.waitFor(() -> game.dataController.activeObject == 1, 10000));
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);	// a menu with two columns
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_ENTER);
		host.confirm();
		assertTrue(host.waitFor(() -> game.dataController.activeObject == 0, 10000));
		assertFalse(game.dataController.isFlagSet(5));
		assertTrue(game.dataController.isFlagSet(6));
		assertFalse(game.dataController.isFlagSet(7));
		assertTrue(game.dataController.isFlagSet(8));
		assertEquals(10, game.counters[20]);
		assertEquals(0, game.counters2[20]);
		assertEquals(0, game.counters[21]);
		assertEquals(10, game.counters2[21]);
		assertEquals(10, game.counters[22]);
		assertEquals(10, game.counters2[22]);
		assertEquals(1, game.counters2[23]);
		assertEquals(2, game.counters2[24]);	// the side entry ran twice beside the event
		assertEquals(103, game.counters2[30]);	// the fourth item of the menu, through the table jump
		assertEquals(1 << 2 | 1, game.counters[15]);
		assertEquals(1, game.dataController.countLoadedSlots());
	}

	@Test
	public void messageWaitsForTheTap()
	{
		assertTrue(host.waitFor(() -> game.config.pauseActive, 10000));
		host.frames(30);
		assertTrue(game.config.ready);
		assertEquals(-1, game.dataController.activeObject);
		assertTrue(host.screen().contains("Tap or press ENTER"));
		host.frames(6);
		host.tap(480, 600);
		assertTrue(host.waitFor(() -> game.dataController.activeObject == 0, 5000));
		assertFalse(game.config.visible);
	}

	@Test
	public void menuReturnsTheTappedItemToTheScript()
	{
		host.confirm();
		assertTrue(host.waitFor(() -> game.dataController.activeObject == 0, 5000));
		host.frames(3);
		host.tap(480, 360);		// the third row: the first tap moves the cursor there
		assertTrue(host.waitFor(() -> game.actors[0].getSelectedIndex() == 2, 3000));
		assertEquals(0, game.dataController.activeObject);
		host.tap(480, 360);
		assertTrue(host.waitFor(() -> host.screen().contains("Can you clear?"), 5000));	// crazy mode's dialog
		assertEquals(2, game.counters[0]);
		assertEquals(2, game.counters2[2]);
		assertFalse(game.actors[0].running);
	}

	@Test
	public void dragScrollsAMenuLongerThanItsRows()
	{
		host.confirm();
		assertTrue(host.waitFor(() -> game.dataController.activeObject == 0, 5000));
		host.frames(3);
		assertEquals(0, game.actors[0].firstRow);
		host.drag(480, 380, 480, 200);
		assertTrue(host.waitFor(() -> game.actors[0].firstRow > 0, 3000));
		assertEquals(0, game.dataController.activeObject);
	}

	@Test
	public void emptyMenuPicksNothing()
	{
		assertTrue(host.waitFor(() -> game.config.ready, 5000));	// the title script waits on its message
		assertEquals(-1, game.dataController.loadScript("scr_event", "NO_SUCH_ENTRY"));
		assertTrue(game.dataController.loadScript("scr_event", "EMPTY") > 0);
		assertTrue(host.waitFor(() -> game.dataController.activeObject == 2, 5000));
		host.key(KeyEvent.KEYCODE_ENTER);
		host.tap(480, 240);
		host.frames(10);
		assertEquals(2, game.dataController.activeObject);
		assertFalse(game.dataController.isFlagSet(9));
	}
}
