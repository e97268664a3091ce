/*
 * Lets the user crop, filter and caption a photo, then upload it. The image whose URI arrives in
 * the "fileURI" extra is shown in a GPU view. Cropping renders the filtered bitmap into a crop
 * view, writes the result to a JPEG file and recreates the activity, so onCreate reloads the image
 * from that file through the saved state. Filter picks go through switchFilterTo, and the seek bar
 * feeds the chosen filter's adjuster. Sending runs UploadPhoto, which renders the filtered bitmap,
 * checks connectivity and saves it with its caption as a Parse object, closing the activity on
 * success.
 */
package com.ixneza;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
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

/**
 * Listens to its own seek bar so that dragging it tunes the strength of the current filter.
 */
public class ImageFilterGPUActivity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {
    private GPUImage gpuImage;
    private CropImageView cropImageView;
    private Intent intent;
    /**
     * URI of the image loaded into the GPU view for this instance of the activity.
     */
    private Uri fileUri;
    /**
     * URI written into the saved state; onCreate reads it back as fileUri after recreate() or a
     * configuration change, so crop and undo set it before recreating.
     */
    private Uri savedUri;
    /**
     * URI of the image first passed in, kept across recreations so undo can return to it.
     */
    private Uri originalFileUri;
    private SeekBar seekBar;
    private Bitmap savedBitmap;
    private EditText editText;
    private GPUImageFilter mFilter;
    private Toolbar toolbar;
    /**
     * Maps seek bar progress onto the current filter's parameter; it is null until a filter is
     * chosen, which onProgressChanged checks.
     */
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
    private GPUImageView gpuImageView;
    /**
     * Set once the image differs from the original, by crop or by filter. It selects the undo menu
     * and is saved, so a recreated activity knows whether to load savedUri or the original.
     */
    private boolean loadUndoMenu;

