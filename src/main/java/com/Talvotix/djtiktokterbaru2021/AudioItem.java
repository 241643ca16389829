/*
 * Holds one playlist track as four final strings. The player shows its title and plays its path or
 * reads tags from it.
 */
package com.Talvotix.djtiktokterbaru2021;

/**
 * One track of a playlist. The path is a file path on the device or a URL.
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
