/*
 * Static helpers for bookshelf state kept in the private taltedex preference file: saved shelf
 * lists, display mode, group definitions and selections for both the book shelf and the voice
 * shelf, and a running item-order counter. Each accessor resolves the file through
 * getSharedPreference, and each setter writes with apply(). Group definitions are stored as JSON
 * text, and until one is saved the getters return the built-in default arrays declared here.
 */
package com.taltedex.reader.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceHelper {

    public static final String SHARED_PREFERENCE_NAME = "taltedex";
    public static final String BOOKRACK_TEST_LIST = "bookrackMainCount";
    public static final String BOOKRACK_MODE = "bookrackMode";
    public static final String BOOKRACK_GROUPID = "groupId";
    public static final String BOOKRACK_GROUP_INFO = "groupInfo";
    public static final String VOICE_GROUP_INFO = "voiceGroupInfo";
    public static final String BOOKRACK_CURRENT_GROUP = "currentGroup";
    public static final String VOICE_CURRENT_GROUP = "voiceCurrentGroup";
    public static final String BOOKRACK_VOICE_TEST_LIST = "bookrackVoiceCount";
    public static final String BOOKRACK_ITEM_ORDER = "item_order";
    /**
     * Default book-shelf groups as a JSON array with ids 0 to 3, only id 0 marked selected;
     * getBookrackGroupInfo returns it until a list is stored.
     */
    public static final String BOOKRACK_GROUP_DEFAULT_INFO = "[{\"groupID\":0,\"selectFlag\":true,\"title\":\"全部\"},{\"groupID\":1,\"selectFlag\":false,\"title\":\"未阅读完\"},{\"groupID\":2,\"selectFlag\":false,\"title\":\"已阅读完\"}," +
            "{\"groupID\":3,\"selectFlag\":false,\"title\":\"新建分组\"}]";
    /**
     * The voice-shelf default keeps only ids 0 and 3, again with id 0 selected.
     */
    public static final String VOICE_GROUP_DEFAULT_INFO = "[{\"groupID\":0,\"selectFlag\":true,\"title\":\"全部\"}," +
            "{\"groupID\":3,\"selectFlag\":false,\"title\":\"新建分组\"}]";

    private static SharedPreferences sharedPreference = null;
    private static final Object OBJECT = new Object();

    /**
     * Unlike SettingSharePreference, the file is opened through the given context itself, not its
     * application context.
     */
    private static SharedPreferences getSharedPreference(Context context) {
        if (sharedPreference == null) {
            synchronized (OBJECT) {
                if (sharedPreference == null) {
                    return context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
                }
            }
        }
        return sharedPreference;
    }

    public static String getBookrackTestList(Context context) {
        // An empty string means no list has been saved yet.
        return getSharedPreference(context).getString(BOOKRACK_TEST_LIST, "");
    }

    public static void setBookrackTestList(Context context, String mainList) {
        getSharedPreference(context).edit().putString(BOOKRACK_TEST_LIST, mainList).apply();
    }

    /**
     * 获取书架模式
     *
     * @param context
     * @return
     */
    public static int getBookrackMode(Context context) {
        return getSharedPreference(context).getInt(BOOKRACK_MODE, 0);
    }

    public static void setBookrackMode(Context context, int mode) {
        getSharedPreference(context).edit().putInt(BOOKRACK_MODE, mode).apply();
    }

    public static int getBookrackGroupId(Context context) {
        // Defaults to 6 when unset, unlike the current-group getters below, which default to 0.
        return getSharedPreference(context).getInt(BOOKRACK_GROUPID, 6);
    }

    public static void setBookrackGroupId(Context context, int id) {
        getSharedPreference(context).edit().putInt(BOOKRACK_GROUPID, id).apply();
    }

    public static String getBookrackGroupInfo(Context context) {
        return getSharedPreference(context).getString(BOOKRACK_GROUP_INFO, BOOKRACK_GROUP_DEFAULT_INFO);
    }

    public static void setBookrackGroupInfo(Context context, String info) {
        // Replaces the whole stored JSON string; there is no per-group update.
        getSharedPreference(context).edit().putString(BOOKRACK_GROUP_INFO, info).apply();
    }

    public static String getVoiceGroupInfo(Context context) {
        return getSharedPreference(context).getString(VOICE_GROUP_INFO, VOICE_GROUP_DEFAULT_INFO);
    }

    public static void setVoiceGroupInfo(Context context, String info) {
        getSharedPreference(context).edit().putString(VOICE_GROUP_INFO, info).apply();
    }

    public static int getBookrackCurrentGroup(Context context) {
        return getSharedPreference(context).getInt(BOOKRACK_CURRENT_GROUP, 0);
    }

    public static void setBookrackCurrentGroup(Context context, int groupId) {
        getSharedPreference(context).edit().putInt(BOOKRACK_CURRENT_GROUP, groupId).apply();
    }

    public static int getVoiceCurrentGroup(Context context) {
        return getSharedPreference(context).getInt(VOICE_CURRENT_GROUP, 0);
    }

    public static void setVoiceCurrentGroup(Context context, int groupId) {
        getSharedPreference(context).edit().putInt(VOICE_CURRENT_GROUP, groupId).apply();
    }

    public static String getBookrackVoiceTestList(Context context) {
        return getSharedPreference(context).getString(BOOKRACK_VOICE_TEST_LIST, "");
    }

    public static void setBookrackVoiceTestList(Context context, String bookrackVoiceList) {
        getSharedPreference(context).edit().putString(BOOKRACK_VOICE_TEST_LIST, bookrackVoiceList).apply();
    }

    /**
     * Read-and-advance counter: it returns the stored value and saves value + 1. On a fresh file
     * the first call returns 0 and stores 1, and the next returns 1 and stores 2.
     */
    public static int getBookrackItemOrder(Context context) {
        int order = getSharedPreference(context).getInt(BOOKRACK_ITEM_ORDER, 0);
        // apply() updates the in-memory value immediately, so a following call already reads order
        // + 1 even before the disk write completes.
        setBookrackItemOrder(context, order + 1);
        return order;
    }

    public static void setBookrackItemOrder(Context context, int order) {
        getSharedPreference(context).edit().putInt(BOOKRACK_ITEM_ORDER, order).apply();
    }
}
