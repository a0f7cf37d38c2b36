/*
 * Runs the whole game under Robolectric as a phone would. The constructor wires the billing bind
 * intent to the store object, starts GActivity, creates a 960x640 surface so GameView's own thread
 * runs, and waits for the first frames. Each input method sends its events, then waits for
 * frameStartTime to change so the game thread has seen them. waitFor polls a condition while
 * idling the main looper, and rethrows any game-thread crash that the uncaught-exception handler
 * recorded. screen() turns game, script and menu state into text for assertions, reading private
 * fields by reflection, and stop() ends each run.
 */
package jp.co.cymevan.henri_eng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.android.vending.billing.BillingStandIn;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

// The host's part, as a phone would do it: installs the billing stand-in, starts GActivity, makes
// its surface (so that GameView's own thread runs the game), feeds keys and taps through the
// activity and the view, and reads what the screen holds.
public final class GameHost
{
	public final ActivityController<GActivity> controller;
	public final GActivity activity;
	public final StageScene game;
	public final BillingStandIn store = new BillingStandIn();
	/**
	 * Written by the default uncaught-exception handler on whatever thread fails and read by the
	 * test thread, hence volatile.
	 */
	public volatile Throwable failure;

	public GameHost(boolean debug)
	{
		// Set before setup() builds the activity, so the switch is already in place when the game
		// is created.
		StageScene.enableDebug = debug;
		// This is the default handler for the whole JVM, so a crash in GameView's thread is kept
		// here instead of being lost.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			failure = e;
			e.printStackTrace();
		});
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "BillingStandIn"), store);
		// With this set, bindService calls onServiceConnected at once rather than posting it to
		// the looper.
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
		// a phone plays any sound it is given
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		controller = Robolectric.buildActivity(GActivity.class).setup();
		activity = controller.get();
		game = activity.stageScene;
		game.surfaceCreated(game.getHolder());
		game.surfaceChanged(game.getHolder(), 0, 960, 640);
		// The result is not checked; if the window never appears, screen() later returns an empty
		// string.
		waitFor(() -> game.messageWindow != null && game.fps > 0, 20000);
	}

	// runs the main looper until cond holds; false when the time runs out
	public boolean waitFor(BooleanSupplier cond, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			// The main looper only advances when idled, so work posted to the UI thread runs here,
			// between polls.
			shadowOf(Looper.getMainLooper()).idle();
			// This is checked before the condition, so a game-thread crash fails the test at once
			// instead of showing up as a timeout.
			if (failure != null)
			{
				throw new AssertionError("the game thread failed", failure);
			}
			if (cond.getAsBoolean())
			{
				return true;
			}
			sleep(10);
		}
		return false;
	}

	// waits for the game to run n more frames (GameView stamps each frame's start)
	public void frames(int n)
	{
		// Allows 200 ms per frame, so frames(5) gives up after 1 s even if fewer frames ran.
		long end = System.currentTimeMillis() + n * 200L;
		long stamp = frameStamp();
		for (int i = 0; i < n && System.currentTimeMillis() < end; )
		{
			sleep(5);
			// Several frames within one 5 ms sleep count as one, so this waits at least n frames,
			// not exactly n.
			if (frameStamp() != stamp)
			{
				stamp = frameStamp();
				i++;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private long frameStamp()
	{
		return (Long) field(jp.co.cymevan.library.GameView.class, game, "frameStartTime");
	}

	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	public void key(int code)
	{
		activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		// Two frames between down and up let the game loop see the key held in at least one frame.
		frames(2);
		activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		frames(3);
	}

	// waits until the message window waits for the player, then presses the confirm key
	public void confirm()
	{
		if (!waitFor(() -> game.messageWindow.ready && (game.messageWindow.pauseActive || !game.messageWindow.active), 20000))
		{
			throw new AssertionError("no message waits: " + screen());
		}
		frames(6);
		key(KeyEvent.KEYCODE_ENTER);
	}

	// waits until the menu shows, moves its cursor down to the item and picks it
	public void pick(int menu, int item)
	{
		if (!waitFor(() -> game.interpreter.activeObject == menu, 20000))
		{
			throw new AssertionError("no menu " + menu + ": " + screen());
		}
		frames(3);
		// Presses Down once per row from the current cursor: cursor 0 and item 2 give two Downs,
		// and an item above the cursor gets none.
		for (int i = game.menus[menu].getSelectedIndex(); i < item; i++)
		{
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		key(KeyEvent.KEYCODE_ENTER);
	}

	public void touch(int action, int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		// downTime and eventTime are both now and metaState is 0; coordinates reach the view
		// unscaled, matching the 960x640 surface.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		game.onTouchEvent(event);
		// The event is recycled as soon as onTouchEvent returns, so the view must not keep a
		// reference to it.
		event.recycle();
	}

	public void tap(int x, int y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(3);
	}

	public void drag(int x, int y, int toX, int toY)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		for (int i = 1; i <= 8; i++)
		{
			// Moves in integer eighths: a drag from x 0 to 100 passes through 12, 25, 37 and so
			// on, and ends exactly on 100.
			touch(MotionEvent.ACTION_MOVE, x + (toX - x) * i / 8, y + (toY - y) * i / 8);
			frames(1);
		}
		touch(MotionEvent.ACTION_UP, toX, toY);
		frames(10);
	}

	// what the screen holds: the message window's lines and the open menus with their cursor
	public String screen()
	{
		StringBuilder sb = new StringBuilder();
		if (game.messageWindow == null)
		{
			// Before the message window exists nothing else is read, so an early call returns an
			// empty string.
			return "";
		}
		if (game.soundPlayer.currentSound != null)
		{
			sb.append("music: ").append(game.soundPlayer.currentSound).append('\n');
		}
		if (activity.webViewVisible)
		{
			sb.append("web page: ").append(shadowOf(activity.webView).getLastLoadedUrl()).append('\n');
			// While the web page shows, only the music and the page are reported.
			return sb.toString();
		}
		if (activity.gamesHelper != null)
		{
			for (String score : activity.gamesHelper.leaderboard)
			{
				sb.append("leaderboard ").append(score).append(" ms\n");
			}
			for (int achievement : activity.gamesHelper.achievements)
			{
				sb.append("achievement ").append(achievement).append('\n');
			}
		}
		if (game.playing)
		{
			sb.append(game.map.stageTitles[game.stageIndex][game.variablesB[1]]).append("  lives ").append(game.lives);
			if (game.playMode != StageScene.MODE_PRACTICE)
			{
				// Only the first five characters of formatTime's output are shown.
				sb.append("  time ").append(StageScene.formatTime(game.playFrames).substring(0, 5));
			}
			sb.append("  Henri at ").append(game.heroX).append(',').append(game.heroY).append('\n');
		}
		ScriptInterpreter scene = game.interpreter;
		if (scene.effectType != 0 || scene.tintMode != 0)
		{
			sb.append("screen effect ").append(scene.effectType).append(scene.tintMode != 0 ? ", tinted" : "").append('\n');
		}
		for (int i = 0; i < game.animators.length; i++)
		{
			jp.co.cymevan.library.SpriteAnimator sprite = game.animators[i];
			if (sprite.visible && sprite.frames[0] != null)
			{
				sb.append("sprite ").append(i).append(" at ").append((int) sprite.posX).append(',').append((int) sprite.posY)
						.append(" animation ").append(sprite.animationId).append('\n');
			}
		}
		for (int i = 0; i < game.effects.length; i++)
		{
			jp.co.cymevan.effect.Effect actor = game.effects[i];
			if (actor.active)
			{
				sb.append("actor ").append(i).append(' ').append(actor.label).append(" at ").append((int) actor.x).append(',').append((int) actor.y).append('\n');
			}
		}
		// pictureNames, textActive, textSlots and textStrings are private fields declared by
		// EventScene, read through field().
		String[] pictures = (String[]) field(scene, "pictureNames");
		for (int i = 0; i < pictures.length; i++)
		{
			if (pictures[i] != null)
			{
				sb.append("picture ").append(i).append(' ').append(pictures[i]).append('\n');
			}
		}
		if ((Boolean) field(scene, "textActive"))
		{
			int[][] slots = (int[][]) field(scene, "textSlots");
			String[] lines = (String[]) field(scene, "textStrings");
			for (int[] slot : slots)
			{
				// slot[0] indexes textStrings; a negative value marks an empty slot.
				if (slot[0] >= 0)
				{
					sb.append("~ ").append(lines[slot[0]]).append('\n');
				}
			}
		}
		if (game.messageWindow.visible)
		{
			for (int i = 0; i < game.messageWindow.lineCount; i++)
			{
				String line = game.messageWindow.lineTexts[i];
				if (line != null && !line.equals(""))
				{
					sb.append("| ").append(line).append('\n');
				}
			}
		}
		if (game.dialog != 0 && game.button.active)
		{
			sb.append("button: ").append(GameMessages.PURCHASE_LABELS[game.dialog][0]).append("\n");
		}
		if (StageScene.enableDebug)
		{
			DebugMenu debug = game.debugMenu;
			sb.append(debug.state == 0 ? "[debug list]\n" : "debug menu " + debug.state + "\n");
			if (debug.listMenu != null && debug.listMenu.running)
			{
				int set = 0;
				for (int i = 0; i < debug.listMenu.getCount(); i++)
				{
					// A flag counts as set when its row text is non-empty.
					set += debug.listMenu.getItemText(i).equals("") ? 0 : 1;
				}
				sb.append("flags set: ").append(set).append(", cursor at flag ").append(debug.listMenu.getSelectedIndex()).append('\n');
			}
			menu(sb, debug.topMenu);
			menu(sb, debug.stageMenu);
		}
		menu(sb, game.pauseMenu);
		menu(sb, game.setupMenu);
		// Unlike menu(), these lists print every row, not just the visible window.
		for (SelectionList menu : game.menus)
		{
			if (menu != null && menu.running)
			{
				for (int i = 0; i < menu.getCount(); i++)
				{
					sb.append(i == menu.getSelectedIndex() ? " > " : "   ").append(menu.getItemText(i)).append('\n');
				}
			}
		}
		return sb.toString();
	}

	// the rows a debug menu shows
	private static void menu(StringBuilder sb, SelectionList menu)
	{
		if (menu != null && menu.running)
		{
			// Only the visible window is printed: firstRow 4, visibleRows 5 and 7 items print rows
			// 4 to 6.
			for (int i = menu.firstRow; i < Math.min(menu.getCount(), menu.firstRow + menu.visibleRows); i++)
			{
				sb.append(i == menu.getSelectedIndex() ? " > " : "   ").append(menu.getItemText(i)).append('\n');
			}
		}
	}

	// what an event scene (or the frame loop) keeps to itself, read as the screen shows it
	static Object field(Object owner, String name)
	{
		// getDeclaredField does not search superclasses, so the declaring class must be given;
		// this overload uses EventScene.
		return field(jp.co.cymevan.effect.EventScene.class, owner, name);
	}

	static Object field(Class<?> type, Object owner, String name)
	{
		try
		{
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			// A missing name or an access failure becomes an unchecked exception that fails the
			// test.
			throw new IllegalStateException(e);
		}
	}

	// the activity goes to the background and comes back: a phone destroys its surface and makes it again
	public void pause()
	{
		controller.pause();
		game.surfaceDestroyed(game.getHolder());
		frames(3);
	}

	public void resume()
	{
		controller.resume();
		game.surfaceCreated(game.getHolder());
		game.surfaceChanged(game.getHolder(), 0, 960, 640);
		waitFor(() -> !game.hidden && game.rendererReady, 5000);
	}

	// the activity ends; its files stay for the next start
	public void destroy()
	{
		controller.pause().stop().destroy();
	}

	public void stop()
	{
		if (failure == null)
		{
			// joinOnDestroy is set before the surface is destroyed, and both steps are skipped
			// when the game thread has already failed.
			game.joinOnDestroy = true;
			game.surfaceDestroyed(game.getHolder());
		}
	}
}
