/*
 * Adapts internal conversation callbacks to a ConversationOpListener. Success becomes a result
 * code 0 with the converted conversation, and an error becomes a converted error with a null
 * conversation. Both reach the listener's single onResult call, and with a null listener both are
 * dropped.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;

public class ConversationOpCallbackAdapter implements ConversationCallback<ConversationEntity>{

    private ConversationOpListener listener;
    public ConversationOpCallbackAdapter(ConversationOpListener listener){
        this.listener = listener;
    }

    @Override
    public void onSuccess(ConversationEntity entity){
        if(listener!=null)
            listener.onResult(new ConversationOpResult(0),
                ConversationConverter.toConversation(entity));
    }

    @Override
    public void onError(ConversationOpError error) {
        if(listener!=null)
            listener.onResult(ConversationConverter.toError(error), null);
    }
}
