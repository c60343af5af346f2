/*
 * Bridges a host layer to an instant-messaging service. invoke turns each api string into typed
 * arguments read from the params map with JsonMaps, passes them to a handler method, and answers
 * through the IResultCallback. Queries answer at once through putResult. Conversation, member,
 * message, broadcast and block-list operations answer later, from the service listener, after
 * service models are converted by ModelConverter and JsonMaps. Changes the service reports are
 * pushed to the host as named events through sendEvent, from the token listener and from the
 * observers registered by the data-source and enter-conversation calls. Every reply map starts as
 * JsonMaps.buildResult(code, message), and failed argument checks answer OTHER_ERROR before the
 * service is touched.
 */
package app.optional.im;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.IMConstants;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMBlockListUser;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMBroadCastRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConfig;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversation;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversationOperationRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMImage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessageRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMUserProfile;
import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;
import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMBlockUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMDetailUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;
import com.bytedance.ttgame.module.im.api.model.MsgImgData;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;
import com.bytedance.ttgame.sdk.module.bridge.IResultCallback;
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData;
import com.google.gson.reflect.TypeToken;

import app.main.BaseBridgeModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

/**
 * sendEvent is inherited from BaseBridgeModule and is the only path for pushed events. The module
 * itself holds no conversation or message state beyond the shared tokenListener; handlers look up
 * IIMService from ServiceManager on each call instead of caching it.
 */
public class IMBridgeModule extends BaseBridgeModule {
    public static final String SERVICE_NAME = "IMBridgeService";
    /**
     * Default chunk size in bytes for the two-argument copyStream. It sets how many bytes each
     * read may return, not a limit on the total copied.
     */
    private static final int BUFFER_SIZE = 8024;


    /**
     * Kept as a single field so that the object loginIM passes to addTokenListener is the same one
     * logoutIM passes to removeTokenListener. When the service reports the token invalid, the host
     * gets onIMTokenExpired with no payload; refreshIMToken is the bridge call that supplies a new
     * token.
     */
    private TokenListener tokenListener = new TokenListener() {
        @Override
        public void onTokenInvalid() {
            IMBridgeModule.this.sendEvent("onIMTokenExpired", null);
        }
    };

    /**
     * Bridge name the host uses to address this module.
     */
    @Override
    public String getName() {
        return "IMBridge";
    }

