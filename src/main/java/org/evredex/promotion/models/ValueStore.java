package org.evredex.promotion.models;

/**
 * Holds a token and locale pair; getValue returns only the token, isReady needs both set, and
 * clear resets both to null.
 */
public class ValueStore {

    private String token;
    private String locale;

    public String getValue() {
        return token;
    }

    public void putValue(String newToken, String newLocale) {
        token = newToken;
        locale = newLocale;
    }

    public boolean isReady() {
        return token != null && locale != null;
    }

    public void clear() {
        token = null;
        locale = null;
    }
}
