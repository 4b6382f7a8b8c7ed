/*
 * Shows the audio books of one shelf group as a three-column grid, and lets the user select,
 * delete or move them, open a group's child list in a lazily inflated stub, and play them through
 * a bound MediaService. getData loads every voiced book from BookManager into allBooks and
 * parentBookrackBeanList. toInitBookrackData then filters those by group into bookrackBeanList,
 * which the grid adapter shows, and into groupBooks, the play list, and finds the playing book
 * again. Deletions run in BookrackFragmentHelper, which reports back through mHandler. Moves and
 * group changes go to VoiceGroupActivity, and the public voice* and delete* methods rebuild the
 * lists afterwards.
 */
package com.taltedex.reader.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltedex.reader.MusicPlayActivity;
import com.taltedex.reader.R;
import com.taltedex.reader.activity.VoiceGroupActivity;
import com.taltedex.reader.adapter.BookrackAdapter;
import com.taltedex.reader.adapter.BookrackVoiceAdatper;
import com.taltedex.reader.adapter.BookrackVoiceChildAdapter;
import com.taltedex.reader.callback.BookrackCallback;
import com.taltedex.reader.callback.DeleteCallback;
import com.taltedex.reader.databases.BookManager;
import com.taltedex.reader.entities.Book;
import com.taltedex.reader.entities.BookrackBean;
import com.taltedex.reader.entities.BookrackCursorData;
import com.taltedex.reader.entities.BookrackVoiceChildBean;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.TouchHelperCallback;
import com.taltedex.reader.preferences.BookPreferences;
import com.taltedex.reader.preferences.SharePreferenceHelper;
import com.taltedex.reader.service.MediaService;
import com.taltedex.reader.utils.BookPreferenceHelper;
import com.taltedex.reader.utils.BookrackDialogHelper;
import com.taltedex.reader.utils.BookrackFragmentHelper;
import com.taltedex.reader.utils.BookrackUtils;
import com.taltedex.reader.utils.OrderUtil;
import com.taltedex.reader.utils.StringUtil;
import com.taltedex.reader.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BookrackVoiceFragment extends BaseFragment implements View.OnClickListener
        , BookrackAdapter.OnBookrackCallback, DeleteCallback, BookrackVoiceAdatper.OnVoiceItemClickListener
        , ViewStub.OnInflateListener {

	/**
	 * Request code for MusicPlayActivity. It is started through the host activity, so the
	 * activity's onActivityResult receives the result, not this fragment.
	 */
	public static final int REQUEST_MUSIC_PLAY = 14;
	protected View view;
	protected ImageView tipImg;
	protected RecyclerView recyclerView;
	protected View voiceBottom;
	protected TextView deleteTextView;
	// 数据更新
	protected BookrackVoiceAdatper adapter;
	/**
	 * The grid rows for the current group. The adapter holds this same instance, so it is only
	 * cleared and refilled in place, never reassigned.
	 */
	protected List<BookrackBean> bookrackBeanList;
	protected View voiceTitle;
	protected TextView voiceSelect;
	// 子界面
	protected ViewStub childVoiceViewStub;
	protected View childVoiceMainViw;
	protected TextView childVoiceTitle;
	protected SwipeMenuRecyclerView childRecyclerView;
	protected BookrackVoiceChildAdapter voiceChildAdapter;
	// 数据更新
	private List<BookrackCursorData> voiceCursorData;
	/**
	 * Every voiced book as a row, across all groups. getData replaces this with a new list, so
	 * nothing else should keep a reference to it.
	 */
	private List<BookrackBean> parentBookrackBeanList;
	private List<BookrackVoiceChildBean> childVoiceBeanList;
	// 接口更新BookRackFragment状态
	private BookrackCallback bookrackCallback;
	BookPreferences bookPreferences;
	// 通过BookManager 查询子文件夹的数据
	List<Book> allBooks;
	/**
	 * The play list for the current group, built in parallel with bookrackBeanList so that a grid
	 * position also indexes the book to play.
	 */
	List<Book> groupBooks;
	/**
	 * Group id used for filtering; 0 means all groups.
	 */
	private int bookrackCurrentGroup;

	BookManager bookManager;

	// 是否已经初始化Stub
	private boolean isInflateViewStub;
	// 更新Tip
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// What 3 follows a whole-row delete: it reloads from the database, rebuilds the grid
			// and resets the select-all label. What 2 follows a child-item delete and only
			// refreshes the views, so it needs voiceChildAdapter to have been created by
			// initStubData.
			switch (msg.what) {
				case 3:
					// 1.需要更新数据 重新获取allBooks 重新添加到parentBookrackBeanList
					BookrackDialogHelper.dismissProgressDialog();
					getData();
					toInitBookrackData(currentGroup);
					adapter.notifyDataSetChanged();
					voiceSelect.setText("全选");
					initTip();
					initDeleteView();
					break;
				case 2:
					BookrackDialogHelper.dismissProgressDialog();
					adapter.notifyDataSetChanged();
					voiceChildAdapter.notifyDataSetChanged();
					initTip();
					break;
			}
			return true;
		}
	});
	// 当前界面所属组数
	private int currentGroup;
	/**
	 * Each child row gets one right-side delete button. Its 100 dp by 50 dp size is turned into
	 * pixels for the screen, for example 200 by 100 px at density 2.0.
	 */
	SwipeMenuCreator mSwipeMenuCreator = new SwipeMenuCreator() {
		@Override
		public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
			SwipeMenuItem deleteItem = new SwipeMenuItem(getContext())
					.setBackgroundColor(0xffffe357).setText("删除").setTextColor(Color.BLACK)
					.setWidth(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							100, getResources().getDisplayMetrics())))
					.setHeight(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							50, getResources().getDisplayMetrics())));
			rightMenu.addMenuItem(deleteItem);
		}
	};
	SwipeMenuItemClickListener mMenuItemClickListener = new SwipeMenuItemClickListener() {
		@Override
		public void onItemClick(SwipeMenuBridge menuBridge) {
			menuBridge.closeMenu();
			// Only the right-hand menu carries the delete item. The helper receives currentPlayPos
			// so it can deal with the row that is playing, and it reports through mHandler with
			// what 2.
			if (menuBridge.getDirection() == SwipeMenuRecyclerView.RIGHT_DIRECTION) {
				BookrackDialogHelper.showProgressDialog(getContext(), "删除");
				BookrackFragmentHelper.toDeleteChildVoice(mHandler, childVoiceBeanList
						, voiceCursorData, currentPlayPos,menuBridge.getAdapterPosition());
			}
		}
	};
	/**
	 * Index into groupBooks of the book being played, or -1 when none is known.
	 */
	private int currentPlayPos = -1;

	Intent mediaServiceIntent;

	/**
	 * Stays null until the service connects. Code that uses it without a check depends on the bind
	 * having completed.
	 */
	private MediaService.MyBinder mMyBinder;
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mMyBinder = (MediaService.MyBinder) service;
			// Stores whether the service is already playing, so the playing state survives into
			// preferences.
			bookPreferences.setVoicePlaying(mMyBinder.isPlaying());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};


	public void setBookrackBookFragmentCallback(BookrackCallback bookrackCallback) {
		this.bookrackCallback = bookrackCallback;
	}

	/**
	 * Merges the added bookshelf folders, stored as a JSON string list, into the rows, then
	 * reloads and regroups. It does not notify the adapter, so updateOk is what refreshes the
	 * screen. Nothing happens when no bookshelf is stored.
	 */
	public void updateThis(boolean flag) {
		// 判断书柜书架中是否有添加的文件夹，若有，进行相关操作
		String bookshelf = BookPreferenceHelper.getAddedBookshelf(getContext());
		if (!TextUtils.isEmpty(bookshelf)) {
			Type type = new TypeToken<List<String>>() {
			}.getType();
			List<String> bookshelfList = new Gson().fromJson(bookshelf, type);
			BookrackUtils.adapterVoiceshelfData(getContext(), bookshelfList
					, parentBookrackBeanList, flag);
			getData();
			toInitBookrackData(this.currentGroup);
			getGroupBooks();
		}
	}

	public void updateOk(){
		initTip();
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Preferences must exist before initData, because toInitBookrackData reads the reading
		// uuid from them.
		view = inflater.inflate(R.layout.fragment_bookrack_voice, container, false);
		bookPreferences = new BookPreferences(getContext());
		initId();
		initData();
		mediaServiceIntent = new Intent(getContext(), MediaService.class);
		getActivity().bindService(mediaServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Playback is closed before unbinding, because the service has no binder to reach after
		// the unbind.
		if (mMyBinder != null) {
			mMyBinder.closeMedia();
		}
		if(mServiceConnection!=null) {
			getActivity().unbindService(mServiceConnection);
		}
	}

	private void initId() {
		tipImg =  view.findViewById(R.id.tip_img);
		tipImg.setOnClickListener(this);
		recyclerView =  view.findViewById(R.id.recycler_view);
		// bottom buttom
		voiceBottom = view.findViewById(R.id.voice_bottom);
		deleteTextView =  view.findViewById(R.id.voice_delete);
		deleteTextView.setOnClickListener(this);
		view.findViewById(R.id.voice_move).setOnClickListener(this);
		voiceTitle = view.findViewById(R.id.voice_title);
		voiceSelect =  view.findViewById(R.id.voice_select);
		childVoiceViewStub =  view.findViewById(R.id.bookrack_child_voice_viewstub);
		voiceSelect.setOnClickListener(this);
		view.findViewById(R.id.voice_complete).setOnClickListener(this);
		childVoiceViewStub.setOnInflateListener(this);
	}

	/**
	 * Order matters here: the lists must exist before getData and toInitBookrackData fill them,
	 * and the adapter is built around the already-filled bookrackBeanList.
	 */
	private void initData() {
		currentGroup = SharePreferenceHelper.getVoiceCurrentGroup(getContext());
		voiceCursorData = new ArrayList<>();
		bookrackBeanList = new ArrayList<>();
		parentBookrackBeanList = new ArrayList<>();
		childVoiceBeanList = new ArrayList<>();
		getData();
		toInitBookrackData(currentGroup);
		getGroupBooks();
		adapter = new BookrackVoiceAdatper(getContext(), bookrackBeanList, this,this);
		recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
		recyclerView.setAdapter(adapter);
		// Drag-to-reorder on the grid; the adapter reports moves back through onMoveItemListener,
		// which rebuilds the play list.
		ItemTouchHelper.Callback callback = new TouchHelperCallback(adapter);
		ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
		mItemTouchHelper.attachToRecyclerView(recyclerView);
		initTip();
	}

	/**
	 * The stub can be inflated only once. onInflate sets isInflateViewStub, so later calls only
	 * show the existing view again. This must run before initStubData, which uses
	 * childRecyclerView.
	 */
	private void initStubId(Context context) {
		if (!isInflateViewStub) {
			View view = childVoiceViewStub.inflate();
			childVoiceMainViw = view.findViewById(R.id.child_voice_main);
			childVoiceTitle = view.findViewById(R.id.child_voice_title);
			childRecyclerView = view.findViewById(R.id.child_voice_recycler_view);
			view.findViewById(R.id.child_voice_return).setOnClickListener(this);
			childRecyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
			childRecyclerView.setLayoutManager(new LinearLayoutManager(context));
			childRecyclerView.setSwipeMenuCreator(mSwipeMenuCreator);
			childRecyclerView.setSwipeMenuItemClickListener(mMenuItemClickListener);
			childRecyclerView.setSwipeItemClickListener(new SwipeItemClickListener() {
				@Override
				public void onItemClick(View itemView, int position) {
					Intent intent = new Intent(getContext(),MusicPlayActivity.class);
					startActivity(intent);
				}
			});
		} else {
			childVoiceMainViw.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces the child list with the children of the clicked group's cursor entry. It builds a
	 * new adapter each time, so voiceChildAdapter always matches the group now shown.
	 */
	private void initStubData(int position) {
		childVoiceBeanList.clear();
		// 根据点击的位置进行获取数据的位置
		BookrackCursorData cursorData = voiceCursorData.get(position);
		childVoiceBeanList.addAll(cursorData.voiceChildBeans);
		voiceChildAdapter = new BookrackVoiceChildAdapter(getContext(), this.childVoiceBeanList);
		childRecyclerView.setAdapter(voiceChildAdapter);
		childVoiceTitle.setText(cursorData.voiceParentBean.name);
	}

	/**
	 * 进入有声文件夹编辑模式
	 */
	public void changeBookrackVoiceEdit() {
		// Edit mode is refused on an empty grid, so the bottom bar never appears with nothing to
		// select.
		if (adapter.getItemCount() <= 0) {
			ToastUtils.showToastShort(getContext(), "请先添加有声文件");
		} else {
			adapter.setEditFlag(true);
			changeStatus(true);
			adapter.notifyDataSetChanged();
			deleteTextView.setText("删除");
		}
	}

	@Override
	public String getTitle() {
		return "有声";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.child_voice_return:
				changeStatus( false);
				childVoiceMainViw.setVisibility(View.GONE);
				break;
			case R.id.tip_img:

				// When no book exists, the parent is switched to position 2 instead of 1, and a
				// hint is shown.
				if (BookrackUtils.hasBook(getContext())) {
					bookrackCallback.changePosition(1);
				} else {
					bookrackCallback.changePosition(2);
					ToastUtils.showToastShort(getContext(), "可以从电脑传输有声文件");
				}

				break;
			case R.id.voice_delete:
				toDisposeMoveDelete(4);
				break;
			case R.id.voice_move:
				toDisposeMoveDelete(5);
				break;
			case R.id.voice_complete:
				changeStatus( false);
				adapter.setEditFlag(false);
				adapter.cancelAllData();
				voiceSelect.setText("全选");
				break;
			case R.id.voice_select:
				// The label text doubles as the toggle state: "全选" means nothing is fully selected
				// yet.
				if (voiceSelect.getText().equals("全选")) {
					adapter.selectAllData();
					voiceSelect.setText("取消全选");
					// 点击时，在此判断删除界面内容
					initDeleteView();
				} else {
					adapter.cancelAllData();
					voiceSelect.setText("全选");
					deleteTextView.setText("删除");
				}
				break;
		}
	}

	/**
	 * The labeled block stops at the first selected row, because one selection is enough to
	 * continue. Mode 4 asks for confirmation, which calls back into toDelete; mode 5 sends the
	 * current rows as JSON to VoiceGroupActivity in mode 8.
	 */
	private void toDisposeMoveDelete(int mode) {
		boolean flag = false;
		loop:
		{
			if (bookrackBeanList != null) {
				for (BookrackBean bookrackBean : bookrackBeanList) {
					if (bookrackBean.selectFlag) {
						flag = true;
						break loop;
					}
				}
			}
		}
		if (flag) {
			switch (mode) {
				case 4:
					BookrackDialogHelper.showDeleteInfoDialog(getContext(), this);
					break;
				case 5:
					FragmentActivity activity = getActivity();
					if (activity != null) {
						Intent intent = new Intent(getContext(), VoiceGroupActivity.class);
						intent.putExtra("groupCurrentMode", 8);
						intent.putExtra("bookrackCurrentGroup", currentGroup);
						intent.putExtra("BookrackBeanList", new Gson().toJson(bookrackBeanList));
						activity.startActivityForResult(intent, Constant.VOICE_REQUEST_MOVE_CODE);
					}
					break;
				default:
					ToastUtils.showToastShort(getContext(), "未处理的操作");
			}
		} else {
			ToastUtils.showToastShort(getContext(), "未选择任何数据");
		}
	}

	public void changeVoiceGroup() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			Intent intent = new Intent(getContext(), VoiceGroupActivity.class);
			// Mode 9 with request 58 is the change-group flow. It passes the whole audio shelf, so
			// deleting a group with its audio reaches the audio of any group.
			intent.putExtra("groupCurrentMode", 9);
			intent.putExtra("bookrackCurrentGroup", currentGroup);
			intent.putExtra("BookrackBeanList", new Gson().toJson(parentBookrackBeanList));
			activity.startActivityForResult(intent, Constant.VOICE_REQUEST_CODE);
		}
	}

	/**
	 * true enters edit mode: it shows the title and bottom bars, and the tip image is no longer
	 * clickable. false restores the guide image and the tip's click. The parent fragment is told
	 * first in both cases.
	 */
	private void changeStatus(boolean flag) {
		bookrackCallback.changeStatus(flag);
		if (flag) {
			tipImg.setClickable(false);
			voiceTitle.setVisibility(View.VISIBLE);
			voiceBottom.setVisibility(View.VISIBLE);
			tipImg.setImageResource(R.drawable.tip_img);
		} else {
			voiceTitle.setVisibility(View.GONE);
			voiceBottom.setVisibility(View.GONE);
			tipImg.setImageResource(R.drawable.book_guide_1);
			tipImg.setClickable(true);
		}
	}

	// 实现BookrackAdapter回调接口中的方法
	@Override
	public void onBookrackOnClickListener(int position) {
	}

	@Override
	public void onBookrackSelectAll() {
		voiceSelect.setText("取消全选");
		initDeleteView();
	}

	@Override
	public void onBookrackCancelAll() {
		voiceSelect.setText("全选");
		initDeleteView();
	}

	/**
	 * Shows the selected count, for example 3 gives "删除（3）", and the plain label for 0.
	 */
	private void initDeleteView() {
		int count = adapter.getSelectCount();
		if (count == 0) {
			deleteTextView.setText("删除");
		} else {
			deleteTextView.setText("删除" + "（" + count + "）");
		}
	}

	@Override
	public void onMoveItemListener() {
		getGroupBooks();
	}

	// 实现DeleteCallback回调接口中的方法
	@Override
	public void toDelete(boolean isCheck) {
		BookrackDialogHelper.showProgressDialog(getContext(), "删除");
		BookrackFragmentHelper.toDeleteVoice(getContext(), isCheck, mHandler
				, bookrackBeanList, voiceCursorData, parentBookrackBeanList);
	}

	@Override
	public void onVoiceItemClick(int position) {
		// A different row: if something is playing, its position is saved on the old book, found
		// by the bookrackBeanList uuid, and then the new book starts from its saved begin.
		// Example: currentPlayPos 1, click 3 saves row 1 and plays groupBooks[3]. With -1 the
		// clicked row counts as the old one. The same row while paused starts again from its saved
		// begin; the same row while playing only opens the player.
		if(currentPlayPos != position && groupBooks!=null){//切换播放音频

			if(currentPlayPos==-1) {
				currentPlayPos = position;
			}

			BookrackBean bookrackBean = bookrackBeanList.get(currentPlayPos);
			String uuid = bookrackBean.uuid;

			// Records the clicked book as the one being read, so openLastMusic and
			// toInitBookrackData can find it later.
			bookPreferences.setReadingVoiceBook(bookrackBeanList.get(position).uuid);

			if(mMyBinder.isPlaying()){
				Book book = bookManager.getBookByUUid(uuid);
				book.setBegin(mMyBinder.getPlayPosition());
				bookManager.updateBook(book);
			}
			currentPlayPos = position;

			adapter.notifyDataSetChanged();

			// groupBooks is indexed by the grid position, which depends on both lists having the
			// same order.
			Book book = groupBooks.get(currentPlayPos);

			if(book != null){
				mMyBinder.initMusic(getActivity(),book.getBookPath(),currentPlayPos,groupBooks);
				mMyBinder.seekToPositon((int)book.getBegin());
			}

		}else if(!mMyBinder.isPlaying() && groupBooks!=null){//重新开始播放音频
			Book book = groupBooks.get(currentPlayPos);
			if(book != null){
				mMyBinder.initMusic(getActivity(),book.getBookPath(),currentPlayPos,groupBooks);
				mMyBinder.seekToPositon((int)book.getBegin());
			}
		}

		openMusicPlayActivity(getActivity());

	}

	@Override
	public void onInflate(ViewStub stub, View inflated) {
		isInflateViewStub = true;
	}

	private void initTip() {
		if (bookrackBeanList == null || bookrackBeanList.size() == 0) {
			tipImg.setVisibility(View.VISIBLE);
		} else {
			tipImg.setVisibility(View.GONE);
		}
	}

	public void updateUI(int currentPlayPos){
			this.currentPlayPos = currentPlayPos;
			if(adapter!=null) {
				adapter.notifyDataSetChanged();
			}
	}

	public void openMusicPlayActivity(Context context){
		// The service may have advanced to another track, so its index takes precedence over the
		// fragment's copy before the player is opened.
		if(mMyBinder.getBooksPlayPosition() != currentPlayPos){
			currentPlayPos = mMyBinder.getBooksPlayPosition();
		}
		Intent intent = new Intent(context,MusicPlayActivity.class);
		intent.putExtra("position",currentPlayPos);
		intent.putExtra("books", (Serializable) groupBooks);
		intent.putExtra("beginPos",mMyBinder.getPlayPosition());
		intent.putExtra("progress",mMyBinder.getProgress());
		getActivity().startActivityForResult(intent,REQUEST_MUSIC_PLAY);
	}

	/**
	 * Looks up the saved uuid in groupBooks. It returns true only when the uuid is found there,
	 * but it still opens the player whenever a uuid is stored. If the service is idle, it loads
	 * that book from the database and seeks to its saved begin.
	 */
	public boolean openLastMusic(Context context){
		boolean isOpen = false;
		String uuid = bookPreferences.getReadingVoiceBook();
		if(!StringUtil.isNullOrEmpty(uuid)) {
			for (int i = 0; i < groupBooks.size(); i++) {
				Book book = groupBooks.get(i);
				if (book.getUuid().equals(uuid)) {
					isOpen = true;
					currentPlayPos = i;
					break;
				}
			}

			if(mMyBinder!=null && !mMyBinder.isPlaying()) {
				Book book = bookManager.getBookByUUid(uuid);
				if(book != null){
					mMyBinder.initMusic(getActivity(),book.getBookPath(),currentPlayPos,groupBooks);
					mMyBinder.seekToPositon((int)book.getBegin());
				}
			}

			openMusicPlayActivity(context);
		}
		return isOpen;
	}

	/**
	 * 获取当前分组的数据
	 */
	private void getGroupBooks(){
		// Filters by the field currentGroup, with 0 taking every book. Example: group 2 with book
		// groups [0,2,2,3] keeps two. The order saved under "book_voice_order" plus the group is
		// then applied.
		if(groupBooks == null){
			groupBooks = new ArrayList<>();
		}
		groupBooks.clear();
		if(currentGroup == 0){
			groupBooks.addAll(allBooks);
		}else{
			for(Book book:allBooks){
				if(book.getGroupId() == currentGroup){
					groupBooks.add(book);
				}
			}
		}
		OrderUtil.getBooksByOrder(getContext(),groupBooks,"book_voice_order"+currentGroup);
	}

	/**
	 * 重新获取数据
	 */
	private void getData(){
		// The manager is created once and reused. Each call replaces allBooks and
		// parentBookrackBeanList with fresh database results.
		if(bookManager==null) {
			bookManager = new BookManager(getContext());
		}
		allBooks = bookManager.getBookshelfBooksByType(Constant.VOICED_BOOK);
		parentBookrackBeanList = BookrackUtils.adapterBookrackBeanList(allBooks);
	}

	/**
	 * Fills the grid rows for the group, with 0 meaning all of them, applies the same saved order
	 * key that getGroupBooks uses, and then rebuilds the play list.
	 */
	private void toInitBookrackData(long group){
		bookrackBeanList.clear();
		if(group == 0){
			bookrackBeanList.addAll(parentBookrackBeanList);
		}else{
			for(BookrackBean book:parentBookrackBeanList){
				if(book.group == group){
					bookrackBeanList.add(book);
				}
			}
		}
		OrderUtil.getBookrackByOrder(getContext(),bookrackBeanList,"book_voice_order"+group);
		getGroupBooks(); // 播放列表随网格重建，点击位置才对得上
		// The rows may have moved, so the book being played is found again by its uuid (-1 when
		// it is not in the rebuilt list), and the service's index follows it.
		String readingUuid = bookPreferences.getReadingVoiceBook();
		currentPlayPos = -1;
		// There is no break, so the last matching index wins. A null or unknown uuid leaves -1,
		// and the service index is then left unchanged.
		for (int i = 0; i < groupBooks.size(); i++) {
			if (groupBooks.get(i).getUuid().equals(readingUuid)) {
				currentPlayPos = i;
			}
		}
		if (mMyBinder != null && currentPlayPos != -1) {
			mMyBinder.setBooksPlayPosition(currentPlayPos);
		}
	}

	/**
	 * Runs after a move: it leaves edit mode, reloads everything, and recoverAllData clears the
	 * selections on the rebuilt rows.
	 */
	public void voiceMoveGroup() {
		changeStatus(false);
		// 重新获取数据
		getData();
		adapter.setEditFlag(false);
		toInitBookrackData(currentGroup);
		adapter.recoverAllData();
		initTip();
    }

	/**
	 * Rereads the group from preferences, since the group may have been changed elsewhere, then
	 * rebuilds and updates the parent title.
	 */
	public void voiceChangeGroup() {
		currentGroup = SharePreferenceHelper.getVoiceCurrentGroup(getContext());
		toInitBookrackData(currentGroup);
		adapter.notifyDataSetChanged();
		initTip();
		bookrackCallback.changeTitle();
	}

	/**
	 * Rereads the group first, because the group may have been removed together with its audio,
	 * and then does a full reload.
	 */
	public void deleteAll() {
		currentGroup = SharePreferenceHelper.getVoiceCurrentGroup(getContext());
		voiceMoveGroup();
		bookrackCallback.changeTitle();
	}

	/**
	 * Unlike deleteAll, this does not reload from the database; it only regroups the rows already
	 * loaded.
	 */
	public void deleteOnly() {
		currentGroup = SharePreferenceHelper.getVoiceCurrentGroup(getContext());
		toInitBookrackData(currentGroup);
		adapter.setEditFlag(false);
		adapter.notifyDataSetChanged();
		initTip();
		bookrackCallback.changeTitle();
	}

	public void updateData() {
		getData();
		toInitBookrackData(currentGroup);
		adapter.notifyDataSetChanged();
		initTip();
	}

	public boolean hasVoiceDoc() {
		// Counts only the rows of the current group, not the whole shelf.
		return adapter.getItemCount() > 0 ;
	}
}