    /**
     * Returns false for every request code and ignores the intent; no call in this module starts
     * an activity for a result.
     */
    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Dispatches one host call by api name. Some cases answer call directly; others hand call to a
     * method that answers when the service responds; a few answer at once and report the real
     * outcome later as events. An api name not listed reaches default, and call is never answered
     * for it.
     */
    @Override
    public void invoke(String api, HashMap params, IResultCallback call) {
        switch (api) {
            case "loginIM":
                // userID is read as a long and token as a string; both go to the service
                // unchanged.
                long userID = JsonMaps.getLong(params, "userID");
                String token = JsonMaps.getString(params, "token");

                // The login outcome does not go through call. Success and failure are both sent as
                // the onloginIM event, with code 0 or the service error code and extra info. call
                // is answered below with an empty map before the service has finished.
                login(userID, token, new IResultCallback() {
                    @Override
                    public void onSuccess(HashMap result) {
                        // triggers event
                        IMBridgeModule.this.sendEvent("onloginIM", result);
                    }

                    @Override
                    public void onFailed(HashMap error) {
                        IMBridgeModule.this.sendEvent("onloginIM", error);
                    }
                });
                // Added on every loginIM, whatever the login result turns out to be.
                addTokenListener(tokenListener);
                call.onSuccess(new HashMap());
                break;

            case "logoutIM":
                logout();
                // logout runs first, then the listener instance that loginIM added is detached.
                // The host is answered with an empty map without waiting on the service.
                removeTokenListener(tokenListener);
                call.onSuccess(new HashMap());
                break;

            case "refreshIMToken":
                // token was declared in the loginIM case. All cases share one switch scope, so it
                // is only reassigned here. ret, messageId, convId, users, inbox, userId, cursor and
                // the block-list variables are reused the same way below.
                token = JsonMaps.getString(params, "token");
                // Fire-and-forget: the service outcome of the refresh is not observed, so the
                // empty success map only means the request was passed on.
                refreshToken(token);
                call.onSuccess(new HashMap());
                break;

            case "configIM":
                // setConfig reads roleID, serverID, isNeedShark, initialMessageCount and
                // messageCountPerPage from this object.
                GMIMConfig imConfig = JsonMaps.getObject(params, "config", GMIMConfig.class);
                setConfig(imConfig);
                call.onSuccess(new HashMap());
                break;


            case "initConversationDataSourceWithInboxes":
                // inboxes arrives as a list of longs. The id returned by initWithInboxes names a
                // data source that numberOfConversations and conversationAtIndex address later via
                // conversationDataSourceID.
                List<Long> inboxes = JsonMaps.getLongList(params, "inboxes");
                String conversationDataSourceId = initWithInboxes(inboxes);
                // Each callback becomes a host event. Conversation and member updates carry only
                // the conversation id. The list-change event also carries the data source id
                // captured from this call, so a host holding several sources can tell which one
                // changed.
                IIMSimpleConversationObserver observer = new IIMSimpleConversationObserver() {
                    @Override
                    public void onConversationUpdate(String conversationId) {
                        HashMap<String, String> param = new HashMap<>();
                        param.put("conversationId", conversationId);
                        IMBridgeModule.this.sendEvent("onIMConversationUpdated", param);
                    }

                    @Override
                    public void onMemberUpdate(String conversationId) {
                        HashMap<String, String> param = new HashMap<>();
                        param.put("conversationId", conversationId);
                        IMBridgeModule.this.sendEvent("onIMParticipantsUpdated", param);
                    }

                    @Override
                    public void onConversationListChange(List<String> beforeUpdateList, List<String> afterUpdateList) {
                        HashMap<String, Object> param = new HashMap<>();
                        param.put("conversationDataSourceID", conversationDataSourceId);
                        param.put("beforeUpdateConversationIds", beforeUpdateList);
                        param.put("afterUpdateConversationIds", afterUpdateList);
                        IMBridgeModule.this.sendEvent("onConversationDataSourceDidUpdate", param);
                    }

                    // Only the before/after form of the list change is forwarded; this no-argument
                    // form sends nothing.
                    @Override
                    public void onConversationListChange() {
                    }

                };
                // Registered only after initWithInboxes has produced the id the observer is keyed
                // on.
                registerConversationObserver(conversationDataSourceId, observer);
                putResult(call, "conversationDataSourceID", conversationDataSourceId);
                break;

            case "numberOfConversations":
                String dataSourceId = JsonMaps.getString(params, "conversationDataSourceID");
                // Answered synchronously from the service count for that data source.
                int ret = getConversationCount(dataSourceId);
                putResult(call, "count", ret);

                break;

            case "conversationAtIndex":
                dataSourceId = JsonMaps.getString(params, "conversationDataSourceID");
                // The index is passed to the service as given; unlike messageAtIndex, there is no
                // reordering for conversations.
                int idx = JsonMaps.getInt(params, "index");
                GMIMConversation conv = getConversationAt(dataSourceId, idx);
                putResult(call, "conversation", JsonMaps.toMap(conv));

                break;

            case "getConversationWithID":
                String conversationID = JsonMaps.getString(params, "conversationId");
                // Missing conversations reach toBridgeConversation as null, and the answer is
                // whatever JsonMaps.toMap makes of that result.
                conv = getConversationById(conversationID);
                putResult(call, "conversation", JsonMaps.toMap(conv));

                break;

            case "updateCurrentIfNeeded":
                String convId = JsonMaps.getString(params, "conversationId");
                // Validation and the reply, with code only and no ret map, happen inside
                // updateConversation.
                updateConversation(convId, call);
                break;

            case "setName":
                convId = JsonMaps.getString(params, "conversationId");
                String name = JsonMaps.getString(params, "name");
                // Name, desc, icon and notice share one reply shape. Code and extraInfo from the
                // service result are at the top level, plus a ret map built by
                // ModelConverter.toOperationRet.
                setConversationName(convId, name, call);
                break;

            case "setDesc":
                convId = JsonMaps.getString(params, "conversationId");
                String desc = JsonMaps.getString(params, "desc");
                setConversationDesc(convId, desc, call);
                break;

            case "setIcon":
                convId = JsonMaps.getString(params, "conversationId");
                String icon = JsonMaps.getString(params, "icon");
                setConversationIcon(convId, icon, call);
                break;

            case "setNotice":
                convId = JsonMaps.getString(params, "conversationId");
                String notice = JsonMaps.getString(params, "notice");
                setConversationNotice(convId, notice, call);
                break;

            case "createConversationWithOtherParticipants":
                List<Long> users = JsonMaps.getLongList(params, "otherParticipants");
                // Type and inbox are read as ints. idempotentID is passed through so the service
                // can recognise a repeated create request.
                int convType = JsonMaps.getInt(params, "type");
                int inboxId = JsonMaps.getInt(params, "inbox");
                String idempotentId = JsonMaps.getString(params, "idempotentID");
                createConversation(users, convType, inboxId, idempotentId, call);
                break;

            case "deleteWithMode":
                convId = JsonMaps.getString(params, "conversationId");
                // In deleteConversation, mode 0 maps to isSync true and every other value maps to
                // false.
                int mode = JsonMaps.getInt(params, "mode");
                deleteConversation(convId, mode, call);
                break;

            case "deleteAllMessages":
                convId = JsonMaps.getString(params, "conversationId");
                clearConversationMessages(convId, call);
                break;

            case "addParticipants":
                convId = JsonMaps.getString(params, "conversationId");
                users = JsonMaps.getLongList(params, "participants");
                // bizExtension is read as a string map and goes to the service unchanged; the same
                // key is used for removeParticipants.
                Map<String, String> bizExtInfo = JsonMaps.getStringMap(params, "bizExtension");
                addMembers(convId, users, bizExtInfo, call);
                break;

            case "removeParticipants":
                convId = JsonMaps.getString(params, "conversationId");
                users = JsonMaps.getLongList(params, "participants");
                bizExtInfo = JsonMaps.getStringMap(params, "bizExtension");
                removeMembers(convId, users, bizExtInfo, call);
                break;

            case "leaveConversation":
                convId = JsonMaps.getString(params, "conversationId");
                leaveConversation(convId, call);
                break;

            case "dismissConversation":
                convId = JsonMaps.getString(params, "conversationId");
                dissolveConversation(convId, call);
                break;

            case "setRoleForParticipant":
                convId = JsonMaps.getString(params, "conversationId");
                long userId = JsonMaps.getLong(params, "participant");
                int role = JsonMaps.getInt(params, "role");
                setMemberRole(convId, userId, role, call);
                break;

            case "setAliasForParticipant":
                convId = JsonMaps.getString(params, "conversationId");
                userId = JsonMaps.getLong(params, "participant");
                String alias = JsonMaps.getString(params, "alias");
                setMemberName(convId, userId, alias, call);
                break;

            case "setDraft":
                convId = JsonMaps.getString(params, "conversationId");
                String draft = JsonMaps.getString(params, "draft");
                // No validation and no service callback. The host always gets an empty success
                // map, even for an empty conversation id.
                saveDraft(convId, draft);
                call.onSuccess(new HashMap());
                break;

            case "setMute":
                convId = JsonMaps.getString(params, "conversationId");
                // shouldMute is read as a boolean; setConversationMute answers call through the
                // service listener.
                boolean mute = JsonMaps.getBoolean(params, "shouldMute");
                setConversationMute(convId, mute, call);
                break;

            case "userWillEnterCurrentConversation":
                convId = JsonMaps.getString(params, "conversationId");
                // Events from this observer are already reordered by enterChatRoom when
                // keepMessageOrder is off. This layer only copies the ids, reason, and insert and
                // delete lists into the event map; the insert and delete lists may be null.
                enterChatRoom(convId, new IIMSimpleMessageObserver() {
                    @Override
                    public void onMessageUpdate(String conversationId, String messageId) {
                        HashMap<String, String> param = new HashMap<>();
                        param.put("conversationId", conversationId);
                        param.put("messageId", messageId);
                        IMBridgeModule.this.sendEvent("onIMMessageUpdated", param);
                    }

                    @Override
                    public void onMessageListChange(String conversationId, int reason,
                                                    @NonNull List<String> beforeUpdateList, @NonNull List<String> afterUpdateList,
                                                    @Nullable List<String> insertMsgIds, @Nullable List<String> deleteMsgIds) {
                        HashMap<String, Object> param = new HashMap<>();
                        param.put("conversationId", conversationId);
                        param.put("beforeUpdateMessageIds", beforeUpdateList);
                        param.put("afterUpdateMessageIds", afterUpdateList);
                        param.put("reason", reason);
                        param.put("insertMessageIds", insertMsgIds);
                        param.put("deleteMessageIds", deleteMsgIds);
                        IMBridgeModule.this.sendEvent("onIMMessageListUpdated", param);
                    }
                });

                // call is answered right after the observer is handed to the service, not when the
                // first message event arrives.
                call.onSuccess(new HashMap());
                break;

            case "userWillExitCurrentConversation":
                convId = JsonMaps.getString(params, "conversationId");
                // Leaves the conversation entered above; the host is answered without a service
                // result.
                exitChatRoom(convId);
                call.onSuccess(new HashMap());
                break;

            case "fetchConversationAllParticipants":
                convId = JsonMaps.getString(params, "conversationId");
                fetchConversationParticipants(convId, call);
                break;

            case "markAllMessagesAsRead":
                convId = JsonMaps.getString(params, "conversationId");
                // Answered with an empty success map regardless of what markConversationRead
                // returns.
                markConversationRead(convId);

                call.onSuccess(new HashMap());
                break;

            case "sendMessage":
                String targetConvId = JsonMaps.getString(params, "conversationId");
                GMIMSendMessage sendMessage = JsonMaps.getObject(params, "message", GMIMSendMessage.class);

                // Both checks run before sendMessage, which dereferences the message without
                // checking it. Each failure answers OTHER_ERROR and breaks out of the case.
                if (TextUtils.isEmpty(targetConvId)) {
                    call.onFailed(JsonMaps.buildResult(IMConstants.GenericResultCode.OTHER_ERROR, "empty conversationId "+targetConvId));
                    break;
                }
                if (sendMessage == null) {
                    call.onFailed(JsonMaps.buildResult(IMConstants.GenericResultCode.OTHER_ERROR, "message == null"));
                    break;
                }

                // sendMessage returns the local message id at once; the send result arrives later
                // through this callback. Both branches send onSendMessage and then
                // onIMMessageUpdated. On failure the id comes from the error map, which the
                // upload-error path fills. For a real send, sendMessage's own listeners also emit
                // onIMMessageUpdated, so the host can see that event from both places for one
                // message.
                String messageId = sendMessage(targetConvId, sendMessage, new IResultCallback() {
                    @Override
                    public void onSuccess(HashMap result) {
                        IMBridgeModule.this.sendEvent("onSendMessage", result);

                        HashMap<String, Object> param = new HashMap<>();
                        param.put("conversationId", targetConvId);
                        param.put("messageId", result.get("messageId"));
                        IMBridgeModule.this.sendEvent("onIMMessageUpdated", param);
                    }

                    @Override
                    public void onFailed(HashMap error) {
                        IMBridgeModule.this.sendEvent("onSendMessage", error);

                        HashMap<String, Object> param = new HashMap<>();
                        param.put("conversationId", targetConvId);
                        param.put("messageId", error.get("messageId"));
                        IMBridgeModule.this.sendEvent("onIMMessageUpdated", param);
                    }
                });
                // call is answered only when an id came back. With an empty or null id, call gets
                // no answer here, and the outcome reaches the host only as events.
                if (!TextUtils.isEmpty(messageId)) {
                    putResult(call, "messageId", messageId);
                }
                break;

            case "resendMessage":
                convId = JsonMaps.getString(params, "conversationId");
                String msgId = JsonMaps.getString(params, "messageId");
                // Both ids are checked for emptiness inside resendMessage before the service is
                // called.
                resendMessage(convId, msgId, call);
                break;

            case "getMessageWithID":
                convId = JsonMaps.getString(params, "conversationId");
                messageId = JsonMaps.getString(params, "messageId");
                // getMessageById also finds a message that is not in the loaded window if it is
                // the conversation's last message.
                GMIMMessage gmMessage = getMessageById(convId, messageId);
                putResult(call, "message", JsonMaps.toMap(gmMessage));
                break;

            case "deleteMessageID":
                convId = JsonMaps.getString(params, "conversationId");
                messageId = JsonMaps.getString(params, "messageId");
                deleteMessage(convId, messageId, call);
                break;

            case "numberOfMessages":
                convId = JsonMaps.getString(params, "conversationId");
                // ret is the int declared in numberOfConversations; here it holds the message
                // count of the conversation.
                ret = getMessageCount(convId);

                putResult(call, "count", ret);
                break;

            case "messageAtIndex":
                convId = JsonMaps.getString(params, "conversationId");
                // When keepMessageOrder is off, getMessageAt mirrors this index, so it refers to
                // the same order the host saw in onIMMessageListUpdated.
                int position = JsonMaps.getInt(params, "index");
                GMIMMessage message = getMessageAt(convId, position);
                putResult(call, "message", JsonMaps.toMap(message));
                break;

            case "loadOlderMessages":
                convId = JsonMaps.getString(params, "conversationId");
                // Fails with CONVERSATION_NOT_FOUND before any loading if the conversation is not
                // known to the service; the new messages then surface through the list-change
                // events.
                loadOlderMessages(convId, call);

                break;

            case "loadNewerMessages":
                convId = JsonMaps.getString(params, "conversationId");
                loadNewerMessages(convId, call);
                break;

            case "constructTextMessage":
                String content = JsonMaps.getString(params, "text");
                GMIMSendMessage resultMessage = constructTextMessage(content);
                // Same reply shape as the success path of constructImageMessage: code 0, success
                // true and the built message under sendMessage, so the host can treat text, image
                // and voice construction alike.
                HashMap textResult = JsonMaps.buildResult(0, "");
                textResult.put("success", true);
                textResult.put("sendMessage", JsonMaps.toMap(resultMessage));
                call.onSuccess(textResult);
                break;

            case "constructImageMessage":
                String path = JsonMaps.getString(params, "imagePath");
                int origWidth = JsonMaps.getInt(params, "imageWidth");
                int origHeight = JsonMaps.getInt(params, "imageHeight");
                String mimeType = JsonMaps.getString(params, "mime");
                String format = JsonMaps.getString(params, "format");
                int thumbWidth = JsonMaps.getInt(params, "thumbWidth");
                int thumbHeight = JsonMaps.getInt(params, "thumbHeight");
                int previewWidth = JsonMaps.getInt(params, "previewWidth");
                int previewHeight = JsonMaps.getInt(params, "previewHeight");
                // Answered later, from a background task, because the image path may first have to
                // be copied out of a content Uri.
                constructImageMessage(path, origWidth, origHeight, mimeType, format, thumbWidth, thumbHeight,
                        previewWidth, previewHeight, call);
                break;

            case "constructVoiceMessage":
                String voiceId = JsonMaps.getString(params, "voiceId");
                // The voice id is wrapped into a send message without any service call; the reply
                // shape matches constructTextMessage.
                GMIMSendMessage resultMsg = constructVoiceMessage(voiceId);
                HashMap voiceResult = JsonMaps.buildResult(0, "");
                voiceResult.put("success", true);
                voiceResult.put("sendMessage", JsonMaps.toMap(resultMsg));
                call.onSuccess(voiceResult);
                break;

            case "getTextContent":
                // These three read conversationId and messageId from params themselves and answer
                // through putResult.
                getTextContent(params, call);
                break;

            case "getImage":
                getImage(params, call);
                break;

            case "getVoiceId":
                getVoiceId(params, call);
                break;

            case "skipRealSendAndMarkAsSent":
                GMIMSendMessage origMsg = JsonMaps.getObject(params, "sendMessage", GMIMSendMessage.class);
                // Only the flag changes and the modified message goes back to the host. When the
                // host later passes it to sendMessage, the bSkipRealSend branch calls
                // service.addMessage instead of service.sendMessage.
                origMsg.bSkipRealSend = true;
                putResult(call, "sendMessage", JsonMaps.toMap(origMsg));
                break;

            case "recallMessage":
                convId = JsonMaps.getString(params, "conversationId");
                messageId = JsonMaps.getString(params, "messageId");
                recallMessage(convId, messageId, call);
                break;

            case "broadCastSendMessage":
                String conversationId = JsonMaps.getString(params, "conversationId");
                GMIMSendMessage sendMsg = JsonMaps.getObject(params, "message", GMIMSendMessage.class);
                // inbox is read as an int here; for loadNewBroadCastMessage the cursor and limit
                // are read as longs.
                int inbox = JsonMaps.getInt(params, "inbox");

                if (TextUtils.isEmpty(conversationId)) {
                    call.onFailed(JsonMaps.buildResult(IMConstants.GenericResultCode.OTHER_ERROR, "empty conversationId "+conversationId));
                    break;
                }
                if (sendMsg == null) {
                    call.onFailed(JsonMaps.buildResult(IMConstants.GenericResultCode.OTHER_ERROR, "message == null"));
                    break;
                }

                // broadcastSendMessage repeats both checks, and call is answered only by its
                // listener or its own checks. The message id it returns is not passed back to the
                // host.
                broadcastSendMessage(sendMsg, inbox,
                        conversationId, call);
                break;

            case "loadNewBroadCastMessage":
                conversationId = JsonMaps.getString(params, "conversationId");
                inbox = JsonMaps.getInt(params, "inbox");
                long cursor = JsonMaps.getLong(params, "cursor");
                long messageLimit = JsonMaps.getLong(params, "limit");
                // conversationId must be a decimal number, because loadNewBroadcastMessages parses
                // it with Long.parseLong.
                loadNewBroadcastMessages(conversationId, inbox, cursor, messageLimit, call);
                break;

            case "broadCastUserCounter":
                inbox = JsonMaps.getInt(params, "inbox");
                // Unlike the other arguments, this one arrives as a JSON string. A TypeToken is
                // needed because the element type of a List is erased at runtime, and Gson would
                // otherwise not know to build GMIMBroadCastRet objects. A null string makes
                // fromJson return null, which getBroadcastUserCount rejects with
                // conversationsArray == null.
                String conversationsJsonArray = (String)params.get("conversationsArray");
                Type type = new TypeToken<List<GMIMBroadCastRet>>() {}.getType();
                List<GMIMBroadCastRet> conversationsArray = GsonHolder.gson.fromJson(conversationsJsonArray, type);
                getBroadcastUserCount(conversationsArray, inbox, call);
                break;

            case "fetchUserInfoInInbox":
                inbox = JsonMaps.getInt(params, "inbox");
                userId = JsonMaps.getLong(params, "userID");
                fetchUserInfoInInbox(inbox, userId, call);
                break;

            case "modifyUsersBlockList":
                inbox = JsonMaps.getInt(params, "inbox");
                // arrUserID is the list of users to add to or remove from the block list,
                // depending on toBlockList.
                List<Long> userList = JsonMaps.getLongList(params, "arrUserID");
                boolean toBlock = JsonMaps.getBoolean(params, "toBlockList");
                boolean blockType = JsonMaps.getBoolean(params, "blockType");
                conversationId = JsonMaps.getString(params, "conversationId");
                long shortId = JsonMaps.getLong(params, "shortId");
                // Read with a fallback argument of 1; the same pattern is used by the two
                // block-list calls below.
                int conversationType = JsonMaps.getInt(params, "conversationType", 1);
                modifyUsersBlockList(inbox, userList, toBlock, blockType, conversationId, shortId, conversationType, call);
                break;

            case "fetchUserBlockStatusInInbox":
                inbox = JsonMaps.getInt(params, "inbox");
                userId = JsonMaps.getLong(params, "userID");
                blockType = JsonMaps.getBoolean(params, "blockType");
                conversationId = JsonMaps.getString(params, "conversationId");
                shortId = JsonMaps.getLong(params, "shortId");
                conversationType = JsonMaps.getInt(params, "conversationType", 1);
                fetchUserBlockStatusInInbox(inbox, userId, blockType, conversationId, shortId, conversationType, call);
                break;

            case "fetchBlockListUsersInInbox":
                inbox = JsonMaps.getInt(params, "inbox");
                cursor = JsonMaps.getLong(params, "cursor");
                // The cursor is read as a long and the limit as an int, matching
                // fetchBlockListUsersInInbox.
                int limit = JsonMaps.getInt(params, "limit");
                blockType = JsonMaps.getBoolean(params, "blockType");
                conversationId = JsonMaps.getString(params, "conversationId");
                shortId = JsonMaps.getLong(params, "shortId");
                conversationType = JsonMaps.getInt(params, "conversationType", 1);
                fetchBlockListUsersInInbox(inbox, cursor, limit, blockType, conversationId, shortId, conversationType, call);
                break;

            // No answer is sent for an unrecognised api.
            default:
                break;
        }
    }

