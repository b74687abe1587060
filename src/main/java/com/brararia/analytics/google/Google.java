/*
 * Wraps a Google Analytics tracker so timing events and purchases can be reported before tracking
 * is live. While the object is inactive, events are queued, and start() replays them in order.
 * setup() parses a JSON config and builds the tracker only when its "google" key is non-empty. It
 * then marks setup done and calls start(). stop() makes the object inactive again, so later events
 * queue until the next start(). Events that arrive while no tracker exists are dropped rather than
 * queued.
 */
package com.brararia.analytics.google;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class Google {
	/**
	 * A queued copy of one timeEvent call's arguments, replayed unchanged.
	 */
	private class TimeEvent {
		public String category;
		public String timing;
		public String name;
		public String label;
	}
	
	/**
	 * A queued copy of one ecommerceEvent call's arguments; quantity is boxed when queued and
	 * unboxed on replay.
	 */
	private class ECommerceEvent {
		public String transaction_id;
		public String affiliation;
		public double revenue;
		public double tax;
		public double shipping;
		public String currency;
		public String name;
		public String sku;
		public double price;
		Long quantity;
	}

	private static String TAG = "Analytics";
	private Activity m_activity = null;

	private boolean m_active = false;
	private boolean m_setupDone = false;

	private String m_googleId = "";
	private Tracker m_googleTracker = null;

	private List<TimeEvent> m_queue = new ArrayList<TimeEvent>();
	private List<ECommerceEvent> m_queueECommerce = new ArrayList<ECommerceEvent>();
	
	Google( Activity aActivity ) {
		m_activity = aActivity;
	}

	/**
	 * Drains both queues front to back, time events first, by calling the public senders again. It
	 * relies on m_active already being true; otherwise each call would re-add its event and the
	 * loop would never end.
	 */
	private void sendQueuedEvents() {
		while (m_queue.size() > 0) {
			TimeEvent event = m_queue.get(0);
			m_queue.remove(0);
			timeEvent(event.category, event.timing, event.name, event.label);
		}
		while (m_queueECommerce.size() > 0) {
			ECommerceEvent event = m_queueECommerce.get(0);
			m_queueECommerce.remove(0);
			ecommerceEvent(event.transaction_id, event.affiliation, event.revenue, event.tax, event.shipping, event.name, event.sku, event.price, event.quantity, event.currency);
		}	
	}
	
	public void ecommerceEvent(final String transaction_id, final String affiliation, final double revenue, 
				final double tax, final double shipping, final String name, final String sku, final double price, 
				final long quantity, final String currency) {
		// When inactive, a purchase is kept for replay if a tracker exists and discarded if not.
		if (!m_active) {
			if (m_googleTracker != null) {
				ECommerceEvent event = new ECommerceEvent();
				event.transaction_id = transaction_id;
				event.affiliation = affiliation;
				event.revenue = revenue;
				event.tax = tax;
				event.shipping = shipping;
				event.name = name;
				event.sku = sku;
				event.price = price;
				event.quantity = quantity;
				event.currency = currency;
				m_queueECommerce.add(event);
			}
		} else {
			if (m_googleTracker != null) {
				// One purchase becomes two hits linked by transaction_id: the transaction totals
				// first, then a single item line with price and quantity.
				m_googleTracker.send(new HitBuilders.TransactionBuilder()
			            .setTransactionId(transaction_id)
			            .setAffiliation(affiliation)
			            .setRevenue(revenue)
			            .setTax(tax)
			            .setShipping(shipping)
			            .setCurrencyCode(currency)
			            .build()
			    );
								
				m_googleTracker.send(new HitBuilders.ItemBuilder()
			            .setTransactionId(transaction_id)
			            .setName(name)
			            .setSku(sku)
			            .setPrice(price)
			            .setQuantity(quantity)
			            .setCurrencyCode(currency)
			            .build()
			    );
			}
		}
		
	}
	
	void setup( String aJsonConfig ) {
		if( !m_setupDone ) {
			try {
				// On a parse failure the method returns before m_setupDone is set, so start() is
				// skipped and a later setup() parses again.
				JSONObject json = new JSONObject(aJsonConfig);

				m_googleId = json.optString("google"); 

			} catch (JSONException e) {
				//abort
				Log.e(TAG,"JSON parse error: " +e.getMessage());
				return;
			}

			// An empty or absent "google" key leaves the tracker null, so setup still completes
			// but every event is discarded.
			if(!m_googleId.isEmpty()){
				m_googleTracker = GoogleAnalytics.getInstance(m_activity.getApplication()).newTracker(m_googleId);

				m_googleTracker.enableAutoActivityTracking(true);
				m_googleTracker.enableExceptionReporting(true);
				m_googleTracker.enableAdvertisingIdCollection(true);

			}

			m_setupDone = true;

		}
		// Reached on every call, so calling setup() again after it succeeded acts like start().
		start();
	}

	void start() {
		if( m_setupDone ) {
			if( !m_active ) {
				if(m_googleTracker != null){
					GoogleAnalytics.getInstance(m_activity).reportActivityStart(m_activity);
				}
				
				// Set even without a tracker, and it must be set before the replay below.
				m_active = true;
				sendQueuedEvents();
			}
		}
	}

	void stop() {
		if( m_setupDone ) {
			if( m_active ) {
				m_active = false;
				if(m_googleTracker != null){
					GoogleAnalytics.getInstance(m_activity).reportActivityStop(m_activity);
				} 
			}
		}
	}
	
	public void timeEvent(final String category,final String timing, final String name, final  String label) {
		
		if(!m_active){
			if(m_googleTracker != null){
				TimeEvent event = new TimeEvent();
				event.category = category;
				event.timing = timing;
				event.name = name;
				event.label = label;
				m_queue.add(event);
		    }	
		} else {
			
		// Timing must be a decimal integer string. For example, "250" becomes event value 250,
		// while "2.5" throws NumberFormatException, even when no tracker exists. The name is sent
		// as the action.
		Long value = Long.valueOf(timing);
		if (m_googleTracker != null) {
            m_googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(name)
                .setLabel(label)
                .setValue(value)
                .build());
		}
		}
	}

}
