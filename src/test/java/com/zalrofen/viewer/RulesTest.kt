/*
 * Pins down small rules the UI relies on: the bind form's checks and messages, byte-size
 * formatting, how two-factor error strings are told apart, the newest-first order of received
 * files and the height cap of MaxHeightScrollView. Each test calls a helper directly with chosen
 * inputs, except the last, which measures a real view under Robolectric.
 */
package com.zalrofen.viewer

import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun bindInputsNeedNineDigitsAndSixCharacters() {
        // Empty fields are reported before lengths, the ID first; then the ID must hold exactly 9
        // digits and the code 6 characters.
        assertEquals("请输入设备 ID", ModalFormatters.validateBindInputs("", "abcdef"))
        assertEquals("请输入连接码", ModalFormatters.validateBindInputs("123456789", ""))
        assertEquals("设备 ID 应为 9 位数字", ModalFormatters.validateBindInputs("12345678", "abcdef"))
        assertEquals("设备 ID 应为 9 位数字", ModalFormatters.validateBindInputs("12345678a", "abcdef"))
        assertEquals("连接码应为 6 位", ModalFormatters.validateBindInputs("123456789", "abcde"))
        // Spaces and hyphens are not counted, so 123 456-789 passes as 9 digits.
        assertNull(ModalFormatters.validateBindInputs("123 456-789", "abcdef"))
    }

    @Test
    fun byteSizesChangeUnitAtEachBoundary() {
        // Below 1024 the count stays in B; each further step of 1024 moves up one unit with one
        // decimal, and GB is the last unit, so 2^41 bytes reads 2048.0 GB.
        assertEquals("1023 B", ModalFormatters.formatByteSize(1023))
        assertEquals("1.0 KB", ModalFormatters.formatByteSize(1024))
        assertEquals("1.5 KB", ModalFormatters.formatByteSize(1536))
        assertEquals("1.0 MB", ModalFormatters.formatByteSize(1L shl 20))
        assertEquals("1.0 GB", ModalFormatters.formatByteSize(1L shl 30))
        assertEquals("2048.0 GB", ModalFormatters.formatByteSize(1L shl 41))
    }

    @Test
    fun twoFactorErrorsPromptAndOnlyInvalidCountsAsFailure() {
        // Both the REQUIRED and INVALID prefixes open the prompt, but only INVALID counts as a
        // failed attempt; cleaning strips the prefix and the space after it.
        assertTrue(ModalFormatters.isTwoFactorPromptError("2FA_REQUIRED: 请输入"))
        assertFalse(ModalFormatters.isTwoFactorFailureError("2FA_REQUIRED: 请输入"))
        assertTrue(ModalFormatters.isTwoFactorPromptError("2FA_INVALID: 错误"))
        assertTrue(ModalFormatters.isTwoFactorFailureError("2FA_INVALID: 错误"))
        assertFalse(ModalFormatters.isTwoFactorPromptError("连接超时"))
        assertEquals("错误", ModalFormatters.cleanTwoFactorMessage("2FA_INVALID: 错误"))
    }

    @Test
    fun receivedFilesSortNewestFirst() {
        // setLastModified takes milliseconds, so the files get times of 100, 300 and 200 seconds.
        val files = listOf(100L, 300L, 200L).map { t -> tmp.newFile("f$t").apply { setLastModified(t * 1000) } }
        val sorted = files.sortedWith(NewestFirstFileComparator())
        assertEquals(listOf("f300", "f200", "f100"), sorted.map(File::getName))
    }

    @Test
    fun maxHeightScrollViewCapsItsHeight() {
        val context = RuntimeEnvironment.getApplication()
        // Measures a scroll view with the given cap around a 900 px child, at a fixed width of
        // 400.
        fun measured(maxPx: Int, spec: Int) = MaxHeightScrollView(context, maxPx).apply {
            addView(View(context).apply { minimumHeight = 900 })
            measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), spec)
        }.measuredHeight
        // Unconstrained, the 900 px child is cut to the cap of 300. AT_MOST 200 wins because it is
        // smaller, and even EXACTLY 800 is cut to 300. A cap of 0 means no cap, so EXACTLY 500 is
        // kept.
        assertEquals(300, measured(300, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)))
        assertEquals(200, measured(300, View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST)))
        assertEquals(300, measured(300, View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY)))
        assertEquals(500, measured(0, View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY)))
    }
}
