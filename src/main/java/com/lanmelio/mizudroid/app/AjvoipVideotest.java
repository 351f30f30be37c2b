/*
 * Runs a test screen that hosts a VideoCallFragment in a container and drives it with three
 * buttons. Call builds a new fragment for a fixed destination and puts it into the container.
 * Remove takes out whatever fragment the container holds. Hang-up asks the current fragment to run
 * a hang-up script. The hang-up button's enabled state follows whether a call fragment was added,
 * restored or removed.
 */
package com.lanmelio.mizudroid.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.calllog.AppCore;
import app.tunnel.Engine;
import app.tunnel.VideoCallFragment;

import sip.phone.app.R;

public class AjvoipVideotest extends FragmentActivity {
    /**
     * Self-reference set in onCreate, which the call button listener uses to reach the fragment
     * manager.
     */
    public AjvoipVideotest activity  = null;
    /**
     * The fragment most recently created or restored. Remove does not null it; the hang-up button
     * is disabled instead.
     */
    public VideoCallFragment videoFragment = null;


    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCore.getInstance().log(3, "EVENT, AjvoipVideotest started");
        activity = this;

        setContentView(R.layout.ajvoip_videotest);
        FrameLayout eventtableslayout = (FrameLayout) findViewById(R.id.fragment_container);
        Button btn_call = (Button) findViewById(R.id.btn_video_call);
        Button btn_rem = (Button) findViewById(R.id.btn_remove_video);
        final Button btn_hangup = (Button) findViewById(R.id.btn_hangup_call);
        // Hang-up starts disabled and is enabled only by a restored call fragment or by pressing
        // call.
        btn_hangup.setEnabled(false);
        if (eventtableslayout != null) {
            // When the activity is recreated from saved state, the restored call fragment is
            // picked up again so that it can still be hung up.
            if (savedInstanceState != null) {
                // After a configuration change the FragmentManager has already re-added the old
                // fragment, so its type is checked before the cast.
                if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VideoCallFragment) {
                    videoFragment = (VideoCallFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    btn_hangup.setEnabled(true);
                }
            }
        }
        btn_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final String callee;
                // The destination is a constant, so the length check below always passes for it.
                callee = "4444";
            try {
                if (callee.trim().length() < 1) {
                    Engine.getInstance().log(2, "ERROR, API_VideoCall invalid destination number", false);
                } else {
                    final String dest = callee.trim();
                    if (activity != null) {

                        videoFragment = new VideoCallFragment();
                        Bundle args = new Bundle();
                        // The number reaches the fragment as its "destination" argument.
                        args.putString("destination", dest);
                        videoFragment.setArguments(args);

                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // replace drops any fragment already in the container, so every press of
                        // call starts a fresh fragment.
                        fragmentTransaction.replace(R.id.fragment_container, videoFragment, null);
                        fragmentTransaction.commit();
                    } else {
                        Engine.getInstance().log(2, "ERROR, API_VideoCall invalid FragmentActivity instance", false);
                    }
                }
            } catch (Throwable e) {
                Engine.getInstance().logException(2, "API_VideoCall", e);
            }

                // Runs after the try block even when it failed and logged, so hang-up can be
                // enabled without a fragment having been added.
                btn_hangup.setEnabled(true);



            }
        });

        btn_rem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager.findFragmentById(R.id.fragment_container) != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // Removes whichever fragment the container currently holds, whether it came
                    // from call or from a restore.
                    fragmentTransaction.remove(fragmentManager.findFragmentById(R.id.fragment_container));
                    fragmentTransaction.commit();
                }
                btn_hangup.setEnabled(false);
            }
        });

        btn_hangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (videoFragment != null) {
                    // The call is ended by running a script string through the fragment; nothing
                    // happens when no fragment was ever created.
                    videoFragment.callWebphoneFunction("webphone_api.hangup();");
                }
            }
        });
    }
}
