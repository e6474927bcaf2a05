/*
 * Immutable pair of a numeric error code and its text, handed to callbacks such as
 * MRGSAvatarCallback.onError.
 */
package ru.pelraro.mrgservice;

public class MRGSError {

    private final int errorCode;
    private final String errorText;

    public MRGSError(int errorCode, String errorText) {
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }
}
