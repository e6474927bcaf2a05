/*
 * Receives the result of an avatar download, either the decoded bitmap or an error.
 */
package ru.pelraro.mrgservice.authentication;

import android.graphics.Bitmap;

import ru.pelraro.mrgservice.MRGSError;

public interface MRGSAvatarCallback {

    void onSuccess(Bitmap avatar);

    void onError(MRGSError error);
}
