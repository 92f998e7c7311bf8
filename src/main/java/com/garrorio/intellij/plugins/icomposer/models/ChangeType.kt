package com.garrorio.intellij.plugins.icomposer.models

/**
 * 파일 변경 유형을 나타내는 열거형
 */
enum class ChangeType {
    /**
     * existsLocally and existsInSnapshot in ChangedFile are derived from DELETED and ADDED.
     */
    ADDED,     // 새로 추가된 파일 (스냅샷에 없음)
    MODIFIED,  // 수정된 파일 (해시값 다름)
    DELETED    // 삭제된 파일 (현재 FS에 없음, 스냅샷에만 존재)
}
