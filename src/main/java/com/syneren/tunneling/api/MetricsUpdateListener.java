/*
 * Callback pair reporting that a metrics update succeeded, or failed with an integer error code.
 */
package com.syneren.tunneling.api;

public interface MetricsUpdateListener {
    void onMetricsUpdateSuccess();

    void onMetricsUpdateFailed(int errorCode);
}
