/*
 * Robolectric tests of RqAvatar, which downloads an image URL and reports a Bitmap or an MRGSError
 * to MRGSAvatarCallback. Each test points it at a local MockWebServer. download() starts one
 * request and blocks on a queue until a callback adds either the bitmap or a "code text" string.
 * It waits at most 10 seconds and gives null on timeout. setUp registers the activity with
 * MRGService so the SDK has the context MRGSDevice needs to look up the connectivity service.
 */
package ru.pelraro.mrgservice.vk.requests;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;

@RunWith(RobolectricTestRunner.class)
public class RqAvatarTest {

    /**
     * As a JUnit rule the server is started before each test and shut down after it.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();
    /**
     * Thread-safe handoff of callback results from whichever thread runs the callback to the
     * waiting test thread.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        MRGService.instance().onStart(activity);
    }

    /** Downloads the server's next response and waits for the one callback. */
    private Object download() throws InterruptedException {
        new RqAvatar(server.url("/avatar.png").toString()).execute(new MRGSAvatarCallback() {
            @Override
            public void onSuccess(Bitmap avatar) {
                results.add(avatar);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error.getErrorCode() + " " + error.getErrorText());
            }
        });
        // Returns null after 10 seconds without a callback, so a lost callback fails the following
        // cast or assertEquals instead of hanging the run.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void downloadsPngAsBitmap() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3x2 PNG encoded by Android itself, so real image bytes are decoded and the dimensions
        // prove that this image arrived.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // MockResponse defaults to status 200, so this takes the success path.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));

        Bitmap avatar = (Bitmap) download();
        assertEquals(3, avatar.getWidth());
        assertEquals(2, avatar.getHeight());
    }

    @Test
    public void reportsHttpStatusUndecodableBodyAndNoConnection() throws Exception {
        // A 404 must come back as its status and reason phrase; MockWebServer's reason phrase for
        // 4xx codes is Client Error.
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("404 Client Error", download());

        // Status 200 with a body that is no image gets past HTTP but fails decoding, giving code
        // -1.
        server.enqueue(new MockResponse().setBody("not an image"));
        assertEquals("-1 Can not decode bitmap", download());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the SDK must refuse before sending anything, reporting code 57.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("57 No connection", download());
        // Only the 404 and undecodable requests reached the server; the no-connection call sent
        // nothing.
        assertEquals(2, server.getRequestCount());
    }
}
