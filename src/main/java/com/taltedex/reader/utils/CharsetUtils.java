/*
 * Only the first SAMPLE_SIZE bytes are examined; getCharset returns one of four fixed names and
 * passes read errors to the caller.
 */
package com.taltedex.reader.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 判断文本文件的编码：先看 BOM，再看是否为合法的 UTF-8，否则按 GBK。
 */
public class CharsetUtils {

    /**
     * 最多读这么多字节来判断
     */
    private static final int SAMPLE_SIZE = 64 * 1024;

    public static String getCharset(String path) throws IOException {
        byte[] buf = new byte[SAMPLE_SIZE];
        int len = 0;
        InputStream in = new FileInputStream(path);
        try {
            int n;
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full or the stream ends.
            while (len < buf.length && (n = in.read(buf, len, buf.length - len)) != -1) {
                len += n;
            }
        } finally {
            in.close();
        }
        if (len >= 3 && (buf[0] & 0xFF) == 0xEF && (buf[1] & 0xFF) == 0xBB && (buf[2] & 0xFF) == 0xBF) {
            return "UTF-8";
        }
        if (len >= 2 && (buf[0] & 0xFF) == 0xFF && (buf[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        if (len >= 2 && (buf[0] & 0xFF) == 0xFE && (buf[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }
        // A file of exactly SAMPLE_SIZE bytes also counts as truncated; an empty file passes as
        // UTF-8.
        return isUtf8(buf, len, len == SAMPLE_SIZE) ? "UTF-8" : "GBK";
    }

    /**
     * truncated 时末尾被截断的半个字符不算错
     */
    private static boolean isUtf8(byte[] buf, int len, boolean truncated) {
        int i = 0;
        while (i < len) {
            int b = buf[i] & 0xFF;
            int follow;
            // Lead bytes C2-DF, E0-EF and F0-F4 announce one, two or three continuation bytes; C0,
            // C1, F5-FF and stray continuation bytes fail.
            if (b < 0x80) {
                i++;
                continue;
            } else if (b >= 0xC2 && b <= 0xDF) {
                follow = 1;
            } else if (b >= 0xE0 && b <= 0xEF) {
                follow = 2;
            } else if (b >= 0xF0 && b <= 0xF4) {
                follow = 3;
            } else {
                return false;
            }
            // Example: in a full 65536-byte buffer, an E4 lead at index 65535 needs bytes past the
            // end, so the check returns true.
            if (i + follow >= len) {
                return truncated;
            }
            for (int k = 1; k <= follow; k++) {
                // Each continuation byte must have the form 10xxxxxx.
                if ((buf[i + k] & 0xC0) != 0x80) {
                    return false;
                }
            }
            i += follow + 1;
        }
        return true;
    }
}
