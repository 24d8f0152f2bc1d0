package com.huawei.mail.ui;

/**
 * Lets a list decide per row whether to draw a card background and whether a row exists at a given
 * top.
 */
public interface ListViewCardModeInterface {
    /**be used to judge a col should be draw as a card background in listView mode
     *
     * @param position position of the col
     * @return true if the col needs a card background
     */
    boolean isNeedSetCardBackground(int position);

    /** used to judge a col is exist
     *
     * @param colTop top of the col
     * @return true if the col exists
     */
    boolean isExist(int colTop);
}
