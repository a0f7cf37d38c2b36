// Stand-in for the sign-in listener of Google Play games services' helper:
// onSignInSucceeded() is called once signed in, onSignInFailed() when sign-in failed.
package com.google.example.games.basegameutils;

public interface GameHelperListener {
	void onSignInSucceeded();
	void onSignInFailed();
}
