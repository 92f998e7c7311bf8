package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

/**
 * 코드 테이블 필드 매핑 API 응답 루트 객체
 *
 * @property appName 애플리케이션 이름 코드 목록
 * @property funcScope 함수 범위 코드 목록
 * @property groupId 그룹 ID 코드 목록
 * @property moduleId 모듈 ID 코드 목록
 * @property requestMethod 요청 메소드 코드 목록
 * @property requestType 요청 타입 코드 목록
 * @property status 상태 코드 목록
 */
data class CodeTableFieldMapResponse(
    @SerializedName("AppName") val appName: List<CodeTableAppNameItem> = emptyList(),
    @SerializedName("FuncScope") val funcScope: List<CodeTableFuncScopeItem> = emptyList(),
    @SerializedName("GroupId") val groupId: List<CodeTableGroupItem> = emptyList(),
    @SerializedName("ModuleId") val moduleId: List<CodeTableModuleItem> = emptyList(),
    @SerializedName("RequestMethod") val requestMethod: List<CodeTableRequestMethodItem> = emptyList(),
    @SerializedName("RequestType") val requestType: List<CodeTableRequestTypeItem> = emptyList(),
    @SerializedName("Status") val status: List<CodeTableStatusItem> = emptyList()
)
