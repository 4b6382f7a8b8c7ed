/*
 * Titled document entry with a logo code; getLogoId turns codes 1 to 4 into distinct drawable
 * resources and every other code into the generic one.
 */
package com.taltedex.reader.entities;

import com.taltedex.reader.R;

public class DocumentDownloadedBean {
    public static final int LOGO_1 = 1;
    public static final int LOGO_2 = 2;
    public static final int LOGO_3 = 3;
    public static final int LOGO_4 = 4;
    public static final int LOGO_5 = 5;
    public String title;
    public int logo;

    public static int getLogoId(int logo) {
        int logoId = 0;
        switch (logo) {
            case LOGO_1:
                logoId = R.drawable.doc_all;
                break;
            case LOGO_2:
                logoId = R.drawable.doc_doc;
                break;
            case LOGO_3:
                logoId = R.drawable.doc_compress;
                break;
            case LOGO_4:
                logoId = R.drawable.doc_voice;
                break;
            case LOGO_5:
            // LOGO_5 shares the default branch, so 0, negative and unknown codes all get
            // doc_other; the initial 0 is never returned.
            default:
                logoId = R.drawable.doc_other;
                break;
        }
        return logoId;
    }
}
