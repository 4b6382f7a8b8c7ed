/*
 * Shows the books of one shelf group in a RecyclerView and runs an edit mode for selecting,
 * deleting and moving books. It also opens a group panel from a ViewStub, inflated on first use,
 * for switching, creating, renaming and deleting groups. Books load from BookManager into
 * bookrackBeanList, and toInitBookrackData refills childBookrackBeanList in place with the current
 * group's books. That list is the one the adapter holds. Deletes and moves run in
 * BookrackFragmentHelper and report back through mHandler, after which the full list is saved to
 * preferences as JSON. The host learns of edit state, title and page changes through
 * bookrackCallback, which must be set first because it is called without a null check.
 */
package com.taltedex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltedex.reader.MainActivity;
import com.taltedex.reader.R;
import com.taltedex.reader.ReadActivity;
import com.taltedex.reader.ReadOtherActivity;
import com.taltedex.reader.adapter.BookrackAdapter;
import com.taltedex.reader.adapter.BookrackGroupAdapter;
import com.taltedex.reader.callback.BookrackCallback;
import com.taltedex.reader.callback.CreateGroupCallback;
import com.taltedex.reader.callback.DeleteCallback;
import com.taltedex.reader.databases.BookManager;
import com.taltedex.reader.entities.Book;
import com.taltedex.reader.entities.BookrackBean;
import com.taltedex.reader.entities.BookrackGroupBean;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.TouchHelperCallback;
import com.taltedex.reader.preferences.BookPreferences;
import com.taltedex.reader.preferences.SharePreferenceHelper;
import com.taltedex.reader.utils.BookPreferenceHelper;
import com.taltedex.reader.utils.BookrackDialogHelper;
import com.taltedex.reader.utils.BookrackFragmentHelper;
import com.taltedex.reader.utils.BookrackUtils;
import com.taltedex.reader.utils.FileUtils;
import com.taltedex.reader.utils.OrderUtil;
import com.taltedex.reader.utils.PopupWindowHelper;
import com.taltedex.reader.utils.RecyclerViewHelper;
import com.taltedex.reader.utils.StringUtil;
import com.taltedex.reader.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
public class BookrackBookFragment extends BaseFragment implements View.OnClickListener, DeleteCallback, ViewStub.OnInflateListener, BookrackGroupAdapter.OnGroupItemClickListener,
        CreateGroupCallback, BookrackAdapter.OnBookrackCallback {

    protected View view;
    protected ViewStub groupViewStub;
    protected View bookrack_title, bookrack_bottom, bookrackGroup;
    protected BookPreferences bookPreferences;
    BookManager bookManager;

    protected RecyclerView recyclerView, groupRecyclerView;
    /**
     * Every shelf book of type BOOKSHELF_BOOK across all groups; it is the source for group
     * filtering and is the list serialized to preferences.
     */
    protected List<BookrackBean> bookrackBeanList;
    protected List<BookrackGroupBean> bookrackGroupBeanList;
    protected BookrackAdapter adapter;
    /**
     * Layout mode read from preferences; RecyclerViewHelper chooses the layout manager from it,
     * and adapter.changeCurrentType toggles it.
     */
    protected int bookrackMode;
    /**
     * Group id whose books are shown; 0 means all books. It also forms the suffix of the OrderUtil
     * key, so each group keeps its own order.
     */
    private int bookrackCurrentGroup;
    /**
     * Same instance handed to the adapter in initData, so it is only cleared and refilled, never
     * reassigned.
     */
    private List<BookrackBean> childBookrackBeanList;
    protected ImageView tipImg;


    // 标题栏
    protected TextView deleteTextView, groupEditText, sellectAllText;
    protected BookrackGroupAdapter groupAdapter;


    /**
     * Set by onInflate while the stub inflates; a ViewStub inflates only once, so later openings
     * just show the panel again.
     */
    private boolean isInflateViewStub;
    List<Book> allBooks;
    private BookrackCallback bookrackCallback;

    public void setBookrackBookFragmentCallback(BookrackCallback bookrackCallback) {
        this.bookrackCallback = bookrackCallback;
    }
    /**
     * Parses the stored JSON list of added shelf entries, merges them into bookrackBeanList
     * through BookrackUtils, refilters the current group and saves the result; the view is
     * refreshed separately by updateOk.
     */
    public void updateThis(){
       String  bookshelfAdded  =BookPreferenceHelper.getAddedBookshelf(getContext());
        // A null or empty stored value skips the merge and the save entirely.
        if (!TextUtils.isEmpty(bookshelfAdded)) {
            List<String> addedBookshelfList = new Gson().fromJson(bookshelfAdded, new TypeToken<List<String>>() {
            }.getType());
            BookrackUtils.adapterBookshelfData(getContext(),addedBookshelfList, bookrackBeanList);
            toInitBookrackData(bookrackCurrentGroup);
         String   booksString = new Gson().toJson(bookrackBeanList);
            SharePreferenceHelper.setBookrackTestList(getContext(), booksString);

        }
    }
    public void  updateOk(){
        initTip();
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_bookrack_book, container, false);

        // Views are looked up before initData, which needs recyclerView and tipImg.
        initId();

        bookManager = new BookManager(getContext());
        bookPreferences = new BookPreferences(getContext());
        initData();
        return view;
    }

    private void initId() {
        tipImg = view.findViewById(R.id.tip_img);
        tipImg.setOnClickListener(this);
        recyclerView = view.findViewById(R.id.recycler_view);
        bookrack_title = view.findViewById(R.id.bookrack_title);
        bookrack_bottom = view.findViewById(R.id.bookrack_bottom);
        groupViewStub = view.findViewById(R.id.bookrack_group_viewstub);
        sellectAllText = view.findViewById(R.id.edit_select);
        sellectAllText.setOnClickListener(this);
        view.findViewById(R.id.edit_complete).setOnClickListener(this);
        deleteTextView = view.findViewById(R.id.edit_delete);
        deleteTextView.setOnClickListener(this);
        view.findViewById(R.id.edit_move).setOnClickListener(this);

        // viewstub
        groupViewStub.setOnInflateListener(this);
    }

    // viewstub
    private void initStubId(Context mContext) {
        // The first call inflates and wires the panel; divider and layout manager are added only
        // here, so reopening never stacks decorations.
        if (!isInflateViewStub) {
            // viewstub staring view
            View mView = groupViewStub.inflate();
            groupEditText = mView.findViewById(R.id.group_edit);
            bookrackGroup = mView.findViewById(R.id.bookrack_group);
            groupRecyclerView = mView.findViewById(R.id.group_recycler_view);
            mView.findViewById(R.id.group_return).setOnClickListener(this);
            groupEditText.setOnClickListener(this);
            groupRecyclerView.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
            groupRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        } else {
            bookrackGroup.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Order matters: the child list must exist before toInitBookrackData clears it, getData must
     * fill bookrackBeanList before filtering, and the adapter is built on the filtered list.
     */
    private void initData() {
        bookrackCurrentGroup = SharePreferenceHelper.getBookrackCurrentGroup(getContext());

        childBookrackBeanList = new ArrayList<>();
        getData();

        toInitBookrackData(bookrackCurrentGroup);

        adapter = new BookrackAdapter(getContext(), childBookrackBeanList, this, bookrackCurrentGroup);

        bookrackMode = SharePreferenceHelper.getBookrackMode(getContext());
        adapter.setCurrentType(bookrackMode);
        RecyclerViewHelper.setLayoutManager(recyclerView, getContext(), bookrackMode);
        recyclerView.setAdapter(adapter);

        // Drag and swipe gestures go through TouchHelperCallback, which holds the adapter.
        ItemTouchHelper.Callback callback = new TouchHelperCallback(adapter);
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        initTip();
    }

    private void getData() {
        if (bookManager == null) {
            bookManager = new BookManager(getContext());
        }
        allBooks = bookManager.getBookshelfBooksByType(Constant.BOOKSHELF_BOOK);
        bookrackBeanList = BookrackUtils.adapterBookrackBeanList(allBooks);
    }

    private void initStubData(Context mContext) {
        // Group data is re-read from preferences on every opening, so each opening gets a new list
        // and a new adapter built from the stored selection flags.
        bookrackGroupBeanList = new Gson().fromJson(SharePreferenceHelper.getBookrackGroupInfo(mContext),
                new TypeToken<List<BookrackGroupBean>>() {
                }.getType());

        groupAdapter = new BookrackGroupAdapter(mContext, bookrackGroupBeanList, this);
        groupRecyclerView.setAdapter(groupAdapter);

        changeGroupEditButtonStatus(mContext);
    }

    @Override
    public String getTitle() {
        return "书籍";
    }

    public void changeBookrackBookMode() {

        // changeCurrentType returns the new mode; the layout manager is swapped before the full
        // redraw.
        bookrackMode = adapter.changeCurrentType();
        RecyclerViewHelper.setLayoutManager(recyclerView, getContext(), bookrackMode);
        adapter.notifyDataSetChanged();
    }

    public void changeBookrackEdit() {
        int count =adapter.getItemCount();
        // When the adapter shows no items, a toast asks the user to add books and edit mode is not
        // entered.
        if(count<=0){
            ToastUtils.showToastShort(getContext(),"请先添加书籍");
            return;
        }
        adapter.setEditFlag(true);
        changeStatus(true);
        adapter.notifyDataSetChanged();
        deleteTextView.setText("删除");
    }

    public void changeBookrackGroup() {
        // Mode TWO makes a group click switch the displayed group instead of moving the selected
        // books.
        groupCurrentMode = Constant.BOOKRACK_MODE_TWO;
        changeStatus(true);
        initStubId(getContext());
        initStubData(getContext());
        tipImg.setVisibility(View.GONE);
    }


    // 8: move books to a group, 9: switch the current group
    private int groupCurrentMode;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tip_img:
                // The page index sent to the host depends on BookrackUtils.hasBook: 1 when books
                // exist, otherwise 2 together with a hint toast.
                if(BookrackUtils.hasBook(getContext())){
                    bookrackCallback.changePosition(1);
                }else {
                    bookrackCallback.changePosition(2);
                    ToastUtils.showToastShort(getContext(),"可以从电脑传输小说文件");
                }
                break;
            // title
            case R.id.edit_select:
                // The select-all toggle is keyed on the label text, so each path that resets it
                // must write exactly "全选" back.
                if (sellectAllText.getText().equals("全选")) {
                    adapter.selectAllData();
                    sellectAllText.setText("取消全选");
                    // The delete label is updated to show the new selection count.
                    initDeleteView();
                } else {
                    adapter.cancelAllData();
                    sellectAllText.setText("全选");
                    deleteTextView.setText("删除");
                }
                break;
            case R.id.edit_complete:
                adapter.setEditFlag(false);
                changeStatus(false);
                // Selections are reset after edit mode is turned off.
                adapter.recoverAllData();
                sellectAllText.setText("全选");
                break;
            case R.id.edit_delete:
                toDisposeMoveDelete(Constant.BOOKRACK_DELETE);
                break;
            case R.id.edit_move:
                // Mode ONE is set before the panel opens, so the next group click moves the
                // selected books there.
                groupCurrentMode = Constant.BOOKRACK_MODE_ONE;
                toDisposeMoveDelete(Constant.BOOKRACK_MOVE);
                break;
            // group
            case R.id.group_return:
                toDisposeGroupReturn();
                break;
            case R.id.group_edit:
                // changeEditFlag returns the new state, and the label shows the action that would
                // undo it.
                if (groupAdapter.changeEditFlag()) {
                    groupEditText.setText("完成");
                } else {
                    groupEditText.setText("编辑");
                }
                groupAdapter.notifyDataSetChanged();
                break;
            // group delete
            case R.id.group_popup:
                // The popup buttons reach this listener because popupBookrackGroupDeleteWindow
                // receives this fragment.
                PopupWindowHelper.dismissGroupDeleteWindow();
                break;
            case R.id.group_cancel:
                PopupWindowHelper.dismissGroupDeleteWindow();
                break;
            case R.id.group_delete_all:
                toDisposeGroupDeleteAll();
                break;
            case R.id.group_delete_only:
                toDisposeGroupDeleteOnly();
                break;
            default:
                break;
        }
    }

    private void changeStatus(boolean isEditing) {
        // Notifies the host, shows or hides the title and bottom bars, and swaps the tip image and
        // its clickability; initTip then sets visibility from the current list.
        bookrackCallback.changeStatus(isEditing);
        if (isEditing) {
            tipImg.setClickable(false);
            bookrack_title.setVisibility(View.VISIBLE);
            bookrack_bottom.setVisibility(View.VISIBLE);
            tipImg.setImageResource(R.drawable.tip_img);
        } else {
            bookrack_title.setVisibility(View.GONE);
            bookrack_bottom.setVisibility(View.GONE);
            tipImg.setImageResource(R.drawable.book_guide_1);
            tipImg.setClickable(true);
        }
        initTip();
    }

    // mode 4: delete, mode 5: move
    private void toDisposeMoveDelete(int mode) {
        // Only the displayed group's beans are scanned; a null or empty list counts as no
        // selection and shows a toast.
        boolean hasSelected = false;
        if (childBookrackBeanList != null) {
            for (BookrackBean book : childBookrackBeanList) {
                if (book.selectFlag) {
                    hasSelected = true;
                    break;
                }
            }
        }

        if (hasSelected) {
            switch (mode) {
                case Constant.BOOKRACK_MOVE:
                    initStubId(getContext());
                    initStubData(getContext());
                    // The freshly loaded group beans go through toRecoveryGroupData before the
                    // panel redraws.
                    BookrackFragmentHelper.toRecoveryGroupData(bookrackGroupBeanList);
                    groupAdapter.notifyDataSetChanged();
                    break;
                case Constant.BOOKRACK_DELETE:
                    // This fragment is the DeleteCallback, so confirming the dialog leads to
                    // toDelete.
                    BookrackDialogHelper.showDeleteInfoDialog(getContext(), this);
                    break;

                default:
                    ToastUtils.showToastShort(getContext(), "未处理的操作");
                    break;
            }
        } else {
            ToastUtils.showToastShort(getContext(), "未选择任何数据");
        }

    }

    private void toDisposeGroupReturn() {
        bookrackGroup.setVisibility(View.GONE);
        groupEditText.setText("编辑");

        groupAdapter.setEditFlag(false);
        // In mode ONE only recoverAllData runs, so the book list stays in edit mode; in mode TWO
        // edit mode is left entirely.
        if (groupCurrentMode == Constant.BOOKRACK_MODE_ONE) {
            adapter.recoverAllData();
        } else if (groupCurrentMode == Constant.BOOKRACK_MODE_TWO) {
            adapter.setEditFlag(false);
            changeStatus(false);
            // 更该分组的时候退出编辑模式需要消失底部的删除选项
            adapter.recoverAllData();
        }
    }

    private void toDisposeGroupDeleteAll() {
        // The current group is reset to 0 and saved before deletion, so the refilter afterwards
        // shows all books.
        bookrackCurrentGroup = 0;
        SharePreferenceHelper.setBookrackCurrentGroup(getContext(), bookrackCurrentGroup);
        // The group index comes from PopupWindowHelper, where onGroupItemDelete stored it; this
        // variant gets the full book list.
        BookrackFragmentHelper.deleteBookrackGroupAll(false, getContext(), bookrackBeanList, bookrackGroupBeanList, PopupWindowHelper.getPosition(), this);
        toInitBookrackData(bookrackCurrentGroup);
        // The whole list is saved only after the helper has changed it.
        SharePreferenceHelper.setBookrackTestList(getContext(), new Gson().toJson(bookrackBeanList));
        bookrackCallback.changeTitle(); // 标题回到分组 0
        PopupWindowHelper.dismissGroupDeleteWindow();

        // 返回
        bookrackGroup.setVisibility(View.GONE);
        // 编辑模式变更
        adapter.setEditFlag(false);
        changeStatus(false);
        adapter.recoverAllData();

    }

    private void toDisposeGroupDeleteOnly() {
        bookrackCurrentGroup = 0;
        SharePreferenceHelper.setBookrackCurrentGroup(getContext(), bookrackCurrentGroup);
        // Unlike the delete-all path, this variant passes only the displayed group's beans to the
        // helper.
        BookrackFragmentHelper.deleteBookrackGroupOnly(false, getContext(), childBookrackBeanList, bookrackGroupBeanList, PopupWindowHelper.getPosition(), this);
        toInitBookrackData(bookrackCurrentGroup);
        SharePreferenceHelper.setBookrackTestList(getContext(), new Gson().toJson(bookrackBeanList));
        bookrackCallback.changeTitle(); // 标题回到分组 0
        PopupWindowHelper.dismissGroupDeleteWindow();

        // 返回
        bookrackGroup.setVisibility(View.GONE);
        // 编辑模式变更
        adapter.setEditFlag(false);
        changeStatus(false);
        adapter.recoverAllData();

    }

    @Override
    public void toDelete(boolean isCheck) {
        // The progress dialog stays up until mHandler receives BOOKRACK_DELETE_OVER; isCheck is
        // passed through unchanged from the dialog.
        BookrackDialogHelper.showProgressDialog(getContext(), "删除");
        BookrackFragmentHelper.toDeleteBook(getContext(), isCheck, mHandler, bookrackBeanList, childBookrackBeanList);
    }

    // what 3: books deleted, what 7: books moved to a group
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Edit mode stays on after a delete; only the labels, tip and count are refreshed
                // and the list is saved.
                case Constant.BOOKRACK_DELETE_OVER:
                    BookrackDialogHelper.dismissProgressDialog();
                    adapter.notifyDataSetChanged();
                    SharePreferenceHelper.setBookrackTestList(getContext(), new Gson().toJson(bookrackBeanList));
                    sellectAllText.setText("全选");
                    initTip();
                    initDeleteView();
                    break;
                case Constant.BOOKRACK_MOVE_MARK:
                    bookrackGroup.setVisibility(View.GONE);
                    BookrackDialogHelper.dismissProgressDialog();
                    // msg.obj carries the target group's title, as passed to changeBookGroup.
                    if (msg.obj != null) {
                        ToastUtils.showToastShort(getContext(), "成功移动到分组：" + msg.obj);
                    }
                    adapter.setEditFlag(false);

                    // bookrackBeanList is rebuilt from BookManager and then refiltered, so the
                    // shown list reflects what storage now holds.
                    getData();
                    changeStatus(false);
                    toInitBookrackData(bookrackCurrentGroup);

                    adapter.recoverAllData();
                    SharePreferenceHelper.setBookrackTestList(getContext(), new Gson().toJson(bookrackBeanList));

                    break;
                default:
                    break;
            }
            // Returning true marks every message as handled, including ones with an unknown what.
            return true;
        }
    });

    @Override
    public void onInflate(ViewStub stub, View inflated) {
        isInflateViewStub = true;
    }

    @Override
    public void onGroupItemClick(int index) {
        // The adapter's last row opens the create-group dialog; every other index is looked up
        // directly in bookrackGroupBeanList.
        if (index == groupAdapter.getItemCount() - 1) {
            BookrackDialogHelper.showCreateGroupDialog(false, getContext(), bookrackGroupBeanList, this);
        } else {

            BookrackGroupBean bookrackGroupBean = bookrackGroupBeanList.get(index);
            if (groupCurrentMode == Constant.BOOKRACK_MODE_ONE) {
                // The target is marked and redrawn before the move starts; the helper works on the
                // displayed beans and replies with BOOKRACK_MOVE_MARK.
                bookrackGroupBean.selectFlag = true;
                groupAdapter.notifyDataSetChanged();
                BookrackDialogHelper.showProgressDialog(getContext(), "移动");
                BookrackFragmentHelper.changeBookGroup(getContext(), mHandler, childBookrackBeanList, bookrackGroupBean.groupID, bookrackGroupBean.title);
            } else if (groupCurrentMode == Constant.BOOKRACK_MODE_TWO) {
                // Clicking the group that is already selected skips the switch, but the panel
                // still closes and edit mode ends.
                if (!bookrackGroupBean.selectFlag) {
                    bookrackCurrentGroup = bookrackGroupBean.groupID;
                    SharePreferenceHelper.setBookrackCurrentGroup(getContext(), bookrackCurrentGroup);
                    toInitBookrackData(bookrackCurrentGroup);
                    // All group flags are cleared before the new one is set, so one group stays
                    // marked, and the list is then saved.
                    groupAdapter.recoveryData();
                    bookrackGroupBean.selectFlag = true;

                    SharePreferenceHelper.setBookrackGroupInfo(getContext(), new Gson().toJson(bookrackGroupBeanList));
                    adapter.notifyDataSetChanged();
                    ToastUtils.showToastShort(getContext(), "成功切换到分组：" + bookrackGroupBean.title);
                    bookrackCallback.changeTitle();
                }

                bookrackGroup.setVisibility(View.GONE);
                changeStatus(false);
            }
        }

    }

    @Override
    public void onGroupItemDelete(int index) {
        PopupWindowHelper.popupBookrackGroupDeleteWindow(this, getActivity(), groupRecyclerView, R.layout.popup_delete_group);
        // The index is stored for the delete-all and delete-only handlers that run when a popup
        // button is pressed.
        PopupWindowHelper.setPosition(index);
    }

    @Override
    public void onGroupItemRename(int index) {
        BookrackDialogHelper.showRenameGroupDialog(false, getContext(), bookrackGroupBeanList, index, this);
    }


    private void changeGroupEditButtonStatus(Context mContext) {
        // With four or fewer groups, group editing is forced off and its button is greyed out and
        // made unclickable.
        if (bookrackGroupBeanList.size() <= 4) {
            groupAdapter.setEditFlag(false);
            groupEditText.setClickable(false);
            groupEditText.setText("编辑");
            groupEditText.setTextColor(ContextCompat.getColor(mContext, R.color.edit_unclickable));
        } else {
            groupEditText.setClickable(true);
            groupEditText.setTextColor(ContextCompat.getColor(mContext, R.color.edit_clickable));
        }
    }

    @Override
    public void createGroupSuccess(String message) {
        // The dialog has already changed bookrackGroupBeanList; only the redraw and the
        // edit-button state are left to do here.
        groupAdapter.notifyDataSetChanged();
        changeGroupEditButtonStatus(getContext());
        ToastUtils.showToastShort(getContext(), message);
    }

    private void toInitBookrackData(long groupId) {
        // Example: beans in groups 0, 2 and 2 with groupId 2 leave two beans; groupId 0 copies all
        // three. The sort key uses the field bookrackCurrentGroup, so callers set it before
        // calling.
        childBookrackBeanList.clear();
        if (groupId == 0) {
            childBookrackBeanList.addAll(bookrackBeanList);
        } else {
            for (BookrackBean bean :
                    bookrackBeanList) {
                if (bean.group == groupId) {
                    childBookrackBeanList.add(bean);
                }
            }
        }

        OrderUtil.getBookrackByOrder(getContext(), childBookrackBeanList, OrderUtil.BOOK_NAME + bookrackCurrentGroup);
    }

    @Override
    public void onBookrackSelectAll() {
        sellectAllText.setText("取消全选");
        initDeleteView();
    }

    @Override
    public void onBookrackCancelAll() {
        sellectAllText.setText("全选");
        initDeleteView();
    }

    private void initDeleteView() {
        // Example: three selected books produce "删除（3）"; zero selected gives the plain label.
        int selectCount = adapter.getSelectCount();
        if (selectCount == 0) {
            deleteTextView.setText("删除");
        } else {
            deleteTextView.setText("删除（" + selectCount + "）");
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.ECLAIR)
    @Override
    public void onBookrackOnClickListener(int index) {
        // 阅读的当前书籍
        BookrackBean bookrackBean = childBookrackBeanList.get(index);

        String uuid = bookrackBean.uuid;

        // A uuid with no stored book makes the click do nothing.
        Book book = bookManager.getBookByUUid(uuid);

        if (book != null) {
            String fileType = FileUtils.getFileType(book.getBookPath());
            // A non-empty file type other than "txt" opens ReadOtherActivity with just the path;
            // an empty type or "txt" opens the built-in reader.
            if(!StringUtil.isNullOrEmpty(fileType) && !fileType.equals("txt")){
                // 开启其他文件阅读
                Intent intent = new Intent(getContext(),ReadOtherActivity.class);
                intent.putExtra("path",book.getBookPath());
                startActivity(intent);
            }else {
                // 开始阅读当前书籍之后，将当前的书籍设置为最前面
                bookPreferences.setReadingBook(uuid);
                // Example: A, B, C with index 2 become C, A, B; stored order is cleared and
                // rewritten as 1, 2, 3 under this group's key.
                if (index != 0) {
                    // 更改数据源位置
                    BookrackBean removeBean = childBookrackBeanList.remove(index);
                    childBookrackBeanList.add(0, removeBean);
                    OrderUtil.clear(getContext(), OrderUtil.BOOK_NAME + bookrackCurrentGroup);
                    for (int i = 0; i < childBookrackBeanList.size(); i++) {
                        BookrackBean orderedBean = childBookrackBeanList.get(i);
                        orderedBean.order = i + 1;
                        OrderUtil.setOrderLite(getContext(), orderedBean.uuid, i + 1, OrderUtil.BOOK_NAME + bookrackCurrentGroup);
                    }
                    adapter.notifyDataSetChanged();
                }

                // The voice-playing state stored in preferences is passed to the reader.
                openBook(getActivity(), book, bookPreferences.getVoicePlaying());

            }
        }
    }


    public void openBook(Activity mActivity ,Book book,boolean isPlaying){
        // CLEAR_TOP and startActivityForResult on the given activity send the result to that
        // activity under REQUEST_ENTER_READ_BOOK; with a null activity nothing starts.
        Intent intent = new Intent(getContext(), ReadActivity.class);
        intent.putExtra("bookList", book);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isPlaying", isPlaying);
        if (mActivity != null) {
            mActivity.startActivityForResult(intent, MainActivity.REQUEST_ENTER_READ_BOOK);
            mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    private void initTip() {
        // The tip image shows exactly when the displayed group has no books.
        if(childBookrackBeanList==null || childBookrackBeanList.size()==0){
            tipImg.setVisibility(View.VISIBLE);
        }else{
            tipImg.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads everything from BookManager, refilters the current group and redraws, unlike
     * updateThis, which merges saved entries instead.
     */
    public void updateData(){
        getData();
        toInitBookrackData(bookrackCurrentGroup);
        adapter.notifyDataSetChanged();
        initTip();
    }
}
