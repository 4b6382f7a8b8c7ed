/*
 * Collects app-wide constants: integer codes named for requests, results, handler messages and
 * status reports; network ports and retry limits; shelf, file and view type markers; and fixed
 * strings. Several groups are built by adding offsets to a base constant, so changing a base value
 * moves every code derived from it. A shared comparator orders file-map entries by the position
 * their FileInfo reports.
 */
package com.taltedex.reader.entities;

import java.util.Comparator;
import java.util.Map;

/**
 * 常量类
 */
public class Constant {
    /**
     * 初始化密码
     */
    public static final String PASSWORD = "novel_reader";
    /**
     * 密码错误,提示延迟时间
     */
    public static final int IP_DELAY_TIME = 1000;
    /**
     * 默认未知IP
     */
    public static final String DEFAULT_UNKNOW_IP = "0.0.0.0";
    /**
     * 默认文件传输服务端口
     */
    public static final int DEFAULT_FILE_RECEIVE_SERVER_PORT = 8284;

    public static final int DEFAULT_SERVER_UDP_PORT = 8204;

    /**
     * 默认最大尝试次数
     */
    public static final int DEFAULT_TRY_COUNT = 10;

    /**
     * WIFI热点账号
     */
    public static final String SSID = "ddnNovelReader";


    /**
     * qq第三方登录:
     */
    public static String qqgroupNum = null;
    /**
     * Unlike the surrounding constants, these two are mutable and start as null, so any reader
     * must handle null.
     */
    public static String qqKey = null;

    /**
     * handler loading 延迟时间
     */
    public static final int DELAY_TIME = 1000;
    /**
     * 所有书籍
     */
    public static final int BOOKSHELF_BOOK = 1;

    /**
     * Shelf entry kinds; BookrackBean.type starts as BOOKSHELF_BOOK (1).
     */
    public static final int VOICED_BOOK = 2;

    /**
     * Each value sits one below the word in its name: SELECT_ZERO is -1, SELECT_ONE is 0, and so
     * on up to SELECT_FOUR at 3.
     */
    public static final int SELECT_ZERO = -1;
    public static final int SELECT_ONE = 0;
    public static final int SELECT_TWO = 1;
    public static final int SELECT_THREE = 2;
    public static final int SELECT_FOUR = 3;
    public static final int GROUP_EDIT_LENGTH = 10;
    /**
     * 64 to 68 here, then PERMISSION_CHECK at 69, continue the run that ends with
     * VOICE_DELETE_ONLY (63).
     */
    public static final int FILE_CATALOG_DELETE_UNIMPORT = 64;
    public static final int FILE_CATALOG_DELETE_IMPORT = 65;
    public static final int TRANSFER_REQUEST_CODE = 66;
    public static final int QR_READY_PREFIX = 67;
    public static final int TRANSFER_RESULT_CODE = 68;

    // 权限
    public static final int PERMISSION_CHECK = 69;

    /**
     * 书籍编译状态
     */
    public static final int COMPRESS_RESULT_CODE = 37;
    public static final int COMPRESS_PORTION_ERROR = 44;
    /**
     * Offsets from 37 give SYNC 48, SYNC_BOOK 51, SYNC_VOICE 52, SUCCESS 45, ALL_ERROR_BOOK 43,
     * ALL_ERROR_VOICE 49 and ALL_ERROR_UNUSE 50. Together with COMPRESS_PORTION_ERROR (44) and the
     * offsets from CLOSE_SCREEN_FLAG below, each number from 43 to 57 is used exactly once.
     */
    public static final int COMPRESS_RESULT_CODE_SYNC = COMPRESS_RESULT_CODE + 11;
    public static final int COMPRESS_RESULT_CODE_SYNC_BOOK = COMPRESS_RESULT_CODE + 14;
    public static final int COMPRESS_RESULT_CODE_SYNC_VOICE = COMPRESS_RESULT_CODE + 15;
    public static final int COMPRESS_SUCCESS = COMPRESS_RESULT_CODE + 8;
    public static final int COMPRESS_ALL_ERROR_BOOK = COMPRESS_RESULT_CODE + 6;
    public static final int COMPRESS_ALL_ERROR_VOICE = COMPRESS_RESULT_CODE + 12;
    public static final int COMPRESS_ALL_ERROR_UNUSE = COMPRESS_RESULT_CODE + 13;

    /**
     * 导入书籍
     */
    public static final int IMPORT_BOOK_REQUEST_CODE = 23;
    public static final int IMPORT_BOOK_RESULT_CODE = 24;
    public static final int IMPORT_BOOK_RESULT_CODE_VOICE = 40;
    public static final int UNUSED_CODE = 25;
    /**
     * The rest, close-screen and font request codes take 18, 19 and 17.
     */
    public static final int REST_REQUEST_CODE = 18;
    public static final int CLOSE_SCREEN_REQUEST_CODE = 19;
    public static final int FONT_REQUEST_CODE = 17;
    public static final int FILE_THREAD_END = 20;
    public static final int LOCAL_FLODER_TYPE = 21;
    public static final int LOCAL_FILE_TYPE = 22;
    public static final int LOCAL_VOICE_TYPE = 23;
    public static final int LOCAL_VOICE_ZIP = 33;
    public static final int FILE_KEEP_OVER = 32;
    public static final int START_ACTIVITY_TYPE_BOOK = 38;
    public static final int START_ACTIVITY_TYPE_VOICE = 39;
    /**
     * Unpack outcome codes: over is 34, error is 35 and portion error is 36.
     */
    public static final int UN_COMPRESS_ERROR = 35;
    public static final int UN_COMPRESS_ERROR_PORTION = 36;
    public static final int UN_COMPRESS_OVER = 34;
    public static final int REMIND_REST_FLAG = 41;
    public static final int CLOSE_SCREEN_FLAG = 42;
    // 导入成功的书籍/语音
    public static final int IMPORT_SUCCESS_BOOK = CLOSE_SCREEN_FLAG + 4;
    public static final int IMPORT_SUCCESS_VOICE = CLOSE_SCREEN_FLAG + 5;

