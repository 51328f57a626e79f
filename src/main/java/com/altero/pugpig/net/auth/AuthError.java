/*
 * Value carried to login completions: the code says which path failed, and the cause and server
 * message may each be null.
 */
package com.altero.pugpig.net.auth;

/**
 * Why a login failed: -1 unknown, -2 network failure, -4 subscription expired, -7 sign-in
 * rejected, -9 no internet connection. The server's own message, when it sent one, is kept.
 */
public class AuthError {
    private final int code;
    private final Throwable originalError;
    private final String customMessage;

    public AuthError(int code) {
        this(code, null, null);
    }

    /**
     * The one-argument form leaves both the cause and the server message null, so readers must
     * expect either to be missing.
     */
    public AuthError(int code, Throwable originalError, String customMessage) {
        this.code = code;
        this.originalError = originalError;
        this.customMessage = customMessage;
    }

    public int code() {
        return code;
    }

    public Throwable originalError() {
        return originalError;
    }

    public String customMessage() {
        return customMessage;
    }
}
