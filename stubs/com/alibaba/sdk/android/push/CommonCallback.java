/* Stand-in for the push SDK's CommonCallback (the SDK itself is not served). */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
