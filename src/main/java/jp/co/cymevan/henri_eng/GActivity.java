/*
 * Hosts the game: StageScene is the main content view, and a FrameLayout holding a WebView and a
 * close button is swapped in as an info-page overlay. The overlay opens through scheduleWebLoad,
 * which posts LoadPageTask on handler, and closes through closeWebView from the close button or
 * back key; webViewVisible and the scene's webView flags track which view shows. GameHelper
 * sign-in runs only when the scene's buttonLocked is false and gamesEnabled is true, with outcomes
 * written into scene flags. Request-code-50 results go to the scene's AppBilling, and onDestroy
 * disposes billing and strips every view.
 */
package jp.co.cymevan.henri_eng;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.example.games.basegameutils.GameHelper;
import com.google.example.games.basegameutils.GameHelperListener;

import jp.co.cymevan.library.HpLib_Activity;

public class GActivity extends HpLib_Activity implements GameHelperListener
{
	/**
	 * Cleared when the purchase screen's result arrives in onActivityResult.
	 */
	public boolean awaitingBilling=false;
    public boolean gamesEnabled=true;
	/**
	 * Set when back or delete is pressed while the overlay is hidden.
	 */
	public boolean backPressed = false;
	public GameHelper gamesHelper;
	public StageScene stageScene;
	FrameLayout container = null;
	WebView webView = null;
	Button closeButton = null;
	/**
	 * Runs LoadPageTask; closeWebView and onDestroy remove a pending one before it can run.
	 */
	public Handler handler = new Handler();
	public Runnable loadTask;
	public Runnable pendingTask;
	/**
	 * True while the overlay is the content view; CloseButtonListener and onKeyDown branch on it.
	 */
	boolean webViewVisible = false;
	public boolean loaded = false;
	public int viewCode;
	public boolean ready = false;
	public String appTitle = "";
	public String extraInfo = "";
	/**
	 * Page that LoadPageTask loads into the overlay.
	 */
	public String homeUrl = "http://www.game-maker.example/info/tokushou_henri.html";
	public boolean resumed=false;
	public boolean stopped=false;
	public Handler uiHandler = new Handler();

	@Override
	public final void onSignInSucceeded()
	{
		if (stageScene!=null)
		{
			// Marks sign-in finished and successful; a failure clears only the pending flag.
			stageScene.signInPending=false;
			stageScene.signInDone=true;
		}
	}

	@Override
	public final void onSignInFailed()
	{
		if (stageScene!=null)
		{
			stageScene.signInPending=false;
		}
	}
	/**
	 * Drops drawables from this view and, recursively, from every child, so images and backgrounds
	 * are released along with the hierarchy.
	 */
	public static final void cleanupView(View view)
	{
		if (view instanceof ImageButton) 
		{
		    ((ImageButton)view).setImageDrawable(null);
		}
		else
		{
			if (view instanceof ImageView) 
			{
			    ((ImageView)view).setImageDrawable(null);
			}
			else
			{
				if (view instanceof SeekBar) 
				{
					((SeekBar)view).setProgressDrawable(null);
					((SeekBar)view).setThumb(null);
				}
			}
		}
	    view.setBackgroundDrawable(null);
	    if (view instanceof ViewGroup) 
	    {
	    	ViewGroup vg = (ViewGroup)view;
	    	int nChildCount = vg.getChildCount();
	        for (int i=0; i<nChildCount; i++) 
	        {
	            cleanupView(vg.getChildAt(i));
	        }
	    }
	}
	/**
	 * Stops loading and drops cache, history and both clients; the WebView itself remains, so
	 * onDestroy calls destroy afterwards.
	 */
	private void clearWebView()
	{
	    if (webView!=null)
	    {
	    	webView.stopLoading();
	    	webView.clearCache(true);
	    	webView.clearHistory();
	    	webView.setWebChromeClient(null);
	    	webView.setWebViewClient(null);
	    }
	}
	
	/**
	 * The page is loaded and the overlay shown later on handler's thread, not inside this call.
	 */
	public final void scheduleWebLoad()
	{
	    loadTask = new LoadPageTask(this);	
	    handler.post(loadTask);
	}
	
