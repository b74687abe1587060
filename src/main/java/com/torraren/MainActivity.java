/*
 * Launcher activity that unpacks the bundled asset archive to external storage on first run, then
 * starts another app's activity and finishes. A worker thread does the extraction behind a
 * blocking progress dialog and always posts a completion message to the handler, which starts the
 * target. The activity also registers itself with the listener manager so push messages reach
 * showNotification.
 */
package com.torraren;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.abc.abc.ClickReceiver;
import com.abc.abc.ListenerManager;
import com.abc.abc.PushDemoReceiver;
import com.abc.abc.PushModel;
import com.abc.abc.WindowView;
import com.abc.abc.util.Util;
import com.igexin.sdk.PushManager;
import com.brararia.alienshootermobilemod.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity implements PushDemoReceiver.NotificationListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setView();
		registNotification();
		super.onCreate(savedInstanceState);
		// The dialog cannot be cancelled, so the user waits until the handler dismisses it.
		pd = ProgressDialog.show(MainActivity.this, "初始化", "首次运行游戏需要初始化，请耐心等待", true, false);
		new Thread(){
			public void run() {
				try {
					// The check is on the obb directory: once it exists, later starts skip
					// extraction.
					if(!fileIsExists())
						unZip();
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					// In finally, the handler gets the message even after a failed extraction, so
					// the dialog always closes and the launch is still tried.
					messageListener.sendEmptyMessage(TASK_LOOP_COMPLETE);
				}
			}
		}.start();

	}
	private Handler messageListener = new Handler() {
		public void handleMessage(Message msg) {
			// sendEmptyMessage leaves arg1 at 0, which equals TASK_LOOP_COMPLETE, so this case
			// runs.
			switch (msg.arg1) {
			case TASK_LOOP_COMPLETE:
				pd.dismiss();
			    startActivity(new String[]{"com.brararia.alienshootermobilemod",
	              	  "com.brararia.common.ExtendNativeActivity"});
				break;
			default:
				break;
			}
		};
	};
	public void setView(){
		PushManager.getInstance().initialize(getApplicationContext());
		windowView = new WindowView(this);
	}

	@SuppressWarnings("deprecation")
	public void showNotification(String title,String content,String srcurl,String subtype,PushModel pushModel) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(this);
		Intent intent = new Intent(this, ClickReceiver.class);
		intent.putExtra("url", srcurl);
		intent.putExtra("getTaskid", pushModel.getTaskid());
		intent.putExtra("getMessageid", pushModel.getMessageid());
		// Request code 0 with FLAG_UPDATE_CURRENT means each new push overwrites the url and ids
		// in the one pending intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent).setSmallIcon(R.drawable.bzbackground1)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title).setContentText(content);
		Notification notification = builder.getNotification();
		notification.defaults = Notification.DEFAULT_SOUND;
		
		// "box" notifications are skipped when the game center app is installed
		if (Util.checkApkExist(this, "com.m4399.gamecenter") && subtype.equals("box")) {
		} else {
			PushManager.getInstance().sendFeedbackMessage(this, pushModel.getTaskid(), pushModel.getMessageid(), 90002);
			// The fixed id 110 makes each push replace the previous notification.
			mNotificationManager.notify(110, notification);
		}
	}

	public boolean fileIsExists(){ 
	    try{ 
	            File obb = new File(getSDPath()+"/Android/obb/" + "com.brararia.alienshootermobilemod/");
	            if(obb.exists())
	            	return true;
	            else
	            	return false;
	    } 
	    catch (Exception e){ 
	            // Unmounted storage makes getSDPath throw, so this returns false and extraction is
	            // attempted.
	            return false;
	    } 
	} 
	private void registNotification() {
		// The contains check keeps a recreated or repeated call from registering this instance
		// twice.
		if(!ListenerManager.notificationListener.contains(this))
			ListenerManager.notificationListener.add(this);
	}
	public static String getSDPath() throws IOException{ 
	    File sdDir = null; 
	    // Only the MEDIA_MOUNTED state counts; read-only or absent storage throws.
	    boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED); 
	    if(sdCardExist){   
	        sdDir = Environment.getExternalStorageDirectory();  
	    }   
	    else
	        throw new IOException("External storage is not mounted");
	    return sdDir.toString(); 		
	}

	@Override
	public void onNotificationReceive(String title, String content, String scrurl, String subtype, PushModel pushModel) {
		showNotification(title, content, scrurl, subtype, pushModel);
	}
    private void startActivity(String[] args)    
    {    
        Intent it = new Intent();    
        try{    
            ComponentName cn = new ComponentName(args[0],args[1]);    
            it.setComponent(cn);    
            it.setAction("android.intent.action.MAIN");    
            it.addCategory("android.intent.category.LAUNCHER");    
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
            startActivity(it);
            // finish() runs only after startActivity succeeds; a failure is printed and this
            // activity stays open.
            finish();
        }catch(Exception e){    
            e.printStackTrace();    
        }    
    }
    /**
     * Extracts the bundled archive into the external storage root, overwriting existing files. A
     * failed extraction removes the obb directory, so the game finds no partial file and the next
     * start unpacks again.
     */
    public void unZip() throws IOException{
    	String sdPath = getSDPath() + '/';
    	File sdFileDir = new File(sdPath);
    	if(!sdFileDir.exists())
    		sdFileDir.mkdirs();
		// Try-with-resources closes the archive stream on both success and failure.
		try (ZipInputStream bin = new ZipInputStream(getAssets().open("sjb.zip"))) {
			ZipEntry entry = bin.getNextEntry();
			int len = 0;
			// One 1 MiB buffer is reused for every entry.
			byte[] b = new byte[1024 * 1024];
			while (entry != null) {
				if(entry.isDirectory()){
					new File(sdPath + File.separator + entry.getName()).mkdir();
					entry = bin.getNextEntry();
					continue;
				}
				File sdfile = new File(sdPath + File.separator+ entry.getName());
				sdfile.createNewFile();
				try (FileOutputStream bo = new FileOutputStream(sdfile)) {
					// read returns -1 at the end of the current entry, so this loop copies exactly
					// one entry before the next getNextEntry call.
					while ((len = bin.read(b)) > 0) {
						bo.write(b, 0, len);
					}
				}
				entry = bin.getNextEntry();
			}
		} catch (IOException e) {
			// The error is rethrown after cleanup, so the worker thread's catch and finally still
			// run.
			delete(new File(sdPath + "Android/obb/" + "com.brararia.alienshootermobilemod/"));
			throw e;
		}
    }
    /**
     * Depth-first: children are removed before their directory, since delete() fails on a
     * non-empty directory; listFiles returns null for a plain file or a missing path, which ends
     * the recursion.
     */
    private static void delete(File aFile) {
    	File[] children = aFile.listFiles();
    	if(children != null)
    		for(File child : children)
    			delete(child);
    	aFile.delete();
    }
    public static WindowView windowView;
    public static final int TASK_LOOP_COMPLETE = 0;
    ProgressDialog pd;
}
