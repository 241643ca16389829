/*
 * An immutable record of one probe result, which StreamInfoTask fills in.
 */
package com.Talvotix.djtiktokterbaru2021;

/**
 * What a probe of a track's path found: the location to play (after redirects), the content
 * type and the length in bytes (-1 when unknown).
 */
public class StreamInfo {
    public final String location;
    public final String contentType;
    public final long length;

    public StreamInfo(String location, String contentType, long length) {
        this.location = location;
        this.contentType = contentType;
        this.length = length;
    }
}
