/*
 * An Android start screen that gets the READ_PHONE_STATE permission, reads a device identifier,
 * and then runs two chained server checks before sending the user on. onCreate builds the screen
 * and asks for the permission. onRequestPermissionsResult calls startApplication once every result
 * is granted, and startApplication picks an identifier by API level and calls callImeiCheck. That
 * method first confirms the device is online, then posts the app version to the server; only a
 * "success" result leads to asking the server whether the identifier is valid. A valid user's
 * details are saved to shared preferences and the camera screen opens, an invalid one opens
 * registration with the identifier attached, and any failure shows a retry text that restarts at
 * the version check.
 */
package com.valnerex.lifecam.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.valnerex.lifecam.R;
import com.valnerex.lifecam.network.GetDataInterface;
import com.valnerex.lifecam.network.RetrofitInstance;
import com.valnerex.lifecam.utils.Constant;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Instance fields carry state across the asynchronous callbacks: startApplication writes IMEI, and
 * checkAuthUser and the registration intent read it later.
 */
public class Authentication extends AppCompatActivity {

    /**
     * Request code given to requestPermissions and matched in onRequestPermissionsResult, so the
     * two must stay equal.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;
    /**
     * Public static so other classes can reach the same preferences; it is assigned in init from
     * the "apreference" file.
     */
    public static SharedPreferences sharePrefs;
    SharedPreferences.Editor sharePrefs_Editor;
    /**
     * Starts as "0" and is replaced by startApplication once the permission is confirmed.
     */
    String IMEI = "0";
    TelephonyManager mTelephony;
    /**
     * Last HTTP status seen by either server callback; each response overwrites it.
     */
    private int mStatusCode;
    Context context;
    String mVersion;
    private ProgressBar spinner;
    private TextView tvTime, tvDate, tvTry;
    private TextView txtVersion;
    Toast toast;
    boolean isGranted = false;
    /**
     * Set to true just before the camera screen opens; it is public static so code outside this
     * activity can read it.
     */
    public static boolean isPermission = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the phone-state request code is handled; any other code matches no case and nothing
        // happens.
        switch (requestCode){
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                // Starts true and turns false at the first result that is not granted. An empty
                // results array leaves it true, so startApplication runs and then stops at its own
                // permission check.
                isGranted = true;
                for(int results: grantResults){
                    if(results != PackageManager.PERMISSION_GRANTED){
                        isGranted = false;
                        break;
                    }
                }
                if(isGranted){
                    startApplication();
                }
                else {
                    toast = Toast.makeText(this, "permission denied", Toast.LENGTH_LONG);
                    // Centers the toast text when the view holds the standard message TextView;
                    // the null check skips centering otherwise.
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if( v != null) v.setGravity(Gravity.CENTER);
                    toast.show();
                }
                return;
            }
        }
    }


    private void setPermissions(){
        // The request is asynchronous and its outcome arrives in onRequestPermissionsResult with
        // this code, which is the only path to startApplication in this class.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_PHONE_STATE},
                MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up first so it is active for the rest of onCreate.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.authentication);
        // init must run before setPermissions because the permission callback can reach
        // callImeiCheck, which uses the spinner, tvTry and context set in init.
        init();
        setPermissions();
      // Retrying restarts at the version check and reuses the IMEI already read. The device ID is
      // not read again.
      tvTry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callImeiCheck();
            }
        });

    }

    private void init() {
        context = this;
        mVersion = getResources().getString(R.string.valid_version);
        // Opens the private "apreference" file and keeps a single editor; checkAuthUser later
        // writes through that editor.
        sharePrefs = getSharedPreferences("apreference", Context.MODE_PRIVATE);
        sharePrefs_Editor = sharePrefs.edit();
        spinner = findViewById(R.id.progressBar);
        // The spinner shows from the start while the permission prompt and checks run; tvTry stays
        // hidden until showTryAgain.
        spinner.setVisibility(View.VISIBLE);
        tvTry = findViewById(R.id.id_tryagain);
        tvTry.setVisibility(View.GONE);
        tvDate = findViewById(R.id.getcurrentdate);
        tvTime = findViewById(R.id.getcurrenttime);

        TextView tvTitle = findViewById(R.id.id_title);
        Typeface tvTitleFont = Typeface.createFromAsset(getAssets(), "fonts/FREESCPT.TTF");
        tvTitle.setTypeface(tvTitleFont);

        Typeface tvFont = Typeface.createFromAsset(getAssets(), "fonts/Questrial-Regular.otf");
        tvDate.setTypeface(tvFont);
        tvTime.setTypeface(tvFont);


        //set date and time

        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy 'Z' hh:mm a");
        // The pattern puts a literal Z between the date and the time, giving text shaped like
        // "<day>, <dd-MMM-yyyy> Z <hh:mm AM/PM>".
        String date = dateFormat.format(new Date());

        //split date and set
        String[] split = date.split("Z");
        // Splitting on "Z" leaves the date part with a trailing space and the time part with a
        // leading space, and both are shown as they are.
        String sdate = split[0], stime = split[1];

        tvDate.setText(sdate);
        tvTime.setText(stime);


    }


    public void startApplication() {
        mTelephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        // Calls that arrive without the permission stop here. No server check runs and IMEI stays
        // at its current value.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Android 10 and later use ANDROID_ID from Settings.Secure, 8.0 to 9 use getImei, 6.0 to
        // 7.1 use getDeviceId, and anything older uses plain getDeviceId.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    IMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                else {
                    int phoneCount = mTelephony.getPhoneCount();
                    // With exactly two slots the value for slot 0 is taken; any other count uses
                    // the call without a slot index.
                    if (phoneCount == 2) {
                        IMEI = mTelephony.getImei(0);
                    } else {
                        IMEI = mTelephony.getImei();
                    }
                }
            }
            else{
                int phoneCount = mTelephony.getPhoneCount();
                if (phoneCount == 2) {
                    IMEI = mTelephony.getDeviceId(0);
                } else {
                    IMEI = mTelephony.getDeviceId();
                }
            }
        }
        else{
            IMEI = mTelephony.getDeviceId();
        }
        // Reached only after the permission is confirmed, so the server checks run with an
        // identifier read during this call.
        callImeiCheck();

    }

    private void callImeiCheck(){
        // Resets the screen to its waiting state, since this method is entered from startup, from
        // the retry text and from the network dialog.
        spinner.setVisibility(View.VISIBLE);
        tvTry.setVisibility(View.GONE);
        // An offline device gets a dialog that cannot be cancelled and whose Retry button calls
        // this method again, so the loop repeats until the device is online.
        if (Constant.isDeviceOnline(context)) {
            // Passes valid_version from resources again, the same string init stored in mVersion.
            checkVersionValidate(getResources().getString(R.string.valid_version));
        } else {
            alertboxNetwork(this, getString(R.string.str_networkmessage), getString(R.string.str_networktitlemessage));
        }
    }

    private void checkVersionValidate(String mVersion) {
        // The request body is a JSON object with just the "Name" and "Version" keys.
        HashMap<String, String> mAuth_map = new HashMap<>();
        mAuth_map.put("Name", "LifeCam");
        mAuth_map.put("Version", mVersion);

        JSONObject jsonObject = new JSONObject(mAuth_map);

        RequestBody mRequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Call<ResponseBody> mAuthCall = RetrofitInstance.getRetrofitInstance("ONE").create(GetDataInterface.class).checkValidation(mRequestBody);
        mAuthCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {

                    mStatusCode = response.code();

                    // Codes other than 200, 204 included, hide the spinner and show the retry text,
                    // as a network failure does.
                    if (mStatusCode == 200) {

                        // The 200 body is read as a string; if the "result" key is missing, a
                        // JSONException is thrown, caught below, and turned into the retry text.
                        String mResponseData = response.body().string();
                        JSONObject jso = new JSONObject(mResponseData);
                        String mPass = jso.getString("result");

                        // Any result other than exactly "success" is handled as an outdated app
                        // version.
                        if (mPass.contentEquals("success")) {
                            checkAuthUser(IMEI);

                        } else {
                            //auto_update
                            AlertDialog.Builder adb = new AlertDialog.Builder(Authentication.this.context);
                            // The dialog cannot be cancelled and has only an update button, so the
                            // user cannot dismiss it and stays on this screen.
                            adb.setCancelable(false);
                            adb.setTitle("New version available");
                            adb.setMessage("Please, update app to new version to continue.");
                            adb.setInverseBackgroundForced(true);
                            adb.setPositiveButton("UPDATE",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            String package_name = getPackageName();
                                            // Tries the Play Store app link first and falls back
                                            // to the web page when no activity handles the market
                                            // scheme.
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));

                                            }
                                        }
                                    });
                            AlertDialog updateDialog = adb.create();
                            updateDialog.show();
                            Button positive = updateDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            // The button is fetched only after show, because an AlertDialog
                            // creates its buttons when it is shown.
                            positive.setTextColor(getResources().getColor(R.color.colorGreen));
                            //end auto update
                        }


                    } else {

                        if (mStatusCode == 204) {
                        } else {
                        }
                        showTryAgain();

                    }


                } catch (Exception ex) {
                    // Any exception from reading, parsing or building the dialog ends in the retry
                    // text instead of escaping the callback.
                    ex.printStackTrace();
                    showTryAgain();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showTryAgain();
            }
        });
    }

    private void checkAuthUser(final String mIMEI) {

        // Runs only after the version check returned success; the identifier is passed to
        // checkValidUser as its argument.
        Call<ResponseBody> mAuthCall = RetrofitInstance.getRetrofitInstance("ONE").create(GetDataInterface.class).checkValidUser(mIMEI);
        mAuthCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                mStatusCode = response.code();

                if (mStatusCode == 200) {

                    try {
                        String jsonData = response.body().string();
                        JSONObject jsonObject = new JSONObject(jsonData);

                        //parse first object
                        boolean mValidUser = jsonObject.getBoolean("IsValid");
                        if (mValidUser) {

                            // All EmployeeInfo keys are read before anything is written, so one
                            // missing key throws before any preference changes.
                            JSONObject empInfoObject = jsonObject.getJSONObject("EmployeeInfo");
                            String mImei = empInfoObject.getString("Imei");
                            String mEmpId = empInfoObject.getString("EmployeeId");
                            String mEmpName = empInfoObject.getString("EmployeeName");
                            String mShiftIn = empInfoObject.getString("ShiftIn");
                            String mShiftOut = empInfoObject.getString("ShiftOut");
                            String mTimeIn = empInfoObject.getString("TimeIn");
                            String mTimeOut = empInfoObject.getString("TimeOut");
                            String mStatus = empInfoObject.getString("Status");

                            // The saved "imei" is the value the server returns, not the local IMEI
                            // field.
                            sharePrefs_Editor.putString("imei", mImei);
                            sharePrefs_Editor.putString("EmployeeId", mEmpId);
                            sharePrefs_Editor.putString("EmployeeName", mEmpName);
                            sharePrefs_Editor.putString("ShiftIn", mShiftIn);
                            sharePrefs_Editor.putString("ShiftOut", mShiftOut);
                            sharePrefs_Editor.putString("TimeIn", mTimeIn);
                            sharePrefs_Editor.putString("TimeOut", mTimeOut);
                            sharePrefs_Editor.putString("Status", mStatus);
                            // commit writes synchronously, so the values are stored before the
                            // next screen is started.
                            sharePrefs_Editor.commit();
                            //open camera activity after save to shared pref


                            if (Constant.checkAndRequestPermissions(Authentication.this.context)) {
                                isPermission = true;
                                Intent mCameraIntent = new Intent(Authentication.this, NewCameraActivity.class);
                                startActivity(mCameraIntent);
                                // finish removes this screen, so pressing back does not return to
                                // the checks.
                                finish();
                            }

                        } else {

                            //open register page
                            Intent registerIntent = new Intent(Authentication.this, Register.class);
                            // Registration receives the locally read identifier, not a value from
                            // the server.
                            registerIntent.putExtra("DeviceId", IMEI);
                            startActivity(registerIntent);
                            finish();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        showTryAgain();
                    } catch (IOException e) {
                        e.printStackTrace();
                        showTryAgain();
                    }


                } else {
                    showTryAgain();
                }


            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showTryAgain();
            }
        });


    }

    /**
     * Hides the spinner and shows the retry text, so the user can start the checks again.
     */
    private void showTryAgain() {
        spinner.setVisibility(View.INVISIBLE);
        tvTry.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the offline dialog; the title and message are passed in from string resources.
     */
    private void alertboxNetwork(Context context, String mMessage, String mTitle) {
        AlertDialog.Builder mAlert = new AlertDialog.Builder(context);
        mAlert.setTitle(mTitle);
        mAlert.setMessage(mMessage);
        mAlert.setCancelable(false);
        mAlert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The button closes the dialog and reruns the whole check, including the online
                // test.
                callImeiCheck();
            }
        });


        AlertDialog alert = mAlert.create();
        alert.show();

    }


    @Override
    protected void onResume() {
        super.onResume();
    }
}
