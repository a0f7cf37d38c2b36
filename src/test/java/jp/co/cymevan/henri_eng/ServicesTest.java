/*
 * Checks that a crazy-mode clear reaches the host activity's GameHelper as a leaderboard entry and
 * an achievement only when the game counts itself signed in, and that the info page opens in a web
 * view and closes back to the game. start confirms past the title message before each test.
 * clearCrazyMode gets to the clear screen by unlocking the mode and moving Henri straight to x
 * 730; the tests then read the helper's leaderboard and achievement lists.
 */
package jp.co.cymevan.henri_eng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Game services (sign-in, leaderboard, achievements) and the info page.
@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	private GameHost host;
	private StageScene game;

	@Before
	public void start()
	{
		host = new GameHost(false);
		game = host.game;
		host.confirm();
	}

	@After
	public void stop()
	{
		host.stop();
	}

	// clears the one crazy stage
	private void clearCrazyMode()
	{
		// Set directly so the mode can be picked from the menu without clearing anything first.
		game.crazyUnlocked = true;
		host.pick(0, StageScene.MODE_CRAZY);
		assertTrue(host.waitFor(() -> game.playing && game.onGround, 5000));
		// Henri is held still for two frames so the game loop does not overwrite heroX while it is
		// moved.
		game.playerActive = false;
		host.frames(2);
		game.heroX = 730;
		game.playerActive = true;
		assertTrue(host.waitFor(() -> host.screen().contains("CRAZY MODE CLEAR!!"), 5000));
		host.frames(5);
	}

	@Test
	public void clearTimeReachesTheLeaderboardAfterSignIn()
	{
		assertTrue(game.signInDone);
		assertFalse(game.signInPending);
		clearCrazyMode();
		assertEquals(1, host.activity.gamesHelper.leaderboard.size());
		// Entries are stored as board:score, so the prefix shows board 1 got the clear time.
		assertTrue(host.activity.gamesHelper.leaderboard.get(0).startsWith("1:"));
		host.confirm();
		// The achievement is unlocked only after the clear screen is confirmed.
		assertTrue(host.waitFor(() -> host.activity.gamesHelper.achievements.contains(2), 5000));
	}

	@Test
	public void nothingIsSubmittedBeforeSignIn()
	{
		// The helper itself is still signed in, so the empty lists show the game checks its own
		// flag before submitting.
		game.signInDone = false;
		clearCrazyMode();
		host.confirm();
		assertTrue(host.waitFor(() -> host.screen().contains("English edition"), 5000));
		assertTrue(host.activity.gamesHelper.leaderboard.isEmpty());
		assertTrue(host.activity.gamesHelper.achievements.isEmpty());
	}

	@Test
	public void infoPageOpensOnAccessAndClosesOnTheButtonAndOnBack()
	{
		// Two rounds: the first closes the page with its button, the second with Back.
		for (int close = 0; close < 2; close++)
		{
			host.pick(0, 5);
			assertTrue(host.waitFor(() -> host.screen().contains("button: Access"), 5000));
			host.confirm();
			assertTrue(host.waitFor(() -> host.activity.webViewVisible, 5000));
			assertTrue(game.webViewActive && game.webViewOpened);
			assertEquals(host.activity.homeUrl, shadowOf(host.activity.webView).getLastLoadedUrl());
			int selected = game.menus[0].getSelectedIndex();
			// While the page is shown the key goes to the web view, so the menu's selection must
			// not change.
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);	// scrolls the page, not the game's menu
			assertEquals(selected, game.menus[0].getSelectedIndex());
			if (close == 0)
			{
				host.activity.closeButton.performClick();
			}
			else
			{
				host.key(KeyEvent.KEYCODE_BACK);
			}
			assertFalse(host.activity.webViewVisible);
			assertFalse(game.webViewActive);
			// After closing, the game view is the activity's content again and its menu is back in
			// control.
			assertSame(game, shadowOf(host.activity).getContentView());
			assertTrue(host.waitFor(() -> game.interpreter.activeObject == 0, 5000));
		}
	}
}
