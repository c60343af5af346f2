/*
 * Process-wide store of images keyed by local id. A ConcurrentHashMap lets threads cache and read
 * concurrently; it rejects null keys and images, and unknown ids read as null.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.bridge.model.GMIMImage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache {

    private  static Map<String, GMIMImage> imageMap = new ConcurrentHashMap<String,GMIMImage>();

    public static void cacheImage(String localId, GMIMImage image)
    {
        imageMap.put(localId, image);
    }


    public static GMIMImage getImage(String localId)
    {
        return imageMap.get(localId);
    }
}
