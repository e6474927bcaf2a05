/*
 * Converts one VK JSON user object into an MRGSUser.
 */
package ru.pelraro.mrgservice.vk.data;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSUser;

public class Utility {

    /**
     * One element of a users.get response. A missing id or name throws; a missing photo_200
     * gives a null avatar URL.
     */
    public static MRGSUser vkJsonUserToMRGSUser(JSONObject user) throws JSONException {
        // getString also coerces a numeric id such as 2 to "2", which is how VKRequestsTest reads
        // ids back.
        return new MRGSUser(
                user.getString("id"),
                user.getString("first_name"),
                user.getString("last_name"),
                user.optString("photo_200", null)
        );
    }
}
