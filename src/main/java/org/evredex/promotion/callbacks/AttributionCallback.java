/*
 * Receives the merged attribution string, or a conversion data failure.
 */
package org.evredex.promotion.callbacks;

public interface AttributionCallback {

    void onAttributionSuccess(String params);

    void onAttributionFailure();

}
