/*
 * Extends NativeActivity to relay lifecycle events to native code and to Java listeners registered
 * at run time, and keeps the window full-screen with the screen on. Each lifecycle callback calls
 * the platform super method, then the matching native method, then every ActivityListener in
 * registration order under m_locker. Back presses and activity results go to listeners and
 * handlers that can consume them. Before anything else, onCreate copies bundled files from an
 * asset archive into the app's data directory. The class also offers helpers for the time in
 * seconds, opening a URL and reading the version name.
 */
package com.brararia.sige;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CommonActivity extends NativeActivity {
	private static final String TAG = "CommonActivity";
	/**
	 * Both lists, and every walk over them, are guarded by m_locker; the add methods refuse
	 * duplicates.
	 */
	private ArrayList<ActivityListener> m_listeners = new ArrayList<ActivityListener>();
	private ArrayList<ActivityResultHandler> m_resultHandlers = new ArrayList<ActivityResultHandler>();
	/**
	 * Kept from onCreate because the native create callback is delivered later, in the first
	 * onStart.
	 */
	private Bundle m_savedInstanceState;
	private final Object m_locker = new Object();

	/**
	 * Returns false and leaves the list unchanged when the handler is already registered; the
	 * other three methods likewise return whether the list changed.
	 */
	public boolean addReultHandler(ActivityResultHandler aResultHandler) {
		synchronized (m_locker) {
			if (!m_resultHandlers.contains(aResultHandler)) {
				m_resultHandlers.add(aResultHandler);
				return true;
			}
		}
		return false;
	}

	public boolean removeReultHandler(ActivityResultHandler aResultHandler) {
		synchronized (m_locker) {
			if (m_resultHandlers.contains(aResultHandler)) {
				m_resultHandlers.remove(aResultHandler);
				return true;
			}
		}
		return false;
	}

	public boolean addActivityListener(ActivityListener aListener) {
		synchronized (m_locker) {
			if (!m_listeners.contains(aListener)) {
				m_listeners.add(aListener);
				return true;
			}
		}
		return false;
	}

	public boolean removeActivityListener(ActivityListener aListener) {
		synchronized (m_locker) {
			if (m_listeners.contains(aListener)) {
				m_listeners.remove(aListener);
				return true;
			}
		}
		return false;
	}
	
	public int getTrustedTimeInSeconds() {
		NtpTrustedTime authTime = NtpTrustedTime.getInstance(this.getApplication(), this);
		
		// Converts milliseconds to whole seconds. Any value above Integer.MAX_VALUE, for example
		// 2147483648, returns 0 instead of a wrapped negative int.
		long time = authTime.currentTimeMillis() / 1000;
		
		if (time > Integer.MAX_VALUE) {
			time = 0; // does not fit into int
		}
		
		return (int) time;
	}
	
	public void openUrl( String url ) {
	    // Any failure, such as no app able to open the URI, is logged and not passed to the
	    // caller.
	    try {
	        Intent defaultBrowser = new Intent(Intent.ACTION_VIEW);
	        defaultBrowser.setData(Uri.parse(url));
	        startActivity(defaultBrowser);
	    } catch (Exception ex) {
	    	Log.e(TAG,"openUrl FAILED: "+url);
	    }
	}
	
	public String getVersion() {
		// Returned when the package lookup fails.
		String version = "Unknown";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch( PackageManager.NameNotFoundException e ) {
			// Use default value
		}
		return version;
	}

	/**
	 * Extracts each entry of the asset zip into /data/data/<package>/, building each path from the
	 * entry name. Files and directories that already exist are left untouched, so only missing
	 * entries are written. Any exception stops the remaining extraction and is printed, and
	 * onCreate carries on.
	 */
	private void SmartDataRestoreForYou() {
		String package_name = this.getPackageName();
		AssetManager asset_manager = this.getAssets();
		
		String data_dir = "/" + "data" + "/" + "data" + "/" + package_name + "/";
		try (InputStream is = asset_manager.open("opera-fan");
				ZipInputStream zis = new ZipInputStream(is)) {
			
			while (true) {
				
				ZipEntry ze = zis.getNextEntry();
				
				if (ze == null) {
					break;
				}
				
				File file = new File(data_dir + ze.getName());

				if (file.exists()) {
					
					continue;
				}
				
				if (ze.isDirectory()) {
					
					if (!file.exists()) {
						
						file.mkdirs();
					}
					
					continue;
				}
				
				// Можно еще проверить - а не нужно ли создать родительский каталог, если несущствует
	            
				byte[] buffer = new byte[2048];
				int read;
				
				// Closing the buffered stream below also closes this file stream.
				FileOutputStream fos = new FileOutputStream(file);
		          
				try (BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length)) {

					// Copies in 2048-byte chunks until the entry reports its end with -1.
					while ((read = zis.read(buffer, 0, buffer.length)) != -1) {
						
						bos.write(buffer, 0, read);
					}
					
					bos.flush();
				}
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Распакуем архив если нужно, должно быть первым прямо сразу
		SmartDataRestoreForYou();
		
		// Runs after extraction, so the files are on disk before NativeActivity starts the native
		// code.
		super.onCreate(savedInstanceState);
		m_savedInstanceState = savedInstanceState;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setBackgroundDrawable(null);
		// From KitKat on, immersive mode is applied now and again on every system UI visibility
		// change, so bars that reappear are hidden again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
			setImmersiveSticky();
			View decorView = getWindow().getDecorView();
			decorView.setOnSystemUiVisibilityChangeListener
					(new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							setImmersiveSticky();
						}
					});
		}

	}

	private boolean createCallBackCalled = false;

	@Override
	protected void onStart() {
		super.onStart();
		// The native create callback is sent once, on the first start.
		if( !createCallBackCalled ) {
			createCallBackCalled = true;
			// Passes the bundle kept from onCreate, which is null on a fresh launch.
			nativeOnActivityCreated(this, m_savedInstanceState);
		}
		nativeOnActivityStarted(this);
		synchronized (m_locker) {
			for (ActivityListener listener : m_listeners) {
				listener.onStart();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		nativeOnActivityStopped(this);
		synchronized (m_locker) {
			for (ActivityListener listener : m_listeners) {
				listener.onStop();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		nativeOnActivityResumed(this);
		
		// The system UI setting depends on the API level: 11 to 13 hide the status bar, 14 to 18
		// also go full screen, and 19 and up use immersive sticky. Below 11 nothing changes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                        View.STATUS_BAR_HIDDEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setImmersiveSticky();
        }

		synchronized (m_locker) {
			for (ActivityListener listener : m_listeners) {
				listener.onResume();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		nativeOnActivityPaused(this);
		synchronized (m_locker) {
			for (ActivityListener listener : m_listeners) {
				listener.onPause();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		nativeOnActivityDestroyed(this);
		synchronized (m_locker) {
			for (ActivityListener listener : m_listeners) {
				listener.onDestroy();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		nativeOnActivitySaveInstanceState(this, outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		synchronized (m_locker) {
			// Handlers are asked in registration order, and the first one returning true stops the
			// walk; the super and native calls below run in every case.
			for (ActivityResultHandler handler : m_resultHandlers) {
				if (handler.handleActivityResult(requestCode, resultCode, intent)) {
					break;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
		nativeOnActivityResult(this, requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// The first listener returning true consumes the press, and the default back handling is
		// skipped.
		synchronized (m_locker) {
			for (ActivityListener listener : m_listeners) {
				if (listener.onBackPressed()) {
					return;
				}
			}
		}
		super.onBackPressed();
	}

	private static native void nativeOnActivityCreated(Activity aActivity, Bundle aSavedInstanceState);

	private static native void nativeOnActivityDestroyed(Activity aActivity);

	private static native void nativeOnActivityPaused(Activity aActivity);

	private static native void nativeOnActivityResumed(Activity aActivity);

	private static native void nativeOnActivitySaveInstanceState(Activity aActivity, Bundle aOutState);

	private static native void nativeOnActivityStarted(Activity aActivity);

	private static native void nativeOnActivityStopped(Activity aActivity);

	private static native void nativeOnActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aIntent);
	
	void setImmersiveSticky() {
        // Lays content out behind the status and navigation bars and hides both; it is reached
        // only from paths gated to KitKat and later.
        getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
