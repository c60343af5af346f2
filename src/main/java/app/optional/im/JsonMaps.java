/*
 * Reads typed values out of loosely typed maps and converts between objects and JSON through the
 * shared GsonHolder instance. Each getter checks the key first and, when it is missing, returns
 * its default. When a cast or parse fails, it logs the exception and returns that same default, or
 * null, or an empty list. The object helpers turn a value into JSON and parse it back, so maps,
 * lists and beans can be changed into one another. buildResult makes the code-and-message map used
 * as a reply.
 */
package app.optional.im;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class JsonMaps {

    public static long getLong(Map data, String key){
        return getLong(data,key,0L);
    }
    /**
     * Any Number subtype is accepted, so a Double 2.9 yields 2. A present key with a null or
     * non-numeric value fails inside the try and falls back to the default.
     */
    public static long getLong(Map data, String key, long defaultValue){
        if(data.containsKey(key)){
            try{
                return ((Number)data.get(key)).longValue();
            } catch (Exception e) {
                Timber.tag("im-g").e(e);
            }

        }
        return defaultValue;
    }
    public static String getString(Map map,String key){
        return getString(map,key,"");
    }
    /**
     * A present key holding null returns null, not the default, because casting null succeeds. A
     * non-string value fails the cast and gives the default.
     */
    public static String getString(Map map,String key,String defaultValue){
        if(map.containsKey(key)){
            try{
                return (String)map.get(key);
            } catch (Exception e) {
                Timber.tag("im-g").e(e);
            }
        }
        return defaultValue;
    }

    public static int getInt(Map map,String key){
        return getInt(map,key,0);
    }

    /**
     * intValue narrows, so a Long beyond the int range wraps instead of failing.
     */
    public static int getInt(Map map,String key,int defaultValue){
        if(map.containsKey(key)){
            try{
                return ((Number)map.get(key)).intValue();
            } catch (Exception e) {
                Timber.tag("im-g").e(e);
            }
        }
        return defaultValue;
    }

    public static Boolean getBoolean(Map map,String key){
        return getBoolean(map,key,false);
    }
    /**
     * As with strings, a present key holding null returns null, so callers unboxing the result
     * must handle that.
     */
    public static Boolean getBoolean(Map map,String key,Boolean defaultValue){
        if(map.containsKey(key)){
            try{
                return (Boolean)map.get(key);
            } catch (Exception e) {
                Timber.tag("im-g").e(e);
            }
        }
        return defaultValue;
    }

    /**
     * Handles three shapes. A JSON string such as "[1,2]" is parsed. A List of Numbers is
     * converted element by element, so [1.0, 2.0] becomes [1, 2]. Anything else is written to JSON
     * and parsed back. A missing key or any failure, such as a non-number element, gives a new
     * empty list rather than null.
     */
    public static List<Long> getLongList(Map map,String key){
        if(map.containsKey(key)){
            try{
                Object value = map.get(key);
                if(value instanceof String) {
                    Type type =  new TypeToken<List<Long>>() {}.getType();
                    return GsonHolder.gson.fromJson((String)map.get(key), type);
                }
                else if(value instanceof List){
                    List list = new ArrayList();
                    for(Number vv:(List<Number>)value)
                        list.add(vv.longValue());
                    return list;
                }
                else{
                    Type type =  new TypeToken<List<Long>>() {}.getType();
                    return GsonHolder.gson.fromJson(GsonHolder.gson.toJson(value), type);
                }
            } catch (Exception e) {
                Timber.tag("im-g").e(e);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Unlike getLongList, a missing key or a failure gives null. A string value is parsed as JSON,
     * and any other value is first serialized.
     */
    public static Map<String,String> getStringMap(Map map, String key){
        if(map.containsKey(key)){
            try{
                Object value = map.get(key);
                if(value instanceof String){
                    return GsonHolder.gson.fromJson((String)map.get(key), Map.class);
                }
                else {
                    return GsonHolder.gson.fromJson(GsonHolder.gson.toJson(value), Map.class);
                }
            } catch (Exception e) {
                Timber.tag("im-g").e(e);
            }
        }
        return null;
    }


    /**
     * Strings are parsed as JSON directly, and other values are serialized and then parsed into
     * the class. fromJson already catches parse errors, so a bad string gives null there as well.
     */
    public static <T> T getObject(Map map, String key, Class<T> clazz){
        if(map.containsKey(key)){
            try{
                Object value = map.get(key);
                if(value instanceof String)
                    return fromJson((String)map.get(key), clazz);
                else
                    return fromJson(GsonHolder.gson.toJson(value), clazz);
            }
            catch (Exception e)
            {
                Timber.tag("im-g").e(e);
            }
        }

        return null;
    }

       public static <T> String toJson(List<T> list)
     {
        return GsonHolder.gson.toJson(list);
     }

    public static String toJson(Object data)
    {
        return  GsonHolder.gson.toJson(data);
    }

    /**
     * The round trip through JSON turns any object into a generic Map of its serialized fields.
     */
    public static Map toMap(Object data){
        return GsonHolder.gson.fromJson(toJson(data), Map.class);
    }
    public static List toList(Object data)
    {
        return GsonHolder.gson.fromJson(toJson(data), List.class);
    }

    /**
     * Parse failures are logged and give null, so callers must check the result.
     */
    public static <T> T fromJson(String json, Class<T> cls){
        try{
            return GsonHolder.gson.fromJson(json, cls);
        }
        catch (Exception e)
        {
            Timber.tag("im-g").e(e);
        }
        return null;
    }
    /**
     * Builds a raw map with exactly two keys, "code" and "message".
     */
    public static HashMap buildResult(int code, String message) {
        HashMap result = new HashMap();
        result.put("code", code);
        result.put("message", message);
        return result;
    }
}
