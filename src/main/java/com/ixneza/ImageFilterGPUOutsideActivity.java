/*
 * Receives an image shared from another app, lets the user filter and crop it, and uploads it with
 * a caption as a Parse object. The incoming URI is drawn in a GPUImageView. Cropping and undo both
 * store the URI to show next in savedUri and call recreate(); onCreate then reads savedUri and
 * loadUndoMenu back from the saved Bundle to pick the image and the menu. The options menu follows
 * whichever view is visible, so each visibility change is followed by invalidateOptionsMenu().
 * Sending runs UploadPhoto, which renders the filtered bitmap, checks connectivity and saves the
 * file and its record.
 */
package com.ixneza;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.isseiaoki.simplecropview.CropImageView;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.apache.commons.io.FileUtils;

public class ImageFilterGPUOutsideActivity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

    //GPUImage variables
    private GPUImage gpuImage;
    /**
     * Currently applied filter. It is null until the first choice from the filter dialog and
     * starts over as null after each recreate(), so a confirmed crop keeps its filter only inside
     * the saved JPEG.
     */
    private GPUImageFilter mFilter;
    /**
     * Maps seek bar progress onto mFilter's parameter. It is rebuilt whenever mFilter changes and
     * is null before that, which onProgressChanged checks.
     */
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;

    private GPUImageView gpuImageView;
    /**
     * Holds the last cropped bitmap; it is cleared when a crop starts and set from the crop view
     * when the crop is confirmed.
     */
    private Bitmap savedBitmap;

    //UI Elements
    private Toolbar toolbar;
    private SeekBar seekBar;
    private EditText editText;
    private CropImageView cropImageView;

    private Intent intent;
    /**
     * Image currently displayed: the shared stream URI on first launch, or after recreate() the
     * URI restored from savedUri, or the original when no edit is pending.
     */
    private Uri fileUri;
    /**
     * The URI first received from the sharing app, carried through every recreate() so undo can
     * return to it.
     */
    private Uri originalFileUri;
    /**
     * URI to show after the next recreate(), written to the Bundle in onSaveInstanceState; a crop
     * points it at the temp JPEG and undo points it at originalFileUri.
     */
    private Uri savedUri;
    /**
     * True while an edit (filter or crop) is pending, which selects menu_undo over menu_filter;
     * onCreate also uses it to choose between the restored URI and the original.
     */
    private boolean loadUndoMenu;
    /**
     * Set when the permission request is refused, so onResume stops asking.
     */
    private boolean permissionDenied;

    /**
     * Reads the theme from "pref_color_profile", stored as a string from "1" to "6"; the default
     * "1" gives the red theme. Any other number leaves the manifest theme, and a non-numeric value
     * makes parseInt throw NumberFormatException.
     */
    private void setAppTheme(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String themeColor = sharedPreferences.getString("pref_color_profile", "1");

        switch (Integer.parseInt(themeColor)){
            case 1 : this.setTheme(R.style.AppThemeRed);
                break;
            case 2 : this.setTheme(R.style.AppThemeBlue);
                break;
            case 3 : this.setTheme(R.style.AppThemeGreen);
                break;
            case 4 : this.setTheme(R.style.AppThemeOrange);
                break;
            case 5 : this.setTheme(R.style.AppThemePink);
                break;
            case 6 : this.setTheme(R.style.AppThemePurple);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        setAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_filter_gpu);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            final ActionBar ab = getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(false);
        }

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        // The activity itself handles seek bar changes and passes them to the filter adjuster.
        seekBar.setOnSeekBarChangeListener(this);

        intent = getIntent();

        // Only ACTION_SEND is accepted, and its image arrives as the EXTRA_STREAM URI; any other
        // action finishes the activity.
        if (intent.getAction().equals(Intent.ACTION_SEND)) {
            fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        else
            finish();

        editText = (EditText) findViewById(R.id.caption_text);
        editText.clearFocus();

        // Lets the keyboard's send action submit the caption the same way as the send menu item.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            private boolean handled;

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // handled is reset on each call. Only IME_ACTION_SEND returns true, so other
                // editor actions keep their default behaviour.
                handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    handled = true;
                    editText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    // A caption that is blank after trimming asks for confirmation. No reopens the
                    // keyboard on the caption field, and Yes uploads with an empty caption.
                    if(editText.getText().toString().trim().equals("") || editText.getText().toString().trim().isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ImageFilterGPUOutsideActivity.this, R.style.AppCompatAlertDialogStyle).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                editText.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                dialog.dismiss();
                            }
                        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // UploadPhoto reads the trimmed caption as params[0].
                                new UploadPhoto().execute(editText.getText().toString().trim());
                            }
                        }).setMessage("Send without a caption?");
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                    else
                        new UploadPhoto().execute(editText.getText().toString().trim());
                }
                return handled;
            }
        });

        gpuImageView = (GPUImageView) findViewById(R.id.gpu_image_view);
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);

        // gpuImage is the view's renderer; the crop action reads the filtered bitmap back from it.
        gpuImage = gpuImageView.getGPUImage();

        if(savedInstanceState != null){ //if we are recreating the activity

            // The key holds whatever savedUri was in the previous instance, for example the temp
            // JPEG written by a confirmed crop. It is kept only when loadUndoMenu was true.
            fileUri = Uri.parse(savedInstanceState.getString("croppedBitmapImage"));
            originalFileUri = Uri.parse(savedInstanceState.getString(MainActivity.ORIGINAL_FILE_URI));
            loadUndoMenu = savedInstanceState.getBoolean("loadUndoMenu");
            if(!loadUndoMenu)
                fileUri = originalFileUri;
            //without a pending edit the original image is shown again
            savedUri = fileUri;
        }
        else{
            loadUndoMenu = false; //Load filter menu
            originalFileUri = fileUri; //We only need this first initialization
            savedUri = originalFileUri;
        }

        // On M and later the image is shown here only if read access is already granted; otherwise
        // onResume requests it and onRequestPermissionsResult calls SetImage.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            // Check if the READ_EXTERNAL_STORAGE permission has been granted
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                SetImage();

        }
        else
            //just load the passed image from other app. Nothing to do.
            SetImage(); //This will be loaded the first time when intent comes from other application
    }

    @Override
    public void onBackPressed() {
        // While cropping, Back leaves crop mode just as the crop-cancel item does, instead of
        // closing the activity. The seek bar stays hidden until switchFilterTo shows it for a new
        // filter type.
        if(cropImageView != null && cropImageView.getVisibility() == View.VISIBLE){ //Someone pressed the back button while cropping
            cropImageView.setVisibility(View.GONE);
            gpuImageView.setVisibility(View.VISIBLE);
            editText.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.INVISIBLE);
            gpuImageView.requestRender();
            invalidateOptionsMenu();
        }
        else
            this.finish();
    }

    /**
     * Loads fileUri into the GPU view, fits the whole image inside it and redraws it with the
     * current filter.
     */
    private void SetImage(){
        gpuImageView.setImage(fileUri);
        gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        gpuImageView.setVisibility(View.VISIBLE);
        gpuImageView.requestRender();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Crop controls are shown while cropping; otherwise the undo menu is shown when an edit is
        // pending, and the filter menu when none is. Callers change visibility first, then call
        // invalidateOptionsMenu() so this runs again.
        if(cropImageView != null && cropImageView.getVisibility() == View.VISIBLE)
            getMenuInflater().inflate(R.menu.menu_crop_active, menu);
        else if(gpuImageView != null && gpuImageView.getVisibility() == View.VISIBLE) {
            if(loadUndoMenu)
                getMenuInflater().inflate(R.menu.menu_undo, menu);
            else
                getMenuInflater().inflate(R.menu.menu_filter, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Crop works on the rendered, filtered bitmap, so the chosen filter is baked into the
            // crop result.
            case R.id.action_crop:
                editText.clearFocus();
                final InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                savedBitmap = null;
                Bitmap bm = gpuImage.getBitmapWithFilterApplied();
                cropImageView.setImageBitmap(bm);
                gpuImageView.setVisibility(View.GONE);
                editText.setVisibility(View.INVISIBLE);
                seekBar.setVisibility(View.INVISIBLE);
                cropImageView.setVisibility(View.VISIBLE);
                invalidateOptionsMenu();
                return true;
            case R.id.action_apply_filter:
                // The dialog reports the chosen filter through the callback, and the first choice
                // switches to the undo menu.
                GPUImageFilterTools.showDialog(this, new GPUImageFilterTools.OnGpuImageFilterChosenListener() {

                    @Override
                    public void onGpuImageFilterChosenListener(final GPUImageFilter filter) {
                        switchFilterTo(filter);
                        gpuImageView.requestRender();
                        if(!loadUndoMenu) {
                            loadUndoMenu = true;
                            invalidateOptionsMenu();
                        }
                        //else the undo menu is already active, no need to switch again
                    }
                });
                return true;
            case R.id.action_send_image:
                editText.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                // Uses the same blank-caption confirmation as the keyboard send action.
                if(editText.getText().toString().trim().equals("") || editText.getText().toString().trim().isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ImageFilterGPUOutsideActivity.this, R.style.AppCompatAlertDialogStyle).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            editText.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            dialog.dismiss();
                        }
                    }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new UploadPhoto().execute(editText.getText().toString().trim());
                        }
                    }).setMessage("Send without a caption?");
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                else
                    new UploadPhoto().execute(editText.getText().toString().trim());
                return true;
            case R.id.action_crop_select:
                cropImageView.setVisibility(View.GONE);
                try {
                    // The cropped bitmap is compressed to JPEG at quality 100 and written under
                    // the app's external DCIM folder with the name MainActivity.tempFileName.
                    savedBitmap = cropImageView.getCroppedBitmap();
                    //Compress to JPEG
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    savedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] bitmapdata = bos.toByteArray();
                    File file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath() + MainActivity.tempFileName);
                    // savedUri is set before the write, and the catch below puts it back to
                    // fileUri if any step fails.
                    savedUri = Uri.fromFile(file);
                    FileUtils.writeByteArrayToFile(file, bitmapdata);
                    editText.setVisibility(View.VISIBLE);
                    // With loadUndoMenu true, the recreated activity gets the temp JPEG through
                    // onSaveInstanceState and onCreate and shows it with the undo menu.
                    loadUndoMenu = true;
                    //Restart
                    this.recreate();
                }
                catch (Exception e){
                    // Any failure lands here, including a null external files directory or a
                    // failed write. The filter view returns and savedUri keeps the displayed
                    // image.
                    Toast.makeText(this, "Cropping failed. Please try again.",Toast.LENGTH_SHORT).show();
                    savedUri = fileUri;
                    gpuImageView.setVisibility(View.VISIBLE);
                }
                return true;
            case R.id.action_crop_cancel:
                cropImageView.setVisibility(View.GONE);
                gpuImageView.setVisibility(View.VISIBLE);
                editText.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.INVISIBLE);
                gpuImageView.requestRender();
                invalidateOptionsMenu();
                return true;
            // Undo drops all edits: it points savedUri back at the original and recreates, so
            // onCreate shows originalFileUri with the filter menu.
            case R.id.action_undo: //Reset the image
                cropImageView.setVisibility(View.GONE);
                gpuImageView.setVisibility(View.VISIBLE);
                editText.setVisibility(View.VISIBLE);
                savedUri = originalFileUri;
                loadUndoMenu = false;
                this.recreate();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The key "croppedBitmapImage" stores savedUri, the image that should reappear, whether or
        // not it was cropped; onCreate reads all three values back.
        savedInstanceState.putString("croppedBitmapImage", savedUri.toString());
        savedInstanceState.putString(MainActivity.ORIGINAL_FILE_URI, originalFileUri.toString());
        savedInstanceState.putBoolean("loadUndoMenu",loadUndoMenu);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Replaces the filter only when none is set yet or the new one is of a different class. A null
     * choice, or one of the same class, keeps the current filter, its adjuster and the seek bar
     * position. On a switch the seek bar resets to 0 and is shown only if the new filter has an
     * adjustable parameter.
     */
    private void switchFilterTo(final GPUImageFilter filter) {
        if (mFilter == null
                || (filter != null && !mFilter.getClass().equals(filter.getClass()))) {
            mFilter = filter;
            gpuImageView.setFilter(mFilter);
            mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
            seekBar.setProgress(0);
            seekBar.setVisibility(mFilterAdjuster.canAdjust() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Every caller passes request code 199, which onRequestPermissionsResult matches.
     */
    private void requestForPermission(String permissionRequired, int permissionID){
        ActivityCompat.requestPermissions(this, new String[]{permissionRequired}, permissionID);
    }

    /**
     * OK asks the system again. Cancel only closes the dialog and leaves permissionDenied false,
     * so a later onResume shows the rationale again.
     */
    private void showPermissionRationaleDialog(String message){
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 199);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This check runs on every resume until the user denies the permission, so the resume
        // that follows the permission dialog does not ask again.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if the READ_EXTERNAL_STORAGE permission has been granted
            if (!permissionDenied && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The rationale is shown when the system reports that the user refused before;
                // otherwise the system dialog is requested directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showPermissionRationaleDialog(getResources().getString(R.string.request_gallery));
                } else {
                    requestForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 199);
                }
            }
        }
    }

    // Callback with the request from calling requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // 199 is the request code that every requestForPermission call in this class uses. On
        // grant the image is loaded; on denial a toast is shown and onResume asks no more.
        if(requestCode == 199) {
            // Exactly one result is expected because one permission is requested at a time.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                SetImage();
            else{
                permissionDenied = true;
                Toast.makeText(this, "Can't send the snap.", Toast.LENGTH_SHORT).show();
            }
        }
        else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mFilterAdjuster != null) {
            mFilterAdjuster.adjust(progress);
        }
        gpuImageView.requestRender();
    }

    /**
     * Nothing to do here, because onProgressChanged already applies every change.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Sends the current filtered image and the caption in the background while a progress dialog
     * with a Cancel button is shown. doInBackground returns 1 on success and -1 on any exception.
     * onPostExecute finishes the activity on 1, and a cancel goes through onCancelled instead.
     */
    public class UploadPhoto extends AsyncTask<String, Integer, Integer> {
        private AlertDialog.Builder builder;
        private AlertDialog alertDialog;
        private TextView textView;
        private UploadPhoto uploadPhoto;

        @Override
        protected void onPreExecute() {

            // Keeps a reference to the task because inside the anonymous click listener "this"
            // refers to the listener.
            uploadPhoto = this;
            View dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.progress_dialog,null);
            textView = (TextView) dialogView.findViewById(R.id.progress_text);
            textView.setText("Preparing Image");
            // With setCancelable(false), Back and outside taps cannot close the dialog; only
            // Cancel can, and it calls cancel(true) to interrupt the background work.
            builder = new AlertDialog.Builder(ImageFilterGPUOutsideActivity.this, R.style.AppCompatAlertDialogStyle).setView(dialogView).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!uploadPhoto.isCancelled())
                        uploadPhoto.cancel(true);
                }
            }).setCancelable(false);
            alertDialog = builder.create();
            alertDialog.show();

        }

        /**
         * Counts the connection as live only if an HTTP request to a well-known public site
         * returns 200 within the 5-second connect timeout; any exception counts as offline.
         */
        private boolean hasActiveInternetConnectionA() {
            if (isNetworkAvailable()) {
                try {
                    HttpURLConnection urlc = (HttpURLConnection) new URL("http://www.google.com").openConnection();
                    urlc.setRequestProperty("User-Agent", "Test");
                    urlc.setRequestProperty("Connection", "close");
                    urlc.setConnectTimeout(5000);
                    urlc.connect();
                    return (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
                } catch (Exception e) {
                }
            }
            return false;
        }

        /**
         * Sends the same probe to a second public site and is reached only when the first probe
         * fails.
         */
        private boolean hasActiveInternetConnectionB() {
            if (isNetworkAvailable()) {
                try {
                    HttpURLConnection urlc = (HttpURLConnection) new URL("http://www.baidu.com/").openConnection();
                    urlc.setRequestProperty("User-Agent", "Test");
                    urlc.setRequestProperty("Connection", "close");
                    urlc.setConnectTimeout(5000);
                    urlc.connect();
                    return (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
                } catch (Exception e) {
                }
            }
            return false;
        }

        /**
         * True when any network is active. It says nothing about reachability, which is why the
         * HTTP probes follow.
         */
        private boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null;
        }

        @Override
        protected Integer doInBackground(String... params) {
            Bitmap bm;
            try {
                //Wait three seconds before preparing the image
                Date date = new Date();
                // endTime is 3000 ms after the first reading, and the loop keeps re-reading the
                // clock until that time passes, keeping this thread busy for the whole span.
                long endTime = date.getTime() + 3000L;
                while(date.getTime()<endTime)
                    date = new Date();

                GPUImage gpuImage = gpuImageView.getGPUImage();
                // Reads the image as currently rendered with the filter and compresses it to JPEG
                // at quality 80.
                bm = gpuImage.getBitmapWithFilterApplied();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                byte[] byteArray = stream.toByteArray();
                // onProgressUpdate ignores the value 34 and only changes the dialog text.
                publishProgress(34); //Uploading imageFile
                // The second probe runs only if the first fails, because || short-circuits.
                if (hasActiveInternetConnectionA() || hasActiveInternetConnectionB()) { //Upload only when there is an active internet connection
                    if (byteArray != null) {
                        SharedPreferences sharedPreferences = getSharedPreferences("IxnezaPreferencesFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The Parse installation id is cached in a private preferences file on the
                        // first send and reused as senderId afterwards.
                        if (sharedPreferences.getString("parseInstallationID", "").equals("")) {
                            editor.putString("parseInstallationID", ParseInstallation.getCurrentInstallation().getObjectId());
                            editor.commit();
                        }

                        // The pattern gives 15 characters in the device time zone, so the name is
                        // "JPEG_" plus the stamp plus ".jpg".
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()); //Use timestamp to name the file
                        String imageFileName = "JPEG_" + timeStamp;

                        ParseFile file = new ParseFile(imageFileName + ".jpg", byteArray);
                        // The file is saved first so that the ImageData record saved below points
                        // at an uploaded file. Both calls block, which this background thread
                        // allows.
                        file.save();
                        ParseObject imgupload = new ParseObject("ImageData");
                        imgupload.put("imageFile", file); //Actual JPEG file
                        imgupload.put("imageCaption", params[0]); //Image caption
                        imgupload.put("imageLikes", 0); //Image likes, first 0
                        imgupload.put("senderId", sharedPreferences.getString("parseInstallationID", "")); //Anonymous sender Id
                        imgupload.save();
                    } else
                        throw new Exception();
                } else
                    throw new Exception();

            } catch (Exception exception) { //Image upload failed
                // Every failure ends here, including the no-connection case, and bm is not
                // recycled on this path.
                return -1;
            }

            /*Free Resources before returning*/
            bm.recycle();
            /*Free Resources -- Completed*/

            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            textView.setText("Sending Image");
        }

        @Override
        protected void onPostExecute(Integer result) {
            alertDialog.dismiss();
            // Success closes the activity; on failure it stays open so the user can send again.
            if (result == 1) {
                Toast.makeText(ImageFilterGPUOutsideActivity.this, "Image sent", Toast.LENGTH_SHORT).show();
                ImageFilterGPUOutsideActivity.this.finish(); //Finish this activity once the image has been sent
            }
            else
                Toast.makeText(ImageFilterGPUOutsideActivity.this, "Image sending failed", Toast.LENGTH_SHORT).show();

        }

        @Override
        protected void onCancelled(Integer result) {
            // After cancel(true) this runs instead of onPostExecute, so it has to close the dialog
            // itself.
            if(alertDialog.isShowing())
                alertDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Image sending failed", Toast.LENGTH_SHORT).show();
        }
    }

}
