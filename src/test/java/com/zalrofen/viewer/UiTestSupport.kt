/*
 * Helpers shared by the Robolectric UI tests: they walk a view tree for its texts, click and find
 * dialogs by what they show, and drive MainActivity through binding a device and opening a tool
 * from its menu. Robolectric keeps the main looper paused, so each step that posts work idles it.
 * settle also sleeps in real time so replies from background threads can reach the looper.
 */
package com.zalrofen.viewer

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** Runs the main looper, letting background replies arrive, until [done] holds. */
fun settle(done: () -> Boolean) {
    // Up to 500 rounds of 50 ms looper time plus a 20 ms real sleep, about 10 s of wall time,
    // before the test fails.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out")
}

/**
 * A parent comes before its descendants, depth first.
 */
fun views(root: View): List<View> =
    if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

fun texts(root: View): List<String> = views(root).filterIsInstance<TextView>().map { it.text.toString() }

/**
 * Matches the whole text exactly and throws when no view has it.
 */
fun find(root: View, text: String): View = views(root).first { it is TextView && it.text.toString() == text }

fun click(root: View, text: String) {
    find(root, text).performClick()
    // Runs what the click posted before the caller looks at the result.
    shadowOf(Looper.getMainLooper()).idle()
}

fun inputs(root: View): List<EditText> = views(root).filterIsInstance<EditText>()

/**
 * The most recently shown dialog that is still open.
 */
fun topDialog(): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing }

fun dialogRoot(): View = topDialog().window!!.decorView

fun dialogWith(text: String): View? =
    ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }.lastOrNull { texts(it).contains(text) }

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Binds device 123456789 through 绑定设备 and returns the activity's root view. */
fun bindDevice(activity: MainActivity): View {
    val root = activity.window.decorView
    click(root, "绑定设备")
    val form = dialogRoot()
    val (id, code) = inputs(form)
    // The ID is typed with a space and a hyphen, which the bind checks ignore.
    id.setText("123 456-789")
    code.setText("a1b2c3")
    click(form, "绑定")
    // The stub names a bound device after the last four digits of its ID, shown with the ID on a
    // second line.
    settle { texts(root).contains("电脑 6789\n123456789") }
    return root
}

/** Opens the bound device's ⋯ menu and picks [tool]. */
fun openTool(activity: MainActivity, tool: String) {
    val root = activity.window.decorView
    // Binds a device first when no menu button is on screen yet.
    if (!texts(root).contains("⋯")) bindDevice(activity)
    click(root, "⋯")
    val menu = ShadowPopupMenu.getLatestPopupMenu()
    val item = (0 until menu.menu.size()).map { menu.menu.getItem(it) }.first { it.title == tool }
    // Delivers the choice through the popup's item listener, then runs the looper so the tool's
    // work starts.
    shadowOf(menu).onMenuItemClickListener.onMenuItemClick(item)
    shadowOf(Looper.getMainLooper()).idle()
}
