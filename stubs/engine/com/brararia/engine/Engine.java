/*
 * Shadows replace the engine's native methods. Callbacks go through call into calls, the two
 * class-name queries return fixed names, and the purchase checks read acceptReceipts and
 * consumables. reset clears all four static fields between tests.
 */
package com.brararia.engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.brararia.sige.APKExpansionHelper;
import com.brararia.sige.AlertHelper;
import com.brararia.sige.CommonActivity;
import com.brararia.sige.InputDeviceHelper;
import com.brararia.sige.NetworkObserver;
import com.brararia.sige.Purchases;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the game's native engine, which is not in this repository and is not rebuilt. Its
 * Robolectric shadows, registered in src/test/resources/robolectric.properties, implement the
 * native methods of com.brararia.sige: each callback is recorded in calls, and the engine's
 * questions get plain answers. CommonDownloaderService's key and salt are left to the default of
 * an instrumented native method: null, no key.
 */
public class Engine {
	/** Each callback as name(arguments), in the order it came. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/** The expansion file handed over by resourceReady. */
	public static ZipResourceFile resources = null;
	/** Products that the engine's own calls name consumable. */
	public static final Set<String> consumables = new HashSet<String>();
	/** The engine's receipt check refuses every receipt unless a caller makes it accept. */
	public static boolean acceptReceipts = false;

	public static void reset() {
		calls.clear();
		resources = null;
		consumables.clear();
		acceptReceipts = false;
	}

	/**
	 * Arguments go through StringBuilder.append(Object), so null prints as null; call("result", 1,
	 * -1) records result(1,-1).
	 */
	static void call(String aName, Object... aArgs) {
		StringBuilder call = new StringBuilder(aName).append('(');
		for (int i = 0; i < aArgs.length; ++i) {
			call.append(i > 0 ? "," : "").append(aArgs[i]);
		}
		calls.add(call.append(')').toString());
	}

	/**
	 * NativeActivity.onCreate loads the engine's library; here only Activity.onCreate runs, and a
	 * plain view takes the place of the engine's content view.
	 */
	@Implements(NativeActivity.class)
	public static class ShadowNativeActivity extends ShadowActivity {
		@RealObject
		NativeActivity m_real;

		@Implementation
		protected void onCreate(Bundle aSavedInstanceState) {
			reflector(ActivityDirect.class, m_real).onCreate(aSavedInstanceState);
			m_real.setContentView(new View(m_real));
		}

		@ForType(Activity.class)
		interface ActivityDirect {
			@Direct
			void onCreate(Bundle aSavedInstanceState);
		}
	}

	@Implements(CommonActivity.class)
	public static class ShadowCommonActivity extends ShadowNativeActivity {
		@Implementation
		protected static void nativeOnActivityCreated(Activity aActivity, Bundle aSavedInstanceState) {
			call("created");
		}

		@Implementation
		protected static void nativeOnActivityDestroyed(Activity aActivity) {
			call("destroyed");
		}

		@Implementation
		protected static void nativeOnActivityPaused(Activity aActivity) {
			call("paused");
		}

		@Implementation
		protected static void nativeOnActivityResumed(Activity aActivity) {
			call("resumed");
		}

		@Implementation
		protected static void nativeOnActivitySaveInstanceState(Activity aActivity, Bundle aOutState) {
			call("saved");
		}

		@Implementation
		protected static void nativeOnActivityStarted(Activity aActivity) {
			call("started");
		}

		@Implementation
		protected static void nativeOnActivityStopped(Activity aActivity) {
			call("stopped");
		}

		@Implementation
		protected static void nativeOnActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aIntent) {
			call("result", aRequestCode, aResultCode);
		}
	}

	@Implements(APKExpansionHelper.class)
	public static class ShadowAPKExpansionHelper {
		@Implementation
		protected static void downloadProgress(long aTotal, long aProgress) {
			call("downloadProgress", aTotal, aProgress);
		}

		@Implementation
		protected static void downloadStarted() {
			call("downloadStarted");
		}

		@Implementation
		protected static void downloadStopped(int aReason) {
			call("downloadStopped", aReason);
		}

		@Implementation
		protected static String downloadServiceClass() {
			return "com.brararia.sige.CommonDownloaderService";
		}

		@Implementation
		protected static String activityCalss() {
			return "com.brararia.sige.CommonActivity";
		}

		/**
		 * Mode 1 asks for a non-empty file; mode 10 for a zip whose every entry reads back with its
		 * CRC.
		 */
		@Implementation
		protected static boolean validateExpansionFile(String aFileName, int aValidationMode) {
			// Any mode but 10 only checks the length, and a missing file has length 0, so it
			// fails.
			if (aValidationMode != 10) {
				return new File(aFileName).length() > 0;
			}
			try (ZipFile zip = new ZipFile(aFileName)) {
				byte[] buffer = new byte[8192];
				for (ZipEntry entry : Collections.list(zip.entries())) {
					CRC32 crc = new CRC32();
					try (InputStream in = zip.getInputStream(entry)) {
						for (int read; (read = in.read(buffer)) > 0;) {
							crc.update(buffer, 0, read);
						}
					}
					if (crc.getValue() != entry.getCrc()) {
						return false;
					}
				}
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		@Implementation
		protected static void resourceReady(ZipResourceFile aZipResources) {
			resources = aZipResources;
			call("resourceReady");
		}
	}

	@Implements(AlertHelper.class)
	public static class ShadowAlertHelper {
		@Implementation
		protected static void dismissed() {
			call("dismissed");
		}
	}

	@Implements(NetworkObserver.class)
	public static class ShadowNetworkObserver extends ShadowBroadcastReceiver {
		@Implementation
		protected static void updateNetworkStatus(int aStatus) {
			call("updateNetworkStatus", aStatus);
		}
	}

	@Implements(InputDeviceHelper.class)
	public static class ShadowInputDeviceHelper {
		@Implementation
		protected static void onAxisInfo(int aId, float aMin, float aMax, float aRes) {
			call("onAxisInfo", aId, aMin, aMax, aRes);
		}
	}

	@Implements(Purchases.class)
	public static class ShadowPurchases {
		@Implementation
		protected static void failed(String aProductId, int aErrorCode, String aErrorDescription) {
			call("failed", aProductId, aErrorCode, aErrorDescription);
		}

		@Implementation
		protected static void bought(String aProductId) {
			call("bought", aProductId);
		}

		@Implementation
		protected static void restoreBought(String aProductId, boolean aActive) {
			call("restoreBought", aProductId, aActive);
		}

		@Implementation
		protected static void updateInfo(String aProductId, String aTitle, String aDescription, String aPrice, String aIsoCurrencyCode) {
			call("updateInfo", aProductId, aTitle, aDescription, aPrice, aIsoCurrencyCode);
		}

		@Implementation
		protected static void iapReady(boolean aReady) {
			call("iapReady", aReady);
		}

		@Implementation
		protected static void purchasesReady() {
			call("purchasesReady");
		}

		@Implementation
		protected static boolean updateReceipt(String aOriginalJson, String aSignature) {
			return acceptReceipts;
		}

		@Implementation
		protected static boolean isConsumable(String aProductID) {
			return consumables.contains(aProductID);
		}
	}
}
