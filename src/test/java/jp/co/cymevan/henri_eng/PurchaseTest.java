/*
 * Exercises AppBilling in two ways. Through the full game, the store object answers the bind
 * intent and the title menu's dialogs lead to buying, restoring or consuming. Directly, AppBilling
 * is built on a bare Activity and its setup steps and onActivityResult are called by hand. start()
 * must run first in the game tests, each of which stops its host in a finally block. KEY is built
 * once, and its characters 50 to 60 serve as the payload of every recorded purchase.
 */
package jp.co.cymevan.henri_eng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Purchases against the billing stand-in: the mode and recovery dialogs, buying, restoring.
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
	private static final String KEY = new KeyBuilder().buildKey();

	private GameHost host;
	private StageScene game;

	private void start()
	{
		host = new GameHost(false);
		game = host.game;
		host.confirm();
	}

	private void answerAndBackToTheMenu(String says)
	{
		assertTrue(host.waitFor(() -> host.screen().contains(says), 5000));
		host.confirm();
		// activeObject 0 is the title menu that pick(0, ...) waits on, so the next pick can follow
		// at once.
		assertTrue(host.waitFor(() -> game.interpreter.activeObject == 0, 5000));
	}

	@Test
	public void setupLoadsThreeProductsAndBuyingLeavesTheModeLocked()
	{
		start();
		try
		{
			assertTrue(host.waitFor(() -> game.billingReady, 5000));
			assertEquals("henri_1_eng", game.billing.productDetails[0][0]);
			assertEquals("henri_3_eng", game.billing.productDetails[1][0]);
			assertEquals("henri_2_eng", game.billing.productDetails[2][0]);
			host.pick(0, StageScene.MODE_CRAZY);
			assertTrue(host.waitFor(() -> host.screen().contains("button: buy"), 5000));
			host.frames(5);
			host.tap(480, 590);		// the button
			answerAndBackToTheMenu("Nothing has changed.");
			assertFalse(game.crazyUnlocked);
			assertEquals(1, game.billing.lastResponse);		// the stand-in's user cancelled
		}
		finally
		{
			host.stop();
		}
	}

	@Test
	public void restoredPurchaseUnlocksTheMode()
	{
		start();
		try
		{
			// The purchase is recorded in the store before the game asks for it; picking item 7 of
			// the title menu reads it back.
			host.store.recordPurchase(host.activity.getPackageName(), "henri_2_eng", KEY.substring(50, 60));
			host.pick(0, 7);
			assertTrue(host.waitFor(() -> host.screen().contains("button: Yes"), 5000));
			host.confirm();
			answerAndBackToTheMenu("You can play CrazyMode!");
			assertTrue(game.crazyUnlocked);
			host.pick(0, StageScene.MODE_CRAZY);
			assertTrue(host.waitFor(() -> game.playing, 5000));
			assertEquals(1, game.stageIndex);
			assertEquals(99, game.lives);
		}
		finally
		{
			host.stop();
		}
	}

	@Test
	public void recoveryIsConsumedAndFillsTheLives()
	{
		start();
		try
		{
			game.savedLives = 0;
			// After confirming the recovery dialog, the lives refill to maxLife and this purchase
			// is gone from the store, consumed.
			host.store.recordPurchase(host.activity.getPackageName(), "henri_3_eng", KEY.substring(50, 60));
			host.pick(0, StageScene.MODE_CHALLENGE);
			assertTrue(host.waitFor(() -> host.screen().contains("button: recovery"), 5000));
			host.confirm();
			answerAndBackToTheMenu("Lives are complete recovery.");
			assertEquals(game.maxLife, game.savedLives);
			assertTrue(host.store.purchases().isEmpty());
		}
		finally
		{
			host.stop();
		}
	}

	@Test
	public void secondFreePracticePlayIsRefused()
	{
		start();
		try
		{
			host.pick(0, StageScene.MODE_PRACTICE);
			assertTrue(host.waitFor(() -> host.screen().contains("button: play gratis"), 5000));
			host.confirm();
			assertTrue(host.waitFor(() -> game.playing && game.onGround, 5000));
			assertTrue(game.freePlayUsed);
			// The frame count and hero position are changed while playerActive is off for two
			// frames; after that, the next message is the game over one.
			game.setFrameCount(1);
			game.playerActive = false;
			host.frames(2);
			game.heroX = 370;
			game.playerActive = true;
			host.confirm();		// game over
			host.confirm();		// the title
			host.pick(0, StageScene.MODE_PRACTICE);
			// With freePlayUsed set, practice mode now offers only a purchase.
			assertTrue(host.waitFor(() -> host.screen().contains("You can buy this mode.") && host.screen().contains("button: buy"), 5000));
		}
		finally
		{
			host.stop();
		}
	}

	@Test
	public void setupGivesUpAfterThirtySecondsWithoutTheService() throws Exception
	{
		// Makes bindService fail for the billing intent, so setup cannot connect.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppBilling billing = new AppBilling(activity, activity, KEY);
		assertFalse(billing.runSetupStep());
		assertFalse(billing.runSetupStep());
		assertEquals(1, billing.setupState);
		Field start = AppBilling.class.getDeclaredField("startTime");
		start.setAccessible(true);
		// startTime is a double field; moving it 31 s back passes the 30 s limit on the next step.
		start.setDouble(billing, System.currentTimeMillis() - 31000);
		assertFalse(billing.runSetupStep());
		assertEquals(10, billing.setupState);
		assertTrue(billing.runSetupStep());
		assertEquals(9, billing.lastResponse);
		assertEquals(1, billing.status);
	}

	@Test
	public void purchaseResultIsCheckedForItsCodeAndPayload()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppBilling billing = new AppBilling(activity, activity, KEY);
		billing.productDetails[0][0] = "henri_2_eng";
		// The fields are set by hand to mimic a finished setup, with henri_2_eng in row 0 and
		// failedIndex cleared.
		billing.ownedCount = 1;
		billing.failedIndex = -1;
		billing.onActivityResult(50, Activity.RESULT_OK, result(1, "henri_2_eng", KEY.substring(50, 60)));
		// A non-zero response code is stored as lastResponse and leaves failedIndex alone.
		assertEquals(1, billing.lastResponse);
		assertEquals(-1, billing.failedIndex);
		billing.onActivityResult(50, Activity.RESULT_OK, result(0, "henri_2_eng", "not-the-key"));
		// With code 0, a payload that does not match the KEY slice is also ignored.
		assertEquals(-1, billing.failedIndex);
		billing.onActivityResult(50, Activity.RESULT_OK, result(0, "henri_2_eng", KEY.substring(50, 60)));
		// Only code 0 with the matching payload changes failedIndex, here to 0.
		assertEquals(0, billing.failedIndex);
		assertEquals(0, billing.lastResponse);
		billing.onActivityResult(50, Activity.RESULT_CANCELED, null);
		assertEquals(1005, billing.lastResponse);
	}

	private static Intent result(int code, String sku, String payload)
	{
		// Builds the extras onActivityResult reads: RESPONSE_CODE, and INAPP_PURCHASE_DATA as JSON
		// with productId, developerPayload and a fixed purchaseToken.
		return new Intent().putExtra("RESPONSE_CODE", code)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"t\"}");
	}
}
