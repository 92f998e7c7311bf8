package com.garrorio.intellij.plugins.icomposer.models

/**
 * 단일 environment 의 버전 비교 결과.
 */
enum class BulkPushDiffStatus { CHANGED, UNCHANGED, UNSUPPORTED }
