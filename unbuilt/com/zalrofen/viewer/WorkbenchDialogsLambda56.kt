/*
 * Stores nine captured values and, when invoked, passes them to
 * WorkbenchDialogs.workbenchLambda56, which keeps its own parameter order distinct from the
 * lambda44 and lambda55 callbacks.
 */
package com.zalrofen.viewer

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class WorkbenchDialogsLambda56(
    val `$infoCallback`: Ref.ObjectRef<WorkbenchInfoCallback?>,
    val `this$0`: WorkbenchDialogs,
    val `$label`: String,
    val `$tableInspectorText`: TextView?,
    val `$detail`: String,
    val `$dialog`: Dialog?,
    val `$history`: TextView?,
    val `$root`: LinearLayout?,
    val `$actionLine`: Ref.ObjectRef<TextView?>
) : Function0<Unit> {
    override operator fun invoke() {
        // Arguments follow the field order above, not the lambda44 order; the two String fields
        // $label and $detail sit apart here, so reordering them would compile but swap their
        // values.
        WorkbenchDialogs.workbenchLambda56(
            `$infoCallback`,
            `this$0`,
            `$label`,
            `$tableInspectorText`,
            `$detail`,
            `$dialog`,
            `$history`,
            `$root`,
            `$actionLine`
        )
    }
}
