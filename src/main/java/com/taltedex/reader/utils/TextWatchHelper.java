/*
 * Truncates like TagNameTextWatch but without a counter. Text longer than maxLen characters is cut
 * back, the cursor is kept within the new end, and the message is shown through ToastUtils.
 */
package com.taltedex.reader.utils;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 *
 * 文本监听TextWatcher的帮助类
 */
public class TextWatchHelper implements TextWatcher {

    private Context context;
    private EditText editText;
    private int maxLen;

    public TextWatchHelper(Context context, EditText editText, int maxLen) {
        this.context = context;
        this.editText = editText;
        this.maxLen = maxLen;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        int length = s.length();
        if (length > maxLen) {
            // The cursor is read before setText replaces the content, so its old position can be
            // restored afterwards.
            int editStart = Selection.getSelectionEnd(s);
            String str = s.toString();
            // newStr就是截取之后的字符串
            final String newStr = str.substring(0, maxLen);
            // If this watcher is attached to editText, this re-enters afterTextChanged. The text
            // is then exactly maxLen long, so that pass does nothing.
            editText.setText(newStr);
            int newLen = newStr.length();
            // 光标位置不能超过截取后字符串的长度
            if (editStart > newLen) {
                editStart = newLen;
            }
            Editable newEditable = editText.getText();
            // 设置新的光标所在位置
            Selection.setSelection(newEditable, editStart);

            ToastUtils.showToastShort(context, "文字数不能超过  " + maxLen);
        }
    }
}
