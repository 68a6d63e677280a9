package com.zalrofen.viewer

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * 弹窗组件：圆角卡片、标题行、输入框、按钮、确认框、分组列表与二次验证输入。
 */
object AppModal {
    val TEXT_PRIMARY = Color.rgb(15, 23, 42)
    val TEXT_SECONDARY = Color.rgb(71, 85, 105)
    val TEXT_MUTED = Color.rgb(148, 163, 184)
    val BRAND_BLUE = Color.rgb(37, 99, 235)
    val BRAND_BLUE_DARK = Color.rgb(29, 78, 216)
    val DANGER_RED = Color.rgb(220, 38, 38)
    val DANGER_SOFT_BG = Color.rgb(254, 226, 226)
    val DANGER_TEXT_DARK = Color.rgb(153, 27, 27)
    val BTN_SECONDARY_BG = Color.rgb(241, 245, 249)
    val BTN_SECONDARY_TEXT = Color.rgb(51, 65, 85)
    val CHEVRON_TINT = Color.rgb(203, 213, 225)

    enum class ButtonStyle { PRIMARY, SECONDARY, DANGER_SOLID }

    /**
     * Shows [build]'s card in a dialog and returns it, or null when the activity is finishing.
     * A scrollable card is wrapped in a ScrollView; [tintColor] overrides the surface colour.
     */
    fun showCard(
        context: Context,
        widthDp: Int,
        padHorizontalDp: Int = 20,
        padTopDp: Int = 20,
        padBottomDp: Int = 20,
        dismissOnOutside: Boolean = true,
        cancelable: Boolean = true,
        scrollable: Boolean = true,
        darkSurface: Boolean = false,
        tintColor: Int? = null,
        build: (Dialog, LinearLayout) -> Unit,
    ): Dialog? {
        if ((context as? Activity)?.isFinishing == true) return null
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(cancelable)
        dialog.setCanceledOnTouchOutside(dismissOnOutside)
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, padHorizontalDp), dp(context, padTopDp), dp(context, padHorizontalDp), dp(context, padBottomDp))
            background = rounded(tintColor ?: if (darkSurface) TEXT_PRIMARY else Color.WHITE, dp(context, 18).toFloat())
        }
        build(dialog, card)
        dialog.setContentView(if (scrollable) ScrollView(context).apply { addView(card) } else card)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        val maxWidth = (context.resources.displayMetrics.widthPixels * 0.92f).toInt()
        dialog.window?.setLayout(dp(context, widthDp).coerceAtMost(maxWidth), ViewGroup.LayoutParams.WRAP_CONTENT)
        return dialog
    }

    fun safeDismiss(dialog: Dialog?) {
        try {
            if (dialog?.isShowing == true) dialog.dismiss()
        } catch (_: Throwable) {
        }
    }

    fun headerRow(context: Context, title: String, subtitle: String? = null, onClose: (() -> Unit)? = null): View =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(context).apply {
                    text = title; setTextColor(TEXT_PRIMARY); textSize = 17f; paint.isFakeBoldText = true
                })
                if (subtitle != null) {
                    addView(TextView(context).apply {
                        text = subtitle; setTextColor(TEXT_SECONDARY); textSize = 12.5f
                        setPadding(0, dp(context, 4), 0, 0)
                    })
                }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            if (onClose != null) {
                addView(TextView(context).apply {
                    text = "×"; setTextColor(TEXT_MUTED); textSize = 22f; gravity = Gravity.CENTER
                    setOnClickListener { onClose() }
                }, LinearLayout.LayoutParams(dp(context, 32), dp(context, 32)))
            }
        }

    fun fieldLabel(context: Context, text: String): TextView = TextView(context).apply {
        this.text = text; setTextColor(TEXT_SECONDARY); textSize = 12.5f; paint.isFakeBoldText = true
        setPadding(dp(context, 2), 0, 0, dp(context, 6))
    }

    /** [requestFocus] puts the cursor in the field as the card opens. */
    fun modalInput(
        context: Context,
        hint: String,
        initial: String,
        inputType: Int = InputType.TYPE_CLASS_TEXT,
        requestFocus: Boolean = false,
    ): EditText = EditText(context).apply {
        this.hint = hint; setText(initial); this.inputType = inputType; isSingleLine = true
        setTextColor(TEXT_PRIMARY); setHintTextColor(TEXT_MUTED); textSize = 14f
        setPadding(dp(context, 12), 0, dp(context, 12), 0)
        background = rounded(BTN_SECONDARY_BG, dp(context, 10).toFloat())
        if (requestFocus) requestFocus()
    }

    fun actionButton(context: Context, label: String, style: ButtonStyle, height: Int = 46, onClick: () -> Unit): Button =
        Button(context).apply {
            val (bg, fg) = when (style) {
                ButtonStyle.PRIMARY -> BRAND_BLUE to Color.WHITE
                ButtonStyle.SECONDARY -> BTN_SECONDARY_BG to BTN_SECONDARY_TEXT
                ButtonStyle.DANGER_SOLID -> DANGER_RED to Color.WHITE
            }
            text = label; isAllCaps = false; setTextColor(fg); textSize = 14f; paint.isFakeBoldText = true
            minHeight = dp(context, height); minimumHeight = dp(context, height); stateListAnimator = null
            background = rippleRoundedDrawable(bg, Color.argb(32, 15, 23, 42), dp(context, 12).toFloat())
            setOnClickListener { onClick() }
        }

    fun setButtonLoading(context: Context, button: Button, loading: Boolean, label: String, loadingLabel: String) {
        button.isEnabled = !loading
        button.text = if (loading) loadingLabel else label
        button.alpha = if (loading) 0.7f else 1f
    }

    fun buttonRow(
        context: Context,
        leftLabel: String,
        onLeft: () -> Unit,
        rightLabel: String,
        onRight: () -> Unit,
        rightStyle: ButtonStyle = ButtonStyle.PRIMARY,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, dp(context, 18), 0, 0)
        addView(actionButton(context, leftLabel, ButtonStyle.SECONDARY, onClick = onLeft), LinearLayout.LayoutParams(0, dp(context, 46), 1f))
        addView(View(context), LinearLayout.LayoutParams(dp(context, 10), 1))
        addView(actionButton(context, rightLabel, rightStyle, onClick = onRight), LinearLayout.LayoutParams(0, dp(context, 46), 1f))
    }

    fun showConfirm(
        context: Context,
        title: String,
        message: String,
        confirmText: String,
        style: ButtonStyle,
        onConfirm: () -> Unit,
    ) {
        showCard(context, widthDp = 340) { dialog, card ->
            card.addView(headerRow(context, title))
            card.addView(TextView(context).apply {
                text = message; setTextColor(TEXT_SECONDARY); textSize = 14f
                setPadding(0, dp(context, 10), 0, 0)
            })
            card.addView(buttonRow(context, "取消", { safeDismiss(dialog) }, confirmText, {
                safeDismiss(dialog)
                onConfirm()
            }, style))
        }
    }

    fun groupedSection(context: Context): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(Color.rgb(248, 250, 252), dp(context, 12).toFloat()).apply {
            setStroke(1, Color.rgb(226, 232, 240))
        }
    }

    fun groupDivider(context: Context, insetDp: Int): View = View(context).apply {
        setBackgroundColor(Color.rgb(226, 232, 240))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
            leftMargin = dp(context, insetDp)
        }
    }

    fun rippleRoundedDrawable(color: Int, rippleColor: Int, radiusPx: Float): Drawable =
        RippleDrawable(ColorStateList.valueOf(rippleColor), rounded(color, radiusPx), rounded(Color.WHITE, radiusPx))

    /**
     * Asks for the remote's two-factor code. An empty code shows the hint as the error; cancelling
     * the dialog, by its button or otherwise, calls [onCancel].
     */
    fun showTwoFactorPrompt(
        context: Context,
        title: String,
        errorMessage: String?,
        onCancel: () -> Unit,
        onSubmit: (String, Boolean) -> Unit,
    ) {
        val hint = "请输入 6 位验证码"
        showCard(context, widthDp = 340, dismissOnOutside = false) { dialog, card ->
            dialog.setOnCancelListener { onCancel() }
            card.addView(headerRow(context, title, "远端设备要求输入验证器中的动态验证码"))
            val input = modalInput(context, hint, "", InputType.TYPE_CLASS_NUMBER, true)
            card.addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 48)).apply {
                topMargin = dp(context, 14)
            })
            val tvErr = TextView(context).apply {
                text = errorMessage; setTextColor(DANGER_RED); textSize = 12.5f
                visibility = if (errorMessage == null) View.GONE else View.VISIBLE
                setPadding(dp(context, 2), dp(context, 8), 0, 0)
            }
            card.addView(tvErr)
            val remember = CheckBox(context).apply {
                text = "记住此设备"; setTextColor(TEXT_SECONDARY); textSize = 13f
            }
            card.addView(remember)
            card.addView(buttonRow(context, "取消", { dialog.cancel() }, "验证", {
                val digits = input.text.toString().trim()
                if (digits.isEmpty()) {
                    tvErr.text = hint; tvErr.visibility = View.VISIBLE
                } else {
                    safeDismiss(dialog)
                    onSubmit(digits, remember.isChecked)
                }
            }))
        }
    }

    private fun rounded(color: Int, radiusPx: Float) = GradientDrawable().apply {
        setColor(color); cornerRadius = radiusPx
    }

    private fun dp(context: Context, v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), context.resources.displayMetrics).toInt()
}
