package com.ixneza;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.path.android.jobqueue.JobManager;

/**
 * Starts the app's services once per process: Parse (server from the settings), Fresco for the
 * trending grid, and the JobManager that runs like and dislike jobs.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    private JobManager jobManager;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        // The installation is what the server hands new snaps to, and its id is the sender id.
        ParseInstallation.getCurrentInstallation().saveInBackground();
        // Native code off: the Java image pipeline serves the grid.
        Fresco.initialize(this, null, null, false);
        jobManager = new JobManager(this);
    }

    public JobManager getJobManager() {
        return jobManager;
    }
}
