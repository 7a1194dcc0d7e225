/*
 * Stand-in for the Radaee PDF SDK's PDFReader view, a renderer that is not rebuilt here: it draws
 * nothing, keeps the open document and the current page, and reports page changes to its listener.
 */
package com.radaee.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;

public class PDFReader extends View {
    private Document document;
    private PDFReaderListener listener;
    private int page;

    public interface PDFReaderListener {
        void OnPageModified(int pageno);

        void OnPageChanged(int pageno);

        void OnOpenURI(String uri);

        void OnOpenMovie(String path);

        void OnOpen3D(String path);

        void OnOpenAttachment(String path);

        void OnOpenSound(int[] paras, String path);

        void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot);

        void OnSelectEnd(String text);
    }

    public PDFReader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void PDFOpen(Document doc, boolean paging, PDFReaderListener listener) {
        this.document = doc;
        this.listener = listener;
    }

    public void PDFGotoPage(int pageno) {
        if (document == null)
            return;
        page = pageno;
        if (listener != null)
            listener.OnPageChanged(pageno);
    }

    /**
     * This body is empty, so no annotation action ever runs, whereas the SDK performs the selected
     * annotation.
     */
    public void PDFPerformAnnot() {
    }

    public void PDFClose() {
        document = null;
        listener = null;
    }
}
