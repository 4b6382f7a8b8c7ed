/*
 * Abstract activity base that sets the content view from getLayoutId and then calls the
 * no-argument onCreate hook, so subclasses can look up views there. It also offers string and list
 * emptiness checks.
 */
package com.taltedex.reader.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import java.util.List;

@SuppressLint("Registered")
public abstract class BaseActivity extends AppCompatActivity {

    protected abstract int getLayoutId();

    protected abstract void onCreate();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        onCreate();
    }

    protected boolean isNotEmptyString(String source) {
        // The literal text "null" counts as empty as well.
        return !TextUtils.isEmpty(source) && !source.equals("null");
    }

    protected boolean isEmptyList(List<?> list) {
        return list == null || list.size() <= 0;
    }
}
