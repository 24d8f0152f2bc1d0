package com.android.mail.ui;

/** Pads a panel so it keeps clear of the notch and the navigation bar. */
public class PanelPaddingController {
}
