/*
 * Shows a URL in a full-screen popup WebView with a small close button while the activity's own
 * content is swapped out for an empty layout. openFrame and closeFrame post their work to the UI
 * thread, and the popup field doubles as the open/closed state read by isShown. Opening replaces
 * any open frame first, and closing restores the saved content view.
 */
package com.brararia.sige;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

class WebFrameHelper {

	/**
	 * One client is shared by every WebView this helper creates, so each one cancels loads on
	 * certificate errors.
	 */
	private SimpleWebViewClient m_client = new SimpleWebViewClient();
	private PopupWindow m_popup = null;
	private Activity m_activity = null;
	/**
	 * Holds the first child of the activity's content root while a frame is open, so close() can
	 * put it back.
	 */
	private View m_content = null;
	
	WebFrameHelper(Activity aActivity) {
		m_activity = aActivity;
	}
	
	/**
	 * Requires an open popup; clearing the field is what makes isShown() false. The activity's own
	 * content comes back.
	 */
	private void close() {
		m_popup.dismiss();
		m_popup = null;
		m_activity.setContentView(m_content);
	}

	private void open(String aUrl) {
		// The popup has no background and clipping disabled, and it is sized to the full display
		// in pixels.
		PopupWindow popup = new PopupWindow(m_activity);
		popup.setBackgroundDrawable(null);
		popup.setClippingEnabled(false);		
		
		// Layout parameters
		Resources res = m_activity.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		popup.setWidth(metrics.widthPixels);
		popup.setHeight(metrics.heightPixels);
		RelativeLayout layout = new RelativeLayout(m_activity);
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.setMargins(0, 0, 0, 0);

		// Create main view
		popup.setContentView(layout);
		LinearLayout disableLayout = new LinearLayout(m_activity);
		// Replaces the activity's own content with an empty layout while the frame is open.
		m_content = ((ViewGroup) m_activity.findViewById(android.R.id.content)).getChildAt(0);
		// The empty layout stands in while the popup is shown.
		m_activity.setContentView(disableLayout, params);

		// Create webview
		WebView webView = new WebView(m_activity);
		webView.setWebViewClient(m_client);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(aUrl);
		webView.setVisibility(View.VISIBLE);
		layout.addView(webView, params);

		// Create close button
		ImageButton closeButton = new ImageButton(m_activity);

		// The size is in raw pixels, not density-independent units.
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(32, 32);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
		closeButton.setLayoutParams(closeParams);

		closeButton.setImageResource(R.drawable.wf_close_btn);

		closeButton.setOnClickListener(mCloseClickListener);
		closeButton.setBackgroundColor(Color.GREEN);
		
		layout.addView(closeButton);

		// Show the frame
		popup.update();
		// The field is set before showing, so isShown() turns true as soon as this runnable runs.
		m_popup = popup;
		m_popup.showAtLocation(layout, Gravity.NO_GRAVITY, 0, 0);
	}
	
	public void closeFrame() {
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				// The null check makes a second closeFrame call a no-op.
				if (m_popup != null)
					close();
			}
		});
	}

	public boolean isShown() {
		return m_popup != null;
	}
	
	public void openFrame(final String aUrl) {
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				// An open frame is closed first, so at most one popup exists and m_content still
				// refers to the activity's original view.
				if (m_popup != null)
					close();    			

				open(aUrl);
			}
		});
	}

	/**
	 * Clicks arrive on the UI thread, so this calls close() directly without posting.
	 */
	private View.OnClickListener mCloseClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			close();
		}
	};
}
