package com.garrorio.intellij.plugins.icomposer.actions

/**
 * Constants for action group IDs used in the IComposer plugin
 */
object ActionGroupIds {
    /**
     * These are action group ids, so renaming one means changing it everywhere the group is
     * registered or looked up.
     */
    const val ICOMPOSER_ACTIONS = "IComposer.Actions"
    const val ICOMPOSER_RELOAD_GROUP = "IComposer.ReloadGroup"
    const val ICOMPOSER_PUSH_GROUP = "IComposer.PushGroup"
    const val ICOMPOSER_LOAD_GROUP = "IComposer.LoadGroup"
    const val ICOMPOSER_API_GROUP = "IComposer.ApiGroup"
    const val ICOMPOSER_EDITOR_POPUP_GROUP = "IComposer.EditorPopupGroup"
}
