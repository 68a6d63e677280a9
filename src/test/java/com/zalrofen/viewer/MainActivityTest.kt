package com.zalrofen.viewer

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsMainScreenAndConnectShowsViewerUntilDisconnect() {
        val activity = startMain()
        val root = activity.window.decorView
        val logo = views(root).filterIsInstance<ImageView>().single()
        assertEquals(R.drawable.ic_brand_logo, shadowOf(logo.drawable).createdFromResId)
        val idField = inputs(root).single()
        assertTrue(find(root, "绑定设备").isShown)

        click(root, "连接")
        Thread.sleep(200) // a blank ID must start no connection that could still arrive
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0L, activity.session)

        idField.setText("987654321")
        click(root, "连接")
        settle { activity.session != 0L }
        assertTrue(find(root, "断开").isShown)
        assertTrue(!find(root, "连接").isShown)

        click(root, "断开")
        assertEquals(0L, activity.session)
        assertTrue(find(root, "连接").isShown)

        click(root, "连接")
        settle { activity.session != 0L }
        activity.onBackPressed()
        assertTrue(find(root, "连接").isShown)
    }

    @Test
    fun connectButtonIsPaintedByFieldText() {
        val activity = startMain()
        val root = activity.window.decorView
        val button = find(root, "连接")
        fun color() = (button.background as GradientDrawable).color!!.defaultColor
        assertEquals(MainActivity.BRAND_BLUE_DISABLED, color())
        inputs(root).single().setText("   ")
        assertEquals(MainActivity.BRAND_BLUE_DISABLED, color())
        inputs(root).single().setText("1")
        assertEquals(MainActivity.BRAND_BLUE, color())
        assertEquals(activity.dp(13), (button.background as GradientDrawable).cornerRadius)
    }

    @Test
    fun bindRejectsEmptyFieldsThenAddsAKeptRowEvenIfClosedMeanwhile() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val root = controller.get().window.decorView
        click(root, "绑定设备")
        val form = dialogRoot()
        click(form, "绑定")
        assertTrue(find(form, "请输入设备 ID").isShown)
        inputs(form)[0].setText("12345")
        inputs(form)[1].setText("a1b2c3")
        click(form, "绑定")
        assertTrue(find(form, "设备 ID 应为 9 位数字").isShown)

        inputs(form)[0].setText("123 456-789")
        find(form, "绑定").performClick()
        topDialog().cancel()
        settle { texts(root).contains("电脑 6789\n123456789") }
        val recreated = controller.recreate().get()
        assertTrue(texts(recreated.window.decorView).contains("电脑 6789\n123456789"))
    }

    @Test
    fun deviceRowConnectsAndMoreButtonOpensTools() {
        val activity = startMain()
        val root = bindDevice(activity)
        (find(root, "电脑 6789\n123456789").parent as View).performClick()
        settle { activity.session != 0L }
        click(root, "断开")

        click(root, "⋯")
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        assertTrue(shadowOf(menu).isShowing)
        assertEquals(
            listOf("文件传输", "终端", "端口映射", "唤醒", "重启", "锁屏", "关机"),
            (0 until menu.menu.size()).map { menu.menu.getItem(it).title.toString() },
        )
    }
}
