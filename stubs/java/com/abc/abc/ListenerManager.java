package com.abc.abc;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the launcher's push helper library, which no registry serves: the listeners
 * that PushDemoReceiver hands each message to.
 */
public class ListenerManager {
	public static final List<PushDemoReceiver.NotificationListener> notificationListener = new ArrayList<PushDemoReceiver.NotificationListener>();
}
