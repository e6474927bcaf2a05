/*
 * Starts each runnable on a new thread of its own, with no pooling or waiting.
 */
package ru.pelraro.mrgservice;

public class MRGSThreadUtil {

    public static void invokeInBackground(Runnable runnable) {
        new Thread(runnable).start();
    }
}
