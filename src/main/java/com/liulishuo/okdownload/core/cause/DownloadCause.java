/*
 * Notification display states with no behavior attached; each constant only names a state.
 */
package com.liulishuo.okdownload.core.cause;

/**
 * The state a download notification shows.
 */
public enum DownloadCause {
    PREPARE, CONNECTED, RUNNING, PAUSED, FAILED, COMPLETED, RETRY
}
