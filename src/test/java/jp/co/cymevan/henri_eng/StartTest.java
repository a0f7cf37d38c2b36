/*
 * Starts a GameHost and waits up to ten seconds for the title text, stopping the host even when
 * the wait fails.
 */
package jp.co.cymevan.henri_eng;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void gameStartsAndRunsItsLoop()
	{
		GameHost host = new GameHost(false);
		try
		{
			assertTrue(host.waitFor(() -> host.screen().contains("English edition"), 10000));
		}
		finally
		{
			host.stop();
		}
	}
}
