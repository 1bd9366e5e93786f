/*
 * Lists the four protection states that a Protection record's status can hold.
 */
package com.welrarix.axess.core.data

enum class ProtectionStatus { PROTECTED, BUILDING, UNPROTECTED, UNKNOWN }
