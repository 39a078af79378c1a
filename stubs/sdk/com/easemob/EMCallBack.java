/*
 * Stand-in for the Easemob chat SDK 2.x (not served by any registry): the callback of its
 * asynchronous calls, written from this app's callers.
 */
package com.easemob;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
