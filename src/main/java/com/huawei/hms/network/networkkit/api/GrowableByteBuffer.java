/*
 * Collects byte chunks into one array that grows on demand, and hands out a copy trimmed to the
 * bytes actually written.
 */
package com.huawei.hms.network.networkkit.api;

public class GrowableByteBuffer {
    private byte[] buffer = null;

    private int count = 0;

    public GrowableByteBuffer(int capacity) {
        this.buffer = new byte[capacity];
    }


    /**
     * 向字节数组尾部添加新字节流.
     *
     * @param newBytes 字节数组
     * @param newBytesLength 实际有效长度.
     */
    public void append(byte[] newBytes, int newBytesLength) {
        if (newBytesLength <= 0) {
            return;
        }
        // newBytesLength must not exceed newBytes.length, or System.arraycopy throws.
        if (this.buffer.length - this.count >= newBytesLength) {
            System.arraycopy(newBytes, 0, this.buffer, this.count, newBytesLength);
        } else {
            // Growth doubles the old length plus the chunk; capacity 4 with 3 bytes used and 5
            // appended gives a new array of (4 + 5) × 2 = 18.
            byte[] newBuffer = new byte[((this.buffer.length + newBytesLength) << 1)];
            System.arraycopy(this.buffer, 0, newBuffer, 0, this.count);
            System.arraycopy(newBytes, 0, newBuffer, this.count, newBytesLength);
            this.buffer = newBuffer;
        }
        this.count += newBytesLength;
    }

    public byte[] toByteArray() {
        if (this.count <= 0) {
            return new byte[0];
        }
        byte[] newArray = new byte[this.count];
        System.arraycopy(this.buffer, 0, newArray, 0, this.count);
        return newArray;
    }
}
