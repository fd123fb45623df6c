/*
 * Tests how AppOnInstallReceiver handles the referrer broadcast: it URL-decodes and stores a
 * referrer, hands the raw value on to the package's other receivers for that action, and stores
 * nothing for an empty or undecodable value. OtherReferrerReceiver records what it receives in a
 * companion field that the tests read.
 */
package net.brivevio.unilocalnotification

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Another receiver of the app's package that listens for the referrer too. */
class OtherReferrerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        received = intent.getStringExtra("referrer")
    }

    companion object {
        var received: String? = null
    }
}

@RunWith(RobolectricTestRunner::class)
class InstallReferrerTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun sendReferrer(referrer: String?) {
        context.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER")
            .setPackage(context.packageName).putExtra("referrer", referrer))
        // Idling the main looper delivers the broadcast before the caller checks the results.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theBroadcastIsDecodedStoredAndHandedOnToTheOtherReceiversOfThePackage() {
        val other = ComponentName(context, OtherReferrerReceiver::class.java)
        // Registers OtherReferrerReceiver with the package manager shadow, with a filter for the
        // referrer action, so it is listed among the package's receivers for it.
        shadowOf(context.packageManager).addOrUpdateReceiver(ActivityInfo().apply {
            name = other.className
            packageName = context.packageName
            exported = true
            enabled = true
        })
        shadowOf(context.packageManager).addIntentFilterForReceiver(other, IntentFilter("com.android.vending.INSTALL_REFERRER"))

        // Before any referrer is stored, the package name is returned; without a context, the
        // result is "organic".
        assertEquals(context.packageName, AppOnInstallReceiver.retrieveCSIReferrer(context))
        assertEquals("organic", AppOnInstallReceiver.retrieveCSIReferrer(null))

        sendReferrer("utm_source%3Dshop")
        assertEquals("utm_source=shop", AppOnInstallReceiver.retrieveCSIReferrer(context))
        assertEquals("utm_source%3Dshop", OtherReferrerReceiver.received)
    }

    @Test
    fun anEmptyOrUndecodableReferrerStoresNothing() {
        sendReferrer("")
        // %zz is not a valid percent escape, so decoding it fails.
        sendReferrer("utm%zz")
        assertEquals(context.packageName, AppOnInstallReceiver.retrieveCSIReferrer(context))
        assertNull(OtherReferrerReceiver.received)
    }
}
