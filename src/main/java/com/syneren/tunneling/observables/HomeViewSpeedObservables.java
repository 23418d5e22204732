/*
 * Mutable holder for a pair of read and written byte figures kept as strings, set together by the
 * constructor and changed one at a time through setters, with no formatting or checks.
 */
package com.syneren.tunneling.observables;

public class HomeViewSpeedObservables {
    private String readBytes;
    private String writtenBytes;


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

    public HomeViewSpeedObservables(String readBytes, String writtenBytes) {
        this.readBytes = readBytes;
        this.writtenBytes = writtenBytes;
    }
}
