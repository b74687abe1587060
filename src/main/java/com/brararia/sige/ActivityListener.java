package com.brararia.sige;

/**
 * Receives CommonActivity's lifecycle events. Returning true from onBackPressed consumes the back
 * press.
 */
public interface ActivityListener {
	void onStart();
	void onStop();
	void onResume();
	void onPause();
	void onDestroy();
	boolean onBackPressed();
}
