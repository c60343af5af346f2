package com.bytedance.ttgame.module.im.api;

import android.content.Context;

import com.bytedance.ttgame.framework.module.spi.IService;
import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.listener.IMBehavior;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;
import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMDetailUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.bytedance.ttgame.module.im.api.observer.IIMConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMMessageObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;

import java.util.List;
import java.util.Map;

/**
 * Entry point of the IM module. login with a listener initializes the SDK and reports an init
 * code, where 0 means success. Before login, getCurrentUid returns 0. Lists are read as a count
 * plus positions, so take the count and the items from the same list in one pass.
 */
public interface IIMService extends IService {

    /**
     * 登录
     */
    @Deprecated
    void login(Context context, long userId, String imToken);

    /**
     * 登录，init sdk
     *
     * @param context  Context
     * @param userId   用户id
     * @param imToken  登录票据token
     * @param listener 结果监听，Long为initCode（GM错误码，取值为0为成功）
     */
    void login(Context context, long userId, String imToken, IMRequestListener<Long> listener);

    /**
     * 设置im各模块config
     *
     * @param type        模块类型，"sdk" "im" "conversation" "message"
     * @param key         取值：
     *                    不同模块，key取值不同
     * @param valueBool   boolean值类型，不可为null
     * @param value       具体的key对应的值
     * @param sectionType 只在会话和消息模块有效，（普通会话为1，房间为2）
     */
    void setConfig(String type, String key, boolean valueBool, int value, int sectionType);

    /**
     * Short form for settings that need only the boolean. It carries no int value and no section
     * type (1 for an ordinary conversation, 2 for a room).
     */
    void setConfig(String type, String key, boolean valueBool);

    /**
     * 设置token监听
     *
     * @param listener
     */
    void addTokenListener(TokenListener listener);

    /**
     * Takes the listener instance that was passed to addTokenListener.
     */
    void removeTokenListener(TokenListener listener);

    /**
     * 登出
     */
    void logout();

    /**
     * 设置log
     *
     * @param open
     */
    void setLogOpen(boolean open);

    /**
     * 设置behavior
     *
     * @param behavior
     */
    void setIMBehavior(IMBehavior behavior);

    /**
     * 返回当前登录用户的 UID
     *
     * @return 若未登录，则返回 0
     */
    long getCurrentUid();

    /**
     * 获取 Shark 游戏 AppId
     *
     * @return 若未设置，则返回 -1
     */
    int getAppId();

    /**
     * 重新连接
     *
     * @param context
     * @param imToken
     */
    void refreshToken(Context context, String imToken);

    /**
     * 手动连接WS
     */
    void connectWebSocket(Context context);

    /**
     * 手动断开WS
     */
    void disconnectWebSocket();

    /**
     * 查询WS连接状态
     */
    boolean isWebSocketConnected();

    /**
     * 设置是否反转消息顺序
     */
    void setReverseMessageOrder(boolean reverseMessageOrder);

    /**
     * 是否反转消息顺序
     *
     * @return false 未反转（按照老的list顺序，最新消息在下方）；true 反转（最新消息在list头）。
     */
    boolean isReverseMessageOrder();

    /**
     * 设置会话监听
     *
     * @param listener
     */
    void registerConversationObserver(IIMConversationObserver listener);

    /**
     * Unregister with the same overload and observer type that was used to register. The full
     * observer and the simple observer are separate types.
     */
    void unregisterConversationObserver(IIMConversationObserver listener);

    void registerConversationObserver(IIMSimpleConversationObserver listener);

    void unregisterConversationObserver(IIMSimpleConversationObserver listener);

    /**
     * dsKey is the string returned by initWithInboxes; unregister with the same key.
     */
    void registerConversationObserver(String dsKey, IIMSimpleConversationObserver listener);

    void unregisterConversationObserver(String dsKey, IIMSimpleConversationObserver listener);

    /**
     * 同步会话
     */
    void syncConversationList();

    /**
     * 初始化 DataSource 自定义会话列表
     *
     * @param inboxIds
     * @return dsKey 用于fetch dataSource
     */
    String initWithInboxes(List<Long> inboxIds);

    /**
     * The flag selects reversed order for the returned list.
     */
    List<IMConversation> getConversationList(boolean reverseConversationOrder);

    List<IMConversation> getConversationList(String dsKey);

    IMConversation getConversation(String conversationId);

    /**
     * This count and getConversationByPosition work on the same list. Valid positions run from 0
     * to count - 1, e.g. 0..4 for a count of 5.
     */
    int getConversationCount();

    /**
     * The same rule applies per dsKey: pair it with getConversationByPosition(dsKey, position).
     */
    int getConversationCount(String dsKey);

    IMConversation getConversationByPosition(int position);

    IMConversation getConversationByPosition(String dsKey, int position);

    /**
     * 保存草稿
     *
     * @param conversationId
     * @param draft          null 代表删除草稿， "" 也是删除
     */
    void saveDraft(String conversationId, String draft);

