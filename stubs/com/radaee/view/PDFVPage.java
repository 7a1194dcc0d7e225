/*
 * Stand-in for the Radaee PDF SDK's PDFVPage, a rendered page; only its type is named by the app.
 */
package com.radaee.view;

/**
 * Empty in this stub, unlike the SDK's page class, which has members.
 */
public class PDFVPage {
}
