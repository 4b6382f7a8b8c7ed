/*
 * Declares one no-argument callback, catalogDelete, for implementers to handle.
 */
package com.taltedex.reader.callback;

/**
 * 目录删除回调
 *
 */
public interface CatalogDeleteCallback {
    void catalogDelete();
}
