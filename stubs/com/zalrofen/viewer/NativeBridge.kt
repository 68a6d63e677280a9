/*
 * Stand-in for NativeBridge, the face of the app's native core library, which talks to the bound
 * remote computer. Neither the library nor a remote can be had here, so in this stand-in the
 * remote computer is this machine: files, the terminal (bash under a pseudo-terminal) and
 * port-forward tunnels on 127.0.0.1 do the real work here. Power, account binding, two-factor
 * sign-in and the screen are plain stand-ins (a device, a sign-in service, a renderer): they send
 * nothing and draw one plain frame. Settings are system properties: ddremote.stub.home (the home
 * folder, else user.home) and ddremote.stub.totp (the two-factor code that the workbench calls
 * ask for; unset, none is asked; the viewer's connect asks for none).
 */
package com.zalrofen.viewer

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns every result of a call whose name ends in Json as a JSON string carrying "ok", plus
 * "error" text when it fails, and the other calls return nothing or a byte count. Terminal, tunnel
 * and screen-session ids all come from one shared counter, so no two of them are ever equal. Each
 * open terminal and each tunnel keeps daemon threads copying bytes until it is closed or stopped.
 */
object NativeBridge {
    private const val FRAME_WIDTH = 640
    private const val FRAME_HEIGHT = 360
    private val MAC_PATTERN = Regex("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}")

    private class Terminal(val process: Process) {
        val output = ByteArrayOutputStream()
        @Volatile var ended = false
    }

    private class Tunnel(val server: ServerSocket, val host: String, val port: Int) {
        val bytes = AtomicLong()
    }

    private val nextId = AtomicLong()
    private val totpByTarget = ConcurrentHashMap<String, String>()
    private val terminals = ConcurrentHashMap<Long, Terminal>()
    private val tunnels = ConcurrentSkipListMap<Long, Tunnel>()
    private val lostFramesBySession = ConcurrentHashMap<Long, AtomicLong>()

    private fun ok() = JSONObject().put("ok", true)

    private fun fail(message: String) = JSONObject().put("ok", false).put("error", message).toString()

    // With a code set in ddremote.stub.totp, a target must be given that code first.
    private fun twoFactorError(target: String): String? {
        val expected = System.getProperty("ddremote.stub.totp") ?: return null
        val given = totpByTarget[target] ?: return fail("2FA_REQUIRED: 请输入二次验证码")
        return if (given == expected) null else fail("2FA_INVALID: 验证码错误，请重新输入")
    }

    fun nativeSetTargetTotp(target: String, code: String?, remember: Boolean) {
        if (code == null) totpByTarget.remove(target) else totpByTarget[target] = code
    }

    // ── 文件 ──
    private fun home() = File(System.getProperty("ddremote.stub.home") ?: System.getProperty("user.home"))

