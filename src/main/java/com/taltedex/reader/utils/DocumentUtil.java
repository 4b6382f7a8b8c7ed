/*
 * Builds the five category entries for the document page and decides, from extensions alone,
 * whether a set of imported paths is all audio; isVoice matches the lowercased extension from
 * FileUtils.getFileType against a fixed suffix list, and checkItemType stops at the first path
 * that fails it.
 */
package com.taltedex.reader.utils;

import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.DocumentDownloadedBean;

import java.util.List;

/**
 * 文件页的分类与导入类型判断
 */
public class DocumentUtil {

    /**
     * 音频文件的后缀
     */
    private static final String[] VOICE_SUFFIX = {"mp3", "wav", "m4a", "aac", "amr", "ogg", "flac", "wma", "ape"};

    /**
     * 五个分类，下标与 Constant 的 FILE_TYPE_ALL .. FILE_TYPE_OTHER 一致
     */
    public static void setDocumentClassify(List<DocumentDownloadedBean> downloadedBeans) {
        // titles and logos are parallel arrays whose index i forms one entry, so both must keep
        // the same length and order.
        String[] titles = {"全部", "文档", "压缩包", "音频", "其他"};
        int[] logos = {DocumentDownloadedBean.LOGO_1, DocumentDownloadedBean.LOGO_2, DocumentDownloadedBean.LOGO_3,
                DocumentDownloadedBean.LOGO_4, DocumentDownloadedBean.LOGO_5};
        for (int i = 0; i < titles.length; i++) {
            DocumentDownloadedBean bean = new DocumentDownloadedBean();
            bean.title = titles[i];
            bean.logo = logos[i];
            downloadedBeans.add(bean);
        }
    }

    public static boolean isVoice(String path) {
        // A name without a dot yields an empty extension, which matches no suffix and so counts as
        // not audio; "a/Song.MP3" gives "mp3" and true.
        String type = FileUtils.getFileType(path).toLowerCase();
        for (String suffix : VOICE_SUFFIX) {
            if (suffix.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 导入的文件中有书籍时返回 38（START_ACTIVITY_TYPE_BOOK），全是音频时返回 39（START_ACTIVITY_TYPE_VOICE）
     */
    public static int checkItemType(List<String> checkItem) {
        // An empty list never enters the loop and so yields the audio type.
        for (String item : checkItem) {
            if (!isVoice(item)) {
                return Constant.START_ACTIVITY_TYPE_BOOK;
            }
        }
        return Constant.START_ACTIVITY_TYPE_VOICE;
    }
}
