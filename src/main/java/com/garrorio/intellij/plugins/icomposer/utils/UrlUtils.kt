package com.garrorio.intellij.plugins.icomposer.utils

import kotlin.jvm.JvmStatic

/**
 * Utility functions for URL handling and API path resolution.
 * Centralizes the logic for choosing between dev and portal API paths.
 */
object UrlUtils {
    
    /**
     * Determine if the target URL is a portal environment.
     * Checks if the URL contains "portal" or "portal-gw".
     */
    @JvmStatic
    fun isPortalUrl(url: String?): Boolean {
        // A null or blank URL counts as non-portal, so every getter then returns its dev path.
        if (url.isNullOrBlank()) return false
        val urlLower = url.lowercase()
        // The match is case-insensitive and looks anywhere in the string, host or path alike. Any
        // URL that contains "portal" in any casing picks the portal path.
        return urlLower.contains("portal") || urlLower.contains("portal-gw")
    }

    /**
     * Get the appropriate API path based on the target URL.
     * Returns portal path if URL is portal, otherwise returns dev path.
     *
     * @param targetUrl The target URL to check
     * @param portalPath The path to use for portal environments
     * @param devPath The path to use for dev environments
     * @return The appropriate API path
     */
    @JvmStatic
    fun getApiPath(targetUrl: String?, portalPath: String, devPath: String): String {
        // Every getter below keeps one pairing: the dev path is the portal path with "/api" put in
        // front. For example, the portal path "/platform/rule/v1/flow/restful/save" pairs with the
        // dev path "/api/platform/rule/v1/flow/restful/save". New endpoints should follow the same
        // pattern.
        return if (isPortalUrl(targetUrl)) portalPath else devPath
    }

    /**
     * Get RESTful service findByName API path.
     */
    @JvmStatic
    fun getRestfulFindByNamePath(targetUrl: String?): String {
        // Only a path is returned, and the choice rests solely on targetUrl. Pass the same URL
        // that the request will be sent to, or the prefix may not match that host.
        return getApiPath(
            targetUrl,
            "/platform/rule/v1/flow/restful/find/name",
            "/api/platform/rule/v1/flow/restful/find/name"
        )
    }

    /**
     * Get RESTful service save API path.
     */
    @JvmStatic
    fun getRestfulSavePath(targetUrl: String?): String {
        return getApiPath(
            targetUrl,
            "/platform/rule/v1/flow/restful/save",
            "/api/platform/rule/v1/flow/restful/save"
        )
    }

    /**
     * Get Function Orchestration findByName API path.
     */
    @JvmStatic
    fun getFunctionFindByNamePath(targetUrl: String?): String {
        return getApiPath(
            targetUrl,
            "/platform/rule/v1/flow/function/find/name",
            "/api/platform/rule/v1/flow/function/find/name"
        )
    }

    /**
     * Get Function Orchestration save API path.
     */
    @JvmStatic
    fun getFunctionSavePath(targetUrl: String?): String {
        return getApiPath(
            targetUrl,
            "/platform/rule/v1/flow/function/save",
            "/api/platform/rule/v1/flow/function/save"
        )
    }

    /**
     * Get RESTful service load API path.
     */
    @JvmStatic
    fun getRestfulLoadPath(targetUrl: String?): String {
        return getApiPath(
            targetUrl,
            "/platform/rule/v1/flow/restful/load",
            "/api/platform/rule/v1/flow/restful/load"
        )
    }

    /**
     * Get RESTful service list API path.
     */
    @JvmStatic
    fun getRestfulListPagePath(targetUrl: String?): String {
        return getApiPath(
            targetUrl,
            "/platform/rule/v1/flow/restful/find/list/page",
            "/api/platform/rule/v1/flow/restful/find/list/page"
        )
    }

    /**
     * Get group list API path.
     */
    @JvmStatic
    fun getGroupListPath(targetUrl: String?): String {
        // Unlike most entries here, this path lies under the context service rather than
        // rule/v1/flow, but the same "/api" prefix rule still applies.
        return getApiPath(
            targetUrl,
            "/platform/context/public/context/v1/group/list/resourceCode",
            "/api/platform/context/public/context/v1/group/list/resourceCode"
        )
    }

    /**
     * Get API samples API path.
     */
    @JvmStatic
    fun getApiSamplesPath(targetUrl: String?): String {
        return getApiPath(
            targetUrl,
            "/platform/platform-pub/apisample/v1/queryApiSamples",
            "/api/platform/platform-pub/apisample/v1/queryApiSamples"
        )
    }

    /**
     * Get create biz API path.
     */
    @JvmStatic
    fun getCreateBizPath(targetUrl: String?): String {
        // The createBiz and loadCodeTableFieldMap paths both sit under
        // api-orchestration-test/v1/ide, and the portal and dev variants differ only by the "/api"
        // prefix.
        return getApiPath(
            targetUrl,
            "/platform/api-orchestration-test/v1/ide/createBiz",
            "/api/platform/api-orchestration-test/v1/ide/createBiz"
        )
    }

    /**
     * Get code table field map API path.
     */
    @JvmStatic
    fun getCodeTableFieldMapPath(targetUrl: String?): String {
        return getApiPath(
            targetUrl,
            "/platform/api-orchestration-test/v1/ide/loadCodeTableFieldMap",
            "/api/platform/api-orchestration-test/v1/ide/loadCodeTableFieldMap"
        )
    }

    /**
     * Get Function Orchestration list API path.
     */
    @JvmStatic
    fun getFunctionListPagePath(targetUrl: String?): String {
        return getApiPath(
            targetUrl,
            "/platform/rule/v1/flow/function/find/list/page",
            "/api/platform/rule/v1/flow/function/find/list/page"
        )
    }

    /**
     * Get Data Model list API path.
     */
    @JvmStatic
    fun getDataModelListPagePath(targetUrl: String?): String {
        return getApiPath(
            targetUrl,
            "/platform/rule/v1/flow/dataModel/find/list/page",
            "/api/platform/rule/v1/flow/dataModel/find/list/page"
        )
    }

    /**
     * Get Data Model findByName API path.
     */
    @JvmStatic
    fun getDataModelFindByNamePath(targetUrl: String?): String {
        return getApiPath(
            targetUrl,
            "/platform/rule/v1/flow/dataModel/find/name",
            "/api/platform/rule/v1/flow/dataModel/find/name"
        )
    }

    /**
     * Get Batch Job list API path.
     */
    @JvmStatic
    fun getBatchJobListPagePath(targetUrl: String?): String {
        return getApiPath(
            targetUrl,
            "/platform/rule/v1/flow/batch/job/find/list/page",
            "/api/platform/rule/v1/flow/batch/job/find/list/page"
        )
    }

    /**
     * Get Batch step item list API path.
     */
    @JvmStatic
    fun getBatchStepItemListPath(targetUrl: String?): String {
        return getApiPath(
            targetUrl,
            "/platform/rule/v1/flow/batch/step/item/list",
            "/api/platform/rule/v1/flow/batch/step/item/list"
        )
    }

    /**
     * Get Batch step item save API path.
     */
    @JvmStatic
    fun getBatchStepItemSavePath(targetUrl: String?): String {
        return getApiPath(
            targetUrl,
            "/platform/rule/v1/flow/batch/step/item/save",
            "/api/platform/rule/v1/flow/batch/step/item/save"
        )
    }
}
