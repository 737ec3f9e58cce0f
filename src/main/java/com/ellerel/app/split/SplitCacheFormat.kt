package com.ellerel.app.split

/** The current split cache format version. */
object SplitCacheFormat {
    const val CURRENT = 1
}
