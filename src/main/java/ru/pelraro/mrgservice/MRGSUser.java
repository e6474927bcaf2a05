/*
 * Immutable value holding a user's id, first and last name and avatar URL, filled by
 * Utility.vkJsonUserToMRGSUser from VK users.get replies.
 */
package ru.pelraro.mrgservice;

/**
 * A user of a social network as the SDK hands it to the app.
 */
public class MRGSUser {

    private final String userId;
    private final String firstName;
    private final String lastName;
    /**
     * May be null when the reply carried no photo_200.
     */
    private final String avatarUrl;

    public MRGSUser(String userId, String firstName, String lastName, String avatarUrl) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.avatarUrl = avatarUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