    /**
     * Must run before super.onCreate so the chosen theme is in place when views are inflated. The
     * preference defaults to "1", the red theme; a number outside 1 to 6 leaves the theme
     * unchanged, and a non-numeric value makes parseInt throw.
     */
    private void setAppTheme()
    {
        String colorProfilePreference = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_color_profile","1");
        switch (Integer.parseInt(colorProfilePreference))
        {
            case 1: setTheme(R.style.AppThemeRed);
                break;
            case 2: setTheme(R.style.AppThemeBlue);
                break;
            case 3: setTheme(R.style.AppThemeGreen);
                break;
            case 4: setTheme(R.style.AppThemeOrange);
                break;
            case 5: setTheme(R.style.AppThemePink);
                break;
            case 6: setTheme(R.style.AppThemePurple);
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_filter_gpu);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar !=null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        intent = getIntent();
        editText = (EditText) findViewById(R.id.caption_text);
        editText.clearFocus();
        // Sending from the keyboard follows the same path as the send menu item: upload at once
        // when the trimmed caption has text, otherwise ask first.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            private boolean handled;

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action is consumed; returning false for any other action leaves
                // the default editor handling in place.
                handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    handled=true;
                    editText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    if(!(editText.getText().toString().trim().equals("") || editText.getText().toString().trim().isEmpty())){
                        new UploadPhoto().execute(editText.getText().toString().trim());
                    }
                    else{
                        // "No" puts focus back in the caption and forces the keyboard open so a
                        // caption can be typed; "Yes" uploads with the empty caption.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ImageFilterGPUActivity.this, R.style.AppCompatAlertDialogStyle)
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        editText.requestFocus();
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new UploadPhoto().execute(editText.getText().toString().trim());
                                    }
                                })
                                .setMessage("Send without a caption?");

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
                return handled;
            }
        });

        gpuImageView = (GPUImageView)findViewById(R.id.gpu_image_view);
        cropImageView = (CropImageView)findViewById(R.id.cropImageView);
        gpuImage = gpuImageView.getGPUImage();
        // The intent extra is always parsed first, so it must be present even on restore, where
        // the value is then replaced.
        fileUri = Uri.parse(intent.getStringExtra("fileURI"));
        if(savedInstanceState != null){
            fileUri = Uri.parse(savedInstanceState.getString("croppedBitmapImage"));
            originalFileUri = Uri.parse(savedInstanceState.getString(MainActivity.ORIGINAL_FILE_URI));
            loadUndoMenu = savedInstanceState.getBoolean("loadUndoMenu");
            // When nothing was changed, the restored URI is ignored in favour of the original
            // image. After undo, savedUri already equals the original, so both routes load the
            // same file.
            if(!loadUndoMenu)
                fileUri=originalFileUri;

            // Keeping savedUri equal to what was loaded means a later rotation saves the same
            // image again; an applied filter is not part of the saved state and is lost on
            // recreation.
            savedUri = fileUri;
        }
        else{
            loadUndoMenu = false;
            originalFileUri = fileUri;
            savedUri = originalFileUri;

        }
        SetImage();
    }
    /**
     * Loads fileUri into the GPU view, fitted inside it by CENTER_INSIDE, and asks for a redraw so
     * the image appears without waiting for another render trigger.
     */
    private void SetImage(){
        gpuImageView.setImage(fileUri);
        gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);



        gpuImageView.setVisibility(View.VISIBLE);
        gpuImageView.requestRender();

    }
    /**
     * While cropping, back leaves crop mode and returns to the filter screen; otherwise it closes
     * the activity.
     */
    public void onBackPressed() {
        if (cropImageView != null && cropImageView.getVisibility()==View.VISIBLE){
            cropImageView.setVisibility(View.GONE);
            gpuImageView.setVisibility(View.VISIBLE);
            editText.setVisibility(View.VISIBLE);
            // The seek bar stays hidden after returning even if the current filter can be
            // adjusted, until a filter of another kind is chosen.
            seekBar.setVisibility(View.INVISIBLE);
            gpuImageView.requestRender();
            // Rebuilds the menu, since onCreateOptionsMenu picks it from which view is visible.
            invalidateOptionsMenu();
        }
        else
            finish();
    }
    /**
     * Picks one of three menus: crop actions while the crop view shows, undo once the image was
     * changed, and the filter menu otherwise. With neither view visible the menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        if (cropImageView != null && cropImageView.getVisibility()==View.VISIBLE){
            getMenuInflater().inflate(R.menu.menu_crop_active, menu);
        }
        else if(gpuImageView != null && gpuImageView.getVisibility()==View.VISIBLE)
            if(loadUndoMenu)
                getMenuInflater().inflate(R.menu.menu_undo, menu);
            else
                getMenuInflater().inflate(R.menu.menu_filter, menu);
        return true;
    }
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case R.id.action_crop_cancel:{
                cropImageView.setVisibility(View.GONE);
                gpuImageView.setVisibility(View.VISIBLE);
                editText.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.INVISIBLE);
                gpuImageView.requestRender();
                invalidateOptionsMenu();
                return true;
            }
            case R.id.action_crop_select:{
                cropImageView.setVisibility(View.GONE);

                // Get cropped image

                try {
                    // The crop view holds the filtered bitmap taken in action_crop, so the saved
                    // crop keeps the filter baked into its pixels.
                    savedBitmap = cropImageView.getCroppedBitmap();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    savedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos); // 0 is the LOWEST quality
                    byte[] bitmapData = bos.toByteArray();
                    // The path is built by appending MainActivity.tempFileName directly to the
                    // app's external DCIM folder path.
                    File file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath()+ MainActivity.tempFileName);
                    // savedUri is set before writing so that recreate() reloads the crop; the
                    // catch block puts it back if cropping or writing fails.
                    savedUri = Uri.fromFile(file);
                    FileUtils.writeByteArrayToFile(file, bitmapData);
                    editText.setVisibility(View.VISIBLE);
                    loadUndoMenu = true;
                    // Recreating saves savedUri and loadUndoMenu, and onCreate then loads the
                    // cropped file with the undo menu.
                    recreate();
                }
                catch (Exception e){
                    Toast.makeText(this,"Cropping failed. Please try again.",Toast.LENGTH_SHORT).show();
                    // On failure the image in the GPU view is unchanged, so the saved URI returns
                    // to it and the view, hidden above, is shown again.
                    savedUri = fileUri;
                    gpuImageView.setVisibility(View.VISIBLE);
                }
                return true;
            }
            // Enters crop mode with a snapshot of the image as currently filtered; the keyboard is
            // hidden first so it does not cover the crop view.
            case R.id.action_crop: {
                editText.clearFocus();
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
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
            }
            case R.id.action_apply_filter:{

                // The chooser calls back with a filter; the first choice marks the image as
                // changed and swaps in the undo menu.
                GPUImageFilterTools.showDialog(this, new GPUImageFilterTools.OnGpuImageFilterChosenListener() {

                    @Override
                    public void onGpuImageFilterChosenListener(final GPUImageFilter filter) {
                        switchFilterTo(filter);
                        gpuImageView.requestRender();
                        if(!loadUndoMenu) {
                            loadUndoMenu = true;
                            invalidateOptionsMenu();
                        }
                    }

                });
                return true;
            }
            // Same caption check as the keyboard's send action: a caption that is empty after
            // trimming brings up the confirmation dialog.
            case R.id.action_send_image:{
                editText.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                if(!(editText.getText().toString().trim().equals("") || editText.getText().toString().trim().isEmpty())){
                    new UploadPhoto().execute(editText.getText().toString().trim());
                }
                else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(ImageFilterGPUActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    editText.requestFocus();
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new UploadPhoto().execute(editText.getText().toString().trim());
                                }
                            })
                            .setMessage("Send without a caption?");

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                }

                return true;
            }
            // Undo returns to the original image by recreating with savedUri set to it, which
            // drops any crop and any filter.
            case R.id.action_undo:{
                cropImageView.setVisibility(View.GONE);
                gpuImageView.setVisibility(View.VISIBLE);
                editText.setVisibility(View.VISIBLE);
                savedUri = originalFileUri;
                loadUndoMenu = false;
                recreate();
                return true;
            }
            default:{
                return super.onOptionsItemSelected(item);
            }
        }
    }
    /**
     * Only the two image URIs and the undo flag survive recreation; the filter and the seek bar
     * position do not.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the current image state
        savedInstanceState.putString("croppedBitmapImage", savedUri.toString());
        savedInstanceState.putString(MainActivity.ORIGINAL_FILE_URI, originalFileUri.toString());
        savedInstanceState.putBoolean("loadUndoMenu", loadUndoMenu);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * A filter replaces the current one only when none is set or its class differs, so picking the
     * same kind of filter again keeps the current settings. A null filter is ignored once a filter
     * exists. The seek bar is reset to 0 and shown only if the new adjuster can tune this filter.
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
     * Passes the raw progress value to the adjuster, then redraws so the change shows while
     * dragging.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        if (mFilterAdjuster != null) {
            mFilterAdjuster.adjust(i);
        }
        gpuImageView.requestRender();
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Uploads the filtered image with the caption passed as the first parameter. The result is 1
     * on success and -1 on any failure; onCancelled runs in place of onPostExecute when the user
     * cancels.
     */
    public class UploadPhoto extends AsyncTask<String, Integer, Integer>{
        private TextView textView;
        private AlertDialog alertDialog;
        private AlertDialog.Builder builder;
        /**
         * Holds the task itself so the dialog's cancel listener can reach it.
         */
        private UploadPhoto uploadPhoto;

        @Override
        protected void onPreExecute() {
            uploadPhoto = this;
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            View view = inflater.inflate(R.layout.progress_dialog, null);
            textView = (TextView) view.findViewById(R.id.progress_text);
            textView.setText("Preparing Image");
            builder = new AlertDialog.Builder(ImageFilterGPUActivity.this, R.style.AppCompatAlertDialogStyle)
                    .setView(view)
                    .setNegativeButton("Cancel", new  DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel(true) may interrupt the background thread; since the dialog
                            // itself is not cancelable, this button is the only way to stop the
                            // task from the dialog.
                            if(!uploadPhoto.isCancelled())
                                uploadPhoto.cancel(true);
                        }
                    })
                    .setCancelable(false);
            alertDialog = builder.create();
            alertDialog.show();
        }
        /**
         * Reports true only when a network is present and a request to a fixed host answers HTTP
         * 200 within a 5 second connect timeout; any exception gives false.
         */
        private boolean hasActiveInternetConnectionA() {
            if (isNetworkAvailable()) {
                try {
                    HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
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
         * Same probe against a second host, tried only when the first one fails.
         */
        private boolean hasActiveInternetConnectionB() {
            if (isNetworkAvailable()) {
                try {
                    HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.baidu.com/").openConnection());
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
         * True whenever the system reports an active network; whether it reaches anything is left
         * to the HTTP probes.
         */
        private boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) ImageFilterGPUActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return (activeNetworkInfo != null);
        }

        protected Integer doInBackground(String... params)  {
            Date date = new Date();
            long startTime = date.getTime();         // time in milliseconds now
            long endTime = startTime + 3 * 1000;     // time in milliseconds +3 seconds
            while (date.getTime() < endTime) {
                date = new Date();
            }
            // Declared outside the try so it can be recycled after a successful upload.
            Bitmap bm = null;
            try {
                GPUImage gpuImage = gpuImageView.getGPUImage();
                // Reads back the rendered image with the current filter, so the upload matches
                // what is on screen rather than the source file.
                bm = gpuImage.getBitmapWithFilterApplied();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 80, stream); // 0 is the LOWEST quality
                byte[] byteArray = stream.toByteArray();
                // The value 34 is not read; onProgressUpdate only changes the dialog text.
                publishProgress(34);

                // Lack of connectivity is turned into an exception so it shares the -1 path with
                // upload errors.
                if ((hasActiveInternetConnectionA() || hasActiveInternetConnectionB()) && byteArray != null){
                    SharedPreferences sharedPreferences = ImageFilterGPUActivity.this.getSharedPreferences("IxnezaPreferencesFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The installation id is stored the first time the preference is empty and is
                    // then sent as senderId with every image.
                    if(sharedPreferences.getString("parseInstallationID","").equals("")) {
                        editor.putString("parseInstallationID", ParseInstallation.getCurrentInstallation().getObjectId());
                        editor.commit();
                    }
                    // Names the file "JPEG_" followed by the local date and time to the second in
                    // the yyyyMMdd_HHmmss pattern.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String imageFileName = "JPEG_" + timeStamp;
                    ParseFile file = new ParseFile(imageFileName + ".jpg", byteArray);
                    // save() blocks until the file is stored, which this background thread allows;
                    // the file is saved before the object that refers to it.
                    file.save();

                    // Each upload creates one ImageData object holding the file, the caption, a
                    // like count starting at 0 and the sender id.
                    ParseObject parseObject = new ParseObject("ImageData");
                    parseObject.put("imageFile", file);
                    parseObject.put("imageCaption", params[0]);
                    parseObject.put("imageLikes", 0);
                    parseObject.put("senderId",sharedPreferences.getString("parseInstallationID",""));
                    parseObject.save();
                }
                else {
                    throw new Exception();
                }
            }
            catch (Exception e) {
                return -1;
            }
            // Frees the rendered bitmap's pixel memory once its JPEG bytes have been uploaded.
            bm.recycle();
            return 1; // return after successfully uploading
        }
        protected void onProgressUpdate(Integer... progress) {
            textView.setText("Sending Image");
        }
        /**
         * Runs on the main thread; success closes the activity, while failure keeps it open so the
         * user can try again.
         */
        protected void onPostExecute(Integer result) {
            alertDialog.dismiss();
            if (result == 1) {
                Toast.makeText(ImageFilterGPUActivity.this, "Image sent", Toast.LENGTH_SHORT).show();
                finish();
            }
            else {
                Toast.makeText(ImageFilterGPUActivity.this, "Image sending failed", Toast.LENGTH_SHORT).show();
            }
        }
        /**
         * Runs instead of onPostExecute after cancel, so the dialog is dismissed here if still
         * showing and the send is reported as failed.
         */
        protected void onCancelled(Integer result){
            if(alertDialog.isShowing())
                alertDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Image sending failed", Toast.LENGTH_SHORT).show();
        }
    }
}
