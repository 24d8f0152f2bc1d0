package com.android.mail.ui;

/** Draws up to four images in one square, divided. */
public class DividedImageCanvas implements ImageCanvas {
}
