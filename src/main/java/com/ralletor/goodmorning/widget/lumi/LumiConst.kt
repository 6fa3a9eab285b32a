package com.ralletor.goodmorning.widget.lumi

import java.util.concurrent.TimeUnit

object LumiConst {
    /** Each message of a batch stands for one quarter hour. */
    val ENTRY_INTERVAL_MS = TimeUnit.MINUTES.toMillis(15)

    /** A batch of 12 messages covers three hours; after that it is fetched again. */
    val CACHE_TTL_MS = TimeUnit.HOURS.toMillis(3)

    /** The least time between two fetch attempts. */
    val RETRY_INTERVAL_MS = TimeUnit.MINUTES.toMillis(15)
}
