package jp.co.cymevan.henri_eng;

import android.app.Activity;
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

import jp.co.cymevan.library.HpLib_Activity;

public class GActivity extends HpLib_Activity implements com.google.example.games.basegameutils.c
{
	public boolean awaitingBilling=false;
    public boolean billingEnabled=true;
	public boolean backPressed = false;
	public com.google.example.games.basegameutils.a gamesHelper;
	public StageScene gameView2;
	FrameLayout container = null;
	WebView webView = null;
	Button closeButton = null;
	public Handler handler = new Handler();
	public Runnable loadTask;
	public Runnable pendingTask;
	boolean webViewVisible = false;
	public boolean loaded = false;
	public int viewCode;
	public boolean ready = false;
	public String appTitle = "";
	public String extraInfo = "";
	public String homeUrl = "http://www.game-maker.example/info/tokushou_henri.html";
	public boolean resumed=false;
	public boolean stopped=false;
	public Handler uiHandler = new Handler();

	@Override
	public final void b() 
	{
		if (gameView2!=null)
		{
			gameView2.signInPending=false;
			gameView2.signInDone=true;
		}
	}

	@Override
	public final void d_()
	{
		if (gameView2!=null)
		{
			gameView2.signInPending=false;
		}
	}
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
	
	public final void scheduleWebLoad()
	{
	    loadTask = new LoadPageTask(this);	
	    handler.post(loadTask);
	}
	
	public final void closeWebView()
	{
		if (gameView2!=null)
		{
			gameView2.webViewActive=false;
			setContentView(gameView2);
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
		switch (requestCode)
		{
		case 50:
			gameView2.billing.onActivityResult(requestCode, resultCode, data);
			awaitingBilling=false;
			break;
		default:
			break;
		}
		if (!gameView2.buttonLocked)
		{
			if (billingEnabled)
			{
				gamesHelper.a(requestCode, resultCode);
			}			
		}
    }	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		gameView2 = new StageScene(this);
		if (!gameView2.buttonLocked)
		{
			if (billingEnabled)
			{
				gamesHelper = new com.google.example.games.basegameutils.a(this, 1);
				gamesHelper.a();
				gamesHelper.a((com.google.example.games.basegameutils.c) this);			
			}			
		}

		setContentView(gameView2);
		container = new FrameLayout(getApplicationContext());
    	webView = new WebView(getApplicationContext());
	    container.addView(webView);
        closeButton = new Button (getApplicationContext());
        closeButton.setText(" 閉じる ");
        closeButton.setTag("TAG_END");
        closeButton.setGravity(Gravity.RIGHT);
        closeButton.setOnClickListener(new CloseButtonListener(this));
        closeButton.setBackgroundColor(Color.argb(128, 10, 10, 10));
		FrameLayout.LayoutParams lnParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		closeButton.setLayoutParams(lnParams);
	    container.addView(closeButton);

    }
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
	@Override
    public void onDestroy()
    {
		StageScene.emptyHookH();
        if (gameView2!=null)
        {
        	if (gameView2.billing!=null) 
        	{
				gameView2.billing.dispose();
			}
        	gameView2.release();
            cleanupView(gameView2);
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
    	gameView2=null;
        System.gc();
        super.onDestroy();
    }
	@Override
	public void onResume() 
	{
		StageScene.emptyHookH();
		super.onResume();
		if (gameView2!=null)
		{
			gameView2.paused = false;
		}
	}
	@Override
	public void onPause() 
	{
		StageScene.emptyHookH();
		super.onPause();
		if (gameView2!=null)
		{
			gameView2.paused = true;
		}
	}
	@Override
	public void onStop() 
	{
		StageScene.emptyHookH();
        super.onStop();
		if (!gameView2.buttonLocked)
		{
			if (billingEnabled)
			{
				gamesHelper.d();
			}			
		}

	}
	@Override
	public void onStart() 
	{
		StageScene.emptyHookH();
		super.onStart();
		if (!gameView2.buttonLocked)
		{
			if (billingEnabled)
			{
				gamesHelper.a((Activity) this);
			}			
		}
	}
}
