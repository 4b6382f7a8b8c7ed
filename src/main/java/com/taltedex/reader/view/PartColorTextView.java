/*
 * Sets one colour for the whole text, then wraps every non-overlapping occurrence of part in its
 * own foreground-colour span.
 */
package com.taltedex.reader.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

/**
 * 部分着色的文字：正文一种颜色，其中每处 part 另一种颜色（搜索结果高亮）。
 */
public class PartColorTextView extends AppCompatTextView {

    public PartColorTextView(Context context) {
        super(context);
    }

    public PartColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPartText(String text, String part, int color, int partColor) {
        setTextColor(color);
        SpannableString spannable = new SpannableString(text);
        // A null or empty part leaves plain text; an empty part would otherwise be found forever
        // at the same index.
        if (part != null && part.length() > 0) {
            int start = text.indexOf(part);
            while (start >= 0) {
                spannable.setSpan(new ForegroundColorSpan(partColor), start, start + part.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after each match, so matches do not overlap: part "aa" in
                // "aaa" colours only the first two characters.
                start = text.indexOf(part, start + part.length());
            }
        }
        setText(spannable);
    }
}
