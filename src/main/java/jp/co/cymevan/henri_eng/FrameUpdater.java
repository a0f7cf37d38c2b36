/*
 * Runnable that calls onRender on the stage scene reached through the owner's activity.
 */
package jp.co.cymevan.henri_eng;

final class FrameUpdater implements Runnable {

	final StageScene owner;
	
	FrameUpdater(StageScene panel)
	{
		owner = panel;
	}
	
	@Override
	public final void run()
	{
		owner.activity.stageScene.onRender();
	}
}
