/*
 * Stand-in for the Radaee PDF SDK's Page; only its Annotation type is named by the app.
 */
package com.radaee.pdf;

public class Page {
    public class Annotation {
    }
}
