/*
 * Shows a read-only list of files being received, each from the value of a map entry. The row
 * shows an icon picked from the file-name suffix, the file size, and a receive status worked out
 * from progress alone. The entry keys are never read. Rows have no selection and no click
 * handling, and a null list shows as empty.
 */
package com.taltedex.reader.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.entities.FileInfo;

import java.util.List;
import java.util.Map;

/// 文件分享
public class ShareFilesAdapter extends RecyclerView.Adapter<ShareFilesAdapter.ShareFilesViewHolder> {

    private Context context;
    /**
     * Only each entry's value is used; the String key plays no part in display.
     */
    private List<Map.Entry<String, FileInfo>> mFileInfo;

    public ShareFilesAdapter(Context context, List<Map.Entry<String, FileInfo>> fileInfo) {
        this.context = context;
        this.mFileInfo = fileInfo;
    }

    @NonNull
    @Override
    public ShareFilesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ShareFilesViewHolder(LayoutInflater.from(context).inflate(R.layout.item_files_transfer_two, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ShareFilesViewHolder holder, int position) {

        Map.Entry<String, FileInfo> fileInfoMap = mFileInfo.get(position);

        // Expects a non-null value, since its file name is read straight away.
        final FileInfo fileInfo = fileInfoMap.getValue();
        String fileName = fileInfo.getFileName();
        holder.fileName.setText(fileName);

        // Same case-sensitive suffix-to-icon mapping as the receiver list; names with no match get
        // transfer_mark.
        if (fileName.endsWith(".mp3")) {
            holder.fileIcon.setImageResource(R.drawable.doc_voice);
        } else if (fileName.endsWith(".rar") || fileName.endsWith(".zip")) {
            holder.fileIcon.setImageResource(R.drawable.doc_compress);
        } else if (fileName.endsWith(".txt")) {
            holder.fileIcon.setImageResource(R.drawable.doc_doc);
        } else {

            if (fileName.endsWith(".pdf")) {
                holder.fileIcon.setImageResource(R.drawable.icon_pdf);
            } else if (fileName.endsWith(".pptx")) {
                holder.fileIcon.setImageResource(R.drawable.icon_powerpoint);
            } else if (fileName.endsWith(".ppt")) {
                holder.fileIcon.setImageResource(R.drawable.icon_powerpoint);
            } else if (fileName.endsWith(".doc")) {
                holder.fileIcon.setImageResource(R.drawable.icon_word);
            } else if (fileName.endsWith(".docx")) {
                holder.fileIcon.setImageResource(R.drawable.icon_word);
            } else if (fileName.endsWith(".xlsx")) {
                holder.fileIcon.setImageResource(R.drawable.icon_excel);
            } else if (fileName.endsWith(".xls")) {
                holder.fileIcon.setImageResource(R.drawable.icon_excel);
            } else if (fileName.endsWith(".png")) {
                holder.fileIcon.setImageResource(R.drawable.icon_image);
            } else if (fileName.endsWith(".jpg")) {
                holder.fileIcon.setImageResource(R.drawable.icon_image);
            } else if (fileName.endsWith(".jpeg")) {
                holder.fileIcon.setImageResource(R.drawable.icon_image);
            } else {
                holder.fileIcon.setImageResource(R.drawable.transfer_mark);
            }
        }

        holder.fileSize.setText(fileInfo.getFileSize());

        // Order matters: 100 or more is checked first, so 150 shows finished rather than a
        // percentage. Then 0 means ready, 1 to 99 shows a percentage such as "正在接收 45%", and
        // negative values mean failure.
        if (fileInfo.getProgress() >= 100) {

            holder.fileStatus.setText("接收完毕");
        } else if (fileInfo.getProgress() == 0) {

            holder.fileStatus.setText("准备接收");

        } else if (fileInfo.getProgress() > 0) {

            holder.fileStatus.setText("正在接收 " + fileInfo.getProgress() + "%");

        } else {

            holder.fileStatus.setText("接收失败");

        }

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        int ret = 0;
        if (mFileInfo != null) {
            ret = mFileInfo.size();
        }
        return ret;
    }

    class ShareFilesViewHolder extends RecyclerView.ViewHolder {

        public ImageView fileIcon;
        public TextView fileName;
        public TextView fileSize;
        public TextView fileStatus;

        /**
         * Uses the same view IDs as the receiver holder but has no checkbox, matching
         * item_files_transfer_two.
         */
        public ShareFilesViewHolder(View itemView) {
            super(itemView);
            // 实例化UI

            fileIcon = (ImageView) itemView.findViewById(R.id.selector_mark);
            fileName = (TextView) itemView.findViewById(R.id.selector_file_name);
            fileSize = (TextView) itemView.findViewById(R.id.selector_file_size);
            fileStatus = (TextView) itemView.findViewById(R.id.selector_status);

        }
    }
    
}
