/*
 * Robolectric tests of PromoService from config to launch. A config is encrypted the way
 * EncryptionUtil expects and passed to init, and conversion data is then fed straight into
 * AttributionListener. Each test checks what lands in DataStorage, which delegate callback is
 * answered, what request the base URL check sends to a MockWebServer, and which screen or intent
 * is started for each content type. Static state is reset before each test, because DataStorage
 * and AttributionListener keep it across tests.
 */
package org.evredex.promotion;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.browser.customtabs.CustomTabsIntent;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.evredex.promotion.callbacks.PromoDelegate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PromoServiceTest {

    /**
     * {0} is where the merged sub parameters are written into the URL.
     */
    private static final String CONTENT_URL = "http://127.0.0.1/content?d={0}";

    private final MockWebServer server = new MockWebServer();
    private final Delegate delegate = new Delegate();
    private Activity activity;

    // records the delegate's answer
    static class Delegate implements PromoDelegate {
        /**
         * Count of one: the first delegate answer releases await, and later answers only overwrite
         * the field.
         */
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Volatile because the answer may come from a network thread while the test thread reads
         * it.
         */
        volatile String answer;

        private void answer(String value) {
            answer = value;
            latch.countDown();
        }

        public void onContentSuccess() { answer("success"); }
        public void onNetworkError() { answer("network"); }
        public void onContentError() { answer("content error"); }

        /**
         * Waits up to ten seconds and returns whatever was recorded, which is still null if no
         * answer came.
         */
        String await() throws InterruptedException {
            latch.await(10, TimeUnit.SECONDS);
            return answer;
        }
    }

    // a config as a client makes it: AES/CBC of the JSON, key SHA-256 of the key string, Base64
    static String config(String json) throws Exception {
        // The same SHA-256 derivation and the shared IV_AES as decrypt uses, so this text decrypts
        // there.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("<SECRET_KEY>".getBytes(UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(DataStorage.IV_AES.getBytes(UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(UTF_8)));
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener's static counter is reset so each test's conversion is handled anew.
        AttributionListener.conversionHandled = 0;
        // The singleton keeps the base URL across tests; without this reset, a test whose config
        // has none would inherit one.
        DataStorage.getInstance().setBaseUrl(null);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void init(String baseUrl, int contentType) throws Exception {
        // The config JSON always has content_url, af_key, fb_key and test_mode, and base_url only
        // when it is given.
        new PromoService().init(config("{\"content_url\":\"" + CONTENT_URL + "\",\"af_key\":\"afKey\","
                + "\"fb_key\":\"1234567890\",\"test_mode\":\"true\""
                + (baseUrl == null ? "" : ",\"base_url\":\"" + baseUrl + "\"") + "}"),
                contentType, delegate, activity);
    }

    // AppsFlyer's part: its conversion data handed to the listener
    private static void convert(String... keyValues) {
        Map<String, Object> data = new HashMap<>();
        // Arguments are read as key, value pairs, so an odd count would fail on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        AttributionListener.getInstance().onConversionDataSuccess(data);
    }

    @Test
    public void initWithConfigStoresItAndStartsSdks() throws Exception {
        init("http://127.0.0.1/check", 1);

        assertEquals(CONTENT_URL, DataStorage.getInstance().getContentUrl());
        assertEquals("http://127.0.0.1/check", DataStorage.getInstance().getBaseUrl());
        assertEquals(1, DataStorage.getInstance().getContentType());
        assertTrue(DataStorage.getInstance().isTest());
        // Nothing is answered yet, because the base URL check runs only after conversion data
        // arrives.
        assertNull(delegate.answer);
    }

    @Test
    public void configThatDoesNotDecryptIsContentError() throws Exception {
        // Valid Base64 that is not ciphertext for this key, so decryption fails.
        new PromoService().init("bm90IGEgY29uZmln", 1, delegate, activity);
        assertEquals("content error", delegate.await());

        // Decrypts, but the text is not JSON. The latch is already spent, so the field is read
        // directly.
        new PromoService().init(config("not json"), 1, delegate, activity);
        assertEquals("content error", delegate.answer);
    }

    @Test
    public void noNetworkIsNetworkError() throws Exception {
        // With no active network, init must answer network error.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        init(null, 1);
        assertEquals("network", delegate.await());
    }

    @Test
    public void attributionFillsContentUrl() throws Exception {
        init(null, 1);
        convert("campaign", "Spring Sale", "af_c_id", "7", "media_source", "fb", "af_siteid", "s9");
        assertEquals("http://127.0.0.1/content?d=sub1=Spring_Sale_sub2=fb|0_sub3=0|site_id|s9",
                DataStorage.getInstance().getContentUrl());
    }

    @Test
    public void attributionWithoutMultiKeyTakesTheOthers() throws Exception {
        init(null, 1);
        convert("af_c_id", "7", "af_channel", "feed", "af_ad", "ad1");
        // campaign is absent, so sub1 falls back to af_c_id and the missing af_adset becomes 0;
        // af_channel fills the second slot of sub2.
        assertEquals("http://127.0.0.1/content?d=sub1=7|0_sub2=0|feed_sub3=ad1|0",
                DataStorage.getInstance().getContentUrl());
    }

    @Test
    public void failedConversionIsContentError() throws Exception {
        init(null, 1);
        AttributionListener.getInstance().onConversionDataFail("no data");
        assertEquals("content error", delegate.await());
    }

    // base URL answers with the code, then the started intent
    private Intent open(int contentType, int code, String expected) throws Exception {
        server.enqueue(new MockResponse().setResponseCode(code));
        init(server.url("/check").toString(), contentType);
        convert("campaign", "c1");
        assertEquals(expected, delegate.await());
        assertEquals("/check", server.takeRequest().getPath());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void baseUrlOkOpensContentActivity() throws Exception {
        Intent intent = open(1, 200, "success");
        assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1/content?d=sub1=c1_sub2=0|0_sub3=0|0", DataStorage.getInstance().getContentUrl());
    }

    @Test
    public void baseUrlNotFoundIsContentError() throws Exception {
        // A 404 from the base URL gives a content error and launches nothing.
        assertNull(open(1, 404, "content error"));
    }

    @Test
    public void browserTypeSendsViewIntent() throws Exception {
        Intent intent = open(0, 200, "success");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(DataStorage.getInstance().getContentUrl(), intent.getDataString());
    }

    @Test
    public void alternativeTypeOnArm32OpensAlternativeActivity() throws Exception {
        // Uses Robolectric's default ABI list, which this test treats as an arm32 device.
        Intent intent = open(2, 200, "success");
        assertEquals(ContentAlternativeActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void alternativeTypeOnArm64OpensBrowser() throws Exception {
        // An arm64-first ABI list makes type 2 fall back to a plain browser view intent with no
        // component.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        Intent intent = open(2, 200, "success");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertNull(intent.getComponent());
    }

    @Test
    public void customTabTypeLaunchesCustomTab() throws Exception {
        Intent intent = open(3, 200, "success");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A custom tab is a view intent that carries the session extra.
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(DataStorage.getInstance().getContentUrl(), intent.getDataString());
    }

    @Test
    public void cmsDataIsKept() throws Exception {
        // The arguments land in cmsPath, fcmToken, adToken and trackCode in that order; adid is
        // the third argument and en the fourth.
        new PromoService().setCmsData("http://127.0.0.1/crm", "fcm", "adid", "en");
        String[][] expected = {{"cmsPath", "http://127.0.0.1/crm"}, {"fcmToken", "fcm"},
                {"adToken", "adid"}, {"trackCode", "en"}};
        for (String[] field : expected) {
            // Read through reflection because DataStorage has setters but no getters for these
            // fields.
            Field f = DataStorage.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            assertEquals(field[1], f.get(DataStorage.getInstance()));
        }
    }
}
