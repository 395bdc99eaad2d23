/*
 * Checks the running package's first signing certificate by comparing a hash of its subject name
 * with a fixed number. On a mismatch or any error, it asks the activity to show managed dialog 18.
 */
package app.dialog;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.Principal;

import javax.security.cert.X509Certificate;

public class SignatureCheck {

    public static boolean verifySignature(Activity activity) {
        boolean result;

        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);

            result = false;
            if ((pi != null) && (pi.signatures.length > 0)) {
                // Compare the hash of the signing certificate's subject name
                X509Certificate cert = X509Certificate.getInstance(pi.signatures[0].toByteArray());
                Principal p = cert.getSubjectDN();
                String dname = p.getName();
                result = (dname != null) && (dname.hashCode() == 1593745027);
            }

        } catch (Throwable e) {
            // Any failure, such as a missing package or a certificate that cannot be parsed,
            // counts as a failed check.
            result = false;
        }

        if (!result) {
            activity.showDialog(18);
        }

        return result;
    }

}
