/*
 * Tests ApiClient's CRM form against a MockWebServer. Each test queues a JSON reply, submits the
 * form, takes the recorded request and then waits for exactly one log entry under the tag for that
 * outcome. The success test also checks the method, the path and each multipart field, showing
 * which argument fills which form name.
 */
package org.evredex.promotion.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    // answers the form with the body, then waits for the log of the tag
    private RecordedRequest submit(String answer, String tag) throws Exception {
        server.enqueue(new MockResponse().setBody(answer));
        // From the field check below: the first argument is app_uuid, the second app_name, the
        // third app_token, then app_gaid, track_code, locale and pid.
        ApiClient.getInstance().submitCmsRequest(server.url("/crm").toString(), "uuid-1", "Promo App",
                "token-1", "gaid-1", "afid-1", "en_US", "pid-1");
        // Blocks until the client's request reaches the server.
        RecordedRequest request = server.takeRequest();
        // The reply is handled off the test thread, so the log is polled every 10 ms for up to 500
        // rounds, about five seconds.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag(tag).isEmpty(); i++) {
            Thread.sleep(10);
        }
        // Exactly one entry, so a second log for the same reply would fail the test.
        assertEquals(1, ShadowLog.getLogsForTag(tag).size());
        return request;
    }

    @Test
    public void crmFormReachesServerAndSuccessIsLogged() throws Exception {
        RecordedRequest request = submit("{\"success\":true}", "CRM Success");

        assertEquals("POST", request.getMethod());
        assertEquals("/crm", request.getPath());
        String body = request.getBody().readUtf8();
        String[][] fields = {{"app_token", "token-1"}, {"app_name", "Promo App"}, {"app_uuid", "uuid-1"},
                {"app_gaid", "gaid-1"}, {"track_code", "afid-1"}, {"locale", "en_US"}, {"pid", "pid-1"}};
        for (String[] field : fields) {
            // Each part must carry its name, a Content-Length equal to the value's length, a blank
            // line, then the value; for example token-1 has length 7.
            assertTrue(field[0], body.contains("name=\"" + field[0] + "\"\r\nContent-Length: "
                    + field[1].length() + "\r\n\r\n" + field[1] + "\r\n"));
        }
        // The success log message is the parsed response's string form.
        assertEquals("CrmResponse{success=true}", ShadowLog.getLogsForTag("CRM Success").get(0).msg);
    }

    @Test
    public void unsuccessfulCrmAnswerIsLoggedAsTrouble() throws Exception {
        // A reply with success false must be logged once under CRM Troubles.
        submit("{\"success\":false}", "CRM Troubles");
    }
}
