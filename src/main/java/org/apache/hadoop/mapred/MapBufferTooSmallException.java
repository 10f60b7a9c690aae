package org.apache.hadoop.mapred;

import java.io.IOException;

/**
 * An exception indicating that the map buffer is too small.
 */
class MapBufferTooSmallException extends IOException {
    /**
     * Carries only a message; callers get it as an ordinary IOException.
     */
    public MapBufferTooSmallException(String s) {
        super(s);
    }
}
