package com.garrorio.intellij.plugins.icomposer.models

/**
 * 변경된 파일 정보를 담는 데이터 클래스
 */
data class ChangedFile(
    val relativePath: String,     // 상대 경로
    val absolutePath: String,     // 절대 파일 시스템 경로
    val changeType: ChangeType,   // 변경 유형 (추가/수정/삭제)
    val currentHash: String?,     // 현재 파일 해시값
    val snapshotHash: String?     // 스냅샷 파일 해시값
) {
    /**
     * 파일 이름 추출 (확장자 포함)
     */
    fun getFileName(): String {
        // Strips both separator styles; a path with neither returns unchanged.
        return relativePath.substringAfterLast('/').substringAfterLast('\\')
    }

    /**
     * 디렉토리 경로 추출
     */
    fun getDirectoryPath(): String {
        val normalizedPath = relativePath.replace('\\', '/')
        val lastSlashIndex = normalizedPath.lastIndexOf('/')
        // A leading-slash path like "/a.kt" yields "", as does a bare name; "src\main\a.kt" yields
        // "src/main".
        return if (lastSlashIndex > 0) {
            normalizedPath.substring(0, lastSlashIndex)
        } else {
            ""
        }
    }

    /**
     * 실제로 파일이 현재 파일시스템에 존재하는지 확인
     */
    val existsLocally: Boolean
        get() = changeType != ChangeType.DELETED

    /**
     * 파일이 스냅샷에 존재하는지 확인
     */
    val existsInSnapshot: Boolean
        get() = changeType != ChangeType.ADDED
}
