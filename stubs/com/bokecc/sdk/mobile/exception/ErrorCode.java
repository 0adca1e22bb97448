package com.bokecc.sdk.mobile.exception;

/**
 * Stand-in for the video SDK's download error codes (the SDK is not served): the three failures
 * that DownloadService reports, each with its int value.
 */
public enum ErrorCode {
    NETWORK_ERROR(1), PROCESS_FAIL(2), INVALID_REQUEST(3);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int Value() {
        return value;
    }
}
