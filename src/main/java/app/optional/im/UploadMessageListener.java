/*
 * Applies upload events for each attachment of one message to the matching attachment and relays
 * each event by message uuid to an SDK MediaMsgUploadListener. Progress sets status 0, upload
 * success 1, upload failure 2, url success 3 and url failure 4, and either failure also marks the
 * whole message FAIL. When an event reports allFinished and its attachment was found,
 * MessageCallback is told. On the two failure events and on url success, this listener also
 * removes itself from UploadManager.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.IMConstants;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;

import java.util.List;

/**
 *
 * 消息对应的附件上传监听器
 */
public class UploadMessageListener implements UploadListener {

    /**
     *
     * 发送消息对应的附件上传回调
     */
    public interface MessageCallback {

        /**
         *
         * 附件上传结束回调
         * @param message - 对应消息
         */
        void onUploadFinished(ChatMessage message);

        /**
         *
         * 获取上传完成后的结果回调
         * @param message - 对应的消息
         */
        void onUrlGetSucceeded(ChatMessage message);
    }

    /**
     * 上传监听器
     * */
    private MediaMsgUploadListener listener;

    /**
     * 对应的消息
     * */
    private ChatMessage message;
    /**
     * May be null, and every use checks it first.
     */
    private MessageCallback callback;

    /**
     * 构造上传消息监听器
     * @param listener - 上传监听器
     * @param message - 上传消息
     * @param callback - 回调
     */
    public UploadMessageListener(MediaMsgUploadListener listener, ChatMessage message,
                                 MessageCallback callback) {
        this.listener = listener;
        this.message = message;
        this.callback = callback;
    }

    /**
     *
     * 获取对应文件上传的附件信息
     * @param index - 附件索引
     * @return - 附件信息
     */
    private MessageAttachment getAttachment(int index) {
        if (message == null || message.getAttachments() == null) {
            return null;
        }

        List<MessageAttachment> attachments = message.getAttachments();
        // The index must lie in 0 to size-1. For three attachments, index 3 or -1 gives null, and
        // the event then reaches only the SDK listener.
        if (index < 0 || index > attachments.size() - 1) {
            return null;
        }

        return attachments.get(index);
    }

    /**
     * 文件上传进度监听
     * */
    @Override
    public void onUploadProgress(UploadResult result) {

        // A null result or an unknown index skips the attachment update, but the SDK listener is
        // still told.
        if (result != null) {
            MessageAttachment attachment = getAttachment(result.getIndex());
            if (attachment != null) {
                attachment.setUploadProgress(result.getProgress());
                attachment.setStatus(0);
            }
        }

        // 消息上传进度通知
        if (listener != null && message != null) {
            listener.onUploadProgress(message.getUuid());
        }

    }

    /**
     * 文件上传成功回调
     * */
    @Override
    public void onUploadSuccess(UploadResult result, boolean allFinished) {

        if (result != null) {
            MessageAttachment attachment = getAttachment(result.getIndex());
            if (attachment != null) {
                // Progress is forced to 100 whatever value was last reported.
                attachment.setUploadProgress(100);
                attachment.setStatus(1);
                attachment.setUri(result.getUri());
                attachment.setVid(result.getVid());
                attachment.setCoverUri(result.getCoverUri());

                // onUploadFinished fires only when allFinished is set and this event's attachment
                // was found. Unlike the failure and url paths, the listener is not removed here.
                if (allFinished && callback != null) {
                    callback.onUploadFinished(message);
                }
            }
        }

        if (listener != null && message != null) {
            listener.onUploadSuccess(message.getUuid(), allFinished);
        }
    }

    /**
     * 文件上传失败回调
     * */
    @Override
    public void onUploadFail(UploadError error, boolean allFinished) {
        if (error != null) {
            MessageAttachment attachment = getAttachment(error.getIndex());
            if (attachment != null) {
                // Progress resets to 0 on failure.
                attachment.setUploadProgress(0);
                attachment.setStatus(2);

                if (message != null) {
                    // One failed attachment is enough to mark the whole message FAIL.
                    message.setMsgStatus(IMConstants.MsgSendStatus.FAIL);
                }

                if (allFinished) {
                    if (callback != null) {
                        callback.onUploadFinished(message);
                    }

                    // 结果获取了，移除监听器
                    UploadManager.getInstance().removeListener(this);
                }

            }
        }

        if (listener != null && message != null) {
            listener.onUploadFail(message.getUuid(), allFinished);
        }
    }

    /**
     * 获取URL失败回调
     * */
    @Override
    public void onGetUrlFail(UploadError error, boolean allFinished) {
        // Follows the same flow as onUploadFail but sets status 4 instead of 2, and a url failure
        // also marks the message FAIL.
        if (error != null) {
            MessageAttachment attachment = getAttachment(error.getIndex());
            if (attachment != null) {
                attachment.setUploadProgress(0);
                attachment.setStatus(4);

                if (message != null) {
                    message.setMsgStatus(IMConstants.MsgSendStatus.FAIL);
                }

                if (allFinished) {
                    if (callback != null) {
                        callback.onUploadFinished(message);
                    }

                    // 结果获取了，移除监听器
                    UploadManager.getInstance().removeListener(this);
                }
            }
        }

        if (listener != null && message != null) {
            listener.onGetUrlFail(message.getUuid(), allFinished);
        }
    }

    /**
     * 获取URL成功回调
     * */
    @Override
    public void onGetUrlSuccess(UploadResult result, boolean allFinished) {
        if (result != null) {
            MessageAttachment attachment = getAttachment(result.getIndex());
            if (attachment != null) {
                attachment.setStatus(3);
                attachment.setRemoteUrl(result.getRemoteUrl());
                attachment.updateExt(result.getExt());

                // A completed url step ends with onUrlGetSucceeded rather than onUploadFinished,
                // and the message status is left unchanged here.
                if (allFinished) {
                    if (callback != null) {
                        callback.onUrlGetSucceeded(message);
                    }

                    // 结果获取了，移除监听器
                    UploadManager.getInstance().removeListener(this);
                }

            }
        }

        // The SDK listener is notified last, after the attachment update and any removal, for
        // every event whose message is set.
        if (listener != null && message != null) {
            listener.onGetUrlSuccess(message.getUuid(), allFinished);
        }
    }
}
