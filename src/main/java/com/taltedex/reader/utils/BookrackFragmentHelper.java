/*
 * Handles bookshelf edits: deleting selected books or audio items, moving books between groups,
 * deleting groups, and deleting local files. Each edit keeps three things in step: the in-memory
 * bean lists, the book records reached through BookManager, and two preference values (a JSON list
 * of added bookshelf paths and a map of paths) that are read, changed and written back with Gson.
 * Most list edits run on a new background thread and then post a message code to the given Handler
 * after 1000 or 500 ms so the screen can refresh. Group deletion runs on the calling thread and
 * reports through CreateGroupCallback. Local-file deletion goes through deleteCatalogDir and
 * deleteCatalogFile to find the matching book record by path.
 */
package com.taltedex.reader.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.taltedex.reader.callback.CreateGroupCallback;
import com.taltedex.reader.databases.BookManager;
import com.taltedex.reader.entities.Book;
import com.taltedex.reader.entities.BookrackBean;
import com.taltedex.reader.entities.BookrackCursorData;
import com.taltedex.reader.entities.BookrackGroupBean;
import com.taltedex.reader.entities.BookrackVoiceChildBean;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.LocalFileBean;
import com.taltedex.reader.preferences.SharePreferenceHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 书架编辑帮助类
 */

public class BookrackFragmentHelper {

