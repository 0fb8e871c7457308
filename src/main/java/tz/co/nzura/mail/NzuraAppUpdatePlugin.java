package tz.co.nzura.mail;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Gives the page the installed version, and opens the page's link to a newer one.
 */
@CapacitorPlugin(name = "NzuraAppUpdate")
public class NzuraAppUpdatePlugin extends Plugin {

    @PluginMethod
    public void getInfo(PluginCall call) {
        try {
            PackageInfo info = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            JSObject out = new JSObject();
            out.put("versionName", info.versionName);
            out.put("versionCode", PackageInfoCompat.getLongVersionCode(info));
            call.resolve(out);
        } catch (PackageManager.NameNotFoundException e) {
            call.reject("info_unavailable", e);
        }
    }

    @PluginMethod
    public void openUpdate(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("url_required");
            return;
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(view);
        } else {
            // Starting from a non-activity context requires NEW_TASK.
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(view);
        }
        call.resolve();
    }
}
