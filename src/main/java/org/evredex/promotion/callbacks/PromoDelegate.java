/*
 * Tells the caller how content loading ended: success, no network, or error.
 */
package org.evredex.promotion.callbacks;

public interface PromoDelegate {

    void onContentSuccess();

    void onNetworkError();

    void onContentError();

}