    /**
     * 42 + 11 through 42 + 15 give 53 to 57, from begin to over.
     */
    public static final int PC_TRANSLATE_BEGIN = CLOSE_SCREEN_FLAG + 11;
    public static final int PC_TRANSLATE_SUCCESS = CLOSE_SCREEN_FLAG + 12;
    public static final int PC_TRANSLATE_SUCCESS_PORTION = CLOSE_SCREEN_FLAG + 13;
    public static final int PC_TRANSLATE_FAIL = CLOSE_SCREEN_FLAG + 14;
    public static final int PC_TRANSLATE_OVER = CLOSE_SCREEN_FLAG + 15;

    /**
     * 58 to 63 continue right after PC_TRANSLATE_OVER (57).
     */
    public static final int VOICE_REQUEST_CODE = 58;
    public static final int VOICE_REQUEST_MOVE_CODE = 59;
    public static final int VOICE_GROUP_CHANGE = 60;
    public static final int VOICE_GROUP_MOVE = 61;
    public static final int VOICE_DELETE_ALL = 62;
    public static final int VOICE_DELETE_ONLY = 63;
    /**
     * 启动IP热点参数
     */
    public static final int RECEIVE_OPEN_AP_SUCCESS = 11;
    public static final int RECEIVE_OPEN_AP_FAIL = 12;

    /**
     * 传输书籍信息
     * <p/>
     * 选取文件返回值
     * 启动导入文件activity
     * <p/>
     * 查看主页面 右上角
     */
    public static final int QR_READY = 27;

    public static final String QRCODE_LINK_INIT = "link_build_send";

    public static final String QRCODE_LINK_READY = "link_build_success";


    public static final String MSG_START_SEND = "MSG_START_SEND";
    public static final String MSG_CONNECT_INIT = "AP_BUILD_CONNECT";
    /**
     * 启动接收文件服务端状态
     */
    public static final int MSG_UPDATE_ADAPTER = 14;
    public static final int MSG_CONNECT_SUCCESS = 13;
    public static final int MSG_SET_STATUS = 15;
    public static final int MSG_UPDATE_PROGRESS = 16;

    /**
     * 28 to 31 form the receive-file and transfer group.
     */
    public static final int RECEIVE_FILE_REQUEST_CODE = 28;
    public static final int RECEIVE_FILE_RESULT_CODE = 29;

    public static final int RESULT_CHANGE_FLAG = 30;
    public static final int TRANSFER_ACTIVITY = 31;

    public static final int ICON_SELF = 26;

    /**
     * 文件条目排序
     */
    public static final Comparator<Map.Entry<String, FileInfo>> DEFAULT_COMPARATOR = new Comparator<Map.Entry<String, FileInfo>>() {
        @Override
        public int compare(Map.Entry<String, FileInfo> f1, Map.Entry<String, FileInfo> f2) {
            // Returns only -1, 0 or 1 by comparing positions, giving ascending order; for example,
            // positions 3 and 8 give -1, so the entry at 3 sorts first. Both entry values must be
            // non-null.
            if (f1.getValue().getPosition() > f2.getValue().getPosition())
                return 1;
            else if (f1.getValue().getPosition() < f2.getValue().getPosition()) {
                return -1;
            } else {
                return 0;
            }
        }

    };

    // 文件 输入类型
    public static final int FILE_TYPE_ALL = 0;
    public static final int FILE_TYPE_FILE = 1;
    public static final int FILE_TYPE_ZIP = 2;
    public static final int FILE_TYPE_VOICE = 3;
    public static final int FILE_TYPE_OTHER = 4;
    public static final int FILE_TYPE_ALL_IMPORT = 5;
    // 书架类型
    public static final int BOOKRACK_VIEW_ITEM_GRID = 0;
    public static final int BOOKRACK_VIEW_ITEM_LIST = 1;
    /**
     * Offsets from the grid code (0) give 2 to 9 for the delete, move, start and mode codes, which
     * follow grid 0 and list 1.
     */
    public static final int BOOKRACK_DELETE_CHILD_OVER = BOOKRACK_VIEW_ITEM_GRID + 2;
    public static final int BOOKRACK_DELETE_OVER = BOOKRACK_VIEW_ITEM_GRID + 3;
    public static final int BOOKRACK_DELETE = BOOKRACK_VIEW_ITEM_GRID + 4;
    public static final int BOOKRACK_MOVE = BOOKRACK_VIEW_ITEM_GRID + 5;
    public static final int BOOKRACK_STARTID = BOOKRACK_VIEW_ITEM_GRID + 6;
    public static final int BOOKRACK_MOVE_MARK = BOOKRACK_VIEW_ITEM_GRID + 7;
    public static final int BOOKRACK_MODE_ONE = BOOKRACK_VIEW_ITEM_GRID + 8;
    public static final int BOOKRACK_MODE_TWO = BOOKRACK_VIEW_ITEM_GRID + 9;
    public static final String RECOMMEND_URL ="http://www.reader.example:8080/app/doWhat";

    // 反馈地址
    public static final String FEEDBACK_URL = "http://www.reader.example:8080/app/saveFeedBackInfo";
    /**
     * Feedback outcome codes 130 and 131.
     */
    public static final int FEEDBACK_RESULT_SUCCESS=130;
    public static final int FEEDBACK_RESULT_FAIL=131;
}
