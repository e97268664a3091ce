package com.ixneza;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.HashMap;

/**
 * Tells the server of a like (1, params "objectId") or a dislike (-1, params "imageId" and
 * "userChoice"). The job is kept on disk and waits for the network.
 */
public class LikeDislikeJob extends Job {

    private static final long serialVersionUID = 1L;
    private HashMap<String, Object> params;
    private int likeOrDislike;

    public LikeDislikeJob(HashMap<String, Object> params, int likeOrDislike) {
        super(new Params(1).requireNetwork().persist());
        this.params = params;
        this.likeOrDislike = likeOrDislike;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        ParseCloud.callFunction(likeOrDislike == 1 ? "likeImage" : "dislikeImage", params);
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Only a lost connection is worth another try; the server refusing the image is final.
        return throwable instanceof ParseException
                && ((ParseException) throwable).getCode() == ParseException.CONNECTION_FAILED;
    }
}
