/*
 * Activity that opens the PDF whose path arrives in the "FILE" extra and shows it in a reader view
 * next to a thumbnail strip. It starts at the "PAGE" extra, or page 0 when that extra is missing
 * or 0. Page changes in either view update the other and currentPageNumber, which onDestroy writes
 * back into this activity's own intent as "PAGE" before closing the views, the document and the
 * shared temporary resources.
 */
package com.garmerio.ukipmedia.mag1;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFReader;
import com.radaee.util.PDFThumbView;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFViewThumb;

public class ShowPDF extends Activity {
    private int currentPageNumber;
    private int page;
    private Document document;
    private PDFReader pdfReader;
    private PDFThumbView thumbView;


    /**
     * The Document object exists before onCreate, so onCreate can open a file into it right away.
     */
    public ShowPDF(){
        document = new Document();
        pdfReader = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get page number from parent activity
        if (getIntent().getIntExtra("PAGE",0)!=0) {
            page = getIntent().getIntExtra("PAGE",0);
        }
        // no title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // init shared resources
        Global.Init(this);
        // get file name from parent activity
        String file = getIntent().getStringExtra("FILE");
        // open pdf document with user password = ""
        document.Open(file, "");
        // set main content from layout R.layout.pdf
        this.setContentView(R.layout.pdf);
        // create pdf reader
        pdfReader = (PDFReader)findViewById(R.id.PDFView);
        // create thumbnail view
        thumbView = (PDFThumbView)findViewById(R.id.PDFThumbView);
        // set view mode
        Global.def_view = 6;

        // Keeps the thumbnail strip on the reader's page and records that page so onDestroy can
        // save it.
        PDFReader.PDFReaderListener PDFListener = new PDFReader.PDFReaderListener() {
            @Override
            public void OnPageModified(int pageno) {
            }
            @Override
            public void OnPageChanged(int pageno) {
                thumbView.thumbGotoPage(pageno);
                currentPageNumber = pageno;
            }
            @Override
            public void OnOpenURI(String uri) {
                if( uri != null ) {
                    if( !uri.startsWith("http://") && !uri.startsWith("https://") )
                        uri = "http://" + uri;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(browserIntent);
                }
            }
            @Override
            public void OnOpenMovie(String path) {
            }
            @Override
            public void OnOpen3D(String path) {
            }
            @Override
            public void OnOpenAttachment(String path) {
            }
            @Override
            public void OnOpenSound(int[] paras, String path) {
            }
            @Override
            public void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot){
                pdfReader.PDFPerformAnnot();
            }
            @Override
            public void OnSelectEnd(String text) {
            }
        };

        // open pdf document and set listeners (one for pdf and one for thumb view)
        pdfReader.PDFOpen(document, false, PDFListener);
        // Jumps to the starting page only after PDFOpen has attached the document.
        pdfReader.PDFGotoPage(page);
        thumbView.thumbOpen(document, new PDFViewThumb.PDFThumbListener() {
            @Override
            public void OnPageClicked(int pageno) {
                pdfReader.PDFGotoPage(pageno);
                currentPageNumber = pageno;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stored on this activity's own intent, before the views are torn down.
        getIntent().putExtra("PAGE", currentPageNumber);
        // close thumbnails, pdf reader and pdf document
        if( thumbView != null ) {
            thumbView.thumbClose();
            thumbView = null;
        }
        if( pdfReader != null ) {
            pdfReader.PDFClose();
            pdfReader = null;
        }
        if( document != null ) {
            document.Close();
            document = null;
        }
        // remove shared resources
        Global.RemoveTmp();
        super.onDestroy();
    }
}
