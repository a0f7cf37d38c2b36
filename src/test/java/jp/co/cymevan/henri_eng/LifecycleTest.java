/*
 * Builds a fresh GameHost for each test and drives the title menu with confirm and pick. The tests
 * check what outlives a restart, how saved lives refill from a stored time, and how the back key
 * and an activity pause freeze play and then resume it. Each test stops its host in a finally
 * block; the save test instead destroys the first activity and stops only the second.
 */
package jp.co.cymevan.henri_eng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Save data, life recovery over time, the pause menu and the activity's lifecycle.
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest
{
	private static GameHost playChallengeMode(GameHost host)
	{
		host.confirm();
		host.pick(0, StageScene.MODE_CHALLENGE);
		host.confirm();		// how stars raise the max life
		assertTrue(host.waitFor(() -> host.game.playing && host.game.onGround, 5000));
		return host;
	}

	@Test
	public void progressIsSavedAndReadBackByASecondStart()
	{
		GameHost first = new GameHost(false);
		File save = new File(first.activity.getFilesDir(), "henri.sav");
		assertTrue(save.exists());		// a first start makes an empty save
		assertEquals(StageScene.SAVE_SIZE, save.length());
		assertEquals(3, first.game.maxLife);
		// These fields change only in memory; the second start seeing them shows that destroy()
		// writes them to the save.
		first.game.crazyUnlocked = true;
		first.game.maxLife = 5;
		first.game.interpreter.setFlag(42);
		first.game.variablesB[10] = 7;
		first.destroy();
		GameHost second = new GameHost(false);
		try
		{
			assertTrue(second.game.crazyUnlocked);
			assertFalse(second.game.practiceUnlocked);
			assertEquals(5, second.game.maxLife);
			assertTrue(second.game.interpreter.isFlagSet(42));
			assertEquals(7, second.game.variablesB[10]);
		}
		finally
		{
			second.stop();
		}
	}

	@Test
	public void livesComeBackAsTimeGoesBy()
	{
		GameHost host = new GameHost(false);
		try
		{
			host.game.savedLives = 1;
			// The saved time is set 25 minutes back, long enough for the single saved life to
			// refill to the max of 3.
			TimeRecord.savedTime = StageScene.TIME_FORMAT.format(new Date(System.currentTimeMillis() - 25 * 60 * 1000L));
			host.confirm();
			host.pick(0, StageScene.MODE_CHALLENGE);
			assertTrue(host.waitFor(() -> host.screen().contains("Life is max now."), 5000));
			assertEquals(3, host.game.savedLives);
			// Once the lives are full, the stored time is cleared to an empty string.
			assertEquals("", TimeRecord.savedTime);
			host.confirm();
			host.confirm();
			assertTrue(host.waitFor(() -> host.game.playing, 5000));
			assertEquals(3, host.game.lives);
		}
		finally
		{
			host.stop();
		}
	}

	@Test
	public void garbledSavedTimeStartsTheWaitAgain()
	{
		GameHost host = new GameHost(false);
		try
		{
			host.game.savedLives = 0;
			// A time string that TIME_FORMAT cannot parse gives no lives back; the wait restarts
			// from a fresh timestamp in yyyy-MM-dd HH:mm:ss form.
			TimeRecord.savedTime = "yesterday noon";
			host.confirm();
			host.pick(0, StageScene.MODE_CHALLENGE);
			assertTrue(host.waitFor(() -> host.screen().contains("button: recovery"), 5000));
			assertEquals(0, host.game.savedLives);
			assertTrue(TimeRecord.savedTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		}
		finally
		{
			host.stop();
		}
	}

	@Test
	public void backOpensAndClosesThePauseMenu()
	{
		GameHost host = playChallengeMode(new GameHost(false));
		try
		{
			host.key(KeyEvent.KEYCODE_BACK);
			assertTrue(host.waitFor(() -> host.game.pauseMenu.running, 3000));
			assertTrue(host.screen().contains(" > Continue the game"));
			int frames = host.game.playFrames;
			host.frames(10);
			// playFrames stays fixed across ten frames, so the pause menu stops the play clock.
			assertEquals(frames, host.game.playFrames);
			host.key(KeyEvent.KEYCODE_BACK);
			assertTrue(host.waitFor(() -> !host.game.pauseMenu.running, 3000));
			assertTrue(host.waitFor(() -> host.game.playFrames > frames, 3000));
		}
		finally
		{
			host.stop();
		}
	}

	@Test
	public void pauseStopsPlayAndMusicAndResumeBringsThemBack()
	{
		GameHost host = playChallengeMode(new GameHost(false));
		try
		{
			StageScene game = host.game;
			assertEquals("bgm_stage", game.soundPlayer.currentSound);
			// The texture id before the pause, compared after resume to show that the image was
			// loaded again.
			int cursor = game.images[12].textureId;
			host.pause();
			assertTrue(host.waitFor(() -> game.hidden, 3000));
			int frames = game.playFrames;
			GameHost.sleep(300);
			// 300 ms with the surface gone must add no play frames.
			assertEquals(frames, game.playFrames);
			assertNull(game.soundPlayer.currentSound);
			host.resume();
			assertTrue(host.waitFor(() -> game.playFrames > frames, 3000));
			assertEquals("bgm_stage", game.soundPlayer.currentSound);
			assertNotEquals(0, game.images[12].textureId);	// the textures came back
			assertNotEquals(cursor, game.images[12].textureId);
		}
		finally
		{
			host.stop();
		}
	}
}
