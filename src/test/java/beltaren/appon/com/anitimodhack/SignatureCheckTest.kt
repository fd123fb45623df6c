/*
 * Tests ApkHackHelper's signature checks against signing data the test installs. checkSignature1
 * gives a boolean, and checkSignature gives a report string that starts with 0 on a match and 1
 * otherwise.
 */
package beltaren.appon.com.anitimodhack

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSigningInfo
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class SignatureCheckTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val certificate = byteArrayOf(0x30, 0x0A, -1, 0x10, 0x22)
    /**
     * The expected key is the SHA-1 of the certificate bytes as upper-case hex, two digits per
     * byte, so a byte of -1 prints as FF.
     */
    private val sha1 = MessageDigest.getInstance("SHA1").digest(certificate)
        .joinToString("") { String.format("%02X", it) }

    private fun signWith(vararg signatures: Signature) {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        // Replaces the signing data the checks read with the given signatures, through
        // Robolectric's shadows.
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signatures) }
        shadowOf(context.packageManager).installPackage(info)
    }

    @Test
    fun onlyTheSha1OfTheFirstSigningCertificatePasses() {
        signWith(Signature(certificate))
        assertTrue(ApkHackHelper.checkSignature1(context, sha1))
        // The comparison is case-sensitive, so the same digest in lower case fails.
        assertFalse(ApkHackHelper.checkSignature1(context, sha1.lowercase()))
        assertFalse(ApkHackHelper.checkSignature1(context, "EDA6413C3E3A95492114FE07CD953AD897E40D1A"))
        // Report fields are separated by #: the SDK level, the key checked, the package's actual
        // SHA-1 and the verdict. The actual SHA-1 is reported even on a mismatch.
        assertEquals("0\$SDK:35#KEYTOCHECK:$sha1#SHA1:$sha1#VALID_APK#", ApkHackHelper.checkSignature(context, sha1))
        assertEquals("1\$SDK:35#KEYTOCHECK:00#SHA1:$sha1#IN_VALID_APK#", ApkHackHelper.checkSignature(context, "00"))
    }

    @Test
    fun missingSigningDataFails() {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        info.signingInfo = null
        shadowOf(context.packageManager).installPackage(info)
        assertFalse(ApkHackHelper.checkSignature1(context, sha1))
        // Without signing info the check is expected to fail rather than throw, and the report
        // carries an EX field after the SDK level.
        assertTrue(ApkHackHelper.checkSignature(context, sha1).startsWith("1\$SDK:35#EX:"))
    }

    @Test
    fun hexIsUpperCaseHighNibbleFirst() {
        assertEquals("FF0A00", ApkHackHelper.bytesToHex(byteArrayOf(-1, 10, 0)))
    }
}
