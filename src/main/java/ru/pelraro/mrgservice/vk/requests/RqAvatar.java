/*
 * Downloads an image over HTTP GET from the path given to the constructor and decodes it into a
 * Bitmap. execute queues the work through MRGSThreadUtil.invokeInBackground. executeRequest
 * returns a pair holding either the bitmap or an MRGSError. execute then turns that pair into
 * exactly one onSuccess or onError call on the callback, made from inside the queued task.
 */
package ru.pelraro.mrgservice.vk.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.utils.MRGSPair;

public class RqAvatar {

    private final String path;

    public RqAvatar(String path) {
        this.path = path;
    }

    public void execute(final MRGSAvatarCallback callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSPair<Bitmap, MRGSError> result = executeRequest();

                if (result.second != null) {
                    callback.onError(result.second);
                } else if (result.first != null) {
                    callback.onSuccess(result.first);
                } else {
                    callback.onError(new MRGSError(-1, "Can not decode response"));
                }
            }
        });
    }

    private MRGSPair<Bitmap, MRGSError> executeRequest() {
        // With reachability 0 or below, no request is made and error 57 is returned.
        if (MRGSDevice.instance().getReachability() > 0) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                MRGSRestClient request = createRequest();
                // The body is written into this buffer, which is read only after Execute and only
                // on HTTP 200.
                request.setOutputStream(out);
                request.Execute(MRGSRestClient.RequestMethod.GET);
                // Any other status, including other 2xx codes, becomes an error with the server's
                // code and message.
                if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    byte[] response = out.toByteArray();
                    // decodeByteArray returns null for bytes it cannot decode as an image; that
                    // case is handled below.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(response, 0, response.length);
                    if (bitmap != null) {
                        return new MRGSPair<Bitmap, MRGSError>(bitmap, null);
                    } else {
                        return new MRGSPair<Bitmap, MRGSError>(null, new MRGSError(-1, "Can not decode bitmap"));
                    }
                } else {
                    return new MRGSPair<Bitmap, MRGSError>(null, new MRGSError(request.getResponseCode(), request.getErrorMessage()));
                }
            } catch (Throwable e) {
                return new MRGSPair<Bitmap, MRGSError>(null, new MRGSError(-1, e.getMessage()));
            }
        } else {
            return new MRGSPair<Bitmap, MRGSError>(null, new MRGSError(57, "No connection"));
        }
    }

    private MRGSRestClient createRequest() {
        MRGSRestClient restClient = new MRGSRestClient(path);
        // 5 seconds = 5000 ms, applied to both connecting and reading.
        final int timeout = (int) TimeUnit.SECONDS.toMillis(5);
        restClient.setConnectionTimeout(timeout);
        restClient.setSocketTimeout(timeout);
        return restClient;
    }
}
