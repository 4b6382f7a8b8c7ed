/*
 * Lists the folders and files found locally, with checkboxes for choosing files. Binding branches
 * on the bean type. Folder rows show an arrow and report taps through localItemClick. File rows
 * get an icon by type or extension, then either a result label when fileStatus is set or a
 * checkbox that toggles selectFlag and calls clickCheck. The selection helpers read or reset
 * selectFlag on the caller's bean list.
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
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.LocalFileBean;
import com.taltedex.reader.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/***
 * 本地文件列表适配器
 */
public class LocalScanAdapter extends RecyclerView.Adapter<LocalScanAdapter.LocalScanViewHolder> {
    /**
     * This is the caller's list, held by reference. A null list gives zero rows and makes each
     * helper a no-op apart from clearItem's redraw.
     */
    private List<LocalFileBean> localFileBeans;
    private LocalScanClickListener clickListener;

    public interface LocalScanClickListener {
        void localItemClick(int position);
        void clickCheck();
    }

    class LocalScanViewHolder extends RecyclerView.ViewHolder {
        public ImageView fileIcon;
        public TextView fileTitle;
        public TextView fileDescription;
        public TextView fileResult;
        public ImageView fileSelect;
        public ImageView fileIndicate;

        public LocalScanViewHolder(View itemView) {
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
     * Used only to get a LayoutInflater for new rows.
     */
    private Context context ;

    public LocalScanAdapter(Context context, List<LocalFileBean> localFileBeans, LocalScanClickListener clickListener) {
        this.context = context ;
        this.localFileBeans = localFileBeans ;
        this.clickListener = clickListener ;
    }

    @NonNull
    @Override
    public LocalScanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LocalScanViewHolder(LayoutInflater.from(context).inflate(R.layout.local_folder_layout,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull final LocalScanViewHolder holder, final int position) {
        // bean is final so the checkbox listener can capture it and flip its selectFlag directly.
        final LocalFileBean bean = localFileBeans.get(position) ;
        holder.fileTitle.setText(bean.fileName);
        holder.fileDescription.setText(bean.fileDescription);
        // Folder rows show the folder icon and arrow, hide the checkbox and result label, and open
        // on tap.
        if (bean.type == Constant.LOCAL_FLODER_TYPE) {
            holder.fileIcon.setImageResource(R.drawable.document_2);
            holder.fileResult.setVisibility(View.INVISIBLE);
            holder.fileIndicate.setVisibility(View.VISIBLE);
            holder.fileSelect.setVisibility(View.INVISIBLE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.localItemClick(holder.getAdapterPosition());
                }
            });
        } else {
            // Voice and zip beans take fixed icons without looking at the name. Unlike
            // FileAdapter, binding never changes a zip bean's fileStatus here.
            if (bean.type == Constant.LOCAL_VOICE_TYPE) {
                holder.fileIcon.setImageResource(R.drawable.doc_voice);
            } else if(bean.type == Constant.LOCAL_VOICE_ZIP){
                holder.fileIcon.setImageResource(R.drawable.doc_compress);
            }else {
                // These are exact, case-sensitive comparisons against getFileType's result, and
                // any value not listed gets the generic doc_doc icon. The local name type has no
                // field to hide in this class.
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

            // Rows with fileStatus set show the result label and hide the checkbox, so they cannot
            // be selected from the row.
            if (bean.fileStatus) {
                holder.fileResult.setVisibility(View.VISIBLE);
                holder.fileSelect.setVisibility(View.INVISIBLE);
            } else {
                // Otherwise the checkbox shows selectFlag as a checked or unchecked icon.
                holder.fileResult.setVisibility(View.INVISIBLE);
                holder.fileSelect.setVisibility(View.VISIBLE);
                if (bean.selectFlag) {
                    holder.fileSelect.setImageResource(R.drawable.icon_checked);
                } else {
                    holder.fileSelect.setImageResource(R.drawable.icon_unchecked);
                }

                // Flips the captured bean and repaints only this icon without notifying the
                // adapter. clickCheck then lets the host recount, for example with getCheckCount.
                holder.fileSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bean.selectFlag = !bean.selectFlag ;
                        if (bean.selectFlag) {
                            holder.fileSelect.setImageResource(R.drawable.icon_checked);
                        } else {
                            holder.fileSelect.setImageResource(R.drawable.icon_unchecked);
                        }
                        clickListener.clickCheck();
                    }
                });
            }
            // Files never open on tap, so the tap listener is cleared and the arrow hidden,
            // undoing what a recycled folder row had set.
            holder.fileIndicate.setVisibility(View.INVISIBLE);
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        int ret = 0 ;
        if (localFileBeans != null) {
            ret = localFileBeans.size() ;
        }
        return ret;
    }

    /**
     * Counts selected non-folder beans. For example, [folder, file (selected), file (selected)]
     * gives 2.
     */
    public int getCheckCount(){
        int ret = 0 ;
        if (localFileBeans != null) {
            for (LocalFileBean bean : localFileBeans) {
                if (bean.type != Constant.LOCAL_FLODER_TYPE) {
                   if (bean.selectFlag) {
                       ret++ ;
                   }
                }
            }
        }
        return ret ;
    }

    /**
     * Unchecks every bean, folders included. It then redraws all rows, and it does so even when
     * the list is null.
     */
    public void clearItem(){
        if (localFileBeans != null) {
            for (LocalFileBean bean : localFileBeans) {
                if (bean.selectFlag) {
                    bean.selectFlag = false ;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Collects the paths of selected non-folder beans in list order. The result is an empty list,
     * not null, when nothing is selected or the list is null.
     */
    public List<String> getCheckItem(){
        List<String> checkedPaths = new ArrayList<>() ;
        if (localFileBeans != null) {
            for (LocalFileBean bean : localFileBeans) {
                if (bean.type != Constant.LOCAL_FLODER_TYPE) {
                    if (bean.selectFlag) {
                        checkedPaths.add(bean.file.getPath()) ;
                    }
                }
            }
        }
        return checkedPaths ;
    }
}
