package com.alvolor.helpchatter;

/**
 * Follows one message that the socket sends.
 */
public interface SendCallback {
    /**
     * The media upload's state: imageUrl is the file's address (the local file until it is
     * uploaded), and isProgress is true while the upload is under way.
     */
    void onResult(String imageUrl, boolean isProgress);

    /**
     * Asked once the media is uploaded, before the message goes out. The chat screen answers with
     * its "sending media" flag, which a dismissed or paused upload clears: the message goes out only
     * while it is still true.
     */
    boolean isCancelled();
}
