/*
 * Drives MainActivity's device tools end to end under Robolectric against the NativeBridge stub,
 * which acts on this machine. It exercises file transfer on a temporary home folder, a bash
 * terminal, loopback tunnels, power actions and the two-factor prompt. Each test starts a fresh
 * activity after setUp points ddremote.stub.home at a folder holding docs/ and a.txt. Tests that
 * need a code set ddremote.stub.totp themselves, and tearDown clears both properties so none leaks
 * into the next test.
 */
package com.zalrofen.viewer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WorkbenchJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var home: File
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        home = tmp.newFolder("home")
        File(home, "docs").mkdir()
        File(home, "a.txt").writeText("hello")
        // The stub reads this property on each call to find its home folder.
        System.setProperty("ddremote.stub.home", home.path)
        activity = startMain()
    }

    @After
    fun tearDown() {
        System.clearProperty("ddremote.stub.home")
        System.clearProperty("ddremote.stub.totp")
    }

    /**
     * A file row is the grandparent of its name's text view; row clicks and row buttons go through
     * it.
     */
    private fun row(root: View, name: String) = find(root, name).parent.parent as View

    @Test
    fun fileTransferBrowsesMakesUploadsAndDownloads() {
        openTool(activity, "文件传输")
        val d = dialogRoot()
        settle { texts(d).contains("docs") }
        // a.txt holds hello, 5 bytes, listed as 5 B, and the shown path is the home folder.
        assertTrue(texts(d).containsAll(listOf(home.path, "a.txt", "5 B")))

        row(d, "docs").performClick()
        // docs is empty, so the dialog shows its empty-folder message and the docs path.
        settle { texts(d).contains("当前文件夹为空") }
        assertTrue(texts(d).contains(File(home, "docs").path))
        click(d, "上级目录")
        settle { texts(d).contains("a.txt") }

        // Written behind the dialog's back, so it shows up only after a refresh.
        File(home, "b.txt").writeText("b")
        click(d, "刷新")
        settle { texts(d).contains("b.txt") }

        click(d, "新建目录")
        val prompt = dialogRoot()
        // Confirming with no name keeps the prompt open and shows its error.
        click(prompt, "确定")
        assertTrue(find(prompt, "请输入文件夹名称").isShown)
        inputs(prompt).single().setText("made")
        click(prompt, "确定")
        settle { texts(d).contains("made") }
        assertTrue(File(home, "made").isDirectory)

        val picked = tmp.newFile("up.bin").apply { writeText("payload") }
        click(d, "上传文件")
        // The upload button starts a document picker, which the test answers with a file Uri for a
        // file outside home.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        settle { texts(d).contains("up.bin") }
        assertEquals("payload", File(home, "up.bin").readText())

        click(row(d, "a.txt"), "下载")
        settle { texts(d).any { it.startsWith("已保存至") } }
        // Downloads land in the public Downloads folder under DDRemote, keeping the file name.
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DDRemote/a.txt")
        assertEquals("hello", saved.readText())
    }

    @Test
    fun terminalRunsATypedCommandCtrlCInterruptsItAndDisconnects() {
        openTool(activity, "终端")
        val dialog = topDialog()
        val d = dialog.window!!.decorView
        settle { texts(d).any { it.startsWith("已连接") } }
        // s=2 appears only if the shell evaluates $((1+1)), so the echoed input line cannot end
        // the wait; sleep 100 then keeps the shell busy.
        inputs(d).single().setText("echo s=$((1+1)); sleep 100")
        click(d, "执行")
        settle { texts(d).any { "s=2" in it } }
        // Ctrl+C must end the sleep: sum=42 has to appear within settle's roughly 10 s, far less
        // than the 100 s sleep.
        click(d, "Ctrl+C")
        inputs(d).single().setText("echo sum=$((40+2))")
        click(d, "执行")
        settle { texts(d).any { "sum=42" in it } }
        click(d, "断开")
        assertFalse(dialog.isShowing)
    }

    @Test
    fun terminalClosedWhileItsOpenWaitsStillClosesTheSession() {
        System.setProperty("ddremote.stub.totp", "135790")
        // Snapshot of this JVM's child processes, so opened() lists only those the terminal
        // starts.
        val before = ProcessHandle.current().children().toList()
        fun opened() = ProcessHandle.current().children().filter { it !in before }.toList()
        openTool(activity, "终端")
        settle { dialogWith("需要二次验证") != null }
        // The terminal dialog is dismissed while the two-factor prompt is still up, before any
        // shell exists.
        ShadowDialog.getShownDialogs().first { texts(it.window!!.decorView).contains("断开") }.dismiss()
        val prompt = dialogWith("需要二次验证")!!
        inputs(prompt).single().setText("135790")
        click(prompt, "验证")
        // The open's reply waits on the paused main looper until settle runs it.
        repeat(500) { if (opened().isEmpty()) Thread.sleep(20) }
        // After the right code a shell must appear. Once settle runs the reply, the app must close
        // the session it no longer shows, ending the process.
        assertTrue(opened().isNotEmpty())
        settle { opened().isEmpty() }
    }

    @Test
    fun tunnelRelaysBytesListsThemAndStops() {
        val echo = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        // A one-shot echo server: it reads 4 bytes and sends them back.
        thread(isDaemon = true) { echo.accept().use { s -> s.getOutputStream().write(s.getInputStream().readNBytes(4)) } }
        openTool(activity, "端口映射")
        var d = dialogRoot()
        settle { texts(d).contains("暂无活跃映射") }
        // Only the second field is filled, with the echo server's port; the others keep their
        // defaults.
        inputs(d)[1].setText(echo.localPort.toString())
        click(d, "启动映射隧道")
        settle { texts(d).any { it.startsWith("已启动") } }
        // Reads the listening port out of the started message, since the test does not choose it.
        val localPort = texts(d).first { it.startsWith("已启动") }.substringAfter("127.0.0.1:").substringBefore(" ").toInt()
        Socket(InetAddress.getLoopbackAddress(), localPort).use { s ->
            s.getOutputStream().write("ping".toByteArray())
            assertEquals("ping", String(s.getInputStream().readNBytes(4)))
        }

        topDialog().dismiss()
        openTool(activity, "端口映射")
        d = dialogRoot()
        // Reopening lists the tunnel again: 8 B is the 4 bytes sent plus the 4 echoed back, as the
        // stub counts both directions.
        settle { texts(d).contains("已转发 8 B") }
        assertTrue(texts(d).contains("127.0.0.1:$localPort → 127.0.0.1:${echo.localPort}"))
        click(d, "停止")
        settle { texts(d).contains("暂无活跃映射") }
        echo.close()
    }

    @Test
    fun wakeAsksForAMacAndSavesItAndRestartConfirmsFirst() {
        openTool(activity, "唤醒")
        settle { dialogWith("唤醒离线设备") != null }
        val prompt = dialogRoot()
        inputs(prompt).single().setText("AA:BB:CC:DD:EE:FF")
        click(prompt, "确定")
        settle { ShadowToast.getTextOfLatestToast() == "已向 AA:BB:CC:DD:EE:FF 发送唤醒包" }
        val prefs = activity.getSharedPreferences("devices", 0)
        // The MAC entered is stored in the devices preferences under mac_ plus the device ID.
        assertEquals("AA:BB:CC:DD:EE:FF", prefs.getString("mac_123456789", null))

        openTool(activity, "重启")
        val confirm = dialogRoot()
        // Restart asks for confirmation first, naming the device.
        assertTrue(texts(confirm).contains("确认立即重启「电脑 6789」？"))
        click(confirm, "确认重启")
        settle { ShadowToast.getTextOfLatestToast() == "重启指令已发送" }
    }

    @Test
    fun twoFactorPromptCancelsRejectsAWrongCodeAndAcceptsTheRightOne() {
        System.setProperty("ddremote.stub.totp", "246810")
        openTool(activity, "文件传输")
        val d = dialogWith("文件传输 · 电脑 6789")!!
        settle { dialogWith("需要二次验证") != null }
        // Cancelling the prompt aborts the listing, which then reports the cancellation.
        click(dialogRoot(), "取消")
        settle { texts(d).contains("已取消二次验证") }

        click(d, "刷新")
        settle { dialogWith("需要二次验证") != null }
        // A wrong code brings the prompt back with the stub's error message; the right code lets
        // the listing through.
        inputs(dialogRoot()).single().setText("111111")
        click(dialogRoot(), "验证")
        settle { dialogWith("验证码错误，请重新输入") != null }
        inputs(dialogRoot()).single().setText("246810")
        click(dialogRoot(), "验证")
        settle { texts(d).contains("a.txt") }
    }

    @Test
    fun modalKitConfirmsCancelsAndHandsOnTheTwoFactorChoice() {
        var confirmed = 0
        AppModal.showConfirm(activity, "t", "m", "好", AppModal.ButtonStyle.PRIMARY) { confirmed++ }
        // Cancel must not run the action and the confirm button runs it once, so the count ends at
        // 1.
        click(dialogRoot(), "取消")
        AppModal.showConfirm(activity, "t", "m", "好", AppModal.ButtonStyle.PRIMARY) { confirmed++ }
        click(dialogRoot(), "好")
        assertEquals(1, confirmed)

        var submitted: Pair<String, Boolean>? = null
        var cancelled = 0
        AppModal.showTwoFactorPrompt(activity, "需要二次验证", null, { cancelled++ }) { code, remember -> submitted = code to remember }
        val prompt = dialogRoot()
        // Submitting with no code shows the 6-digit error and keeps the prompt; the remember box
        // is then passed on as true.
        click(prompt, "验证")
        assertTrue(find(prompt, "请输入 6 位验证码").isShown)
        inputs(prompt).single().setText("123456")
        click(prompt, "记住此设备")
        click(prompt, "验证")
        assertEquals("123456" to true, submitted)
        AppModal.showTwoFactorPrompt(activity, "需要二次验证", "错误", { cancelled++ }) { _, _ -> }
        // Cancelling the dialog itself, not through a button, must reach the cancel callback;
        // Dialog posts its cancel message, so the looper has to run first.
        topDialog().cancel()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, cancelled)
    }
}
