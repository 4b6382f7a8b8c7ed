/*
 * Shows the bookshelf's popup menus and a full-screen group-delete dialog, placing the small menus
 * next to an anchor view with calculatePopWindowPos. Caller listeners are attached to the inflated
 * views, so taps go straight back to the fragment or activity, not through this class. The
 * isShowing and dismiss methods act on the windows opened earlier, because each window lives in a
 * static field between calls. popupBookWindow also reads the saved bookrack mode on every show, so
 * its label and icon match the current setting.
 */
package com.taltedex.reader.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.fragments.BookrackFragment;
import com.taltedex.reader.preferences.SharePreferenceHelper;

/**
 * Holds each popup in a static field, so one instance of each window is shared across all callers.
 * The book and voice windows are built once per screen and reused; the group-delete window is
 * rebuilt unless it is showing, and the item window on every call.
 */
public class PopupWindowHelper {
	/**
	 * Book-mode menu, also read by isBookWindowShowing and dismissBookWindow.
	 */
	public static PopupWindow popupWindow;
	public static PopupWindow voicePopupWindow;
	/**
	 * modeIcon and bookshelfModelText are taken from the book menu's views when it is built and
	 * refreshed before each show. They stay null until popupBookWindow first runs.
	 */
	public static ImageView modeIcon ;
	public static TextView bookshelfModelText; 	// 书架模式
	/**
	 * Last mode read from preferences by popupBookWindow. It is compared with
	 * Constant.BOOKRACK_VIEW_ITEM_GRID to pick the label.
	 */
	public static int bookrackMode;

	/**
	 * Screen x/y is computed only when the book window is built. Later shows on the same screen
	 * reuse it, even if the anchor has moved since.
	 */
	public static int[] windowPos;
	/**
	 * Same as windowPos, for the voice window.
	 */
	public static int[] voicePos;


