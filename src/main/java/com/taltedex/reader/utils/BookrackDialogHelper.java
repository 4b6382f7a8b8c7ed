/*
 * Static helpers that build and show the reader's dialogs: a shared progress spinner, a delete
 * confirmation with a checkbox, prompts to create or rename a group, and simple confirm,
 * rest-reminder and lock-permission prompts. The spinner lives in one static field, so each show
 * call first dismisses whatever is showing and then replaces it. The delete dialog keeps its
 * checkbox state in the static isCheck, which is reset on each show and passed to DeleteCallback
 * on confirm. The group prompts check the typed name against the caller's list, change that list
 * in place, save it as JSON through SharePreferenceHelper, and report success through
 * CreateGroupCallback.
 */
package com.taltedex.reader.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.callback.CreateGroupCallback;
import com.taltedex.reader.callback.DeleteCallback;
import com.taltedex.reader.entities.BookrackGroupBean;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.preferences.SharePreferenceHelper;
import com.google.gson.Gson;

import java.util.List;

public class BookrackDialogHelper {

    private static final Object object = new Object();
    /**
     * Holds only the most recent spinner; every show path overwrites it, so a spinner that is not
     * dismissed first can no longer be reached.
     */
    private static ProgressDialog progressDialog = null;
    /**
     * Checkbox state of the delete dialog shown last. It is static, so it is shared by every
     * delete dialog and read by the ok handler when it is pressed.
     */
    public static boolean isCheck = false;

    /**
     * Builds a spinner that cannot be cancelled by back or by an outside touch, titled 请稍候, with
     * 正在 put before the caller's message. It stores the dialog in progressDialog before returning
     * it, which the show methods rely on.
     */
    private static ProgressDialog getProgressDialog(Context context,String message){
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("请稍候");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("正在"+message);
        return progressDialog;
    }

    public static void showProgressDialog(Context context,String message){
        // Dismissing before getProgressDialog replaces the field matters, because afterwards the
        // old dialog has no reference left.
        dismissProgressDialog();
        getProgressDialog(context, message).show();
    }

