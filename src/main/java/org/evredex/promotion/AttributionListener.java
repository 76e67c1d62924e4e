/*
 * Collects AppsFlyer conversion data and turns it into one merged parameter string.
 * onConversionDataSuccess converts every value to text and hands it to handleConversionData. The
 * first such call copies the values named in DataStorage.MERGE_DATA into the static
 * attributionValues, records campaign and media source, and sends an info event. Every success
 * call then passes buildAttributionString's result to the registered callback, and a data failure
 * is forwarded to it instead.
 */
package org.evredex.promotion;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import org.evredex.promotion.callbacks.AttributionCallback;

public class AttributionListener implements AppsFlyerConversionListener {

    // instance ref for singleton
    private static AttributionListener instance;

    // storage for attribution values
    // while merge rules are based on them
    private static Map<String, String> attributionValues = new HashMap<>();

    // callback ref
    private AttributionCallback callback;

    // status app essence (key values)
    private String campaign = "none";
    private String mediaSource = "none";

    // flag for callback call protection
    public static int conversionHandled = 0;

    // getter for instance
    public static AttributionListener getInstance() {
        if (instance == null) {
            instance = new AttributionListener();
        }

        return instance;
    }

    // main method to build merge data params
    public static String buildAttributionString() {

        String attribString = "";
        // For each merge key the key is written, then one pipe-separated field per value name,
        // then an underscore. Example: key k maps to [a, b] and only a is stored, as x. If k is
        // not multi the result is kx|0_, and with an ADDITIONAL_ID entry id for a it is kid|x|0_.
        for (Map.Entry<String, String[]> mergeItem : DataStorage.MERGE_DATA.entrySet()) {
            String paramKey = mergeItem.getKey();
            String[] paramVal = mergeItem.getValue();

            attribString += paramKey;
            boolean isMulti = DataStorage.MULTI_DATA.containsKey(paramKey);
            for(String val : paramVal) {
                boolean hasValue = attributionValues.containsKey(val);
                // For a MULTI_DATA key only the first name is tried; if it is stored, it alone is
                // written and the rest are skipped.
                if (hasValue && isMulti) {
                    attribString += (DataStorage.ADDITIONAL_ID.containsKey(val) ?
                            DataStorage.ADDITIONAL_ID.get(val) + "|" : "") +
                            attributionValues.get(val) + "|";
                    break;
                }
                // If that first name is missing, nothing is written for it and the later names
                // follow the normal rule, so [a, b] with only b stored as y gives ky.
                if (isMulti) {
                    isMulti = false;
                } else if (hasValue) {
                    attribString += (DataStorage.ADDITIONAL_ID.containsKey(val) ?
                            DataStorage.ADDITIONAL_ID.get(val) + "|" : "") +
                            attributionValues.get(val) + "|";
                } else {
                    attribString += "0|";
                }
            }

            attribString = attribString.replaceAll("\\|$", "") + "_";

        }

        // Removes the final separator and turns each %20 or space into an underscore; an empty
        // MERGE_DATA gives an empty string.
        attribString = attribString.replaceAll("_$", "").replaceAll("%20| ", "_");
        return attribString;

    }

    // implements AppsFlyer callbacks
    @Override
    public void onConversionDataFail(String s) {

        if (callback != null) {
            callback.onAttributionFailure();
        }
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> map) {
        // not implemented
    }

    @Override
    public void onAttributionFailure(String s) {
        // not implemented
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> map) {
        Map<String, String> conversionData = new HashMap<>();
        for (String k : map.keySet()) {
            // Null values become "0" and others their String.valueOf text.
            String val = map.get(k) == null ?
                    "0" :
                    String.valueOf(map.get(k));
            conversionData.put(k,val);
        }

        handleConversionData(conversionData);
    }

    // method for setting attribution callback
    public void setCallback(AttributionCallback instanceCallback) {
        this.callback = instanceCallback;
    }

    // method for storing attribution values used by merge rules
    private void storeAttributionValues(Map<String, String> conversionData) {
        // Cleared first so names absent from this map are not kept from an earlier store.
        attributionValues.clear();

        for (Map.Entry<String, String[]> mergeItem : DataStorage.MERGE_DATA.entrySet()) {
            String[] paramVal = mergeItem.getValue();
            for (String s : paramVal) {
                if (conversionData.containsKey(s)) {
                    attributionValues.put(s, conversionData.get(s));
                }
            }
        }

    }

    // method to handle attribution data
    private void handleConversionData(Map<String, String> conversionData) {

        if (conversionHandled == 0) {

            conversionHandled++;

            storeAttributionValues(conversionData);

            campaign = conversionData.get("campaign") != null ?
                    conversionData.get("campaign") :
                    "none";
            mediaSource = conversionData.get("media_source") != null ?
                    conversionData.get("media_source") :
                    "none";

            // In test mode fixed test labels replace the real values before the event is sent.
            if (DataStorage.getInstance().isTest()) {
                mediaSource = "AppsFlyer_Test";
                campaign = "Integration_Test";
            }

            Map<String, Object> params = new HashMap<>();
            params.put("status", campaign);
            params.put("media_source", mediaSource);

            AppsFlyerLib.getInstance().trackEvent(DataStorage.getInstance().getActivity(),
                    "info", params);
        }

        // Runs on every success call, not only the first, building the string from the stored
        // values.
        if (callback != null) {
            callback.onAttributionSuccess(buildAttributionString());
        }
    }
}
