/*
 * Holds the process-wide state in one lazily made instance: the current activity, the content URL,
 * content type, test flag and base URL, and the CMS values set through setCmsData. Static tables
 * describe how conversion data fills the sub parameters of the content URL. The tests show the
 * merged result replacing {0} in the content URL. Values persist between uses in the same process,
 * so anything not reset stays from the previous run.
 */
package org.evredex.promotion;

import android.app.Activity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataStorage {

    // initialization vector for config decryption
    public static final String IV_AES = "k3Rz8QmT1vXa5NwE";

    // merge rules: parameter prefix -> conversion keys whose values fill it, in order
    public static final Map<String, String[]> MERGE_DATA = new LinkedHashMap<>();

    // parameters whose first conversion key alone stands for them when present
    public static final Map<String, String> MULTI_DATA = new HashMap<>();

    // conversion keys written after an id label of their own
    public static final Map<String, String> ADDITIONAL_ID = new HashMap<>();

    static {
        // Worked example from the tests: campaign "Spring Sale", af_c_id 7, media_source fb,
        // af_siteid s9 give sub1=Spring_Sale_sub2=fb|0_sub3=0|site_id|s9. Campaign alone fills
        // sub1 through MULTI_DATA, a missing key becomes 0, values are joined with |, and
        // af_siteid is written after its site_id label.
        MERGE_DATA.put("sub1=", new String[]{"campaign", "af_c_id", "af_adset"});
        MERGE_DATA.put("sub2=", new String[]{"media_source", "af_channel"});
        MERGE_DATA.put("sub3=", new String[]{"af_ad", "af_siteid"});
        // Without campaign, sub1 falls back to its remaining keys: af_c_id 7 alone gives sub1=7|0.
        MULTI_DATA.put("sub1=", "campaign");
        ADDITIONAL_ID.put("af_siteid", "site_id");
    }

    // instance ref for singleton
    private static DataStorage instance;

    private Activity activity;
    private String contentUrl;
    /**
     * In the tests, 0 opens a browser view intent, 1 ContentActivity, 2 ContentAlternativeActivity
     * on an arm32 device and the browser otherwise, and 3 a custom tab.
     */
    private int contentType;
    private boolean test;
    private String baseUrl;

    // cms data from client
    private String cmsPath;
    private String fcmToken;
    private String trackCode;
    private String adToken;

    // getter for instance
    public static DataStorage getInstance() {
        // Created on the first call and kept for the life of the process; there is no reset, so
        // tests clear the fields they depend on.
        if (instance == null) {
            instance = new DataStorage();
        }

        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public boolean isTest() {
        return test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setCmsPath(String cmsPath) {
        this.cmsPath = cmsPath;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public void setTrackCode(String trackCode) {
        this.trackCode = trackCode;
    }

    public void setAdToken(String adToken) {
        this.adToken = adToken;
    }
}
