/*
 * Drives the font screen. It fills the title bar, builds a fixed list of fonts, and attaches a
 * FontsAdapter to the activity's RecyclerView in a two-column grid. start must run first, because
 * it creates the adapter that back inspects. back asks for confirmation while the adapter reports
 * a download in progress. On confirming, it stops the download and deletes the partly written file
 * before finishing the activity.
 */
package com.taltedex.reader.font;

import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.taltedex.reader.R;
import com.taltedex.reader.entities.Font;
import com.taltedex.reader.utils.FileUtils;

import java.util.ArrayList;

/**
 * 字体Presenter
 */
public class FontsPresenter implements BasePresenter {

    private FontsActivity mFontsActivity;
    private ArrayList<Font> mFonts;
    private FontsAdapter mFontsAdapter;

    public FontsPresenter(FontsActivity fontsActivity) {
        mFontsActivity = fontsActivity;

    }

    @Override
    public void start() {

        // The title bar's back area goes through the same confirmation as back.
        mFontsActivity.getLlTitleBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        mFontsActivity.getTvTitleText().setText(mFontsActivity.getString(R.string.font));

        init();
    }

    @Override
    public void back() {

        // A null adapter means start has not created one yet, so the screen just closes.
        if (mFontsAdapter != null && mFontsAdapter.isDownloading) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(mFontsActivity);
            dialog.setTitle("提示");
            dialog.setMessage("您正在下载字体，退出将停止下载");
            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // The partial file is deleted at the path the adapter recorded when the
                    // download began, so no incomplete font is later treated as present.
                    mFontsAdapter.stopDownload();
                    FileUtils.deleteFile(mFontsActivity, mFontsAdapter.filePath);

                    mFontsActivity.finish();
                }
            });
            dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            dialog.show();

        } else {
            mFontsActivity.finish();
        }
    }

    /**
     * 初始化View，加载数据
     */
    private void init() {

        initFonts();

        // The adapter gets the list built just above, so initFonts must run first.
        mFontsAdapter = new FontsAdapter(mFontsActivity, mFonts);
        mFontsActivity.getLvFonts().setHasFixedSize(true);
        mFontsActivity.getLvFonts().setLayoutManager(
                new GridLayoutManager(mFontsActivity, 2));
        mFontsActivity.getLvFonts().setAdapter(mFontsAdapter);
        // The list is built synchronously, so the loading indicator is hidden as soon as the
        // adapter is attached.
        mFontsActivity.getPbLoading().setVisibility(View.GONE);

    }


    private void initFonts() {

        String path;
        // Downloaded fonts go to app-specific external storage when it is mounted, and to internal
        // app storage otherwise. The adapter checks the same folder for existing files.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = mFontsActivity.getExternalFilesDir("").getAbsolutePath();

        } else {

            path = mFontsActivity.getFilesDir().getAbsolutePath();
        }

        mFonts = new ArrayList<>();

        Font font;

        // The first entry must stay the system font: the adapter treats position 0 as always
        // available and stores an empty typeface path for it.
        font = new Font();
        font.setName("系统字体");
        font.setPath("");
        font.setTypefaceName("");
        font.setHasFont(true);
        mFonts.add(font);

        // The order of the next three entries must match the preview drawables the adapter picks
        // for positions 1 to 3.
        font = new Font();
        font.setName("方正楷体");
        font.setPath(path);
        font.setTypefaceName("fz_new_kaiti.ttf");
        mFonts.add(font);

        font = new Font();
        font.setName("方正仿宋");
        font.setTypefaceName("fz_fangsong.ttf");
        font.setPath(path);
        mFonts.add(font);

        font = new Font();
        font.setName("方正黑体");
        font.setPath(path);
        font.setTypefaceName("fz_heiti.ttf");
        mFonts.add(font);

    }


}
