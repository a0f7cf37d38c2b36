package jp.co.cymevan.henri_eng;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start command (README): runs the game in the host and feeds it the key presses and taps
// given in -Dplay="...", printing what the screen holds whenever it changes.
//   UP DOWN LEFT RIGHT ENTER BACK   a key press
//   hold:KEY:n                      a key held for n frames (hold:RIGHT+ENTER:n: both)
//   tap:x,y                         a tap at design coordinates (960x640)
//   drag:x,y,x2,y2                  a drag
//   wait:n                          n frames
//   close                           the web page's close button
//   pause, resume                   the activity goes to the background and comes back
//   restart                         the activity ends and starts again on the same files
// -Dplay.debug=true turns GameView.enableDebug on.
@RunWith(RobolectricTestRunner.class)
public class Play
{
	private String shown = "";

	@Test
	public void play()
	{
		GameHost host = new GameHost(Boolean.getBoolean("play.debug"));
		try
		{
			show(host, 30);
			// An empty property splits into one empty string, which is skipped.
			for (String command : System.getProperty("play", "").trim().split("\\s+"))
			{
				if (command.equals(""))
				{
					continue;
				}
				System.out.println("> " + command);
				// Splits on both ':' and ','. So "tap:100,200" gives tap, 100, 200, and
				// "hold:RIGHT+ENTER:30" gives hold, RIGHT+ENTER, 30.
				String[] part = command.split("[:,]");
				if (part[0].equals("tap"))
				{
					host.tap(Integer.parseInt(part[1]), Integer.parseInt(part[2]));
				}
				else if (part[0].equals("drag"))
				{
					host.drag(Integer.parseInt(part[1]), Integer.parseInt(part[2]), Integer.parseInt(part[3]), Integer.parseInt(part[4]));
				}
				else if (part[0].equals("pause"))
				{
					host.pause();
				}
				else if (part[0].equals("resume"))
				{
					host.resume();
				}
				else if (part[0].equals("restart"))
				{
					host.destroy();
					// The old activity is destroyed, not stopped. The finally block stops
					// whichever host is current.
					host = new GameHost(Boolean.getBoolean("play.debug"));
				}
				else if (part[0].equals("close"))
				{
					host.activity.closeButton.performClick();
				}
				else if (part[0].equals("wait"))
				{
					show(host, Integer.parseInt(part[1]));
				}
				else if (part[0].equals("hold"))
				{
					String[] keys = part[1].split("\\+");
					for (String key : keys)
					{
						// All keys go down together and stay held while show() runs the frames.
						// They are released with no wait; the show() after the command follows.
						host.activity.onKeyDown(keyCode(key), new KeyEvent(KeyEvent.ACTION_DOWN, keyCode(key)));
					}
					show(host, Integer.parseInt(part[2]));
					for (String key : keys)
					{
						host.activity.onKeyUp(keyCode(key), new KeyEvent(KeyEvent.ACTION_UP, keyCode(key)));
					}
				}
				else
				{
					// Any other word is a key name. An unknown name maps to KEYCODE_UNKNOWN.
					host.key(keyCode(command));
				}
				show(host, 15);
			}
		}
		finally
		{
			host.stop();
		}
	}

	private static int keyCode(String name)
	{
		// ENTER and BACK keep their names; the rest become DPAD keys, so UP becomes
		// KEYCODE_DPAD_UP.
		return KeyEvent.keyCodeFromString("KEYCODE_" + (name.equals("ENTER") || name.equals("BACK") ? name : "DPAD_" + name));
	}

	// runs at least the given frames, and on until the message window has stopped typing for 10 frames
	private void show(GameHost host, int frames)
	{
		// still resets each frame the window is typing. The loop ends after frames frames and 10
		// quiet ones, and never runs past 600. Half-typed screens are never printed.
		for (int i = 0, still = 0; (i < frames || still < 10) && i < 600; i++, still++)
		{
			host.frames(1);
			String screen = host.screen();
			if (host.game.messageWindow.active && !host.game.messageWindow.pauseActive)
			{
				still = 0;
			}
			else if (!screen.equals(shown))
			{
				shown = screen;
				System.out.println("----");
				System.out.print(screen);
			}
		}
	}
}
