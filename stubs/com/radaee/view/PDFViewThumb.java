/*
 * Stand-in for the Radaee PDF SDK's PDFViewThumb; only its listener type is named by the app.
 */
package com.radaee.view;

/**
 * Holds only the listener in this stub, none of the SDK thumbnail view's members.
 */
public class PDFViewThumb {
    public interface PDFThumbListener {
        void OnPageClicked(int pageno);
    }
}
