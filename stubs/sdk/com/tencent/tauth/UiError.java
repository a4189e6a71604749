// Stand-in for the QQ Open SDK's error type passed to IUiListener.onError.
package com.tencent.tauth;

/**
 * Empty here, unlike the QQ SDK's UiError, which carries an error code, message and detail.
 */
public class UiError {
}