    /**
     * Runs on a new thread. Each selected child bean has its path recorded, its book record
     * deleted by uuid, and is dropped from the child list. The same selected beans in
     * bookrackBeanList are only removed from memory. The recorded paths are then pruned from the
     * preferences, and BOOKRACK_DELETE_OVER is posted after 1 s.
     */
    public static void toDeleteBook(final Context context, final boolean isCheck, final Handler handler,
                                    final List<BookrackBean> bookrackBeanList,
                                    final List<BookrackBean> childBookrackBeanList){
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> temp = new ArrayList<String>();

                if(null != childBookrackBeanList) {
                    Iterator<BookrackBean> iterator = childBookrackBeanList.iterator();
                    BookManager bookManager = new BookManager(context);
                    // Read once before the loop. A bean whose path is a key here has its mapped
                    // value deleted from disk. Otherwise the file generated under "/transmit" for
                    // that path is deleted.
                    HashMap<String, String> filePathList = BookPreferenceHelper.getFilePathList(context);

                    while(iterator.hasNext()){
                        BookrackBean bean = iterator.next();
                        if(bean.selectFlag){
                            temp.add(bean.filePath);
                            bookManager.deleteBook(context, bean.uuid);
                            // Removing through the iterator lets the loop drop entries while it
                            // walks the list, which a direct list.remove inside a for-each would
                            // not allow.
                            iterator.remove();
                            // isCheck only decides whether the file on disk goes too. The record
                            // and the list entry are removed either way.
                            if (isCheck) {
                                if (filePathList.containsKey(bean.filePath)) {
                                    FileUtils.deleteFile(context, filePathList.get(bean.filePath));
                                } else {
                                    File localFile = FileUtils.generateLocalFile(context, bean.filePath, "/transmit");
                                    FileUtils.deleteFile(context, localFile.getAbsolutePath());
                                }
                            }
                        }
                    }
                }

                // Paths from this list are not added to temp, so its entries are cleaned from
                // preferences only if they also appeared selected in the child list.
                if(null != bookrackBeanList) {
                    Iterator<BookrackBean> iterator = bookrackBeanList.iterator();
                    while(iterator.hasNext()){
                        BookrackBean bean = iterator.next();
                        if(bean.selectFlag){
                            iterator.remove();
                        }
                    }
                }

                // With an empty temp, the stored lists are parsed and written back with no change,
                // as long as the stored JSON is non-empty.
                deleteAddedBookshelf(context, temp);
                // 1秒后通知handler
                handler.sendEmptyMessageDelayed(Constant.BOOKRACK_DELETE_OVER, 1000);
            }
        }).start();
    }

    /**
     * Same flow as toDeleteBook for audio items. Selected entries in bookrackBeanList lose their
     * record, and optionally their file. Selected parents are removed from memory. The paths are
     * pruned from preferences.
     */
    public static void toDeleteVoice(final Context context, final boolean isCheck, final  Handler handler,
                                     final List<BookrackBean> bookrackBeanList, final List<BookrackCursorData> voiceCursorData,
                                     final List<BookrackBean> parentBookrackBeanList){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // voiceCursorData is only null-checked and never changed here. If either list is
                // null nothing is deleted, but the message at the end is still sent.
                if(null != bookrackBeanList && null != voiceCursorData) {
                    List<String> temp = new ArrayList<String>();
                    BookManager bookManager = new BookManager(context);
                    HashMap<String, String> filePathList = BookPreferenceHelper.getFilePathList(context);

                    //删除选中的音频
                    for(int i = bookrackBeanList.size() - 1 ; i >= 0 ; i--){
                        if(bookrackBeanList.get(i).selectFlag){
                            BookrackBean remove = bookrackBeanList.remove(i);
                            temp.add(remove.filePath);
                            bookManager.deleteBook(context, remove.uuid);
                            if (isCheck) {
                                if (filePathList.containsKey(remove.filePath)) {
                                    FileUtils.deleteFile(context, filePathList.get(remove.filePath));
                                } else {
                                    File localFile = FileUtils.generateLocalFile(context, remove.filePath, "/transmit");
                                    FileUtils.deleteFile(context, localFile.getAbsolutePath());
                                }
                            }
                        }
                    }

                    // Parent entries are removed from memory only. No record or file is touched
                    // for them.
                    if(null != parentBookrackBeanList) {
                        Iterator<BookrackBean> iterator = parentBookrackBeanList.iterator();
                        while(iterator.hasNext()){
                            if(iterator.next().selectFlag){
                                iterator.remove();
                            }
                        }
                    }

                    deleteAddedBookshelf(context, temp);
                }
                handler.sendEmptyMessageDelayed(Constant.BOOKRACK_DELETE_OVER, 1000);
            }
        }).start();
    }

    /**
     * Parses the stored added-bookshelf JSON into a list of paths. It removes every path found in
     * temp and drops the same path as a key from the path map, then saves both as JSON. An empty
     * stored string, or one that parses to null, leaves both preferences untouched.
     */
    private static void deleteAddedBookshelf(Context context, List<String> temp) {
        String bookshelf = BookPreferenceHelper.getAddedBookshelf(context);
        if (!TextUtils.isEmpty(bookshelf)) {
            List<String> bookshelfList = new Gson().fromJson(bookshelf, new TypeToken<List<String>>() {
            }.getType());
            if (null != bookshelfList) {
                HashMap<String, String> filePathList = BookPreferenceHelper.getFilePathList(context);

                Iterator<String> iterator = bookshelfList.iterator();
                while (iterator.hasNext()) {
                    String path = iterator.next();
                    if (temp.contains(path)) {
                        iterator.remove();
                        if (filePathList.containsKey(path)) {
                            filePathList.remove(path);
                        }
                    }
                }
                // Both preferences are rewritten even when no path matched.
                BookPreferenceHelper.setAddedBookshelf(context, new Gson().toJson(bookshelfList));
                BookPreferenceHelper.setFilePath(context, new Gson().toJson(filePathList));
            }
        }
    }

    /**
     * Runs on a new thread. The same position index is removed from the flat child list and from
     * the parent's voiceChildBeans, so both must hold that parent's children in the same order.
     * Example: the parent at index 2 has one child and position is 0. Both removals leave size 0,
     * so voiceCursorData.remove(2) drops the parent too.
     */
    public static void toDeleteChildVoice(final Handler handler, final List<BookrackVoiceChildBean> bookrackBeanList,
                                          final List<BookrackCursorData> voiceCursorData, final int parentPostion, final int position){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(null != bookrackBeanList && null != voiceCursorData) {
                    //删除子音频
                    bookrackBeanList.remove(position);

                    BookrackCursorData cursorData = voiceCursorData.get(parentPostion);
                    cursorData.voiceChildBeans.remove(position);

                    if(cursorData.voiceChildBeans.size()==0){
                        voiceCursorData.remove(parentPostion);
                    }
                }
                // Sent even when either list is null and nothing was removed.
                handler.sendEmptyMessageDelayed(Constant.BOOKRACK_DELETE_CHILD_OVER, 1000);
            }
        }).start();
    }

    /**
     * Clears selectFlag on every group in place, on the caller's thread. A null list is ignored.
     */
    public static void toRecoveryGroupData(final List<BookrackGroupBean> bookrackGroupBeanList){
        if(null != bookrackGroupBeanList) {
            Iterator<BookrackGroupBean> iterator = bookrackGroupBeanList.iterator();
            while(iterator.hasNext()){
                iterator.next().selectFlag = false;
            }
        }
    }

    /**
     * On a new thread, each selected bean gets the new group in memory. Its record is updated only
     * if a book is found by uuid. Selection flags are left set. msg travels as the message object
     * of BOOKRACK_MOVE_MARK after 1 s.
     */
    public static void changeBookGroup(final Context context, final Handler handler, final List<BookrackBean> bookrackBeanList,
                                       final long group, final String msg){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(null != bookrackBeanList) {
                    BookManager bookManager = new BookManager(context);
                    for(BookrackBean bean : bookrackBeanList){
                        if(bean.selectFlag){
                            bean.group = group;

                            Book book = bookManager.getBookByUUid(bean.uuid);
                            if(book != null){
                                book.setGroupId(group);
                                bookManager.updateBook(book);
                            }
                        }
                    }
                }
                handler.sendMessageDelayed(handler.obtainMessage(Constant.BOOKRACK_MOVE_MARK, msg), 1000);
            }
        }).start();
    }

    /**
     * Runs on the caller's thread. The guard allows only index 3 up to the second-to-last. With
     * six groups, positions 3 and 4 qualify and 5 does not. Any other position, or a null group
     * list, returns without calling the callback.
     */
    public static void deleteBookrackGroupAll(boolean voiceFlag, Context context, List<BookrackBean> bookrackBeanList,
                                              List<BookrackGroupBean> bookrackGroupBeanList, final int position, CreateGroupCallback callback) {
        //前三个分组和最后一个分组不可删除
        if(null != bookrackGroupBeanList && position >= 3 && position != bookrackGroupBeanList.size() -1) {
            // The removed bean is kept because its groupID selects which books go with it.
            BookrackGroupBean groupBean = bookrackGroupBeanList.remove(position);
            toRecoveryGroupData(bookrackGroupBeanList); // 只有分组 0 保持选中
            // Safe to index 0: removing at position 3 or above, below the last index, needs at
            // least five groups, so at least four remain.
            bookrackGroupBeanList.get(0).selectFlag = true;
            // voiceFlag decides which preference key receives the updated group list.
            if(voiceFlag) {
                SharePreferenceHelper.setVoiceGroupInfo(context, new Gson().toJson(bookrackGroupBeanList));
            } else {
                SharePreferenceHelper.setBookrackGroupInfo(context, new Gson().toJson(bookrackGroupBeanList));
            }

            // Every bean in the deleted group loses its record and list entry, and its path is
            // collected. Unlike toDeleteBook, no file on disk is deleted here.
            Iterator<BookrackBean> iterator = bookrackBeanList.iterator();
            BookManager bookManager = new BookManager(context);

            List<String> temp = new ArrayList<String>();
            while(iterator.hasNext()){
                BookrackBean bean = iterator.next();
                if(bean.group == groupBean.groupID){
                    temp.add(bean.filePath);
                    bookManager.deleteBook(context, bean.uuid);
                    iterator.remove();
                }
            }

            // Same pruning as deleteAddedBookshelf, done inline with this method's collected
            // paths.
            String bookshelf = BookPreferenceHelper.getAddedBookshelf(context);
            if (!TextUtils.isEmpty(bookshelf)) {
                List<String> bookshelfList = new Gson().fromJson(bookshelf, new TypeToken<List<String>>() {
                }.getType());
                if (null != bookshelfList) {
                    HashMap<String, String> filePathList = BookPreferenceHelper.getFilePathList(context);

                    Iterator<String> it = bookshelfList.iterator();
                    while (it.hasNext()) {
                        String path = it.next();
                        if (temp.contains(path)) {
                            it.remove();
                            if (filePathList.containsKey(path)) {
                                filePathList.remove(path);
                            }
                        }
                    }
                    BookPreferenceHelper.setAddedBookshelf(context, new Gson().toJson(bookshelfList));
                    BookPreferenceHelper.setFilePath(context, new Gson().toJson(filePathList));
                }
            }

            // The success text sent to the callback depends on voiceFlag.
            if(voiceFlag) {
                callback.createGroupSuccess("音频及分组删除成功");
            } else {
                callback.createGroupSuccess("图书及分组删除成功");
            }
        }
    }

    /**
     * Beans of the deleted group go back to group 0. The change is in memory only; the database
     * is not updated here.
     */
    public static void deleteBookrackGroupOnly(boolean voiceFalg, Context context, List<BookrackBean> bookrackBeanList,
                                               List<BookrackGroupBean> bookrackGroupBeanList, int position, CreateGroupCallback callback) {
        //前三个分组和最后一个分组不可删除
        if(null != bookrackGroupBeanList && position >= 3 && position != bookrackGroupBeanList.size() -1) {
            // Uses the same guard and the same group-list save as deleteBookrackGroupAll, but
            // keeps every book.
            BookrackGroupBean groupBean = bookrackGroupBeanList.remove(position);
            toRecoveryGroupData(bookrackGroupBeanList); // 只有分组 0 保持选中
            bookrackGroupBeanList.get(0).selectFlag = true;
            if(voiceFalg) {
                SharePreferenceHelper.setVoiceGroupInfo(context, new Gson().toJson(bookrackGroupBeanList));
            } else {
                SharePreferenceHelper.setBookrackGroupInfo(context, new Gson().toJson(bookrackGroupBeanList));
            }

            Iterator<BookrackBean> iterator = bookrackBeanList.iterator();
            while(iterator.hasNext()) {
                BookrackBean bean = iterator.next();
                if (bean.group == groupBean.groupID) bean.group = 0;
            }

            // Reached only when the guard passed. Otherwise the callback is never called.
            callback.createGroupSuccess("仅分组删除成功");
        }
    }

    /**
     * On a new thread, deletes from disk each selected entry that is not a folder and has
     * fileStatus false, and removes it from the list. No records or preferences change.
     * FILE_CATALOG_DELETE_UNIMPORT is posted after 1 s.
     */
    public static void deleteFileUtil(final Context context, final Handler handler,
                                      final List<LocalFileBean> localFileBeans){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(null != localFileBeans){
                    Iterator<LocalFileBean> iterator = localFileBeans.iterator();
                    while(iterator.hasNext()){
                        LocalFileBean bean = iterator.next();
                        if(bean.type != Constant.LOCAL_FLODER_TYPE){
                            if(!bean.fileStatus){
                                if(bean.selectFlag){
                                    FileUtils.deleteFile(context, bean.file.getAbsolutePath());
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
                handler.sendEmptyMessageDelayed(Constant.FILE_CATALOG_DELETE_UNIMPORT, 1000);
            }
        }).start();
    }

    /**
     * On a new thread, handles only the entry at position, and only if it is a folder or has
     * fileStatus true. Other entries are left in place, but FILE_CATALOG_DELETE_IMPORT is still
     * posted after 500 ms.
     */
    public static void deleteFileUtilByPosition(final Context context, final Handler handler,
                                                final List<LocalFileBean> localFileBeans, final int position){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(null != localFileBeans){
                    LocalFileBean bean = localFileBeans.get(position);
                    if(bean.type == Constant.LOCAL_FLODER_TYPE || bean.fileStatus){
                        if(bean.type == Constant.LOCAL_FLODER_TYPE){
                            //文件夹，递归删除书库中对应的文件
                            deleteCatalogDir(context, bean.file);
                        }else{
                            deleteCatalogFile(context, bean.file.getAbsolutePath());
                        }
                        // Record cleanup comes first because deleteCatalogDir relies on exists()
                        // and listFiles(), which would find nothing once the folder is gone from
                        // disk.
                        FileUtils.deleteFile(context, bean.file.getAbsolutePath());
                        localFileBeans.remove(position);
                    }
                }
                handler.sendEmptyMessageDelayed(Constant.FILE_CATALOG_DELETE_IMPORT, 500);
            }
        }).start();
    }

    /**
     * Reverse lookup by linear scan. It returns the first key whose value equals value, or null if
     * none does. HashMap iteration order is not fixed, so when two keys share a value, which one
     * is returned can vary.
     */
    private static String getKey(HashMap<String, String> map, String value){
        String key = null;
        for(String mapKey: map.keySet()){
            if(map.get(mapKey).equals(value)){
                key = mapKey;
                break;
            }
        }
        return key;
    }

    /**
     * Depth-first walk that sends each regular file to deleteCatalogFile. A path that does not
     * exist is ignored. A null listFiles() result, such as on an I/O error, is skipped. Nothing on
     * disk is deleted here.
     */
    private static void deleteCatalogDir(Context context, File file) {
        if(file.exists()) {
            if(file.isDirectory()) {
                File[] files = file.listFiles();
                if(null != files) {
                    for(File temp : files) {
                        deleteCatalogDir(context, temp);
                    }
                }
            }else{
                deleteCatalogFile(context, file.getAbsolutePath());
            }
        }
    }

    /**
     * Finds the book behind absolutePath in one of three ways, in this order: the path is itself
     * in the bookshelf list; the path is a value in the path map; or a bookshelf entry's generated
     * "/transmit" file equals the path. Each branch deletes the record found by path and removes
     * the entry from both preferences, then saves them.
     */
    private static void deleteCatalogFile(Context context, String absolutePath) {
        List<String> bookshelfList = BookPreferenceHelper.getBookshelfList(context);
        HashMap<String, String> filePathList = BookPreferenceHelper.getFilePathList(context);
        BookManager bookManager = new BookManager(context);

        if(!bookshelfList.contains(absolutePath)){
            if(!filePathList.containsValue(absolutePath)){
                // Third case: compares each bookshelf entry's generated local file with
                // absolutePath.
                Iterator<String> iterator = bookshelfList.iterator();
                while(iterator.hasNext()){
                    String str = iterator.next();

                    File localFile = FileUtils.generateLocalFile(context, str, "/transmit");
                    if(localFile.getAbsolutePath().equals(absolutePath)){
                        Book book = bookManager.getBooksByPath(str);
                        if (book != null){
                            bookManager.deleteBook(context, book.getUuid());
                        }

                        if (filePathList.containsKey(str)) {
                            filePathList.remove(str);
                        }
                        iterator.remove();
                        // Stops at the first match. The earlier iterator.remove keeps the loop
                        // from skipping or failing.
                        break;
                    }
                }
                // Saved even when no entry matched, which rewrites unchanged values.
                BookPreferenceHelper.setAddedBookshelf(context, new Gson().toJson(bookshelfList));
                BookPreferenceHelper.setFilePath(context, new Gson().toJson(filePathList));
            } else {
                //filePathList包含这个文件
                String key = getKey(filePathList, absolutePath);
                // key cannot be null here, because containsValue was true just above. It is the
                // bookshelf path that maps to absolutePath.
                Book book = bookManager.getBooksByPath(key);
                if (book != null){
                    bookManager.deleteBook(context, book.getUuid());
                }
                if(bookshelfList.contains(key)){
                    bookshelfList.remove(key);
                }
                filePathList.remove(key);
                BookPreferenceHelper.setAddedBookshelf(context, new Gson().toJson(bookshelfList));
                BookPreferenceHelper.setFilePath(context, new Gson().toJson(filePathList));
            }
        } else {
            // First case: absolutePath is itself a bookshelf entry, so it serves as the lookup
            // path for the record.
            Book book = bookManager.getBooksByPath(absolutePath);
            if (book != null){
                bookManager.deleteBook(context, book.getUuid());
            }

            if (filePathList.containsKey(absolutePath)) {
                filePathList.remove(absolutePath);
            }

            // List.remove(Object) drops only the first occurrence, so a duplicated path would
            // leave one copy behind.
            bookshelfList.remove(absolutePath);
            BookPreferenceHelper.setAddedBookshelf(context, new Gson().toJson(bookshelfList));
            BookPreferenceHelper.setFilePath(context, new Gson().toJson(filePathList));
        }
    }
}