	/**
	 * 弹出书架模式切换的Popwindow
	 */
	public static void popupBookWindow(BookrackFragment mListener, Context context, View view) {
		// Views, listeners and position are set up on the first call and again for a new screen
		// (context), such as after a rotation. Later calls on the same screen keep them.
		if (popupWindow == null || popupWindow.getContentView().getContext() != context) {
			View popView = LayoutInflater.from(context).inflate(R.layout.mode_popup_window, null);
			popupWindow = new PopupWindow(popView,
					ActionBar.LayoutParams.WRAP_CONTENT,
					ActionBar.LayoutParams.WRAP_CONTENT);

			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			popupWindow.setFocusable(true);
			popupWindow.setTouchable(true);
			popupWindow.setOutsideTouchable(true);
			windowPos = calculatePopWindowPos(view, popView);

			// The fragment is the listener for all three entries, so one click handler receives
			// taps on each.
			popView.findViewById(R.id.bookrack_mode)
					.setOnClickListener(mListener);

			popView.findViewById(R.id.bookrack_edit)
					.setOnClickListener(mListener);

			popView.findViewById(R.id.bookrack_group).setOnClickListener(
					mListener);

			bookshelfModelText = popView.findViewById(R.id.bookshelf_model);
			modeIcon = popView.findViewById(R.id.mode_one);

		}
		// Read on every call, not only on rebuild, so a mode changed since the last show is
		// reflected.
		bookrackMode = SharePreferenceHelper.getBookrackMode(context);
		if (bookshelfModelText != null) {
			// In grid mode the label and icon show the list mode. Any other stored value shows the
			// cover mode.
			if (bookrackMode == Constant.BOOKRACK_VIEW_ITEM_GRID) {
				bookshelfModelText.setText("列表模式");
				modeIcon.setImageResource(R.drawable.mode_list);
			} else {
				bookshelfModelText.setText("书封模式");
				modeIcon.setImageResource(R.drawable.mode_one);
			}
		}
		// TOP|LEFT gravity makes windowPos an absolute offset from the screen's top-left corner.
		popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT,
				windowPos[0], windowPos[1]);
	}

	public static boolean isBookWindowShowing() {
		return popupWindow != null && popupWindow.isShowing();
	}

	public static void dismissBookWindow() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	/**
	 * 弹出语音弹窗
	 */
	public static void popupVoiceWindow(BookrackFragment mListener, Context context, View view) {
		// Same rebuild rule as popupBookWindow: the first call, or a context from a different
		// screen.
		if (voicePopupWindow == null || voicePopupWindow.getContentView().getContext() != context) {
			View popView = LayoutInflater.from(context).inflate(R.layout.voice_popup_window, null);
			voicePopupWindow = new PopupWindow(popView,
					ActionBar.LayoutParams.WRAP_CONTENT,
					ActionBar.LayoutParams.WRAP_CONTENT);

			voicePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			voicePopupWindow.setFocusable(true);
			voicePopupWindow.setTouchable(true);
			voicePopupWindow.setOutsideTouchable(true);
			voicePos = calculatePopWindowPos(view, popView);

			popView.findViewById(R.id.voice_edit).setOnClickListener(
					mListener);

			popView.findViewById(R.id.voice_group).setOnClickListener(
					mListener);
		}
		voicePopupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT,
				voicePos[0], voicePos[1]);
	}

	public static boolean isVoiceWindowShowing() {
		return voicePopupWindow != null && voicePopupWindow.isShowing();
	}

	public static void dismissVoiceWindow() {
		if (voicePopupWindow != null) {
			voicePopupWindow.dismiss();
		}
	}

	/********
	 * 计算popwindow的位置
	 *************************/
	public static int[] calculatePopWindowPos(final View anchorView, final View contentView) {
		final int windowPos[] = new int[2];
		final int anchorLoc[] = new int[2];
		// 获取锚点View在屏幕上的左上角坐标位置
		anchorView.getLocationOnScreen(anchorLoc);
		final int anchorHeight = anchorView.getHeight();
		// 获取屏幕的高宽
		final int screenHeight = PopupWindowHelper.getScreenHeight(anchorView.getContext());
		final int screenWidth = PopupWindowHelper.getScreenWidth(anchorView.getContext());
		// A measure spec of 0 means UNSPECIFIED, so the content reports its natural wrap-content
		// size. Without this call the measured sizes read below would still be 0 for a view never
		// laid out.
		contentView.measure(0, 0);
		// 计算contentView的高宽
		final int windowHeight = contentView.getMeasuredHeight();
		final int windowWidth = contentView.getMeasuredWidth();
		// 判断需要向上弹出还是向下
		final boolean isNeedShowUp = (screenHeight - anchorLoc[1] - anchorHeight < windowHeight);

		// Both branches right-align the window: a screen 1080 wide and a window 400 wide give x =
		// 680.
		if (isNeedShowUp) {
			windowPos[0] = screenWidth - windowWidth;

			windowPos[1] = anchorLoc[1] - windowHeight;
		} else {
			windowPos[0] = screenWidth - windowWidth;

			windowPos[1] = anchorLoc[1] + anchorHeight;
		}
		return windowPos;
	}

	/**
	 * 获得屏幕高度
	 */
	public static int getScreenHeight(Context context) {
		// The metrics follow the current configuration, so height and width swap when the device
		// rotates.
		DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
		return outMetrics.heightPixels;
	}

	/**
	 * 获得屏幕宽度
	 */
	public static int getScreenWidth(Context context) {
		DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
		return outMetrics.widthPixels;
	}


	/**
	 * Group-delete dialog and the per-item menu. The item menu is set back to null when dismissed.
	 */
	private static PopupWindow popupBookrackGroupDeleteWindow;
	private static PopupWindow itemPopupWindow;

	/*
	 * 点击分组删除 弹出对话框
	 * R.id.group_delete_all - 删除全部； R.id.group_delete_only - 删除仅此书
	 */
	private static int position;

	/**
	 * position is stored by setPosition and read back by getPosition. No popup method in this
	 * class changes it.
	 */
	public static int getPosition() {
		return position;
	}

	public static void setPosition(int position) {
		PopupWindowHelper.position = position;
	}

	/**
	 * The window is built again from this layout and listener unless one is showing, so the book
	 * page and the voice group screen each get their own.
	 */
	public static void popupBookrackGroupDeleteWindow(View.OnClickListener onClickListener, Activity context, View view, int layout) {

		if (null == popupBookrackGroupDeleteWindow || !popupBookrackGroupDeleteWindow.isShowing()) {
			View popView = LayoutInflater.from(context).inflate(layout, null);
			// MATCH_PARENT on both sides plus the 0x44000000 background, a translucent black,
			// cover the whole screen behind the dialog's content.
			popupBookrackGroupDeleteWindow = new PopupWindow(popView, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
			popupBookrackGroupDeleteWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			popupBookrackGroupDeleteWindow.setBackgroundDrawable(new ColorDrawable(0x44000000));
			popupBookrackGroupDeleteWindow.setFocusable(true);
			popupBookrackGroupDeleteWindow.setTouchable(true);
			popupBookrackGroupDeleteWindow.setOutsideTouchable(true);
			popView.findViewById(R.id.group_delete_all).setOnClickListener(onClickListener);
			popView.findViewById(R.id.group_delete_only).setOnClickListener(onClickListener);
			popView.findViewById(R.id.group_cancel).setOnClickListener(onClickListener);
			popView.findViewById(R.id.group_popup).setOnClickListener(onClickListener);
		}

		// Skips the show when the dialog is already open, so a repeated tap leaves that dialog in
		// place.
		if (!popupBookrackGroupDeleteWindow.isShowing()) {
			popupBookrackGroupDeleteWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		}

	}

	private static int getDaoHangHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
		if (resourceId != 0) {
			int resourceId2 = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
			result = context.getResources().getDimensionPixelSize(resourceId2);
		}
		return result;
	}

	public static void dismissGroupDeleteWindow() {
		if (null != popupBookrackGroupDeleteWindow && popupBookrackGroupDeleteWindow.isShowing()) {
			popupBookrackGroupDeleteWindow.dismiss();
		}
	}

	/*
	 * 在列表项上方弹出操作窗
	 */
	public static void showRecyclerViewItemPopupWindow(Context context, View anchorView, final View.OnClickListener deleteClickListener) {
		// Inflated and wrapped anew on every call, replacing the field's previous window.
		View popView = LayoutInflater.from(context).inflate(R.layout.item_popup_window, null);
		itemPopupWindow = new PopupWindow(popView,
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT);
		itemPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		itemPopupWindow.setFocusable(true);
		itemPopupWindow.setTouchable(true);
		itemPopupWindow.setOutsideTouchable(true);
		popView.findViewById(R.id.bookrack_mode)
				.setOnClickListener(deleteClickListener);
		// Used here for its measurement of popView and its right-aligned x. Its y is replaced
		// below.
		int[] windowPos = calculatePopWindowPos(anchorView, popView);
		int[] anchorLoc = new int[2];
		anchorView.getLocationOnScreen(anchorLoc);
		// The popup height used here was measured by calculatePopWindowPos. y is anchorTop -
		// popupHeight, right above the item, whichever way that method chose. x is half of the
		// right-aligned x.
		itemPopupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT, windowPos[0] / 2, anchorLoc[1] - popView.getMeasuredHeight());
	}

	public static boolean isItemWindowShowing() {
		return itemPopupWindow != null && itemPopupWindow.isShowing();
	}

	public static void dismissItemWindow() {
		if (itemPopupWindow != null) {
			itemPopupWindow.dismiss();
			// Clearing the field makes isItemWindowShowing return false until the next show.
			itemPopupWindow = null;
		}
	}
}
