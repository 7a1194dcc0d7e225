/*
 * Stand-in for the Radaee PDF SDK's Document, a renderer that is not rebuilt here: Open only
 * checks that the file can be read.
 */
package com.radaee.pdf;

import java.io.File;

public class Document {
    private String path;

    /** Gives 0 when the file can be read, -1 when it cannot. */
    public int Open(String path, String password) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile() || !file.canRead())
            return -1;
        this.path = path;
        return 0;
    }

    public void Close() {
        path = null;
    }
}
