package de.lanvizo.teamchat;

import android.net.Uri;

import java.util.List;

/**
 * What another app shared: the title, text, first link and files that MultipartUploader sends.
 */
public final class SharedPayload {
    public final String title;
    public final String text;
    public final String url;
    public final List<Uri> fileUris;

    public SharedPayload(String title, String text, String url, List<Uri> fileUris) {
        this.title = title;
        this.text = text;
        this.url = url;
        this.fileUris = fileUris;
    }
}
