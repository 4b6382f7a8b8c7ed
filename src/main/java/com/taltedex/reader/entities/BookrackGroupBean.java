/*
 * Bookshelf group record; Gson maps each field to the JSON key of the same name.
 */
package com.taltedex.reader.entities;

import com.google.gson.annotations.SerializedName;

public class BookrackGroupBean {
    @SerializedName("title")
    public String title;
    @SerializedName("groupID")
    public int groupID;
    @SerializedName("selectFlag")
    public boolean selectFlag;
}
