/*
 * Mutable record for one audio track, its play state and album bitmap.
 */
package com.taltedex.reader.entities;

import android.graphics.Bitmap;

public class Music {
    public String path;
    public String title;
    public boolean isPlaying;
    public long length;
    public float begin;
    public Bitmap albumBip;
}
