/*
 * Checked exception that the hash-file interface declares for its file operations.
 */
package com.evvitro.advertising.hashfile;

public class HashFileException extends Exception {
    private static final long serialVersionUID = 1L;

    public HashFileException() {
        super();
    }

    public HashFileException(String message) {
        super(message);
    }
}
