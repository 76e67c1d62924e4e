package org.evredex.promotion.models;

public class ValueStore {

    public String getValue() {
        throw null;
    }

    public void putValue(String newToken, String newLocale) {
        throw null;
    }

    public boolean isReady() {
        throw null;
    }

    public void clear() {
        throw null;
    }
}
