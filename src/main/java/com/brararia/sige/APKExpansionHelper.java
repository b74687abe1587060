/*
 * Makes sure the main APK expansion file is present and valid, downloading it through the
 * downloader service when needed, and hands the opened zip to native code. setup() loads the
 * service and activity classes named by native code and connects a client stub. It then either
 * opens the file at once or starts the download. The service reports progress and state through
 * the IDownloaderClient callbacks, which forward to native methods. A finished download is
 * validated again before use, and a file that fails validation is deleted. start() and stop() do
 * nothing until setup() has created the stub.
 */
package com.brararia.sige;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.IOException;

public class APKExpansionHelper implements IDownloaderClient {
	private static String TAG = "APKExpansionHelper";
	
	/**
	 * Modes passed to the native validateExpansionFile: setup's first check uses ValidationSize,
	 * and the checks after a download report use ValidationCRC.
	 */
	static int ValidationSize = 1;
	static int ValidationCRC = 10;
	/**
	 * String.hashCode is fixed for a given string, so this id is the same on every run; it is used
	 * to cancel the download notification.
	 */
	static final int NOTIFICATION_ID = "DownloadNotification".hashCode();

	private IDownloaderService m_remoteService = null;
	private IStub m_downloaderClientStub = null;
	private Class<?> m_downloadServiceClass;
	private Class<?> m_activityClass;

	private Activity m_activity = null;

	private int m_expansionVersion = 0;
	private String m_fileName = null;
	private boolean m_ready = false;
	private AlertDialog m_dialog = null;
	
	/**
	 * The stop reason sent when a completed download fails validation; it differs from every raw
	 * state this class forwards (7, 12, 14, 15 to 19).
	 */
	private static int STATE_CHECKSUMM_FAILED = 31;

	APKExpansionHelper(Activity aActivity) {
		m_activity = aActivity;
		try {
			// The app's versionCode names the main expansion file, and ready() passes the same
			// number when opening the zip.
			m_expansionVersion = m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), 0).versionCode;
			String expansionFileName = Helpers.getExpansionAPKFileName(m_activity, true, m_expansionVersion);
			m_fileName = Helpers.generateSaveFileName(m_activity, expansionFileName);			   
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private static native void downloadProgress( long total, long progress );
	private static native void downloadStarted();
	private static native void downloadStopped(int aReason);
	private static native String downloadServiceClass();
	private static native String activityCalss();
	private static native boolean validateExpansionFile(String aFileName, int aValidationMode);

	private static native void resourceReady(ZipResourceFile aZipResources);

	boolean expansionFilesDelivered( int aValidationMode  ) {

		// A success is cached, so later calls skip validation whatever mode they request.
		if( m_ready ) {
			return true;
		}

		boolean fileExists = false;
		File fileForNewFile = new File(m_fileName);
		if (fileForNewFile.exists()) {
			fileExists = true;
		}
		// An invalid file is deleted, so the next download starts from nothing and this call
		// returns false.
		if (fileExists && !validateExpansionFile(m_fileName, aValidationMode)) {
			Log.e(TAG,"Expansion file is invalid!");
			fileForNewFile.delete();
			fileExists = false;
		}
		m_ready = fileExists;
		return fileExists;
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progressInfo) {	
		downloadProgress( progressInfo.mOverallTotal, progressInfo.mOverallProgress );
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		switch( newState ) {
		case 5: // completed
			// Checked in CRC mode. On failure the notification is removed and native code receives
			// STATE_CHECKSUMM_FAILED instead of the raw state.
			if( expansionFilesDelivered(ValidationCRC) ) {
				ready();
			} else {
				NotificationManager notificationManager = (NotificationManager)m_activity.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(NOTIFICATION_ID); //Force cancel notification
				downloadStopped(STATE_CHECKSUMM_FAILED);
			}
			break;
		// These states are passed to native code unchanged as the stop reason.
		case 7:
		case 12:
		case 14:
			downloadStopped(newState);
			break;
		// These two states ask the user how to proceed instead of stopping.
		case 8:
		case 9:
			showActionDialog();
			break;
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			downloadStopped(newState);
			break;
		default:
			break;   
		}   
	}
	
