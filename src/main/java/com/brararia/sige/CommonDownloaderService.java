/*
 * Gives the expansion-file downloader its public key and salt, both read from native code, and
 * names no alarm receiver class.
 */
package com.brararia.sige;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class CommonDownloaderService extends DownloaderService{
    public static native String base64PuplicKey();
    public static native byte[] salt();
    
	@Override
	public String getPublicKey() { return base64PuplicKey(); }

	@Override
	public byte[] getSALT() { return salt(); }

	@Override
	public String getAlarmReceiverClassName() { return null; }
}
