// Stand-in for Google Play games services' sign-in helper (GameHelper) and the leaderboard and
// achievements behind it. It signs in when the activity starts, signs out when it stops, and
// keeps what is sent to it where a test or the start command can read it.
package com.google.example.games.basegameutils;

import android.app.Activity;

import java.util.ArrayList;

public final class GameHelper {
	public final ArrayList<String> leaderboard = new ArrayList<String>();
	public final ArrayList<Integer> achievements = new ArrayList<Integer>();
	public boolean signedIn = false;
	public int lastRequest = 0;
	private final int clients;
	private boolean setUp = false;
	private GameHelperListener listener;

	public GameHelper(Activity activity, int clients) {
		this.clients = clients;
	}

	// enables the helper's log: the stand-in only marks it ready for set-up
	public void enableDebugLog() {
		setUp = true;
	}

	public void setup(GameHelperListener listener) {
		this.listener = listener;
	}

	// sign in
	public void onStart(Activity activity) {
		// Signs in synchronously, only after enableDebugLog; the real helper connects
		// asynchronously, log or not.
		if (setUp && clients != 0 && listener != null) {
			signedIn = true;
			listener.onSignInSucceeded();
		} else if (listener != null) {
			listener.onSignInFailed();
		}
	}

	// sign out
	public void onStop() {
		signedIn = false;
	}

	public void onActivityResult(int requestCode, int resultCode) {
		lastRequest = requestCode;
	}

	public boolean submitScore(int board, long score) {
		if (!signedIn) {
			return false;
		}
		leaderboard.add(board + ":" + score);
		return true;
	}

	public boolean unlockAchievement(int achievement) {
		if (!signedIn) {
			return false;
		}
		achievements.add(achievement);
		return true;
	}
}
