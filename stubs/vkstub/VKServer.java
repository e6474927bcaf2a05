/*
 * Stand-in for the VK API server, which cannot be had here: HTTPS on localhost (okhttp's
 * MockWebServer with a certificate of its own) that holds users, friendships, uploaded photos and
 * wall posts in memory and answers friends.get, users.get, photos.getWallUploadServer, the photo
 * upload, photos.saveWallPhoto and wall.post from that state, in VK's reply shapes.
 */
package vkstub;

import android.content.Context;

import com.vk.api.sdk.VKApiConfig;
import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKOkHttpProvider;
import com.vk.api.sdk.VKPreferencesKeyValueStorage;
import com.vk.api.sdk.utils.log.DefaultApiLogger;
import com.vk.api.sdk.utils.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.LazyKt;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKServer extends Dispatcher {

    private static final int ALBUM_WALL = -14;

    private final HandshakeCertificates certificates;
    private final MockWebServer server = new MockWebServer();
    private final Map<Integer, JSONObject> users = new HashMap<>();
    private final Map<Integer, List<Integer>> friends = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    /** Uploaded photo bytes by the photo value the upload replied. */
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int savedPhotos;
    public final List<JSONObject> posts = new ArrayList<>();

    public VKServer() throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        certificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate).addTrustedCertificate(certificate.certificate()).build();
        server.useHttps(certificates.sslSocketFactory(), false);
        server.setDispatcher(this);
        server.start();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public synchronized void addUser(int id, String firstName, String lastName) throws JSONException {
        users.put(id, new JSONObject().put("id", id).put("first_name", firstName).put("last_name", lastName)
                .put("photo_200", server.url("/u" + id + "_200.jpg").toString()));
        friends.put(id, new ArrayList<Integer>());
    }

    public synchronized void addFriends(int userId, int friendId) {
        friends.get(userId).add(friendId);
        friends.get(friendId).add(userId);
    }

    /** A manager of the real VK SDK, signed in as userId, that talks to this server. */
    public synchronized VKApiManager connect(Context context, int userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        VKApiConfig config = new VKApiConfig(context, 1, null, LazyKt.lazyOf("device"),
                VKApiConfig.DEFAULT_API_VERSION, new OkHttpProvider(), 10000, 10000,
                new DefaultApiLogger(LazyKt.lazyOf(Logger.LogLevel.NONE), "VKServer"),
                LazyKt.lazyOf(""), LazyKt.lazyOf(""), true, LazyKt.lazyOf(false), 3,
                LazyKt.lazyOf("localhost:" + server.getPort()), "en",
                new VKPreferencesKeyValueStorage(context, "VKServer"));
        VKApiManager manager = new VKApiManager(config);
        manager.setCredentials(token, null);
        return manager;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            if (request.getPath().startsWith("/upload")) {
                return upload(request);
            }
            // Parameters are read only from the form-encoded POST body; ones sent in the query
            // string are not seen, unlike VK, which takes them there as well.
            HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
            Integer userId = tokens.get(form.queryParameter("access_token"));
            if (userId == null) {
                return error(5, "User authorization failed");
            }
            Object response;
            switch (request.getPath().substring("/method/".length())) {
                case "friends.get":
                    // Always returns bare ids and ignores fields, order, count and offset, unlike
                    // VK, where a fields parameter makes the items full user objects.
                    response = new JSONObject().put("count", friends.get(userId).size())
                            .put("items", new JSONArray(friends.get(userId)));
                    break;
                case "users.get":
                    response = users(form.queryParameter("user_ids"), form.queryParameter("fields"));
                    break;
                case "photos.getWallUploadServer":
                    response = new JSONObject().put("album_id", ALBUM_WALL).put("user_id", userId)
                            .put("upload_url", server.url("/upload").toString());
                    break;
                case "photos.saveWallPhoto":
                    byte[] photo = uploads.remove(form.queryParameter("photo"));
                    if (photo == null || photo.length == 0
                            || !ByteString.of(photo).md5().hex().equals(form.queryParameter("hash"))) {
                        return error(100, "One of the parameters specified was missing or invalid: photos_list is invalid");
                    }
                    response = new JSONArray().put(new JSONObject()
                            .put("id", ++savedPhotos).put("album_id", ALBUM_WALL).put("owner_id", userId));
                    break;
                case "wall.post":
                    String ownerId = form.queryParameter("owner_id");
                    JSONObject post = new JSONObject().put("post_id", posts.size() + 1)
                            .put("owner_id", ownerId == null ? userId : Integer.parseInt(ownerId))
                            .put("message", form.queryParameter("message"))
                            .put("attachments", form.queryParameter("attachments"))
                            .put("friends_only", form.queryParameter("friends_only"));
                    posts.add(post);
                    response = new JSONObject().put("post_id", post.getInt("post_id"));
                    break;
                default:
                    return error(3, "Unknown method passed");
            }
            return new MockResponse().setBody(new JSONObject().put("response", response).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONArray users(String userIds, String fields) throws JSONException {
        List<String> wanted = Arrays.asList(String.valueOf(fields).split(","));
        JSONArray result = new JSONArray();
        for (String id : userIds.split(",")) {
            JSONObject user = users.get(Integer.valueOf(id));
            if (user != null) {
                // Only id, names and photo_200 are ever returned and any other requested field is
                // ignored, unlike VK, which returns many more profile fields on request.
                JSONObject reply = new JSONObject(user, new String[] {"id", "first_name", "last_name"});
                if (wanted.contains("photo_200")) {
                    reply.put("photo_200", user.get("photo_200"));
                }
                result.put(reply);
            }
        }
        return result;
    }

    /** A multipart POST of one file: keeps its bytes and replies server, photo and hash. */
    private MockResponse upload(RecordedRequest request) throws JSONException {
        String contentType = request.getHeader("Content-Type");
        ByteString boundary = ByteString.encodeUtf8("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9));
        ByteString body = request.getBody().snapshot();
        int start = body.indexOf(ByteString.encodeUtf8("\r\n\r\n")) + 4;
        byte[] photo = body.substring(start, body.indexOf(boundary, start)).toByteArray();
        String key = "[\"" + UUID.randomUUID() + "\"]";
        uploads.put(key, photo);
        return new MockResponse().setBody(new JSONObject().put("server", 1).put("photo", key)
                .put("hash", ByteString.of(photo).md5().hex()).toString());
    }

    private static MockResponse error(int code, String message) throws JSONException {
        return new MockResponse().setBody(new JSONObject().put("error",
                new JSONObject().put("error_code", code).put("error_msg", message)).toString());
    }

    private class OkHttpProvider extends VKOkHttpProvider {
        private OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(certificates.sslSocketFactory(), certificates.trustManager()).build();

        @Override
        public OkHttpClient getClient() {
            return client;
        }

        @Override
        public void updateClient(BuilderUpdateFunction update) {
            client = update.update(client.newBuilder()).build();
        }
    }
}
