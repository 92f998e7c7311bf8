package com.garrorio.intellij.plugins.icomposer.models

/**
 * 源码文件项数据类
 */
data class SourceCodeItem(
    val Content: String?,
    val GroupCode: String?,
    val Name: String,
    val ClassData: String?,
    val SourceCode: String?,
    val StaticCompile: String?,
    val Md5Value: String? = null,
    val Md5ValueBeforeUpdate: String? = null
) {
    /**
     * 便捷构造函数
     */
    constructor(name: String) : this(
        Content = null,
        GroupCode = null,
        Name = name,
        ClassData = null,
        SourceCode = null,
        StaticCompile = null,
        Md5Value = null,
        Md5ValueBeforeUpdate = null
    )

    /**
     * 便捷构造函数 - 支持仅传入名称和内容
     */
    constructor(name: String, content: String) : this(
        Content = content,
        GroupCode = null,
        Name = name,
        ClassData = null,
        SourceCode = null,
        StaticCompile = null,
        Md5Value = null,
        Md5ValueBeforeUpdate = null
    )
}
