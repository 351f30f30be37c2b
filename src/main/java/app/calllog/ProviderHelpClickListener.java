/*
 * Click handler that logs the event and opens a web directory of VoIP service providers through
 * AppCore.openUrl, using the current Settings instance as context.
 */
package app.calllog;

import android.content.Context;
import android.view.View;

import com.lanmelio.mizudroid.app.Settings;

public class ProviderHelpClickListener implements View.OnClickListener {

    public ProviderHelpClickListener(Settings settings) {

    }

    public void onClick(View view) {
        AppCore.getInstance().log(5, "EVENT, settings ServerAddressHelp voipprovider");
        AppCore.getInstance().openUrl((Context) Settings.instance, "http://www.voip-directory.example/VoIPServiceProviders.aspx");
    }
}
