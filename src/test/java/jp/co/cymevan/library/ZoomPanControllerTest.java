/*
 * Exercises ZoomPanController through its public calls: one-finger pans, two-finger pinches and
 * onSizeChanged, which these tests call repeatedly to step the motion that continues after a pan.
 * The controller's private matrix is read by reflection to get the horizontal translation. touch
 * builds each MotionEvent from x,y pairs with pointer ids 0 upward.
 */
package jp.co.cymevan.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// ZoomPanController is not reached by the game (GameView.zoomPanEnabled is off): its public calls.
@RunWith(RobolectricTestRunner.class)
public class ZoomPanControllerTest
{
	/**
	 * JUnit makes a new test instance per test, so each test gets its own controller and canvas.
	 */
	private final ZoomPanController zoom = new ZoomPanController();
	private final GlCanvas canvas = new GlCanvas();

	@Before
	public void start()
	{
		// Reset, enabled and sized to 960 by 640 before each test.
		zoom.reset();
		zoom.enabled = true;
		zoom.onSizeChanged(960, 640);
	}

	private float translateX() throws Exception
	{
		// The matrix is private; reflection reads it and MTRANS_X is its horizontal translation.
		Field field = ZoomPanController.class.getDeclaredField("matrix");
		field.setAccessible(true);
		float[] values = new float[9];
		((Matrix) field.get(zoom)).getValues(values);
		return values[Matrix.MTRANS_X];
	}

	private void touch(int action, float... xy)
	{
		// xy holds x,y pairs, so a trailing odd value is ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		zoom.onTouchEvent(event, canvas);
		// The obtained event goes back to the pool once the controller has handled it.
		event.recycle();
	}

	@Test
	public void panKeepsMovingAfterTheFingerLeavesThenStops() throws Exception
	{
		float start = translateX();
		// A drag of 80 pixels left moves the translation left on release.
		touch(MotionEvent.ACTION_DOWN, 600, 300);
		touch(MotionEvent.ACTION_MOVE, 560, 300);
		touch(MotionEvent.ACTION_MOVE, 520, 300);
		touch(MotionEvent.ACTION_UP, 520, 300);
		zoom.onSizeChanged(960, 640);
		float released = translateX();
		assertTrue(released < start);
		zoom.onSizeChanged(960, 640);
		// Each further step keeps moving it left after the finger is gone.
		float coasting = translateX();
		assertTrue(coasting < released);	// inertia
		for (int i = 0; i < 60; i++)
		{
			zoom.onSizeChanged(960, 640);
		}
		float stopped = translateX();
		zoom.onSizeChanged(960, 640);
		// After 60 steps the motion has ended; hitLeft shows it stopped at the left bound.
		assertEquals(stopped, translateX(), 0.0f);
		assertTrue(zoom.hitLeft);
	}

	@Test
	public void pinchZoomsWithinItsBounds()
	{
		touch(MotionEvent.ACTION_DOWN, 400, 300);
		touch(MotionEvent.ACTION_POINTER_DOWN, 400, 300, 500, 300);
		touch(MotionEvent.ACTION_MOVE, 375, 300, 525, 300);	// 100 apart, then 150
		assertEquals(1.5f, zoom.scale, 0.01f);
		touch(MotionEvent.ACTION_MOVE, 225, 300, 675, 300);	// 150 to 450 apart would be 4.5: over the bound
		assertEquals(1.5f, zoom.scale, 0.01f);
		touch(MotionEvent.ACTION_MOVE, 350, 300, 450, 300);	// 450 to 100 apart would be 0.33: under the bound
		assertEquals(1.5f, zoom.scale, 0.01f);
		touch(MotionEvent.ACTION_MOVE, 362, 300, 437, 300);	// 100 to 75 apart: three quarters
		assertEquals(1.125f, zoom.scale, 0.01f);
	}
}
