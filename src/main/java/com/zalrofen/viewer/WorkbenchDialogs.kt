/*
 * Builds the modal dialogs for one bound remote device: a remote file browser with download,
 * upload and new-folder actions, a polling shell terminal, a port-forward tunnel manager, power
 * commands, and a device-binding form. Every native call goes through runAsync, which runs it on a
 * shared thread pool, turns its string result or any thrown error into a JSONObject with an "ok"
 * flag, and delivers that object on the main looper. runWithTwoFactor wraps runAsync for calls
 * against a target. When the error is a two-factor prompt, it asks for a code, stores it through
 * NativeBridge.nativeSetTargetTotp, and reruns the same work. Callbacks check dialog.isShowing
 * before touching views, because results can arrive after the dialog is gone.
 */
package com.zalrofen.viewer

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * 已绑定设备的运维工作台：文件浏览/传输、内置终端、端口映射、电源控制、绑定设备。
 */
class WorkbenchDialogs(
    private val context: Context,
    private val onPickFileForUpload: ((File, String) -> Unit) -> Unit,
) {
    /**
     * Cached pool: it creates threads on demand and reuses idle ones. Concurrent work such as
     * terminal polls, downloads and tunnel stops each gets its own thread instead of queueing
     * behind the others.
     */
    private val bgPool = Executors.newCachedThreadPool()
    /**
     * Every UI callback from runAsync is posted here, and the terminal poller reschedules itself
     * on it. View code in the callbacks therefore always runs on the main thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    // ── 异步桥接 ─────────────────────────────────────────────────────────
    fun runAsync(work: () -> String?, onResult: (JSONObject) -> Unit) {
        // onResult is invoked exactly once per call and always on the main thread, whether work
        // returns normally, returns null or throws.
        bgPool.execute {
            // A Throwable thrown by work becomes a failure object carrying its message, or a
            // fallback text when the message is null. Parsing and delivery then proceed as for a
            // normal result.
            val raw: String? = try {
                work()
            } catch (t: Throwable) {
                JSONObject().put("ok", false).put("error", t.message ?: "操作异常").toString()
            }
            val json = try {
                // Null or blank output becomes a failure. For example, work returning "" delivers
                // {"ok":false,"error":"未收到响应"}.
                if (!raw.isNullOrBlank()) JSONObject(raw) else JSONObject().put("ok", false).put("error", "未收到响应")
            } catch (_: Throwable) {
                // Output that is not a JSON object, such as plain text or "[1]", is replaced by a
                // parse-failure object, so callers never see a raw string.
                JSONObject().put("ok", false).put("error", "解析返回数据失败")
            }
            mainHandler.post { onResult(json) }
        }
    }

    // 远端要求二次验证时弹出验证码输入，提交后带验证码重试原操作
    private fun runWithTwoFactor(target: String, work: () -> String?, onResult: (JSONObject) -> Unit) {
        // Only failures are inspected. A successful result, or a failure whose error is not a
        // two-factor prompt, falls through to onResult unchanged.
        runAsync(work) { res ->
            if (!res.optBoolean("ok", false)) {
                val err = res.optString("error", "")
                if (ModalFormatters.isTwoFactorPromptError(err)) {
                    // failureMsg is non-null only when the error is also classed as a failed
                    // verification. A rejected code then shows its cleaned reason in the prompt,
                    // while a first request shows none.
                    val failureMsg = if (ModalFormatters.isTwoFactorFailureError(err)) {
                        ModalFormatters.cleanTwoFactorMessage(err)
                    } else {
                        null
                    }
                    // Cancelling clears the stored code for the target and reports a synthetic
                    // failure. Without that failure, a caller waiting to update its status would
                    // never hear back.
                    AppModal.showTwoFactorPrompt(
                        context, "需要二次验证", failureMsg,
                        onCancel = {
                            NativeBridge.nativeSetTargetTotp(target, null, false)
                            onResult(JSONObject().put("ok", false).put("error", "已取消二次验证"))
                        },
                    ) { digits, remember ->
                        NativeBridge.nativeSetTargetTotp(target, digits, remember)
                        // Retries the same work lambda after storing the digits. If that code is
                        // rejected, the prompt reappears with the failure text, so the loop ends
                        // only on success, a non-prompt error, or cancel.
                        runWithTwoFactor(target, work, onResult)
                    }
                    // Returning here suppresses the original failure, so the caller gets one final
                    // result rather than one per attempt.
                    return@runAsync
                }
            }
            onResult(res)
        }
    }

    // ── 0. 文件传输工作台（多级目录 / 上传 / 下载） ──────────────────────
    fun showFileBrowserDialog(deviceName: String, target: String, password: String) {
        // Single-slot arrays act as mutable holders shared by loadDirList and the button lambdas.
        // Both slots stay null until the first successful listing.
        val currentPath = arrayOfNulls<String>(1)
        // A null parent means there is nothing above the current folder, or nothing has loaded
        // yet. In both cases the up button does nothing.
        val parentPath = arrayOfNulls<String>(1)
        // The list area is capped at 44% of screen height with a floor of 160dp. For example, a
        // 2400px-tall screen gives 1056px.
        val maxHeightPx = (context.resources.displayMetrics.heightPixels * 0.44f).toInt().coerceAtLeast(dp(160))

        // The card itself is not scrollable, so the MaxHeightScrollView below is the only
        // scrolling region for the file list.
        AppModal.showCard(context, 420, 18, 18, 18, cancelable = true, scrollable = false) { dialog, card ->
            card.addView(
                AppModal.headerRow(context, "文件传输 · $deviceName", onClose = { AppModal.safeDismiss(dialog) }),
            )
            // While a load is pending this label shows the requested path. After success it shows
            // the current_path the server reports.
            val pathLabel = TextView(context).apply {
                text = "连接中…"; setTextColor(AppModal.TEXT_SECONDARY); textSize = 12f
                setPadding(0, dp(4), 0, dp(10))
            }
            // Starts hidden. setStatus shows it only for non-empty text.
            val statusLabel = TextView(context).apply {
                text = ""; textSize = 12.5f; setPadding(0, 0, 0, dp(8))
                visibility = View.GONE
            }
            val actionRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 0, 0, dp(10))
            }
            val fileListContainer = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            // The list never grows past maxHeightPx. minimumHeight keeps the loading and empty
            // placeholders from collapsing the area.
            val scrollFiles = MaxHeightScrollView(context, maxHeightPx).apply {
                minimumHeight = dp(120)
                addView(fileListContainer)
            }

            // An empty text hides the label. Errors are drawn in red and everything else in green.
            fun setStatus(text: String, isError: Boolean = false) {
                statusLabel.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
                // setStatus drives the error/normal colour; its green literal is kept as written.
                statusLabel.setTextColor(if (isError) AppModal.DANGER_RED else Color.rgb(5, 150, 105))
                statusLabel.text = text
            }

            // A null path asks the native side for its default directory. Each call wipes the list
            // and shows a loading placeholder before the async fetch replaces it.
            fun loadDirList(path: String?) {
                pathLabel.text = path ?: "读取默认主目录…"
                fileListContainer.removeAllViews()
                fileListContainer.addView(TextView(context).apply {
                    text = "正在加载目录列表…"
                    setTextColor(AppModal.TEXT_SECONDARY)
                    textSize = 13f
                    setPadding(dp(4), dp(18), dp(4), dp(18))
                })
                runWithTwoFactor(target, { NativeBridge.nativeFsListJson(target, password, path) }) { res ->
                    if (!dialog.isShowing) return@runWithTwoFactor
                    // The list is cleared before the ok check, so the loading placeholder also
                    // disappears on failure. The error goes to the status line, and pathLabel
                    // keeps the requested path.
                    fileListContainer.removeAllViews()
                    if (!res.optBoolean("ok", false)) {
                        setStatus(res.optString("error", "无法读取目录"), isError = true)
                        return@runWithTwoFactor
                    }
                    // A missing current_path is treated as the root "/".
                    currentPath[0] = res.optString("current_path", "/")
                    // isNull is true for both a JSON null and a missing key, and an empty string
                    // is mapped to null as well. So {"parent_path":""} also leaves the up button
                    // inert.
                    parentPath[0] = if (res.isNull("parent_path")) null else res.optString("parent_path", "").takeIf { it.isNotEmpty() }
                    pathLabel.text = currentPath[0]
                    // A missing entries array is handled as an empty folder.
                    val arr = res.optJSONArray("entries") ?: JSONArray()
                    if (arr.length() == 0) {
                        fileListContainer.addView(TextView(context).apply {
                            text = "当前文件夹为空"
                            setTextColor(AppModal.TEXT_SECONDARY)
                            textSize = 13f
                            setPadding(dp(8), dp(22), dp(8), dp(22))
                        })
                        return@runWithTwoFactor
                    }
                    // Rows go into one grouped section. A divider is added after every row except
                    // the last (see the index check below).
                    val group = AppModal.groupedSection(context)
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        val name = obj.optString("name")
                        val fullPath = obj.optString("full_path")
                        val isDir = obj.optBoolean("is_dir")
                        // The size is read for every entry but shown only for files.
                        val size = obj.optLong("size", 0L)
                        val row = LinearLayout(context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            setPadding(dp(13), dp(11), dp(13), dp(11))
                            background = AppModal.rippleRoundedDrawable(Color.TRANSPARENT, Color.argb(20, 15, 23, 42), 0f)
                        }
                        // Directories and files get different glyph ids and tints. The glyph ids
                        // are passed through as given.
                        row.addView(
                            ModalGlyphView(context, if (isDir) 10 else 6, if (isDir) AppModal.BRAND_BLUE else AppModal.TEXT_SECONDARY),
                            LinearLayout.LayoutParams(dp(19), dp(19)).apply { rightMargin = dp(11) },
                        )
                        row.addView(LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(TextView(context).apply {
                                text = name
                                setTextColor(AppModal.TEXT_PRIMARY)
                                textSize = 13.5f
                                paint.isFakeBoldText = isDir
                            })
                            if (!isDir) {
                                addView(TextView(context).apply {
                                    text = ModalFormatters.formatByteSize(size)
                                    setTextColor(AppModal.TEXT_SECONDARY)
                                    textSize = 11.5f
                                })
                            }
                        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                        // Only directory rows are clickable. Navigation uses the server-supplied
                        // full_path instead of joining names locally, and it clears any old status
                        // first.
                        if (isDir) {
                            row.isClickable = true; row.isFocusable = true
                            row.setOnClickListener {
                                setStatus("")
                                loadDirList(fullPath)
                            }
                            row.addView(
                                ModalGlyphView(context, 1, AppModal.CHEVRON_TINT),
                                LinearLayout.LayoutParams(dp(14), dp(14)),
                            )
                        } else {
                            // File rows get a download button instead of a chevron.
                            row.addView(
                                smallPillButton("下载", AppModal.BRAND_BLUE, Color.WHITE) {
                                    // The preferred target is the public Downloads folder plus
                                    // "DDRemote".
                                    val systemDownloads = File(
                                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                        "DDRemote",
                                    )
                                    // The public folder is used if it exists or can be created.
                                    // Otherwise the fallback is the app's own external Downloads
                                    // directory, or filesDir when that is unavailable, plus
                                    // "DDRemote". The fallback's mkdirs result is not checked.
                                    val saveDir = if (systemDownloads.exists() || systemDownloads.mkdirs()) {
                                        systemDownloads
                                    } else {
                                        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir, "DDRemote")
                                            .apply { mkdirs() }
                                    }
                                    setStatus("正在下载 $name …")
                                    // The native side writes the file into saveDir. The status
                                    // line then shows the saved_path it reports.
                                    runWithTwoFactor(
                                        target,
                                        { NativeBridge.nativeFsDownloadJson(target, password, fullPath, saveDir.absolutePath) },
                                    ) { dlRes ->
                                        if (!dialog.isShowing) return@runWithTwoFactor
                                        if (dlRes.optBoolean("ok", false)) {
                                            setStatus("已保存至 ${dlRes.optString("saved_path")}")
                                        } else {
                                            setStatus(dlRes.optString("error", "下载失败"), isError = true)
                                        }
                                    }
                                },
                            )
                        }
                        group.addView(row)
                        if (i < arr.length() - 1) group.addView(AppModal.groupDivider(context, 43))
                    }
                    fileListContainer.addView(group)
                }
            }

            val btnUp = smallPillButton("上级目录", AppModal.BTN_SECONDARY_BG, AppModal.BTN_SECONDARY_TEXT) {
                // Parent path is null at the top or before any load, in which case the click is
                // ignored.
                parentPath[0]?.let { p -> setStatus(""); loadDirList(p) }
            }
            // Reloads the last successful path. If no listing has succeeded yet, currentPath is
            // null and this retries the default directory.
            val btnRefresh = smallPillButton("刷新", AppModal.BTN_SECONDARY_BG, AppModal.BTN_SECONDARY_TEXT) {
                setStatus(""); loadDirList(currentPath[0])
            }
            val btnMkdir = smallPillButton("新建目录", AppModal.BTN_SECONDARY_BG, AppModal.BTN_SECONDARY_TEXT) {
                // The folder is created in the path current at click time. After success the list
                // reloads whatever path is current when the result arrives.
                currentPath[0]?.let { path ->
                    promptSingleInput("新建远端文件夹", "请输入文件夹名称") { dirName ->
                        setStatus("正在创建 $dirName …")
                        runWithTwoFactor(target, { NativeBridge.nativeFsMkdirJson(target, password, path, dirName) }) { mkRes ->
                            if (!dialog.isShowing) return@runWithTwoFactor
                            if (mkRes.optBoolean("ok", false)) {
                                setStatus("已创建文件夹 $dirName")
                                loadDirList(currentPath[0])
                            } else {
                                setStatus(mkRes.optString("error", "创建失败"), isError = true)
                            }
                        }
                    }
                }
            }
            // Upload needs a loaded folder. Picking is delegated to onPickFileForUpload, which
            // calls back with a local temp file and its original name.
            val btnUpload = smallPillButton("上传文件", AppModal.BRAND_BLUE, Color.WHITE) {
                currentPath[0]?.let { destDir ->
                    onPickFileForUpload { tmpFile, originName ->
                        setStatus("正在上传 $originName …")
                        // The temp file is deleted as soon as a result arrives, before the
                        // isShowing check. It is removed even when the dialog has closed or the
                        // upload failed.
                        runWithTwoFactor(
                            target,
                            { NativeBridge.nativeFsUploadJson(target, password, tmpFile.absolutePath, destDir, originName) },
                        ) { upRes ->
                            tmpFile.delete()
                            if (!dialog.isShowing) return@runWithTwoFactor
                            if (upRes.optBoolean("ok", false)) {
                                setStatus("已上传至 ${upRes.optString("saved_path")}")
                                loadDirList(currentPath[0])
                            } else {
                                setStatus(upRes.optString("error", "上传失败"), isError = true)
                            }
                        }
                    }
                }
            }
            actionRow.addView(btnUp)
            actionRow.addView(space(6)); actionRow.addView(btnRefresh)
            actionRow.addView(space(6)); actionRow.addView(btnMkdir)
            actionRow.addView(space(6)); actionRow.addView(btnUpload)

            // A horizontal scroller lets the four buttons exceed the card width on narrow screens.
            val actionScroll = HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false
                addView(actionRow)
            }
            card.addView(pathLabel); card.addView(actionScroll); card.addView(statusLabel)
            // Weight 1 lets the list take the card's remaining height within its own cap.
            card.addView(scrollFiles, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The first load passes null, so the server chooses the starting directory.
            loadDirList(null)
        }
    }

    /**
     * Compact button used across all dialogs here. Both min width properties are zeroed so it hugs
     * its label.
     */
    private fun smallPillButton(label: String, bgColor: Int, textColor: Int, onClick: () -> Unit) =
        Button(context).apply {
            text = label; isAllCaps = false; setTextColor(textColor); textSize = 12.5f
            paint.isFakeBoldText = true; minWidth = 0; minimumWidth = 0
            minHeight = dp(32); minimumHeight = dp(32); setPadding(dp(12), dp(4), dp(12), dp(4))
            background = AppModal.rippleRoundedDrawable(bgColor, Color.argb(32, 255, 255, 255), dp(9).toFloat())
            // Clearing stateListAnimator removes the default press elevation animation.
            stateListAnimator = null
            setOnClickListener { onClick() }
        }

    // ── 1. 内置终端 ─────────────────────────────────────────────────────
    fun showTerminalDialog(deviceName: String, target: String, password: String) {
        // termId 0 means no open session, and every send is skipped while it is 0. It is changed
        // only on the main thread: clicks, async callbacks and the dismiss listener.
        var termId = 0L
        // Turning this off stops the poller. It also makes a session that opens late be closed
        // instead of shown.
        var isPolling = true
        // 38% of screen height clamped to 160–280dp. For example, 1920px at density 3 gives 729px,
        // which lies between 480px and 840px.
        val maxScrollPx = (context.resources.displayMetrics.heightPixels * 0.38f).toInt().coerceIn(dp(160), dp(280))

        // dismissOnOutside is false so a stray tap outside cannot end the session. The returned
        // dialog may be null, so the dismiss listener is attached with ?.
        val dialog = AppModal.showCard(
            context, 440, 16, 16, 16,
            dismissOnOutside = false, cancelable = true, scrollable = false, darkSurface = true,
            tintColor = Color.rgb(15, 23, 42),
        ) { dialog, card ->
            val topBar = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 0, 0, dp(10))
            }
            topBar.addView(TextView(context).apply {
                text = "终端 · $deviceName"
                setTextColor(Color.rgb(241, 245, 249)); textSize = 16f; paint.isFakeBoldText = true
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // Stops polling and zeroes termId before dismissing. The dismiss listener then finds
            // no session and does not close it a second time.
            topBar.addView(smallPillButton("断开", Color.argb(46, 244, 63, 94), Color.rgb(253, 164, 175)) {
                isPolling = false
                if (termId > 0) {
                    val toClose = termId; termId = 0
                    // The native close runs on the pool so the click never blocks the main thread.
                    bgPool.execute { NativeBridge.nativeTermClose(toClose) }
                }
                AppModal.safeDismiss(dialog)
            })
            // Selectable text lets the user copy terminal output.
            val tvOutput = TextView(context).apply {
                text = "连接中…\n"; setTextColor(Color.rgb(167, 243, 208)); textSize = 12f
                typeface = Typeface.MONOSPACE; setTextIsSelectable(true); setPadding(dp(10), dp(10), dp(10), dp(10))
            }
            val scrollOut = MaxHeightScrollView(context, maxScrollPx).apply {
                background = GradientDrawable().apply {
                    setColor(Color.rgb(2, 6, 23)); cornerRadius = dp(10).toFloat()
                }
                addView(tvOutput)
            }
            val quickBar = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(10), 0, dp(8))
            }
            // Each label is mapped to the fixed bytes in the when below. The else branch is never
            // reached for these labels.
            val quickKeys = listOf("Ctrl+C", "Ctrl+D", "Tab", "↑", "↓", "ll", "pwd")
            for (k in quickKeys) {
                val cmdByte: ByteArray = when (k) {
                    "Ctrl+C" -> byteArrayOf(0x03); "Ctrl+D" -> byteArrayOf(0x04); "Tab" -> byteArrayOf(0x09)
                    "↑" -> "\u001b[A".toByteArray(); "↓" -> "\u001b[B".toByteArray()
                    "ll" -> "ls -la\n".toByteArray(); "pwd" -> "pwd\n".toByteArray(); else -> byteArrayOf()
                }
                val btn = smallPillButton(k, Color.rgb(30, 41, 59), Color.rgb(226, 232, 240)) {
                    // termId is read at click time, so presses before connect or after close send
                    // nothing.
                    if (termId > 0) bgPool.execute { NativeBridge.nativeTermSend(termId, cmdByte) }
                }
                quickBar.addView(btn); quickBar.addView(space(6))
            }
            val scrollQuick = HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false; addView(quickBar)
            }
            val inputRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            }
            val etShell = EditText(context).apply {
                hint = "输入 Shell 命令…"; setHintTextColor(Color.rgb(148, 163, 184)); setTextColor(Color.WHITE)
                isSingleLine = true; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                typeface = Typeface.MONOSPACE; textSize = 13.5f; setPadding(dp(12), dp(9), dp(12), dp(9))
                background = GradientDrawable().apply {
                    setColor(Color.rgb(30, 41, 59)); cornerRadius = dp(10).toFloat()
                }
            }
            // Clears the field and sends its text plus a newline, UTF-8 encoded by toByteArray. An
            // empty field sends a bare newline.
            val btnExec = smallPillButton("执行", AppModal.BRAND_BLUE, Color.WHITE) {
                val cmdText = etShell.text.toString(); etShell.setText("")
                val bytes = (cmdText + "\n").toByteArray()
                if (termId > 0) bgPool.execute { NativeBridge.nativeTermSend(termId, bytes) }
            }
            inputRow.addView(etShell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            inputRow.addView(space(8)); inputRow.addView(btnExec)
            card.addView(topBar)
            // Height is fixed at maxScrollPx with weight 1, so the output area keeps its size as
            // text grows.
            card.addView(scrollOut, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxScrollPx, 1f))
            card.addView(scrollQuick); card.addView(inputRow)
            // 循环拉取终端输出，追加到输出区并滚动到底部
            val poller = object : Runnable {
                // Exits when polling is off or no session is open. It snapshots termId so an
                // in-flight poll keeps its id.
                override fun run() {
                    if (!isPolling || termId <= 0) return
                    val id = termId
                    // The next poll is scheduled only after this result arrives, 220ms later, so
                    // at most one poll is ever in flight.
                    runAsync({ NativeBridge.nativeTermPollJson(id) }) { res ->
                        if (!isPolling) return@runAsync
                        if (res.optBoolean("ok", false)) {
                            val chunk = res.optString("text", "")
                            if (chunk.isNotEmpty()) {
                                tvOutput.append(chunk)
                                // Scrolling is posted so it runs after the appended text has been
                                // laid out.
                                scrollOut.post { scrollOut.fullScroll(View.FOCUS_DOWN) }
                            }
                            // A closed session ends the loop and zeroes termId, so buttons stop
                            // sending and dismiss has nothing to close.
                            if (res.optBoolean("closed", false)) { isPolling = false; termId = 0; return@runAsync }
                        }
                        // Failed polls without the closed flag still reschedule, so transient
                        // errors do not stop output.
                        mainHandler.postDelayed(this, 220L)
                    }
                }
            }
            // The open call goes through the two-factor wrapper. This result callback runs on the
            // main thread like the others.
            runWithTwoFactor(target, { NativeBridge.nativeTermOpenJson(target, password, 92, 28) }) { res ->
                // A session that opens after the dialog is gone is closed at once.
                if (!isPolling) {
                    val late = res.optLong("term_id", 0L)
                    if (late > 0) bgPool.execute { NativeBridge.nativeTermClose(late) }
                    return@runWithTwoFactor
                }
                // On success the session id is stored, the connecting text is replaced, and the
                // poller is started.
                if (res.optBoolean("ok", false)) {
                    termId = res.optLong("term_id", 0L)
                    tvOutput.text = "已连接 ${res.optString("host_name", deviceName)}\n"
                    mainHandler.post(poller)
                } else {
                    // On failure the output turns red and shows the error. No poller is started,
                    // so the dialog stays idle.
                    tvOutput.setTextColor(Color.rgb(251, 113, 133))
                    tvOutput.text = "连接终端失败：${res.optString("error", "未知错误")}\n"
                }
            }
        }
        // Covers back-press and cancel as well as the disconnect button. Polling stops, and any
        // session still open is closed once on the pool.
        dialog?.setOnDismissListener {
            isPolling = false
            if (termId > 0) {
                val toClose = termId; termId = 0
                bgPool.execute { NativeBridge.nativeTermClose(toClose) }
            }
        }
    }

    // ── 2. 端口映射 ─────────────────────────────────────────────────────
    fun showPortForwardDialog(deviceName: String, target: String, password: String) {
        // The form is static. Results only update tvStatus and the tunnel list.
        AppModal.showCard(context, 420, 18, 18, 18, cancelable = true) { dialog, card ->
            card.addView(
                AppModal.headerRow(context, "端口映射 · $deviceName", onClose = { AppModal.safeDismiss(dialog) }),
            )
            card.addView(vSpace(12))
            val etRemoteHost = AppModal.modalInput(context, "远端地址", "127.0.0.1")
            val rowPort = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(8), 0, dp(10))
            }
            val etRemotePort = AppModal.modalInput(context, "远端端口", "8080", InputType.TYPE_CLASS_NUMBER)
            val etLocalPort = AppModal.modalInput(context, "本机端口（0 为自动）", "0", InputType.TYPE_CLASS_NUMBER)
            rowPort.addView(etRemotePort, LinearLayout.LayoutParams(0, dp(46), 1f))
            rowPort.addView(space(8))
            rowPort.addView(etLocalPort, LinearLayout.LayoutParams(0, dp(46), 1f))

            val tvStatus = TextView(context).apply {
                textSize = 12.5f; visibility = View.GONE; setPadding(0, dp(8), 0, 0)
            }
            val listContainer = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL; setPadding(0, dp(10), 0, 0)
            }
            val btnStart = AppModal.actionButton(context, "启动映射隧道", AppModal.ButtonStyle.PRIMARY, height = 45) {
                // An empty host falls back to the loopback address.
                val rHost = etRemoteHost.text.toString().trim().ifEmpty { "127.0.0.1" }
                // Empty or non-numeric input becomes 0. For example, "80a" gives 0 for both ports.
                val rPort = etRemotePort.text.toString().trim().toIntOrNull() ?: 0
                val lPort = etLocalPort.text.toString().trim().toIntOrNull() ?: 0
                tvStatus.visibility = View.VISIBLE; tvStatus.setTextColor(AppModal.TEXT_SECONDARY)
                tvStatus.text = "正在建立加密隧道…"
                runWithTwoFactor(
                    target,
                    { NativeBridge.nativePortForwardStartJson(target, password, lPort, rHost, rPort) },
                ) { res ->
                    if (!dialog.isShowing) return@runWithTwoFactor
                    if (res.optBoolean("ok", false)) {
                        // local_port is the port the native side actually bound, which matters
                        // when 0 was requested.
                        val localPt = res.optInt("local_port")
                        tvStatus.setTextColor(Color.rgb(5, 150, 105))
                        tvStatus.text = "已启动：本机 127.0.0.1:$localPt → $rHost:$rPort"
                        // After a successful start the list is refreshed to include the new
                        // tunnel.
                        refreshTunnels(dialog, listContainer)
                    } else {
                        tvStatus.setTextColor(AppModal.DANGER_RED)
                        tvStatus.text = res.optString("error", "启动失败")
                    }
                }
            }
            card.addView(etRemoteHost, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)))
            card.addView(rowPort)
            card.addView(btnStart, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(45)))
            card.addView(tvStatus)
            card.addView(listContainer)
            // The tunnel list loads as soon as the dialog opens.
            refreshTunnels(dialog, listContainer)
        }
    }

    /**
     * The native list call takes no target, so all tunnels it returns are shown, whatever the
     * device. The call goes through runAsync directly, without the two-factor prompt.
     */
    private fun refreshTunnels(dialog: Dialog, container: LinearLayout) {
        runAsync({ NativeBridge.nativePortForwardListJson() }) { res ->
            if (!dialog.isShowing) return@runAsync
            // A failed response has no tunnels array. It therefore shows the empty message rather
            // than an error.
            container.removeAllViews()
            val arr = res.optJSONArray("tunnels") ?: JSONArray()
            if (arr.length() == 0) {
                container.addView(TextView(context).apply {
                    text = "暂无活跃映射"; setTextColor(AppModal.TEXT_MUTED); textSize = 12.5f
                })
                return@runAsync
            }
            val group = AppModal.groupedSection(context)
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                val id = item.optLong("tunnel_id"); val localPt = item.optInt("local_port")
                val rHost = item.optString("remote_host"); val rPort = item.optInt("remote_port")
                // A missing byte counter shows as zero bytes relayed.
                val bytes = item.optLong("bytes_relayed", 0)
                val rowItem = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(13), dp(11), dp(13), dp(11))
                }
                rowItem.addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(context).apply {
                        text = "127.0.0.1:$localPt → $rHost:$rPort"
                        setTextColor(AppModal.TEXT_PRIMARY); textSize = 13f; paint.isFakeBoldText = true
                    })
                    addView(TextView(context).apply {
                        text = "已转发 ${ModalFormatters.formatByteSize(bytes)}"
                        setTextColor(AppModal.TEXT_SECONDARY); textSize = 11.5f
                    })
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

                rowItem.addView(smallPillButton("复制", AppModal.BTN_SECONDARY_BG, AppModal.BRAND_BLUE_DARK) {
                    // The cast yields null if the service is not a ClipboardManager. In that case
                    // no clip is set, but the toast still shows.
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    clipboard?.setPrimaryClip(ClipData.newPlainText("tunnel", "127.0.0.1:$localPt"))
                    Toast.makeText(context, "已复制 127.0.0.1:$localPt", Toast.LENGTH_SHORT).show()
                })
                rowItem.addView(space(6))
                // Stops the tunnel off the main thread, then rebuilds this list on the main
                // thread. The rebuild is skipped if the dialog has closed.
                rowItem.addView(smallPillButton("停止", AppModal.DANGER_SOFT_BG, AppModal.DANGER_TEXT_DARK) {
                    bgPool.execute {
                        NativeBridge.nativePortForwardStop(id)
                        mainHandler.post { refreshTunnels(dialog, container) }
                    }
                })
                group.addView(rowItem)
                if (i < arr.length() - 1) group.addView(AppModal.groupDivider(context, 13))
            }
            container.addView(group)
        }
    }

    // ── 3. 电源操作 ─────────────────────────────────────────────────────
    fun triggerPowerAction(
        deviceName: String,
        target: String,
        password: String,
        action: String,
        savedMac: String?,
        onSaveMac: (String) -> Unit,
    ) {
        // Wake first tries the saved MAC, which may be null, without a confirmation or two-factor
        // prompt.
        if (action == "wake") {
            runAsync({ NativeBridge.nativePowerActionJson(target, password, "wake", savedMac) }) { res ->
                if (res.optBoolean("ok", false)) {
                    Toast.makeText(context, res.optString("message", "唤醒指令已发送"), Toast.LENGTH_LONG).show()
                } else {
                    // If that fails, the user is asked for a MAC prefilled with the saved one.
                    // promptSingleInput rejects only empty input.
                    promptSingleInput("唤醒离线设备", "例如 AA:BB:CC:DD:EE:FF", savedMac ?: "",
                        "请输入「$deviceName」的网卡 MAC 地址") { inputMac ->
                        onSaveMac(inputMac)
                        // A single retry with the entered MAC. Its outcome is only reported in a
                        // toast.
                        runAsync({ NativeBridge.nativePowerActionJson(target, password, "wake", inputMac) }) { r2 ->
                            val msg = if (r2.optBoolean("ok", false)) r2.optString("message", "已发送唤醒包")
                            else r2.optString("error", "唤醒失败")
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            return
        }

        // Quad is destructured through its data-class component functions. An unknown action gets
        // the generic texts, and its string is still passed unchanged to the native call.
        val (titleStr, msgStr, btnTextStr, styleVal) = when (action) {
            "restart" -> Quad("远程重启", "确认立即重启「$deviceName」？", "确认重启", AppModal.ButtonStyle.DANGER_SOLID)
            "lock" -> Quad("锁定屏幕", "立即锁定「$deviceName」的桌面会话？", "立即锁定", AppModal.ButtonStyle.PRIMARY)
            "shutdown" -> Quad("远程关机", "确认关闭「$deviceName」的电源？未保存的工作可能丢失。", "确认关机", AppModal.ButtonStyle.DANGER_SOLID)
            else -> Quad("电源控制", "确认执行该操作？", "确认执行", AppModal.ButtonStyle.PRIMARY)
        }
        // The command runs only after confirmation. It is two-factor wrapped, and its result is
        // toasted even if no dialog is left open.
        AppModal.showConfirm(
            context = context, title = titleStr, message = msgStr,
            confirmText = btnTextStr, style = styleVal,
            onConfirm = {
                runWithTwoFactor(target, { NativeBridge.nativePowerActionJson(target, password, action, savedMac) }) { res ->
                    val txt = if (res.optBoolean("ok", false)) res.optString("message", "操作已执行")
                    else res.optString("error", "电源指令执行失败")
                    Toast.makeText(context, txt, Toast.LENGTH_LONG).show()
                }
            },
        )
    }

    // ── 绑定受控端设备 ───────────────────────────────────────────────────
    fun showBindDeviceDialog(onBound: (JSONObject) -> Unit) {
        // The binding form reports success to onBound with the full response object.
        AppModal.showCard(context, widthDp = 352, cancelable = true) { dialog, card ->
            card.addView(
                AppModal.headerRow(context, "绑定设备", "输入电脑端显示的设备 ID 与连接码", null),
            )
            card.addView(vSpace(16))
            card.addView(AppModal.fieldLabel(context, "设备 ID"))
            val etDeviceId = AppModal.modalInput(context, "请输入 9 位设备码", "", InputType.TYPE_CLASS_PHONE, true)
            // Restricts typed characters to digits, spaces and hyphens.
            etDeviceId.keyListener = DigitsKeyListener.getInstance("0123456789 -")
            card.addView(etDeviceId, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)))

            card.addView(vSpace(12))
            card.addView(AppModal.fieldLabel(context, "连接码"))
            val etCode = AppModal.modalInput(
                context, "请输入 6 位连接码", "",
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            )
            card.addView(etCode, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)))

            val tvErr = TextView(context).apply {
                setTextColor(AppModal.DANGER_RED); textSize = 12.5f; visibility = View.GONE
                setPadding(dp(2), dp(8), dp(2), 0)
            }
            card.addView(tvErr)
            // 任一输入框内容变化时隐藏错误提示
            val clearErrWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // Any edit to either field hides a visible error, so stale messages vanish while
                // the user types.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (tvErr.visibility == View.VISIBLE) tvErr.visibility = View.GONE
                }
                override fun afterTextChanged(s: Editable?) {}
            }
            etDeviceId.addTextChangedListener(clearErrWatcher)
            etCode.addTextChangedListener(clearErrWatcher)

            val rowBtn = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(20) }
            }
            // lateinit lets the bind button's own click handler refer to the button that
            // actionButton is still creating.
            lateinit var btnBind: Button
            val btnCancel = AppModal.actionButton(context, "取消", AppModal.ButtonStyle.SECONDARY) {
                AppModal.safeDismiss(dialog)
            }
            btnBind = AppModal.actionButton(context, "绑定", AppModal.ButtonStyle.PRIMARY) {
                val idStr = etDeviceId.text.toString().trim()
                val codeStr = etCode.text.toString().trim()
                // A null return means the trimmed inputs passed. Otherwise the returned text is
                // shown and no request is made.
                val gate = ModalFormatters.validateBindInputs(idStr, codeStr)
                if (gate != null) {
                    tvErr.text = gate; tvErr.visibility = View.VISIBLE; return@actionButton
                }
                tvErr.visibility = View.GONE
                // While the request runs, the bind button shows its loading text and Cancel is
                // disabled. The dialog itself stays cancelable.
                AppModal.setButtonLoading(context, btnBind, true, "绑定", "绑定中…")
                btnCancel.isEnabled = false
                runAsync({ NativeBridge.nativeAccountBindDeviceJson(idStr, codeStr) }) { res ->
                    // A bind that succeeds after the dialog is closed is still handed to `onBound`.
                    if (!dialog.isShowing) { if (res.optBoolean("ok", false)) onBound(res); return@runAsync }
                    AppModal.setButtonLoading(context, btnBind, false, "绑定", "绑定中…")
                    btnCancel.isEnabled = true
                    // On success the dialog is dismissed before onBound runs.
                    if (res.optBoolean("ok", false)) {
                        Toast.makeText(context, "设备绑定成功", Toast.LENGTH_SHORT).show()
                        AppModal.safeDismiss(dialog)
                        onBound(res)
                    } else {
                        // On failure the buttons are restored and the error is shown, so the user
                        // can retry.
                        tvErr.text = res.optString("error", "绑定失败，请核对设备码与连接码")
                        tvErr.visibility = View.VISIBLE
                    }
                }
            }
            rowBtn.addView(btnCancel, LinearLayout.LayoutParams(0, dp(46), 1f))
            rowBtn.addView(space(10))
            rowBtn.addView(btnBind, LinearLayout.LayoutParams(0, dp(46), 1f))
            card.addView(rowBtn)
        }
    }

    /**
     * Generic one-field prompt. The hint doubles as the error text shown when the field is left
     * blank.
     */
    private fun promptSingleInput(
        title: String,
        hint: String,
        initial: String = "",
        subtitle: String? = null,
        onConfirm: (String) -> Unit,
    ) {
        AppModal.showCard(context, widthDp = 348, cancelable = true) { dialog, card ->
            card.addView(AppModal.headerRow(context, title, subtitle, null))
            card.addView(vSpace(14))
            val input = AppModal.modalInput(context, hint, initial)
            card.addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)))
            val tvErr = TextView(context).apply {
                setTextColor(AppModal.DANGER_RED); textSize = 12.5f; visibility = View.GONE
                setPadding(dp(2), dp(8), 0, 0)
            }
            card.addView(tvErr)
            card.addView(AppModal.buttonRow(context,
                leftLabel = "取消",
                onLeft = { AppModal.safeDismiss(dialog) },
                rightLabel = "确定",
                onRight = {
                    val value = input.text.toString().trim()
                    if (value.isEmpty()) {
                        // A blank or whitespace-only value keeps the dialog open. Nothing clears
                        // this error until the next confirm.
                        tvErr.text = hint; tvErr.visibility = View.VISIBLE
                    } else {
                        // The dialog is dismissed before onConfirm runs, and the trimmed value is
                        // passed on.
                        AppModal.safeDismiss(dialog)
                        onConfirm(value)
                    }
                },
            ))
        }
    }

    // ── 内部视图工具 ─────────────────────────────────────────────────────
    private fun vSpace(heightDp: Int) = View(context).apply {
        // Full-width vertical gap for a vertical LinearLayout.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(heightDp))
    }

    private fun space(widthDp: Int) = View(context).apply {
        // Horizontal gap for a horizontal row, with a 1px height.
        layoutParams = LinearLayout.LayoutParams(dp(widthDp), 1)
    }

    /**
     * A four-slot data class lets a when branch return four values destructured in one line.
     */
    private data class Quad<T1, T2, T3, T4>(
        val first: T1,
        val second: T2,
        val third: T3,
        val fourth: T4,
    )

    /**
     * applyDimension gives a float that toInt truncates. For example, 18dp at density 2.75 is
     * 49.5, which becomes 49px.
     */
    internal fun dp(v: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            v.toFloat(),
            context.resources.displayMetrics,
        ).toInt()
}