    /**
     * The voiceID answered is read from the GMIMMessage the host supplies under the message key.
     */
    private void getVoiceId(HashMap map, IResultCallback call) {
        String convId = JsonMaps.getString(map, "conversationId");
        String msgId = JsonMaps.getString(map, "messageId");
        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.getLoadMessage(convId, msgId);

        GMIMMessage msg = JsonMaps.getObject(map, "message", GMIMMessage.class);
        putResult(call, "voiceID", msg.getVoiceId());
    }

    /**
     * Prefers the image of the message the service has loaded. Only when no loaded message exists
     * does it fall back to ImageCache, which loadNewBroadcastMessages fills, keyed by message
     * uuid. A loaded message without an image gives a null image and does not consult the cache.
     */
    private void getImage(HashMap map, IResultCallback call) {
        String convId = JsonMaps.getString(map, "conversationId");
        String msgId = JsonMaps.getString(map, "messageId");
        IIMService service = ServiceManager.get().getService(IIMService.class);
        IMMessage msg = service.getLoadMessage(convId, msgId);
        GMIMImage image = null;
        if (msg != null) {
            GMIMMessage message = ModelConverter.toBridgeMessage(msg);
            if (message != null) {
                image = message.getImage();
            }
        } else {
            // try get image by messageId in cache
            image = ImageCache.getImage(msgId);
        }

        // A missing image is answered as a null value under image rather than an empty map.
        putResult(call, "image", image == null? null: JsonMaps.toMap(image));
    }

    /**
     * Answers an empty string, not null, when the service has no loaded message with that id.
     */
    private void getTextContent(HashMap map, IResultCallback call) {
        String convId = JsonMaps.getString(map, "conversationId");
        String msgId = JsonMaps.getString(map, "messageId");
        IIMService service = ServiceManager.get().getService(IIMService.class);
        IMMessage msg = service.getLoadMessage(convId, msgId);
        String text = "";
        if (msg != null) {
            text = msg.getTextFromContent();
        }
        putResult(call, "text", text);
    }

    /**
     * Shared reply for synchronous answers: code 0, empty message, plus one extra key. It always
     * calls onSuccess, so a null value such as a missing conversation still counts as success.
     */
    private void putResult(IResultCallback call, String key, Object v) {
        HashMap map = JsonMaps.buildResult(0, "");
        map.put(key, v);
        call.onSuccess(map);
    }

