/*
 * Checks that an AdInfo is valid when its first argument is non-empty, and invalid when it is
 * empty.
 */
package com.brararia.sige.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdInfoTest {
	@Test
	public void slotIsValidOnlyWithAnId() {
		assertTrue(new AdInfo("banner", "slot1").isValid());
		assertFalse(new AdInfo("", "slot1").isValid());
	}
}
