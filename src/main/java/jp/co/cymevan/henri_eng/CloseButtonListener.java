/*
 * Closes GActivity's web overlay when the clicked view is tagged TAG_END and the overlay is
 * showing; other clicks do nothing.
 */
package jp.co.cymevan.henri_eng;

import android.view.View;

final class CloseButtonListener implements View.OnClickListener 
{
	final GActivity activity;

	CloseButtonListener(GActivity activity) 
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) 
	{
		if (this.activity.webViewVisible)
		{
			if (((String)v.getTag()).equals("TAG_END"))
			{
				this.activity.closeWebView();
			}
		}
	}
}
