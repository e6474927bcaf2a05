package ru.pelraro.mrgservice.vk.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.vk.MRGSVK;
import vkstub.VKServer;

@RunWith(RobolectricTestRunner.class)
public class VKRequestsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VKServer server;

    @Before
    public void setUp() throws Exception {
        server = new VKServer();
        server.addUser(1, "Ivan", "Petrov");
        server.addUser(2, "Anna", "Smirnova");
        server.addUser(3, "Oleg", "Ivanov");
        server.addUser(4, "Lena", "Orlova");
        // addFriends links both ways, so 2 and 3 also see 1 as a friend.
        server.addFriends(1, 2);
        server.addFriends(1, 3);
    }

    @After
    public void tearDown() throws Exception {
        // Shuts down the server so the next test starts on a fresh port with fresh state.
        server.stop();
    }

    /** Runs the command as the user, off the main thread as the SDK requires. */
    private <T> T run(final ApiCommand<T> command, int userId) throws Exception {
        // Each call signs in with a new token mapped to userId, so one server can be used as
        // different users.
        final VKApiManager manager = server.connect(RuntimeEnvironment.getApplication(), userId);
        // get() blocks until the command finishes; a failure inside execute surfaces as an
        // ExecutionException wrapping the SDK's exception, which refusedPhotoFailsThePost relies
        // on.
        return Executors.newSingleThreadExecutor().submit(() -> command.execute(manager)).get();
    }

    private String photo(String name, String content) throws Exception {
        File file = folder.newFile(name);
        // An empty content string gives a zero-length file, which VKServer rejects at
        // photos.saveWallPhoto.
        Files.write(file.toPath(), content.getBytes());
        return Uri.fromFile(file).toString();
    }

    @Test
    public void listsFriendsWithAvatars() throws Exception {
        List<MRGSUser> friends = run(new RqFriends(), 1);
        // Only 1's friends, 2 and 3, appear, in the order addFriends added them; user 4 is not a
        // friend.
        assertEquals(2, friends.size());
        MRGSUser anna = friends.get(0);
        assertEquals("2 Anna Smirnova", anna.getUserId() + " " + anna.getFirstName() + " " + anna.getLastName());
        // VKServer returns photo_200, of the form /u<id>_200.jpg on its own host, only when that
        // field is requested, so this also checks that RqFriends asked for it.
        assertTrue(anna.getAvatarUrl().endsWith("/u2_200.jpg"));
        assertEquals("3", friends.get(1).getUserId());
        // A user without friends must get an empty list, not an error.
        assertTrue(run(new RqFriends(), 4).isEmpty());
    }

    @Test
    public void postsMessageWithPhotosInOrder() throws Exception {
        List<String> photos = Arrays.asList(photo("a.jpg", "first"), photo("b.jpg", "second"));
        int postId = run(new RqPostOnWall(new MRGSVK.MRGSVKPostOnWall("1", "Hello", photos, true)), 1);

        JSONObject post = server.posts.get(0);
        assertEquals(post.getInt("post_id"), postId);
        assertEquals("Hello", post.getString("message"));
        // VKServer numbers saved photos 1, 2 in upload order, so photo1_1,photo1_2 shows both
        // photos were attached in list order.
        assertEquals("photo1_1,photo1_2", post.getString("attachments"));
        // friendsOnly true reaches the server as the string "1".
        assertEquals("1", post.getString("friends_only"));
    }

    @Test
    public void refusedPhotoFailsThePost() throws Exception {
        List<String> photos = Arrays.asList(photo("empty.jpg", ""));
        try {
            run(new RqPostOnWall(new MRGSVK.MRGSVKPostOnWall("1", "Hello", photos, false)), 1);
            fail();
        } catch (ExecutionException e) {
            // The SDK raises VKApiExecutionException for the error reply, and run wraps it.
            assertTrue(e.getCause() instanceof VKApiExecutionException);
        }
        // No wall.post may reach the server once a photo has failed.
        assertTrue(server.posts.isEmpty());
    }
}
