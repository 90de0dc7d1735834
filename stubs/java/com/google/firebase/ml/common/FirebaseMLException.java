// Stand-in for Firebase ML (firebase-ml-common, not served by any registry): ML failure with a status code.
package com.google.firebase.ml.common;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseException;

/** A failed ML request. */
public class FirebaseMLException extends FirebaseException {
    public FirebaseMLException(@NonNull String message) {
        super(message);
    }
}
