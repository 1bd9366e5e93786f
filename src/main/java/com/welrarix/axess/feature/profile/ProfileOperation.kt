/*
 * Names the four states a profile operation can be in.
 */
package com.welrarix.axess.feature.profile

enum class ProfileOperation { IDLE, SAVING, SAVED, FAILED }
