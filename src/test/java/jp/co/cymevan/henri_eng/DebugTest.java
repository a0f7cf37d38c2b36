/*
 * Drives the debug menu through GameHost taps. Setup opens the top list at state 1, pick taps a
 * row twice, and each test checks the game state that the choice changes. Teardown stops the host
 * before it clears the static debug switch.
 */
package jp.co.cymevan.henri_eng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The debug menu, with GameView.enableDebug on: its box, lists and items.
@RunWith(RobolectricTestRunner.class)
public class DebugTest
{
	private GameHost host;
	private StageScene game;
	private DebugMenu debug;

	@Before
	public void openTheDebugList()
	{
		host = new GameHost(true);
		game = host.game;
		debug = game.debugMenu;
		host.frames(5);
		host.tap(460, 37);		// the box at the top centre
		assertTrue(host.waitFor(() -> debug.state == 1, 3000));
		assertTrue(debug.topMenu.running);
	}

	@After
	public void stop()
	{
		host.stop();
		StageScene.enableDebug = false;
	}

	// items are 60 high, 8 apart, from y 100; a first tap moves the cursor, a tap on it picks
	private void pick(SelectionList menu, int item)
	{
		// Row centres lie 30 below their tops, so item 3 with firstRow 0 is tapped at y = 130 + 68
		// * 3 = 334.
		int y = 130 + 68 * (item - menu.firstRow);
		if (menu.getSelectedIndex() != item)
		{
			host.tap(480, y);
			assertTrue(host.waitFor(() -> menu.getSelectedIndex() == item, 3000));
		}
		int state = debug.state;
		host.tap(480, y);
		// This wait's result is not asserted; callers check the state they expect.
		host.waitFor(() -> debug.state != state, 3000);
	}

	@Test
	public void areaWarpLoadsTheStagePicked()
	{
		pick(debug.topMenu, 0);
		assertEquals(5, debug.state);
		assertEquals(0, debug.stageMenu.getSelectedIndex());	// the current stage
		pick(debug.stageMenu, 1);
		assertTrue(host.waitFor(() -> debug.state == 0, 3000));
		host.confirm();		// the challenge mode's word on stars
		assertTrue(host.waitFor(() -> game.playing && game.onGround, 5000));
		// Stage row 1 sets variablesB[1] to 1, the column screen() reads from stageTitles, which
		// here shows STAGE 2.
		assertEquals(1, game.variablesB[1]);
		assertEquals(240, game.heroY);
		assertTrue(host.screen().contains("STAGE 2"));
	}

	@Test
	public void flagListTogglesTheFlagTapped()
	{
		pick(debug.topMenu, 1);
		assertEquals(6, debug.state);
		assertFalse(game.interpreter.isFlagSet(11));
		host.tap(218, 208);		// flag 11: second row, second column
		// The first tap only moves the cursor to flag 11; the second toggles the flag, and a third
		// clears it.
		assertTrue(host.waitFor(() -> debug.listMenu.getSelectedIndex() == 11, 3000));
		host.tap(218, 208);
		assertTrue(host.waitFor(() -> game.interpreter.isFlagSet(11), 3000));
		assertTrue(host.screen().contains("flags set: 2"));	// flag 0 always counts as set
		host.tap(218, 208);
		assertTrue(host.waitFor(() -> !game.interpreter.isFlagSet(11), 3000));
	}

	@Test
	public void livesNinetyNine()
	{
		pick(debug.topMenu, 3);
		assertTrue(host.waitFor(() -> game.lives == 99, 3000));
		assertEquals(99, game.savedLives);
		assertEquals(0, debug.state);
		assertFalse(debug.topMenu.running);
	}

	@Test
	public void tapOutsideClosesTheListAndGivesTheGameItsTouchBack()
	{
		// Graphics stay disabled while the list is open and come back two frames after it closes.
		assertFalse(game.graphics.enabled);
		host.tap(900, 600);
		assertTrue(host.waitFor(() -> debug.state == 0, 3000));
		assertFalse(debug.topMenu.running);
		host.frames(2);
		assertTrue(game.graphics.enabled);
	}
}
