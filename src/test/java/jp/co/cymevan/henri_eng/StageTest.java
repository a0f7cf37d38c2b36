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

// Stage play: the stage table and map from the data, Henri's moves against the map, objects,
// lives, laps and results.
@RunWith(RobolectricTestRunner.class)
public class StageTest
{
	private GameHost host;
	private StageScene game;

	@Before
	public void startChallengeMode()
	{
		host = new GameHost(false);
		game = host.game;
		host.confirm();
		host.pick(0, StageScene.MODE_CHALLENGE);
		host.confirm();		// how stars raise the max life
		assertTrue(host.waitFor(() -> game.playing && game.onGround && !game.messageWindow.visible, 10000));
	}

	@After
	public void stop()
	{
		host.stop();
	}

	// holds the key until Henri gets to x, and a little longer
	private void holdUntil(int key, int x)
	{
		// onKeyDown is called directly so the key stays down until onKeyUp, not pressed and
		// released.
		host.activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		assertTrue(host.waitFor(() -> game.heroX == x, 5000));
		// Ten more frames with the key held prove he stays at x.
		host.frames(10);
		host.activity.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
		host.frames(2);
	}

	// puts Henri somewhere while he is held still
	private void place(int x, int y)
	{
		// Held still two frames so the loop cannot move him while he is set; no old fall speed
		// carries on.
		game.playerActive = false;
		host.frames(2);
		game.heroX = x;
		game.heroY = y;
		game.velocityY = 0;
		game.playerActive = true;
	}

	@Test
	public void stageLoadsFromItsData()
	{
		assertEquals("STAGE 1", game.map.stageTitles[0][0]);
		assertEquals("scr_stage2", game.textTable[0][1]);
		assertEquals(2, game.stageCounts[0]);
		assertEquals(1, game.stageCounts[1]);
		assertEquals(40, game.map.mapWidth);
		assertEquals(15, game.map.mapHeight);
		assertEquals(5, game.objectCount);
		assertEquals(40, game.heroX);
		assertEquals(240, game.heroY);
		assertEquals(game.maxLife, game.lives);
		assertTrue(host.screen().contains("STAGE 1  lives 3"));
	}

	@Test
	public void henriWalksIntoTheWallStopsAndJumpsBackDown()
	{
		holdUntil(KeyEvent.KEYCODE_DPAD_RIGHT, 180);
		assertEquals(180, game.heroX);		// held against the wall
		holdUntil(KeyEvent.KEYCODE_DPAD_LEFT, 0);
		assertEquals(0, game.heroX);		// and against the map's left edge
		host.key(KeyEvent.KEYCODE_ENTER);
		assertTrue(host.waitFor(() -> game.heroY < 240, 3000));
		assertTrue(host.waitFor(() -> game.onGround, 3000));
		assertEquals(240, game.heroY);
	}

	@Test
	public void goalClearsTheStageAndRecordsALap()
	{
		host.frames(30);
		place(730, 240);
		// variablesB[1] == 1 means STAGE 2 is running.
		assertTrue(host.waitFor(() -> game.variablesB[1] == 1 && game.playing, 5000));
		// The 30 frames run before the goal count toward the lap time.
		assertTrue(game.timeRecord.timeFields[6] >= 30);
		assertEquals(1, game.timeRecord.clearCount);
		assertTrue(host.waitFor(() -> host.screen().contains("Step on the switch"), 5000));
		assertTrue(host.screen().contains("STAGE 2"));
	}

	@Test
	public void starsRaiseTheMaxLife()
	{
		place(300, 200);
		// The second star raises the max life from 3 to 4 and empties the count.
		assertTrue(host.waitFor(() -> game.stars == 1, 3000));
		place(460, 200);
		assertTrue(host.waitFor(() -> host.screen().contains("\u3010\u30cf\u3011\u00d73\u2192\u3010\u30cf\u3011\u00d74"), 3000));
		assertEquals(4, game.maxLife);
		assertEquals(0, game.stars);
	}

	@Test
	public void lastLifeLostGivesGameOver()
	{
		game.setFrameCount(1);
		place(370, 240);	// over the gap
		assertTrue(host.waitFor(() -> host.screen().contains("GAME OVER"), 5000));
		assertTrue(host.screen().contains("STAGE 1"));
		assertFalse(game.playing);
		host.confirm();
		assertTrue(host.waitFor(() -> host.screen().contains("English edition"), 5000));
		assertEquals(0, game.objectCount);
	}

	@Test
	public void mapPushesOutOnEachSideAndIgnoresItsEdges()
	{
		// Paused, so the game loop leaves the map's fields alone while moveAndCollide is called by
		// hand.
		game.paused = true;
		host.frames(3);
		StageMap map = game.map;
		// Each case moves a 20 by 20 box 4 px and is pushed back to touching: 180 to 184 ends at
		// 180.
		map.moveAndCollide(184, 230, 20, 20, 180, 230, false, true);	// into the wall from the left
		assertEquals(180, map.posX);
		assertEquals(-1, map.dirX);
		map.moveAndCollide(216, 230, 20, 20, 220, 230, false, true);	// from the right
		assertEquals(220, map.posX);
		assertEquals(1, map.dirX);
		map.moveAndCollide(100, 244, 20, 20, 100, 240, false, false);	// falling onto the ground
		assertEquals(240, map.posY);
		assertEquals(-1, map.dirY);
		map.moveAndCollide(300, 176, 20, 20, 300, 184, false, false);	// head against the block
		assertEquals(180, map.posY);
		assertEquals(1, map.dirY);
		// Beyond the map's right edge nothing is solid, so x stays 790 with no hit.
		map.moveAndCollide(790, 240, 20, 20, 786, 240, false, true);	// past the right edge
		assertEquals(790, map.posX);
		assertFalse(map.hitX);
		assertFalse(game.startLevel(2));		// a stage index past the table
		assertEquals(0, game.variablesB[1]);
	}
}
