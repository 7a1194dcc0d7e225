/*
 * Stand-in for the Radaee PDF SDK's thumbnail strip, a renderer that is not rebuilt here: it draws
 * nothing and keeps the listener and the current page.
 */
package com.radaee.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.PDFViewThumb;

public class PDFThumbView extends View {
    private PDFViewThumb.PDFThumbListener listener;
    private int page;

    public PDFThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The document argument is ignored here.
     */
    public void thumbOpen(Document doc, PDFViewThumb.PDFThumbListener listener) {
        this.listener = listener;
    }

    public void thumbGotoPage(int pageno) {
        page = pageno;
    }

    public void thumbClose() {
        listener = null;
    }
}
