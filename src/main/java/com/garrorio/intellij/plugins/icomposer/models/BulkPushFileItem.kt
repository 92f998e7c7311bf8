package com.garrorio.intellij.plugins.icomposer.models

/**
 * All three statuses are mutable; diffStatus tracks the selected environment, beside separate dev
 * and portal statuses.
 */
data class BulkPushFileItem(
    val relativePath: String,
    val absolutePath: String,
    val type: String,
    val group: String,
    var diffStatus: BulkPushDiffStatus,         // 선택된(primary) environment 의 상태
    var devDiffStatus: BulkPushDiffStatus,      // dev 환경 상태
    var portalDiffStatus: BulkPushDiffStatus,   // portal 환경 상태
    /** UNSUPPORTED 일 때 사용자에게 보여줄 사유. */
    val unsupportedReason: String? = null,
)
