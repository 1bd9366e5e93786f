/*
 * Save states for a local save; while SAVING, TrackerSaveFeedback ignores new launches, rejects
 * and clears.
 */
package com.welrarix.axess.feature.track

enum class TrackerSaveResult {
    IDLE,
    SAVING,
    SAVED,
    FAILED,
}
