package app.main;

import android.app.Activity;
import android.content.Intent;

import com.bytedance.ttgame.sdk.module.bridge.IResultCallback;

import java.util.HashMap;

/**
 * Base of the modules that the host's bridge calls by api name. Events that a module pushes go to
 * the receiver that the host sets; without one they are dropped.
 */
public abstract class BaseBridgeModule {

    public interface EventReceiver {
        void onEvent(String name, Object data);
    }

    private EventReceiver eventReceiver;

    public abstract String getName();

    public abstract boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void invoke(String api, HashMap params, IResultCallback call);

    public void setEventReceiver(EventReceiver eventReceiver) {
        this.eventReceiver = eventReceiver;
    }

    protected void sendEvent(String name, Object data) {
        EventReceiver receiver = eventReceiver;
        if (receiver != null) {
            receiver.onEvent(name, data);
        }
    }
}
