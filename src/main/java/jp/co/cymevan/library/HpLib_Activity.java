/*
 * An Android activity base that forwards a fixed set of hardware keys (menu, delete, D-pad, D-pad
 * center, enter and back) to the key handler given through setHandlers, and leaves every other key
 * to the platform's default handling. Until setHandlers supplies a non-null handler, all key
 * events go straight to Activity's own handling. The hardware volume buttons are bound to the
 * music stream when the activity is created. The lifecycle overrides only call through to the
 * superclass.
 */
package jp.co.cymevan.library;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * GameViewをセットして、キーイベントを処理するためのクラスです。
 *
 */
public class HpLib_Activity extends Activity{

	private GameView gameView;
	private TouchTextureManager keyHandler;
	
	/**
	 * Subclasses call this once their view and handler exist; before that, the key methods below
	 * fall back to the default behaviour.
	 */
	protected final void setHandlers( GameView gameView, TouchTextureManager keyHandler )
	{
		this.keyHandler = keyHandler;
		this.gameView = gameView;
	}
	
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The volume buttons then adjust the same music stream that SoundManager's SoundPool plays
		// effects on.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
	}

	@Override
    public void onDestroy() 
	{		
		super.onDestroy();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {    	
    	boolean bRet = true;
    	
    	if( keyHandler == null )
    	{
    		return super.onKeyDown(keyCode, event);
    	}

    	switch( keyCode )
		{
		  case KeyEvent.KEYCODE_MENU:
		  case KeyEvent.KEYCODE_DEL:
		  case KeyEvent.KEYCODE_DPAD_UP:
		  case KeyEvent.KEYCODE_DPAD_DOWN:
		  case KeyEvent.KEYCODE_DPAD_LEFT:
		  case KeyEvent.KEYCODE_DPAD_RIGHT:
		  case KeyEvent.KEYCODE_DPAD_CENTER:
		  case KeyEvent.KEYCODE_ENTER:
		  case KeyEvent.KEYCODE_BACK:
			  // Returning true marks the key as consumed, so the default BACK handling that closes
			  // the activity does not run for BACK.
			  this.keyHandler.setKeyDown(keyCode);
			  break;
		  default:
			  bRet = super.onKeyDown(keyCode, event);
		}
		
    	return bRet;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {    	
    	boolean bRet = true;
    	
    	if( this.keyHandler == null )
    	{
    		return super.onKeyUp(keyCode, event);
    	}

    	switch( keyCode )
		{
		  case KeyEvent.KEYCODE_MENU:
		  case KeyEvent.KEYCODE_DEL:
		  case KeyEvent.KEYCODE_DPAD_UP:
		  case KeyEvent.KEYCODE_DPAD_DOWN:
		  case KeyEvent.KEYCODE_DPAD_LEFT:
		  case KeyEvent.KEYCODE_DPAD_RIGHT:
		  case KeyEvent.KEYCODE_DPAD_CENTER:
		  case KeyEvent.KEYCODE_ENTER:
		  case KeyEvent.KEYCODE_BACK:
			  // Press and release go to the handler as separate calls, so it sees every listed key
			  // both go down and come up.
			  this.keyHandler.setKeyUp(keyCode);
			  break;
		  default:
			  bRet = super.onKeyUp(keyCode, event);
		}
		
    	return bRet;
    }
    
	@Override
	public void onPause() 
	{		
		super.onPause();
	}

	@Override
	public void onRestart() 
	{		
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}		
}
