/*
 * A callback that receives one TrackTags result, or null when the file has no tag.
 */
package com.Talvotix.djtiktokterbaru2021;

/**
 * Receives the tags read from a track file, or null when it has none.
 */
public interface TrackTagsCallback {
    void onTags(TrackTags tags);
}
