/*
 * Caps an EditText at maxLen characters and keeps a counter TextView showing length/maxLen. After
 * each edit, afterTextChanged handles overlong text by cutting it back, keeping the cursor
 * position where possible, warning with a plain Toast and showing the full count. Otherwise it
 * only updates the counter.
 */
package com.taltedex.reader.utils;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class TagNameTextWatch implements TextWatcher {

    private Context context;
    private EditText editText;
    private int maxLen;
    private TextView recordText;

    public TagNameTextWatch(Context context, EditText editText, int maxLen, TextView recordText) {
        this.context = context;
        this.editText = editText;
        this.maxLen = maxLen;
        this.recordText = recordText;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // length counts UTF-16 chars, so a character outside the basic plane counts as two.
        int length = s.length();
        if (length > maxLen) {
            int editStart = Selection.getSelectionEnd(s);
            String str = s.toString();
            // newStr就是截取之后的字符串
            final String newStr = str.substring(0, maxLen);
            // If this watcher is attached to editText, setText runs afterTextChanged again. The
            // new text is exactly maxLen long, so that nested pass only sets the counter.
            editText.setText(newStr);
            int newLen = newStr.length();
            // 光标位置不能超过截取后字符串的长度
            if (editStart > newLen) {
                editStart = newLen;
            }
            Editable newEditable = editText.getText();
            // 设置新的光标所在位置
            Selection.setSelection(newEditable, editStart);

            Toast.makeText(context, "文字数不能超过  " + maxLen, Toast.LENGTH_SHORT).show();
            if (recordText != null)
                recordText.setText(maxLen + "/" + maxLen);
        }else{
            if (recordText != null)
                recordText.setText(length + "/" + maxLen);

        }
    }
}
