package jp.co.cymevan.henri_eng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import jp.co.cymevan.library.SpriteAnimator;
import jp.co.cymevan.library.TouchTextureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Event scenes: screen effects, sprite animations, actors, pictures, scrolling text and music.
@RunWith(RobolectricTestRunner.class)
public class SceneTest
{
	/**
	 * Plays the scene picked with pick(0, 4) to its end and checks what it leaves behind.
	 */
	@Test
	public void sceneRunsItsEffectsSpritesActorsAndMusic()
	{
		GameHost host = new GameHost(false);
		StageScene game = host.game;
		try
		{
			host.confirm();
			host.pick(0, 4);
			// the fade-out leaves the screen filled until the fade-in runs its frames and ends
			assertTrue(host.waitFor(() -> game.interpreter.isPlaying(), 5000));
			assertTrue(host.waitFor(() -> host.screen().contains("Henri dreams"), 5000));
			assertEquals(0, game.interpreter.effectType);
			assertFalse(game.interpreter.isPlaying());
			assertEquals("bgm_title", game.soundPlayer.currentSound);
			SpriteAnimator sprite = game.animators[0];
			// Taken before the frames run, so the check below shows the actor moved right.
			float actorX = game.effects[0].x;
			boolean looped = false;
			int last = sprite.animStep;
			for (int i = 0; i < 20; i++)
			{
				host.frames(1);
				// animStep falls below its last value only when the animation wraps; 20 frames
				// must see one wrap.
				looped |= sprite.animStep < last;
				last = sprite.animStep;
			}
			assertTrue(looped);
			assertEquals(0, sprite.animationId);
			assertTrue(sprite.posX > 100);
			assertTrue(game.effects[0].x > actorX);
			assertEquals(100.0f, game.soundPlayer.currentVolume, 0.0f);	// faded in
			host.confirm();
			host.touch(MotionEvent.ACTION_DOWN, 480, 600);	// holding the screen speeds the scrolling text
			assertTrue(host.waitFor(() -> host.screen().contains("THE END"), 10000));
			assertFalse(game.effects[0].active);
			assertFalse(game.animators[0].visible);
			assertNull(((String[]) GameHost.field(game.interpreter, "pictureNames"))[0]);
			assertTrue(host.waitFor(() -> host.screen().contains("The scene is over"), 10000));
			host.touch(MotionEvent.ACTION_UP, 480, 600);
			// The track name clears at once; the player slot stays until its fade-out ends.
			assertNull(game.soundPlayer.currentSound);
			assertTrue(host.waitFor(() -> game.soundPlayer.players[0] == null, 3000));	// faded out, then stopped
		}
		finally
		{
			// Stops the game even when an assertion fails.
			host.stop();
		}
	}

	/**
	 * Drives a SpriteAnimator alone from spr_data, one step per moveTowardTarget call, with no
	 * game loop.
	 */
	@Test
	public void spriteAnimationLoopsAndRefusesAnAnimationItLacks()
	{
		TouchTextureManager touch = new TouchTextureManager(RuntimeEnvironment.getApplication(), 30);
		assertTrue(touch.loadFrameSet(0, "spr_data"));
		SpriteAnimator sprite = new SpriteAnimator(touch);
		sprite.loadData(touch.bitmapData[0], touch.frameOffsets[0][0][0]);
		assertTrue(sprite.requestAnimation(1, 0));
		assertFalse(sprite.requestAnimation(2, 5));
		assertEquals(1, sprite.animationId);
		// animation 1 plays once, then the sprite goes back to its frame
		for (int i = 0; i < 5; i++)
		{
			sprite.moveTowardTarget();
		}
		assertEquals(0, sprite.animationId);
		assertTrue(sprite.looping);
		for (int i = 0; i < 5; i++)
		{
			sprite.moveTowardTarget();
		}
		assertEquals(0, sprite.animStep);
		// reset (twice, as op 521 may), the animator takes its data again and starts its animation anew
		sprite.reset();
		sprite.reset();
		assertNull(sprite.frames[0]);	// op 518 loads its picture there
		sprite.loadData(touch.bitmapData[0], touch.frameOffsets[0][0][0]);
		assertTrue(sprite.requestAnimation(0, 0));
		// A new animation starts at step -1, before its first step.
		assertEquals(-1, sprite.animStep);
	}
}
