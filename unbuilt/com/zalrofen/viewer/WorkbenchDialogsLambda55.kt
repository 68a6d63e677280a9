/*
 * Holds the same nine captured values as the other dialog callbacks and, when invoked with no
 * arguments, passes them all to WorkbenchDialogs.workbenchLambda55.
 */
package com.zalrofen.viewer

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class WorkbenchDialogsLambda55(
    val `$infoCallback`: Ref.ObjectRef<WorkbenchInfoCallback?>,
    val `$history`: TextView?,
    val `$tableInspectorText`: TextView?,
    val `$root`: LinearLayout?,
    val `this$0`: WorkbenchDialogs,
    val `$detail`: String,
    val `$label`: String,
    val `$dialog`: Dialog?,
    val `$actionLine`: Ref.ObjectRef<TextView?>
) : Function0<Unit> {
    override operator fun invoke() {
        // Argument order must match workbenchLambda55's parameter list exactly, since several
        // neighbouring arguments share the types TextView? or String and a swap would still
        // compile.
        WorkbenchDialogs.workbenchLambda55(
            `$infoCallback`,
            `$history`,
            `$tableInspectorText`,
            `$root`,
            `this$0`,
            `$detail`,
            `$label`,
            `$dialog`,
            `$actionLine`
        )
    }
}
