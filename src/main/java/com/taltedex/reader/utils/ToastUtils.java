/*
 * Shows messages in one shared, custom-styled Toast whose single text view is reused, so a new
 * message replaces the text of the shared Toast. getToastView builds the view and the Toast lazily
 * from the application context. Both show methods then only set the text and duration before
 * showing, and only when toastSwitch is true.
 */
package com.taltedex.reader.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.taltedex.reader.R;

/**
 * toast 的工具类，使用 {@link #getToastView(Context)} 创建的自定义样式显示 Toast。
 */
public class ToastUtils {

	private static Toast mToast;
	private static TextView toastTextView; // TextView 可以自定义样式
	private static boolean toastSwitch = true; // Toast 的开关

	/**
	 * 创建自定义的 toast 视图和{@link Toast}实例（仅首次调用时创建）
	 * @param context - {@link Context}
	 */
	private static void getToastView(Context context){
		if (null == mToast || null == toastTextView) {
			synchronized (ToastUtils.class) {
				// Checked again inside the lock, so two first callers build only one Toast and
				// view.
				if (null == mToast || null == toastTextView) {
					// Using the application context keeps the cached Toast from holding on to an
					// activity.
					View view = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.toast_view, null);
					toastTextView = view.findViewById(R.id.toast_text);
					mToast = new Toast(context.getApplicationContext());
					// Offset is 70 dp above the bottom: a density of 3.0 gives round(210.0) = 210
					// px.
					mToast.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM, 0, Math.round(70 * context.getResources().getDisplayMetrics().density));
					mToast.setView(view);
				}
			}

		}
	}

	/**
	 * 以短时间显示 Toast
	 */
	public static void showToastShort(Context context, String msg) {
		if (toastSwitch) {
			getToastView(context);
			toastTextView.setText(msg);
			mToast.setDuration(Toast.LENGTH_SHORT);
			mToast.show();
		}
	}

	/**
	 * 以长时间显示 Toast
	 */
	public static void showToastLong(Context context, String msg) {
		if (toastSwitch) {
			getToastView(context);
			toastTextView.setText(msg);
			mToast.setDuration(Toast.LENGTH_LONG);
			mToast.show();
		}
	}

}
