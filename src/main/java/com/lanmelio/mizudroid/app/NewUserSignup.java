/*
 * Runs the new-account signup screen. onCreate decides which form rows to show, using either a
 * server-supplied field list or the configured signup URI template. createUser validates the input
 * and sends it. Replies come back through signupHandler for CreateUserThread requests, or through
 * httpResponseHandler for requests made with AppCore.httpRequest. The static *Value strings,
 * formFields and the static instance reference carry data between the UI callbacks, the worker
 * threads and the reply handlers. Accepted replies store credentials and contact data as AppCore
 * settings and may hand off to SmsCodeVerify.
 */
package com.lanmelio.mizudroid.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.calllog.AppCore;
import app.calllog.WorkerThread;
import app.calllog.UserSignupPhotoListener;
import app.tunnel.Engine;

import sip.phone.app.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for the signup form. The view references are bound in onCreate, and the static members
 * outlive any single activity instance.
 */
public class NewUserSignup extends MyBaseActivity {
    /**
     * These hold the values read by the last createUser call and are static so signupHandler and
     * onActivityResult can read them later. After createUser runs, name, phone, address, country,
     * birthday, gender and the two forgot-password values hold their URL-encoded forms. Username,
     * password, email, first name and last name stay as typed, only trimmed.
     */
    public static String usernameValue = "";
    public static String passwordValue = "";
    public static String emailValue = "";
    public static String nameValue = "";
    public static String firstNameValue = "";
    public static String lastNameValue = "";
    public static String phoneValue = "";
    public static String addressValue = "";
    public static String countryValue = "";
    public static String birthdayValue = "";
    public static String genderValue = "";
    public static String forgotQuestionValue = "";
    public static String forgotAnswerValue = "";
    /**
     * Holds the signup URI after all placeholder and extra-key substitution; it is the URL handed
     * to CreateUserThread. Only the static-form path of createUser assigns it.
     */
    public static String requestUri = "";
    /**
     * Picture file that onActivityResult decodes and attaches to the outgoing mail.
     */
    public File pictureFile;
    /**
     * Assigned in onCreate and set to null in onDestroy. The static handler reaches the live
     * activity through this reference, so the overlay step it guards is skipped once the activity
     * is gone.
     */
    public static NewUserSignup instance;

    /**
     * Input widgets bound in onCreate. createUser reads them only on the static-form path, taken
     * when Engine.formFieldsUri is empty.
     */
    public EditText usernameField = null;
    public EditText passwordField = null;
    public EditText emailField = null;
    public EditText fullNameField = null;
    public EditText firstNameField = null;
    public EditText lastNameField = null;
    public EditText phoneField = null;
    public EditText addressField = null;
    public EditText countryField = null;
    public EditText birthdayField = null;
    public EditText genderField = null;
    public EditText extraField = null;
    public EditText forgotQuestionField = null;
    public EditText forgotAnswerField = null;

    /**
     * Each form row is a label layout plus an input layout, and onCreate shows both together.
     * createUser checks a value only when its input layout is VISIBLE, so a hidden row is never
     * validated, whatever the field holds.
     */
    public LinearLayout usernameLabelLayout = null;
    public LinearLayout usernameLayout = null;

    public LinearLayout passwordLabelLayout = null;
    public LinearLayout passwordLayout = null;

    public LinearLayout passwordVerifyLabelLayout = null;
    public LinearLayout passwordVerifyLayout = null;

    /**
     * Filled from the DID-list reply in httpResponseHandler: a single number goes into
     * customDidField, a comma list into customDidSpinner. Whichever of the two is visible
     * overrides the phone value in createUser.
     */
    public LinearLayout customDidLabelLayout = null;
    public EditText customDidField = null;
    public Spinner customDidSpinner = null;

    public LinearLayout emailLabelLayout = null;
    public LinearLayout emailLayout = null;

    public LinearLayout fullNameLabelLayout = null;
    public LinearLayout fullNameLayout = null;

    public LinearLayout firstNameLabelLayout = null;
    public LinearLayout firstNameLayout = null;

    public LinearLayout lastNameLabelLayout = null;
    public LinearLayout lastNameLayout = null;

    public LinearLayout phoneLabelLayout = null;
    public LinearLayout phoneLayout = null;

    public LinearLayout addressLabelLayout = null;
    public LinearLayout addressLayout = null;

    public LinearLayout pictureLabelLayout = null;
    public LinearLayout pictureLayout = null;

    public LinearLayout countryLabelLayout = null;
    public LinearLayout countryLayout = null;

    public LinearLayout birthdayLabelLayout = null;
    public LinearLayout birthdayLayout = null;

    public LinearLayout genderLabelLayout = null;
    public LinearLayout genderLayout = null;

    public LinearLayout extraLabelLayout = null;
    public LinearLayout extraLayout = null;

    public LinearLayout forgotQuestionLabelLayout = null;
    public LinearLayout forgotQuestionLayout = null;

    public LinearLayout forgotAnswerLabelLayout = null;
    public LinearLayout forgotAnswerLayout = null;

    /**
     * Progress overlay shown while a CreateUserThread request is running. signupHandler hides it
     * at the start of each message while the activity is alive.
     */
    public RelativeLayout pbarLayout = null;

    public LinearLayout privacyPolicyLayout = null;
    public CheckBox privacyCheckBox = null;

    /**
     * Rows from the dynamic form-field reply, each laid out as [name, displayName, type, value,
     * mandatory, validation]. Index 3 starts as the server default and createUser overwrites it
     * with the user's entry. Row position i also fixes the view ids: i+100 for the label and
     * i+1000 for the input.
     */
    public static List<List<String>> formFields;
    /**
     * Parallel lists filled from the country-list reply. Both start with an empty entry, so the
     * name at index k always pairs with the code at index k, and a select spinner initially shows
     * a blank choice.
     */
    public List<String> countryNames = null;
    public List<String> countryCodes = null;
    public ProgressDialog progressDialog = null;

    public LinearLayout formContentLayout = null;
    /**
     * Set when the premium button of the account-type dialog is pressed.
     */
    public boolean premiumSelected;

