/*
 * Click handler for the create-account link in the server address help: logs the event and hands
 * off to Settings.onNewUserClicked.
 */
package app.calllog;

import android.view.View;

import com.lanmelio.mizudroid.app.Settings;

public class CreateAccountClickListener implements View.OnClickListener {
    public final Settings settings;

    public CreateAccountClickListener(Settings settings) {
        this.settings = settings;
    }

    public void onClick(View view) {
        AppCore.getInstance().log(5, "EVENT, settings ServerAddressHelp createaccount");
        settings.onNewUserClicked();
    }
}
