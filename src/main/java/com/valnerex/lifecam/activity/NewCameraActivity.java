/*
 * Runs a full-screen camera that stamps each photo with the device's street address, a date and
 * time fetched from a server, and the current weather. onCreate binds the views, restores the
 * saved lens and flash choices, starts the camera when Constant's permission check passes, and
 * shows either the overlay layout or an error layout depending on network and GPS. The Google API
 * client connects in onStart and callResume. Each location fix then runs setValue, which writes
 * the address and starts two asynchronous requests, one for the time and one for the weather. A
 * tap captures only once the address and time are filled in; the capture callback shows an upright
 * preview, saves a screenshot of the overlay layout in two places, and may restart the activity.
 */
package com.valnerex.lifecam.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.cameraview.CameraView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.valnerex.lifecam.R;
import com.valnerex.lifecam.network.GetDataInterface;
import com.valnerex.lifecam.network.RetrofitInstance;
import com.valnerex.lifecam.utils.Constant;
import com.valnerex.lifecam.utils.DoubleClickListener;
import com.valnerex.lifecam.utils.OnSwipeTouchListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Date;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own click listener, Google API connection callback and fused location
 * listener, so every one of those events arrives on this one instance and shares its fields.
 */
public class NewCameraActivity extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Set to this in init and passed to the Constant helpers, the alert builder and callRefresh's
     * Intent.
     */
    Context context;
    /**
     * Loading dialog, created lazily by showProgressDialog and reused afterwards, so there is at
     * most one per activity instance.
     */
    Dialog dialog;
    /**
     * Last bitmap grabbed from the overlay layout in onPictureTaken, before it is written to disk.
     */
    Bitmap screenshot;
    /**
     * file is the raw capture, "picture.jpg" in the app's pictures folder, and fileShare is the
     * PNG written by store. Because both are public static, they outlive the instance that set
     * them, including the restart done by callRefresh.
     */
    public static File file, fileShare;
    /**
     * Timestamped JPEG that saveImage writes to the shared LifeCam folder. It keeps the last path
     * even if that write failed.
     */
    File savedImageFile = null;
    private TextView txtLocation, txt_curr_time, txt_curr_dat, txt_issue_title, txt_issue_body, tvCamName, weathertext, weatherdispText;
    private LinearLayout screenshotlay, errorLay;
    private ImageView mCameraPreview, btnRefresh, imgFlashIndi, weathericon;
    private FrameLayout cameraFrame;
    private CameraView mCameraView;
    private GoogleApiClient mGoogleApiClient;
    private final static String TAG = "NewCameraActivity";
    /**
     * Set to true by startCamera once permissions pass. callPermission needs it before it goes any
     * further.
     */
    private Boolean mRequestingLocationUpdates = false;
    /**
     * Request code sent with the fine-location permission request in checkLocationPermission.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * strCameraCheck holds the raw "CheckCamera" preference, which is null until a swipe first
     * saves a lens. strAddress holds the last geocoded address.
     */
    private String strAddress, strCameraCheck = "0";
    /**
     * Coordinates of the latest fix. They stay 0.0 until onConnected or onLocationChanged fills
     * them, and setValue reads them.
     */
    private double latitude = 0.0, longitude = 0.0;
    /**
     * HTTP status of whichever response arrived last. The time and weather callbacks both write
     * it, so it only briefly reflects one of them.
     */
    int mStatusCode;
    /**
     * Indexed by mCurrentFlash, and the index is what gets saved as "CheckFlash". Its order must
     * match FLASH_ICONS entry for entry.
     */
    private static final int[] FLASH_OPTIONS = {
            CameraView.FLASH_AUTO,
            CameraView.FLASH_OFF,
            CameraView.FLASH_ON
    };
    Bitmap thumbnail = null;

    /**
     * Icons matching FLASH_OPTIONS by position, so index 1 shows the off icon while the camera
     * uses FLASH_OFF.
     */
    private static final int[] FLASH_ICONS = {
            R.drawable.ic_flash_auto,
            R.drawable.ic_flash_off,
            R.drawable.ic_flash_on
    };
    /**
     * Index into FLASH_OPTIONS, from 0 to 2. It starts at 0 unless init restores a saved value.
     */
    private int mCurrentFlash;
    private LocationRequest mLocationRequest;
    Location mLastLocation;
    /**
     * Passed as inSampleSize, so each dimension is divided by 8. For example, a 4000x3000 capture
     * decodes to 500x375, which is 1/64 of the pixels.
     */
    public static final int BITMAP_SAMPLE_SIZE = 8;
    /**
     * shareCheck is the "cpreference" file that holds CheckCamera and CheckFlash. sharePrefs is
     * opened on "apreference" in init.
     */
    public static SharedPreferences shareCheck, sharePrefs;
    SharedPreferences.Editor shareCheck_Editor;
    /**
     * Absolute path of the raw capture, read back when the thumbnail is decoded and when EXIF is
     * read.
     */
    private static String imageStoragePath;
    /**
     * Becomes true only inside startCamera's permission branch. onCreate reads it to decide
     * whether to attach the swipe gestures.
     */
    boolean isPermission = false;
    /**
     * Set in onPause and checked by callResume's delayed task, so a resume that follows a pause
     * recreates the activity.
     */
    boolean created = false;
    /**
     * Written by CheckGpsStatus and read immediately afterwards by checkInternetConnection.
     */
    private Boolean GpsStatus = false;
    /**
     * Glide options used for every weather icon: centre-crop, resized to 150x150 pixels.
     */
    RequestOptions options = new RequestOptions()
            .centerCrop()
            .override(150, 150);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this line precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while the viewfinder is up, hides the navigation bar and removes
        // the status bar for a full-screen preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.new_camera_act);
        // init must run first. It binds the views and loads the saved camera and flash choices
        // that startCamera and the swipe handlers rely on.
        init();

        // Both branches start the camera. The else branch first replaces a null preference with
        // "0", because startCamera calls contentEquals on the string and null would throw.
        if (strCameraCheck != null) {
            startCamera(strCameraCheck);
        } else {
            strCameraCheck = "0";
            startCamera(strCameraCheck);
        }

        // isPermission is set only inside startCamera, so the swipe gestures are attached only if
        // permissions were granted when the activity was created.
        if (isPermission) {
            // Swiping up or down switches the lens, swiping left steps through the flash modes,
            // and swiping right asks whether to exit.
            mCameraView.setOnTouchListener(new OnSwipeTouchListener() {
                @Override
                public boolean onSwipeTop() {
                    // The null check guards every gesture, because a handler that touches the
                    // camera does nothing without a view.
                    if (mCameraView != null) {
                        int facing = mCameraView.getFacing();
                        mCameraView.setFacing(facing == CameraView.FACING_FRONT ?
                                CameraView.FACING_BACK : CameraView.FACING_FRONT);
                        // The facing saved here is the one before the switch. startCamera maps "0"
                        // to the front camera and anything else to the back, and CameraView's
                        // FACING_BACK is 0, so the saved value reopens the camera just selected.
                        shareCheck_Editor.putString("CheckCamera", facing + "");
                        shareCheck_Editor.commit();
                    }
                    return true;
                }

                @Override
                public boolean onSwipeRight() {
                    showExitDialog(NewCameraActivity.this, "Are you sure to exit?");
                    return true;
                }

                @Override
                public boolean onSwipeLeft() {
                    if (mCameraView != null) {
                        // Steps through the modes and wraps around. For example, from index 2 the
                        // result is (2+1)%3 = 0, which is FLASH_AUTO.
                        mCurrentFlash = (mCurrentFlash + 1) % FLASH_OPTIONS.length;
                        mCameraView.setFlash(FLASH_OPTIONS[mCurrentFlash]);
                        imgFlashIndi.setImageResource(FLASH_ICONS[mCurrentFlash]);
                        // Saved so that init restores the same mode and icon the next time the
                        // activity is created.
                        shareCheck_Editor.putString("CheckFlash", mCurrentFlash + "");
                        shareCheck_Editor.commit();
                    }
                    return true;
                }

                @Override
                public boolean onSwipeBottom() {
                    // Same lens toggle as a swipe up, and it saves the previous facing value for
                    // the same reason.
                    if (mCameraView != null) {
                        int facing = mCameraView.getFacing();
                        mCameraView.setFacing(facing == CameraView.FACING_FRONT ?
                                CameraView.FACING_BACK : CameraView.FACING_FRONT);
                        shareCheck_Editor.putString("CheckCamera", facing + "");
                        shareCheck_Editor.commit();
                    }
                    return true;
                }
            });
        }

        // A single tap captures. The double-tap handler is empty, so a double tap does nothing.
        mCameraView.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A capture is allowed only after both the address and the server time have been
                // filled in. Until then the loading dialog is shown instead, unless the error
                // layout is up.
                if (txtLocation.getText().toString().length() > 0 && txtLocation.getText().toString() != null &&
                        txt_curr_time.getText().toString().length() > 0 && txt_curr_time.getText().toString() != null) {
                    if (mCameraView != null) {
                        // The picture arrives later in mCallback.onPictureTaken. The camera view
                        // is hidden here, and that callback checks for the hidden view before it
                        // restarts the activity.
                        mCameraView.takePicture();
                        cameraFrame.setVisibility(View.VISIBLE);
                        mCameraView.setVisibility(View.GONE);
                    }
                }else{
                    showProgressDialog();
                }
            }

            @Override
            public void onDoubleClick(View v) {

            }
        });
    }

    /**
     * Builds the Google API client with this activity as its callbacks (it is connected later in
     * onStart and callResume), opens both preference files, binds the views, applies the fonts,
     * and restores the flash mode.
     */
    private void init() {
        context = this;
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        shareCheck = getSharedPreferences("cpreference", Context.MODE_PRIVATE);
        shareCheck_Editor = shareCheck.edit();
        sharePrefs = getSharedPreferences("apreference", Context.MODE_PRIVATE);

        mCameraView = findViewById(R.id.camera);
        mCameraPreview = findViewById(R.id.camera_preview);
        txtLocation = findViewById(R.id.id_location);
        screenshotlay = findViewById(R.id.id_screenshot_ll);
        errorLay = findViewById(R.id.id_dialog);
        txt_curr_time = findViewById(R.id.getcurrenttime);
        txt_curr_dat = findViewById(R.id.getcurrentdate);
        txt_issue_title = findViewById(R.id.issue_title);
        txt_issue_body = findViewById(R.id.issue_body);

        btnRefresh = findViewById(R.id.id_refresh);
        imgFlashIndi = findViewById(R.id.id_flash_img);
        // Default icon, replaced below when a saved flash index exists.
        imgFlashIndi.setImageResource(R.drawable.ic_flash_off);
        cameraFrame = findViewById(R.id.id_camera_frame);
        tvCamName = findViewById(R.id.llcamtext);

        weathericon = findViewById(R.id.weathericon);
        weathertext = findViewById(R.id.weathertext);
        weatherdispText = findViewById(R.id.weatherdisptext);

        // Fonts are loaded from the app's assets folder. One is used for the camera name, the
        // other for the time and date.
        Typeface customFont = Typeface.createFromAsset(this.getAssets(), "fonts/FREESCPT.TTF");
        tvCamName.setTypeface(customFont);

        Typeface questrialTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/Questrial-Regular.otf");
        txt_curr_time.setTypeface(questrialTypeface);
        txt_curr_dat.setTypeface(questrialTypeface);

        // The preview frame stays hidden until a tap starts a capture.
        cameraFrame.setVisibility(View.GONE);
        btnRefresh.setOnClickListener(this);
        // Null when no swipe has ever saved a lens. onCreate then falls back to "0".
        strCameraCheck = shareCheck.getString("CheckCamera", null);
        String flash = shareCheck.getString("CheckFlash", null);

        if (flash != null) {
            // The stored value comes from onSwipeLeft, which only writes indices 0 to 2, so it is
            // always in range for both arrays.
            mCurrentFlash = Integer.parseInt(flash);
            if (mCameraView != null) {
                mCameraView.setFlash(FLASH_OPTIONS[mCurrentFlash]);
                imgFlashIndi.setImageResource(FLASH_ICONS[mCurrentFlash]);
                shareCheck_Editor.commit();
            }
        }
    }

    /**
     * Starts a fresh instance and finishes this one. The restart discards the current preview and
     * repeats the preference, permission, network and location setup.
     */
    private void callRefresh() {
        startActivity(new Intent(context, NewCameraActivity.class));
        finish();
    }

    /**
     * Compresses the overlay screenshot to an in-memory JPEG at quality 90, writes it to LifeCam
     * under external storage, and asks the media scanner to index it so gallery apps can see it.
     */
    private void saveImage(Bitmap myBitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File imageDirectory = new File(Environment.getExternalStorageDirectory() + IMAGE_DIRECTORY);
        if (!imageDirectory.exists()) {
            // On the first save, creates the folder along with any missing parent folders.
            imageDirectory.mkdirs();
        }
        try {
            // The name comes from the current time. Android's DateFormat treats hh as the 12-hour
            // clock hour, so a photo at 2:05:09 PM ends in _020509.jpg.
            String fileName = "LifeCam-" + DateFormat.format("yyyyMMdd_hhmmss", new Date().getTime()) + ".jpg";
            savedImageFile = new File(imageDirectory, fileName);
            savedImageFile.createNewFile();
            FileOutputStream fo = new FileOutputStream(savedImageFile);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }
            // Tells the media store about the new file, declared as image/jpeg. Without this the
            // image may not appear in gallery apps until a later scan.
            MediaScannerConnection.scanFile(this, new String[]{savedImageFile.getPath()}, new String[]{"image/jpeg"}, null);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as a PNG under fileName in the app's own pictures folder and records its
     * location in fileShare. It also resets file to the picture.jpg path.
     */
    private void store(Bitmap bitmap, String fileName) {
        file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture.jpg");
        fileShare = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);

        // Any earlier file of the same name is removed first, so each capture replaces the
        // previous lifecam.png.
        if (fileShare.exists()) {
            fileShare.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(fileShare);
            try {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } finally {
                out.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("InlinedApi")
    private Bitmap getScreenShot(View view) {
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Decodes the file with sampling to save memory. BitmapFactory returns null when the file
     * cannot be decoded.
     */
    private Bitmap optimizeBitmap(int bitmapSampleSize, String newFilename) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = bitmapSampleSize;
        return BitmapFactory.decodeFile(newFilename, options);
    }

    /**
     * Returns a new bitmap rotated about its origin, with filtering turned on. For 90 and 270
     * degrees the width and height swap, so 500x375 becomes 375x500.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Nothing happens unless Constant.checkAndRequestPermissions returns true. In that case the
     * lens, callback, location flag and isPermission all stay unset.
     */
    private void startCamera(String strCameraCheck) {
        if (Constant.checkAndRequestPermissions(context)) {
            if (mCameraView != null) {
                // "0" (or no saved value) opens the front camera
                if (strCameraCheck.contentEquals("0")) {
                    mCameraView.setFacing(CameraView.FACING_FRONT);
                } else {
                    mCameraView.setFacing(CameraView.FACING_BACK);
                }
            }
            mRequestingLocationUpdates = true;
            isPermission = true;
            if (mCameraView != null) {
                // The callback is added before start so that every capture reaches mCallback.
                mCameraView.addCallback(mCallback);
                mCameraView.start();
            }
            // Right after the camera starts, decides whether the overlay or the error layout is
            // shown.
            checkInternetConnection();
        }
    }

    /**
     * Looks only at the GPS provider. A device that has only network location on counts as GPS
     * off.
     */
    private void CheckGpsStatus() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            GpsStatus = false;
        } else {
            GpsStatus = true;
        }
    }

    /**
     * Shows the overlay layout only when the device is online and GPS is on. Otherwise it fills
     * the error layout, with the internet problem taking priority over the location problem.
     */
    private void checkInternetConnection() {
        CheckGpsStatus();
        if (Constant.isDeviceOnline(context)) {
            if (GpsStatus) {
                screenshotlay.setVisibility(View.VISIBLE);
                errorLay.setVisibility(View.GONE);
            } else {
                // The loading dialog cannot be cancelled, so it is dismissed before the error
                // layout is shown.
                dismissProgressDialog();
                screenshotlay.setVisibility(View.GONE);
                errorLay.setVisibility(View.VISIBLE);
                txt_issue_title.setText("We cannot identify your location.");
                txt_issue_body.setText(getResources().getString(R.string.inaccessible_location));
            }
        } else {
            dismissProgressDialog();
            screenshotlay.setVisibility(View.GONE);
            errorLay.setVisibility(View.VISIBLE);
            txt_issue_title.setText("Our Servers are Inaccessible");
            txt_issue_body.setText(getResources().getString(R.string.inaccessible_internet));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera:
                if (txtLocation.getText().toString().length() > 0 && txtLocation.getText().toString() != null &&
                        txt_curr_time.getText().toString().length() > 0 && txt_curr_time.getText().toString() != null) {
                    if (mCameraView != null) {
                        mCameraView.takePicture();
                        cameraFrame.setVisibility(View.VISIBLE);
                        mCameraView.setVisibility(View.GONE);
                    }
                }else{
                    showProgressDialog();
                }
                break;

            // The refresh button is registered in init. It restarts the whole activity, so the
            // network, GPS and location checks run again.
            case R.id.id_refresh:
                callRefresh();
                break;
        }
    }

    /**
     * Receives the results of CameraView. onPictureTaken turns the raw JPEG bytes into the preview
     * and the saved composite images.
     */
    private CameraView.Callback mCallback = new CameraView.Callback() {

        @Override
        public void onPictureTaken(CameraView cameraView, final byte[] data) {
            // Every capture overwrites the same picture.jpg in the app's pictures folder.
            file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture.jpg");
            OutputStream os = null;
            try {
                os = new FileOutputStream(file);
                os.write(data);
                os.close();
            } catch (IOException e) {
                // Nothing usable was written, so the preview and the saves below are skipped.
                file = null;
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ex) {
                    }
                }
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
            }

            if (file != null) {
                // Stored in the static field so the decode and the EXIF read use the same file.
                imageStoragePath = file.getAbsolutePath();
                thumbnail = optimizeBitmap(BITMAP_SAMPLE_SIZE, imageStoragePath);

                try {
                    // BitmapFactory does not apply EXIF orientation, so the tag is read from the
                    // written JPEG and the rotation is applied by hand.
                    ExifInterface exif = new ExifInterface(imageStoragePath);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                    // Show the preview upright according to the EXIF orientation
                    Bitmap rotatedBitmap;
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotatedBitmap = rotateImage(thumbnail, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotatedBitmap = rotateImage(thumbnail, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotatedBitmap = rotateImage(thumbnail, 270);
                            break;
                        default:
                            rotatedBitmap = thumbnail;
                            break;
                    }
                    mCameraPreview.setImageBitmap(rotatedBitmap);

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Scales the preview so the image fills the screen width. With a 375-pixel-wide
                // drawable and a 1080-pixel screen, scaleRatio = 1080 / 375 = 2.88, and the float
                // operand makes this float division.
                Matrix matrix = mCameraPreview.getImageMatrix();
                float imageWidth = mCameraPreview.getDrawable().getIntrinsicWidth();
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                float scaleRatio =  screenWidth / imageWidth;
                matrix.postScale(scaleRatio, scaleRatio);
                mCameraPreview.setImageMatrix(matrix);
                imgFlashIndi.setVisibility(View.INVISIBLE);

                // Capture the preview together with the location/time overlay
                screenshot = getScreenShot(screenshotlay);
                // Two copies are written: lifecam.png in the app folder through store, and a
                // timestamped JPEG in the shared folder through saveImage.
                store(screenshot, "lifecam.png");
                saveImage(screenshot);

                // The tap handler hides the camera view, so a capture started by a tap always ends
                // in a restart with a live viewfinder.
                if (mCameraView.getVisibility() == View.GONE) {
                    callRefresh();
                }
            }
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {

        }

        @Override
        public void onCameraOpened(CameraView cameraView) {

        }
    };

    /**
     * Runs on each location fix. The address is looked up through Constant on the current thread.
     * The time and weather requests are only queued here and finish later.
     */
    private void setValue() {
        strAddress = Constant.getAddressFromLocation(this, latitude, longitude);
        txtLocation.setText(strAddress);
        callDateTimeNew();
        callWeatherApi(Double.toString(latitude), Double.toString(longitude));
    }

    private void callDateTimeNew() {
        // Asks the "ONE" Retrofit instance for the server time. The body has its quotes stripped
        // and goes through Constant.getDate, and the result is split on '-'.
        GetDataInterface api = RetrofitInstance.getRetrofitInstance("ONE").create(GetDataInterface.class);
        Call<ResponseBody> call = api.getServerTime();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                mStatusCode = response.code();
                // Only a 200 fills the time and date. Any other status or a failure leaves the
                // time empty, so a tap keeps showing the loading dialog instead of capturing.
                if (mStatusCode == 200) {
                    try {
                        String mDateTime = Constant.getDate(response.body().string().replaceAll("\"", ""));
                        // Expects "date-time": parts[0] goes to the date view and parts[1] to the
                        // time view. A result with no '-' would throw
                        // ArrayIndexOutOfBoundsException, which the IOException catch does not
                        // handle.
                        String[] parts = mDateTime.split("-");
                        txt_curr_time.setText(parts[1]);
                        txt_curr_dat.setText(parts[0]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    dismissProgressDialog();
                }else if (mStatusCode == 204) {
                }else {
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                }
            }
        });
    }

    /**
     * Asks the "TWO" Retrofit instance for the weather at the given coordinates, passing
     * Constant.TAG_APP_ID and "metric" units, which is why the temperature is labelled in °C.
     */
    private void callWeatherApi(String latitude, String longitude) {
        GetDataInterface api = RetrofitInstance.getRetrofitInstance("TWO").create(GetDataInterface.class);
        Call<ResponseBody> call = api.getWeather(latitude, longitude, Constant.TAG_APP_ID,"metric");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                mStatusCode = response.code();
                if (mStatusCode == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            JSONArray jArray = jsonObject.getJSONArray("weather");
                            int i = 0;
                            // Each entry in "weather" overwrites the description and icon, so when
                            // there are several entries the last one is what stays on screen.
                            while (jArray.length() >i){
                                JSONObject jObject = jArray.getJSONObject(i);
                                String strDecPrimary = jObject.getString("description");
                                weatherdispText.setText(strDecPrimary);

                                 // The match is exact and case-sensitive, which is why both
                                 // spellings of clear sky are listed. Any other description gets
                                 // the default icon.
                                 switch (strDecPrimary){
                                     case "few clouds":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.fewclouds))).apply(options).into(weathericon);
                                         break;
                                     case "Sky is Clear":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.sky_is_clear))).apply(options).into(weathericon);
                                         break;
                                     case "sky is clear":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.sky_is_clear))).apply(options).into(weathericon);
                                         break;
                                     case "light rain":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.light_rain))).apply(options).into(weathericon);
                                         break;
                                     case "scattered clouds":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.scattered_clouds))).apply(options).into(weathericon);
                                         break;
                                     case "broken clouds":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.brokenclouds))).apply(options).into(weathericon);
                                         break;
                                     case "thunderstorm":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.thunderstorm))).apply(options).into(weathericon);
                                         break;
                                     case "drizzle":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.drizzle))).apply(options).into(weathericon);
                                         break;
                                     case "mist":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.mist))).apply(options).into(weathericon);
                                         break;
                                     case "fog":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.fog))).apply(options).into(weathericon);
                                         break;
                                     case "haze":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.haze))).apply(options).into(weathericon);
                                         break;
                                     case "overcast clouds":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.overcast_clouds))).apply(options).into(weathericon);
                                         break;
                                     case "sand":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.sand))).apply(options).into(weathericon);
                                         break;
                                     case "smoke":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.smoke))).apply(options).into(weathericon);
                                         break;
                                     case "dust":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.dust))).apply(options).into(weathericon);
                                         break;
                                     case "moderate rain":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.moderate_rain))).apply(options).into(weathericon);
                                         break;
                                     case "thunderstorm with light rain":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.thunderstorm_with_light_rain))).apply(options).into(weathericon);
                                         break;
                                     case "thunderstorm with rain":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.thunderstorm_with_rain))).apply(options).into(weathericon);
                                         break;
                                     case "proximity shower rain":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.proximity_shower_rain))).apply(options).into(weathericon);
                                         break;
                                     case "light shower sleet":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.light_shower_sleet))).apply(options).into(weathericon);
                                         break;
                                     case "freezing rain":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.freezingrain))).apply(options).into(weathericon);
                                         break;
                                     case "light intensity drizzle":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.lightintensitydrizzle))).apply(options).into(weathericon);
                                         break;
                                     case "light intensity shower rain":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.light_intensity_shower_rain))).apply(options).into(weathericon);
                                         break;
                                     case "light snow":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.snow))).apply(options).into(weathericon);
                                         break;
                                     case "heavy intensity rain":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.heavyintensityrain))).apply(options).into(weathericon);
                                         break;
                                     case "proximity moderate rain":
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.proximity_moderate_rain))).apply(options).into(weathericon);
                                         break;
                                     default:
                                         Glide.with(getApplicationContext()).load((getResources().getDrawable(R.drawable.default_weather))).apply(options).into(weathericon);
                                         break;
                                 }
                                i++;
                            }

                            // Reads main.temp as text. For example, "21.5" is shown as "21.5°C".
                            // If the key is missing, the JSONException is logged and the
                            // description and icon set above remain.
                            JSONObject jsonObj2 = jsonObject.getJSONObject("main");
                            String strTempPrimary = jsonObj2.getString("temp");
                            weathertext.setText(strTempPrimary+"\u00B0"+"C");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                } else if (mStatusCode == 204) {
                } else {
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                }
            }
        });
    }

    /**
     * Goes through only after startCamera has set the flag and fine location has been granted.
     */
    private void callPermission() {
        if (mRequestingLocationUpdates && checkPermissions()) {
            initLocation();
        }
    }

    /**
     * Only fine location is checked. Coarse location alone returns false.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs Constant's check again and stores its result in the flag that callPermission reads.
     */
    private void initLocation() {
        if (Constant.checkAndRequestPermissions(context)) {
            mRequestingLocationUpdates = true;
        } else {
            mRequestingLocationUpdates = false;
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog(this, "Are you sure to Exit?");
    }

    /**
     * Builds a new dialog on every call. It cannot be dismissed with back or by touching outside
     * it, so the user has to press OK, which finishes the activity, or Cancel, which only closes
     * the dialog.
     */
    private void showExitDialog(Context context, String msg) {
        final Dialog dialogEx = new Dialog(context);
        dialogEx.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogEx.setCancelable(false);
        dialogEx.setContentView(R.layout.custom_alert_dialog);
        dialogEx.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView txtMsg = dialogEx.findViewById(R.id.id_message);
        txtMsg.setText(msg);
        TextView ok = dialogEx.findViewById(R.id.id_ok);
        TextView cancel = dialogEx.findViewById(R.id.id_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogEx.cancel();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogEx.cancel();
                finish();
            }
        });

        if (dialogEx.isShowing()) {
            dialogEx.dismiss();
            dialogEx.show();
        } else {
            dialogEx.show();
        }
    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so it can be called
     * from any lifecycle step.
     */
    private void dismissProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Created once and reused. Calling it repeatedly only shows the same dialog again.
     */
    private void showProgressDialog() {
        if (dialog == null) {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.loading);
            dialog.setCancelable(false);
        }
        // The dialog cannot be cancelled, so it is not shown over the error layout, whose message
        // and refresh button must stay in reach.
        if (errorLay.getVisibility() != View.VISIBLE) {
            dialog.show();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Loading is shown while the address is looked up and the requests are queued.
        showProgressDialog();

        // A fix from a mock provider triggers the warning, but its coordinates are still used
        // below.
        if (location.isFromMockProvider()) {
            String strMessage = getResources().getString(R.string.mock_gps_alert);
            callHintAlert(strMessage);
        }

        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // Dismissed as soon as setValue returns, which is right after the requests are queued
            // and before they complete.
            setValue();
            dismissProgressDialog();
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(Bundle bundle) {
        // On API 23 and above, asks for fine location if it is missing. That request completes
        // asynchronously, so on a first grant the update request below is skipped until the client
        // connects again.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            checkLocationPermission();
        }
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Interval of 100,000 ms, so a new fix is requested about every 100 seconds.
        mLocationRequest.setInterval(100000);

        int hasFineLocationPermission = ContextCompat.checkSelfPermission(NewCameraActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasFineLocationPermission == PackageManager.PERMISSION_GRANTED) {
            // Updates are delivered to onLocationChanged on this activity.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
        // getLastLocation can return null when no fix is cached. In that case the screen waits for
        // the first update.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (mLastLocation != null) {
            latitude = mLastLocation.getLatitude();
            longitude = mLastLocation.getLongitude();
            setValue();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Returns true if fine location is already granted. Otherwise it requests the permission with
     * MY_PERMISSIONS_REQUEST_LOCATION and returns false, and both branches make the same request.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }

            return false;
        } else {

            return true;
        }
    }

    /**
     * Shows a non-cancellable alert titled "Mock Location Found!" containing the given message.
     */
    private void callHintAlert(String strMockMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Mock Location Found!");
        builder.setIcon(R.drawable.alert);
        builder.setMessage(strMockMsg);
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stops the camera and marks the pause so callResume recreates the activity. Disconnecting the
     * client also ends the location updates.
     */
    @Override
    protected void onPause() {
        mCameraView.stop();
        created = true;
        super.onPause();
        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // callResume reconnects location, shows loading and rechecks permission each time the
        // screen returns to the foreground.
        callResume();
    }

    private void callResume() {
        mGoogleApiClient.connect();
        showProgressDialog();
        callPermission();
        // Runs only while the live viewfinder is showing, not while a captured preview replaces
        // it. The 100 ms delay lets the resume finish before the camera is touched.
        if  (mCameraView.getVisibility() == View.VISIBLE) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (created) {
                        recreate();
                    }
                    mCameraView.start();
                    created = false;
                }
            }, 100);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity's window goes away, so it is not left
        // attached to a destroyed window.
        dismissProgressDialog();
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the loading dialog whenever the activity leaves the screen.
        dismissProgressDialog();
    }

    /**
     * saveImage appends this to the external storage root. The leading slash is needed because the
     * two are joined by plain string concatenation.
     */
    private static final String IMAGE_DIRECTORY = "/LifeCam";
}
