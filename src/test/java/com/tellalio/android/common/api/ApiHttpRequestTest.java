/*
 * Runs the older API helpers against a local BackendServer. The test uploads a file with a privacy
 * field, reads the settings to see the attachment counted, then downloads the stored attachment,
 * each call turned into a future by callback and awaited for up to 20 seconds.
 */
package com.tellalio.android.common.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.tellalio.android.common.util.Device;
import com.tellalio.stubs.server.BackendServer;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The upload and the settings call of the older sleep screens, over https to api.example, which the host mapping sends to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiHttpRequestTest {

    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        // listenOnHosts lets calls to the API's fixed https host reach this server.
        mServer = BackendServer.start(0).listenOnHosts();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void uploadedAttachmentIsStoredAndCountedInTheSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File screenshot = new File(context.getCacheDir(), "screenshot.png");
        byte[] image = "not really a png".getBytes(StandardCharsets.UTF_8);
        Files.write(screenshot.toPath(), image);
        ArrayList<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();
        data.add(new BasicNameValuePair("privacy", "1"));

        CompletableFuture<String> upload = new CompletableFuture<>();
        ApiHttpRequest.AsyncPost("attachment", screenshot, data, callback(upload), context);
        // The first upload on a new server gets id 1, and the privacy value comes back as the
        // string "1".
        JSONObject uploaded = new JSONObject(upload.get(20, TimeUnit.SECONDS));
        assertEquals(1, uploaded.getInt("id"));
        assertEquals("1", uploaded.getString("privacy"));

        CompletableFuture<String> settings = new CompletableFuture<>();
        ApiHttpRequest.AsyncRequest(Device.getSettingURL(context), callback(settings));
        // The settings report one attachment after the single upload.
        assertEquals(1, new JSONObject(settings.get(20, TimeUnit.SECONDS)).getInt("attachments"));

        CompletableFuture<String> stored = new CompletableFuture<>();
        ApiHttpRequest.AsyncRequest("https://api.example/v1/attachment/1", callback(stored));
        // Comparing through a UTF-8 string works here because the uploaded text is plain ASCII.
        assertArrayEquals(image, stored.get(20, TimeUnit.SECONDS).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adapts ApiResponse to a future: success completes it with the body, and an error completes
     * it with an AssertionError carrying the code and body, which get rethrows wrapped in an
     * ExecutionException.
     */
    private static ApiResponse callback(CompletableFuture<String> result) {
        return new ApiResponse() {
            @Override
            public void onSuccess(String response) {
                result.complete(response);
            }

            @Override
            public void onError(int responseCode, String responseString) {
                result.completeExceptionally(new AssertionError(responseCode + " " + responseString));
            }
        };
    }
}
