/*
 * Checks ValueStore: putValue keeps the token and setting a new one replaces it, isReady is true
 * only while a locale was given with it, and clear leaves no value and not ready.
 */
package org.evredex.promotion.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValueStoreTest {

    @Test
    public void keepsTokenWithLocaleUntilCleared() {
        ValueStore store = new ValueStore();
        store.putValue("token-1", "en");
        assertEquals("token-1", store.getValue());
        assertTrue(store.isReady());

        // A null locale keeps the token but makes the store not ready.
        store.putValue("token-2", null);
        assertEquals("token-2", store.getValue());
        assertFalse(store.isReady());

        store.clear();
        assertNull(store.getValue());
        assertFalse(store.isReady());
    }
}
