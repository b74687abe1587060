/*
 * Each builder stores its hit type under &t. Each setter stores String.valueOf of its value, so
 * setValue(5) stores "5" under &ev. build returns a copy.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics, an outside service whose library no registry here serves: builds
 * a hit's parameters under the Measurement Protocol's names, in the order they were set.
 */
public class HitBuilders {
	public static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> m_params = new LinkedHashMap<String, String>();

		HitBuilder(String aType) {
			m_params.put("&t", aType);
		}

		@SuppressWarnings("unchecked")
		T set(String aName, Object aValue) {
			m_params.put(aName, String.valueOf(aValue));
			return (T) this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(m_params);
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String aCategory) {
			return set("&ec", aCategory);
		}

		public EventBuilder setAction(String aAction) {
			return set("&ea", aAction);
		}

		public EventBuilder setLabel(String aLabel) {
			return set("&el", aLabel);
		}

		public EventBuilder setValue(long aValue) {
			return set("&ev", aValue);
		}
	}

	public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
		public TransactionBuilder() {
			super("transaction");
		}

		public TransactionBuilder setTransactionId(String aId) {
			return set("&ti", aId);
		}

		public TransactionBuilder setAffiliation(String aAffiliation) {
			return set("&ta", aAffiliation);
		}

		public TransactionBuilder setRevenue(double aRevenue) {
			return set("&tr", aRevenue);
		}

		public TransactionBuilder setTax(double aTax) {
			return set("&tt", aTax);
		}

		public TransactionBuilder setShipping(double aShipping) {
			return set("&ts", aShipping);
		}

		public TransactionBuilder setCurrencyCode(String aCurrency) {
			return set("&cu", aCurrency);
		}
	}

	public static class ItemBuilder extends HitBuilder<ItemBuilder> {
		public ItemBuilder() {
			super("item");
		}

		public ItemBuilder setTransactionId(String aId) {
			return set("&ti", aId);
		}

		public ItemBuilder setName(String aName) {
			return set("&in", aName);
		}

		public ItemBuilder setSku(String aSku) {
			return set("&ic", aSku);
		}

		public ItemBuilder setPrice(double aPrice) {
			return set("&ip", aPrice);
		}

		public ItemBuilder setQuantity(long aQuantity) {
			return set("&iq", aQuantity);
		}

		public ItemBuilder setCurrencyCode(String aCurrency) {
			return set("&cu", aCurrency);
		}
	}
}
