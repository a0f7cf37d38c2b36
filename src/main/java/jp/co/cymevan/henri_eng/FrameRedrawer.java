/*
 * Runnable that calls onPostUpdate on the activity's stage scene, then clears the owner's
 * redrawPending flag.
 */
package jp.co.cymevan.henri_eng;

final class FrameRedrawer implements Runnable {
	
	final StageScene owner;

	FrameRedrawer(StageScene panel)
	{
		owner = panel;
	}

	@Override
	public final void run()
	{
		owner.activity.stageScene.onPostUpdate();
		owner.redrawPending = false;
	}
}
