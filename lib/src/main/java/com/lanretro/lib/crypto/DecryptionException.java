package com.lanretro.lib.crypto;

/**
 * An environment file could not be decrypted. Kept apart from IOException so that a launch can
 * tell a file it cannot read from one it cannot decrypt.
 */
public class DecryptionException extends Exception {
    /**
     * There is no constructor without a cause.
     */
    public DecryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