	/**
	 * Restores StageScene as content and clears the flags when a scene exists, then blanks and
	 * clears the web view. Removing loadTask stops a posted but not yet run load from reopening
	 * the overlay.
	 */
	public final void closeWebView()
	{
		if (stageScene!=null)
		{
			stageScene.webViewActive=false;
			setContentView(stageScene);
			webViewVisible=false;
			loaded=false;
		}
		webView.loadUrl("about:blank");
	    clearWebView();
		handler.removeCallbacks(loadTask);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) 
	{
		// Request code 50 is the code AppBilling uses to launch the purchase screen.
		switch (requestCode)
		{
		case 50:
			stageScene.billing.onActivityResult(requestCode, resultCode, data);
			awaitingBilling=false;
			break;
		default:
			break;
		}
		// Every result, billing ones included, also reaches GameHelper under the same guard that
		// created it in onCreate.
		if (!stageScene.buttonLocked)
		{
			if (gamesEnabled)
			{
				gamesHelper.onActivityResult(requestCode, resultCode);
			}			
		}
    }	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// Must come before any setContentView, which happens just below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		stageScene = new StageScene(this);
		if (!stageScene.buttonLocked)
		{
			if (gamesEnabled)
			{
				gamesHelper = new GameHelper(this, 1);
				gamesHelper.enableDebugLog();
				gamesHelper.setup(this);			
			}			
		}

		setContentView(stageScene);
		// Overlay is built once here but becomes the content view only when LoadPageTask runs.
		container = new FrameLayout(getApplicationContext());
    	webView = new WebView(getApplicationContext());
	    container.addView(webView);
        closeButton = new Button (getApplicationContext());
        closeButton.setText(" 閉じる ");
        // CloseButtonListener acts only on views carrying this tag.
        closeButton.setTag("TAG_END");
        closeButton.setGravity(Gravity.RIGHT);
        closeButton.setOnClickListener(new CloseButtonListener(this));
        // Dark background at half opacity (alpha 128 of 255).
        closeButton.setBackgroundColor(Color.argb(128, 10, 10, 10));
		FrameLayout.LayoutParams lnParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		closeButton.setLayoutParams(lnParams);
	    container.addView(closeButton);

    }
    /**
     * Returns true when the key was handled here; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {
		boolean result=true;
		if (!webViewVisible)
		{
			switch (keyCode) 
	        {
		        case KeyEvent.KEYCODE_DEL:
		        case KeyEvent.KEYCODE_BACK:
		        	// No break: after setting the flag, back and delete fall through so the
		        	// superclass still handles them.
		        	backPressed=true;
		        default:
		        	result=super.onKeyDown(keyCode,event);
		        	break;
	        }
		}
		else
		{
			if (webView!=null)
			{
				switch (keyCode) 
		        {
		        	// In the overlay, back or gamepad B closes it and consumes the key; D-pad up
		        	// and down scroll the page.
		        	case KeyEvent.KEYCODE_BUTTON_B:
			        case KeyEvent.KEYCODE_BACK:
			        	closeWebView();
			        	break;
			        case KeyEvent.KEYCODE_DPAD_UP:
			        	webView.pageUp(false);
			        	break;
			        case KeyEvent.KEYCODE_DPAD_DOWN:
			        	webView.pageDown(false);
			        	break;
			        default:
			        	result=super.onKeyDown(keyCode,event);
			        	break;
		        }
			}
			else
			{
				result=super.onKeyDown(keyCode,event);
			}
		}
    	return result;
    }  
	/**
	 * Tear-down order: billing is unbound before the scene is released, views lose their
	 * drawables, the web view is cleared then destroyed, and the pending load is removed before
	 * handler is dropped.
	 */
	@Override
    public void onDestroy()
    {
		StageScene.emptyHookH();
        if (stageScene!=null)
        {
        	if (stageScene.billing!=null) 
        	{
				stageScene.billing.dispose();
			}
        	stageScene.release();
            cleanupView(stageScene);
        }
		if (container!=null)
		{
			container.removeAllViews();
			cleanupView(container);
            container=null;
		}
        if (webView!=null)
        {
        	clearWebView();
        	webView.destroy();
            webView=null;
        }
        if (handler!=null)
        {
        	handler.removeCallbacks(loadTask);
        	handler=null;
        }
    	gamesHelper=null;
    	stageScene=null;
        System.gc();
        super.onDestroy();
    }
	@Override
	public void onResume() 
	{
		// StageScene.emptyHookH runs first in each lifecycle callback here.
		StageScene.emptyHookH();
		super.onResume();
		if (stageScene!=null)
		{
			// The scene's paused flag mirrors whether the activity is resumed.
			stageScene.paused = false;
		}
	}
	@Override
	public void onPause() 
	{
		StageScene.emptyHookH();
		super.onPause();
		if (stageScene!=null)
		{
			stageScene.paused = true;
		}
	}
	@Override
	public void onStop() 
	{
		StageScene.emptyHookH();
        super.onStop();
		// GameHelper gets start and stop calls only under the guard used when creating it.
		if (!stageScene.buttonLocked)
		{
			if (gamesEnabled)
			{
				gamesHelper.onStop();
			}			
		}

	}
	@Override
	public void onStart() 
	{
		StageScene.emptyHookH();
		super.onStart();
		if (!stageScene.buttonLocked)
		{
			if (gamesEnabled)
			{
				gamesHelper.onStart(this);
			}			
		}
	}
}
