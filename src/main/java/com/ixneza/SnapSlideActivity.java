/*
 * Shows the successfully downloaded images from IxnezaImageContentProvider in a swipeable pager,
 * starting at the position passed in the launching intent. From here the user can rate, share,
 * copy, set as wallpaper or delete the image on the current page. The inner adapter holds one
 * cursor over those rows, and every lookup reads it by page position and then rewinds it, so
 * currentPage doubles as a row index. Each action first resolves the current row's
 * colParseObjectID and then queries or updates the provider by that ID. Rating changes queue a
 * LikeDislikeJob, write colImageLikeDislike locally, requery the adapter and call SetButtons, in
 * that order.
 */
package com.ixneza;

import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import com.path.android.jobqueue.JobManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class SnapSlideActivity extends ActionBarActivity {
    private SnapSlidePagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Index of the visible page. It starts from the intent extra, follows page changes, and is
     * passed to the adapter as a cursor row index by every action.
     */
    private int currentPage;
    private Toolbar toolbar;
    /**
     * colParseObjectID of the current row. It is set at the start of each menu action, Like and
     * Dislike, and dialog callbacks and LikeOther read it later, so it must be assigned before
     * them.
     */
    private String parseId;
    private SharedPreferences sharedPreferences;
    /**
     * Index of the option picked in the dislike dialog, kept in a field so the OK callback can
     * read what the list callback wrote.
     */
    private int userChoice;

    JobManager jobManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so the inflated views
        // use its styles.
        SetAppTheme();
        // The adapter queries the grid's rows (colImageDownloaded = 8) once, here, so a grid
        // position is a page position. Its cursor is a snapshot that only refreshData replaces.
        pagerAdapter = new SnapSlidePagerAdapter(getSupportFragmentManager());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snap_slide);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if(null != toolbar)
        {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        // SnapSlideTrendingActivity uses the same layout and does not make this container visible.
        findViewById(R.id.linear_layout).setVisibility(View.VISIBLE);
        viewPager = (ViewPager)findViewById(R.id.pager);
        Intent intent = getIntent();
        // The position arrives as a string extra, so a missing or non-numeric value makes parseInt
        // throw NumberFormatException.
        currentPage = Integer.parseInt(intent.getStringExtra(MainActivity.POSITION_VALUE));
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeping currentPage in step with the pager is what makes the buttons and menu
                // actions target the image that is on screen.
                currentPage = position;
                SetButtons();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Both the job manager and the preferences are read by Like, Dislike and LikeOther, so
        // they must be set before any button or menu handler can run.
        jobManager = MyApplication.getInstance().getJobManager();
        sharedPreferences = getSharedPreferences("IxnezaPreferencesFile", Context.MODE_PRIVATE);
        // Sets the button state for the starting page before the user can tap either button.
        SetButtons();
    }

    /**
     * For colImageLikeDislike 0 both thumb icons are shown and enabled. For any other value, such
     * as 1 after a like or -1 after a dislike, the icons are made transparent and the buttons
     * disabled, so each image is rated at most once from this screen.
     */
    private void SetButtons()
    {
        if(pagerAdapter.isUnrated(currentPage)) {
            ((ImageButton) findViewById(R.id.button_dislike)).setImageResource(R.drawable.ic_thumb_down_white_36dp);
            ((ImageButton) findViewById(R.id.button_like)).setImageResource(R.drawable.ic_thumb_up_white_36dp);
            findViewById(R.id.button_dislike).setEnabled(true);
            findViewById(R.id.button_like).setEnabled(true);
        }
        else
        {
            ((ImageButton)findViewById(R.id.button_dislike)).setImageResource(android.R.color.transparent);
            ((ImageButton)findViewById(R.id.button_like)).setImageResource(android.R.color.transparent);
            findViewById(R.id.button_dislike).setEnabled(false);
            findViewById(R.id.button_like).setEnabled(false);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Moves the pager to the page from the intent, or back to the last page seen when the
        // activity resumes.
        viewPager.setCurrentItem(currentPage);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_image_liked_disliked, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The ID is looked up before the switch so every case works on the image on screen, even
        // for items this method passes on to super.
        parseId = pagerAdapter.getParseID(currentPage);
        switch (item.getItemId()) {
            case R.id.action_wallpaper:
                // Setting the wallpaper, copying and sharing each count as a like. LikeOther only
                // queues the remote job and leaves the local colImageLikeDislike unchanged, so the
                // buttons keep their state.
                LikeOther();
                WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                // Only the first matching row is used. A null cursor or zero rows goes to the
                // failure toast.
                Cursor cursor = getContentResolver().query(IxnezaImageContentProvider.CONTENT_URI,new String[]{"colImageName", "colImageCaption"},
                        "colParseObjectID = ?",new String []{parseId},null);
                if(null != cursor && cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    String imageFileName = cursor.getString(cursor.getColumnIndex("colImageName"));
                    cursor.close();
                    // Images live under the app's external DCIM dir in the hidden ".ixneza"
                    // folder. The fragment and the other actions build the same path.
                    File myPicture = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath() + "/.ixneza/" + imageFileName);
                    try {
                        // Any exception while decoding or setting the bitmap ends in the failure
                        // toast, not a crash. decodeFile returns null rather than throwing for a
                        // missing or undecodable file, so that null becomes the exception here.
                        Bitmap wallpaper = BitmapFactory.decodeFile(myPicture.getPath());
                        if (wallpaper == null) throw new IOException("Cannot decode " + myPicture);
                        myWallpaperManager.setBitmap(wallpaper);
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(),"Could not set wallpaper",Toast.LENGTH_SHORT).show();
                        return true;
                    }
                } else
                {
                    Toast.makeText(getApplicationContext(),"Could not set wallpaper",Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Reached only when decoding and setBitmap both returned normally.
                Toast.makeText(getApplicationContext(),"Wallpaper set",Toast.LENGTH_SHORT).show();
                return true;
            case R.id.action_download:
                // This toast appears before the row is looked up, whether or not a copy follows.
                Toast.makeText(getApplicationContext(),"Copying file to Gallery.",Toast.LENGTH_SHORT).show();
                LikeOther();
                cursor = getContentResolver().query(IxnezaImageContentProvider.CONTENT_URI,new String[]{"colImageName"},
                        "colParseObjectID = ?",new String []{parseId},null);
                String imageFileName="";
                if(null != cursor && cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    imageFileName = cursor.getString(cursor.getColumnIndex("colImageName"));
                    cursor.close();
                    File oldFile = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath() + "/.ixneza/" + imageFileName);
                    // The copy goes to the public DCIM folder under the same file name.
                    // FileUtils.copyFile overwrites an existing file of that name.
                    String newPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/" + imageFileName;
                    try
                    {
                        File newFile = new File(newPath);
                        FileUtils.copyFile(oldFile,newFile);
                    }catch (IOException e)
                    {
                        Toast.makeText(getApplicationContext(),"Failed to copy file.",Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    Toast.makeText(getApplicationContext(),"Copied file.",Toast.LENGTH_SHORT).show();
                }
                // When no row matches, nothing is copied and no result toast is shown.
                return true;
            case R.id.action_share:
                LikeOther();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                // The caption column is fetched as well because it becomes the share text.
                Cursor queryCursor = getContentResolver().query(IxnezaImageContentProvider.CONTENT_URI,new String[]{"colImageName", "colImageCaption"},
                        "colParseObjectID = ?",new String []{parseId},null);
                if(null != queryCursor && queryCursor.getCount() > 0)
                {
                    queryCursor.moveToFirst();
                    String fileName = queryCursor.getString(queryCursor.getColumnIndex("colImageName"));
                    File fileToShare = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath() + "/.ixneza/" + fileName);
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, queryCursor.getString(queryCursor.getColumnIndex("colImageCaption")));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileToShare));
                    queryCursor.close();
                    // The chooser is started only when a row was found. Otherwise the action
                    // returns without feedback.
                    startActivity(shareIntent);
                }
                return true;
            case R.id.action_delete:
                // Only the provider row is removed. This code leaves the image file under .ixneza
                // on disk.
                getContentResolver().delete(IxnezaImageContentProvider.CONTENT_URI,"colParseObjectID = ?",new String []{parseId});
                MainActivity.deleteIntervalChanged=true;
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void SetAppTheme()
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The color profile is stored as a string. The default "1" selects red, numbers outside 1
        // to 6 keep the activity's declared theme, and a non-numeric value throws on parse.
        String selectedColor = sharedPrefs.getString("pref_color_profile", "1");
        int currentColor = Integer.parseInt(selectedColor);
        switch (currentColor)
        {
            case 1:
                setTheme(R.style.AppThemeRed);
                break;
            case 2:
                setTheme(R.style.AppThemeBlue);
                break;
            case 3:
                setTheme(R.style.AppThemeGreen);
                break;
            case 4:
                setTheme(R.style.AppThemeOrange);
                break;
            case 5:
                setTheme(R.style.AppThemePink);
                break;
            case 6:
                setTheme(R.style.AppThemePurple);
                break;
        }
    }

    /**
     * Lets the user pick a dislike reason in a single-choice dialog. Nothing is sent until OK is
     * pressed, and Cancel only closes the dialog.
     */
    public void Dislike(View v)
    {
        parseId = pagerAdapter.getParseID(currentPage);
        // Resetting to 0 matches the preselected item, so pressing OK without touching the list
        // sends choice 0.
        userChoice=0;
        final AlertDialog.Builder build = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        build.setSingleChoiceItems(R.array.dislike_options, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                userChoice = which;
            }
        });
        build.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HashMap<String,Object> paramsForDislike=new HashMap<>();
                paramsForDislike.put("imageId",parseId);
                paramsForDislike.put("userChoice",userChoice);
                // For every choice, a job with -1 carrying "imageId" and "userChoice" is queued
                // before any local change.
                jobManager.addJobInBackground(new LikeDislikeJob(paramsForDislike,-1));
                // Choice 0 keeps the image and marks it disliked. Choices 1 and 2 delete its row
                // and close the screen. Any higher index only sends the job.
                switch (userChoice)
                {
                    case 0:
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("colImageLikeDislike", -1);
                        getContentResolver().update(IxnezaImageContentProvider.CONTENT_URI,updateValues,
                                "colParseObjectID = ?",new String []{parseId});
                        // Requery so isUnrated sees -1 and SetButtons disables both buttons.
                        pagerAdapter.refreshData();
                        SetButtons();
                        break;
                    case 1:
                    case 2:
                        getContentResolver().delete(IxnezaImageContentProvider.CONTENT_URI,"colParseObjectID = ?",new String []{parseId});
                        // The flag is raised before finish so MainActivity can read it when it
                        // returns to the foreground.
                        MainActivity.deleteIntervalChanged=true;
                        finish();
                        break;
                }
            }
        });
        build.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = build.create();
        dialog.show();

    }

    /**
     * Queues a like (value 1) under the "objectId" key for whatever parseId holds at call time.
     * onOptionsItemSelected sets parseId just before calling this.
     */
    public void LikeOther()
    {
        HashMap<String,Object> params = new HashMap<>();
        params.put("objectId",parseId);
        jobManager.addJobInBackground(new LikeDislikeJob(params,1));
    }

    /**
     * Likes the current image. Unless "doNotShowLike" is stored as true, a confirmation dialog
     * with a "don't show again" checkbox comes first, and both paths then run the same job,
     * update, refresh and button steps.
     */
    public void Like(View v)
    {
        parseId = pagerAdapter.getParseID(currentPage);
        if(!sharedPreferences.getBoolean("doNotShowLike", false)){
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.forward_dialog, null);
            builder.setView(view);
            final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox_preference);
            builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (checkBox.isChecked()) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("doNotShowLike", true);
                        // commit writes synchronously, so the preference is stored before the like
                        // below is processed and the next Like skips the dialog.
                        editor.commit();
                    }
                    HashMap<String,Object> params = new HashMap<>();
                    params.put("objectId",parseId);
                    jobManager.addJobInBackground(new LikeDislikeJob(params,1));
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("colImageLikeDislike", 1);
                    getContentResolver().update(IxnezaImageContentProvider.CONTENT_URI,updateValues,
                            "colParseObjectID = ?",new String []{parseId});
                    // The requery must come before SetButtons. The old snapshot would still report
                    // 0 and leave the buttons enabled.
                    pagerAdapter.refreshData();
                    SetButtons();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else{
            HashMap<String,Object> params = new HashMap<>();
            params.put("objectId",parseId);
            jobManager.addJobInBackground(new LikeDislikeJob(params,1));
            ContentValues updateValues = new ContentValues();
            updateValues.put("colImageLikeDislike", 1);
            getContentResolver().update(IxnezaImageContentProvider.CONTENT_URI,updateValues,
                    "colParseObjectID = ?",new String []{parseId});
            pagerAdapter.refreshData();
            SetButtons();
        }
    }

    //PagerAdapter class that handles the transitions between fragments
    private class SnapSlidePagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Stays null only until the constructor's query, and getCount treats null as an empty
         * pager.
         */
        private Cursor cursor = null;
        public SnapSlidePagerAdapter(FragmentManager fm)
        {
            super(fm);
            // No sort order is given, so page order is whatever order the provider returns for
            // these rows.
            cursor = getContentResolver().query(IxnezaImageContentProvider.CONTENT_URI,new String[]{"colImageName",
                    "colParseObjectID","colImageLikeDislike","colImageCaption"},"colImageDownloaded = ?",new String[]{String.valueOf(DownloadManager.STATUS_SUCCESSFUL)},null);
        }

        @Override
        public Fragment getItem(int position) {
            // Each accessor moves to the row it needs and then rewinds to -1, so none of them
            // depends on where another one left the shared cursor.
            cursor.moveToPosition(position);
            String file = cursor.getString(cursor.getColumnIndex("colImageName"));
            String caption = cursor.getString(cursor.getColumnIndex("colImageCaption"));
            cursor.moveToPosition(-1);
            return SnapSlidePageFragment.create(file,caption);
        }

        @Override
        public int getCount() {
            return cursor==null ? 0:cursor.getCount();
        }

        public void refreshData()
        {
            // The old cursor is closed before being replaced, so the adapter only ever holds one
            // open query.
            cursor.close();
            cursor = getContentResolver().query(IxnezaImageContentProvider.CONTENT_URI,new String[]{"colImageName",
                    "colParseObjectID","colImageLikeDislike","colImageCaption"},"colImageDownloaded = ?",new String[]{String.valueOf(DownloadManager.STATUS_SUCCESSFUL)},null);
        }

        public String getParseID(int position) {
            cursor.moveToPosition(position);
            String parseID = cursor.getString(cursor.getColumnIndex("colParseObjectID"));
            cursor.moveToPosition(-1);
            return parseID;
        }
        //Returns true if the image has been neither liked nor disliked yet
        public boolean isUnrated(int position) {
            cursor.moveToPosition(position);
            boolean unrated;
            // The rating is read as a string and parsed. For example "0" gives unrated, while "1"
            // or "-1" gives rated.
            switch (Integer.parseInt(cursor.getString(cursor.getColumnIndex("colImageLikeDislike"))))
            {
                case 0:
                    unrated=true;
                    break;
                default:
                    unrated=false;
            }
            cursor.moveToPosition(-1);
            return unrated;
        }
    }

}
