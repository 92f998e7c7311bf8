package com.garrorio.intellij.plugins.icomposer.models

/**
 * 변경 감지 결과를 나타내는 데이터 클래스
 */
data class ChangeDetectionResult(
    val changedFiles: List<ChangedFile>,  // 변경된 파일 목록
    val totalFiles: Int,                  // 전체 변경 파일 수
    val addedFiles: Int,                  // 추가된 파일 수
    val modifiedFiles: Int,               // 수정된 파일 수
    val deletedFiles: Int                 // 삭제된 파일 수
) {
    /**
     * 변경사항이 있는지 확인
     */
    val hasChanges: Boolean
        get() = changedFiles.isNotEmpty()

    /**
     * 요약 텍스트 생성
     */
    fun getSummaryText(): String {
        // Prints the stored counts as given; nothing here recomputes them from changedFiles, so
        // they can disagree with hasChanges.
        return "Total: $totalFiles files, Added: $addedFiles, Modified: $modifiedFiles, Deleted: $deletedFiles"
    }
}
