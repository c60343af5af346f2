/*
 * Groups the IM module's integer and string constants into nested interfaces, one per kind of
 * value: conversation and message types, send and block status, list init modes and update
 * reasons, two separate sets of result codes, member roles, user actions, and content and
 * extension key strings. The nested interfaces hold only constant fields, so each value is
 * referenced as IMConstants.Group.NAME.
 */
package com.bytedance.ttgame.module.im.api;

public class IMConstants {

    // 会话类型（底层）
    public interface ConversationType {
        int SINGLE = 1;
        int GROUP = 2;
        int LIVE = 3;
        int BROADCAST = 4;
    }

    /**
     * Values run from 0 to 3 and then jump to 5; no status has the value 4, so code that loops
     * over or indexes by these values must not assume a contiguous range.
     */
    public interface MsgSendStatus {
        int PENDING = 0;
        int SENDING = 1;
        int SUCCESS = 2;
        int FAIL = 3;
        int NORMAL = 5;
    }

    /**
     * NONE is 0, and BLOCK_EACH_OTHER is numerically equal to YOU_BLOCK_OTHER | OTHER_BLOCK_YOU (1
     * | 2 = 3).
     */
    public interface MsgBlockListStatus {
        int NONE = 0;               // 未屏蔽

        int YOU_BLOCK_OTHER = 1;    // 你已屏蔽对方

        int OTHER_BLOCK_YOU = 2;    // 对方已屏蔽你

        int BLOCK_EACH_OTHER = 3;   // 互相屏蔽
    }

    public interface MsgType  {
        // text
        int TEXT = 10001;

        // image
        int IMAGE = 10003;

        int VOICE = 20000;

        int EMOTICON = 20001;
    }


    public interface MsgInitMode {
        // 加载最新消息
        int LATEST = 0;
        // 上次退出会话时，第一条未读
        int FIRST_UNREAD = 1;
    }

    public interface MsgListUpdateReason {
        // 其他
        int OTHER = 0;
        // 拉取历史增加
        int HISTORY = 1;
        // 实时消息更新
        int NEW = 2;
        // 拉取新增（断线）
        int LOADNEW = 3;
        // 删除消息
        int DELETE = 4;
        // 会话初始化
        int INIT = 5;
    }

    /**
     * These codes are zero or positive, while GenericResultCode uses negative ones. Both sets use
     * 0 for success, but a missing conversation is 3 here and -1001 there, so a code must be read
     * against the set it came from.
     */
    public interface MsgOpResultCode {
        int SUCCESS = 0;
        int DB_ERROR = 1;
        int INVALID_PARAM = 2;
        int CONVERSATION_NOT_FOUND = 3;
        int MSG_IS_SENDING = 4;

        int USER_NOT_IN_CONVERSATION = 101;
        int CHECK_CONVERSATION_NOT_PASS = 102;
        int CHECK_MSG_NOT_PASS = 103;
        int CHECK_MSG_NOT_PASS_BUT_SELF_VISIBLE = 104;

        int OTHER_ERROR = 999;

    }

    public interface GenericResultCode {
        int SUCCESS = 0;
        int CONVERSATION_NOT_FOUND = -1001;
        int MESSAGE_NOT_FOUND = -1002;
        int ILLEGAL_PARAMETERS = -1003;

        int OTHER_ERROR = -9999;

    }

    public interface MsgContentKey {
        String TEXT = "text";
        String VOICE_ID = "GMVoiceID";
        String IMG_WIDTH = "GMImageWidth";
        String IMG_HEIGHT = "GMImageHeight";
    }

    public interface MemberRole {
        int NORMAL = 0;
        int OWNER = 1;
        int ADMIN = 2;
        int VISITOR = 3;
        int SYSTEM = 4;
    }

    public interface UserActionType {
        int ENTER_CONVERSATION = 0;
        int EXIT_CONVERSATION = 1;
    }

    public interface SharkMsgType {
        String SHARK_MSG_TYPE_BROADCAST = "201";
        String SHARK_MSG_TYPE_GROUP = "202";
        String SHARK_MSG_TYPE_SINGLE = "203";
    }

    /**
     * Every key here starts with the same prefix, a:im_shark_, followed by a field name.
     */
    public interface MsgExtKey {
        String SHARK_SERVER_ID = "a:im_shark_server_id";
        String SHARK_SENDER_OPEN_ID = "a:im_shark_sender_open_id";
        String SHARK_SENDER_ROLE_ID = "a:im_shark_sender_role_id";
        String SHARK_RECEIVER_OPEN_ID = "a:im_shark_recv_open_id";
        String SHARK_RECEIVER_ROLE_ID = "a:im_shark_recv_role_id";
        String SHARK_MESSAGE_TYPE = "a:im_shark_msg_type";
        String SHARK_LANGUAGE_CODE = "a:im_shark_language_code";
        String SHARK_REGION_ISO = "a:im_shark_region_iso";
    }

}
