/*
 * Result value holding read and written byte figures as strings; the constructor replaces the null
 * initializers with its arguments, and setters allow later changes without checks.
 */
package com.syneren.tunneling.responsemodel;

public class TunnelSpeed {

    private String readBytes = null;
    private String writtenBytes = null;

    public TunnelSpeed(String readBytes, String writtenBytes) {
        this.readBytes = readBytes;
        this.writtenBytes = writtenBytes;
    }

    public String getReadBytes() {
        return readBytes;
    }

    public void setReadBytes(String readBytes) {
        this.readBytes = readBytes;
    }

    public String getWrittenBytes() {
        return writtenBytes;
    }

    public void setWrittenBytes(String writtenBytes) {
        this.writtenBytes = writtenBytes;
    }
}
