package com.brararia.sige;

import android.content.Intent;

/**
 * Receives CommonActivity's activity results. Returning true stops the result from reaching later
 * handlers.
 */
public interface ActivityResultHandler {
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
