/*
 * Handles install-referrer broadcasts aimed at this app. It finds each enabled, exported receiver
 * in its own package that matches the intent. When the match is this class, it stores the decoded
 * referrer; each other match gets the broadcast forwarded by instantiating it directly. The
 * referrer is kept in a package-specific SharedPreferences file under the key "referrer", written
 * by saveCSIReferrer and read back by retrieveCSIReferrer.
 */
package net.brivevio.unilocalnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class AppOnInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("Appon_Install_Receiver : " + intent.toString());
        try {
            // Clearing the component makes queryBroadcastReceivers match by action and data
            // instead of returning only this explicit receiver.
            intent.setComponent(null);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
            for (ResolveInfo info : receivers) {
                ActivityInfo activityInfo = info.activityInfo;
                // Only receivers of this package are considered, so receivers of other apps are
                // never invoked.
                if (activityInfo.enabled && activityInfo.exported && activityInfo.packageName.equals(context.getPackageName())) {
                    String className = activityInfo.name;
                    if (activityInfo.name.equals(getClass().getName())) {
                        String action = intent.getAction();
                        // Other actions reaching this class are ignored. An intent without an
                        // action throws here, and the outer catch then ends processing of the
                        // remaining receivers.
                        if (action.equals("com.android.vending.INSTALL_REFERRER")) {
                            Bundle extras = intent.getExtras();
                            if (extras != null) {
                                // Logs every extra. A null extra value throws, and the outer catch
                                // then aborts the loop.
                                for (String key : extras.keySet()) {
                                    Object value = extras.get(key);
                                    System.out.println(String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
                                }
                            }
                            String referrer = intent.getStringExtra("referrer");
                            // An empty or absent referrer, or a decode failure, stores nothing; the
                            // remaining receivers are still forwarded the broadcast.
                            if (referrer == null || referrer.length() == 0) {
                                continue;
                            }
                            try {
                                // Referrers arrive URL-encoded, so "utm_source%3Dgoogle" becomes
                                // "utm_source=google". A malformed escape raises
                                // IllegalArgumentException.
                                referrer = URLDecoder.decode(referrer, "UTF-8");
                            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                e.printStackTrace();
                                continue;
                            }
                            saveCSIReferrer(context, referrer);
                            System.out.println("Reffere: " + referrer);
                        }
                    } else {
                        // Forward the broadcast to the other receivers of this package
                        try {
                            // Requires a public no-argument constructor. Any failure while
                            // creating or running a forwarded receiver is swallowed, so the
                            // remaining receivers still get the broadcast.
                            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(className).newInstance();
                            // Addresses the intent explicitly to the forwarded receiver before
                            // delivery. The same intent object is reused for each receiver in
                            // turn.
                            intent.setClassName(context, className);
                            receiver.onReceive(context, intent);
                        } catch (Throwable th) {
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static String retrieveCSIReferrer(Context context) {
        System.out.println("EVENTG: retrieveCSIReferrer");
        try {
            if (context != null) {
                String packageName = context.getPackageName();
                // Before any referrer is saved, this returns the package name rather than a fixed
                // marker. "organic" is returned only for a null context, and null only if reading
                // the preferences throws.
                String referrerString = context.getSharedPreferences("appon_insall_" + packageName, 0).getString("referrer", packageName);
                System.out.println("REFF-=========: " + referrerString);
                return referrerString;
            }
            return "organic";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void saveCSIReferrer(Context context, String referrer) {
        if (context != null) {
            try {
                SharedPreferences.Editor editor = context.getSharedPreferences("appon_insall_" + context.getPackageName(), 0).edit();
                editor.putString("referrer", referrer);
                // commit writes synchronously, so the value is stored before onReceive returns.
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
