/*
 * Drives a flow from an encrypted config string to opening web content. init decrypts the config
 * into a key-value map. When the map is non-empty and a network is available, applyConfig stores
 * the content type, content URL, test flag and base URL in DataStorage and starts AppsFlyer and
 * Facebook if their keys are present. AppsFlyer results return through AttributionCallback: on
 * success, {0} in the content URL is filled with the merged attribution string and the base URL is
 * fetched, and a 200 reply opens the content as the content type selects. Outcomes are reported to
 * the PromoDelegate.
 */
package org.evredex.promotion;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.browser.customtabs.CustomTabsIntent;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Response;

import org.evredex.promotion.callbacks.AttributionCallback;
import org.evredex.promotion.callbacks.PromoDelegate;
import org.evredex.promotion.network.ApiClient;
import org.json.JSONObject;

public class PromoService implements AttributionCallback {

    // http success code
    private static int successCode = 200;

    private ApiClient apiClient;
    private PromoDelegate delegate;

    // method for cpu check
    private boolean isArm32Only() {
        // SUPPORTED_ABIS is in preference order, and the first recognised ABI decides while
        // unknown ones are skipped. Example: [armeabi-v7a, armeabi] gives true and [arm64-v8a,
        // armeabi-v7a] gives false; below Lollipop, or with no match, the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (String s : Build.SUPPORTED_ABIS) {
                switch (s) {
                    case "arm64-v8a":
                    case "x86":
                    case "x86_64":
                        return false;
                    case "armeabi-v7a":
                        return true;
                }
            }

        }
        return false;
    }

    // method for fetching url (web) content
    private void fetchContent() {
        apiClient.fetchData(new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                // ApiClient turns a failed request into a null response.
                if(response != null) {
                    if (response.code() == successCode) {
                        openByContentType();
                        delegate.onContentSuccess();
                    } else {
                        delegate.onContentError();
                    }
                } else {
                    delegate.onContentError();
                }

            }
        }, DataStorage.getInstance().getBaseUrl());
    }

    // method for opening alternative activity on arm32 devices
    private void openAlternativeActivity() {
        Intent intent = new Intent(DataStorage.getInstance().getActivity(), ContentAlternativeActivity.class);
        DataStorage.getInstance().getActivity().startActivity(intent);
    }

    // method for opening chrome tab
    private void openCustomTab() {

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .enableUrlBarHiding()
                .build();

        customTabsIntent.launchUrl(DataStorage.getInstance().getActivity(), Uri.parse(DataStorage.getInstance().getContentUrl()));
    }

    // method for opening native browser
    private void openBrowser() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(DataStorage.getInstance().getContentUrl()));
        DataStorage.getInstance().getActivity().startActivity(browserIntent);
    }

    // method for opening another activity (content type)
    private void openContentActivity() {
        Intent intent = new Intent(DataStorage.getInstance().getActivity(), ContentActivity.class);
        DataStorage.getInstance().getActivity().startActivity(intent);
    }

    // methods to select right way of opening content (web) view
    private void openByContentType() {
        // Values other than 0 to 3 open nothing, yet fetchContent still reports success.
        switch (DataStorage.getInstance().getContentType()) {
            case 0:
                openBrowser();
                break;
            case 1:
                openContentActivity();
                break;
            case 2:
                if(isArm32Only()) {
                    openAlternativeActivity();
                } else {
                    openBrowser();
                }
                break;
            case 3:
                openCustomTab();
                break;
        }
    }

    // inner state for testing service
    protected boolean isTestMode() {
        return DataStorage.getInstance().isTest();
    }

    // method to pass all the parameters from client
    // call here to process config string
    // and initialize all data
    public void init(String configOut, int content_type, PromoDelegate delegate, Activity callerActivity) {

        apiClient = ApiClient.getInstance();

        this.delegate = delegate;

        DataStorage.getInstance().setActivity(callerActivity);

        Map<String, String> dataFromConfig = parseConfig(configOut);

        // A config that fails to decrypt or parse arrives as null and is treated like an empty
        // one.
        if (dataFromConfig == null || dataFromConfig.isEmpty()) {
            this.delegate.onContentError();
        } else {
                // Network state is checked only after the config parses, so a bad config is a
                // content error even when offline.
                if (!apiClient.isNetworkAvailable(DataStorage.getInstance().getActivity())) {
                    this.delegate.onNetworkError();
                } else {
                    applyConfig(dataFromConfig, content_type);
                }
        }
    }

    public void setCmsData(String cmsPath, String fcmToken, String adidToken, String locale) {
        DataStorage.getInstance().setCmsPath(cmsPath);
        DataStorage.getInstance().setFcmToken(fcmToken);
        DataStorage.getInstance().setTrackCode(locale);
        DataStorage.getInstance().setAdToken(adidToken);
    }

    // method for applying parsed config to DataStorage
    private void applyConfig(Map<String, String> dataFromConfig, int content_type) {
        // Each key is applied only when present, so an absent key leaves the earlier DataStorage
        // value in place.
        DataStorage.getInstance().setContentType(content_type);
        if (dataFromConfig.get("content_url") != null) {
            DataStorage.getInstance().setContentUrl(dataFromConfig.get(
                    "content_url"));
        }

        // Set before the SDKs start so their debug flags read the new value.
        if (dataFromConfig.get("test_mode") != null) {
            DataStorage.getInstance().setTest(Boolean.parseBoolean(
                    dataFromConfig.get("test_mode")));
        }

        if (dataFromConfig.get("af_key") != null) {
            initAppsFlyer(dataFromConfig.get("af_key"));
        }

        if (dataFromConfig.get("fb_key") != null && !dataFromConfig.get("fb_key").isEmpty()) {
            initFacebook(dataFromConfig.get("fb_key"));
        }

        // Stored after AppsFlyer starts; onAttributionSuccess fetches only if the base URL is
        // non-null by then.
        if (dataFromConfig.get("base_url") != null) {
            DataStorage.getInstance().setBaseUrl(dataFromConfig.get("base_url"));
        }
    }

    // method for parsing config from client
    private Map<String, String> parseConfig(String configOut) {

        Map<String, String> dataFromConfig = new HashMap<>();

        try {
            // The decrypted text must be a single JSON object.
            String configIn = EncryptionUtil.decrypt(DataStorage.IV_AES, "<SECRET_KEY>", configOut);
            JSONObject jsonConfigIn = new JSONObject(configIn);
            Iterator<String> keys = jsonConfigIn.keys();
            while(keys.hasNext() ) {
                String key = keys.next();
                // Each value is kept as a string, so test_mode is later parsed from text.
                String dataValue = jsonConfigIn.getString(key);
                dataFromConfig.put(key, dataValue);
            }
        } catch (Exception e) {
            // Any decryption or parsing error yields null rather than a partial map.
            e.printStackTrace();
            return null;
        }

        return dataFromConfig;
    }

    // method for User Counter initialization through AppsFlyer
    private void initAppsFlyer(String devKey) {
        AppsFlyerLib.getInstance().init(devKey, AttributionListener.getInstance(),
                DataStorage.getInstance().getActivity().getApplication());
        // Until this is set, conversion outcomes reach no callback here.
        AttributionListener.getInstance().setCallback(this);
        AppsFlyerLib.getInstance().setDebugLog(isTestMode());
        AppsFlyerLib.getInstance().startTracking(DataStorage.getInstance().getActivity());
    }

    // method for Facebook SDK initialization
    private void initFacebook(String appId) {
        FacebookSdk.setIsDebugEnabled(isTestMode());
        // Auto-init is held off while the application id is set and switched back on before
        // fullyInitialize.
        FacebookSdk.setAutoInitEnabled(false);
        FacebookSdk.setApplicationId(appId);
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
    }

    // implements attribution callbacks
    @Override
    public void onAttributionSuccess(String attribString) {
        // Substitution needs a non-empty string and a {0} marker, and every marker is replaced.
        // Example: a URL ending p={0} with string ab_cd becomes p=ab_cd.
        if (!attribString.isEmpty() && DataStorage.getInstance().getContentUrl().contains("{0}")) {
            String formattedUrl = DataStorage.getInstance().getContentUrl().replace("{0}", attribString);
            DataStorage.getInstance().setContentUrl(formattedUrl);
        }

        if (DataStorage.getInstance().getBaseUrl() != null) {
            fetchContent();
        }
    }

    @Override
    public void onAttributionFailure() {
        // A conversion failure ends the flow with no fetch.
        delegate.onContentError();
    }
}
