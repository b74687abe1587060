package com.brararia.sige;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Этот класс реализует нативную алерту.
 * 
 */

public class AlertHelper {
	
	// Ссылка на наше главное активити
	private Activity m_activity = null;
	
	// Ссылка на наш текущий диалог
	private AlertDialog m_dialog = null;

	public AlertHelper(Activity aActivity) {
		m_activity = aActivity;
	}
	
	/**
	 * Native callback, made each time a shown alert is cancelled.
	 */
	private static native void dismissed();
	
	/**
	 * Маленькая функция для того чтоб обнулиться, когда алерту закрыли
	 */
	public void alertDissmissed(){
		m_dialog = null;
		dismissed();
	}
	
	/**
	 * Функция для того чтобы закрыть текущую алерту если она есть.
	 */
	public void close(){
		// cancel() fires the cancel listener, so native is still told of the dismissal.
		m_activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				if(m_dialog != null){
					m_dialog.cancel();
					m_dialog = null;
				}
			}
		});
	}
	
	/**
	 * Эта функция показывает алерту с заголовком aTitle и текстом aText
	 */
	public void show(final String aTitle, final String aText){
		// The button, back key and outside touch all close through cancel, so every close reaches
		// alertDissmissed().
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
				builder.setTitle(aTitle); 
				builder.setMessage(aText);
				builder.setCancelable(true);
				builder.setPositiveButton(m_activity.getResources().getText(R.string.dismiss), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						alertDissmissed();
					}
				});
				m_dialog = builder.show();
			}
		});
	}
	
	/**
	 * Функция для показа тоста
	 */
	public void toast(final String aText){
		// Toasts must be shown on the UI thread, so any thread may call this.
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(m_activity, aText, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