    void markRead(String conversationId);

    void markRead(String conversationId, String lastMsgId, IMRequestListener<Boolean> listener);

    void updateConversation(String conversationId, ConversationOpListener listener);

    void setConversationName(String conversationId, String name, ConversationOpListener listener);

    void setConversationDesc(String conversationId, String desc, ConversationOpListener listener);

    void setConversationIcon(String conversationId, String icon, ConversationOpListener listener);

    void setConversationNotice(String conversationId, String notice, ConversationOpListener listener);

    /**
     * convType takes an IMConstants.ConversationType code (1 single, 2 group, 3 live, 4
     * broadcast).
     */
    void createConversation(int convType, int inboxId, List<Long> userIds, String name, Map<String, String> ext, ConversationOpListener listener);

    void deleteConversation(String conversationId, boolean containDynamicIM, IMRequestListener<Boolean> listener);

    void clearConversationMsg(String conversationId, IMRequestListener<Boolean> listener);

    void addMembers(String conversationId, List<Long> userIds, Map<String, String> ext, IMRequestListener<List<IMMember>> listener);

    void removeMembers(String conversationId, List<Long> userIds, Map<String, String> ext, IMRequestListener<List<IMMember>> listener);

    void leaveConversation(String conversationId, ConversationOpListener listener);

    void dissolveConversation(String conversationId, ConversationOpListener listener);

    /**
     * IMConstants.MemberRole lists the role codes, from 0 normal to 4 system.
     */
    void setMemberRole(String conversationId, long userId, int role, ConversationOpListener listener);

    void setMemberName(String conversationId, long userId, String name, ConversationOpListener listener);

    /**
     * 设置会话免打扰
     *
     * @param conversationId
     * @param onOff
     * @param listener
     */
    void setConversationMute(String conversationId, boolean onOff, ConversationOpListener listener);

    void getConversationMembers(String conversationId, IMRequestListener<List<IMMember>> listener);

    /**
     * 更新底层lastread和本地unread数量
     *
     * @param conversationId
     */
    void setConversationRead(String conversationId);

    /*****Message*****/

    /**
     * 进入聊天室
     *
     * @param conversationId
     * @param listener
     * @return
     */
    @Deprecated
    int enterChatRoom(String conversationId, IIMMessageObserver listener);

    /**
     * 进入聊天室
     * @deprecated
     * 废弃
     * @param conversationId
     * @param firstPortionCount
     * @param secondPortionCount
     * @param listener
     * @return
     */
    @Deprecated
    int enterChatRoom(String conversationId, int firstPortionCount, int secondPortionCount, IIMMessageObserver listener);

    /**
     * Replaces the deprecated IIMMessageObserver forms. Pair each enter with exitChatRoom for the
     * same conversationId.
     */
    int enterChatRoom(String conversationId, IIMSimpleMessageObserver listener);

    int enterChatRoom(String conversationId, int firstPortionCount, int secondPortionCount, IIMSimpleMessageObserver listener);

    void exitChatRoom(String conversationId);

    void resumeChatRoom(String conversationId);

    void stopChatRoom(String conversationId);

    /**
     * Order follows setReverseMessageOrder. By default the newest message is last; when reversed,
     * it is first.
     */
    List<IMMessage> getMessageList(String conversationId);

    /**
     * Prefer the overload with a listener, since this one gives no completion or failure result.
     */
    @Deprecated
    void loadOldMessages(String conversationId);

    void loadOldMessages(String conversationId, IMRequestListener<Boolean> listener);

    /**
     * Prefer the listener overload, which reports the outcome as a Boolean.
     */
    @Deprecated
    void loadNewMessages(String conversationId);

    void loadNewMessages(String conversationId, IMRequestListener<Boolean> listener);

    /**
     * Asynchronous lookup. getLoadMessage queries the same localId locally and returns the result
     * directly.
     */
    void getMessage(String conversationId, String localId, IMRequestListener<IMMessage> listener);

    /**
     * 查询本地某个会话中的一条消息
     *
     * @param conversationId
     * @param localId
     * @return
     */
    IMMessage getLoadMessage(String conversationId, String localId);

    /**
     * Text-style send; media messages go through the overload with a MediaMsgUploadListener.
     */
    String sendMessage(String conversationId, MsgSendData msgData, MsgOpListener listener);

    /**
     * 发媒体消息
     *
     * @param conversationId
     * @param msg
     * @param uploadListener
     * @param listener
     * @return
     */
    String sendMessage(String conversationId, IMMessage msg, MediaMsgUploadListener uploadListener, MsgOpListener listener);

    String addMessage(String conversationId, MsgSendData msgData, MsgOpListener listener);

    /**
     * localId identifies the message within conversationId. getMessage and getMessagePosition take
     * the same key.
     */
    void resendMessage(String conversationId, String localId, MsgOpListener listener);

    void recallMessage(String conversationId, String localId, IMRequestListener<IMMessage> listener);

