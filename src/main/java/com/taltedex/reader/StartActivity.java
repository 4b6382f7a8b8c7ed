/*
 * Launch activity that either shows a splash for a fixed delay before opening MainActivity, or,
 * for an ACTION_VIEW intent, imports the shared file and opens it. A text file is copied into a
 * private transmit directory and recorded as a new Book in the database. It is then put first in
 * the shelf order and the bookshelf path list, and marked as the reading book before MainActivity
 * starts with it. If a copy under the same name already exists, its stored record is looked up
 * instead. Any other file type is handed to ReadOtherActivity. The start event is logged on every
 * path except that early hand-off.
 */
package com.taltedex.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.taltedex.reader.databases.BookManager;
import com.taltedex.reader.entities.Book;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.preferences.BookPreferences;
import com.taltedex.reader.utils.BookPreferenceHelper;
import com.taltedex.reader.utils.CharsetUtils;
import com.taltedex.reader.utils.FileUtils;
import com.taltedex.reader.utils.OrderUtil;
import com.taltedex.reader.utils.UriPathUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StartActivity extends Activity {

    /**
     * Splash delay in milliseconds, used by both delayed paths.
     */
    private final int SPLASH_DISPLAY_LENGHT = 1000;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // On API 21 and above the layout is drawn behind a transparent status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.start_activity_layout);
        // No intent or no action means a normal launch: wait the splash delay, then open
        // MainActivity and finish, so back does not return here.
        if (getIntent() == null || getIntent().getAction() == null) {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent mainIntent = new Intent(StartActivity.this,
                            MainActivity.class);
                    StartActivity.this.startActivity(mainIntent);
                    StartActivity.this.finish();
                }
            }, SPLASH_DISPLAY_LENGHT);
        } else if (Intent.ACTION_VIEW.equals(getIntent().getAction())){
            // Copies go under the app's external files directory when storage is mounted,
            // otherwise under internal files; the trailing slash lets names be appended directly.
            String transmit = "";
            if (Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED)) {
                transmit = getExternalFilesDir(null)
                        .getAbsolutePath() + "/transmit/";
            } else {
                transmit = getFilesDir().getAbsolutePath() + "/transmit/";
            }
            Book book = null;
            String path = getIntent().getDataString();
            if (path != null) {
                Uri uri = Uri.parse(path);
                // The content Uri is resolved to a file path, which drives both the type check and
                // the name the copy will take.
                String mPath = UriPathUtils.getPath(this, uri);
                try {
                    File transmitDir = new File(transmit);
                    if (!transmitDir.exists()) {
                        transmitDir.mkdirs();
                    }
                    // Only files whose type is txt are imported; everything else takes the else
                    // branch below.
                    if (FileUtils.getFileType(mPath).equals("txt")) {
                        String newFileName = FileUtils
                                .getFileNameAndSuffix(mPath);
                        File file = new File(transmit + newFileName); // 最终文件
                        // Checks the name taken from the source: with transmit at
                        // /files/transmit/, a name of ../a.txt resolves to /files/a.txt, fails the
                        // check, and the import is aborted through the outer catch.
                        if (!isInsideDirectory(transmitDir, file)) {
                            throw new IOException("Invalid file name: " + newFileName);
                        }
                        // An existing copy with this name is treated as already imported, so its
                        // stored Book is looked up by path instead of being copied again.
                        if (file.exists()) {
                            BookManager bookManager = new BookManager(this);
                            book = bookManager.getBooksByPath(file.getPath());
                        } else {
                            try (InputStream is = this.getContentResolver()
                                    .openInputStream(uri);
                                 OutputStream os = new FileOutputStream(file)) {
                                // Streams the content through a 1024-byte buffer until read
                                // returns -1; try-with-resources closes both streams even when the
                                // copy fails.
                                byte[] buffer = new byte[1024];
                                int len;
                                while ((len = is.read(buffer)) != -1) {
                                    os.write(buffer, 0, len);
                                }
                            } catch (IOException e) {
                                // A partial copy would be taken for an earlier import of this name.
                                file.delete();
                                throw e;
                            }
                            // Names the same file as file, since java.io.File collapses the
                            // doubled separator.
                            File localFile = new File(transmit + "/"
                                    + newFileName);
                            if (localFile.exists()) {
                                String uuid = UUID.randomUUID().toString();
                                book = new Book();
                                String preName = "";
                                // Non-hidden, non-empty names ending in .txt become shelf books;
                                // anything else, such as an empty file, is stored as a voiced book
                                // with its own order key.
                                if (!newFileName.startsWith(".") && localFile.length() != 0
                                        && newFileName.endsWith(".txt")) {
                                    book.setType(Constant.BOOKSHELF_BOOK);
                                    preName = "book_order0";
                                } else {
                                    book.setType(Constant.VOICED_BOOK);
                                    preName = "book_voice_order0";
                                }
                                book.setGroupId(0);
                                book.setBookAuthor("");
                                book.setBookImgUrl("");
                                book.setBegin(0);
                                book.setBookSize(FileUtils
                                        .getFileSizes(localFile));
                                // If charset detection fails for any reason, the charset falls
                                // back to UTF-8 so the book can still be created.
                                try {
                                    book.setCharset(CharsetUtils
                                            .getCharset(localFile.getPath()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    book.setCharset("UTF-8");
                                }
                                book.setBookName(localFile.getName());
                                book.setUuid(uuid);
                                book.setBookPath(localFile.getPath());
                                // Open and create dates both take the import time, and the book is
                                // placed on the shelf and marked as being read.
                                book.setOpenDate(System.currentTimeMillis());
                                book.setCreateDate(System.currentTimeMillis());
                                book.setOnBookshelf(true);
                                book.setReading(true);
                                new BookManager(this).createBook(book);

                                // Moves the new uuid to the front of the order list named by
                                // preName.
                                OrderUtil.setOrderFirst(this, uuid, preName);

                                // The path is inserted at index 0 of the stored bookshelf list,
                                // then the whole list is written back as JSON.
                                List<String> bookPathList = BookPreferenceHelper
                                        .getBookshelfList(this);
                                List<String> listPath = new ArrayList<>();
                                listPath.add(book.getBookPath());
                                bookPathList.addAll(0, listPath);
                                Gson gson = new Gson();
                                String bookshelfJson = gson
                                        .toJson(bookPathList);
                                BookPreferenceHelper.setAddedBookshelf(this, bookshelfJson);
                            }
                        }
                    } else {
                        // Non-text files skip the import: ReadOtherActivity gets the resolved path
                        // and a third-party flag, and the early return skips both the MainActivity
                        // launch and the start event.
                        Intent intent = new Intent(this,
                                ReadOtherActivity.class);
                        intent.putExtra("path", mPath);
                        intent.putExtra("from_third_party", true);
                        startActivity(intent);
                        finish();
                        return;
                    }
                } catch (Exception e) {
                    // Any failure during the import is logged and shown. MainActivity still opens,
                    // with book left as whatever was assigned before the failure, possibly null.
                    e.printStackTrace();
                    Toast.makeText(this, "打开文件失败", Toast.LENGTH_SHORT).show();
                }
            }
            // Only a Book obtained above is saved as the reading book; the bookList extra is still
            // sent, possibly null.
            if (book != null) {
                BookPreferences bookPreferences = new BookPreferences(this);
                bookPreferences.setReadingBook(book.getUuid());
            }
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("bookList", book);
            startActivity(intent);
            finish();
        } else {
            // Any other action gets the same delayed splash path as a plain launch.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent mainIntent = new Intent(StartActivity.this,
                            MainActivity.class);
                    StartActivity.this.startActivity(mainIntent);
                    StartActivity.this.finish();
                }
            }, SPLASH_DISPLAY_LENGHT);
        }
        StatService.onEvent(this, "启动app", "启动app");

    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed without calling super, so it cannot close the splash; other
        // keys go to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The separator is appended so
     * that a sibling directory such as transmit2 is not taken as inside transmit.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

}
