/*
 * Declares the bridge-level IM operations, which take and return GM-prefixed model types and
 * report asynchronous outcomes through GMRequestCallback. A session starts with loginIM;
 * refreshIMToken supplies a new token, TokenListener instances can be registered, and logoutIM
 * ends the session. Conversation lists are addressed by the dsKey string that
 * initConversationDataSourceWithInboxes returns, and the observer registration, count and index
 * lookups take that dsKey. Messages are addressed by conversation id plus either a message id or
 * an index, and the construct methods yield GMIMSendMessage values, which is the type sendMessage
 * and broadCastSendMessage accept.
 */
package com.bytedance.ttgame.module.im.api.bridge;

import com.bytedance.ttgame.framework.module.spi.IService;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMBroadCastRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConfig;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversation;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMImage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessage;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;

import java.util.List;
import java.util.Map;

/**
 * Operations with a remote outcome take a GMRequestCallback, while local lookups such as
 * numberOfMessages, messageAtIndex and getMessageWithID return their result directly. sendMessage
 * and broadCastSendMessage do both: they return a String and also report through the callback.
 */
public interface IIMBridgeService extends IService {

    /***IM 模块初始化 login 入口*****/

    // 登录
    void loginIM(long userId, String authToken, GMRequestCallback initListener);


    // 登出
    void logoutIM();
    // 更新token，一般过期时sdk回调给业务
    void refreshIMToken(String token);
    // 注册监听
    void addTokenListener(TokenListener tokenListener);

    /**
     * Pass the same listener instance that was given to addTokenListener.
     */
    void removeTokenListener(TokenListener tokenListener);

    // config兼容
    void configIM(GMIMConfig config);

    /****会话相关**/
    // 指定 inbox 进行会话初始化
    String initConversationDataSourceWithInboxes(List<Long> inboxIds);

    // 注册user center inbox 会话监听
    void registerConversationDataSourceObserver(String dsKey, IIMSimpleConversationObserver observer);

    // 反注册
    void unregisterConversationDataSourceObserver(String dsKey, IIMSimpleConversationObserver observer);

    // 获取当前 inbox 会话数量
    int numberOfConversations(String dsKey);

    // 获取会话
    GMIMConversation conversationAtIndex(String dsKey, int position);

    // 根据会话id拿会话实例
    GMIMConversation getConversationWithID(String conversationId);

    // 更新当前会话
    void updateCurrentIfNeeded(String conversationId, GMRequestCallback callback);

    // 设置会话名字
    void setName(String conversationId, String name, GMRequestCallback callback);

    // 创建会话，如果IM内部已经存在该会话，也会返回cid
    void createConversationWithOtherParticipants(List<Long> participantIds, int inboxId, int bizType, String announcement, GMRequestCallback callback);

    // 删除自己会话
    void deleteWithMode(String cid, int bizType, GMRequestCallback callback);

    // 删除会话所有消息
    void deleteAllMessages(String cid, GMRequestCallback callback);

    // 添加会话成员
    void addParticipants(String conversationId, List<Long> openIds, Map<String, String> ext, final GMRequestCallback callback);

    // 移除会话成员
    void removeParticipants(String conversationId, List<Long> openIds, Map<String, String> ext, GMRequestCallback callback);

    // 离开会话
    void leaveConversation(String conversationId, GMRequestCallback callback);

    // 解散会话
    void dismissConversation(String conversationId, GMRequestCallback callback);

    // 设置角色
    void setRoleForParticipant(String conversationId, long openId, int roleType, GMRequestCallback callback);

    // 设置别名
    void setAliasForParticipant(String conversationId, long openId, String alias, GMRequestCallback callback);

    // 设置草稿
    void setDraft(String conversationId, String draft);

    // 设置mute
    void setMute(String conversationId, boolean isMute, GMRequestCallback callback);

    // 用户进入会话
    void userWillEnterCurrentConversation(String conversationId, IIMSimpleMessageObserver observer);

