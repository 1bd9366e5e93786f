package com.welrarix.axess.core.data

/** The keys used in tracking dates, built from a method's id (e.g. "copper-coil-fitted"). */
object AxessDates {
    const val RING = "ring"
    const val PATCH = "patch"
    const val INJECTION = "injection"

    /**
     * The key comes from the method id, e.g. COPPER_COIL gives "copper-coil-fitted", so renaming
     * an id changes every key.
     */
    fun fitted(method: AxessMethod) = "${method.id}-fitted"
    fun started(method: AxessMethod) = "${method.id}-started"
    fun changeBy(method: AxessMethod) = "${method.id}-change"
}
