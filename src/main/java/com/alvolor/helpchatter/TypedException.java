/*
 * An exception that always carries one of three error codes; the message is optional, and the
 * code-only constructor calls the no-argument ErrorBase constructor.
 */
package com.alvolor.helpchatter;

import androidx.annotation.NonNull;

public class TypedException extends ErrorBase {

    public enum ErrorCode {
        BAD_CONFIG,
        UNAVAILABLE,
        TOO_MANY_REQUESTS
    }

    @NonNull
    public final ErrorCode errorCode;

    public TypedException(@NonNull String str, @NonNull ErrorCode errorCode) {
        super(str);
        this.errorCode = errorCode;
    }

    public TypedException(@NonNull ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
