package com.abc.abc;

import android.app.Activity;

/**
 * Replacement for the launcher's push helper library, which no registry serves. The launcher only
 * constructs it, so it holds nothing else.
 */
public class WindowView {
	public WindowView(Activity aActivity) {
	}
}
