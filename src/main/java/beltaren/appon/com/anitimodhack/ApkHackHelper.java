/*
 * Verifies the app's own signing certificate by hashing it with SHA-1 and comparing the uppercase
 * hex fingerprint to an expected string. checkSignature1 gives a plain yes or no. checkSignature
 * builds a diagnostic report string from that result and from a second read of the certificate
 * data. getSHA1 and bytesToHex turn certificate bytes into the 40-character fingerprint that both
 * checks compare against.
 */
package beltaren.appon.com.anitimodhack;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;

// Compares the SHA1 of the APK signing certificate against an expected value.
public class ApkHackHelper {

    public static boolean checkSignature1(Context context, String keyToCheck) {

       try{

        // API 28 added SigningInfo, while older releases only fill PackageInfo.signatures, so the
        // flag has to match the branch taken below.
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);

        if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo signing = packageInfo.signingInfo;
            if (signing == null) {
                return false;
            }

            // With several signers the current APK signers are used. With one signer the rotation
            // history is used, whose index 0 is the original certificate, so a rotated key is
            // still compared against the first one.
            Signature[] signatures = signing.hasMultipleSigners() ? signing.getApkContentsSigners() : signing.getSigningCertificateHistory();

            if (signatures != null && signatures.length > 0) {
                String sha1 = getSHA1(signatures[0].toByteArray());

                // keyToCheck must be uppercase hex without separators, as bytesToHex produces. A
                // null keyToCheck throws and the catch turns that into false, and a null hash from
                // getSHA1 never matches.
                if (keyToCheck.equals(sha1)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {

            Signature[] signatures = packageInfo.signatures;

            if (signatures != null && signatures.length > 0) {
                String sha1 = getSHA1(signatures[0].toByteArray());


                if (keyToCheck.equals(sha1)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    } catch (Throwable e) {
        // Any failure, such as a missing package or a null context, is reported as a non-matching
        // signature.
        return false;
    }
    }


    /**
     * The report starts with "0$" when either the given key or the built-in fallback fingerprint
     * matches, and "1$" otherwise. It is followed by '#'-terminated fields, for example
     * "SDK:30#KEYTOCHECK:...#SHA1:...#VALID_APK#".
     */
    public static String checkSignature(Context context, String keyToCheck) {

        StringBuilder sb=new StringBuilder();
        try{
            if(checkSignature1(context,keyToCheck)==true){
                sb.append("0$");
            }
            else
            {
                // A second accepted fingerprint, so the status is 0 for either of two signing
                // keys.
                if(checkSignature1(context,"EDA6413C3E3A95492114FE07CD953AD897E40D1A")==true){
                    sb.append("0$");
                }
                else {
                    sb.append("1$");
                }
            }



            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);

            sb.append("SDK:" + Build.VERSION.SDK_INT + "#");

            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo signing = packageInfo.signingInfo;

                // Unlike checkSignature1, this reads the rotation history regardless of signer
                // count, so with multiple signers the SHA1 field can differ from the leading
                // status.
                Signature[] signatures = signing.getSigningCertificateHistory();

                if (signatures.length > 0) {
                    String sha1 = getSHA1(signatures[0].toByteArray());
                    sb.append("KEYTOCHECK:" + keyToCheck + "#");

                    sb.append("SHA1:" + sha1 + "#");



                    if (keyToCheck.equals(sha1)) {
                        sb.append("VALID_APK#");
                    } else {
                        sb.append("IN_VALID_APK#");
                    }

                } else {
                    sb.append("SIGN_LEGTH_LESS#");
                }


            } else {

                Signature[] signatures = packageInfo.signatures;

                if(signatures!=null) {

                    if (signatures.length > 0) {
                        String sha1 = getSHA1(signatures[0].toByteArray());
                        sb.append("keyToCheck:" + keyToCheck + "#");

                        sb.append("SHA1:" + sha1 + "#");
                        if (keyToCheck.equals(sha1)) {
                            sb.append("VALID_APK#");
                        } else {
                            sb.append("IN_VALID_APK#");
                        }
                    } else {
                        sb.append("SIGN_LEGTH_LESS#");

                    }
                }
                else
                {
                    sb.append("ARRAY_NULL#");
                }
            }

            return sb.toString();

    } catch (Throwable e) {
        // Fields appended before the exception are kept and the message is added, so the status
        // prefix survives a failure in the detail section.
        return  sb.append("EX:"+e.getMessage()+"#").toString();
    }
    }


    /**
     * Returns null if the digest algorithm is unavailable, and callers treat that as a mismatch.
     */
    public static String getSHA1(byte[] sig) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.update(sig);
            return bytesToHex(digest.digest());
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }


    public static String bytesToHex(byte[] bytes) {
        char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        // Two hex characters per byte, so a 20-byte SHA-1 digest yields 40 characters.
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF maps a negative byte into 0 to 255. For example, byte 0xAF (-81)
            // gives v = 175, whose high nibble 10 maps to 'A' and low nibble 15 maps to 'F'.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
