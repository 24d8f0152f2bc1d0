/*
 * Tag numbers shared by Serializer and the parsers, each being the code page times 64 plus the
 * token. Serializer recovers both halves with tag >> 6 and tag & 0x3F.
 */
package com.android.exchange.adapter;

/**
 * ActiveSync WBXML tags: the code page times 64 plus the token (page 0 AirSync, 17 AirSyncBase).
 */
public class Tags {
    /**
     * On page 0 the tag is just the token, so these plain values need no page switch.
     */
    public static final int SYNC_SYNC = 0x05;
    public static final int SYNC_ADD = 0x07;
    public static final int SYNC_DELETE = 0x09;
    public static final int SYNC_FETCH = 0x0A;
    public static final int SYNC_SYNC_KEY = 0x0B;
    public static final int SYNC_CLIENT_ID = 0x0C;
    public static final int SYNC_SERVER_ID = 0x0D;
    public static final int SYNC_COLLECTION = 0x0F;
    public static final int SYNC_COLLECTION_ID = 0x12;
    public static final int SYNC_GET_CHANGES = 0x13;
    public static final int SYNC_WINDOW_SIZE = 0x15;
    public static final int SYNC_COMMANDS = 0x16;
    public static final int SYNC_OPTIONS = 0x17;
    public static final int SYNC_FILTER_TYPE = 0x18;
    public static final int SYNC_TRUNCATION = 0x19;
    public static final int SYNC_COLLECTIONS = 0x1C;
    public static final int SYNC_APPLICATION_DATA = 0x1D;
    public static final int SYNC_DELETES_AS_MOVES = 0x1E;
    public static final int SYNC_MIME_SUPPORT = 0x22;
    public static final int SYNC_MIME_TRUNCATION = 0x23;

    /**
     * Page 17 starts at 17 << 6 = 1088, so BASE_BODY is 1088 + 10 = 1098, and writing it switches
     * to page 17.
     */
    public static final int BASE_BODY_PREFERENCE = (17 << 6) + 0x05;
    public static final int BASE_TYPE = (17 << 6) + 0x06;
    public static final int BASE_TRUNCATION_SIZE = (17 << 6) + 0x07;
    public static final int BASE_BODY = (17 << 6) + 0x0A;
    public static final int BASE_DATA = (17 << 6) + 0x0B;
}
