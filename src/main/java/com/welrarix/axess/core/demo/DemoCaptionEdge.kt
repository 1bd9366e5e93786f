/*
 * Names the two edges, top and bottom, used for demo captions.
 */
package com.welrarix.axess.core.demo

enum class DemoCaptionEdge { TOP, BOTTOM }