    fun nativeFsListJson(target: String, password: String, path: String?): String {
        twoFactorError(target)?.let { return it }
        val dir = (if (path == null) home() else File(path)).absoluteFile
        val files = dir.listFiles() ?: return fail("无法读取目录：${dir.path}")
        val entries = JSONArray()
        for (f in files.sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))) {
            entries.put(
                JSONObject().put("name", f.name).put("full_path", f.path)
                    .put("is_dir", f.isDirectory).put("size", if (f.isDirectory) 0L else f.length()),
            )
        }
        return ok().put("current_path", dir.path).put("parent_path", dir.parent ?: JSONObject.NULL)
            .put("entries", entries).toString()
    }

    private fun copyInto(source: File, destDir: String, name: String): String {
        if (!source.isFile) return fail("文件不存在：${source.path}")
        return try {
            val saved = File(destDir, name)
            source.copyTo(saved, overwrite = true)
            ok().put("saved_path", saved.path).toString()
        } catch (e: IOException) {
            fail("复制文件失败：${e.message}")
        }
    }

    fun nativeFsDownloadJson(target: String, password: String, remotePath: String, saveDir: String): String {
        twoFactorError(target)?.let { return it }
        val source = File(remotePath)
        return copyInto(source, saveDir, source.name)
    }

    fun nativeFsUploadJson(target: String, password: String, localPath: String, destDir: String, name: String): String {
        twoFactorError(target)?.let { return it }
        return copyInto(File(localPath), destDir, name)
    }

    fun nativeFsMkdirJson(target: String, password: String, parent: String, name: String): String {
        twoFactorError(target)?.let { return it }
        val dir = File(parent, name)
        return if (dir.mkdir()) ok().toString() else fail("无法创建文件夹：${dir.path}")
    }

    // ── 终端 ──
    fun nativeTermOpenJson(target: String, password: String, cols: Int, rows: Int): String {
        twoFactorError(target)?.let { return it }
        val process = try {
            // bash under a pseudo-terminal (util-linux script), so that Ctrl+C, Ctrl+D, Tab and the
            // arrows work; TERM=dumb keeps escape codes out, and -onlcr ends lines in \n alone.
            val shell = "stty -onlcr cols $cols rows $rows; exec bash --norc -i"
            ProcessBuilder("script", "-qfec", shell, "/dev/null").redirectErrorStream(true).directory(home())
                .apply { environment()["TERM"] = "dumb" }
                .start()
        } catch (e: IOException) {
            return fail("无法启动终端：${e.message}")
        }
        val id = nextId.incrementAndGet()
        val terminal = Terminal(process)
        terminals[id] = terminal
        thread(isDaemon = true) {
            val buf = ByteArray(4096)
            try {
                while (true) {
                    val n = process.inputStream.read(buf)
                    if (n < 0) break
                    synchronized(terminal.output) { terminal.output.write(buf, 0, n) }
                }
            } catch (_: IOException) {
            }
            terminal.ended = true
        }
        val hostName = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("localhost")
        return ok().put("term_id", id).put("host_name", hostName).toString()
    }

    fun nativeTermSend(termId: Long, data: ByteArray) {
        val stdin = terminals[termId]?.process?.outputStream ?: return
        try {
            stdin.write(data)
            stdin.flush()
        } catch (_: IOException) {
        }
    }

    /** The text read since the last poll; `closed` once the shell has ended and all is read. */
    fun nativeTermPollJson(termId: Long): String {
        val terminal = terminals[termId] ?: return fail("终端会话已结束")
        val ended = terminal.ended
        val text = synchronized(terminal.output) {
            terminal.output.toString(Charsets.UTF_8.name()).also { terminal.output.reset() }
        }
        return ok().put("text", text).put("closed", ended).toString()
    }

    fun nativeTermClose(termId: Long) {
        terminals.remove(termId)?.process?.destroy()
    }

    // ── 端口映射 ──
    fun nativePortForwardStartJson(target: String, password: String, localPort: Int, host: String, port: Int): String {
        twoFactorError(target)?.let { return it }
        val server = try {
            ServerSocket(localPort, 50, InetAddress.getLoopbackAddress())
        } catch (e: IOException) {
            return fail("本机端口 $localPort 无法监听：${e.message}")
        }
        val id = nextId.incrementAndGet()
        val tunnel = Tunnel(server, host, port)
        tunnels[id] = tunnel
        thread(isDaemon = true) {
            while (true) {
                val client = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true) { relay(client, tunnel) }
            }
        }
        return ok().put("local_port", server.localPort).put("tunnel_id", id).toString()
    }

    private fun relay(client: Socket, tunnel: Tunnel) {
        client.use {
            try {
                Socket(tunnel.host, tunnel.port).use { remote ->
                    val upstream = thread(isDaemon = true) {
                        pump(client.getInputStream(), remote.getOutputStream(), tunnel.bytes)
                        runCatching { remote.shutdownOutput() }
                    }
                    pump(remote.getInputStream(), client.getOutputStream(), tunnel.bytes)
                    runCatching { client.shutdownOutput() }
                    upstream.join()
                }
            } catch (_: IOException) {
            }
        }
    }

    private fun pump(input: InputStream, output: OutputStream, counter: AtomicLong) {
        val buf = ByteArray(8192)
        try {
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                counter.addAndGet(n.toLong())
                output.write(buf, 0, n)
                output.flush()
            }
        } catch (_: IOException) {
        }
    }

    fun nativePortForwardListJson(): String {
        val list = JSONArray()
        for ((id, t) in tunnels) {
            list.put(
                JSONObject().put("tunnel_id", id).put("local_port", t.server.localPort)
                    .put("remote_host", t.host).put("remote_port", t.port).put("bytes_relayed", t.bytes.get()),
            )
        }
        return ok().put("tunnels", list).toString()
    }

    fun nativePortForwardStop(tunnelId: Long) {
        tunnels.remove(tunnelId)?.server?.close()
    }

    // ── 电源（设备的替身：不发送任何数据包） ──
    fun nativePowerActionJson(target: String, password: String, action: String, mac: String?): String {
        twoFactorError(target)?.let { return it }
        return when (action) {
            "wake" -> if (mac != null && MAC_PATTERN.matches(mac)) {
                ok().put("message", "已向 $mac 发送唤醒包").toString()
            } else {
                fail("设备离线且未知网卡 MAC 地址")
            }
            "restart" -> ok().put("message", "重启指令已发送").toString()
            "lock" -> ok().put("message", "锁屏指令已发送").toString()
            "shutdown" -> ok().put("message", "关机指令已发送").toString()
            else -> fail("不支持的电源操作：$action")
        }
    }

    // ── 账号（登录服务的替身） ──
    fun nativeAccountBindDeviceJson(deviceId: String, code: String): String {
        val id = deviceId.filter { it.isDigit() }
        return ok().put("device", JSONObject().put("device_id", id).put("name", "电脑 ${id.takeLast(4)}")).toString()
    }

    // ── 画面（渲染器与设备的替身：一帧纯色画面，没有编码器） ──
    fun nativeConnectJson(target: String, password: String): String {
        val session = nextId.incrementAndGet()
        lostFramesBySession[session] = AtomicLong()
        return ok().put("session", session).toString()
    }

    fun nativeDisconnect(session: Long) {
        lostFramesBySession.remove(session)
    }

    /** -2 with the needed size in [dims] when [buf] is too small, else the frame's byte count. */
    fun nativePollRgbaFrame(session: Long, buf: ByteArray, dims: IntArray): Int {
        if (!lostFramesBySession.containsKey(session)) return 0
        dims[0] = FRAME_WIDTH
        dims[1] = FRAME_HEIGHT
        val size = FRAME_WIDTH * FRAME_HEIGHT * 4
        if (buf.size < size) return -2
        for (i in 0 until size step 4) {
            buf[i] = 30; buf[i + 1] = 41; buf[i + 2] = 59; buf[i + 3] = -1
        }
        return size
    }

    fun nativePollEncodedPacket(session: Long, buf: ByteArray, meta: IntArray, csd: ByteArray): Int = 0

    fun nativeDecoderLostFrame(session: Long) {
        lostFramesBySession[session]?.incrementAndGet()
    }
}