    /**
     * The service gets the application context, not an activity. The Long the service returns on
     * success is discarded; the reply is code 0 with an empty message, or err.code with
     * err.extraInfo on failure.
     */
    public void login(long userID, String token, final IResultCallback callback) {
        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.login(SdkCoreData.getInstance().getAppContext().getApplicationContext(),
                userID, token, new IMRequestListener<Long>() {
                    @Override
                    public void onSuccess(Long aLong) {
                        HashMap map = IMBridgeModule.this.makeResult(0, "");
                        callback.onSuccess(map);
                    }

                    @Override
                    public void onFailure(IMErrorInfo err) {
                        HashMap map = IMBridgeModule.this.makeResult(err.code, err.extraInfo);
                        callback.onFailed(map);
                    }
                });
    }

    /**
     * Thin service call with no callback; nothing reports whether logout completed.
     */
    public void logout() {
        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.logout();
    }

    public void refreshToken(String token) {
        IIMService service = ServiceManager.get().getService(IIMService.class);
        // Uses the same application context as login.
        service.refreshToken(SdkCoreData.getInstance().getAppContext().getApplicationContext(),
                token);
    }

    public void addTokenListener(TokenListener tokenListener) {
        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.addTokenListener(tokenListener);
    }

    public void removeTokenListener(TokenListener tokenListener) {
        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.removeTokenListener(tokenListener);
    }

    /**
     * serverID is converted with String.valueOf before being passed on; for example, 7 becomes
     * "7". The other four fields are passed as they are.
     */
    public void setConfig(GMIMConfig config) {
        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.setConfig(config.roleID, String.valueOf(config.serverID),
                config.isNeedShark, config.initialMessageCount, config.messageCountPerPage);
    }

    /**
     * Returns the service id for the new data source without checking the inbox list.
     */
    public String initWithInboxes(List<Long> inboxes) {
        IIMService service = ServiceManager.get().getService(IIMService.class);
        return service.initWithInboxes(inboxes);
    }

    public void registerConversationObserver(String dataSourceId, IIMSimpleConversationObserver observer) {
        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.registerConversationObserver(dataSourceId, observer);
    }

    /**
     * Counterpart of registerConversationObserver; it needs the same data source id and the same
     * observer instance that was registered.
     */
    public void unregisterConversationObserver(String dataSourceId, IIMSimpleConversationObserver observer) {
        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.unregisterConversationObserver(dataSourceId, observer);
    }

    public int getConversationCount(String dataSourceId) {
        IIMService service = ServiceManager.get().getService(IIMService.class);

        return service.getConversationCount(dataSourceId);
    }

    /**
     * position is passed straight to the service; toBridgeConversation receives whatever the
     * service returns there, including null.
     */
    public GMIMConversation getConversationAt(String dataSourceId, int position) {
        IIMService service = ServiceManager.get().getService(IIMService.class);
        IMConversation ret = service.getConversationByPosition(dataSourceId, position);

        return ModelConverter.toBridgeConversation(ret);
    }

    public GMIMConversation getConversationById(String id) {
        IIMService service = ServiceManager.get().getService(IIMService.class);
        IMConversation ret = service.getConversation(id);
        return ModelConverter.toBridgeConversation(ret);
    }

