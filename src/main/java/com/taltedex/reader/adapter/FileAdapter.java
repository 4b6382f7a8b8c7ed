/*
 * Drives a local file browser list that mixes folders and files, with per-row checkboxes and
 * long-press deletion. onBindViewHolder chooses how a row behaves from the bean type. Folders
 * report taps through itemOnClick. Selectable files toggle LocalFileBean.selectFlag and report
 * clickCheck. Rows with fileStatus set show a result label instead of a checkbox. The selection
 * helpers read and write selectFlag on the caller's bean list. Deletion goes through an item
 * popup, a progress dialog and BookrackFragmentHelper, which is given mHandler. When that handler
 * receives the delete-finished message, it dismisses the dialog, calls the static callback and
 * refreshes the list.
 */
package com.taltedex.reader.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.callback.CatalogDeleteCallback;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.LocalFileBean;
import com.taltedex.reader.utils.BookrackDialogHelper;
import com.taltedex.reader.utils.BookrackFragmentHelper;
import com.taltedex.reader.utils.FileUtils;
import com.taltedex.reader.utils.PopupWindowHelper;
import com.taltedex.reader.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {
    /**
     * This is the caller's list, held by reference. Each selection helper walks it in order and
     * treats null as empty.
     */
    private List<LocalFileBean> localFileBeans;
    private FileOnClickListener clickListener;
    /**
     * Listing mode set through setType. Binding compares it with Constant.FILE_TYPE_ALL to decide
     * whether zip rows get fileStatus forced to true.
     */
    private int type;
    /**
     * Static, so one callback is shared by every FileAdapter instance and the last setCallback
     * call wins. It may be null, and the handler checks for that before calling it.
     */
    private static CatalogDeleteCallback callback;

    public static void setCallback(CatalogDeleteCallback callback) {
        FileAdapter.callback = callback;
    }

    public void setType(int type) {
        this.type = type;
    }

    public interface FileOnClickListener {
        void itemOnClick(int position);
        void clickCheck();
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        public ImageView fileIcon;
        public TextView fileTitle;
        public TextView fileDescription;
        public TextView fileResult;
        public ImageView fileSelect;
        public ImageView fileIndicate;

        public FileViewHolder(View itemView) {
            super(itemView);
            fileIcon = itemView.findViewById(R.id.file_icon);
            fileTitle = itemView.findViewById(R.id.file_title);
            fileDescription = itemView.findViewById(R.id.file_description);
            fileResult = itemView.findViewById(R.id.file_result);
            fileSelect = itemView.findViewById(R.id.file_select);
            fileIndicate = itemView.findViewById(R.id.file_indicate);
        }
    }

    /**
     * Used to inflate rows and to show the popup, the progress dialog and the toast.
     */
    private Context context;

    public FileAdapter(Context context, List<LocalFileBean> localFileBeans, FileOnClickListener clickListener) {
        this.context = context;
        this.localFileBeans = localFileBeans;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FileViewHolder(LayoutInflater.from(context).inflate(R.layout.local_folder_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final FileViewHolder holder, final int position) {
        // bean is final so the listeners created below can capture it and flip its selectFlag
        // directly.
        final LocalFileBean bean = localFileBeans.get(position);
        holder.fileTitle.setText(bean.fileName);
        holder.fileDescription.setText(bean.fileDescription);
        // Folder rows show the folder icon and the arrow indicator, hide the checkbox and the
        // result label, open on tap, and offer deletion on long press.
        if (bean.type == Constant.LOCAL_FLODER_TYPE) {
            holder.fileIcon.setImageResource(R.drawable.document_2);
            holder.fileResult.setVisibility(View.INVISIBLE);
            holder.fileIndicate.setVisibility(View.VISIBLE);
            holder.fileSelect.setVisibility(View.INVISIBLE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.itemOnClick(holder.getAdapterPosition());
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // No second item popup opens while one is showing. The long press is still
                    // consumed by returning true.
                    if (!PopupWindowHelper.isItemWindowShowing()) {
                        int[] location = new int[2];
                        v.getLocationInWindow(location);
                        PopupWindowHelper.showRecyclerViewItemPopupWindow(context, holder.itemView, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PopupWindowHelper.dismissItemWindow();
                                BookrackDialogHelper.showProgressDialog(context, "删除");
                                // Passes the bean list and the position given to this bind.
                                // Completion comes back through mHandler, which dismisses the
                                // dialog and refreshes the rows.
                                BookrackFragmentHelper.deleteFileUtilByPosition(context, mHandler, localFileBeans, position);
                            }
                        });
                    }
                    return true;
                }
            });
        } else {
            // File rows take a fixed icon for voice and zip beans. Other files get an icon chosen
            // from the extension of the file name.
            if (bean.type == Constant.LOCAL_VOICE_TYPE) {
                holder.fileIcon.setImageResource(R.drawable.doc_voice);
            } else if (bean.type == Constant.LOCAL_VOICE_ZIP) {
                holder.fileIcon.setImageResource(R.drawable.doc_compress);
                // In FILE_TYPE_ALL mode, binding a zip row sets fileStatus on the shared bean. The
                // row then takes the result-label branch below, and getAllItem and selectAll skip
                // it from then on.
                if (this.type == Constant.FILE_TYPE_ALL) {
                    bean.fileStatus = true;
                }
            } else {
                // These are exact, case-sensitive comparisons against getFileType's result, and
                // any value not listed falls through to the generic doc_doc icon. The local name
                // type hides the type field inside this block.
                String type = FileUtils.getFileType(bean.fileName);
                if (type.equals("pdf")) {
                    holder.fileIcon.setImageResource(R.drawable.icon_pdf);
                } else if (type.equals("pptx") || type.equals("ppt")) {
                    holder.fileIcon.setImageResource(R.drawable.icon_powerpoint);
                } else if (type.equals("doc") || type.equals("docx")) {
                    holder.fileIcon.setImageResource(R.drawable.icon_word);
                } else if (type.equals("xlsx") || type.equals("xls")) {
                    holder.fileIcon.setImageResource(R.drawable.icon_excel);
                } else if (type.equals("png") || type.equals("jpg") || type.equals("jpeg")) {
                    holder.fileIcon.setImageResource(R.drawable.icon_image);
                } else {
                    holder.fileIcon.setImageResource(R.drawable.doc_doc);
                }
            }

            // Rows with fileStatus set show the result label, hide the checkbox, and can be
            // deleted by long press, like folders.
            if (bean.fileStatus) {
                holder.fileResult.setVisibility(View.VISIBLE);
                holder.fileSelect.setVisibility(View.INVISIBLE);

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        if (!PopupWindowHelper.isItemWindowShowing()) {
                            PopupWindowHelper.showRecyclerViewItemPopupWindow(context, holder.itemView, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PopupWindowHelper.dismissItemWindow();
                                    BookrackDialogHelper.showProgressDialog(context, "删除");
                                    BookrackFragmentHelper.deleteFileUtilByPosition(context, mHandler, localFileBeans, position);
                                }
                            });
                        }
                        return true;
                    }
                });
            } else {
                // Selectable rows show selectFlag as a checked or unchecked icon. The long press
                // is cleared below, so a recycled holder that last showed a folder or status row
                // cannot still open the delete popup.
                holder.fileResult.setVisibility(View.INVISIBLE);
                holder.fileSelect.setVisibility(View.VISIBLE);
                if (bean.selectFlag) {
                    holder.fileSelect.setImageResource(R.drawable.icon_checked);
                } else {
                    holder.fileSelect.setImageResource(R.drawable.icon_unchecked);
                }

                // Flips the captured bean and repaints only this icon without notifying the
                // adapter. clickCheck then lets the host react, for example by recounting with
                // getCheckCount.
                holder.fileSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bean.selectFlag = !bean.selectFlag;
                        if (bean.selectFlag) {
                            holder.fileSelect.setImageResource(R.drawable.icon_checked);
                        } else {
                            holder.fileSelect.setImageResource(R.drawable.icon_unchecked);
                        }
                        clickListener.clickCheck();
                    }
                });

                holder.itemView.setOnLongClickListener(null);
            }

            // Files never open on tap, so the tap listener is cleared and the arrow hidden,
            // undoing whatever a recycled folder row had set.
            holder.fileIndicate.setVisibility(View.INVISIBLE);
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        int ret = 0;
        if (localFileBeans != null) {
            ret = localFileBeans.size();
        }
        return ret;
    }

    /**
     * Counts selected non-folder beans. For example, [folder (selected), file (selected), file]
     * gives 1.
     */
    public int getCheckCount() {
        int ret = 0;
        if (localFileBeans != null) {
            for (LocalFileBean bean : localFileBeans) {
                if (bean.type != Constant.LOCAL_FLODER_TYPE) {
                    if (bean.selectFlag) {
                        ret++;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Collects the paths of selected non-folder beans in list order. The result is an empty list,
     * not null, when nothing is selected or the list is null.
     */
    public List<String> getCheckItem() {
        List<String> checkedPaths = new ArrayList<>();
        if (localFileBeans != null) {
            for (LocalFileBean bean : localFileBeans) {
                if (bean.type != Constant.LOCAL_FLODER_TYPE) {
                    if (bean.selectFlag) {
                        checkedPaths.add(bean.file.getPath());
                    }
                }
            }
        }
        return checkedPaths;
    }

    /**
     * Clears selectFlag on every bean, folders included, but does not notify the adapter. Visible
     * checkboxes keep their old image until the caller refreshes.
     */
    public void clearItem() {
        if (localFileBeans != null) {
            for (LocalFileBean bean : localFileBeans) {
                if (bean.selectFlag) {
                    bean.selectFlag = false;
                }
            }
        }
    }

    /**
     * Counts the rows selectAll would check, which are non-folders without fileStatus. For
     * example, [folder, file, file, file with fileStatus true] gives 2.
     */
    public int getAllItem() {
        int ret = 0;
        if (localFileBeans != null) {
            for (LocalFileBean bean : localFileBeans) {
                if (bean.type != Constant.LOCAL_FLODER_TYPE && !bean.fileStatus) {
                    ret++;
                }
            }
        }
        return ret;
    }

    /**
     * Checks the same rows getAllItem counts, then redraws every row. With a null list nothing is
     * changed and nothing is notified.
     */
    public void selectAll() {
        if (localFileBeans != null) {
            for (LocalFileBean bean : localFileBeans) {
                if (bean.type != Constant.LOCAL_FLODER_TYPE && !bean.fileStatus) {
                    bean.selectFlag = true;
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Unchecks every bean and redraws, whereas clearItem leaves the refresh to the caller.
     */
    public void recoverAll() {
        if (localFileBeans != null) {
            for (LocalFileBean bean : localFileBeans) {
                bean.selectFlag = false;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Built without an explicit Looper, so it uses the Looper of the thread that creates the
     * adapter, and that thread must have one. Messages are handled on that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // file deletion finished
                case Constant.FILE_CATALOG_DELETE_IMPORT:
                    // The static callback may be unset, hence the null check. It runs before the
                    // dialog is dismissed and the rows are redrawn.
                    if (callback != null) {
                        callback.catalogDelete();
                    }
                    BookrackDialogHelper.dismissProgressDialog();
                    ToastUtils.showToastLong(context, "文件删除成功");
                    notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            // Returning true marks every message as handled, including codes this switch does not
            // match.
            return true;
        }
    });
}
