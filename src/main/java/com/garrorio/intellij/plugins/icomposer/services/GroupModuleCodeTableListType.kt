package com.garrorio.intellij.plugins.icomposer.services

import com.google.gson.reflect.TypeToken
import com.garrorio.intellij.plugins.icomposer.models.GroupConfigurationItem

/**
 * 分组模块编码表列表类型
 */
internal class GroupModuleCodeTableListType : TypeToken<List<GroupConfigurationItem>>()