    /**
     * Built with the no-argument Handler constructor during class initialisation, so messages run
     * on that thread's Looper rather than on CreateUserThread. Each message carries "action" and
     * "result", and optionally "smsverify_answer" and "start_smsverify". The handler decides
     * success or failure, saves fields found in the reply, then either starts SmsCodeVerify or
     * shows the server message.
     */
    public static Handler signupHandler = new Handler() {
        @Override
        public void handleMessage(Message mesg) {
            try {
                Bundle bundle = mesg.getData();
                // Hide the overlay before any other check so it also disappears on the failure
                // paths that return below.
                if (instance != null && instance.pbarLayout != null) {
                    instance.pbarLayout.setVisibility(View.GONE);
                }

                // A message without a Bundle is only logged. The activity stays open and the user
                // can press create again.
                if (bundle == null) {
                    AppCore.getInstance().log(3, "ERROR, newusersignup threadHandler Bundle is NULL");
                    return;
                }
                String action = bundle.getString("action");

                String answer = bundle.getString("smsverify_answer");
                // Without a second signup URI the thread passes the reply only under "result".
                if (answer == null) answer = bundle.getString("result");
                if (answer == null) {
                    answer = "";
                }
                // Stripping quotes turns a JSON-style reply such as {"user_id":"42"} into
                // {user_id:42}, so the plain markers used below ("message:", "user_id:") can match
                // it.
                answer = answer.replace("\"", "");
                String lcanswer = answer.toLowerCase();
                
                String uri = getNewUserUri();

                // ERRORSTRING is read from the configuration attached to the signup URI. It is
                // lowercased so the test against the lowercased reply is case-insensitive.
                String errormsg = AppCore.getConfigValue(uri, "ERRORSTRING");
                if (errormsg == null)
                    errormsg = "";
                errormsg = errormsg.toLowerCase();

                // The text shown to the user is the "message:" field, else the "msg:" field, else
                // the whole reply. Any non-empty reply therefore yields a non-empty toast.
                String resultmsg = AppCore.extractField(answer, "message:");
                if (resultmsg == null || resultmsg.length() < 1) {
                    resultmsg = AppCore.extractField(answer, "msg:");
                }
                if (resultmsg == null || resultmsg.trim().length() < 1) {
                    resultmsg = answer;
                }

                // A reply fails when it is empty, contains "error" in any case, or contains the
                // configured ERRORSTRING. For example, the text "ERROR, newuser CreateUserHttps
                // exception", sent by CreateUserThread when a request throws, matches the second
                // test and is shown as a toast. Returning here leaves the activity open for
                // another attempt.
                if (answer.length() < 1 || lcanswer.indexOf("error") >= 0 || (errormsg.length() > 0 && lcanswer.indexOf(errormsg) >= 0)) {
                    AppCore.getInstance().log(2, "ERROR, New user creation failed: " + answer);
                    AppCore.getInstance().log(1, "ERROR," + resultmsg);
                    instance.showToast(resultmsg);
                    return;
                } else {
                    // SUCCESSSTRING is optional. When it is configured, a reply that lacks it also
                    // counts as a failure even though it carries no error text. When it is empty,
                    // every reply that passed the error test is accepted.
                    String successmsg = AppCore.getConfigValue(uri, "SUCCESSSTRING");
                    if (successmsg == null)
                        successmsg = "";
                    successmsg = successmsg.toLowerCase();
                    if (successmsg.length() > 0) {
                        if (lcanswer.indexOf(successmsg) < 0) {
                            AppCore.getInstance().log(1, "ERROR," + resultmsg);
                            AppCore.getInstance().log(2, "ERROR, New user creation failed, does not contain SUCCESSSTRING" + answer);
                            instance.showToast(resultmsg);
                            return;
                        } else {
                            AppCore.getInstance().log(1, "EVENT," + resultmsg);
                            AppCore.getInstance().log(2, "EVENT, New user creation SUCCEDED" + answer);
                        }
                    }
                }
                // Only CreateUserThread sets this flag, and only for the "finishactivity" request
                // when a second signup URI is configured.
                String start_smsverify = bundle.getString("start_smsverify");
                
                // The user id is stored as soon as it is found, even when SMS verification
                // follows, because the flow below forwards it to SmsCodeVerify as well.
                String userid = AppCore.extractField(answer, "user_id:");
                if (userid == null || userid.length() < 1) {
                    userid = AppCore.extractField(answer, "userid:");
                }
                if (userid != null && userid.length() > 0) {
                    AppCore.getInstance().setSetting("userid", userid);
                }
                
                // Marker pairs come from the signup URI configuration. A value is the text between
                // the first BEGIN and the next END after it. For example, BEGIN "<id>", END
                // "</id>" and the reply "<r><id>77</id></r>" give "77".
                String useridBegin = AppCore.getConfigValue(uri, "USERID_BEGIN");
                String useridEnd = AppCore.getConfigValue(uri, "USERID_END");

                String usernameBegin = AppCore.getConfigValue(uri, "USERNAME_BEGIN");
                String usernameEnd = AppCore.getConfigValue(uri, "USERNAME_END");

                String passwordBegin = AppCore.getConfigValue(uri, "PASSWORD_BEGIN");
                String passwordEnd = AppCore.getConfigValue(uri, "PASSWORD_END");

                String calleridBegin = AppCore.getConfigValue(uri, "CALLERID_BEGIN");
                String calleridEnd = AppCore.getConfigValue(uri, "CALLERID_END");

                String nameBegin = AppCore.getConfigValue(uri, "NAME_BEGIN");
                String nameEnd = AppCore.getConfigValue(uri, "NAME_END");

                String emailBegin = AppCore.getConfigValue(uri, "EMAIL_BEGIN");
                String emailEnd = AppCore.getConfigValue(uri, "EMAIL_END");

                String currentdata = "";

                // Each block needs both markers configured and both present in order. currentdata
                // is reused as scratch space by every block.
                if (emailBegin.length() > 0 && emailEnd.length() > 0 && answer.indexOf(emailBegin) >= 0 && answer.indexOf(emailEnd, answer.indexOf(emailBegin) + emailBegin.length()) >= 0) {
                    currentdata = answer.substring(answer.indexOf(emailBegin) + emailBegin.length(), answer.indexOf(emailEnd, answer.indexOf(emailBegin) + emailBegin.length()));
                    AppCore.getInstance().setSetting("email", currentdata);
                    AppCore.getInstance().log(2, "EVENT,newusersignup VerifyThreadHandler NEW email saved: " + currentdata);
                }
                if (nameBegin.length() > 0 && nameEnd.length() > 0 && answer.indexOf(nameBegin) >= 0 && answer.indexOf(nameEnd, answer.indexOf(nameBegin) + nameBegin.length()) >= 0) {
                    currentdata = answer.substring(answer.indexOf(nameBegin) + nameBegin.length(), answer.indexOf(nameEnd, answer.indexOf(nameBegin) + nameBegin.length()));
                    AppCore.getInstance().setSetting("name", currentdata);
                    AppCore.getInstance().log(2, "EVENT,newusersignup VerifyThreadHandler NEW name saved: " + currentdata);
                }
                // The value between the caller-id markers is saved under the "username" setting,
                // which is separate from the "sipusername" setting written below.
                if (calleridBegin.length() > 0 && calleridEnd.length() > 0 && answer.indexOf(calleridBegin) >= 0 && answer.indexOf(calleridEnd, answer.indexOf(calleridBegin) + calleridBegin.length()) >= 0) {
                    currentdata = answer.substring(answer.indexOf(calleridBegin) + calleridBegin.length(), answer.indexOf(calleridEnd, answer.indexOf(calleridBegin) + calleridBegin.length()));
                    AppCore.getInstance().setSetting("username", currentdata);
                    AppCore.getInstance().log(2, "EVENT,newusersignup VerifyThreadHandler NEW callerid saved: " + currentdata);
                }
                // Written after the "user_id:" lookup above, so a value found between the USERID
                // markers replaces the one stored there.
                if (useridBegin.length() > 0 && useridEnd.length() > 0 && answer.indexOf(useridBegin) >= 0 && answer.indexOf(useridEnd, answer.indexOf(useridBegin) + useridBegin.length()) >= 0) {
                    currentdata = answer.substring(answer.indexOf(useridBegin) + useridBegin.length(), answer.indexOf(useridEnd, answer.indexOf(useridBegin) + useridBegin.length()));
                    AppCore.getInstance().setSetting("userid", currentdata);
                    AppCore.getInstance().log(2, "EVENT,newusersignup VerifyThreadHandler NEW userid saved: " + currentdata);
                }

                String sipusername = "";
                String sippassword = "";

                // SIP credentials are taken from the marker pair first. If that gives nothing, the
                // field names sip_username, sipusername and username are tried in that order; the
                // password uses the same pattern.
                if (usernameBegin.length() > 0 && usernameEnd.length() > 0 && answer.indexOf(usernameBegin) >= 0 && answer.indexOf(usernameEnd, answer.indexOf(usernameBegin) + usernameBegin.length()) >= 0) {
                    sipusername = answer.substring(answer.indexOf(usernameBegin) + usernameBegin.length(), answer.indexOf(usernameEnd, answer.indexOf(usernameBegin) + usernameBegin.length()));
                }
                if (passwordBegin.length() > 0 && passwordEnd.length() > 0 && answer.indexOf(passwordBegin) >= 0 && answer.indexOf(passwordEnd, answer.indexOf(passwordBegin) + passwordBegin.length()) >= 0) {
                    sippassword = answer.substring(answer.indexOf(passwordBegin) + passwordBegin.length(), answer.indexOf(passwordEnd, answer.indexOf(passwordBegin) + passwordBegin.length()));
                }

                if (sipusername == null || sipusername.length() < 1) {
                    sipusername = AppCore.extractField(answer, "sip_username");
                }
                if (sipusername == null || sipusername.length() < 1) {
                    sipusername = AppCore.extractField(answer, "sipusername");
                }
                if (sipusername == null || sipusername.length() < 1) {
                    sipusername = AppCore.extractField(answer, "username");
                }
                if (sipusername == null) {
                    sipusername = "";
                }
                if (sippassword == null || sippassword.length() < 1) {
                    sippassword = AppCore.extractField(answer, "sip_password");
                }
                if (sippassword == null || sippassword.length() < 1) {
                    sippassword = AppCore.extractField(answer, "sippassword");
                }
                if (sippassword == null || sippassword.length() < 1) {
                    sippassword = AppCore.extractField(answer, "password");
                }
                if (sippassword == null) {
                    sippassword = "";
                }


                // Credentials are stored only when SMS verification is not starting. In the
                // verification flow they travel to SmsCodeVerify in the intent instead.
                if ((start_smsverify == null || !start_smsverify.equals("true")) && sipusername.length() > 0) {
                    AppCore.getInstance().setSetting("sipusername", sipusername);
                    AppCore.getInstance().log(2, "EVENT,newusersignup VerifyThreadHandler NEW username saved: " + sipusername);
                }
                if ((start_smsverify == null || !start_smsverify.equals("true")) && sippassword.length() > 0) {
                    AppCore.getInstance().setSetting("password", sippassword);
                    AppCore.getInstance().log(2, "EVENT,newusersignup VerifyThreadHandler NEW password saved");
                }


                if (sipusername.length() < 1) {
                    sipusername = usernameValue;
                }
                if (sippassword.length() < 1) {
                    sippassword = passwordValue;
                }
                if (start_smsverify != null && start_smsverify.equals("true")) {
                    // The intent passes the raw reply and the user id so SmsCodeVerify can
                    // continue from the server's answer.
                    Intent verifyIntent = new Intent(instance, SmsCodeVerify.class);
                    verifyIntent.putExtra("username", sipusername);
                    verifyIntent.putExtra("password", sippassword);
                    verifyIntent.putExtra("smsverify_answer", answer);
                    verifyIntent.putExtra("smsverify_userid", userid);
                    instance.startActivity(verifyIntent);
                }
                else if (resultmsg.length() > 0 && instance != null) {
                    // Without SMS verification, the server message is shown even on success.
                    AppCore.getInstance().log(2, "EVENT, newusersignup threadHandler display status message: " + resultmsg);
                    instance.showToast(resultmsg);
                }

                // Only the main signup request carries "finishactivity", so replies to the
                // phone-lock request never close the screen. Failures returned earlier, which also
                // keeps the activity open.
                if (action != null && action.equals("finishactivity")) {
                    instance.finish();
                }

            } catch (Throwable t) {
                AppCore.getInstance().log(2, "newusersignup threadHandler", t);
            }
        }
    };

    /**
     * Reads the "new_user_reg_uri" setting, which is stored URL-encoded, then decodes and trims
     * it. A missing setting, or a malformed % escape that makes URLDecoder throw, yields "".
     */
    public static String getNewUserUri() {
        try {
            String uri = AppCore.getInstance().getSetting("new_user_reg_uri", false);
            if (uri == null)
                uri = "";
            uri = URLDecoder.decode(uri, "UTF-8");
            return uri.trim();
        } catch (Throwable t) {
            AppCore.getInstance().log(2, "newusersignup GetUriNU", t);
        }
        return "";
    }

    /**
     * Same decoding as getNewUserUri, applied to Engine.secondSignupUri, with "" on null or
     * failure.
     */
    public static String getSecondUri() {
        try {
            String uri = Engine.secondSignupUri;
            if (uri == null)
                uri = "";
            uri = URLDecoder.decode(uri, "UTF-8");
            return uri.trim();
        } catch (Throwable t) {
            AppCore.getInstance().log(2, "newusersignup GetUriSecondNU", t);
        }
        return "";
    }

