/*
 * Stores two JSON strings in the private BOOK_IMPORT preferences file and decodes them with Gson.
 * The added_bookshelf key holds a JSON array of strings, read back as a list by getBookshelfList.
 * The book_name_repetition_dispose key holds a JSON object of string pairs, read back as a map by
 * getFilePathList. The setters store raw strings, so callers must serialize the list or map
 * themselves. A missing or empty value reads back as a new empty collection.
 */
package com.taltedex.reader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookPreferenceHelper {

    public static final String SHARED_PREFERENCE_NAME = "BOOK_IMPORT";
    public static final String ADDED_BOOKSHELF = "added_bookshelf";
    public static final String NAMED_REPETITION = "book_name_repetition_dispose";
    private static SharedPreferences sharedPreference;
    private static final Object OBJECT = new Object();
    /**
     * Returns the preferences file through the application context, so any Context passed in
     * reaches the same BOOK_IMPORT file in private mode.
     */
    private static SharedPreferences getSharedPreference(Context context){
        if(sharedPreference == null){
            synchronized (OBJECT){
                if(sharedPreference == null){
                    return context.getApplicationContext().
                            getSharedPreferences(SHARED_PREFERENCE_NAME,Context.MODE_PRIVATE);
                }
            }
        }
        return sharedPreference;
    }

    public static String getAddedBookshelf(Context context) {
        return getSharedPreference(context).getString(ADDED_BOOKSHELF,"");
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a read
     * right after this sees the new string.
     */
    public static void setAddedBookshelf(Context context, String string) {
        getSharedPreference(context)
                .edit()
                .putString(ADDED_BOOKSHELF, string)
                .apply();
    }

    /**
     * Reads the raw JSON under the book_name_repetition_dispose key, or an empty string when
     * nothing was stored.
     */
    public static String getFilePath(Context context) {
        return getSharedPreference(context).getString(NAMED_REPETITION, "");
    }

    public static void setFilePath(Context context, String string) {
        getSharedPreference(context)
                .edit()
                .putString(NAMED_REPETITION, string)
                .apply();
    }

    /**
     * An unset or empty value gives a new ArrayList without calling Gson, so callers always get a
     * list they can add to.
     */
    public static List<String> getBookshelfList(Context context){
        String string = getAddedBookshelf(context);
        List<String> stringList;
        if(TextUtils.isEmpty(string)){
            stringList = new ArrayList<>();
        }else{
            // The anonymous TypeToken subclass keeps the generic type, so a stored value such as
            // ["a","b"] comes back as a List of String.
            stringList = new Gson().fromJson(string,new TypeToken<List<String>>(){}.getType());
        }
        return stringList;
    }

    /**
     * Same pattern as getBookshelfList but for a JSON object, e.g. {"k":"v"} becomes a one-entry
     * map, and an empty value gives a new HashMap.
     */
    public static HashMap<String, String> getFilePathList(Context context) {
        String string = getFilePath(context);
        HashMap<String, String> map;
        if (TextUtils.isEmpty(string)) {
            map = new HashMap<>();
        } else {
            map = new Gson().fromJson(string, new TypeToken<HashMap<String, String>>() {
            }.getType());
        }
        return map;
    }

}
