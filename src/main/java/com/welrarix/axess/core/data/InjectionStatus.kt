/*
 * Stages of an injection schedule, held in InjectionState's status field.
 */
package com.welrarix.axess.core.data

enum class InjectionStatus { STARTED, FINE, SOON, DUE, LATE }