    void deleteMessage(String conversationId, String localId, MsgOpListener listener);

    /**
     * Valid positions for getMessageByPosition run from 0 to count - 1.
     */
    int getMessageCount(String conversationId);

    IMMessage getMessageByPosition(String conversationId, int position);

    int getMessagePosition(String conversationId, String msgLocalId);

    /**
     * 初始化，指定会话信息
     *
     * @param conversationId
     */
    void initMessageList(String conversationId);

    /**
     * mode takes an IMConstants.MsgInitMode code: 0 loads the latest messages, 1 starts at the
     * first unread one.
     */
    void initMessageList(String conversationId, int mode, int leftCount);

    /***************************Shark业务分割线*****************************
     * Shark基于IM laplace进行封装的业务行为
     * 涉及到以下获取userinfo和设置blocklist
     */

    /**
     * 群发消息，1000
     *
     * @param laplaceId
     * @param inBoxId
     * @param msgData
     * @param ctrlListener
     * @return
     */
    String broadcastSendMessage(int laplaceId, long inBoxId, MsgSendData msgData, MsgOpListener ctrlListener);

    /**
     * 发媒体消息
     *
     * @param laplaceId
     * @param msg
     * @param uploadListener
     * @param opListener
     * @return
     */
    String broadcastSendMessage(int laplaceId, IMMessage msg, MediaMsgUploadListener uploadListener, MsgOpListener opListener);

    /**
     * 群发模拟对端消息，收消息
     *
     * @param laplaceId 1000
     * @param inboxId
     * @param preId     广播业务中已收到的最大消息id
     * @param minIndex  分页时已收的最小索引（索引=总条数 - deleted数量）
     */
    void broadcastRecvNewMessage(int laplaceId, long inboxId, long preId, long minIndex, IMRequestListener<IMMsgPageData> listener);

    /**
     * 对话内群发显示的总人数以及在线人数，仅初始化一次即可
     *
     * @param laplaceId
     * @param data
     */
    void getUserCount(int laplaceId, List<IMConversationUserCount> data, IMRequestListener<List<IMConversationUserCount>> listener);

    /**
     * 游戏内用户信息接口
     *
     * @param openId  用户的openId
     * @param listener 结果监听(IMDetailUserInfo SDK内部修改了字段名，和IM返回内容不一致)
     *
     *@deprecated 使用{@link #fetchUserInfoInInbox(int, long, IMRequestListener)}
     *
     */
    @Deprecated
    void getUserInfo(long openId, IMRequestListener<IMDetailUserInfo> listener);

    /**
     * 拉取对用户信息（游戏角色）
     *
     * @param inBoxId  inboxid
     * @param targetId 代表要查询的游戏角色openid
     * @param listener
     */
    void fetchUserInfoInInbox(int inBoxId, long targetId, IMRequestListener<IMDetailUserInfo> listener);

    /**
     * 添加到用户到屏蔽名单中
     *
     * @param inboxId inboxid
     * @param uids    要block的用户openid
     * @param block   true代表block，false代表移出黑名单
     * @param listener
     */
    void modifyUsersBlockList(int inboxId, List<Long> uids, boolean block, IMRequestListener<List<Long>> listener);

    /**
     * 看对方是否和我在当前inbox内互相加入到黑名单中
     *
     * @param inboxId  inboxId
     * @param targetId 代表要检查的游戏角色openid
     * @param listener
     */
    void fetchUserBlockStatusInInbox(int inboxId, long targetId, IMRequestListener<Boolean> listener);

    /**
     * 拉取游戏内用户信息列表
     *
     * @param inboxId
     * @param beginOpenId 开始拉取的openId（不包含）
     * @param count       数量限制
     * @param listener
     */
    void fetchBlockListUsersInInbox(int inboxId, long beginOpenId, int count, IMRequestListener<IMBlockListInfo> listener);

    /*****im box相关所有操作都可以带上channel**/
    void modifyUsersBlockList(int inboxId, List<Long> uids, boolean block, boolean applyIMBox, String channel, long dragonId, int dragonType, IMRequestListener<List<Long>> listener);

    /**
     * IM-box form of the call above. Per the comment on modifyUsersBlockList, channel applies to
     * IM-box operations.
     */
    void fetchUserBlockStatusInInbox(int inboxId, long targetId, boolean applyIMBox, String channel, long dragonId, int dragonType, IMRequestListener<Boolean> listener);

    /**
     * IM-box form of fetchBlockListUsersInInbox. beginOpenId is excluded from the page, and count
     * caps its size.
     */
    void fetchBlockListUsersInInbox(int inboxId, long beginOpenId, int count, boolean applyIMBox, String channel, long dragonId, int dragonType, IMRequestListener<IMBlockListInfo> listener);

    /****手动拉取新消息****/
    void pullNewMessage(int inboxId);

    /**
     * 设置轮询时间间隔，设置为0关闭轮询
     *
     * @param pollingTime 秒
     */
    void setPollingIntervalSeconds(int pollingTime);
}
