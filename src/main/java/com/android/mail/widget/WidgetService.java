package com.android.mail.widget;

/** The conversation list widget's service. */
public class WidgetService {
}
