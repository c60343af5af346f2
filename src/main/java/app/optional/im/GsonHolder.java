/*
 * Holds a single Gson instance, built at class load, for callers to share.
 */
package app.optional.im;

import com.google.gson.Gson;

public class GsonHolder {
    public static final Gson gson = new Gson();
}
