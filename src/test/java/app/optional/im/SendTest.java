/*
 * Builds, sends and operates on messages, mostly through bridge calls. A construct call returns a
 * sendMessage map, send passes that map back in, and the onSendMessage event carries its result,
 * which the send helper hands out through a one-element array. Each test starts signed in as 1001
 * inside an entered type 2 conversation with 1002, with events cleared. Effects on the server side
 * are checked through ImServer queries such as messagesBefore. Image tests write the PNG into the
 * files dir first, and PictureProvider lets a content URI be resolved. Status numbers compare as
 * doubles because Gson parses them from JSON.
 */
package app.optional.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.IMConstants;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import imserver.ImServer;

/** Composing, sending and message operations. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
    private Host host;
    private final IIMService service = Host.service();
    private String cid;

    /** Serves pictures/NAME from the files dir, as a gallery app would. */
    public static class PictureProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // The override declares no checked exception, so a failure to open, such as a
                // missing file, is rethrown wrapped in IllegalStateException.
                return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()),
                        ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The remaining abstract methods are stubs: a fixed image type, and writes that change
         * nothing.
         */
        public String getType(Uri uri) { return "image/png"; }

        public Uri insert(Uri uri, ContentValues values) { return null; }

        public int delete(Uri uri, String selection, String[] args) { return 0; }

        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        host = Host.fresh().signIn(1001);
        cid = host.create(2, 0, 1002);
        // The conversation is entered so that messageAtIndex, getMessageWithID and list events
        // work on it.
        host.call("userWillEnterCurrentConversation", ids(null));
        host.events.clear();
    }

    /**
     * With a null id only the conversation is named, giving {"conversationId":"<cid>"}. Otherwise
     * messageId is appended.
     */
    private String ids(String messageId) {
        return "{\"conversationId\":\"" + cid + "\"" + (messageId == null ? "}" : ",\"messageId\":\"" + messageId + "\"}");
    }

    private Map<String, Object> construct(String api, String params) {
        Host.Reply reply = host.call(api, params);
        assertTrue(reply.ok);
        return reply.map("sendMessage");
    }

    /** Sends through the bridge; returns the message id, with the onSendMessage event's ret in ret. */
    private String send(Map<String, Object> message, Map<String, Object>[] ret) {
        // The message map is serialized again with Host.JSON, which keeps nulls. take returns only
        // onSendMessage events but forgets all recorded events.
        Host.Reply reply = host.call("sendMessage", "{\"conversationId\":\"" + cid + "\",\"message\":" + Host.JSON.toJson(message) + "}");
        ret[0] = (Map<String, Object>) host.take("onSendMessage").get(0).get("ret");
        return (String) reply.get("messageId");
    }

    private Map<String, Object> shown(String messageId) {
        return host.call("getMessageWithID", ids(messageId)).map("message");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aTextIsSentAndReadBack() throws Exception {
        Map<String, Object>[] ret = new Map[1];
        // A status of 0 means the send succeeded. The server copy, as 1002 sees it, has the same
        // uuid and 1001 as sender.
        String id = send(construct("constructTextMessage", "{\"text\":\"hi\"}"), ret);
        assertEquals(0.0, ret[0].get("status"));
        assertEquals(cid, ((Map<?, ?>) host.call("messageAtIndex", "{\"conversationId\":\"" + cid + "\",\"index\":0}").get("message")).get("conversationId"));
        assertEquals("hi", host.call("getTextContent", ids(id)).get("text"));
        ImServer.Message atServer = Host.peer(1002).messagesBefore(1002, cid, Long.MAX_VALUE, 1).get(0);
        assertEquals(id, atServer.uuid);
        assertEquals(1001, atServer.sender);

        // An empty conversation id, or params with no message at all, fail with -9999.
        assertEquals(-9999.0, host.call("sendMessage", "{\"conversationId\":\"\",\"message\":{}}").get("code"));
        assertEquals(-9999.0, host.call("sendMessage", ids(null)).get("code"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aVoiceMessageKeepsItsVoiceId() {
        Map<String, Object>[] ret = new Map[1];
        // getVoiceId gets the message map as shown by getMessageWithID as well as its ids, and
        // reads back the voice id given at construction.
        String id = send(construct("constructVoiceMessage", "{\"voiceId\":\"voice-7\"}"), ret);
        assertEquals(0.0, ret[0].get("status"));
        Host.Reply voice = host.call("getVoiceId", "{\"conversationId\":\"" + cid + "\",\"messageId\":\"" + id
                + "\",\"message\":" + Host.JSON.toJson(shown(id)) + "}");
        assertEquals("voice-7", voice.get("voiceID"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anImageIsUploadedThenSent() throws Exception {
        // Sending uploads the 1 x 1 PNG first. getImage then returns the server store's URL and
        // the dimensions given at construction.
        Map<String, Object> message = construct("constructImageMessage", "{\"imagePath\":\"" + Host.png("cat.png").getPath()
                + "\",\"imageWidth\":1,\"imageHeight\":1,\"mime\":\"image/png\",\"format\":\"png\"}");
        Map<String, Object>[] ret = new Map[1];
        String id = send(message, ret);
        assertEquals(0.0, ret[0].get("status"));
        Map<String, Object> image = host.call("getImage", ids(id)).map("image");
        assertEquals("http://localhost/imserver/store/1", image.get("url"));
        assertEquals(1.0, image.get("imageWidth"));
        assertEquals(1.0, image.get("imageHeight"));
    }

    @Test
    public void aContentUriIsCopiedIntoTheCacheDir() throws Exception {
        Host.png("dog.png");
        // Registers PictureProvider under the authority used in the path. Constructing then copies
        // the content into the cache dir, and the copy's bytes must equal PNG.
        Robolectric.setupContentProvider(PictureProvider.class, "app.optional.im.pictures");
        Map<String, Object> message = construct("constructImageMessage",
                "{\"imagePath\":\"content://app.optional.im.pictures/dog.png\",\"imageWidth\":1,\"imageHeight\":1}");
        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dog.png");
        assertEquals(copy.getPath(), message.get("imagePath"));
        assertArrayEquals(Host.PNG, Files.readAllBytes(copy.toPath()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFileThatCantBeReadFailsTheUpload() throws Exception {
        File file = Host.png("gone.png");
        Map<String, Object> message = construct("constructImageMessage", "{\"imagePath\":\"" + file.getPath() + "\"}");
        // The file is deleted after construction but before sending, so the upload fails with
        // fileUploadErrorCode 2 and the message at index 0 is marked FAIL.
        assertTrue(file.delete());
        Map<String, Object>[] ret = new Map[1];
        send(message, ret);
        assertEquals(2.0, ret[0].get("fileUploadErrorCode"));
        Map<?, ?> failed = (Map<?, ?>) host.call("messageAtIndex", "{\"conversationId\":\"" + cid + "\",\"index\":0}").get("message");
        assertEquals((double) IMConstants.MsgSendStatus.FAIL, failed.get("status"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aMessageMarkedAsSentStaysLocal() throws Exception {
        // skipRealSendAndMarkAsSent returns the message with bSkipRealSend set. Sending that
        // message reports success and a local count of 1, yet the server holds nothing for the
        // conversation.
        Map<String, Object> skip = host.call("skipRealSendAndMarkAsSent", "{\"sendMessage\":"
                + Host.JSON.toJson(construct("constructTextMessage", "{\"text\":\"local\"}")) + "}").map("sendMessage");
        assertEquals(true, skip.get("bSkipRealSend"));
        Map<String, Object>[] ret = new Map[1];
        String id = send(skip, ret);
        assertEquals(0.0, ret[0].get("status"));
        assertEquals((double) IMConstants.MsgSendStatus.SUCCESS, shown(id).get("status"));
        assertEquals(1, service.getMessageCount(cid));
        assertTrue(ImServer.get().messagesBefore(1001, cid, Long.MAX_VALUE, 10).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFailedSendIsSentAgain() throws Exception {
        // 1002 creates the group on the server. Syncing the conversation list brings it to the
        // client before it is entered, and removing 1001 afterwards makes the next send fail.
        String group = Host.peer(1002).createConversation(1002, 2, 0, Collections.singletonList(1001L), null, null).id;
        cid = group;
        service.syncConversationList();
        Host.settle();
        host.call("userWillEnterCurrentConversation", ids(null));
        ImServer.get().removeMembers(1002, group, Collections.singletonList(1001L));

        Map<String, Object>[] ret = new Map[1];
        String id = send(construct("constructTextMessage", "{\"text\":\"again\"}"), ret);
        // The send fails with USER_NOT_IN_CONVERSATION and the message is kept as FAIL. After 1001
        // is re-added, a resend delivers the same uuid. A second resend of the now-sent message
        // fails.
        assertEquals((double) IMConstants.MsgOpResultCode.USER_NOT_IN_CONVERSATION, ret[0].get("status"));
        assertEquals((double) IMConstants.MsgSendStatus.FAIL, shown(id).get("status"));

        ImServer.get().addMembers(1002, group, Collections.singletonList(1001L));
        Host.Reply resent = host.call("resendMessage", ids(id));
        assertTrue(resent.ok);
        assertEquals(0.0, resent.map("ret").get("status"));
        assertEquals(id, ImServer.get().messagesBefore(1002, group, Long.MAX_VALUE, 1).get(0).uuid);
        assertFalse(host.call("resendMessage", ids(id)).ok);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void messagesAreDeletedLocallyAndRecalledOnBothSides() throws Exception {
        Map<String, Object>[] ret = new Map[1];
        String first = send(construct("constructTextMessage", "{\"text\":\"one\"}"), ret);
        String second = send(construct("constructTextMessage", "{\"text\":\"two\"}"), ret);
        host.events.clear();

        // A local delete produces list reason 4 and leaves only the second message.
        assertTrue(host.call("deleteMessageID", ids(first)).ok);
        assertEquals(4.0, host.take("onIMMessageListUpdated").get(0).get("reason"));
        assertEquals(1, service.getMessageCount(cid));

        // Recalling one's own message marks it recalled on the client and on the server.
        assertTrue(host.call("recallMessage", ids(second)).ok);
        assertEquals(true, shown(second).get("isRecalled"));
        assertTrue(Host.peer(1002).messagesBefore(1002, cid, Long.MAX_VALUE, 1).get(0).recalled);

        // A peer's recall reaches the client after settle. Recalling a peer's message through the
        // bridge fails.
        String fromPeer = Host.peerText(1002, cid, "oops");
        ImServer.get().recall(1002, cid, fromPeer);
        Host.settle();
        assertEquals(true, shown(fromPeer).get("isRecalled"));
        assertFalse(host.call("recallMessage", ids(fromPeer)).ok);

        // An empty message id or an empty conversation id fails with -9999.
        assertEquals(-9999.0, host.call("deleteMessageID", ids("")).get("code"));
        assertEquals(-9999.0, host.call("recallMessage", "{\"conversationId\":\"\",\"messageId\":\"x\"}").get("code"));
    }

    @Test
    public void theMediaFormReportsTheUploadAndTheSend() throws Exception {
        // Uses the service's media form directly. The dimensions are set in the content JSON, and
        // the attachment is the PNG written into the files dir.
        IMMessage image = new IMMessage();
        image.msgType = IMConstants.MsgType.IMAGE;
        image.content = "{\"GMImageWidth\":1,\"GMImageHeight\":1}";
        image.attachmentPath = Host.png("bird.png").getPath();
        List<String> heard = new ArrayList<>();
        MediaMsgUploadListener upload = new MediaMsgUploadListener() {
            public void onUploadProgress(String id) { heard.add("progress"); }
            public void onUploadSuccess(String id, boolean all) { heard.add("uploaded " + all); }
            public void onUploadFail(String id, boolean all) { heard.add("failed"); }
            public void onGetUrlSuccess(String id, boolean all) { heard.add("url " + all); }
            public void onGetUrlFail(String id, boolean all) { heard.add("no url"); }
        };
        MsgOpResult[] result = new MsgOpResult[1];
        IMMessage[] sent = new IMMessage[1];
        service.sendMessage(cid, image, upload, (r, m) -> {
            result[0] = r;
            sent[0] = m;
        });
        Host.settle();
        // The exact callback order is progress, upload success, then URL success, each with the
        // flag true. The send result is 0, and the image URL comes from the server store.
        assertEquals(Arrays.asList("progress", "uploaded true", "url true"), heard);
        assertEquals(0, result[0].resultCode);
        assertEquals("http://localhost/imserver/store/1", sent[0].getImgDataFromContent().url);
    }
}
