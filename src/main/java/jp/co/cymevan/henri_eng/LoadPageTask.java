/*
 * Posted by GActivity.scheduleWebLoad: loads the home page into the web view, shows the overlay
 * and flags the scene.
 */
package jp.co.cymevan.henri_eng;

final class LoadPageTask implements Runnable 
{
	final GActivity activity;

	LoadPageTask(GActivity activity) 
	{
		this.activity = activity;
	}

	@Override
	public final void run() 
	{
		activity.webView.loadUrl(activity.homeUrl);
		activity.webViewVisible=true;
		activity.setContentView(activity.container);
		activity.stageScene.webViewActive=true;
		activity.stageScene.webViewOpened=true;
	}
}
