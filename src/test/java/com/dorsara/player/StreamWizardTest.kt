package com.dorsara.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.dorsara.player.entity.Stream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StreamWizardTest {

    private val box get() = ObjectBox.boxStore.boxFor(Stream::class.java)

    @After
    fun closeStore() = ObjectBox.boxStore.close()

    private fun startWizard(id: Long? = null): StreamWizard {
        val intent = Intent(ApplicationProvider.getApplicationContext(), StreamWizard::class.java)
        id?.let { intent.putExtra("id", it) }
        return Robolectric.buildActivity(StreamWizard::class.java, intent).setup().get()
    }

    private fun <T : View> StreamWizard.view(id: Int): T = findViewById<T>(id)!!

    private fun StreamWizard.type(id: Int, text: String) = view<TextView>(id).setText(text)

    private fun StreamWizard.select(id: Int, position: Int) {
        view<Spinner>(id).setSelection(position)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun savesNewSldpStreamWithConvertedValuesAndReturnsItsId() {
        val wizard = startWizard()
        wizard.type(R.id.conn_name, "Camera")
        wizard.type(R.id.conn_uri, "sldp://localhost:8081/live/cam")
        shadowOf(Looper.getMainLooper()).idle()
        wizard.type(R.id.preferred_bitrate, "2500")
        wizard.type(R.id.conn_buffering, "50")
        wizard.select(R.id.sldp_offset_spinner, 2)
        wizard.select(R.id.steady_spinner, 1)
        wizard.select(R.id.mode_spinner, 1)

        wizard.view<View>(R.id.save_button).performClick()

        val result = shadowOf(wizard)
        assertTrue(wizard.isFinishing)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val id = result.resultIntent.getLongExtra("id", -1)
        val stored = box.get(id)
        assertEquals("Camera", stored.name)
        assertEquals("sldp://localhost:8081/live/cam", stored.uri)
        // kbps typed, bps stored; seconds chosen, ms stored; buffering clamped to 100..3000
        assertEquals(2_500_000, stored.bitrate)
        assertEquals(5000, stored.offset)
        assertEquals(100, stored.buffering)
        assertTrue(stored.steady_enabled)
        assertEquals(1, stored.mode)
        assertEquals(listOf(id), box.all.map { it.id })
    }

    @Test
    fun editsExistingStreamUnderItsId() {
        val id = box.put(Stream(name = "Old", uri = "sldp://localhost/live/a", bitrate = 2_500_000, offset = 5000, buffering = 700))
        val wizard = startWizard(id)
        assertEquals("2500", wizard.view<TextView>(R.id.preferred_bitrate).text.toString())
        assertEquals(2, wizard.view<Spinner>(R.id.sldp_offset_spinner).selectedItemPosition)
        wizard.type(R.id.conn_name, "New")

        wizard.view<View>(R.id.save_button).performClick()

        assertEquals(id, shadowOf(wizard).resultIntent.getLongExtra("id", -1))
        assertEquals(listOf(Stream(id, "New", "sldp://localhost/live/a", bitrate = 2_500_000, offset = 5000, buffering = 700)), box.all)
    }

    @Test
    fun refusesTooShortPassphrase() {
        val wizard = startWizard()
        wizard.type(R.id.conn_uri, "srt://localhost:9000")
        wizard.type(R.id.conn_passphrase, "short")

        wizard.view<View>(R.id.save_button).performClick()

        assertEquals(wizard.getString(R.string.passphrase_too_short), ShadowToast.getTextOfLatestToast())
        assertFalse(wizard.isFinishing)
        assertEquals(0, box.count())
    }
}
