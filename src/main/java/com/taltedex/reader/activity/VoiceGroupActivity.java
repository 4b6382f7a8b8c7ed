/*
 * Shows the voice-book groups stored as JSON in preferences and, depending on the
 * "groupCurrentMode" extra (8 move, 9 switch, default 9), either moves the passed books into a
 * tapped group or makes it the current group. Create, rename and delete go through dialog and
 * popup helpers that get this activity as their callback and the same group list. The caller
 * learns the outcome through result codes: UNUSED_CODE by default, 61 after a switch,
 * VOICE_DELETE_ALL or VOICE_DELETE_ONLY after a deletion, and 60 when mHandler, which is passed to
 * changeBookGroup, receives message 7.
 */
package com.taltedex.reader.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.taltedex.reader.R;
import com.taltedex.reader.adapter.BookrackGroupAdapter;
import com.taltedex.reader.callback.CreateGroupCallback;
import com.taltedex.reader.entities.BookrackBean;
import com.taltedex.reader.entities.BookrackGroupBean;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.preferences.SharePreferenceHelper;
import com.taltedex.reader.utils.BookrackDialogHelper;
import com.taltedex.reader.utils.BookrackFragmentHelper;
import com.taltedex.reader.utils.MyUtils;
import com.taltedex.reader.utils.PopupWindowHelper;
import com.taltedex.reader.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class VoiceGroupActivity extends AppCompatActivity implements View.OnClickListener, BookrackGroupAdapter.OnGroupItemClickListener, CreateGroupCallback  {

    protected TextView groupEditText;
    protected RecyclerView groupRecyclerView;
    /**
     * Parsed in initData and passed by reference to the adapter and to the create, rename and
     * delete helpers, so notifying the adapter redraws from this same list.
     */
    protected List<BookrackGroupBean> bookrackGroupBeanList;
    protected BookrackGroupAdapter groupAdapter;
    private int groupCurrentMode; //8是正处于移动状态,9是正处于分组切换状态
    /**
     * Stays null when the "BookrackBeanList" extra is missing or empty.
     */
    protected List<BookrackBean> bookrackBeanList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookrack_group_item);
        // Colors the window chrome with the app's green.
        MyUtils.initWindows(this, Color.parseColor("#08b294"));
        Intent intent = getIntent();
        groupCurrentMode = intent.getIntExtra("groupCurrentMode",9);
        String listJson = intent.getStringExtra("BookrackBeanList");
        if (!TextUtils.isEmpty(listJson)){
            bookrackBeanList = new Gson().fromJson(listJson,new TypeToken<List<BookrackBean>>(){}.getType());
        }
        initId();
        initData();

        // Default result, kept when the user leaves through back or the return button without
        // another result replacing it.
        setResult(Constant.UNUSED_CODE);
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

    private void initId() {

        groupEditText = (TextView) findViewById(R.id.group_edit);
        groupRecyclerView = (RecyclerView) findViewById(R.id.group_recycler_view);

        findViewById(R.id.group_return).setOnClickListener(this);
        groupEditText.setOnClickListener(this);
        groupRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        groupRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void initData(){
        bookrackGroupBeanList = new Gson().fromJson( SharePreferenceHelper.getVoiceGroupInfo(this)
                , new TypeToken<List<BookrackGroupBean>>(){}.getType());
        // In move mode the group list first goes through toRecoveryGroupData before the adapter is
        // built.
        if (groupCurrentMode == 8){
            BookrackFragmentHelper.toRecoveryGroupData(bookrackGroupBeanList);
        }
        groupAdapter = new BookrackGroupAdapter( this,bookrackGroupBeanList,this);
        groupRecyclerView.setAdapter(groupAdapter);
        // 修改编辑按钮状态
        changeGroupEditButtonStatus();

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.group_cancel: {

                //取消
                PopupWindowHelper.dismissGroupDeleteWindow();

            }
            break;
            case R.id.group_delete_all: {

                //删除分组和其包含的书籍
                toDisposeGroupDeleteAll();

            }
            break;
            case R.id.group_delete_only: {

                //仅删除分组
                toDisposeGroupDeleteOnly();

            }
            break;
            case R.id.group_edit: {

                // changeEditFlag returns the new edit state, which picks the button label before
                // the list is redrawn.
                if (groupAdapter.changeEditFlag()) {

                    groupEditText.setText("完成");
                } else {

                    groupEditText.setText("编辑");
                }
                groupAdapter.notifyDataSetChanged();

            }
            break;
            case R.id.group_popup: {

                PopupWindowHelper.dismissGroupDeleteWindow();

            }
            break;
            case R.id.group_return: {
                finish();
            }
            break;
        }

    }

    private void changeGroupEditButtonStatus(){
        // With four or fewer groups, editing is forced off and the button made unclickable and
        // greyed; with five or more it is enabled, and its label is left as it was.
        if (bookrackGroupBeanList.size() <= 4) {

            groupAdapter.setEditFlag(false);
            groupEditText.setClickable(false);
            groupEditText.setText("编辑");
            groupEditText.setTextColor(ContextCompat.getColor(this, R.color.edit_unclickable));
        } else {

            groupEditText.setClickable(true);
            groupEditText.setTextColor(ContextCompat.getColor(this, R.color.edit_clickable));
        }
    }

    @Override
    public void onGroupItemClick(int position) {

        // The adapter's last row is the add-group entry, so tapping it opens the create dialog
        // instead of selecting a group.
        if (position == groupAdapter.getItemCount() - 1) {
            //添加分组
            BookrackDialogHelper.showCreateGroupDialog(true, this, bookrackGroupBeanList, this);

        } else {
            //当前分组切换
            BookrackGroupBean bookrackGroupBean = bookrackGroupBeanList.get(position);
            if (groupCurrentMode == 8){
                //移动书籍到某一分组
                bookrackGroupBean.selectFlag = true;
                groupAdapter.notifyDataSetChanged();
                BookrackDialogHelper.showProgressDialog(this,"移动");
                BookrackFragmentHelper.changeBookGroup(this, mHandler, bookrackBeanList, bookrackGroupBean.groupID, bookrackGroupBean.title);
            }else if (groupCurrentMode == 9){
                //选择当前分组
                if (!bookrackGroupBean.selectFlag){

                    // Saves the new current group id, clears every selection through recoveryData,
                    // marks the tapped group and saves the whole list as JSON before returning 61.
                    SharePreferenceHelper.setVoiceCurrentGroup(this, bookrackGroupBean.groupID);
                    groupAdapter.recoveryData();
                    bookrackGroupBean.selectFlag = true;
                    SharePreferenceHelper.setVoiceGroupInfo(this, new Gson().toJson(bookrackGroupBeanList));
                    ToastUtils.showToastShort(this, "成功切换到分组：" + bookrackGroupBean.title);
                    setResult(61);
                    finish();
                }
            }
        }
    }

    @Override
    public void onGroupItemDelete(int position) {

        // The tapped position is kept in PopupWindowHelper, and both delete handlers read it back
        // from there once the user picks a popup option.
        PopupWindowHelper.popupBookrackGroupDeleteWindow(this, this, groupRecyclerView, R.layout.popup_voice_delete_group);
        PopupWindowHelper.setPosition(position);
    }

    @Override
    public void onGroupItemRename(int position) {

        BookrackDialogHelper.showRenameGroupDialog(true, this, bookrackGroupBeanList, position, this);
    }

    @Override
    public void createGroupSuccess(String name) {

        groupAdapter.notifyDataSetChanged();
        changeGroupEditButtonStatus();
        ToastUtils.showToastShort(this, name);
    }

    private void toDisposeGroupDeleteAll() {

        //删除分组和书籍
        //当前分组重置为默认分组
        SharePreferenceHelper.setVoiceCurrentGroup(this, 0);
        BookrackFragmentHelper.deleteBookrackGroupAll(true, this, bookrackBeanList, bookrackGroupBeanList, PopupWindowHelper.getPosition(), this);
        PopupWindowHelper.dismissGroupDeleteWindow();
        setResult(Constant.VOICE_DELETE_ALL);
        finish();
    }

    private void toDisposeGroupDeleteOnly() {

        //仅删除分组
        //当前分组重置为默认分组
        SharePreferenceHelper.setVoiceCurrentGroup(this, 0);
        BookrackFragmentHelper.deleteBookrackGroupOnly(true, this, bookrackBeanList, bookrackGroupBeanList, PopupWindowHelper.getPosition(), this);
        PopupWindowHelper.dismissGroupDeleteWindow();
        setResult(Constant.VOICE_DELETE_ONLY);
        finish();
    }

    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {

            switch (message.what) {

                // Message 7 ends a move; obj, when present, is the target group's title for the
                // toast, and the activity then returns 60.
                case 7: {

                    BookrackDialogHelper.dismissProgressDialog();
                    if (message.obj != null) {
                        ToastUtils.showToastShort(VoiceGroupActivity.this, "成功移动到分组：" + message.obj);
                    }
                    setResult(60);
                    finish();
                }
                break;
            }

            return true;
        }
    });

}
