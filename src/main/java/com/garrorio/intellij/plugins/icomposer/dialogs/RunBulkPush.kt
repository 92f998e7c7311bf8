/*
 * Passes the rows, progress indicator and force flag unchanged to the dialog's performBulkPush.
 */
package com.garrorio.intellij.plugins.icomposer.dialogs

import com.intellij.openapi.progress.ProgressIndicator

internal suspend fun runBulkPush(
    dialog: BulkPushDialog,
    targetRows: List<BulkPushDialog.FileRow>,
    indicator: ProgressIndicator,
    force: Boolean
): BulkPushDialog.PushResult = dialog.performBulkPush(targetRows, indicator, force)
