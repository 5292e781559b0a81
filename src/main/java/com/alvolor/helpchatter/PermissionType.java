package com.alvolor.helpchatter;

/**
 * The permissions that the chat explains before asking for them.
 */
public enum PermissionType {
    SAVE_PHOTO
}
