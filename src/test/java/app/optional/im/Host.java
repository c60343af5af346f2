package app.optional.im;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.IMConstants;
import com.bytedance.ttgame.sdk.module.bridge.IResultCallback;
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import imserver.ImServer;

/**
 * Plays the host's part under Robolectric: sets the application context, creates the module,
 * records every event it sends, and calls invoke, idling the main looper until the reply comes.
 */
public class Host {
    public static final Gson JSON = new GsonBuilder().serializeNulls().create();

    public static class Reply {
        public final boolean ok;
        public final Map<String, Object> body;
        private final String json;

        @SuppressWarnings("unchecked")
        Reply(boolean ok, HashMap result) {
            this.ok = ok;
            this.json = JSON.toJson(result);
            this.body = JSON.fromJson(json, Map.class);
        }

        public Object get(String key) {
            return body.get(key);
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> map(String key) {
            return (Map<String, Object>) body.get(key);
        }

        public String json() {
            return json;
        }
    }

    /** A 1 x 1 PNG. */
    public static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    public final IMBridgeModule module = new IMBridgeModule();
    /** Each event as "name json". */
    public final List<String> events = new ArrayList<>();

    public Host() {
        SdkCoreData.getInstance().setAppContext(RuntimeEnvironment.getApplication());
        module.setEventReceiver((name, data) -> events.add(name + " " + JSON.toJson(data)));
    }

    /** params is JSON; the reply is waited for at most five seconds, then everything queued settles. */
    public Reply call(String api, String params) {
        HashMap<String, Object> map = JSON.fromJson(params == null || params.isEmpty() ? "{}" : params,
                new TypeToken<HashMap<String, Object>>() {}.getType());
        final Reply[] reply = new Reply[1];
        module.invoke(api, map, new IResultCallback() {
            @Override
            public void onSuccess(HashMap result) {
                reply[0] = new Reply(true, result);
            }

            @Override
            public void onFailed(HashMap error) {
                reply[0] = new Reply(false, error);
            }
        });
        waitFor(() -> reply[0] != null);
        settle();
        return reply[0];
    }

    /** The events so far with the given name, as maps; all events so far are forgotten. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> take(String name) {
        List<Map<String, Object>> taken = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith(name + " ")) {
                taken.add(JSON.fromJson(event.substring(name.length() + 1), Map.class));
            }
        }
        events.clear();
        return taken;
    }

    /** A host on a server and client back at their start. */
    public static Host fresh() {
        ImServer.get().reset();
        service().logout();
        service().setConfig(null, null, false, 20, 20);
        ImSettings.REVERSE_LIST = false;
        settle();
        return new Host();
    }

    public static IIMService service() {
        return ServiceManager.get().getService(IIMService.class);
    }

    /** Signs the account in through the bridge and forgets the events so far. */
    public Host signIn(long uid) {
        call("loginIM", "{\"userID\":" + uid + ",\"token\":\"token-" + uid + "\"}");
        events.clear();
        return this;
    }

    /** Another account acting at the server directly: the peer. */
    public static ImServer peer(long uid) throws ImServer.ServerException {
        ImServer.get().login(uid, "token-" + uid);
        return ImServer.get();
    }

    /** A peer's text into a conversation, delivered to this client if it is connected. */
    public static String peerText(long from, String conversationId, String text) throws ImServer.ServerException {
        return ImServer.get().peerSend(from, conversationId, IMConstants.MsgType.TEXT, "{\"text\":\"" + text + "\"}").uuid;
    }

    /** The start of params naming the conversation, left open for more keys. */
    public static String cid(String conversationId) {
        return "{\"conversationId\":\"" + conversationId + "\"";
    }

    /** Writes the PNG into the app's files dir under the name. */
    public static File png(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), PNG);
        return file;
    }

    /** Creates a conversation through the bridge and returns its id. */
    public String create(int type, int inbox, long... others) {
        StringBuilder ids = new StringBuilder();
        for (long other : others) {
            ids.append(ids.length() == 0 ? "" : ",").append(other);
        }
        Reply reply = call("createConversationWithOtherParticipants", "{\"otherParticipants\":[" + ids + "],\"type\":" + type
                + ",\"inbox\":" + inbox + ",\"idempotentID\":\"c\"}");
        return (String) reply.get("conversationIdentifier");
    }

    public static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs until the background work queued so far, and what its results queue in turn, is done. */
    public static void settle() {
        for (int round = 0; round < 4; round++) {
            final boolean[] done = new boolean[1];
            AsyncRunner.run(() -> null, ignored -> done[0] = true);
            waitFor(() -> done[0]);
        }
    }
}
