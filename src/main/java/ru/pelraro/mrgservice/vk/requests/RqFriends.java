/*
 * Loads the friend list as MRGSUser objects through the VK SDK in two sequential calls run by
 * VKApiManager. friends.get yields numeric ids, which FriendsParser converts to strings. users.get
 * then fetches those users with the photo_200 field, and UsersParser maps the result. Both calls
 * use the API version from the manager's config. Either parser turns a JSONException into
 * VKApiIllegalResponseException, and network or API failures from manager.execute propagate out of
 * onExecute.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.vk.data.Utility;

public class RqFriends extends ApiCommand<List<MRGSUser>> {

    private static final String FRIENDS = "friends.get";
    private static final String USERS = "users.get";

    @Override
    protected List<MRGSUser> onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        VKMethodCall.Builder builder = new VKMethodCall.Builder();
        builder.method(FRIENDS);
        builder.version(manager.getConfig().getVersion());
        // friends.get is sent with no arguments besides the version.
        final List<String> ids = manager.execute(builder.build(), new FriendsParser());

        // Skips users.get when there are no ids. An unparsable response throws instead.
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }

        VKMethodCall.Builder userBuilder = new VKMethodCall.Builder();
        userBuilder.method(USERS);
        userBuilder.args("fields", "photo_200");
        // All ids go in one comma-joined argument, e.g. ["5", "17"] becomes "5,17"; no batching is
        // done.
        userBuilder.args("user_ids", MRGSStringUtils.join(ids, ","));
        userBuilder.version(manager.getConfig().getVersion());
        return manager.execute(userBuilder.build(), new UsersParser());
    }

    /**
     * Expects {"response":{"items":[...]}} holding integer ids, e.g. items [5, 17] gives ["5",
     * "17"]; a missing key or a non-integer item throws.
     */
    private static class FriendsParser implements VKApiResponseParser<List<String>> {

        @Override
        public List<String> parse(String response) throws VKApiException {
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray users = jsonObject.getJSONObject("response").getJSONArray("items");
                List<String> result = new ArrayList<String>(users.length());
                for (int i = 0; i < users.length(); i++) {
                    result.add(String.valueOf(users.getInt(i)));
                }
                return result;
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    private static class UsersParser implements VKApiResponseParser<List<MRGSUser>> {

        @Override
        public List<MRGSUser> parse(String response) throws VKApiException {
            try {
                JSONObject result = new JSONObject(response);
                // Expects a top-level "response" array of user objects. One bad element fails
                // the whole call.
                JSONArray usersArray = result.getJSONArray("response");
                List<MRGSUser> usersList = new ArrayList<MRGSUser>(usersArray.length());
                for (int i = 0; i < usersArray.length(); i++) {
                    // Users are added in the order the response lists them; the field mapping is
                    // left to Utility.vkJsonUserToMRGSUser.
                    usersList.add(Utility.vkJsonUserToMRGSUser(usersArray.getJSONObject(i)));
                }
                return usersList;
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }
}
