package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.garrorio.intellij.plugins.icomposer.utils.UrlUtils

/**
 * 获取查找API路径
 */
private fun apiFindByNamePath(environment: Environment): String {
    // The MC environment serves these endpoints without the "/api" prefix; every other environment
    // needs it.
    return if (environment == Environment.MC) {
        "/platform/rule/v1/flow/restful/find/name"
    } else {
        "/api/platform/rule/v1/flow/restful/find/name"
    }
}

/**
 * Variants taking a URL get their path from UrlUtils instead of choosing by Environment.
 */
private fun apiFindByNamePathByUrl(targetUrl: String): String {
    return UrlUtils.getRestfulFindByNamePath(targetUrl)
}

/**
 * 获取保存API路径
 */
private fun apiRestfulSavePath(environment: Environment): String {
    return if (environment == Environment.MC) {
        "/platform/rule/v1/flow/restful/save"
    } else {
        "/api/platform/rule/v1/flow/restful/save"
    }
}

private fun apiRestfulSavePathByUrl(targetUrl: String): String {
    return UrlUtils.getRestfulSavePath(targetUrl)
}

/**
 * 获取保存API路径
 */
private fun apiFunctionSavePath(environment: Environment): String {
    return if (environment == Environment.MC) {
        "/platform/rule/v1/flow/function/save"
    } else {
        "/api/platform/rule/v1/flow/function/save"
    }
}

private fun apiFunctionSavePathByUrl(targetUrl: String): String {
    return UrlUtils.getFunctionSavePath(targetUrl)
}
