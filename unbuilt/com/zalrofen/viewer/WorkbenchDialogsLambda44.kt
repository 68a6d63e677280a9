/*
 * Packs nine captured values into a no-argument function object, so they can be handed on as a
 * callback and passed, in this order, to WorkbenchDialogs.workbenchLambda44 when run.
 */
package com.zalrofen.viewer

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class WorkbenchDialogsLambda44(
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
    /**
     * Every call passes the same stored references, so repeated runs share whatever is placed in
     * the two Ref.ObjectRef boxes.
     */
    override operator fun invoke() {
        WorkbenchDialogs.workbenchLambda44(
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
