package com.garrorio.intellij.plugins.icomposer.models

/**
 * 코드 테이블 필드 매핑 API 응답 루트 객체
 *
 * @property AppName 애플리케이션 이름 코드 목록
 * @property FuncScope 함수 범위 코드 목록
 * @property GroupId 그룹 ID 코드 목록
 * @property ModuleId 모듈 ID 코드 목록
 * @property RequestMethod 요청 메소드 코드 목록
 * @property RequestType 요청 타입 코드 목록
 * @property Status 상태 코드 목록
 */
data class CodeTableFieldMapResponse(
    val AppName: List<CodeTableAppNameItem> = emptyList(),
    val FuncScope: List<CodeTableFuncScopeItem> = emptyList(),
    val GroupId: List<CodeTableGroupItem> = emptyList(),
    val ModuleId: List<CodeTableModuleItem> = emptyList(),
    val RequestMethod: List<CodeTableRequestMethodItem> = emptyList(),
    val RequestType: List<CodeTableRequestTypeItem> = emptyList(),
    val Status: List<CodeTableStatusItem> = emptyList()
)