    /**
     * Initialising a TLS SSLContext with null key and trust managers selects the installed
     * providers' default managers. Setting the result as the default factory affects every
     * HttpsURLConnection the process opens afterwards.
     */
    public static void initDefaultTls() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Throwable t) {
            AppCore.getInstance().log(2, "newuser TrustEveryone", t);
        }
    }

    /**
     * One-shot worker for a single signup-related request. Set url and action before start(). On
     * success or failure it posts a message to signupHandler, with the reply or an ERROR text
     * under "result" and the action under "action".
     */
    public class CreateUserThread extends Thread {
        public String url = "";
        public String action = "";

        @Override
        public void run() {
            // stage is updated before each step and included in the catch log, so a failure can be
            // located. The HTTPS path uses values 2 to 46 and the HTTP path uses 100 to 143.
            int stage = 100;

            // The branch is chosen by "https:" appearing anywhere in the lowercased URL, not only
            // at its start.
            if (url.toLowerCase().indexOf("https:") >= 0) {
                setName("CreateUserHttps");
                AppCore.getInstance().log(2, "EVENT, newusersignup HttpRequest (action: " + action + ") secure https: " + url);
                // The default TLS factory is reinstalled before every HTTPS request.
                initDefaultTls();

                HttpsURLConnection conn = null;
                BufferedReader reader = null;

                try {
                    stage = 2;
                    String post = AppCore.getConfigValue(url, "POSTDATA");
                    URL u = null;
                    if (post != null && post.length() > 2) {
                        String tmp = url;
                        if (tmp.indexOf("?") > 0) {
                            tmp = tmp.substring(0, tmp.indexOf("?"));
                        }
                        AppCore.getInstance().log(2, "EVENT, newusersignup HttpRequest secure POST URI: " + tmp);
                        u = new URL(tmp);
                    }
                    else {
                        AppCore.getInstance().log(2, "EVENT, newusersignup HttpRequest secure GET URI: " + url);
                        u = new URL(url);
                    }

                    stage = 3;
                    conn = (HttpsURLConnection) u.openConnection();
                    stage = 22;
                    // Connect times out after 12 s and reads after 25 s. Either timeout throws
                    // into the catch, which reports an ERROR result.
                    conn.setConnectTimeout(12000);
                    stage = 23;
                    conn.setReadTimeout(25000);

                    stage = 4;
                    String ct = AppCore.getConfigValue(url, "CONTENTTYPE");
                    if (ct != null && ct.length() > 0) {
                        conn.setRequestProperty("Content-Type", ct);
                    }

                    stage = 5;
                    if (post != null && post.length() > 2) {
                        conn.setRequestMethod("POST");

                        byte[] postData = post.getBytes("UTF-8");

                        stage = 10;
                        // Errors while writing the body are only logged. The request still
                        // proceeds with whatever was sent, and both streams are closed before
                        // connecting.
                        OutputStream os = conn.getOutputStream();
                        stage = 11;
                        AppCore.getInstance().log(2, "EVENT,newusersignup HttpRequest secure set method POST with data: " + post);

                        DataOutputStream wr = null;
                        if (os == null) {
                            stage = 12;
                            AppCore.getInstance().log(2, "ERROR,newusersignup HttpRequest secure add POST data OutputStream is NULL");
                        }
                        else {
                            stage = 14;
                            try {
                                wr = new DataOutputStream(os);
                                stage = 15;
                                wr.write(postData);
                            } catch (Throwable t) {
                                AppCore.getInstance().log(2, "newusersignup HttpRequest secure prepare POST data", t);
                            }
                        }
                        stage = 17;
                        if (wr != null) {
                            wr.flush();
                            wr.close();
                        }
                        if (os != null) {
                            os.close();
                        }
                    } else {
                        stage = 21;
                        conn.setRequestMethod("GET");
                        AppCore.getInstance().log(2, "EVENT,newusersignup HttpRequest secure set method GET");
                    }
                    stage = 31;
                    conn.connect();
                    stage = 32;
                    // HttpURLConnection.getInputStream throws for error status codes, so a 4xx or
                    // 5xx reply lands in the catch and is reported as an ERROR result rather than
                    // as its body.
                    reader = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                    stage = 33;
                    String line;
                    StringBuffer buffer = new StringBuffer("");
                    String lineseparator = System.getProperty("line.separator");
                    stage = 34;
                    // Reading stops after 1,000,000 lines. Empty lines are dropped and each kept
                    // line gets the platform separator, so "a\n\nb" becomes "a"+sep+"b"+sep.
                    int cnt = 0;
                    final int MAXCNT = 1000000;
                    while ((line = reader.readLine()) != null) {
                        if (++cnt > MAXCNT) {
                            stage = 36;
                            AppCore.getInstance().log(5, "EVENT, newusersignup HttpRequest secure max read exceeded");
                            break;
                        }
                        stage = 35;
                        if (line.length() > 0) {
                            buffer.append(line + lineseparator);
                        }
                    }
                    stage = 40;
                    reader.close();
                    reader = null;
                    conn.disconnect();
                    stage = 41;
                    conn = null;
                    // The raw reply is also copied into Settings.lastSavedValue.
                    synchronized (Settings.lastSavedValue) {
                        Settings.lastSavedValue = buffer.toString();
                    }

                    AppCore.getInstance().log(4, "EVENT, newusersignup HttpRequest secure answer: " + buffer.toString());

                    stage = 42;
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    msg.what = 0;
                    bundle.putString("action", action);
                    bundle.putString("result", buffer.toString());
                    stage = 43;
                    // The SMS-verification flags are added only for the main "finishactivity"
                    // request, and only when the second signup URI is longer than 3 characters.
                    if ("finishactivity".equals(action) && Engine.secondSignupUri != null && Engine.secondSignupUri.length() > 3) {
                        stage = 44;
                        bundle.putString("smsverify_answer", buffer.toString());
                        bundle.putString("start_smsverify", "true");
                    }

                    stage = 45;
                    msg.setData(bundle);
                    stage = 46;
                    signupHandler.sendMessage(msg);

                } catch (Throwable t) {
                    // The ERROR text sent here fails signupHandler's "error" test, so the user
                    // sees a toast and the overlay is hidden.
                    AppCore.getInstance().log(3, "newusersignup HttpRequest secure (" + stage + ") " + url, t);
                    try {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        msg.what = 0;
                        bundle.putString("result", "ERROR, newuser CreateUserHttps exception");
                        bundle.putString("action", action);
                        msg.setData(bundle);
                        signupHandler.sendMessage(msg);
                    } catch (Throwable t2) {
                    }
                }

                // After a successful read both references are already null. This cleanup matters
                // only when the try block threw part-way.
                if (conn != null) {
                    try {
                        conn.disconnect();
                        conn = null;
                    } catch (Throwable t3) {
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (Throwable t2) {
                    }
                }
            } else {
                // Plain-HTTP path with the same POST/GET choice, body handling, line cap and
                // result message as the HTTPS path. It also turns caching off, disables user
                // interaction and follows redirects.
                stage = 100;
                HttpURLConnection conn = null;
                BufferedReader reader = null;
                try {
                    setName("CreateUserHttp");
                    stage = 102;
                    String post = AppCore.getConfigValue(url, "POSTDATA");
                    URL u = null;
                    if (post != null && post.length() > 2) {
                        String tmp = url;
                        if (tmp.indexOf("?") > 0) {
                            tmp = tmp.substring(0, tmp.indexOf("?"));
                        }
                        AppCore.getInstance().log(2, "EVENT, newusersignup HttpRequest (action: " + action + ") POST URI: " + tmp);
                        u = new URL(tmp);
                    }
                    else {
                        AppCore.getInstance().log(2, "EVENT, newusersignup HttpRequest (action: " + action + ") GET URI: " + url);
                        u = new URL(url);
                    }

                    stage = 103;
                    conn = (HttpURLConnection) u.openConnection();

                    stage = 104;
                    String ct = AppCore.getConfigValue(url, "CONTENTTYPE");
                    if (ct != null && ct.length() > 0) {
                        stage = 105;
                        conn.setRequestProperty("Content-Type", ct);
                    }
                    stage = 106;
                    conn.setConnectTimeout(12000);
                    conn.setReadTimeout(25000);
                    stage = 107;
                    // setDefaultUseCaches changes the default for URLConnections created later in
                    // the process, not only for this one.
                    conn.setDefaultUseCaches(false);
                    conn.setUseCaches(false);
                    stage = 110;
                    conn.setAllowUserInteraction(false);
                    stage = 111;
                    conn.setInstanceFollowRedirects(true);

                    stage = 112;
                    conn.setDoOutput(false);
                    conn.setDoInput(true);
                    OutputStream os = null;
                    DataOutputStream wr = null;

                    stage = 113;
                    if (post != null && post.length() > 2) {
                        stage = 114;
                        conn.setRequestMethod("POST");

                        byte[] postData = post.getBytes("UTF-8");

                        stage = 115;
                        os = conn.getOutputStream();
                        stage = 116;
                        AppCore.getInstance().log(2, "EVENT,newusersignup HttpRequest set method POST with data: " + post);
                        if (os == null) {
                            stage = 117;
                            AppCore.getInstance().log(2, "ERROR,newusersignup HttpPostRequest add data OutputStream is NULL");
                        }
                        else {
                            stage = 121;
                            try {
                                wr = new DataOutputStream(os);
                                wr.write(postData);
                            } catch (Throwable t) {
                                AppCore.getInstance().log(2, "newusersignup HttpPostRequest prepare data", t);
                            }
                        }
                        stage = 122;
                        if (wr != null) {
                            wr.flush();
                            wr.close();
                            wr = null;
                        }

                        if (os != null) {
                            os.close();
                            os = null;
                        }
                    }
                    else {
                        stage = 124;
                        conn.setRequestMethod("GET");
                        AppCore.getInstance().log(2, "EVENT,newusersignup HttpRequest set method GET");
                    }

                    stage = 125;
                    // getResponseCode sends the request and reads the status, so the connection is
                    // already open. The connect call that follows then does nothing.
                    conn.getResponseCode();
                    stage = 126;
                    conn.connect();
                    stage = 131;
                    reader = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                    stage = 134;
                    String line;
                    StringBuffer buffer = new StringBuffer("");
                    String lineseparator = System.getProperty("line.separator");
                    int cnt = 0;
                    final int MAXCNT = 1000000;
                    stage = 135;
                    while ((line = reader.readLine()) != null) {
                        if (++cnt > MAXCNT) {
                            stage = 136;
                            AppCore.getInstance().log(5, "EVENT, newusersignup HttpRequest max read exceeded");
                            break;
                        }
                        if (line.length() > 0) {
                            buffer.append(line + lineseparator);
                        }
                    }
                    try {
                        reader.close();
                        reader = null;
                    } catch (Throwable t) {
                    }
                    try {
                        conn.disconnect();
                        conn = null;
                    } catch (Throwable t) {
                    }

                    stage = 138;
                    // Copies the raw reply into Settings.lastSavedValue, as the HTTPS path does.
                    synchronized (Settings.lastSavedValue) {
                        Settings.lastSavedValue = buffer.toString();
                    }

                    stage = 139;
                    AppCore.getInstance().log(4, "EVENT, newusersignup HttpRequest answer: " + buffer.toString());

                    stage = 140;
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    msg.what = 0;
                    bundle.putString("action", action);
                    bundle.putString("result", buffer.toString());

                    stage = 141;
                    // Same rule as the HTTPS path: the SMS-verification flags go only with the
                    // "finishactivity" request when a second signup URI is set.
                    if ("finishactivity".equals(action) && Engine.secondSignupUri != null && Engine.secondSignupUri.length() > 3) {
                        stage = 142;
                        bundle.putString("smsverify_answer", buffer.toString());
                        bundle.putString("start_smsverify", "true");
                    }

                    stage = 143;
                    msg.setData(bundle);
                    signupHandler.sendMessage(msg);
                } catch (Throwable t) {
                    // Any failure sends an ERROR result, which signupHandler treats as failed and
                    // shows as a toast.
                    AppCore.getInstance().log(2, "newusersignup CreateUser HTTP request (" + stage + ") " + url, t);
                    try {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        msg.what = 0;
                        bundle.putString("result", "ERROR, newusersignup CreateUserHttp exception");
                        bundle.putString("action", action);
                        msg.setData(bundle);
                        signupHandler.sendMessage(msg);
                    } catch (Throwable t2) {
                    }
                }
                if (conn != null) {
                    try {
                        conn.disconnect();
                        conn = null;
                    } catch (Throwable t) {
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (Throwable t) {
                    }
                }
            }
        }
    }

    /**
     * Validates and submits the signup form in one of two modes. With no formFieldsUri it reads
     * the fixed fields, checks each visible one, fills the URI template and starts
     * CreateUserThread. Otherwise it reads the server-defined fields and sends them through
     * AppCore.httpRequest. The first failing check shows a toast and returns without sending
     * anything.
     */
    public void createUser() {
        try {
            if (Engine.formFieldsUri == null || Engine.formFieldsUri.length() <= 0) {
                // Every fixed field is read whether or not its row is visible; only the later
                // checks depend on visibility.
                usernameValue = usernameField.getText().toString().trim();                
                passwordValue = passwordField.getText().toString().trim();
                emailValue = emailField.getText().toString().trim();
                
                nameValue = fullNameField.getText().toString().trim();
                
                firstNameValue = firstNameField.getText().toString().trim();
                lastNameValue = lastNameField.getText().toString().trim();

                phoneValue = phoneField.getText().toString().trim();

                addressValue = addressField.getText().toString().trim();

                countryValue = countryField.getText().toString().trim();

                birthdayValue = birthdayField.getText().toString().trim();

                genderValue = genderField.getText().toString().trim();

                String extra = extraField.getText().toString().trim();

                forgotQuestionValue = forgotQuestionField.getText().toString().trim();
                forgotAnswerValue = forgotAnswerField.getText().toString().trim();

                // The spinner is checked second, so when both DID widgets are visible its
                // selection wins over the text field.
                if (customDidField.getVisibility() == View.VISIBLE) {
                    phoneValue = customDidField.getText().toString().trim();
                }
                if (customDidSpinner.getVisibility() == View.VISIBLE) {
                    phoneValue = customDidSpinner.getSelectedItem().toString().trim();
                }

                // The minimum length is 3 when unique usernames are required, otherwise 1. The
                // pattern allows 2 to 120 letters, digits, '*', '.', '_' or '-'. For example,
                // "bob.smith" passes and "bob smith" fails on the space.
                if (usernameLayout.getVisibility() == View.VISIBLE) {
                    int minlength = 3;
                    if (!AppCore.getInstance().isUniqueUsernameRequired()) {
                        minlength = 1;
                    }

                    if (usernameValue == null || usernameValue.length() < 1) {
                        showToast(getResources().getString(R.string.err_msg_4));
                        return;
                    }
                    if (usernameValue.length() < minlength) {
                        showToast(getResources().getString(R.string.err_msg_9) + " " + Integer.toString(4));
                        return;
                    }
                    if (!usernameValue.matches("^[A-Za-z0-9*._-]{2,120}$")) {
                        showToast(getResources().getString(R.string.err_msg_10));
                        return;
                    }
                }

                // The password must be at least 4 characters and use the same character set and 2
                // to 120 length as the username.
                if (passwordLayout.getVisibility() == View.VISIBLE) {
                    if (passwordValue == null || passwordValue.length() < 1) {
                        showToast(getResources().getString(R.string.err_msg_5));
                        return;
                    }
                    
                    if (passwordValue.length() < 4) {
                        showToast(getResources().getString(R.string.err_msg_11) + " " + Integer.toString(4));
                        return;
                    }
                    if (!passwordValue.matches("^[A-Za-z0-9*._-]{2,120}$")) {
                        showToast(getResources().getString(R.string.err_msg_12));
                        return;
                    }
                }

                // A visible DID widget requires 3 to 25 digits or '+' characters. For example,
                // "+4930123" passes and "030-123" fails on the hyphen.
                if (customDidField.getVisibility() == View.VISIBLE
                        || customDidSpinner.getVisibility() == View.VISIBLE) {
                    if (phoneValue == null || phoneValue.length() < 1) {
                        showToast(getResources().getString(R.string.err_msg_15));
                        return;
                    }
                    if (!phoneValue.matches("^[0-9+]{3,25}$")) {
                        showToast(getResources().getString(R.string.err_msg_15));
                        return;
                    }
                }

                if (emailLayout.getVisibility() == View.VISIBLE) {
                    if (emailValue == null || emailValue.length() < 1) {
                        showToast(getResources().getString(R.string.err_msg_6));
                        return;
                    }
                    if (!emailValue.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9|-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
                        showToast(getResources().getString(R.string.err_msg_8));
                        return;
                    }
                }                
                
                if (fullNameLayout.getVisibility() == View.VISIBLE) {
                    if (nameValue == null) {
                        nameValue = "";
                    }
                }
                
                if (firstNameLayout.getVisibility() == View.VISIBLE) {
                    if (firstNameValue == null || firstNameValue.length() < 1) {
                        showToast(getResources().getString(R.string.err_msg_7_1));
                        return;
                    }
                }

                if (lastNameLayout.getVisibility() == View.VISIBLE) {
                    if (lastNameValue == null || lastNameValue.length() < 1) {
                        showToast(getResources().getString(R.string.err_msg_7_2));
                        return;
                    }
                }

                // The phone row uses the same 3 to 25 digits-or-'+' pattern. An empty entry gets
                // its own message before the pattern check.
                if (phoneLayout.getVisibility() == View.VISIBLE) {                                
                    if (phoneValue == null || phoneValue.length() < 1) {
                        showToast(getResources().getString(R.string.err_msg_150));
                        return;
                    }
                    if (!phoneValue.matches("^[0-9+]{3,25}$")) {
                        showToast(getResources().getString(R.string.err_msg_15));
                        return;
                    }
                }

                // A non-empty address may hold only letters, digits, space, '.', ',', ';' or '-',
                // and at most 240 characters. An empty address is allowed and sent as "".
                if (addressLayout.getVisibility() == View.VISIBLE) {
                    if (addressValue == null || addressValue.length() < 1) {
                        addressValue = "";
                    } else { //char whitelist
                        if (addressValue.length() > 240) {
                            showToast(getResources().getString(R.string.err_msg_16));
                            return;
                        }

                        boolean ok = true;
                        for (int i = 0; i < addressValue.length(); i++) {
                            if (Character.isDigit(addressValue.charAt(i)) || Character.isLetter(addressValue.charAt(i))
                                    || addressValue.charAt(i) == ' '
                                    || addressValue.charAt(i) == '.'
                                    || addressValue.charAt(i) == ','
                                    || addressValue.charAt(i) == ';'
                                    || addressValue.charAt(i) == '-'
                                    ) {
                                //ok
                            } else {
                                ok = false;
                                break;
                            }
                        }
                        if (!ok) {
                            showToast(getResources().getString(R.string.err_msg_16));
                            return;
                        }
                        // Spaces are turned into "%20" by splitting on single spaces, so runs of
                        // spaces are kept. For example, "a  b" splits to ["a","","b"] and becomes
                        // "a%20%20b".
                        String[] arr = addressValue.split(" ");
                        for (int i = 0; i < arr.length; i++) {
                            arr[i] = arr[i].trim();
                        }
                        addressValue = arr[0];
                        for (int i = 1; i < arr.length; i++) {
                            addressValue += "%20" + arr[i].trim();
                        }
                    }
                }                
                

                if (countryLayout.getVisibility() == View.VISIBLE) {
                    if (countryValue == null) {
                        countryValue = "";
                    }
                }
                
                if (birthdayLayout.getVisibility() == View.VISIBLE) {
                    if (birthdayValue == null) {
                        birthdayValue = "";
                    }
                }

                if (genderLayout.getVisibility() == View.VISIBLE) {
                    if (genderValue == null) {
                        genderValue = "";
                    }
                }

                if (extraLayout.getVisibility() == View.VISIBLE) {
                    if (extra == null) {
                        extra = "";
                    }
                }

                if (forgotQuestionLayout.getVisibility() == View.VISIBLE) {
                    if (forgotQuestionValue == null) {
                        forgotQuestionValue = "";
                    }
                }
                if (forgotAnswerLayout.getVisibility() == View.VISIBLE) {
                    if (forgotAnswerValue == null) {
                        forgotAnswerValue = "";
                    }
                }

                // When the privacy row is shown, the checkbox must be ticked before anything is
                // sent.
                if (privacyPolicyLayout.getVisibility() == View.VISIBLE) {
                    if (!privacyCheckBox.isChecked()) {
                        showToast(getResources().getString(R.string.err_msg_privacy_policy));
                        return;
                    }
                }

                // A leading '*' is removed from the template before substitution.
                String uri = getNewUserUri();
                if (uri.trim().indexOf("*") == 0)
                    uri = uri.substring(1);

                // plainName keeps the unencoded name for the "displayname" setting, because
                // nameValue is encoded next.
                String plainName = nameValue;
                // The one-argument URLEncoder.encode uses the platform default charset and encodes
                // spaces as '+'.
                nameValue = URLEncoder.encode(nameValue);
                phoneValue = URLEncoder.encode(phoneValue);
                // The address already carries "%20", which encoding turns into "%2520"; the
                // replace restores it. For example, "12 Main St" becomes "12%20Main%20St", then
                // "12%2520Main%2520St", then "12%20Main%20St" again.
                addressValue = URLEncoder.encode(addressValue).replace("%2520", "%20");
                countryValue = URLEncoder.encode(countryValue);
                birthdayValue = URLEncoder.encode(birthdayValue);
                genderValue = URLEncoder.encode(genderValue);
                extra = URLEncoder.encode(extra);
                forgotQuestionValue = URLEncoder.encode(forgotQuestionValue);
                forgotAnswerValue = URLEncoder.encode(forgotAnswerValue);

                String deviceid = PhoneService.getEngine().getDeviceId();                

                // Substitution is plain text replacement in a fixed order. Bracketed tokens go
                // before bare ones so "[USERNAME]" is consumed whole. USERNAME, FIRSTNAME and
                // LASTNAME go before NAME, which they contain. For example, "?u=USERNAME&n=NAME"
                // with alice and Bob becomes "?u=alice&n=Bob".
                uri = uri.replace("[USERNAME]", usernameValue);
                uri = uri.replace("USERNAME", usernameValue);

                // The FORGOTPASSWORD tokens contain PASSWORD, so they go first.
                uri = uri.replace("FORGOTPASSWORDQUESTION", forgotQuestionValue);
                uri = uri.replace("FORGOTPASSWORDANSWER", forgotAnswerValue);
                uri = uri.replace("[PASSWORD]", passwordValue);
                uri = uri.replace("PASSWORD", passwordValue);

                // EMAIL must go before MAIL; the other order would turn "EMAIL" into "E" followed
                // by the address.
                uri = uri.replace("[EMAIL]", emailValue);
                uri = uri.replace("[MAIL]", emailValue);
                uri = uri.replace("EMAIL", emailValue);
                uri = uri.replace("MAIL", emailValue);

                // FIRSTNAME and LASTNAME are replaced before NAME so the NAME step cannot split
                // them.
                uri = uri.replace("FIRSTNAME", firstNameValue);
                uri = uri.replace("LASTNAME", lastNameValue);
                                    
                uri = uri.replace("[NAME]", nameValue);
                uri = uri.replace("NAME", nameValue);

                uri = uri.replace("[PHONE]", phoneValue);
                uri = uri.replace("PHONE", phoneValue);

                uri = uri.replace("[ADDRESS]", addressValue);
                uri = uri.replace("ADDRESS", addressValue);

                uri = uri.replace("COUNTRY", countryValue);
                uri = uri.replace("BIRTHDAY", birthdayValue);
                uri = uri.replace("GENDER", genderValue);
                
                // DEVICEID is taken from the engine's device id, not from a form field.
                uri = uri.replace("DEVICEID", deviceid);
                requestUri = uri;

                // The extra field's key comes from the same configuration and is replaced in
                // requestUri after all fixed tokens.
                String extraKey = AppCore.getConfigValue(getNewUserUri(), "EXTRAFIELDKEY");
                if (extraKey != null && extraKey.length() > 0) {
                    requestUri = requestUri.replace(extraKey, extra);
                }
                
                // Email and display name are saved before the request is sent, so they stay stored
                // even if the signup fails.
                if (emailValue != null && emailValue.length() > 0) {
                    AppCore.getInstance().setSetting("email", emailValue);
                }
                if (plainName != null && plainName.length() > 0) {
                    AppCore.getInstance().setSetting("displayname", plainName);
                }

                // Without a second signup URI, the typed credentials are stored right away. With
                // one, they are left to the SMS-verification flow started from signupHandler.
                if (Engine.secondSignupUri == null || Engine.secondSignupUri.length() < 3) {
                    if (usernameValue != null && usernameValue.length() > 0) {
                        AppCore.getInstance().setSetting("sipusername", usernameValue);
                    }
                    if (passwordValue != null && passwordValue.length() > 0) {
                        AppCore.getInstance().setSetting("password", passwordValue);
                    }
                }

                    // For product code 57, the XML body's USERNAME and PASSWORD tokens get the raw
                    // typed values, and the result is appended to signupApiUri. The request goes
                    // through AppCore.httpRequest, and the method returns before the overlay and
                    // CreateUserThread steps below.
                    if (Engine.productCode == 57) {
                        //sippy
                        String bodystr = "<?xml version=\"1.0\"?><methodCall><methodName>createAccount</methodName><params><param><value><struct><member><name>username</name><value><string>USERNAME</string></value></member><member><name>web_password</name><value><string>PASSWORD</string></value></member><member><name>authname</name><value><string>USERNAME</string></value></member><member><name>voip_password</name><value><string>PASSWORD</string></value></member><member><name>i_tariff</name><value><int>Nill</int></value></member></struct></value></param></params></methodCall>";
                        uri = Engine.signupApiUri + bodystr.replace("USERNAME", usernameValue).replace("PASSWORD", passwordValue);
                        AppCore.getInstance().log(4, "EVENT, NewUserSignup uri sippy: " + uri);
                        AppCore.getInstance().httpRequest(uri, "", "", "", "", "newuser_sippy");
                        return;
                    } else {
                        // The overlay is shown before the worker starts; signupHandler hides it
                        // when the reply arrives.
                        if (pbarLayout != null) {
                            pbarLayout.setVisibility(View.VISIBLE);
                        }
                        CreateUserThread cu = new CreateUserThread();
                        cu.url = requestUri;
                        cu.action = "finishactivity";
                        cu.start();

                        // When lockPhoneUri is configured and a phone value exists, a second
                        // concurrent request sends the encoded phone. Its reply also reaches
                        // signupHandler but carries the "lockphonenumber" action, so it never
                        // closes the screen.
                        if (Engine.lockPhoneUri != null && Engine.lockPhoneUri.length() > 3 && phoneValue != null && phoneValue.length() > 0) {
                            String qiuri = Engine.lockPhoneUri.replace("[PHONE]", phoneValue);
                            qiuri = qiuri.replace("PHONE", phoneValue);

                            CreateUserThread cu2 = new CreateUserThread();
                            cu2.url = qiuri;
                            cu2.action = "lockphonenumber";
                            cu2.start();
                        }

                        // Asks the Settings screen, if one exists, to start its result timer.
                        if (Settings.instance != null) {
                            Settings.instance.startResultTimer();
                        }
                        AppCore.getInstance().log(4, "EVENT, NewUserSignup uri: " + requestUri);
                    }                
            } else {

                //dynamic server side field verification

                String params = "";

                // First pass: reads each server-defined input by its view id, checks it, and
                // stores the trimmed value in row index 3. A failed check returns before any
                // request is sent.
                for (int i = 0; i < formFields.size(); i++) {
                    List<String> list = formFields.get(i);
                    if (list != null && list.size() >= 4) {
                        String name = list.get(0);
                        String type = list.get(2);
                        String val = "";

                        // The id i+1000 matches the id populateDynamicFields gave the input for
                        // row i.
                        View view = findViewById(i + 1000);
                        
                        if (type == null || type.trim().length() < 1 || type.equalsIgnoreCase("text") || type.equalsIgnoreCase("email")) {
                            val = ((EditText) view).getText().toString();
                        } else if (type.equalsIgnoreCase("select")) {
                            val = ((Spinner) view).getSelectedItem().toString();
                            // For product code 50, the selected country name is replaced by its
                            // code at the same index. For example, if countryNames[3] is the
                            // chosen name, countryCodes[3] is sent.
                            if (Engine.productCode == 50) {
                                for (int ii = 0; ii < countryNames.size(); ii++) {
                                    String countryName = countryNames.get(ii);
                                    if (countryName != null && countryName.length() >= 1 && countryName.equals(val)) {
                                        val = countryCodes.get(ii);
                                        break;
                                    }
                                }
                            }
                        }
                        
                        if (val == null) {
                            val = "";
                        }
                        val = val.trim();
                                                                        
                        String displayname = list.get(1);                        
                        String mandatory = list.get(4);
                        String validation = list.get(5);

                        // A row counts as mandatory when its flag contains "yes", "true" or "1" in
                        // any case. An empty value for such a row stops the submit.
                        if (val.length() < 1 && mandatory != null && mandatory.length() > 0 && (mandatory.toLowerCase().indexOf("yes") >= 0 || mandatory.toLowerCase().indexOf("true") >= 0 || mandatory.toLowerCase().indexOf("1") >= 0)) {
                            showToast(getResources().getString(R.string.newuser_pleaseenter) + " " + displayname);
                            return;
                        }                        
                        
                        // A "mail" hint in either the validation flag or the field name selects
                        // the email pattern. Otherwise "user" or "password" selects 2 to 40
                        // letters, digits, '*', '.', '_' or '-'. Other flags that enable
                        // validation apply no pattern.
                        if (validation != null && validation.length() > 0 && (validation.toLowerCase().indexOf("yes") >= 0 || validation.toLowerCase().indexOf("true") >= 0 || validation.toLowerCase().indexOf("1") >= 0 || validation.toLowerCase().indexOf("mail") >= 0)) {
                            boolean chk = true;
                            String lcvalidation = validation.toLowerCase();
                            if (lcvalidation.indexOf("mail") >= 0 || name.indexOf("mail") >= 0) {
                                chk = val.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9|-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
                            } else if (lcvalidation.indexOf("user") >= 0 || name.indexOf("user") >= 0
                                    || lcvalidation.indexOf("password") >= 0 || name.indexOf("password") >= 0) {
                                chk = val.matches("^[A-Za-z0-9*._-]{2,40}$");
                            }
                            if (!chk) {
                                showToast(getResources().getString(R.string.newuser_invalid) + " " + displayname);
                                return;
                            }
                        }
                        list.set(3, val);
                        formFields.set(i, list);
                    }
                }

                // Second pass: builds "name=value" pairs joined by '&', skipping rows with an
                // empty name or value.
                for (int i = 0; i < formFields.size(); i++) {
                    List<String> list = formFields.get(i);
                    if (list != null && list.size() >= 4) {
                        String name = list.get(0);
                        String val = list.get(3);

                        if (name != null && name.length() >= 1) {
                            if (val != null && val.length() >= 1) {
                                if (params.length() > 0) {
                                    params += "&";
                                }
                                if (val.indexOf("@") < 1) {
                                    val = URLEncoder.encode(val);
                                }

                                params += name + "=" + val;
                            }
                        }
                    }
                }

                // Product code 50 also sends app version, OS level, device make and model, a fixed
                // dialer tag and the client IP.
                if (Engine.productCode == 50) {
                    params += "&device=version_name:" + AppCore.getInstance().getVersionName() + "-version_code:" + AppCore.getInstance().getVersionCode() + "-os_version:" + AppCore.getApiLevel() + "-make:" + Build.MANUFACTURER + "-model:" + Build.MODEL;
                    params += "&dialer=android";
                    params += "&client_ip=" + AppCore.getClientIp(true);
                }

                String uri = Engine.signupApiUri;

                // The [DYNAMIC_PARAMS] token becomes the parameter string, prefixed with '?' when
                // the API URI has no '?' after its first character.
                uri = uri.replace("[DYNAMIC_PARAMS]", (uri.indexOf("?") < 1 ? "?" : "") + params);
                AppCore.getInstance().httpRequest(uri, "", "", "", "", "newuser_dynamic");
            }
        } catch (Throwable t) {
            AppCore.getInstance().log(2, "newusersignup create", t);
        }
    }

    /**
     * Finishes the activity unless it is already finishing, so repeated calls are harmless.
     */
    public void closeNewUser() {
        try {
            if (!isFinishing()) {
                finish();
            }
        } catch (Throwable t) {
            AppCore.getInstance().log(2, "newusersignup CloseNewUser", t);
        }
    }

    /**
     * Long toast centred vertically; any failure while building it is only logged.
     */
    public void showToast(final String msg) {
        try {
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } catch (Throwable t) {
            AppCore.getInstance().log(2, "newusersignup ShowToast", t);
        }
    }

    public void logStatus(String log) {
        // Flushes AppCore's pending log output.
        AppCore.flushLog();
    }

    /**
     * Dispatches replies to requests this class sends through AppCore.httpRequest, using the
     * action tags passed with them: dynamic signup, country list, form fields and the DID list.
     */
    public void httpResponseHandler(String result, String action) {
        try {


            // A non-empty "error" parameter is shown and the screen stays open for another
            // attempt.
            if (action.equals("newuser_dynamic")) {
                String error = AppCore.getInstance().getStringParam(result, "error");
                if (error.length() > 0) {
                    showToast(error);
                    return;
                }

                try {
                    // On success the SIP login and password are read from data.Login and
                    // data.Password and stored.
                    JSONObject jsonRootObject = new JSONObject(result);
                    JSONObject jsonObject = jsonRootObject.getJSONObject("data");
                    String user = jsonObject.getString("Login");
                    String pw = jsonObject.getString("Password");
                    if (user == null) {
                        user = "";
                    }
                    if (pw == null) {
                        pw = "";
                    }

                    AppCore.getInstance().setSetting("sipusername", user);
                    AppCore.getInstance().setSetting("password", pw);

                    // Login is flagged as pending only when both stored values are non-empty.
                    if (user.length() > 0 && pw.length() > 0) {
                        Settings.loginClickPending = true;
                    }
                } catch (Throwable t) {
                    AppCore.getInstance().log(2, "newusersignup HttpResponseHandler newuser_dynamic parse response", t);
                }

                // The screen closes after any reply without an error parameter, even when the JSON
                // could not be parsed.
                finish();
                return;
            }

            // Only product code 50 parses the country list. Other products take no action here,
            // and a transport failure only shows a toast.
            if (action.equals("get_new_user_countrylist")) {
                if (result.indexOf("HttpRequest exception") >= 0) {
                    showToast("Can't load country list.");
                }
                else if (Engine.productCode == 50) {

                    JSONArray jsonArray = null;

                    JSONObject jsonRootObject = new JSONObject(result);
                    jsonArray = jsonRootObject.getJSONArray("data");
                    String errormsg = jsonRootObject.getString("error");
                    if (errormsg != null && errormsg.length() > 0) {
                        AppCore.getInstance().log(3, "ERROR, newusersignup get countrylist httpresponsehandler rec error: " + errormsg);
                        showToast(errormsg);
                        return;
                    }

                    if (jsonArray == null || jsonArray.length() < 1) {
                        AppCore.getInstance().log(3, "ERROR, newusersignup get countrylist httpresponsehandler data is NULL");
                        showToast("Can't load country list.");
                        return;
                    }

                    countryNames = new ArrayList<String>();
                    countryCodes = new ArrayList<String>();

                    // The blank first entry keeps names and codes aligned and gives the select
                    // spinner an empty default.
                    countryNames.add("");
                    countryCodes.add("");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject cred = jsonArray.getJSONObject(i);
                        // Entries lacking "n" or "c" are skipped in both lists together, so the
                        // index pairing holds.
                        if (cred != null && cred.length() >= 1) {
                            if (cred.has("n") && cred.has("c")) {
                                String n = cred.getString("n");
                                String c = cred.getString("c");
                                if (n == null) {
                                    n = "";
                                }
                                countryNames.add(n);
                                countryCodes.add(c);
                            }
                        }
                    }

                }
                return;
            }

            if (action.equals("get_new_user_form_fields")) {
                // The list is reset before parsing, so a failed or non-50 load leaves it empty and
                // populateDynamicFields logs an empty list.
                formFields = new ArrayList<List<String>>();
                if (result.indexOf("HttpRequest exception") >= 0) {
                    showToast("Can't load fileds. Please try again later.");
                    return;
                }
                else if (Engine.productCode == 50) {

                    JSONArray jsonArray = null;

                    JSONObject jsonRootObject = new JSONObject(result);
                    JSONObject data = jsonRootObject.getJSONObject("data");
                    String errormsg = jsonRootObject.getString("error");
                    if (errormsg != null && errormsg.length() > 0) {
                        AppCore.getInstance().log(3, "ERROR, newusersignup httpresponsehandler rec error: " + errormsg);
                        showToast(errormsg);
                        return;
                    }

                    if (data == null) {
                        AppCore.getInstance().log(3, "ERROR, newusersignup httpresponsehandler data is NULL");
                        showToast("Can't load form.");
                        return;
                    }

                    jsonArray = data.getJSONArray("fields");
                    if (jsonArray == null || jsonArray.length() < 1) {
                        return;
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject cred = jsonArray.getJSONObject(i);
                        if (cred != null && cred.length() >= 1) {
                            // Only entries with all six keys become rows, in the fixed order
                            // createUser and populateDynamicFields index by.
                            if (cred.has("name") && cred.has("displayName") && cred.has("type") && cred.has("value") && cred.has("mandatory") && cred.has("validation")) {
                                String name = cred.getString("name");
                                String displayname = cred.getString("displayName");
                                String type = cred.getString("type");
                                String defval = cred.getString("value");
                                String mandatory = cred.getString("mandatory");
                                String validation = cred.getString("validation");
                                AppCore.getInstance().log(2, "name: " + name);
                                AppCore.getInstance().log(2, "displayName: " + displayname);
                                AppCore.getInstance().log(2, "type: " + type);
                                AppCore.getInstance().log(2, "defvalue: " + defval);
                                AppCore.getInstance().log(2, "mandatory: " + mandatory);
                                AppCore.getInstance().log(2, "validation: " + validation);
                                AppCore.getInstance().log(2, "----------------------------------");

                                if (name == null) {
                                    name = "";
                                }
                                if (displayname == null) {
                                    displayname = "";
                                }
                                if (type == null) {
                                    type = "";
                                }
                                if (defval == null) {
                                    defval = "";
                                }
                                if (mandatory == null) {
                                    mandatory = "";
                                }
                                if (validation == null) {
                                    validation = "";
                                }


                                List<String> list = new ArrayList<String>();
                                list.add(0, name);
                                list.add(1, displayname);
                                list.add(2, type);
                                list.add(3, defval);
                                list.add(4, mandatory);
                                list.add(5, validation);
                                formFields.add(list);
                            }
                        }
                    }
                }
                // Building the views here, after parsing, ties the form to the latest reply;
                // select rows use countryNames as loaded at that moment.
                populateDynamicFields();
            }
            else if (action.equals("newuserdid")) {
                // Reply to the account-type dialog's DID request; the DID label is shown whatever
                // the outcome.
                customDidLabelLayout.setVisibility(View.VISIBLE);
                String dids = result;
                String errormsg = dids.toLowerCase();
                // The reply must contain "OK" and "phonenumber" and must not contain "error" in
                // any case; otherwise the raw text is shown as a toast.
                if (dids.length() >= 1 && errormsg.indexOf("error") < 0 && dids.indexOf("OK") >= 0 && dids.indexOf("phonenumber") >= 0) {

                    // The text after the 11-character "phonenumber" is kept, then every "is" is
                    // removed. For example, "OK phonenumber is 111,222" gives " is 111,222", then
                    // " 111,222", then "111,222".
                    int idx = dids.indexOf("phonenumber");
                    if (idx > 0) {
                        dids = dids.substring(idx + 11);
                    }
                    dids = dids.replace("is", "");
                    dids = dids.trim();

                    // A reply without a comma is taken as one number and goes into the editable
                    // field; a comma list fills the spinner.
                    if (dids.indexOf(",") < 0) {
                        customDidField.setVisibility(View.VISIBLE);
                        customDidField.setText(dids);
                    } else {
                        customDidSpinner.setVisibility(View.VISIBLE);
                        // Blank pieces from stray commas are removed. j is stepped back after each
                        // removal because the next element shifts into the same index.
                        ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(dids.split(",")));
                        if (arrayList.size() > 0) {
                            for (int j = 0; j < arrayList.size(); j++) {
                                if (arrayList.get(j) == null || arrayList.get(j).trim().length() < 1) {
                                    arrayList.remove(j);
                                    j--;
                                }
                            }
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrayList);
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            customDidSpinner.setAdapter(dataAdapter);
                        } else {
                            AppCore.getInstance().log(2, "ERROR, Cannot create DID number list");
                            showToast("ERROR, Cannot create DID number list");
                        }
                    }
                } else {
                    AppCore.getInstance().log(1, "ERROR,newusersignup HttpResponseHandler: " + result);
                    showToast(result);
                }
            }

        } catch (Throwable t) {
            AppCore.getInstance().log(2, "newusersignup HttpResponseHandler", t);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            // callInProgress is false while this screen is paused, stopped or destroyed, and true
            // after create, resume or restart.
            PhoneService.callInProgress = false;
            AppCore.getInstance().logEvent("EVENT, newusersignup paused", 5);
        } catch (Throwable t) {
            AppCore.getInstance().log(2, "newusersignup onPause", t);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Each resume records the current time in PhoneService.createdAtMillis.
            PhoneService.createdAtMillis = Engine.nowMillis();
            PhoneService.callInProgress = true;
            AppCore.getInstance().logEvent("EVENT, newusersignup resumed", 5);

            // For product code 53, the account-type dialog appears on every resume, including
            // after returning from another screen.
            if (Engine.productCode == 53) {
                showAccountTypeDialog();
            }

        } catch (Throwable t) {
            AppCore.getInstance().log(2, "newusersignup onResume", t);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            PhoneService.callInProgress = false;
            AppCore.getInstance().logEvent("EVENT, newusersignup stopped", 5);
        } catch (Throwable t) {
            AppCore.getInstance().log(2, "newusersignup onStop", t);
        }
    }

    @Override
    public void onRestart() {
        try {
            super.onRestart();
            PhoneService.callInProgress = true;
            AppCore.getInstance().logEvent("EVENT, newusersignup restarted", 5);
        } catch (Throwable t) {
            AppCore.getInstance().log(2, "newusersignup onRestart", t);
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // Clearing the static reference makes signupHandler skip its overlay step once this
            // activity is destroyed.
            instance = null;
            if (pbarLayout != null) {
                pbarLayout.setVisibility(View.GONE);
            }

            PhoneService.callInProgress = false;
            AppCore.getInstance().logEvent("EVENT, newusersignup destroyed", 5);

        } catch (Throwable t) {
            AppCore.getInstance().log(2, "newusersignup onDestroy", t);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Throwable t) {
            AppCore.getInstance().log(2, "newusersignup onConfigurationChanged", t);
        }
    }

    @Override
    public void onUserInteraction() {
        try {
            // Each touch or key press records the time in PhoneService.lastFlagTime.
            PhoneService.lastFlagTime = Engine.nowMillis();
        } catch (Throwable t) {
            AppCore.getInstance().log(3, "newusersignup onUserInteraction", t);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Memory-trim callbacks are forwarded to the phone service, when one exists, tagged with
        // this screen's name.
        super.onTrimMemory(level);
        PhoneService ps = PhoneService.instance;
        if (ps != null) {
            ps.handleTrimMemory(level, "newusersignup");
        }
    }

    /**
     * Binds the views, decides which rows to show, fills labels and defaults, and wires the
     * buttons. Row visibility comes, in priority order, from the dynamic field list, then the
     * DISPLAYFIELDS config, then the tokens present in the signup URI.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            instance = this;
            PhoneService.callInProgress = true;

            AppCore.getInstance().log(5, "EVENT, newusersignup created");
            logStatus("newusersignup oncreate__1");
            AppCore.getInstance().registerActivity(this);
            AppCore.getInstance().initContext(this, "");
            setContentView(R.layout.new_user_signup);

            AppCore.applyTheme(this);
            AppCore.getInstance().registerActivity(this);
            PhoneService.skipoop = true;

            // Starts the shared worker thread if it has not been started yet.
            if (!WorkerThread.started) {
                WorkerThread wt = new WorkerThread(null, true);
                wt.start();
            }

            TextView usernamelabel = (TextView) findViewById(R.id.username_label);
            TextView passwordlabel = (TextView) findViewById(R.id.password_label);
            TextView passwordverifylabel = (TextView) findViewById(R.id.password_verify_label);

            TextView customdidlabel = (TextView) findViewById(R.id.customdid_label);

            TextView emaillabel = (TextView) findViewById(R.id.email_label);
            TextView fullnamelabel = (TextView) findViewById(R.id.full_name_label);
            TextView firstnamelabel = (TextView) findViewById(R.id.first_name_label);
            TextView lastnamelabel = (TextView) findViewById(R.id.last_name_label);
            TextView phonelabel = (TextView) findViewById(R.id.phone_number_label);
            TextView addresslabel = (TextView) findViewById(R.id.address_label);
            TextView picturelabel = (TextView) findViewById(R.id.picture_label);
            TextView countrylabel = (TextView) findViewById(R.id.country_label);
            TextView birthdaylabel = (TextView) findViewById(R.id.birthday_label);
            TextView genderlabel = (TextView) findViewById(R.id.gender_label);

            TextView forgotquestionlabel = (TextView) findViewById(R.id.forgotpasswordquestion_label);
            TextView forgotanswerlabel = (TextView) findViewById(R.id.forgotpasswordanswer_label);

            privacyCheckBox = ((CheckBox) findViewById(R.id.privacy_policy));

            usernameLabelLayout = (LinearLayout) findViewById(R.id.layout_username_label);
            usernameLayout = (LinearLayout) findViewById(R.id.layout_username);

            passwordLabelLayout = (LinearLayout) findViewById(R.id.layout_password_label);
            passwordLayout = (LinearLayout) findViewById(R.id.layout_password);

            passwordVerifyLabelLayout = (LinearLayout) findViewById(R.id.layout_password_verify_label);
            passwordVerifyLayout = (LinearLayout) findViewById(R.id.layout_verify_password);

            customDidLabelLayout = (LinearLayout) findViewById(R.id.layout_customdid_label);
            customDidField = (EditText) findViewById(R.id.customdid);
            customDidSpinner = (Spinner) findViewById(R.id.customdid_spinner);

            emailLabelLayout = (LinearLayout) findViewById(R.id.layout_email_label);
            emailLayout = (LinearLayout) findViewById(R.id.layout_email);

            fullNameLabelLayout = (LinearLayout) findViewById(R.id.layout_fullname_label);
            fullNameLayout = (LinearLayout) findViewById(R.id.layout_fullname);

            firstNameLabelLayout = (LinearLayout) findViewById(R.id.layout_firstname_label);
            firstNameLayout = (LinearLayout) findViewById(R.id.layout_firstname);

            lastNameLabelLayout = (LinearLayout) findViewById(R.id.layout_lastname_label);
            lastNameLayout = (LinearLayout) findViewById(R.id.layout_lastname);

            phoneLabelLayout = (LinearLayout) findViewById(R.id.layout_phonenr_label);
            phoneLayout = (LinearLayout) findViewById(R.id.layout_phonenr);

            addressLabelLayout = (LinearLayout) findViewById(R.id.layout_address_label);
            addressLayout = (LinearLayout) findViewById(R.id.layout_address);

            pictureLabelLayout = (LinearLayout) findViewById(R.id.layout_picture_label);
            pictureLayout = (LinearLayout) findViewById(R.id.layout_picture);

            countryLabelLayout = (LinearLayout) findViewById(R.id.layout_country_label);
            countryLayout = (LinearLayout) findViewById(R.id.layout_country);

            birthdayLabelLayout = (LinearLayout) findViewById(R.id.layout_birthday_label);
            birthdayLayout = (LinearLayout) findViewById(R.id.layout_birthday);

            genderLabelLayout = (LinearLayout) findViewById(R.id.layout_gender_label);
            genderLayout = (LinearLayout) findViewById(R.id.layout_gender);

            extraLabelLayout = (LinearLayout) findViewById(R.id.layout_extra_label);
            extraLayout = (LinearLayout) findViewById(R.id.layout_extra);

            forgotQuestionLabelLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordquestion_label);
            forgotQuestionLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordquestion);

            forgotAnswerLabelLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordanswer_label);
            forgotAnswerLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordanswer);

            privacyPolicyLayout = (LinearLayout) findViewById(R.id.layout_privacy_policy);

            formContentLayout = (LinearLayout) findViewById(R.id.form_content_layout);

            pbarLayout = (RelativeLayout) findViewById(R.id.pbar_newuser_layout);
            // The overlay starts hidden and is shown only while a CreateUserThread request runs.
            if (pbarLayout != null) {
                pbarLayout.setVisibility(View.GONE);
            }

            String uri = getNewUserUri();

            // In dynamic mode the country list is requested first and the form fields 3500 ms
            // later, so select rows can be built from the loaded names. The loading dialog closes
            // when the second request is sent. Without a country-list URI the fields are requested
            // at once.
            if (Engine.formFieldsUri != null && Engine.formFieldsUri.length() > 0) {
                if (Engine.countryListUri != null && Engine.countryListUri.length() > 4) {
                    progressDialog = ProgressDialog.show(instance, "", instance.getResources().getString(R.string.loading));
                    AppCore.getInstance().httpRequest(Engine.countryListUri, "", "", "", "", "get_new_user_countrylist");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AppCore.getInstance().httpRequest(Engine.formFieldsUri, "", "", "", "", "get_new_user_form_fields");
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                            } catch (Throwable t) {
                                AppCore.getInstance().log(2, "newuser create inner run", t);
                            }
                        }
                    }, 3500);

                }
                else {
                    AppCore.getInstance().httpRequest(Engine.formFieldsUri, "", "", "", "", "get_new_user_form_fields");
                }
            } else {
                // Product code 57 always shows the username, password and full-name rows, whatever
                // the URI config adds.
                if (Engine.productCode == 57) {
                    //sippy
                    usernameLabelLayout.setVisibility(View.VISIBLE);
                    usernameLayout.setVisibility(View.VISIBLE);
                    passwordLabelLayout.setVisibility(View.VISIBLE);
                    passwordLayout.setVisibility(View.VISIBLE);
                    fullNameLabelLayout.setVisibility(View.VISIBLE);
                    fullNameLayout.setVisibility(View.VISIBLE);
                }

                if (uri.length() > 0) {
                    // DISPLAYFIELDS is a comma list matched case-insensitively against exact
                    // names; entries are not trimmed. For example, "username,password,email" shows
                    // those three rows, while "username, password" shows the username row only,
                    // because " password" does not match.
                    String displayfields = AppCore.getConfigValue(uri, "DISPLAYFIELDS");
                    
                    if (displayfields != null && displayfields.length() > 0) {
                        String[] arr = (displayfields.toLowerCase()).split(",");

                        if (Arrays.asList(arr).contains("username")) {
                            usernameLabelLayout.setVisibility(View.VISIBLE);
                            usernameLayout.setVisibility(View.VISIBLE);
                        }
                        if (Arrays.asList(arr).contains("password")) {
                            passwordLabelLayout.setVisibility(View.VISIBLE);
                            passwordLayout.setVisibility(View.VISIBLE);
                        }
                        if (Arrays.asList(arr).contains("passwordverify")) {
                            passwordVerifyLabelLayout.setVisibility(View.VISIBLE);
                            passwordVerifyLayout.setVisibility(View.VISIBLE);
                        }

                        if (Arrays.asList(arr).contains("firstname")) {
                            firstNameLabelLayout.setVisibility(View.VISIBLE);
                            firstNameLayout.setVisibility(View.VISIBLE);
                        }
                        if (Arrays.asList(arr).contains("lastname")) {
                            lastNameLabelLayout.setVisibility(View.VISIBLE);
                            lastNameLayout.setVisibility(View.VISIBLE);
                        }

                        // Only the exact entry "name" shows the full-name row; "firstname" and
                        // "lastname" control their own rows.
                        if (Arrays.asList(arr).contains("name")) {
                            fullNameLabelLayout.setVisibility(View.VISIBLE);
                            fullNameLayout.setVisibility(View.VISIBLE);
                        }

                        if (Arrays.asList(arr).contains("mail")
                                || Arrays.asList(arr).contains("email")) {
                            emailLabelLayout.setVisibility(View.VISIBLE);
                            emailLayout.setVisibility(View.VISIBLE);
                        }

                        if (Arrays.asList(arr).contains("phone")) {
                            phoneLabelLayout.setVisibility(View.VISIBLE);
                            phoneLayout.setVisibility(View.VISIBLE);
                        }
                        if (Arrays.asList(arr).contains("address")) {
                            addressLabelLayout.setVisibility(View.VISIBLE);
                            addressLayout.setVisibility(View.VISIBLE);
                        }

                        if (Arrays.asList(arr).contains("country")) {
                            countryLabelLayout.setVisibility(View.VISIBLE);
                            countryLayout.setVisibility(View.VISIBLE);
                        }

                        if (Arrays.asList(arr).contains("gender")) {
                            genderLabelLayout.setVisibility(View.VISIBLE);
                            genderLayout.setVisibility(View.VISIBLE);
                        }

                        if (Arrays.asList(arr).contains("forgotpasswordquestion")) {
                            forgotQuestionLabelLayout.setVisibility(View.VISIBLE);
                            forgotQuestionLayout.setVisibility(View.VISIBLE);
                        }
                        if (Arrays.asList(arr).contains("forgotpasswordanswer")) {
                            forgotAnswerLabelLayout.setVisibility(View.VISIBLE);
                            forgotAnswerLayout.setVisibility(View.VISIBLE);
                        }


                        // The extra row appears only when both a caption and a key are configured;
                        // the key is the token createUser replaces with the entry.
                        String extraFieldCaption = AppCore.getConfigValue(uri, "EXTRAFIELDCAPTION");
                        String extraFieldKey = AppCore.getConfigValue(uri, "EXTRAFIELDKEY");
                        if (extraFieldCaption != null && extraFieldCaption.length() > 0 && extraFieldKey != null && extraFieldKey.length() > 0) {
                            extraLabelLayout.setVisibility(View.VISIBLE);
                            extraLayout.setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.extra_label)).setText(extraFieldCaption);
                            ((EditText) findViewById(R.id.extra)).setHint(extraFieldCaption);
                        }

                    } else {
                        // Without DISPLAYFIELDS, a row is shown when its token appears in the URI
                        // template.
                        if (uri.indexOf ("USERNAME") >= 0) {
                            usernameLabelLayout.setVisibility(View.VISIBLE);
                            usernameLayout.setVisibility(View.VISIBLE);
                        }

                        // "PASSWORD" also matches inside FORGOTPASSWORDQUESTION and
                        // FORGOTPASSWORDANSWER, so a template with only those tokens still shows
                        // the password row.
                        if (uri.indexOf ("PASSWORD") >= 0) {
                            passwordLabelLayout.setVisibility(View.VISIBLE);
                            passwordLayout.setVisibility(View.VISIBLE);
                        }

                        //email
                        if (uri.indexOf ("MAIL") >= 0) {
                            // "MAIL" also matches "EMAIL" and "[EMAIL]", so any of those tokens
                            // shows the email row.
                            emailLabelLayout.setVisibility(View.VISIBLE);
                            emailLayout.setVisibility(View.VISIBLE);
                        }

                        // Checking "=NAME" keeps USERNAME, FIRSTNAME and LASTNAME from showing the
                        // full-name row; only a NAME right after '=' does.
                        if (uri.indexOf ("=NAME") >= 0) {
                            fullNameLabelLayout.setVisibility(View.VISIBLE);
                            fullNameLayout.setVisibility(View.VISIBLE);
                        }

                        if (uri.indexOf ("PHONE") >= 0) {
                            phoneLabelLayout.setVisibility(View.VISIBLE);
                            phoneLayout.setVisibility(View.VISIBLE);
                        }
                        
                        if (uri.indexOf ("ADDRESS") >= 0) {
                            addressLabelLayout.setVisibility(View.VISIBLE);
                            addressLayout.setVisibility(View.VISIBLE);
                        }
                        
                        if (uri.indexOf ("COUNTRY") >= 0) {
                            countryLabelLayout.setVisibility(View.VISIBLE);
                            countryLayout.setVisibility(View.VISIBLE);
                        }
                        

                        if (uri.indexOf ("BIRTHDAY") >= 0) {
                            birthdayLabelLayout.setVisibility(View.VISIBLE);
                            birthdayLayout.setVisibility(View.VISIBLE);
                        }
                        
                        if (uri.indexOf ("GENDER") >= 0) {
                            genderLabelLayout.setVisibility(View.VISIBLE);
                            genderLayout.setVisibility(View.VISIBLE);
                        }

                        if (uri.indexOf ("FORGOTPASSWORDQUESTION") >= 0) {
                            forgotQuestionLabelLayout.setVisibility(View.VISIBLE);
                            forgotQuestionLayout.setVisibility(View.VISIBLE);
                        }
                        
                        if (uri.indexOf ("FORGOTPASSWORDANSWER") >= 0) {
                            forgotAnswerLabelLayout.setVisibility(View.VISIBLE);
                            forgotAnswerLayout.setVisibility(View.VISIBLE);
                        }

                        if (Engine.didListUri != null) {
                            Engine.didListUri.length();
                        }

                        // The picture row appears only when a picture mail address longer than 2
                        // characters is configured.
                        if (Engine.pictureEmail != null && Engine.pictureEmail.length() > 2) {
                            pictureLabelLayout.setVisibility(View.VISIBLE);
                            pictureLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            // A non-empty privacy URI shows the row, and createUser then requires the box to be
            // ticked. LinkMovementMethod makes the HTML anchor open the link when tapped.
            String privacyPolicyUrl = getResources().getString(R.string.privacy_policy_uri).trim();
            if (privacyPolicyUrl != null && privacyPolicyUrl.length() > 0) {
                privacyPolicyLayout.setVisibility(View.VISIBLE);
                String stringResult = "<a href=\"" + privacyPolicyUrl +"\">" + getResources().getString(R.string.privacy_policy) + "</a>";
                ((TextView) findViewById(R.id.privacy_policy_label)).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView) findViewById(R.id.privacy_policy_label)).setText(Html.fromHtml(stringResult));
            }

            Button createButton = (Button) findViewById(R.id.create);
            AppCore.getInstance().styleLayout(this, createButton, 0);

            Button cancelButton = (Button) findViewById(R.id.cancel);
            AppCore.getInstance().styleLayout(this, cancelButton, 0);

            Button pictureButton = (Button) findViewById(R.id.picture);
            AppCore.getInstance().styleLayout(this, pictureButton, 0);


            // The leading '*' marks a label as required, the same convention populateDynamicFields
            // uses for mandatory rows.
            passwordlabel.setText("*" + getResources().getString(R.string.password));
            passwordverifylabel.setText("*" + getResources().getString(R.string.password_verify));
            
            customdidlabel.setText("*" + getResources().getString(R.string.customdid));
            
            emaillabel.setText(getResources().getString(R.string.email));
            fullnamelabel.setText(getResources().getString(R.string.full_name));
            
            firstnamelabel.setText(getResources().getString(R.string.first_name));
            lastnamelabel.setText(getResources().getString(R.string.last_name));
            phonelabel.setText(getResources().getString(R.string.phone_number));
            addresslabel.setText(getResources().getString(R.string.address));
            picturelabel.setText(getResources().getString(R.string.picture));
            countrylabel.setText(getResources().getString(R.string.country));
            birthdaylabel.setText(getResources().getString(R.string.birthday));
            genderlabel.setText(getResources().getString(R.string.gender));

            forgotquestionlabel.setText(getResources().getString(R.string.forgotpasswordquestion));
            forgotanswerlabel.setText(getResources().getString(R.string.forgotpasswordanswer));
            
            usernameField = (EditText) findViewById(R.id.username);
            passwordField = (EditText) findViewById(R.id.password);

            emailField = (EditText) findViewById(R.id.email);
            fullNameField = (EditText) findViewById(R.id.full_name);
            firstNameField = (EditText) findViewById(R.id.first_name);
            lastNameField = (EditText) findViewById(R.id.last_name);
            phoneField = (EditText) findViewById(R.id.phone_number);
            addressField = (EditText) findViewById(R.id.address);

            countryField = (EditText) findViewById(R.id.country);
            birthdayField = (EditText) findViewById(R.id.birthday);
            genderField = (EditText) findViewById(R.id.gender);
            extraField = (EditText) findViewById(R.id.extra);

            forgotQuestionField = (EditText) findViewById(R.id.forgotpasswordquestion);
            forgotAnswerField = (EditText) findViewById(R.id.forgotpasswordanswer);

            // A custom caption longer than 1 character wins. Otherwise a second signup URI
            // switches the label and hint to the number wording, and the plain username label is
            // the last fallback.
            if (Engine.usernameCaption != null && Engine.usernameCaption.length() > 1) {
                usernamelabel.setText(Engine.usernameCaption);
            }
            else if (Engine.secondSignupUri != null && Engine.secondSignupUri.length() > 0) {
                usernamelabel.setText("*" + getResources().getString(R.string.newuser_label_number));
                usernameField.setHint(getResources().getString(R.string.newuser_hint_number));
            } else {
                usernamelabel.setText("*" + getResources().getString(R.string.username));
            }
                  
            // For product code 29 the username is prefilled with the default and the password row
            // is made invisible, while still taking up its space.
            if (Engine.productCode == 29) {
                usernameField.setText(AppCore.getInstance().getDefaultUsername());
                passwordlabel.setVisibility(View.INVISIBLE);
                passwordField.setVisibility(View.INVISIBLE);
            }

            // In signup mode 2 the username is filled from the telephony device id, when one is
            // available, and locked against editing. A failure there is only logged.
            if (Engine.signupMode == 2) {
                String phoneNumber = "";
                try {
                    TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if (tMgr != null) {
                        phoneNumber = tMgr.getDeviceId();
                    }
                    if (phoneNumber != null && phoneNumber.length() > 0) {
                        usernameField.setText(phoneNumber);
                    }
                } catch (Throwable t) {
                    AppCore.getInstance().logException(5, "predefuser getDeviceId b", t);
                }

                AppCore.getInstance().log(3, "EVENT,newusersignup onCreate (forceuniquenewusername = 2) SIM number found and set: " + phoneNumber);
                usernameField.setEnabled(false);
                usernameField.setKeyListener(null);
                usernameField.setFocusable(false);
                usernameField.setFocusableInTouchMode(false);
            }            
            
            // A generated password, built with arguments 11 and 14, is prefilled. Mode 2 or higher
            // also locks the field, and with a second signup URI the text is masked.
            if (Engine.passwordGenMode > 0) {
                String password = "";
                password = PhoneService.getEngine().generatePassword(11, 14);
                AppCore.getInstance().log(4, "EVENT, newusersignup autogenpassword");
                
                passwordField.setText(password);

                if (Engine.passwordGenMode > 1) {
                    passwordField.setEnabled(false);
                    passwordField.setFocusable(false);
                }
                
                if (Engine.secondSignupUri != null && Engine.secondSignupUri.length() > 3) {
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
            
            // A previously saved email address is prefilled.
            if (AppCore.getInstance().getSetting("email") != null && AppCore.getInstance().getSetting("email").length() > 0) {
                emailField.setText(AppCore.getInstance().getSetting("email"));
            }
            
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppCore.getInstance().log(5, "EVENT, newusersignup onCreate create onclick");
                    createUser();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For product code 56, cancel also closes the Settings screen, when one
                    // exists.
                    if (Engine.productCode == 56) {
                        if (Settings.instance != null) {
                            Settings.instance.finish();
                        }
                    }

                    finish();

                    AppCore.getInstance().log(5, "EVENT, newusersignup onCreate cancel onclick");
                }
            });

            pictureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The OK button's listener receives this activity so it can act on it
                        // after the user confirms.
                        AlertDialog.Builder builder = new AlertDialog.Builder(NewUserSignup.this);
                        builder.setMessage(getResources().getString(R.string.picture_msg));
                        builder.setCancelable(false);
                        builder.setPositiveButton(getResources().getString(R.string.btn_ok), new UserSignupPhotoListener(NewUserSignup.this));
                        AlertDialog alert = builder.create();
                        alert.setTitle(getResources().getString(R.string.picture));
                        alert.setIcon(R.drawable.dropdown);
                        alert.show();
                    } catch (Throwable t) {
                        AppCore.getInstance().log(2, "newusersignup TakePicture", t);
                    }
                }
            });
            

            logStatus("newusersignup oncreate__END");

        } catch (Throwable t) {
            AppCore.getInstance().log(2, "newusersignup create", t);
        }
    }

    /**
     * Builds one label and one input per formFields row inside formContentLayout. Text and email
     * rows get an EditText, select rows a Spinner over countryNames, and other types get only the
     * label. The ids i+100 and i+1000 are what createUser looks up. Nothing is built when
     * formFieldsUri is empty or the list is empty.
     */
    public void populateDynamicFields() {
        try {
            if (Engine.formFieldsUri == null || Engine.formFieldsUri.length() < 1) {
                return;
            }

            if (formFields == null || formFields.size() < 1) {
                AppCore.getInstance().log(3, "ERROR,newusersignup PopulateDynamicFields list is empty");
                return;
            }

            for (int i = 0; i < formFields.size(); i++) {
                List<String> list = formFields.get(i);
                if (list != null && list.size() >= 4) {
                    String displayname = list.get(1);
                    String mandatory = list.get(4);
                    String type = list.get(2);


                    TextView tv = new TextView(instance);
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    lp1.setMargins (5, 0, 0, 0);
                    lp2.setMargins (0, 3, 0, 10);

                    tv.setLayoutParams(lp1);
                    tv.setSingleLine();
                    tv.setGravity(Gravity.LEFT);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    tv.setId(i + 100);

                    // Mandatory rows get a '*' prefix on the label, using the same yes/true/1 test
                    // as createUser; the hint strips it again.
                    if (mandatory != null && mandatory.length() > 0 && (mandatory.toLowerCase().indexOf("yes") >= 0 || mandatory.toLowerCase().indexOf("true") >= 0 || mandatory.toLowerCase().indexOf("1") >= 0)) {
                        displayname = "*" + displayname;
                    }

                    tv.setText(displayname);
                    formContentLayout.addView(tv);


                    if (type == null || type.trim().length() < 1 || type.equalsIgnoreCase("text") || type.equalsIgnoreCase("email")) {
                        EditText edittext = new EditText(instance);
                        edittext.setLayoutParams(lp2);
                        edittext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        edittext.setId(i + 1000);

                        edittext.setInputType(InputType.TYPE_CLASS_TEXT);
                        // Email rows use the email-address keyboard variant.
                        if (type.equalsIgnoreCase("email")) {
                            edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        }

                        edittext.setHint(displayname.replace("*", ""));
                        formContentLayout.addView(edittext);
                    } else if (type.equalsIgnoreCase("select")) {
                        Spinner spinner = new Spinner(this);
                        spinner.setLayoutParams(lp2);
                        spinner.setId(i + 1000);
                        // Every select row lists countryNames, whatever the row's name.
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countryNames);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(dataAdapter);
                        formContentLayout.addView(spinner);
                    }
                }
            }

        } catch (Throwable t) {
            AppCore.getInstance().log(2, "newusersignup PopulateDynamicFields", t);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 199 with RESULT_OK is handled: it mails pictureFile to the configured
        // address through a chooser.
        if (requestCode == 199 && resultCode == RESULT_OK) {
            try {
                BitmapFactory.decodeFile(pictureFile.getAbsolutePath());

                final String emailText = Engine.pictureEmailText + usernameValue;

                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{Engine.pictureEmail});
                // After createUser has run, phoneValue holds its URL-encoded form, so that is what
                // the subject shows.
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, usernameValue + " - " + phoneValue);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pictureFile));

                try {
                    // Without an app able to send the mail, the chooser start throws
                    // ActivityNotFoundException, which becomes a toast.
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    showToast("There are no email clients installed.");
                    AppCore.getInstance().log(2, "ERROR, newusersignup onActivityResult There are no email clients installed.");
                }

            } catch (Throwable t) {
                AppCore.getInstance().log(2, "newusersignup onActivityResult", t);
            }
        }
    }


    /**
     * Shows a non-cancellable-on-outside-touch dialog with two buttons. Each button asks for a DID
     * list of a different size, and the reply arrives in httpResponseHandler under the
     * "newuserdid" action.
     */
    public void showAccountTypeDialog() {
        try {
            final CharSequence title = getResources().getString(R.string.choose_account_type_title);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.adialog_account_type, (ViewGroup) findViewById(R.id.root_layout));

            Button btn_standard = (Button) layout.findViewById(R.id.btn_standard);
            AppCore.getInstance().styleLayout(this, btn_standard, 0);

            Button btn_premium = (Button) layout.findViewById(R.id.btn_premium);
            AppCore.getInstance().styleLayout(this, btn_premium, 0);

            btn_standard.setText(R.string.btn_account_type_standard);
            btn_premium.setText(R.string.btn_account_type_premium);

            builder.setView(layout);

            final AlertDialog dialog = builder.create();
            dialog.setTitle(title);
            dialog.setIcon(R.drawable.dropdown);
            dialog.show();
            // Set after show(), so it applies to the dialog already on screen.
            dialog.setCanceledOnTouchOutside(false);

            btn_standard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    AppCore.getInstance().log(5, "EVENT, newusersignup ChooseAccountType standard onclick");
                    // The standard choice requests one number, which ends up in the single DID
                    // text field.
                    String uri = Engine.didListUri.replace("COUNT", "1");
                    AppCore.getInstance().httpRequest(uri, "", "", "", "", "newuserdid");
                }
            });

            btn_premium.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    premiumSelected = true;
                    dialog.cancel();
                    AppCore.getInstance().log(5, "EVENT, newusersignup ChooseAccountType premium onclick");
                    // The premium choice records the selection and requests three numbers, which
                    // normally arrive as a comma list for the DID spinner.
                    String uri = Engine.didListUri.replace("COUNT", "3");
                    AppCore.getInstance().httpRequest(uri, "", "", "", "", "newuserdid");
                }
            });

        } catch (Throwable t) {
            AppCore.getInstance().log(2, "newusersignup ChooseAccountType", t);
        }
    }
}