    /**
     * Shows the spinner as a system window rather than one tied to an activity. API 26 and later
     * require TYPE_APPLICATION_OVERLAY, while older releases use TYPE_TOAST.
     */
    public static void showProgressDialogServer(Context context,String message){
        dismissProgressDialog();
        // The return value is not needed, because the builder has already stored the dialog in
        // progressDialog.
        getProgressDialog(context, message);
        Window window = progressDialog.getWindow();
        // If the dialog has no window, it is built and stored but not shown.
        if (window != null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }else {
                window.setType(WindowManager.LayoutParams.TYPE_TOAST);
            }
            progressDialog.show();
        }
    }

    /**
     * Same as the two-argument form, except the caller decides whether the spinner can be
     * cancelled.
     */
    public static void showProgressDialog(Context context,String message,boolean outsideCancelable){
        dismissProgressDialog();
        getProgressDialog(context, message, outsideCancelable).show();
    }

    private static ProgressDialog getProgressDialog(Context context,String message,boolean outsideCancelable){
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("请稍候");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // One flag drives both the back-key cancel and the outside-touch cancel: true lets either
        // one close the spinner, false blocks both.
        progressDialog.setCancelable(outsideCancelable);
        progressDialog.setCanceledOnTouchOutside(outsideCancelable);
        progressDialog.setMessage("正在"+message);
        return progressDialog;
    }

    /**
     * Does nothing when no spinner was ever built or the latest one is already hidden; only the
     * dialog in the field can be reached.
     */
    public static void dismissProgressDialog() {
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    public static void showDeleteInfoDialog(Context context, DeleteCallback deleteCallback) {
        // Reset so that a choice made in an earlier delete dialog does not carry into this one.
        isCheck = false;
        View view = LayoutInflater.from(context).inflate(R.layout.delete_dialog_layout, null, false);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view).create();
        RelativeLayout deleteCheck = (RelativeLayout) view.findViewById(R.id.delete_check);
        ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox);
        // Each tap flips the shared flag and swaps the drawable, so the icon always matches the
        // value the ok button will pass on.
        deleteCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCheck = !isCheck;
                if (isCheck) {
                    checkbox.setBackgroundResource(R.drawable.icon_checked);
                } else {
                    checkbox.setBackgroundResource(R.drawable.icon_unchecked);
                }
            }
        });
        TextView cancle = view.findViewById(R.id.cancel);
        // Cancel closes the dialog without invoking deleteCallback.
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        TextView delete = view.findViewById(R.id.ok);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the checkbox state at the moment of the tap, then closes the dialog.
                deleteCallback.toDelete(isCheck);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shared builder for the group name prompts. The title is set only when it is non-empty, and a
     * TextWatchHelper with Constant.GROUP_EDIT_LENGTH is attached to the field. AlertDialog
     * buttons close the dialog when pressed, so the positive listener runs after the prompt is
     * gone.
     */
    private static void editDialogTemplate(Context context,String title,View view,EditText edit,
                                           DialogInterface.OnClickListener onClickListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)){
            builder.setTitle(title);
        }
        edit.addTextChangedListener(new TextWatchHelper(context, edit, Constant.GROUP_EDIT_LENGTH));
        builder.setView(view);
        builder.setPositiveButton("确定", onClickListener);
        // Empty listener: pressing the button already closes the dialog, so nothing else is
        // needed.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Adds a new group named from the text field. voiceFlag selects which stored group list is
     * overwritten with the updated caller list.
     */
    public static void showCreateGroupDialog(boolean voiceFlag, Context context, List<BookrackGroupBean> bookrackGroupBeanList, CreateGroupCallback createGroupCallback) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_group, null);
        EditText edit = view.findViewById(R.id.edit_text);
        editDialogTemplate(context, "创建分组名", view, edit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = edit.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    ToastUtils.showToastShort(context, "分组名不能为空");
                    return;
                }
                // With a null list, a non-empty name is silently ignored: no toast and no
                // callback.
                if (bookrackGroupBeanList != null) {
                    boolean continuteFlag = true;
                    // An exact, case-sensitive match on title against every entry counts as a
                    // duplicate.
                    for (BookrackGroupBean bookrackGroupBean : bookrackGroupBeanList) {
                        if (text.equals(bookrackGroupBean.title)) {
                            continuteFlag = false;
                            break;
                        }
                    }
                    if (continuteFlag){
                        BookrackGroupBean bookrackGroupBean = new BookrackGroupBean();
                        bookrackGroupBean.title = text;
                        bookrackGroupBean.selectFlag = false;
                        // The stored counter gives the next id: with a stored value of 5, the new
                        // group gets 5 and the counter is saved as 6.
                        int groupId = SharePreferenceHelper.getBookrackGroupId(context);
                        bookrackGroupBean.groupID = groupId;
                        groupId++;
                        SharePreferenceHelper.setBookrackGroupId(context, groupId);
                        // Inserts before the last entry so that entry stays last, e.g. [A, B, X]
                        // becomes [A, B, new, X]; an empty list gives index -1 and throws.
                        bookrackGroupBeanList.add(bookrackGroupBeanList.size() - 1, bookrackGroupBean);
                        if (voiceFlag) {
                            SharePreferenceHelper.setVoiceGroupInfo(context, new Gson().toJson(bookrackGroupBeanList));
                        } else {
                            SharePreferenceHelper.setBookrackGroupInfo(context, new Gson().toJson(bookrackGroupBeanList));
                        }
                        createGroupCallback.createGroupSuccess("分组添加成功");
                    }else{
                        ToastUtils.showToastShort(context, "分组名不能重复");
                    }
                }
            }
        });
    }

    /**
     * Renames the entry at position in the caller's list and then saves the whole list. position
     * must be a valid index.
     */
    public static void showRenameGroupDialog(boolean voiceFlag, Context context, List<BookrackGroupBean> bookrackGroupBeanList, int position, CreateGroupCallback createGroupCallback) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_group, null);
        EditText edit = view.findViewById(R.id.edit_text);
        editDialogTemplate(context, "重命名", view, edit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = edit.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    ToastUtils.showToastShort(context, "分组名不能为空");
                    return;
                }
                if (bookrackGroupBeanList != null) {
                    boolean continuteFlag = true;
                    // The duplicate scan includes the entry being renamed, so typing its current
                    // name is rejected as a duplicate.
                    for (BookrackGroupBean bookrackGroupBean : bookrackGroupBeanList) {
                        if (text.equals(bookrackGroupBean.title)) {
                            continuteFlag = false;
                            break;
                        }
                    }
                    if (continuteFlag){
                        // The change is made on the object already in the list, so the caller sees
                        // the new title without the list being replaced.
                        BookrackGroupBean bookrackGroupBean = bookrackGroupBeanList.get(position);
                        bookrackGroupBean.title = text;
                        if (voiceFlag) {
                            SharePreferenceHelper.setVoiceGroupInfo(context, new Gson().toJson(bookrackGroupBeanList));
                        } else {
                            SharePreferenceHelper.setBookrackGroupInfo(context, new Gson().toJson(bookrackGroupBeanList));
                        }
                        createGroupCallback.createGroupSuccess("重命名成功");
                    }else{
                        ToastUtils.showToastShort(context, "分组名不能重复");
                    }
                }
            }
        });
    }

    /**
     * Generic confirm dialog: the positive action is the caller's listener, and the negative
     * button only closes the dialog.
     */
    public static void showCustomerDialog(Context context, String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", onClickListener)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * Offers only a positive button, and the caller's listener decides what happens after the
     * reminder.
     */
    public static void showRestDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(context)
                .setTitle("休息提示")
                .setMessage("你阅读的时间较长，请注意休息哦")
                .setPositiveButton("确定", onClickListener)
                .show();
    }

    /**
     * Explains why lock permission is needed. On confirm it opens the system device-admin
     * activation screen for componentName, with 定时锁屏 as the explanation.
     */
    public static void showScreenDialog(Activity activity, ComponentName componentName) {
        new AlertDialog.Builder(activity)
                .setTitle("锁屏权限")
                .setMessage("定时锁屏需要锁屏权限")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "定时锁屏");
                        activity.startActivity(intent);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
    }
}
