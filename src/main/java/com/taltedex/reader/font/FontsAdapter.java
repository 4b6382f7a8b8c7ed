/*
 * Shows the list of reader fonts as a grid of rows, each with a sample, a name and a
 * download-or-use button, and downloads missing font files. onBindViewHolder works out each
 * button's state from the Config font name, whether the font file exists on disk, and which row is
 * downloading. Clicks either start downloadFont or store the chosen font in Config. The download
 * callbacks update the shared fields isDownloading, onClickPos and downLoadedPrecent, then call
 * notifyDataSetChanged on the UI thread so every row is bound again with the new progress.
 */
package com.taltedex.reader.font;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.taltedex.reader.R;
import com.taltedex.reader.download.DownloadCallback;
import com.taltedex.reader.download.DownloadDispatcher;
import com.taltedex.reader.entities.Config;
import com.taltedex.reader.entities.Font;
import com.taltedex.reader.utils.FileUtils;
import com.taltedex.reader.utils.NetworkControl;
import com.taltedex.reader.utils.StringUtil;
import com.taltedex.reader.view.DownLoadButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FontsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int MESSAGE_DOWNLOADING = 0;

    /**
     * Percent of the running download, written by onProgress and read while binding the
     * downloading row; failure resets it to 0.
     */
    private int downLoadedPrecent = 0;

    /**
     * Position of the row whose download was started, or -1 when no row is tracking progress.
     */
    private int onClickPos = -1;

    int userPos = 0;
    /**
     * Only one download runs at a time: clicks on other missing fonts are ignored while this is
     * true, and FontsPresenter.back reads it to ask before leaving.
     */
    boolean isDownloading = false;


    ArrayList<Font> fonts;

    //获取使用的字体
    private Config config;

    /**
     * Name of the font now in use, taken from Config; rows compare it with Font.getName to pick
     * the in-use state.
     */
    String typeface;


    //缓存typeface
    private Map<Font, Typeface> mTypefaceMap;

    /**
     * A null list is replaced by an empty one, so getItemCount and binding work without data.
     */
    public FontsAdapter(Context context, ArrayList<Font> datas) {
        this.context = context;
        this.fonts = datas;

        if (this.fonts == null) {
            this.fonts = new ArrayList<Font>();
        }

        config = Config.getInstance();
        typeface = config.getFontName();

        mTypefaceMap = new HashMap<>();

    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_font_item, parent, false);
        if (v != null) {
            // The holder constructor casts this tag to Integer, so the tag must be set before the
            // holder is built.
            v.setTag(viewType);
        }
        return new RecyclerViewViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, final int position) {
        final RecyclerViewViewHolder myholder = (RecyclerViewViewHolder) vh;
        vh.itemView.setTag(position);

        final Font font = fonts.get(position);

        myholder.tvFontName.setText(font.getName());

        // Row 0 shows a plain sample character; rows 1 to 3 get their sample from a drawable
        // instead of text. Rows beyond 3 keep whatever background the recycled view had.
        if (position == 0) {

            myholder.tvExample.setText("豆");
            myholder.tvExample.setBackgroundColor(Color.TRANSPARENT);

        } else {

            myholder.tvExample.setText("");

            if (position == 1) {
                myholder.tvExample.setBackgroundResource(R.drawable.gaiti_text);
            } else if (position == 2) {
                myholder.tvExample.setBackgroundResource(R.drawable.fang_song_text);
            } else if (position == 3) {
                myholder.tvExample.setBackgroundResource(R.drawable.heiti_text);
            }
        }


        // Checked on every bind, so after a download finishes and the list is redrawn, the click
        // listener captures the new value.
        final boolean hasFont = FileUtils.hasFile(font.getPath() + "/" + font.getTypefaceName());


        //判断是否存在文件
        if (position == 0) {

            // State 3 marks the font in use and state 2 a font ready to use. Row 0, the system
            // font, is always usable because it has no file.
            if (typeface.equals(font.getName())) {
                userPos = position;

                myholder.downLoadButton.setState(3);
            } else {
                myholder.downLoadButton.setState(2);
            }

        } else {

            if (hasFont) {
                if (typeface.equals(font.getName())) {
                    userPos = position;
                    myholder.downLoadButton.setState(3);
                } else {
                    myholder.downLoadButton.setState(2);
                }
            } else {
                // State 0 is set when the font file is missing.
                myholder.downLoadButton.setState(0);
            }
        }


        myholder.downLoadButton.setOnDownLoadButtonClickListener(new DownLoadButton.OnDownLoadButtonClickListener() {
            @Override
            public void onClick(View view, int curState) {

                // Clicking the font that is already in use does nothing.
                if (typeface.equals(font.getName())) {

                } else {
                    // Missing files start a download, but only when no other download is running.
                    if (!hasFont && position != 0) {
                        if (!isDownloading) {
                            onClickPos = position;

                            downloadFont(font.getPath(), font.getTypefaceName());
                        }
                    } else {
                        userPos = position;
                        if (position == 0) {
                            // An empty path stands for the system font, matching its empty path
                            // and file name in FontsPresenter.
                            config.setTypefacePath("");
                        } else {
                            config.setTypefacePath(font.getPath() + "/" + font.getTypefaceName());
                        }

                        config.setFontName(font.getName());
                        typeface = config.getFontName();

                        myholder.downLoadButton.setState(3);

                        // Rebinding every row moves the previously used font back to state 2,
                        // because typeface has just changed.
                        notifyDataSetChanged();

                        // Returns the chosen Font to the calling screen under "font_update". This
                        // needs context to be an Activity.
                        Intent data = new Intent();
                        data.putExtra("font_update", font);
                        ((Activity) context).setResult(Activity.RESULT_OK, data);

                    }
                }
            }
        });

        // Only the row that started the download shows progress. Once the percent reaches 100, the
        // row stops tracking and shows state 2.
        if (position != 0 && onClickPos == position) {

            if (downLoadedPrecent >= 100) {
                onClickPos = -1;
                myholder.downLoadButton.setState(2);
            } else {
                myholder.downLoadButton.setDownLoadProgress(downLoadedPrecent);
                myholder.downLoadButton.setState(1);
            }
        }

    }


    /**
     * Holds the row's views. The constructor needs the item view to carry an Integer tag, which
     * onCreateViewHolder sets.
     */
    public class RecyclerViewViewHolder extends RecyclerView.ViewHolder {
        public int position;

        TextView tvFontName;
        TextView btnFontUse;
        TextView tvExample;
        DownLoadButton downLoadButton;


        public RecyclerViewViewHolder(View view) {
            super(view);
            ((Integer) view.getTag()).intValue();

            tvFontName = (TextView) view.findViewById(R.id.tv_font_name);
            btnFontUse = (TextView) view.findViewById(R.id.btn_font_use);
            tvExample = (TextView) view.findViewById(R.id.tv_font_example);

            downLoadButton = (DownLoadButton) view.findViewById(R.id.downLoadButton);
        }
    }


    Context context;

    String downloadPath = "";
    public String filePath = "";

    /**
     * downloadPath stays empty until a download starts, so nothing is stopped before then.
     */
    public void stopDownload() {
        if (!StringUtil.isNullOrEmpty(downloadPath)) {
            DownloadDispatcher.getInstance().stopDownLoad(downloadPath);
        }
    }

    /**
     * Without a network connection, the user only sees a toast. If the target file already exists,
     * nothing happens.
     */
    public void downloadFont(final String filePath, final String fileName) {


        if (!NetworkControl.getNetworkState(context)) {

            Toast.makeText(context, "请检查网络状态", Toast.LENGTH_LONG).show();

        } else {
            File file = new File(filePath + "/" + fileName);
            if (!file.exists()) {
                // Full path of the file being downloaded, which FontsPresenter deletes if the user
                // leaves mid-download.
                this.filePath = file.getPath();

                isDownloading = true;
                // The download address is built from the file name alone. It is kept so
                // stopDownload can name the same download.
                downloadPath = "https://www.reader-fonts.example/static/font//" + fileName;

                DownloadDispatcher.getInstance().startDownload(filePath, fileName, downloadPath, new DownloadCallback() {

                    @Override
                    public void onFailure(Exception ex) {

                        // Clearing onClickPos and the percent makes the next rebind show the row
                        // as not downloaded again.
                        isDownloading = false;
                        onClickPos = -1;
                        downLoadedPrecent = 0;
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                                Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(File file) {
                        // After success the file exists, so the rebind finds hasFont true and
                        // shows the row as ready to use.
                        isDownloading = false;

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                notifyDataSetChanged();

                                if (downLoadedPrecent >= 100) {
                                }
                            }
                        });
                    }

                    @Override
                    public void onPause(long bytePointer, long total) {

                    }

                    @Override
                    public void onProgress(long downloadProgress, long total) {

                        // Computed in floating point before the cast, so 512 of 2048 bytes gives
                        // 25 rather than being truncated to 0 by integer division.
                        downLoadedPrecent = (int) (100.0 * downloadProgress / total);

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });

                    }

                });
            }
        }
    }
}
