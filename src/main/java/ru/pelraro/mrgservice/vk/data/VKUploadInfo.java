/*
 * Value types for the three replies of a VK wall photo upload, used in order. VKServerUploadInfo
 * gives the URL to send the file to, and VKFileUploadInfo holds what that upload returns.
 * VKSaveInfo holds the saved photo, from which getAttachment builds the wall.post attachment.
 */
package ru.pelraro.mrgservice.vk.data;

/**
 * The replies of the steps of a VK wall photo upload.
 */
public class VKUploadInfo {

    /**
     * photos.getWallUploadServer: where the photo is sent.
     */
    public static class VKServerUploadInfo {
        public final String uploadUrl;
        public final int albumId;
        public final int userId;

        public VKServerUploadInfo(String uploadUrl, int albumId, int userId) {
            this.uploadUrl = uploadUrl;
            this.albumId = albumId;
            this.userId = userId;
        }
    }

    /**
     * The upload server's reply, passed on to photos.saveWallPhoto.
     */
    public static class VKFileUploadInfo {
        public final String server;
        public final String photo;
        public final String hash;

        public VKFileUploadInfo(String server, String photo, String hash) {
            this.server = server;
            this.photo = photo;
            this.hash = hash;
        }
    }

    /**
     * photos.saveWallPhoto: the saved photo.
     */
    public static class VKSaveInfo {
        public final int id;
        public final int albumId;
        public final int ownerId;

        public VKSaveInfo(int id, int albumId, int ownerId) {
            this.id = id;
            this.albumId = albumId;
            this.ownerId = ownerId;
        }

        /**
         * VK's attachment form, photo&lt;owner_id&gt;_&lt;id&gt;.
         */
        public String getAttachment() {
            // Owner 1 and id 2 give photo1_2, and a negative owner -5 gives photo-5_2, since
            // concatenation keeps the sign. VKRequestsTest expects two photos attached as
            // photo1_1,photo1_2.
            return "photo" + ownerId + "_" + id;
        }
    }
}
