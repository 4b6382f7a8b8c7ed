/*
 * Shows a list of FileInfo entries, each with an icon picked from the file-name suffix, its size,
 * and either a selection checkbox or a transfer status line. The public clickable flag chooses
 * between these two modes each time a row is bound. Ticking a checkbox writes the choice straight
 * into that FileInfo's select flag and, if a TransferProtocol was supplied, calls syncClick.
 * hasSelect and getSelect later read the same flags and keep only entries whose file still exists
 * on disk. hasSelect also shows a toast explaining why nothing, or only part, can be sent.
 */
package com.taltedex.reader.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.callback.TransferProtocol;
import com.taltedex.reader.entities.FileInfo;
import com.taltedex.reader.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/// 文件接收
public class ReceiverFilesAdapter extends RecyclerView.Adapter<ReceiverFilesAdapter.ReceiverFilesViewHolder> {


    /**
     * True shows checkboxes and false shows transfer status. It is read only in onBindViewHolder,
     * so a change appears only on rows bound after it.
     */
    public boolean clickable = true;

    private Context context;
    /**
     * Held by reference. Select flags are stored on these FileInfo objects, not in the adapter.
     */
    private List<FileInfo> mFileInfo;
    /**
     * Null when the two-argument constructor is used. The checkbox listener checks for that before
     * calling syncClick.
     */
    private TransferProtocol protocol;

    public ReceiverFilesAdapter(Context context, List<FileInfo> fileInfo) {
        this.context = context;
        this.mFileInfo = fileInfo;
    }

    public ReceiverFilesAdapter(Context context, List<FileInfo> fileInfo, TransferProtocol protocol) {
        this.context = context;
        this.mFileInfo = fileInfo;
        this.protocol = protocol;
    }

    @NonNull
    @Override
    public ReceiverFilesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ReceiverFilesViewHolder(LayoutInflater.from(context).inflate(R.layout.item_files_selector_two, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ReceiverFilesViewHolder holder, int position) {

        final FileInfo fileInfo = mFileInfo.get(position);

        String fileName = fileInfo.getFileName();

        holder.fileName.setText(fileName);

        // Matching is by case-sensitive endsWith, so "A.PDF" falls through to transfer_mark.
        // ".doc" and ".docx" are distinct suffixes, so their order does not matter.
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

        if (clickable) {

            // The old listener is cleared before setChecked. Otherwise, on a recycled holder,
            // setChecked would fire the previous row's listener and overwrite that other
            // FileInfo's flag.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.fileStatus.setVisibility(View.INVISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);

            if (fileInfo.isSelectFlags()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            holder.checkBox.setClickable(true);

            // The listener captures this row's final fileInfo, so a toggle updates the item bound
            // now rather than the position it was created for.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    fileInfo.setSelectFlags(isChecked);
                    if (protocol != null) {
                        protocol.syncClick();
                    }
                }
            });

        } else {
            // INVISIBLE keeps the checkbox's layout space, so the row does not shift when
            // switching modes.
            holder.fileStatus.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.INVISIBLE);

            // Passing both values lets result override progress.
            calculatorProgress(fileInfo.getResult(), fileInfo.getProgress(), holder.fileStatus);
            holder.checkBox.setClickable(false);

        }

    }

    /**
     * Maps a transfer to status text. A result of -1 or 1 decides it outright. Any other result
     * falls back to progress: below 0 means failed, 0 means waiting, 100 or more means done, and
     * anything between shows a percentage. For example, result 0 with progress 37 gives "正在传输
     * 37%".
     */
    private void calculatorProgress(int result, int progress, TextView textView) {

        if (result == -1) {
            textView.setText("传输失败");
        } else if (result == 1) {
            textView.setText("传输成功");
        } else {
            if (progress < 0) {
                textView.setText("传输失败");
            } else if (progress == 0) {
                textView.setText("待传输");
            } else if (progress >= 100) {
                textView.setText("传输成功");
            } else {
                textView.setText("正在传输 " + progress + "%");
            }
        }
    }


    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of failing.
        int ret = 0;
        if (mFileInfo != null) {
            ret = mFileInfo.size();
        }
        return ret;
    }

    class ReceiverFilesViewHolder extends RecyclerView.ViewHolder {

        public ImageView fileIcon;
        public TextView fileName;
        public TextView fileSize;
        public TextView fileStatus;
        public CheckBox checkBox;

        public ReceiverFilesViewHolder(View itemView) {
            super(itemView);
            // 实例化UI

            fileIcon = (ImageView) itemView.findViewById(R.id.selector_mark);
            fileName = (TextView) itemView.findViewById(R.id.selector_file_name);
            fileSize = (TextView) itemView.findViewById(R.id.selector_file_size);
            fileStatus = (TextView) itemView.findViewById(R.id.selector_status);
            checkBox = (CheckBox) itemView.findViewById(R.id.selector_checkbox);

        }
    }

    /**
     * Counts the selected entries (count), the selected entries whose file exists (need), and the
     * selected entries whose file is missing (error). It returns true when at least one selected
     * file exists. Example: three selected with one deleted gives count 3 and need 2; it shows the
     * partial-deletion toast and returns true. With nothing selected it shows the choose-a-file
     * toast; with only deleted files selected it shows the deleted-files toast. Both of those
     * return false.
     */
    public boolean hasSelect() {

        int count = 0;
        int need = 0;
        int error = 0;
        boolean selectFlag = false;
        if (mFileInfo != null) {
            for (FileInfo fileInfo : mFileInfo) {
                if (fileInfo.isSelectFlags()) {
                    count++;
                    File file = new File(fileInfo.getFilePath());
                    if (file.exists()) {
                        selectFlag = true;
                        need++;
                    } else {
                        error++;
                    }
                }
            }
        }

        // need being non-zero means something can be sent, and a toast appears only if some
        // selections were dropped.
        if (need != 0) {
            if (count != need) {
                ToastUtils.showToastShort(context, "部分已删除的文件不能发送");
            }
        } else {
            if (error == 0) {
                ToastUtils.showToastShort(context, "请选择要发送的文件");
            } else {
                ToastUtils.showToastShort(context, "已删除的文件不能发送");
            }
        }

        return selectFlag;
    }


    /**
     * Uses the same selected-and-exists filter as hasSelect but shows no toasts. It returns a new
     * list in adapter order each call, holding the same FileInfo objects.
     */
    public List<FileInfo> getSelect() {

        List<FileInfo> fileInfoList = new ArrayList<>();
        if (mFileInfo != null) {
            for (FileInfo fileInfo : mFileInfo) {
                if (fileInfo.isSelectFlags()) {
                    File file = new File(fileInfo.getFilePath());
                    if (file.exists()) {
                        fileInfoList.add(fileInfo);
                    }
                }
            }
        }

        return fileInfoList;
    }
    
}
