package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

/**
 * 源码文件项数据类
 */
data class SourceCodeItem(
    @SerializedName("Content") val content: String?,
    @SerializedName("GroupCode") val groupCode: String?,
    @SerializedName("Name") val name: String,
    @SerializedName("ClassData") val classData: String?,
    @SerializedName("SourceCode") val sourceCode: String?,
    @SerializedName("StaticCompile") val staticCompile: String?,
    @SerializedName("Md5Value") val md5Value: String? = null,
    @SerializedName("Md5ValueBeforeUpdate") val md5ValueBeforeUpdate: String? = null
) {
    /**
     * 便捷构造函数
     */
    constructor(name: String) : this(
        content = null,
        groupCode = null,
        name = name,
        classData = null,
        sourceCode = null,
        staticCompile = null,
        md5Value = null,
        md5ValueBeforeUpdate = null
    )

    /**
     * 便捷构造函数 - 支持仅传入名称和内容
     */
    constructor(name: String, content: String) : this(
        content = content,
        groupCode = null,
        name = name,
        classData = null,
        sourceCode = null,
        staticCompile = null,
        md5Value = null,
        md5ValueBeforeUpdate = null
    )
}
