/*
 * Publishes a wall post through the VK SDK and returns its post id. When photos are given,
 * photos.getWallUploadServer is called once. Each photo in turn is then POSTed to the returned
 * upload URL and registered with photos.saveWallPhoto, and the resulting attachment strings are
 * joined into the wall.post call. All steps run sequentially in onExecute, so any upload or save
 * failure throws before wall.post is sent. Every parser maps a JSONException to
 * VKApiIllegalResponseException.
 */
package ru.pelraro.mrgservice.vk.requests;

import android.net.Uri;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKHttpPostCall;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.vk.MRGSVK;
import ru.pelraro.mrgservice.vk.data.VKUploadInfo;

public class RqPostOnWall extends ApiCommand<Integer> {

    /**
     * Retry count for each photo file upload POST; the API method calls set none here.
     */
    private static final int RETRY_COUNT = 3;
    private final MRGSVK.MRGSVKPostOnWall post;

    public RqPostOnWall(MRGSVK.MRGSVKPostOnWall post) {
        this.post = post;
    }

    @Override
    protected Integer onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        VKMethodCall.Builder builder = new VKMethodCall.Builder();
        builder.method("wall.post");
        // The boolean is sent as 1 or 0.
        builder.args("friends_only", post.isFriendsOnly() ? 1 : 0);
        builder.version(manager.getConfig().getVersion());
        // Message and owner_id are omitted when empty, leaving the server's defaults.
        if (!MRGSStringUtils.isEmpty(post.getMessage())) {
            builder.args("message", post.getMessage());
        }
        if (!MRGSStringUtils.isEmpty(post.getUserId())) {
            // A non-numeric user id throws NumberFormatException out of onExecute before any
            // request is made.
            builder.args("owner_id", Integer.parseInt(post.getUserId()));
        }
        if (post.getPhotoUris() != null && !post.getPhotoUris().isEmpty()){
            // One upload server is fetched and reused for every photo.
            VKUploadInfo.VKServerUploadInfo uploadInfo = getServerUploadInfo(manager);
            List<String> attachments = new ArrayList<String>(post.getPhotoUris().size());
            // Photos upload in list order, so the attachments keep that order, e.g. two photos
            // give "first,second".
            for (String photoUri : post.getPhotoUris()) {
                attachments.add(uploadPhoto(photoUri, uploadInfo, manager));
            }
            builder.args("attachments", MRGSStringUtils.join(attachments, ","));
        }

        return manager.execute(builder.build(), new ResponseApiParser());
    }

    private VKUploadInfo.VKServerUploadInfo getServerUploadInfo(VKApiManager manager)
            throws InterruptedException, IOException, VKApiException {
        VKMethodCall.Builder builder = new VKMethodCall.Builder();
        builder.method("photos.getWallUploadServer");
        builder.version(manager.getConfig().getVersion());
        return manager.execute(builder.build(), new ServerUploadInfoParser());
    }

    /**
     * Takes two steps per photo: a multipart upload of the file to the upload server, then
     * saveWallPhoto with the server, photo and hash that upload returned. The saved photo's
     * getAttachment string is the result.
     */
    private String uploadPhoto(String filePath, VKUploadInfo.VKServerUploadInfo uploadInfo, VKApiManager manager)
            throws InterruptedException, IOException, VKApiException {
        VKHttpPostCall.Builder builder = new VKHttpPostCall.Builder();
        builder.url(uploadInfo.uploadUrl);
        // The file is sent as field "photo" named image.jpg, whatever its actual format.
        builder.args("photo", Uri.parse(filePath), "image.jpg");
        // 5 minutes = 300000 ms for the upload call.
        builder.timeout(TimeUnit.MINUTES.toMillis(5));
        builder.retryCount(RETRY_COUNT);
        VKUploadInfo.VKFileUploadInfo uploadFileInfo = manager.execute(builder.build(), null, new FileUploadInfoParser());

        VKMethodCall.Builder saveBuilder = new VKMethodCall.Builder();
        saveBuilder.method("photos.saveWallPhoto");
        saveBuilder.args("server", uploadFileInfo.server);
        saveBuilder.args("photo", uploadFileInfo.photo);
        saveBuilder.args("hash", uploadFileInfo.hash);
        saveBuilder.version(manager.getConfig().getVersion());
        VKUploadInfo.VKSaveInfo saveInfo = manager.execute(saveBuilder.build(), new SaveInfoParser());

        return saveInfo.getAttachment();
    }

    private static class ResponseApiParser implements VKApiResponseParser<Integer> {

        @Override
        public Integer parse(String response) throws VKApiException {
            try {
                // A missing "response" object throws, but a missing post_id yields -1.
                JSONObject result = new JSONObject(response).getJSONObject("response");
                return result.optInt("post_id", -1);
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    //Internal parsers
    private static class ServerUploadInfoParser implements VKApiResponseParser<VKUploadInfo.VKServerUploadInfo> {

        @Override
        public VKUploadInfo.VKServerUploadInfo parse(String response) throws VKApiException {
            try {
                JSONObject responseObj = new JSONObject(response).getJSONObject("response");
                return new VKUploadInfo.VKServerUploadInfo(
                        responseObj.getString("upload_url"),
                        responseObj.getInt("album_id"),
                        responseObj.getInt("user_id")
                );
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    private static class FileUploadInfoParser implements VKApiResponseParser<VKUploadInfo.VKFileUploadInfo> {

        @Override
        public VKUploadInfo.VKFileUploadInfo parse(String response) throws VKApiException {
            try {
                // The upload server's reply is read at top level, without the "response" wrapper
                // that the API parsers unwrap.
                JSONObject responseObj = new JSONObject(response);
                return new VKUploadInfo.VKFileUploadInfo(
                        responseObj.getString("server"),
                        responseObj.getString("photo"),
                        responseObj.getString("hash")
                );
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    private static class SaveInfoParser implements VKApiResponseParser<VKUploadInfo.VKSaveInfo> {

        @Override
        public VKUploadInfo.VKSaveInfo parse(String response) throws VKApiException {
            try {
                // saveWallPhoto's reply is an array; only its first element is read, and an empty
                // array throws.
                JSONObject responseObj = new JSONObject(response)
                        .getJSONArray("response")
                        .getJSONObject(0);
                return new VKUploadInfo.VKSaveInfo(
                        responseObj.getInt("id"),
                        responseObj.getInt("album_id"),
                        responseObj.getInt("owner_id")
                );
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }
}
