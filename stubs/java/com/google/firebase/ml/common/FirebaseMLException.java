// Stand-in for Firebase ML (firebase-ml-common, not served by any registry): ML failure with a status code.
package com.google.firebase.ml.common;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseException;

/** A failed ML request; {@link #getCode()} tells why. */
public class FirebaseMLException extends FirebaseException {
    /** The input cannot be processed (bad size or format). */
    public static final int INVALID_ARGUMENT = 3;
    /** The detector can no longer be used. */
    public static final int UNAVAILABLE = 14;

    private final int mCode;

    public FirebaseMLException(@NonNull String message, int code) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
