/*
 * Builds a cancelable about dialog whose inflated layout shows the installed package's version
 * name, with " (Donated)" appended when the "donated" flag in Configs is set; a single OK button
 * closes it.
 */
package melrolin.android.btgps.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import melrolin.android.btgps.R;
import melrolin.android.btgps.util.Configs;

/**
 * Application's about dialog.
 *
 */
public class AboutDialog extends AlertDialog {
    public AboutDialog(Context context) {
        super(context);
        // The flag defaults to false when no value is stored, so the plain version text is shown.
        boolean donated = Configs.getInstance(context).getBoolean("donated", false);
        setTitle("About");
        setCancelable(true);

        View v = LayoutInflater.from(context).inflate(R.layout.aboutview, null, false);
        setView(v);

        TextView txtVer = (TextView) v.findViewById(R.id.aboutversion);
        try {
            String app_ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if(donated) {
                txtVer.setText("version " + app_ver + " (Donated)");
            }
            else {
                txtVer.setText("version " + app_ver);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the error is only logged and the version view keeps
            // whatever text the layout gave it.
            Log.e("BluetoothGPS", e.getMessage(), e);
        }
        // The listener does nothing, but pressing an AlertDialog button still dismisses the
        // dialog.
        setButton(BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }
}
