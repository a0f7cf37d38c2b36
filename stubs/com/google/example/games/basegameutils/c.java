// Stand-in for the sign-in listener of Google Play games services' helper:
// b() is called once signed in, d_() when sign-in failed.
package com.google.example.games.basegameutils;

public interface c {
	void b();
	void d_();
}