	/**
	 * Item order sets the click index: 0 opens Wi-Fi settings, 1 resumes the download and 2 only
	 * dismisses. The dialog cannot be cancelled, so the user must pick one.
	 */
	private void showActionDialog(){
		final String[] menuItems = new String[] { m_activity.getResources().getString(R.string.wifi_settings), m_activity.getResources().getString(R.string.button_continue), m_activity.getResources().getString(R.string.button_close)};
		AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
		builder.setTitle(m_activity.getResources().getText(R.string.wifi_disabled)); 
		builder.setItems(menuItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if ( which == 0 ) { //Wifi settings
					m_activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				}
				else if(which == 1){ //Continue
					
					ConnectivityManager connManager = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

					// Allow the download over cellular when not on wi-fi
					if (!mWifi.isConnected()) {
						m_remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
					}

					// Uses the proxy set in onServiceConnected; continuing is requested whether or
					// not cellular download was enabled.
					m_remoteService.requestContinueDownload();
				}
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		m_dialog = builder.show();
	}

	@Override
	public void onServiceConnected(Messenger m) {
		// Wraps the service messenger and gives it this client's messenger, so callbacks reach
		// this object and the dialog can steer the download.
		m_remoteService = DownloaderServiceMarshaller.CreateProxy(m);
		m_remoteService.onClientUpdated(m_downloaderClientStub.getMessenger()); 
	}
	
	public void ready(){
		try {
			// Opens main version m_expansionVersion with patch version 0; if opening fails, native
			// code is not notified.
			ZipResourceFile resources = APKExpansionSupport.getAPKExpansionZipFile(m_activity, m_expansionVersion, 0);
			resourceReady( resources );
		} catch (IOException e) {
			Log.e(TAG,"Can't open zip expansion file.");
		}
	}

	public void setup() {
		
		// The stub must exist before start() can connect it and before the service can call back.
		m_activity.runOnUiThread( new Runnable() {

			@Override
			public void run() {
				try {
					m_downloadServiceClass = m_activity.getClassLoader().loadClass(downloadServiceClass());
					m_activityClass = m_activity.getClassLoader().loadClass(activityCalss());
					m_downloaderClientStub = DownloaderClientMarshaller.CreateStub(APKExpansionHelper.this, m_downloadServiceClass);
					start();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					// Without the classes no stub exists, so no download starts and start() and
					// stop() stay no-ops.
					return;
				}
				
				if( expansionFilesDelivered(ValidationSize) ) {
					ready();
				} else {
					try {
						// Build an Intent to start this activity from the Notification
						Intent notifierIntent = new Intent(m_activity, m_activityClass);
						notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

						PendingIntent pendingIntent = PendingIntent.getActivity(m_activity, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(m_activity, pendingIntent, m_downloadServiceClass);
						// Reported to native code whatever startResult is.
						downloadStarted();
						
						// The service considers the file present, yet the CRC check fails, so the
						// activity is closed.
						if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
							//no download is required, yet there is no valid file
							if(!expansionFilesDelivered(ValidationCRC)){
								//something is going wrong, close application
						       	Log.e(TAG,"Logic error. We try to download expansion file but file doesn't exists.");
						       	m_activity.finish();
							}
						}

					} catch (PackageManager.NameNotFoundException e) {
						Log.e(TAG,"Cannot find own package! MAYDAY!");
						m_activity.finish();
					}
				}
			}

		});
		
	}

	public void start() {
		if(m_activity != null && m_downloaderClientStub != null){
			m_downloaderClientStub.connect(m_activity);
		}
	}

	public void stop() {
		if(m_activity != null && m_downloaderClientStub != null){
			m_downloaderClientStub.disconnect(m_activity);	
		}
	}
}
