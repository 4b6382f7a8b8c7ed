/*
 * Callback with one method that receives an int position from its caller.
 */
package com.taltedex.reader.callback;

public interface DocumentMoveCallback {
    void moveFragmentPosition(int position);
}
