package com.alvolor.helpchatter;

/**
 * Runs when a step of the chat is done.
 */
public interface DoneCallback {
    void run();
}