    /**
     * Unlike the setters below, the reply carries only code and extraInfo, with no ret map. Status
     * 0 is success, and any other status is passed on as the failure code.
     */
    public void updateConversation(String conversationId, final IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            failWithMessage(callback, "empty conversationId "+conversationId);
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.updateConversation(conversationId, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult result, IMConversation conv) {
                if (result.status == 0) {
                    callback.onSuccess(IMBridgeModule.this.makeResult(0, result.extraInfo));
                } else {
                    callback.onFailed(IMBridgeModule.this.makeResult(result.status, result.extraInfo));
                }
            }
        });
    }

    /**
     * Both the id and the new name must be non-empty. setConversationIcon has the same rule; desc
     * and notice accept empty values.
     */
    public void setConversationName(String conversationId, String name, final IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            failWithMessage(callback, "empty conversationId "+conversationId);
            return;
        }
        if (TextUtils.isEmpty(name)) {
            failWithMessage(callback, "empty name "+name);
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.setConversationName(conversationId, name, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult result, IMConversation conv) {
                // Reply pattern shared by the conversation setters, leave and dismiss. The
                // top-level code and message come from status and extraInfo, ret nests the
                // converted operation result, and status 0 alone selects onSuccess.
                HashMap map = IMBridgeModule.this.makeResult(result.status, result.extraInfo);

                GMIMConversationOperationRet operationRet = ModelConverter.toOperationRet(result);
                map.put("ret", JsonMaps.toMap(operationRet));

                if (result.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    /**
     * Only the id is checked; desc goes to the service as is, so an empty or null desc reaches it.
     */
    public void setConversationDesc(String conversationId, String desc, final IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            failWithMessage(callback, "empty conversationId");
            return;
        }
        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.setConversationDesc(conversationId, desc, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult result, IMConversation conv) {
                HashMap map = IMBridgeModule.this.makeResult(result.status, result.extraInfo);

                GMIMConversationOperationRet operationRet = ModelConverter.toOperationRet(result);
                map.put("ret", JsonMaps.toMap(operationRet));

                if (result.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    /**
     * An empty icon value is rejected before the service is called.
     */
    public void setConversationIcon(String conversationId, String icon, final IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            failWithMessage(callback, "empty conversationId");
            return;
        }
        if (TextUtils.isEmpty(icon)) {
            failWithMessage(callback, "empty icon");
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.setConversationIcon(conversationId, icon, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult result, IMConversation conv) {
                HashMap map = IMBridgeModule.this.makeResult(result.status, result.extraInfo);

                GMIMConversationOperationRet operationRet = ModelConverter.toOperationRet(result);
                map.put("ret", JsonMaps.toMap(operationRet));

                if (result.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    /**
     * Like desc, the notice is not checked and is passed through as is.
     */
    public void setConversationNotice(String conversationId, String notice, final IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            failWithMessage(callback, "empty conversationId");
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.setConversationNotice(conversationId, notice, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult result, IMConversation conv) {
                HashMap map = IMBridgeModule.this.makeResult(result.status, result.extraInfo);

                GMIMConversationOperationRet operationRet = ModelConverter.toOperationRet(result);
                map.put("ret", JsonMaps.toMap(operationRet));

                if (result.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    /**
     * Only a null user list is rejected; an empty list goes to the service. The fifth service
     * argument is passed as null.
     */
    public void createConversation(final List<Long> users, final int convType, final int inboxId,
                                      final String idempotentId, final IResultCallback callback) {
        if (users == null) {
            failWithMessage(callback, "otherParticipants == null");
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.createConversation(convType, inboxId, users, idempotentId, null,
                new ConversationOpListener() {
                    @Override
                    public void onResult(ConversationOpResult result, IMConversation conv) {
                        HashMap map = IMBridgeModule.this.makeResult(result.status, result.extraInfo);

                        GMIMConversationOperationRet operationRet = ModelConverter.toOperationRet(result);
                        map.put("ret", JsonMaps.toMap(operationRet));

                        // Added whenever the service hands back a conversation, even on a non-zero
                        // status, so the host should check code before using it.
                        if (conv != null) {
                            map.put("conversationIdentifier", conv.conversationId);
                        }

                        if (result.status == 0) {
                            callback.onSuccess(map);
                        } else {
                            callback.onFailed(map);
                        }
                    }
                });
    }

    /**
     * The Boolean given to onSuccess is not inspected; any success callback answers code 0 with an
     * empty message.
     */
    public void deleteConversation(String conversationId, int deleteMode, final IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            failWithMessage(callback, "empty conversationId "+conversationId);
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);

        boolean isSync = deleteMode == 0;
        service.deleteConversation(conversationId, isSync, new IMRequestListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean successStatus) {
                        callback.onSuccess(IMBridgeModule.this.makeResult(0, ""));
                    }

                    @Override
                    public void onFailure(IMErrorInfo err) {
                        HashMap map = IMBridgeModule.this.makeResult(err.code, err.extraInfo);

                        callback.onFailed(map);
                    }
                });
    }

    /**
     * Same reply shape as deleteConversation: code 0 on success, error code and extra info on
     * failure, no ret map.
     */
    public void clearConversationMessages(String conversationId, final IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            failWithMessage(callback, "empty conversationId "+conversationId);
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.clearConversationMsg(conversationId, new IMRequestListener<Boolean>() {
            @Override
            public void onSuccess(Boolean successStatus) {
                callback.onSuccess(IMBridgeModule.this.makeResult(0, ""));
            }

            @Override
            public void onFailure(IMErrorInfo imErrorInfo) {
                HashMap map = IMBridgeModule.this.makeResult(imErrorInfo.code, imErrorInfo.extraInfo);

                callback.onFailed(map);
            }
        });
    }

    /**
     * On success the reply lists the uids of the members the service reports as added, plus a ret
     * with status 0 built by hand. On failure ret also carries checkCode and checkMessage from the
     * error, which the ModelConverter-based replies do not set here.
     */
    public void addMembers(String conversationId, List<Long> users,
                              Map<String, String> bizExtInfo, final IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            failWithMessage(callback, "empty conversationId "+conversationId);
            return;
        }
        if (users == null) {
            failWithMessage(callback, "participants == null");
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.addMembers(conversationId, users, bizExtInfo, new IMRequestListener<List<IMMember>>() {
                    @Override
                    public void onSuccess(List<IMMember> addedMembers) {
                        HashMap map = IMBridgeModule.this.makeResult(0, "");

                        List<Long> userIds = new ArrayList<>();
                        // The added ids come from the service result, not from the requested list,
                        // so users the service did not add are absent.
                        for (IMMember oneMember: addedMembers) {
                            userIds.add(oneMember.uid);
                        }
                        map.put("addedParticipants", userIds);

                        GMIMConversationOperationRet ret = new GMIMConversationOperationRet();
                        ret.status = 0;
                        ret.extraInfo = "";
                        map.put("ret", JsonMaps.toMap(ret));

                        callback.onSuccess(map);
                    }

                    @Override
                    public void onFailure(IMErrorInfo imErrorInfo) {
                        HashMap map = IMBridgeModule.this.makeResult(imErrorInfo.code, imErrorInfo.extraInfo);

                        GMIMConversationOperationRet ret = new GMIMConversationOperationRet();
                        ret.status = imErrorInfo.code;
                        ret.extraInfo = imErrorInfo.extraInfo;
                        ret.checkCode = imErrorInfo.checkCode;
                        ret.checkMessage = imErrorInfo.checkMsg;

                        map.put("ret", JsonMaps.toMap(ret));
                        callback.onFailed(map);
                    }
                });
    }

    /**
     * Mirror of addMembers; the reply key is removedParticipants, and the failure ret carries the
     * same check fields.
     */
    public void removeMembers(String conversationId, List<Long> users,
                                 Map<String, String> bizExtInfo, final IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            failWithMessage(callback, "empty conversationId "+conversationId);
            return;
        }
        if (users == null) {
            failWithMessage(callback, "participants == null");
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.removeMembers(conversationId, users, bizExtInfo, new IMRequestListener<List<IMMember>>() {
                    @Override
                    public void onSuccess(List<IMMember> removedMembers) {
                        HashMap map = IMBridgeModule.this.makeResult(0, "");

                        List<Long> userIds = new ArrayList<>();
                        for (IMMember oneMember: removedMembers) {
                            userIds.add(oneMember.uid);
                        }
                        map.put("removedParticipants", userIds);

                        GMIMConversationOperationRet ret = new GMIMConversationOperationRet();
                        ret.status = 0;
                        ret.extraInfo = "";
                        map.put("ret", JsonMaps.toMap(ret));

                        callback.onSuccess(map);
                    }

                    @Override
                    public void onFailure(IMErrorInfo imErrorInfo) {
                        HashMap map = IMBridgeModule.this.makeResult(imErrorInfo.code, imErrorInfo.extraInfo);

                        GMIMConversationOperationRet ret = new GMIMConversationOperationRet();
                        ret.status = imErrorInfo.code;
                        ret.extraInfo = imErrorInfo.extraInfo;
                        ret.checkCode = imErrorInfo.checkCode;
                        ret.checkMessage = imErrorInfo.checkMsg;

                        map.put("ret", JsonMaps.toMap(ret));
                        callback.onFailed(map);
                    }
                });
    }

    /**
     * Follows the shared setter reply pattern: code from status, ret from toOperationRet, status 0
     * means success.
     */
    public void leaveConversation(String conversationId, final IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            failWithMessage(callback, "empty conversationId "+conversationId);
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.leaveConversation(conversationId, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult result, IMConversation conv) {
                HashMap map = IMBridgeModule.this.makeResult(result.status, result.extraInfo);

                GMIMConversationOperationRet operationRet = ModelConverter.toOperationRet(result);
                map.put("ret", JsonMaps.toMap(operationRet));

                if (result.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    /**
     * Same checks and reply shape as leaveConversation; only the service call differs.
     */
    public void dissolveConversation(String conversationId, final IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            failWithMessage(callback, "empty conversationId "+conversationId);
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.dissolveConversation(conversationId, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult result, IMConversation conv) {
                HashMap map = IMBridgeModule.this.makeResult(result.status, result.extraInfo);

                GMIMConversationOperationRet operationRet = ModelConverter.toOperationRet(result);
                map.put("ret", JsonMaps.toMap(operationRet));

                if (result.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    /**
     * role goes to the service as an int; the only argument checked is the conversation id.
     */
    public void setMemberRole(String conversationId, long user, int newRole,
                                 final IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            failWithMessage(callback, "empty conversationId "+conversationId);
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.setMemberRole(conversationId, user, newRole, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult result, IMConversation conv) {
                HashMap map = IMBridgeModule.this.makeResult(result.status, result.extraInfo);

                GMIMConversationOperationRet operationRet = ModelConverter.toOperationRet(result);
                map.put("ret", JsonMaps.toMap(operationRet));

                if (result.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    /**
     * The alias is not checked and may be empty; only the conversation id is validated.
     */
    public void setMemberName(String conversationId, long user, String name,
                                 final IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            failWithMessage(callback, "empty conversationId "+conversationId);
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.setMemberName(conversationId, user, name, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult result, IMConversation conv) {
                HashMap map = IMBridgeModule.this.makeResult(result.status, result.extraInfo);

                GMIMConversationOperationRet operationRet = ModelConverter.toOperationRet(result);
                map.put("ret", JsonMaps.toMap(operationRet));

                if (result.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    /**
     * No validation and no result; invoke answers the host right after this returns.
     */
    public void saveDraft(String conversationId, String draft) {
        IIMService service = ServiceManager.get().getService(IIMService.class);

        service.saveDraft(conversationId, draft);
    }

    /**
     * Same reply pattern as the other conversation setters, with the mute flag passed as is.
     */
    public void setConversationMute(String conversationId, boolean shouldMute,
                                       final IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            failWithMessage(callback, "empty conversationId "+conversationId);
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.setConversationMute(conversationId, shouldMute, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult result, IMConversation conv) {
                HashMap map = IMBridgeModule.this.makeResult(result.status, result.extraInfo);

                GMIMConversationOperationRet operationRet = ModelConverter.toOperationRet(result);
                map.put("ret", JsonMaps.toMap(operationRet));

                if (result.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    /**
     * Wraps the host observer so that the service's list ordering can be adapted before the host
     * sees it. Message updates pass straight through; list changes may be reversed, and new
     * arrivals mark the conversation read.
     */
    public void enterChatRoom(String conversationId, final IIMSimpleMessageObserver observer) {
        final IIMService service = ServiceManager.get().getService(IIMService.class);

        service.enterChatRoom(conversationId, new IIMSimpleMessageObserver() {
            @Override
            public void onMessageUpdate(String conversationId, String messageId) {
                observer.onMessageUpdate(conversationId, messageId);
            }

            @Override
            public void onMessageListChange(String convId, int reason, @NonNull List<String> beforeUpdateList,
                                            @NonNull List<String> afterUpdateList,
                                            @Nullable List<String> insertMsgIds, @Nullable List<String> deleteMsgIds) {

                // Collections.reverse works in place, so the lists the service passed are
                // reordered rather than copied; for example, [a, b, c] becomes [c, b, a]. The
                // insert and delete lists keep their order. getMessageAt applies the matching
                // index mirror, so positions line up with these lists.
                if (!ImSettings.keepMessageOrder) {
                    Collections.reverse(beforeUpdateList);
                    Collections.reverse(afterUpdateList);
                }
                observer.onMessageListChange(convId, reason, beforeUpdateList, afterUpdateList, insertMsgIds, deleteMsgIds);
                // The host is notified first. Only then, and only for a NEW update, is the
                // conversation marked read.
                if (reason == IMConstants.MsgListUpdateReason.NEW) {
                    service.markRead(convId);
                }
            }
        });
    }

    /**
     * Counterpart of enterChatRoom; it takes no callback and has no id check.
     */
    public void exitChatRoom(String conversationId) {
        IIMService service = ServiceManager.get().getService(IIMService.class);

        service.exitChatRoom(conversationId);
    }

    /**
     * Each member is converted with toBridgeMember before the whole list is turned into maps under
     * participants; failures carry only code and extra info.
     */
    public void fetchConversationParticipants(String conversationId, final IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            failWithMessage(callback, "empty conversationId "+conversationId);
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.getConversationMembers(conversationId, new IMRequestListener<List<IMMember>>() {
                    @Override
                    public void onSuccess(List<IMMember> participants) {
                        HashMap map = IMBridgeModule.this.makeResult(0, "");

                        List<Object> members = new ArrayList<>();

                        for (IMMember member: participants) {
                            members.add(ModelConverter.toBridgeMember(member));
                        }

                        map.put("participants", JsonMaps.toList(members));

                        callback.onSuccess(map);
                    }

                    @Override
                    public void onFailure(IMErrorInfo imErrorInfo) {
                        HashMap map = IMBridgeModule.this.makeResult(imErrorInfo.code, imErrorInfo.extraInfo);

                        callback.onFailed(map);
                    }
                });
    }

    /**
     * Returns CONVERSATION_NOT_FOUND when the conversation is not known locally. Otherwise it asks
     * the service to mark the conversation read and returns SUCCESS.
     */
    public int markConversationRead(String conversationId) {
        int ret = IMConstants.MsgOpResultCode.SUCCESS;

        IIMService service = ServiceManager.get().getService(IIMService.class);
        IMConversation conv = service.getConversation(conversationId);
        if (conv == null) {
            ret = IMConstants.MsgOpResultCode.CONVERSATION_NOT_FOUND;
        } else {
            service.markRead(conversationId);
        }

        return ret;
    }

    /**
     * Returns the local id the service assigns. The result is delivered later through callback. In
     * both branches the listener calls onSuccess whatever the result code, so the host has to read
     * ret to tell success from failure.
     */
    public String sendMessage(final String convId, GMIMSendMessage sendMessage, final IResultCallback callback) {
        IIMService service = ServiceManager.get().getService(IIMService.class);
        String messageId = null;
        // Skip branch: the message goes through addMessage, and unlike the real-send branch, no
        // onIMMessageUpdated is sent from this listener.
        if (sendMessage.bSkipRealSend) {
            MsgSendData msgSendData = ModelConverter.toSendData(sendMessage);

            messageId = service.addMessage(convId, msgSendData, new MsgOpListener() {
                @Override
                public void onResult(MsgOpResult result, IMMessage message) {
                    HashMap<String, Object> map = new HashMap<>();

                    if (message != null) {
                        map.put("messageId", message.uuid);
                    }

                    map.put("ret", JsonMaps.toMap(ModelConverter.toSendRet(result)));
                    callback.onSuccess(map);
                }
            });
        } else {

            MsgSendData msgSendData = ModelConverter.toSendData(sendMessage);
            // When image info is present, an image payload is built from it, and type and mimeType
            // both get the MIME type. constructSendImgMsgData then produces a new MsgSendData, so
            // the five fields toSendData filled are copied onto it before it replaces msgSendData;
            // without that copy the text, extensions, type and mentions would be lost.
            if (sendMessage.oImageInfo != null) {
                MsgSendData.ImgSendData imgSendData = new MsgSendData.ImgSendData();
                imgSendData.path = sendMessage.getImagePath();
                imgSendData.mimeType = sendMessage.oImageInfo.mimeType;
                imgSendData.type = sendMessage.oImageInfo.mimeType;
                imgSendData.thumbWidth = sendMessage.oImageInfo.thumbImageWidth;
                imgSendData.thumbHeight = sendMessage.oImageInfo.thumbImageHeight;
                imgSendData.previewWidth = sendMessage.oImageInfo.previewImageWidth;
                imgSendData.previewHeight = sendMessage.oImageInfo.previewImageHeight;
                imgSendData.realWidth = sendMessage.oImageInfo.imageWidth;
                imgSendData.realHeight = sendMessage.oImageInfo.imageHeight;

                // Only failures are reported. Upload failure sets fileUploadErrorCode 2 and URL
                // failure sets 4, each with its message. Progress and success callbacks do
                // nothing.
                MediaMsgUploadListener uploadListener = new MediaMsgUploadListener() {
                    @Override
                    public void onUploadProgress(String messageID) {
                    }

                    @Override
                    public void onUploadSuccess(String messageID, boolean isThumbnail) {

                    }

                    @Override
                    public void onUploadFail(String messageID, boolean isThumbnail) {
                        reportUploadError(messageID, 2, "upload fail");
                    }

                    @Override
                    public void onGetUrlSuccess(String messageID, boolean isThumbnail) {

                    }

                    @Override
                    public void onGetUrlFail(String messageID, boolean isThumbnail) {
                        reportUploadError(messageID, 4, "get upload url fail");
                    }

                    // Fails the send callback with the message id and a ret holding only the
                    // upload error fields, then tells the host that message changed.
                    private void reportUploadError(String messageID, int code, String info) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("messageId", messageID);

                        GMIMSendMessageRet ret = new GMIMSendMessageRet();
                        ret.fileUploadErrorCode = code;
                        ret.fileUploadErrorMessage = info;
                        map.put("ret", JsonMaps.toMap(ret));

                        callback.onFailed(map);

                        HashMap<String, String> param = new HashMap<>();
                        param.put("conversationId", convId);
                        param.put("messageId", messageID);
                        IMBridgeModule.this.sendEvent("onIMMessageUpdated", param);
                    }

                };
                MsgSendData imgMsgSendData = MsgSendData.constructSendImgMsgData(imgSendData, uploadListener);
                imgMsgSendData.localExt = msgSendData.localExt;
                imgMsgSendData.content = msgSendData.content;
                imgMsgSendData.ext = msgSendData.ext;
                imgMsgSendData.msgType = msgSendData.msgType;
                imgMsgSendData.mentionedUsers = msgSendData.mentionedUsers;
                msgSendData = imgMsgSendData;
            }

            // The id returned here is what sendMessage gives back to invoke, before the listener
            // has fired.
            messageId = service.sendMessage(convId, msgSendData, new MsgOpListener() {
                @Override
                public void onResult(MsgOpResult result, IMMessage message) {
                    HashMap<String, Object> map = new HashMap<>();
                    if (message != null) {
                        map.put("messageId", message.uuid);
                    }
                    map.put("ret", JsonMaps.toMap(ModelConverter.toSendRet(result)));

                    callback.onSuccess(map);

                    HashMap<String, String> param = new HashMap<>();
                    param.put("conversationId", convId);
                    if (message != null) {
                        param.put("messageId", message.uuid);
                    }
                    IMBridgeModule.this.sendEvent("onIMMessageUpdated", param);
                }
            });
        }

        return messageId;
    }

    /**
     * Both ids must be non-empty. resultCode 0 selects onSuccess, and either way ret carries the
     * converted send result.
     */
    public void resendMessage(String convId, String messageId, final IResultCallback callback) {
        if (TextUtils.isEmpty(convId)) {
            failWithMessage(callback, "empty conversationId "+convId);
            return;
        }
        if (TextUtils.isEmpty(messageId)) {
            failWithMessage(callback, "empty messageId "+messageId);
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.resendMessage(convId, messageId, new MsgOpListener() {
            @Override
            public void onResult(MsgOpResult result, IMMessage message) {
                HashMap map = IMBridgeModule.this.makeResult(result.resultCode, result.extraInfo);

                GMIMSendMessageRet ret = ModelConverter.toSendRet(result);
                map.put("ret", JsonMaps.toMap(ret));
                if (result.resultCode == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    public GMIMMessage getMessageById(String convId, String messageId) {

        IIMService service = ServiceManager.get().getService(IIMService.class);
        IMMessage message = service.getLoadMessage(convId, messageId);
        if (message == null) {
            // not loaded, try the conversation's last message
            IMConversation conv = service.getConversation(convId);
            // The fallback matches only when the last message's uuid equals messageId; a null
            // messageId never matches, because equals(null) is false.
            if (conv != null && conv.lastMessage != null && conv.lastMessage.uuid.equals(messageId)) {
                message = conv.lastMessage;
            }
        }
        // Receives null when neither lookup found the message.
        return ModelConverter.toBridgeMessage(message);
    }

    /**
     * Both ids are checked first. The reply has only code and extraInfo from the result, without a
     * ret map.
     */
    public void deleteMessage(String convId, String msgId, final IResultCallback callback) {
        if (TextUtils.isEmpty(convId)) {
            failWithMessage(callback, "empty conversationId "+convId);
            return;
        }
        if (TextUtils.isEmpty(msgId)) {
            failWithMessage(callback, "empty messageId "+msgId);
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.deleteMessage(convId, msgId, new MsgOpListener() {
            @Override
            public void onResult(MsgOpResult result, IMMessage message) {
                HashMap map = IMBridgeModule.this.makeResult(result.resultCode, result.extraInfo);

                if (result.resultCode == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    public int getMessageCount(String convId) {
        IIMService service = ServiceManager.get().getService(IIMService.class);

        return service.getMessageCount(convId);
    }

    public GMIMMessage getMessageAt(String convId, int position) {
        IIMService service = ServiceManager.get().getService(IIMService.class);

        // Mirrors the index to undo the reversal enterChatRoom applies. With 10 messages, host
        // index 0 reads service position 9, and host index 9 reads position 0.
        if (!ImSettings.keepMessageOrder)
            position = service.getMessageCount(convId) - 1 - position;

        IMMessage msg = service.getMessageByPosition(convId, position);

        return ModelConverter.toBridgeMessage(msg);
    }

    /**
     * Checks that the service knows the conversation before loading. An unknown one fails with
     * CONVERSATION_NOT_FOUND directly, without the warning log failWithMessage would write.
     */
    public void loadOlderMessages(String convId, final IResultCallback callback) {
        IIMService service = ServiceManager.get().getService(IIMService.class);

        IMConversation convInfo = service.getConversation(convId);
        if (convInfo == null) {
            HashMap<String, Object> ret = makeResult(IMConstants.GenericResultCode.CONVERSATION_NOT_FOUND, "");
            callback.onFailed(ret);
        } else {
            service.loadOldMessages(convId, new IMRequestListener<Boolean>() {
                @Override
                public void onSuccess(Boolean successStatus) {
                    HashMap<String, Object> map = makeResult(0, "");
                    callback.onSuccess(map);
                }

                @Override
                public void onFailure(IMErrorInfo err) {
                    HashMap<String, Object> map = makeResult(err.code, err.extraInfo);
                    callback.onFailed(map);
                }
            });
        }
    }

    /**
     * Same structure as loadOlderMessages, calling loadNewMessages instead.
     */
    public void loadNewerMessages(String convId, final IResultCallback callback) {
        IIMService service = ServiceManager.get().getService(IIMService.class);
        IMConversation convInfo = service.getConversation(convId);
        if (convInfo == null) {
            HashMap<String, Object> ret = makeResult(IMConstants.GenericResultCode.CONVERSATION_NOT_FOUND, "");
            callback.onFailed(ret);
        } else {
            service.loadNewMessages(convId, new IMRequestListener<Boolean>() {
                @Override
                public void onSuccess(Boolean successStatus) {
                    HashMap<String, Object> map = makeResult(0, "");
                    callback.onSuccess(map);
                }

                @Override
                public void onFailure(IMErrorInfo err) {
                    HashMap<String, Object> map = makeResult(err.code, err.extraInfo);
                    callback.onFailed(map);
                }
            });
        }
    }

    public GMIMSendMessage constructTextMessage(String text) {
        return GMIMSendMessage.constructTextMessage(text);
    }

    public void constructImageMessage(final String imagePath,
                                      final int imageWidth,
                                      final int imageHeight,
                                      final String mime,
                                      final String format,
                                      final int thumbWidth,
                                      final int thumbHeight,
                                      final int previewWidth,
                                      final int previewHeight,
                                      final IResultCallback callback) {
        // The path work runs on a background task, and the message is built in the callback with
        // the path that task settled on.
        AsyncRunner.run(new BackgroundTask<String>() {
            // copies a content uri into the cache dir when the path is not a local file
            public String resolveLocalPath() {
                String pathToOpen = imagePath;
                // A path that exists as a file is used as is. Anything else is treated as a Uri
                // string and copied into the app cache directory, so the send path gets a real
                // file path.
                if (!new File(pathToOpen).exists()) {
                    Context ctx = SdkCoreData.getInstance().getAppContext().getApplicationContext();
                    Uri uri = Uri.parse(imagePath);
                    // The cache copy is named after the Uri's display name, or a tmp_ name with
                    // the current time in milliseconds.
                    String cacheFileName = IMBridgeModule.this.resolveFileName(ctx, uri);

                    try {
                        ContentResolver content = ctx.getContentResolver();
                        // A null descriptor leaves pathToOpen as the original string.
                        ParcelFileDescriptor parcelFileDescriptor = content.openFileDescriptor(uri, "r");
                        if (parcelFileDescriptor != null) {
                            FileInputStream input = new FileInputStream(parcelFileDescriptor.getFileDescriptor());

                            // FileOutputStream truncates an existing file, so a second image with
                            // the same display name overwrites the earlier cache copy.
                            File finalOutput = new File(ctx.getCacheDir(), cacheFileName);
                            FileOutputStream finalStream = new FileOutputStream(finalOutput);
                            IMBridgeModule.copyStream(input, finalStream);
                            finalStream.close();
                            parcelFileDescriptor.close();

                            // pathToOpen switches to the copy only after the copy and both closes
                            // have finished without throwing.
                            pathToOpen = finalOutput.getPath();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Timber.tag("IMBridgeService").e(e);
                    }
                }
                return pathToOpen;
            }

            @Override
            public String execute() {
                return resolveLocalPath();
            }
        }, new TaskCallback<String>() {
            @Override
            public void onResult(String resultPath) {
                // Dimensions, MIME type and format are passed as given; only the path may have
                // changed.
                GMIMSendMessage message = GMIMSendMessage.constructImageMessage(resultPath, imageWidth,
                        imageHeight, mime, format, thumbWidth, thumbHeight, previewWidth, previewHeight);

                if (message != null) {
                    HashMap<String, Object> map = IMBridgeModule.this.makeResult(0, "");
                    map.put("sendMessage", JsonMaps.toMap(message));
                    map.put("success", true);
                    callback.onSuccess(map);
                } else {
                    // A null message from the builder fails with OTHER_ERROR and success false,
                    // the only case where success is false.
                    HashMap<String, Object> map = IMBridgeModule.this.makeResult(IMConstants.GenericResultCode.OTHER_ERROR, "message not found");
                    map.put("success", false);
                    callback.onFailed(map);
                }
            }
        });
    }

    /**
     * Pure construction with no service call; invoke wraps the result in the success map.
     */
    public GMIMSendMessage constructVoiceMessage(String voiceMessageId) {
        return GMIMSendMessage.constructVoiceMessage(voiceMessageId);
    }

    /**
     * Both ids must be non-empty. The recalled message returned on success is not forwarded; the
     * reply is code 0 only.
     */
    public void recallMessage(String convId, String messageId, final IResultCallback callback) {
        if (TextUtils.isEmpty(convId)) {
            failWithMessage(callback, "empty conversationId "+convId);
            return;
        }
        if (TextUtils.isEmpty(messageId)) {
            failWithMessage(callback, "empty messageId "+messageId);
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.recallMessage(convId, messageId, new IMRequestListener<IMMessage>() {
            @Override
            public void onSuccess(IMMessage recalled) {
                HashMap<String, Object> map = IMBridgeModule.this.makeResult(0, "");
                callback.onSuccess(map);
            }

            @Override
            public void onFailure(IMErrorInfo err) {
                HashMap<String, Object> map = IMBridgeModule.this.makeResult(err.code, err.extraInfo);
                callback.onFailed(map);
            }
        });
    }

    /**
     * Repeats invoke's checks so direct callers are covered too, and returns null when they fail.
     * conversationId must parse as a decimal long; Long.parseLong turns "12345" into 12345 and
     * throws NumberFormatException for anything non-numeric.
     */
    public String broadcastSendMessage(GMIMSendMessage sendMsg, int inbox, String conversationId,
                                       final IResultCallback callback) {
        if (sendMsg == null) {
            failWithMessage(callback, "message == null");
            return null;
        }

        if (TextUtils.isEmpty(conversationId)) {
            failWithMessage(callback, "empty conversationId "+conversationId);
            return null;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        MsgSendData msgSendData = ModelConverter.toSendData(sendMsg);
        // Same image payload assembly and field copy as in sendMessage.
        if (sendMsg.oImageInfo != null) {
            MsgSendData.ImgSendData imgSendData = new MsgSendData.ImgSendData();
            imgSendData.path = sendMsg.getImagePath();
            imgSendData.mimeType = sendMsg.oImageInfo.mimeType;
            imgSendData.type = sendMsg.oImageInfo.mimeType;
            imgSendData.thumbWidth = sendMsg.oImageInfo.thumbImageWidth;
            imgSendData.thumbHeight = sendMsg.oImageInfo.thumbImageHeight;
            imgSendData.previewWidth = sendMsg.oImageInfo.previewImageWidth;
            imgSendData.previewHeight = sendMsg.oImageInfo.previewImageHeight;
            imgSendData.realWidth = sendMsg.oImageInfo.imageWidth;
            imgSendData.realHeight = sendMsg.oImageInfo.imageHeight;

            // Reports upload failure with code 2 and URL failure with code 4 like sendMessage, but
            // sends no onIMMessageUpdated event; only callback is told.
            MediaMsgUploadListener uploadListener = new MediaMsgUploadListener() {
                @Override
                public void onUploadProgress(String messageID) {

                }

                @Override
                public void onUploadSuccess(String messageID, boolean isThumbnail) {

                }

                @Override
                public void onUploadFail(String messageID, boolean isThumbnail) {
                    reportUploadError(messageID, 2, "upload fail");
                }

                @Override
                public void onGetUrlSuccess(String messageID, boolean isThumbnail) {

                }

                @Override
                public void onGetUrlFail(String messageID, boolean isThumbnail) {
                    reportUploadError(messageID, 4, "get upload url fail");
                }

                private void reportUploadError(String messageID, int code, String info) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("messageId", messageID);

                    GMIMSendMessageRet ret = new GMIMSendMessageRet();
                    ret.fileUploadErrorCode = code;
                    ret.fileUploadErrorMessage = info;
                    map.put("ret", JsonMaps.toMap(ret));

                    callback.onFailed(map);
                }

            };
            MsgSendData imgMsgSendData = MsgSendData.constructSendImgMsgData(imgSendData, uploadListener);
            imgMsgSendData.localExt = msgSendData.localExt;
            imgMsgSendData.content = msgSendData.content;
            imgMsgSendData.ext = msgSendData.ext;
            imgMsgSendData.msgType = msgSendData.msgType;
            imgMsgSendData.mentionedUsers = msgSendData.mentionedUsers;
            msgSendData = imgMsgSendData;
        }

        // resultCode 0 selects onSuccess; the converted send result is under ret in both cases.
        return service.broadcastSendMessage(inbox, Long.parseLong(conversationId),
                msgSendData, new MsgOpListener() {
            @Override
            public void onResult(MsgOpResult result, IMMessage message) {
                HashMap map = IMBridgeModule.this.makeResult(result.resultCode, result.extraInfo);

                GMIMSendMessageRet ret = ModelConverter.toSendRet(result);
                map.put("ret", JsonMaps.toMap(ret));
                if (result.resultCode == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    /**
     * conversationId must be numeric, for the same reason as in broadcastSendMessage. cursor and
     * limit go to the service unchanged.
     */
    public void loadNewBroadcastMessages(String conversationId, int inbox, long cursor, long limit,
                                         final IResultCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            failWithMessage(callback, "empty conversationId "+conversationId);
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.broadcastRecvNewMessage(inbox, Long.parseLong(conversationId), cursor, limit,
                new IMRequestListener<IMMsgPageData>() {
                    @Override
                    public void onSuccess(IMMsgPageData pageData) {
                        HashMap map = IMBridgeModule.this.makeResult(0, "");

                        // nextCursor is always put, while messagesArray appears only when the page
                        // has a message list.
                        map.put("nextCursor", pageData.nextCursor);

                        if (pageData.messageList != null) {
                            List<GMIMMessage> resultMessages = new ArrayList<>();
                            for (IMMessage msg : pageData.messageList) {
                                // Image data is cached by message uuid so that getImage can still
                                // return it after these messages are gone from the service's
                                // loaded set.
                                MsgImgData imgData = msg.getImgDataFromContent();
                                if (imgData != null) {
                                    GMIMImage gmImage = ModelConverter.toBridgeImage(imgData);
                                    ImageCache.cacheImage(msg.uuid, gmImage);
                                }
                                resultMessages.add(ModelConverter.toBridgeMessage(msg));
                            }
                            map.put("messagesArray", JsonMaps.toList(resultMessages));
                        }

                        callback.onSuccess(map);
                    }

                    @Override
                    public void onFailure(IMErrorInfo imErrorInfo) {
                        HashMap map = IMBridgeModule.this.makeResult(imErrorInfo.code, imErrorInfo.extraInfo);

                        callback.onFailed(map);
                    }
                });
    }

    /**
     * Broadcast entries are converted with ModelConverter before the request. Each count in the
     * reply is converted back and listed under infosArray.
     */
    public void getBroadcastUserCount(List<GMIMBroadCastRet> conversationsArray, int inbox, IResultCallback callback) {
        if (conversationsArray == null) {
            failWithMessage(callback, "conversationsArray == null");
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.getUserCount(inbox, ModelConverter.toBroadcastConversations(conversationsArray),
                new IMRequestListener<List<IMConversationUserCount>>() {
            @Override
            public void onSuccess(List<IMConversationUserCount> userCounts) {
                HashMap map = IMBridgeModule.this.makeResult(0, "");

                List<Object> resultInfos = new ArrayList<>();
                for (IMConversationUserCount info : userCounts) {
                    resultInfos.add(ModelConverter.toBridgeUserCount(info));
                }
                map.put("infosArray", JsonMaps.toList(resultInfos));

                callback.onSuccess(map);
            }

            @Override
            public void onFailure(IMErrorInfo e) {
                HashMap map = IMBridgeModule.this.makeResult(e.code, e.extraInfo);

                callback.onFailed(map);
            }
        });
    }

    /**
     * Copies four fields from the service user info into a GMIMUserProfile: basic and detail
     * extension info, nickname and portrait. Failures carry only code and extra info.
     */
    public void fetchUserInfoInInbox(int inbox, long userID, IResultCallback callback) {
        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.fetchUserInfoInInbox(inbox, userID, new IMRequestListener<IMDetailUserInfo>() {
            @Override
            public void onSuccess(IMDetailUserInfo userInfo) {
                HashMap map = IMBridgeModule.this.makeResult(0, "");

                GMIMUserProfile profile = new GMIMUserProfile();
                profile.basicExtInfo = userInfo.getBasic_ext_info();
                profile.detailExtInfo = userInfo.getDetail_ext_info();
                profile.userNickName = userInfo.getNick_name();
                profile.userPortrait = userInfo.getPortrait();
                map.put("profile", JsonMaps.toMap(profile));

                callback.onSuccess(map);
            }

            @Override
            public void onFailure(IMErrorInfo e) {
                HashMap map = IMBridgeModule.this.makeResult(e.code, e.extraInfo);

                callback.onFailed(map);
            }
        });
    }

    /**
     * Only a null user list is rejected. The reply returns the service's list of modified user ids
     * unchanged under modifiedUsers.
     */
    public void modifyUsersBlockList(int inbox, List<Long> arrUserID, boolean toBlock, boolean blockType, String conversationId, long shortId, int conversationType, IResultCallback callback) {
        if (arrUserID == null) {
            failWithMessage(callback, "arrUserID == null");
            return;
        }

        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.modifyUsersBlockList(inbox, arrUserID, toBlock, blockType, conversationId, shortId, conversationType,
                new IMRequestListener<List<Long>>() {
                    @Override
                    public void onSuccess(List<Long> modifiedUsers) {
                        HashMap map = IMBridgeModule.this.makeResult(0, "");

                        map.put("modifiedUsers", modifiedUsers);

                        callback.onSuccess(map);
                    }

                    @Override
                    public void onFailure(IMErrorInfo e) {
                        HashMap map = IMBridgeModule.this.makeResult(e.code, e.extraInfo);

                        callback.onFailed(map);
                    }
                });
    }

    /**
     * The Boolean from the service is answered as isInBlackList.
     */
    public void fetchUserBlockStatusInInbox(int inbox, long userID, boolean blockType, String conversationId, long shortId, int conversationType, IResultCallback callback) {
        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.fetchUserBlockStatusInInbox(inbox, userID, blockType, conversationId, shortId, conversationType,
                new IMRequestListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean successStatus) {
                        HashMap map = IMBridgeModule.this.makeResult(0, "");

                        map.put("isInBlackList", successStatus);

                        callback.onSuccess(map);
                    }

                    @Override
                    public void onFailure(IMErrorInfo e) {
                        HashMap map = IMBridgeModule.this.makeResult(e.code, e.extraInfo);

                        callback.onFailed(map);
                    }
                });
    }

    /**
     * begin is the cursor value the host passed. nextCursor and hasMore are always set.
     * blackListUsers, mapping createTime to createAt and userId to userID, appears only when the
     * service returned a user list.
     */
    public void fetchBlockListUsersInInbox(int inbox, long begin, int limit, boolean blockType, String conversationId, long shortId, int conversationType, IResultCallback callback) {
        IIMService service = ServiceManager.get().getService(IIMService.class);
        service.fetchBlockListUsersInInbox(inbox, begin, limit, blockType, conversationId, shortId, conversationType,
                new IMRequestListener<IMBlockListInfo>() {
                    @Override
                    public void onSuccess(IMBlockListInfo blockListInfo) {
                        HashMap map = IMBridgeModule.this.makeResult(0, "");

                        map.put("nextCursor", blockListInfo.nextCursor);
                        map.put("hasMore", blockListInfo.hasMore);
                        if (blockListInfo.userList != null) {
                            List<GMIMBlockListUser> users = new ArrayList<>();
                            for (IMBlockUserInfo info: blockListInfo.userList) {
                                GMIMBlockListUser blockListUser = new GMIMBlockListUser();
                                blockListUser.createAt = info.createTime;
                                blockListUser.userID = info.userId;
                                users.add(blockListUser);
                            }

                            map.put("blackListUsers", JsonMaps.toList(users));
                        }

                        callback.onSuccess(map);
                    }

                    @Override
                    public void onFailure(IMErrorInfo e) {
                        HashMap map = IMBridgeModule.this.makeResult(e.code, e.extraInfo);

                        callback.onFailed(map);
                    }
                });
    }

    /**
     * Every reply map in this module starts here, so code and message keys are named in one place
     * inside JsonMaps.buildResult.
     */
    @NotNull
    private HashMap makeResult(int code, String message) {
        return JsonMaps.buildResult(code, message);
    }

    /**
     * Used for argument-check failures; they all carry OTHER_ERROR and the descriptive message.
     */
    private void failWithMessage(IResultCallback callback, String message) {
        reportFailure(callback, IMConstants.GenericResultCode.OTHER_ERROR, message);
    }

    /**
     * Logs the message as a warning under the im-g tag before failing callback with code and
     * message.
     */
    private void reportFailure(IResultCallback callback, int code, String message) {
        Timber.tag("im-g").w(message);
        callback.onFailed(makeResult(code, message));
    }

    /**
     * Picks a file name for the cache copy of a content Uri. It starts from tmp_ plus the current
     * time in milliseconds and replaces that with the provider's display name when one can be
     * read. If the query returns no cursor, the tmp_ name is kept.
     */
    private String resolveFileName(Context ctx, Uri imagePath) {
        String fileName = "tmp_"+System.currentTimeMillis();
        Cursor returnCursor =
                ctx.getContentResolver().query(imagePath, null, null, null, null);
        /*
         * Read the display name from the first row of the Cursor.
         */
        if (returnCursor != null) {
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            // The name is read from the first row only, when there is one with a name column.
            if (nameIndex >= 0 && returnCursor.moveToFirst()) {
                fileName = returnCursor.getString(nameIndex);
            }
            returnCursor.close();
            if (fileName != null) {
                // getName keeps only the last path element, so the copy stays inside the cache
                // directory; for example, a/b/cat.png becomes cat.png. Empty, . and .. names fall
                // back to a new tmp_ name.
                fileName = new File(fileName).getName();
                if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
                    fileName = "tmp_"+System.currentTimeMillis();
                }
            }
        }
        return fileName;
    }

    /**
     * Copies with the default BUFFER_SIZE chunk; neither stream is closed here, so the caller owns
     * both.
     */
    public static long copyStream(InputStream input, OutputStream output) throws IOException {
        return copyStream( input, output, BUFFER_SIZE);
    }

    /**
     * Reads until read returns -1 and writes only the n bytes each read produced. Reads may return
     * fewer bytes than the buffer holds. For example, 20000 bytes with an 8024-byte buffer can
     * arrive as 8024, 8024 and 3952, giving a count of 20000.
     */
    public static long copyStream(InputStream input, OutputStream output, final int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int n = 0;
        long count=0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
}
