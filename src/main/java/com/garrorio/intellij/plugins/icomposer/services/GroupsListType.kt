package com.garrorio.intellij.plugins.icomposer.services

import com.google.gson.reflect.TypeToken
import com.garrorio.intellij.plugins.icomposer.models.GroupConfigurationItem

/**
 * 配置项列表类型（对应API返回的分组列表）
 */
internal class GroupsListType : TypeToken<List<GroupConfigurationItem>>()
