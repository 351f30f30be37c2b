package com.lanmelio.mizudroid.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.calllog.AppCore;
import app.calllog.SettingsCache;
import app.tunnel.Engine;
import app.tunnel.WebPhoneApi;
import sip.phone.app.R;
import java.util.List;
import java.util.Map;

public class Call extends MyBaseActivity implements SensorEventListener, SurfaceHolder.Callback, MediaRecorder.OnErrorListener, MediaPlayer.OnErrorListener, View.OnClickListener, View.OnLongClickListener
{

    /**
     * -1 until updateLineButtons chooses a line.
     */
    public static int activeCallId = -1;

    public TextView infoView;
    public String infoText = "";
    public String extraText = "";
    public boolean stateFlag = false;

    public TableLayout callTable = null;
    public LinearLayout controlsLayout=null;

    public Button acceptButton = null;
    public Button line2Button = null;
    public Button hangupButton2 = null;
    public Button conferenceButton2 = null;

    public ImageButton holdButton = null;

    public ImageButton bluetoothButton = null;


    public TableRow activeRow = null;
    public TableRow activeRow2 = null;
    public TableRow callFunctionsLayout = null;

    public TableRow endRow = null;


    public CheckBox acceptVideoCheckbox = null;

    public LinearLayout speakerLayout = null;
    public LinearLayout muteLayout = null;
    public LinearLayout holdLayout2 = null;

    public ImageView avatarImage=null;


    public static CallAsyncTask contactDetailsTask;

    public Handler refreshHandler = null;


