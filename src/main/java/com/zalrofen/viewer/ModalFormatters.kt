package com.zalrofen.viewer

import java.util.Locale

/**
 * Text rules shared by the workbench dialogs: byte sizes, the bind form's checks and the
 * two-factor error protocol of the native core.
 */
object ModalFormatters {
    // 远端要求验证码时的错误前缀；验证码错误时的错误前缀
    private const val TWO_FACTOR_REQUIRED = "2FA_REQUIRED:"
    private const val TWO_FACTOR_INVALID = "2FA_INVALID:"

    /** B below 1 KB, then KB, MB and GB with one decimal. */
    fun formatByteSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KB", "MB", "GB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    /**
     * The message to show for the bind form, or null when both inputs pass: the ID must be 9
     * digits once spaces and hyphens are dropped, the code 6 characters.
     */
    fun validateBindInputs(deviceId: String, code: String): String? {
        val digits = deviceId.replace(" ", "").replace("-", "")
        return when {
            deviceId.isBlank() -> "请输入设备 ID"
            code.isBlank() -> "请输入连接码"
            digits.length != 9 || !digits.all { it in '0'..'9' } -> "设备 ID 应为 9 位数字"
            code.length != 6 -> "连接码应为 6 位"
            else -> null
        }
    }

    fun isTwoFactorPromptError(error: String): Boolean =
        error.startsWith(TWO_FACTOR_REQUIRED) || error.startsWith(TWO_FACTOR_INVALID)

    fun isTwoFactorFailureError(error: String): Boolean = error.startsWith(TWO_FACTOR_INVALID)

    fun cleanTwoFactorMessage(error: String): String =
        error.removePrefix(TWO_FACTOR_REQUIRED).removePrefix(TWO_FACTOR_INVALID).trim()
}
