/*
 * Holds the VK data types the app passes into the SDK. MRGSVKPostOnWall carries one wall post's
 * author id, text, photo URIs and friends-only flag for RqPostOnWall.
 */
package ru.pelraro.mrgservice.vk;

import java.util.List;

public class MRGSVK {

    /**
     * A post on a VK wall, as RqPostOnWall sends it. photoUris are file:// or content:// URIs.
     */
    public static class MRGSVKPostOnWall {
        private final String userId;
        private final String message;
        private final List<String> photoUris;
        /**
         * VKRequestsTest expects true to reach the server as friends_only "1".
         */
        private final boolean friendsOnly;

        public MRGSVKPostOnWall(String userId, String message, List<String> photoUris, boolean friendsOnly) {
            this.userId = userId;
            this.message = message;
            // The list is kept as given, not copied, so later changes by the caller show through
            // getPhotoUris.
            this.photoUris = photoUris;
            this.friendsOnly = friendsOnly;
        }

        public String getUserId() {
            return userId;
        }

        public String getMessage() {
            return message;
        }

        public List<String> getPhotoUris() {
            return photoUris;
        }

        public boolean isFriendsOnly() {
            return friendsOnly;
        }
    }
}
