package com.ralletor.goodmorning.widget.lumi

import kotlinx.serialization.Serializable

/**
 * A batch of Lumi messages together with the language they were produced in and bookkeeping about
 * when they were fetched and attempted.
 */
@Serializable
data class LumiBatch(
    val messages: List<String>,
    val fetchedAt: Long,
    val lang: String,
    val failCount: Int,
    val anchorMs: Long,
    val lastAttemptAt: Long = 0L,
)
