/*
 * Each attachment gets a chain of two AsyncRunner jobs: read the local file and store it with
 * ImServer, then, once it is stored, ask ImServer for the stored file's URL. Every result callback
 * first checks that the listener is still in the shared listener list, which upload adds to and
 * only removeListener takes from. Callbacks carry the attachment's index, and allFinished is true
 * only for the attachment with the highest index.
 */
package app.optional.im;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import imserver.ImServer;

/**
 * Uploads a message's attachments to the server's file store, one after another off the main
 * thread, and tells the listener on the main looper of each step: progress, the stored URI, then
 * the URL. A listener that is removed hears nothing more.
 */
public class UploadManager {
    /**
     * Eager singleton, so every caller shares one listener list.
     */
    private static final UploadManager instance = new UploadManager();
    private final List<UploadListener> listeners = new CopyOnWriteArrayList<>();

    public static UploadManager getInstance() {
        return instance;
    }

    public void removeListener(UploadListener listener) {
        listeners.remove(listener);
    }

    public void upload(ChatMessage message, final UploadListener listener) {
        listeners.add(listener);
        // Read once, so the store and URL calls for every attachment use the same uid.
        final long uid = ConversationManager.getInstance().getUid();
        final List<MessageAttachment> attachments = message.getAttachments();
        for (int i = 0; i < attachments.size(); i++) {
            final int index = i;
            // Marks the highest index, not the last job to complete; with three attachments, only
            // index 2 reports allFinished.
            final boolean last = i == attachments.size() - 1;
            final String path = attachments.get(i).localPath;
            // The job returns either storeFile's String result or an UploadError, and the result
            // callback tells them apart with instanceof.
            AsyncRunner.<Object>run(() -> {
                byte[] data;
                try {
                    data = Files.readAllBytes(new File(path).toPath());
                } catch (Exception e) {
                    IMLogger.w("can't read " + path + ": " + e);
                    // A read failure and a store failure both end as onUploadFail with only the
                    // index; the reason goes only to the log.
                    return new UploadError(index);
                }
                try {
                    return ImServer.get().storeFile(uid, data);
                } catch (ImServer.ServerException e) {
                    IMLogger.w("upload of " + path + " failed: " + e.getMessage());
                    return new UploadError(index);
                }
            }, stored -> {
                if (!listeners.contains(listener)) {
                    return;
                }
                if (stored instanceof UploadError) {
                    listener.onUploadFail((UploadError) stored, last);
                    return;
                }
                // Progress is reported once, at 100, right before success; no partial progress is
                // sent.
                listener.onUploadProgress(new UploadResult(index, 100, (String) stored, null));
                listener.onUploadSuccess(new UploadResult(index, 100, (String) stored, null), last);
                fetchUrl(index, (String) stored, last, uid, listener);
            });
        }
    }

    private void fetchUrl(final int index, final String uri, final boolean last, final long uid, final UploadListener listener) {
        AsyncRunner.run(() -> {
            try {
                // A ServerException becomes null, which the result callback turns into
                // onGetUrlFail.
                return ImServer.get().fileUrl(uid, uri);
            } catch (ImServer.ServerException e) {
                return null;
            }
        }, url -> {
            if (!listeners.contains(listener)) {
                return;
            }
            if (url == null) {
                listener.onGetUrlFail(new UploadError(index), last);
            } else {
                // The result carries both the stored URI and the URL.
                listener.onGetUrlSuccess(new UploadResult(index, 100, uri, url), last);
            }
        });
    }
}