    public static String remoteNumber = "";
    public static String remoteName = "";




    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        AppCore.getInstance().log(5, "WARNING, media player error " + Engine.intToString(what) + " " + Integer.toString(extra));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }


    public void StartCallRecording() {
        try {
            AppCore.getInstance().log(5, "EVENT, call StartCallRecording exec");

            try {
                // Both branches pass the same code 139, so the outcome can be told apart by that
                // one value.
                final int P_GROUP_MEDIA = 139;

                // Recording starts only when both storage checks return PERMISSION_GRANTED.
                int permissionCheck1 = c.f.f.a.a(MyApplication.appContext, Manifest.permission.READ_EXTERNAL_STORAGE);

                if (permissionCheck1 == PackageManager.PERMISSION_GRANTED && c.f.f.a.a(MyApplication.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else {
                    final String[] aPermvalue = new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    };

                    boolean bRequest = true;
                    // When either two-argument check returns true, the toast text is shown and the
                    // same array is passed again after 3000 ms through the static instance.
                    // Otherwise it is passed at once.
                    if ((c.f.e.a.a(this, Manifest.permission.READ_EXTERNAL_STORAGE)) || (c.f.e.a.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                        bRequest = false;
                    }

                    if (bRequest) {
                        c.f.e.a.a(this, aPermvalue, P_GROUP_MEDIA);
                    } else {
                        showToast(SettingsCache.appName + " " + getResources().getString(R.string.perm_rationale_callrec));
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    c.f.e.a.a(instance, new String[]{
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    }, P_GROUP_MEDIA);
                                } catch (Throwable t) {
                                    AppCore.getInstance().log(2, "call: call recording request permission inner run: " + Integer.toString(P_GROUP_MEDIA), t);
                                }
                            }
                        }, 3000);
                    }
                }


            } catch (Throwable t) {
                AppCore.getInstance().log(3, "call: call recording storage permission request", t);
            }
        } catch (Throwable t) {
            AppCore.getInstance().log(2, "call StartCallRecordingCheckPermission", t);
        }
    }

    public void onLineClicked(int line)
    {
        try
        {
            AppCore.getInstance().log(2, "EVENT, call, LineClicked: user selected line: "+Integer.toString(line));

            // The line buttons update before the stack is checked, so the highlight changes even
            // when no stack exists.
            updateLineButtons(line, true);

            if(PhoneService.instance==null || PhoneService.instance.sipStack == null)
            {
                AppCore.getInstance().log(2, "ERROR, call, LineClicked SipStack instance is NULL");
                return;
            }

            WebPhoneApi sipStack = PhoneService.instance.sipStack;
            try
            {
                if (sipStack.webPhone != null)
                    sipStack.sendApiCommand("setline", Engine.intToString(line));
                else if (sipStack.engine != null)
                    sipStack.engine.setLine(line);
            }
            catch (Throwable t)
            {
                // The throwable is not passed on, so the log line carries no stack trace.
                sipStack.logError(2, "SIPStack SetLine");
            }

        }
        catch(Throwable t)
        { AppCore.getInstance().log(2, "call LineClicked", t); }
    }

    public void setMute(int direction)
    {
        try
        {
            if(PhoneService.instance==null || PhoneService.instance.sipStack == null)
            {
                return;
            }

            // A negative direction takes the "defmute" option, defaulting to 2. Direction 2 and 3
            // pick their own muted texts; any other value uses the generic one.
            if(direction<0)
                direction = AppCore.getInstance().getIntOption("defmute", 2, false);

            AppCore.getInstance().log(2, "EVENT, Call API_Mute: " + Boolean.toString(PhoneService.instance.idleFlag) + "; direction: " + Integer.toString(direction));

            WebPhoneApi sipStack = PhoneService.instance.sipStack;
            boolean bDone;
            // The web phone path is preferred; the engine is used only without it, and a null
            // engine counts as not done.
            if (sipStack.webPhone != null)
            {
                bDone = sipStack.sendApiCommand("mute", Engine.boolToString(PhoneService.instance.idleFlag) + "," + Integer.toString(direction));
            }
            else
            {
                Engine engine = sipStack.engine;
                bDone = engine == null ? false : engine.setMute(activeCallId, PhoneService.instance.idleFlag, direction);
            }
            // idleFlag flips only when the command succeeded. The colour and log below follow the
            // flag either way, so a failed command leaves the button as it was. The click is
            // counted even on failure.
            if( bDone )
            {
                PhoneService.instance.idleFlag=!PhoneService.instance.idleFlag;
            }


            String sNotification = "";
            if(PhoneService.instance.idleFlag)
            {
                sNotification = getResources().getString(R.string.unmuted);
                AppCore.getInstance().logWithLevel("EVENT, " + sNotification, 1);
                muteLayout.setBackgroundColor(getResources().getColor(R.color.transparent));

            }
            else
            {
                sNotification = getResources().getString(R.string.muted);
                if(direction==2) sNotification = getResources().getString(R.string.muted_mic);
                if(direction==3) sNotification = getResources().getString(R.string.muted_both);

                AppCore.getInstance().logWithLevel("EVENT, " + sNotification, 1);
                muteLayout.setBackgroundColor(getResources().getColor(R.color.btn_pressed));

            }

            countCallFunctionClick(2);
        }
        catch(Throwable t)
        { AppCore.getInstance().log(2, "call Mute", t); }
    }



    public void countCallFunctionClick(int pos)
    {
        // progress marker, reported when something fails
        int stage = 0;
        try
        {
            String btnUsage = AppCore.getInstance().getStringSetting("callfunctionsbtnusage", false);
            // A null or empty setting saves nothing, so counting starts only once the setting
            // exists.
            if(btnUsage==null) return;
            stage = 1;
            if(btnUsage.length()<=0) return;
            stage = 2;
            // The setting holds comma-separated click counters indexed by pos from 0 to 8.
            // Unparsable entries count as 0. Fewer than nine entries throw at the increment or at
            // the join below, the catch logs the stage, and nothing is saved. Entries past the
            // ninth are dropped on save.
            String[] parts = btnUsage.split(",");
            stage = 3;
            int[] iparts = new int[parts.length];

            boolean bOver = false;
            stage = 4;

            for(int i=0;i<parts.length;i++)
            {
                iparts[i] = AppCore.parseIntOr(parts[i], 0);

                // bOver is judged before the increment. A counter at 20 becomes 21 and is saved
                // unchanged; on the next click it becomes 22 and all counters are halved, giving
                // 11. Integer division truncates toward zero, so -21 becomes -10.
                if(iparts[i]>20 || iparts[i]<-20)
                {
                    bOver = true;
                }
            }

            stage = 5;
            switch (pos)
            {
                case 0:
                {
                    iparts[0]++;
                    AppCore.getInstance().saveSetting("callfunctions_lastclicked", "conference");
                    break;
                }
                case 1:
                {
                    iparts[1]++;
                    AppCore.getInstance().saveSetting("callfunctions_lastclicked", "transfer");
                    break;
                }
                case 2:
                {
                    iparts[2]++;
                    AppCore.getInstance().saveSetting("callfunctions_lastclicked", "mute");
                    break;
                }
                case 3:
                {
                    iparts[3]++;
                    AppCore.getInstance().saveSetting("callfunctions_lastclicked", "hold");
                    break;
                }
                case 4:
                {
                    iparts[4]++;
                    AppCore.getInstance().saveSetting("callfunctions_lastclicked", "speaker");
                    break;
                }
                case 5:
                {
                    iparts[5]++;
                    // pos 5 stores an empty last-clicked name.
                    AppCore.getInstance().saveSetting("callfunctions_lastclicked", "");
                    break;
                }
                case 6:
                {
                    iparts[6]++;
                    AppCore.getInstance().saveSetting("callfunctions_lastclicked", "bluetooth");
                    break;
                }
                case 7:
                {
                    iparts[7]++;
                    AppCore.getInstance().saveSetting("callfunctions_lastclicked", "chat");
                    break;
                }
                case 8:
                {
                    iparts[8]++;
                    AppCore.getInstance().saveSetting("callfunctions_lastclicked", "video");
                    break;
                }
                default:
                    break;
            }



            if(bOver)
            {
                for(int i=0;i<parts.length;i++)
                {
                    iparts[i] = iparts[i] / 2;
                }
            }

            stage = 6;
            btnUsage = Integer.toString(iparts[0]) + "," + Integer.toString(iparts[1]) + "," + Integer.toString(iparts[2]) + "," + Integer.toString(iparts[3]) + "," + Integer.toString(iparts[4]) + "," + Integer.toString(iparts[5]) + "," + Integer.toString(iparts[6]) + "," + Integer.toString(iparts[7]) + "," + Integer.toString(iparts[8]) ;

            stage = 7;
            AppCore.getInstance().saveSetting("callfunctionsbtnusage", btnUsage);
        }
        catch(Throwable t)
        { AppCore.getInstance().log(2, "call CFUsageClickCount ("+stage+") ", t); }
    }


    public void updateLineButtons(int linePar, boolean bImmediate)
    {
        try
        {
            // Without a cache the controls are hidden, and refreshInfo then logs and returns.
            if (PhoneService.callDetailsCache == null)
            {
                if (controlsLayout != null) controlsLayout.setVisibility(View.GONE);

                refreshInfo(linePar, bImmediate);

                return;
            }


            PhoneService.lastStackTime = Engine.nowMillis();
            int line = linePar;
            // A line above 1000 means "use the engine's current line", or -1 when there is no
            // session. If that line has no entry of six or more fields, the scan below picks a
            // line from 1 to 9 whose field 4 is at most two characters. There is no break, so the
            // last match in the map's iteration order wins.
            if (line > 1000)
            {
                Engine engine = PhoneService.instance.sipStack.engine;
                if (engine != null && engine.session != null)
                    line = engine.getLine();
                else
                    line = -1;

                if (PhoneService.callDetailsCache.get(line) == null || PhoneService.callDetailsCache.get(line).size() < 6)
                {
                    for (Map.Entry<Integer, List<String>> entry : PhoneService.callDetailsCache.entrySet())
                    {
                        if (entry == null)
                            continue;

                        // look for a line which would show on the screen
                        if (entry.getValue().get(4) != null && entry.getValue().get(4).length() > 2)
                            continue;

                        int linei = entry.getKey();
                        if (linei <= 0 || linei >= 10)
                            continue;

                        // The logged number is the line before replacement.
                        AppCore.getInstance().log(2, "WARNING, call, UpdateLineButtons found best line: " + Integer.toString(line));
                        line = linei;
                    }

                }
            }

            // activeCallId is what setMute passes to the engine.
            activeCallId = line;

            // With fewer than two calls the line buttons stay hidden. If the chosen line's field 4
            // is longer than two characters, every other line from 1 to 9 that still qualifies is
            // refreshed too.
            if (getNrOfActiveCalls() < 2)
            {
                if (controlsLayout != null) controlsLayout.setVisibility(View.GONE);

                refreshInfo(line, bImmediate);

                // if this line already ended, refresh the other lines too
                if (PhoneService.callDetailsCache != null && PhoneService.callDetailsCache.get(line).size() > 5 && PhoneService.callDetailsCache.get(line).get(4).length() > 2)
                {
                    for (Map.Entry<Integer, List<String>> entry : PhoneService.callDetailsCache.entrySet())
                    {
                        if (entry == null)
                            continue;

                        if (entry.getValue().get(4) != null && entry.getValue().get(4).length() > 2)
                            continue;

                        int linei = entry.getKey();
                        if (linei <= 0 || linei >= 10)
                            continue;

                        refreshInfo(linei, bImmediate);
                    }

                }

                return;
            }


            acceptButton.setBackgroundColor(Color.parseColor(AppCore.getInstance().getButtonColor(this)));

            line2Button.setBackgroundColor(Color.parseColor(AppCore.getInstance().getButtonColor(this)));
            hangupButton2.setBackgroundColor(Color.parseColor(AppCore.getInstance().getButtonColor(this)));
            conferenceButton2.setBackgroundColor(Color.parseColor(AppCore.getInstance().getButtonColor(this)));

            if (controlsLayout != null && controlsLayout.getVisibility() != View.VISIBLE)
                controlsLayout.setVisibility(View.VISIBLE);


            AppCore.getInstance().log(2, "EVENT, call, UpdateLineButtons, line: " + Integer.toString(line));

            if (line == 1) acceptButton.setBackgroundColor(Color.parseColor(AppCore.getInstance().getSelectedButtonColor(this)));
            else if (line == 2) line2Button.setBackgroundColor(Color.parseColor(AppCore.getInstance().getSelectedButtonColor(this)));
            else if (line == 3) hangupButton2.setBackgroundColor(Color.parseColor(AppCore.getInstance().getSelectedButtonColor(this)));
            else if (line == 4) conferenceButton2.setBackgroundColor(Color.parseColor(AppCore.getInstance().getSelectedButtonColor(this)));

            // A button shows only when its line has a non-empty cache entry.
            if (PhoneService.callDetailsCache.get(1) != null && PhoneService.callDetailsCache.get(1).size() > 0) acceptButton.setVisibility(View.VISIBLE);
            else acceptButton.setVisibility(View.GONE);

            if (PhoneService.callDetailsCache.get(2) != null && PhoneService.callDetailsCache.get(2).size() > 0) line2Button.setVisibility(View.VISIBLE);
            else line2Button.setVisibility(View.GONE);

            if (PhoneService.callDetailsCache.get(3) != null && PhoneService.callDetailsCache.get(3).size() > 0) hangupButton2.setVisibility(View.VISIBLE);
            else hangupButton2.setVisibility(View.GONE);

            if (PhoneService.callDetailsCache.get(4) != null && PhoneService.callDetailsCache.get(4).size() > 0) conferenceButton2.setVisibility(View.VISIBLE);
            else conferenceButton2.setVisibility(View.GONE);


            refreshInfo(line, bImmediate);

        }
        catch(Throwable t)
        { AppCore.getInstance().log(2, "call UpdateLineButtons", t); }
    }



    public void refreshInfo(int line, boolean bImmediate)
    {
        try
        {
            if(PhoneService.instance==null || PhoneService.instance.sipStack == null)
            {
                // log this only if the last warning is old enough (3 hours)
                boolean bWarningReady = false;
                if(AppCore.getInstance().lastWarningTime == 0)
                {
                    bWarningReady = true;
                }
                else
                {
                    // The log is let through when at least 10,800,000 ms (3 h) have passed since
                    // lastWarningTime, or when lastWarningTime lies ahead of elapsedRealtime. This
                    // method reads lastWarningTime but never sets it.
                    if(Engine.nowMillis() - AppCore.getInstance().lastWarningTime >= 60*60*3*1000) bWarningReady = true;
                    if(SystemClock.elapsedRealtime() - AppCore.getInstance().lastWarningTime < 0) bWarningReady = true;
                }

                if(bWarningReady) AppCore.getInstance().log(2, "ERROR, call, RefreshInfo SipStack instance is NULL");

                return;
            }


            // An entry needs at least six fields to pass this check, but fields up to index 9 are
            // read below; a shorter list throws and is logged by the outer catch.
            if(PhoneService.callDetailsCache == null || PhoneService.callDetailsCache.get(line) == null || PhoneService.callDetailsCache.get(line).size() < 6)
            {
                AppCore.getInstance().log(2, "ERROR, call, RefreshInfo epHM is NULL; line: "+Integer.toString(line));
                return;
            }

            List<String> epHM = PhoneService.callDetailsCache.get(line);

            Engine engine = PhoneService.instance.sipStack.engine;
            String sLineDetails;
            if(engine != null && engine.session != null)
                sLineDetails = engine.getLineDetails(line);
            else
                sLineDetails = "";
            if(sLineDetails == null) sLineDetails="";

            String[] slines = sLineDetails.split(",");

            String address = "";
            if(slines != null && slines.length > 5)
                address = slines[2];

            // The static remote number and name are assigned before the contact task starts and
            // before defaultCallName is copied from them.
            remoteNumber = epHM.get(0);
            remoteName = epHM.get(9);

            // Each refresh starts a new task and replaces the static reference; the earlier task
            // is not cancelled here.
            contactDetailsTask = new CallAsyncTask();
            contactDetailsTask.execute(new Context[]{this});
            PhoneService.defaultCallName = remoteName;


            if(activeRow==null) AppCore.getInstance().log(2, "ERROR, call RefreshInfo hangupLayout 3 is NULL");
            if(activeRow2==null) AppCore.getInstance().log(2, "ERROR, call RefreshInfo incomingLayout 3 is NULL");
            if(callFunctionsLayout==null) AppCore.getInstance().log(2, "ERROR, call RefreshInfo callFunctionsLayout 3 is NULL");
            if(endRow==null) AppCore.getInstance().log(2, "ERROR, call RefreshInfo incomingVideoLayout 3 is NULL");
            if(acceptVideoCheckbox==null) AppCore.getInstance().log(2, "ERROR, call RefreshInfo acceptVideoCheckbox 3 is NULL");

            // A non-numeric direction counts as 0. Direction 1 shows the call functions and adds
            // them. Otherwise a field 3 under three characters shows the second row and leaves the
            // first INVISIBLE, keeping its space. A field 4 under three characters shows the
            // functions without adding them, and anything else hides them but keeps their space.
            int direction = AppCore.parseIntOr( epHM.get(1), 0 );
            if(direction == 1)
            {
                activeRow.setVisibility(View.VISIBLE);
                activeRow2.setVisibility(View.GONE);
                callFunctionsLayout.setVisibility(View.VISIBLE);
                endRow.setVisibility(View.GONE);

                addCallFunctions();
            }
            else if (epHM.get(3) == null || epHM.get(3).length() < 3)
            {
                activeRow.setVisibility(View.INVISIBLE);
                activeRow2.setVisibility(View.VISIBLE);
                callFunctionsLayout.setVisibility(View.GONE);
                endRow.setVisibility(View.GONE);

            }
            else if (epHM.get(4) == null || epHM.get(4).length() < 3)
            {
                activeRow.setVisibility(View.VISIBLE);
                activeRow2.setVisibility(View.GONE);
                callFunctionsLayout.setVisibility(View.VISIBLE);
                endRow.setVisibility(View.GONE);
            }
            else
            {
                activeRow.setVisibility(View.VISIBLE);
                activeRow2.setVisibility(View.GONE);
                callFunctionsLayout.setVisibility(View.INVISIBLE);

                endRow.setVisibility(View.GONE);
            }

            String onhold =  epHM.get(8);
            String muted =  epHM.get(7);

            // Only the exact string "false" takes the first branch, and a null field throws.
            // alarmWakeup false pairs with btn_pressed.
            if (onhold.equals("false"))
            {
                PhoneService.instance.alarmWakeup = false;
                holdLayout2.setBackgroundColor(getResources().getColor(R.color.btn_pressed));
            }
            else
            {
                PhoneService.instance.alarmWakeup = true;
                holdLayout2.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            // idleFlag false pairs with btn_pressed, the same pairing setMute uses, so both
            // methods colour the mute button alike.
            if (muted.equals("false"))
            {
                PhoneService.instance.idleFlag=false;
                muteLayout.setBackgroundColor(getResources().getColor(R.color.btn_pressed));
            }
            else
            {
                PhoneService.instance.idleFlag=true;
                muteLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            }



            boolean bNeedNoti = true;
            try
            {
                int activeCallCount;
                // Without a live Call instance the count is taken as one, so the 5000 ms window
                // decides.
                if (Call.instance != null)
                    activeCallCount = Call.instance.getNrOfActiveCalls();
                else
                    activeCallCount = 1;


                // More than one call always notifies and restamps lastStackTime, which keeps the
                // single-call window open after calls drop to one. No call clears the stamp and
                // skips the notification.
                if(activeCallCount>1)
                {
                    PhoneService.lastStackTime = Engine.nowMillis();
                }
                else if(activeCallCount<1)
                {
                    PhoneService.lastStackTime = 0;
                    bNeedNoti = false;
                }
                else
                {
                    // With exactly one call, status is pushed only if lastStackTime is nonzero and
                    // under 5000 ms old, or lies ahead of elapsedRealtime. updateLineButtons
                    // stamps lastStackTime just before calling here, so a refresh it starts at t=0
                    // notifies, while one at t=6000 ms does not.
                    boolean bWarningReady = false;
                    if(PhoneService.lastStackTime == 0)
                    {
                        bWarningReady = true;
                    }
                    else
                    {
                        if(Engine.nowMillis() - PhoneService.lastStackTime >= 1000*5) bWarningReady = true;
                        if(SystemClock.elapsedRealtime() - PhoneService.lastStackTime < 0) bWarningReady = true;
                    }

                    if(bWarningReady) bNeedNoti = false;
                }

            }
            catch(Throwable t)
            {
                AppCore.getInstance().log(3, "phoneservice AddToCallLog", t);
                bNeedNoti = false;
            }

            if(bNeedNoti)
            {
                if (PhoneService.instance != null && PhoneService.instance.sipStack != null)
                {
                    if (bImmediate)
                    {
                        Engine statusEngine = PhoneService.instance.sipStack.engine;
                        String notStr;
                        if (statusEngine == null)
                            notStr = "Not Initialized";
                        else
                            notStr = statusEngine.getStatus(line, 0);
                        if (notStr != null && notStr.length() > 0)
                        {
                            if(notStr.indexOf(", ")<0)
                            { notStr = "EVENT,STATUS," + Integer.toString(line) + "," + notStr; }

                            AppCore.getInstance().log(2, "EVENT,Call process multiline notification (d): " + notStr);
                            PhoneService.instance.processNotification(notStr);
                        }
                    }
                    else
                    {
                        // Any pending delayed refresh is cancelled first, so only the latest call
                        // to this method fires after 5000 ms, for its own line.
                        if (refreshHandler != null) refreshHandler.removeCallbacksAndMessages(null);
                        refreshHandler = null;

                        refreshHandler = new Handler();
                        refreshHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {

                                    // PhoneService and its stack are checked again because either
                                    // can change during the 5000 ms delay.
                                    if (PhoneService.instance == null)
                                    {
                                        AppCore.getInstance().log(2, "ERROR, call RefreshInfo inner PhoneService.instance is NULL");
                                        return;
                                    }
                                    else if (PhoneService.instance.sipStack == null)
                                    {
                                        AppCore.getInstance().log(2, "ERROR, call RefreshInfo inner sipstack is NULL");
                                        return;
                                    }
                                    Engine statusEngine = PhoneService.instance.sipStack.engine;
                                    String notStr;
                                    if (statusEngine == null)
                                        notStr = "Not Initialized";
                                    else
                                        notStr = statusEngine.getStatus(line, 0);
                                    if (notStr != null && notStr.length() > 0)
                                    {
                                        if (notStr.indexOf(", ") < 0) {notStr = "EVENT,STATUS," + Integer.toString(line) + "," + notStr;}

                                        AppCore.getInstance().log(2, "EVENT,Call process multiline notification (d): " + notStr);
                                        PhoneService.instance.processNotification(notStr);
                                    }
                                }
                                catch (Throwable t)
                                {
                                    AppCore.getInstance().log(2, "call RefreshInfoPostDelayed", t);
                                }
                            }
                        }, 5000);
                    }
                }
            }

        }
        catch(Throwable t)
        {
            AppCore.getInstance().log(2, "call RefreshInfo", t);
        }

    }

    public static Call instance = null;

}