    // 用户离开会话
    void userWillExitCurrentConversation(String conversationId);
    // 获取全部成员信息
    void fetchConversationAllParticipants(String conversationId, GMRequestCallback callback);

    /**
     * Returns an int directly and takes no callback, whereas setName, setMute and similar
     * conversation changes report their outcome through GMRequestCallback.
     */
    int markAllMessagesAsRead(String conversationId);

    /****消息相关*****/
    // 发送消息
    String sendMessage(String conversationId, GMIMSendMessage sendMessage, GMRequestCallback callback);
    // 重发消息
    void resendMessage(String conversationId, String messageId, GMRequestCallback callback);
    // 拿消息
    GMIMMessage getMessageWithID(String conversationId, String messageId);
    // 删除消息
    void deleteMessageID(String conversationId, String messageId, GMRequestCallback callback);
    // 获取会话内消息个数
    int numberOfMessages(String conversationId);
    // 根据index拿消息
    GMIMMessage messageAtIndex(String conversationId, int index);
    // 流式加载 - 时间递减
    int loadOlderMessages(String conversationId, GMRequestCallback callback);
    // 流式加载 - 时间增加
    int loadNewerMessages(String conversationId, GMRequestCallback callback);


    // 拼装文本message
    GMIMSendMessage constructTextMessage(String text);
    // 创建图片消息
    void constructImageMessage(String imagePath, int imageWidth, int imageHeight, String mime, String format, int thumbWidth, int thumbHeight,
                               int previewWidth, int previewHeight, GMRequestCallback callback);
    /**
     * Takes the same parameters as constructImageMessage but returns the GMIMSendMessage directly
     * instead of reporting through a callback, so the message is ready when the call returns and
     * can be passed straight to sendMessage.
     */
    GMIMSendMessage constructImageMessageSync(String imagePath, int imageWidth, int imageHeight, String mime, String format, int thumbWidth, int thumbHeight,
                               int previewWidth, int previewHeight);

    // 拼装语音消息
    GMIMSendMessage constructVoiceMessage(String voiceId);
    // 获取文本消息文本内容
    String getTextContent(GMIMMessage message);

    // 获取图片消息封装
    GMIMImage getImage(GMIMMessage message);

    // 获取语音消息的voiceId
    String getVoiceId(GMIMMessage message);

    // 跳过sdk发送
    GMIMSendMessage skipRealSendAndMarkAsSent(GMIMSendMessage sendMessage);

    // 撤回
    void recallMessage(String conversationId, String messageId, GMRequestCallback callback);

    /*****shark群发消息相关****/
    // 群发消息
    String broadCastSendMessage(GMIMSendMessage sendMessage, int laplaceId, String inboxId, GMRequestCallback callback);

    /**
     * Takes inboxId as a long, whereas broadCastSendMessage takes its inbox id as a String, so
     * callers that hold one form must convert it for the other. The result arrives only through
     * the callback, and dsKey names a conversation data source as returned by
     * initConversationDataSourceWithInboxes.
     */
    void loadNewBroadCastMessage(String dsKey, int laplaceId, long inboxId, long minIndex, GMRequestCallback callback);
    // 拉取对话人数
    void broadCastUserCounter(final List<GMIMBroadCastRet> params, int laplaceId, GMRequestCallback callback);
    // 获取用户信息
    void fetchUserInfoInInbox(int laplaceId, long openId, GMRequestCallback callback);
    // 设置黑名单
    void modifyUsersBlockList(int laplaceId, List<Long> params, boolean setupBlockList, GMRequestCallback callback);
    // 拉取黑名单状态
    void fetchUserBlockStatusInInbox(int laplaceId, long openId, GMRequestCallback callback);
    // 拉取黑名单用户列表
    void fetchBlockListUsersInInbox(int laplaceId, long targetId, int preIndex, GMRequestCallback callback);

}
