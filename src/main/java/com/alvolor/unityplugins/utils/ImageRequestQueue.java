package com.alvolor.unityplugins.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

public class ImageRequestQueue
{
    private static ImageRequestQueue sInstance;

    /**
     * Lazy creation is unsynchronized, so first access must come from one thread.
     */
    public static ImageRequestQueue getInstance()
    {
        if(sInstance == null)
        {
            sInstance = new ImageRequestQueue();
        }
        return sInstance;
    }

    // There will be only one queue instance throughout the entire app.
    private RequestQueue mRequestQueue;

    // Set once init has run; later init calls are ignored.
    private Context mContext;

    private ImageRequestQueue()
    {
    }

    public void init(Context context)
    {
        if(mContext != null)
        {
            return;
        }
        // Volley starts the queue as soon as it is created.
        mRequestQueue = Volley.newRequestQueue(context);
        mContext = context;
    }

    public void add(ImageRequest imageRequest)
    {
        // Requests added before init are dropped silently.
        if(mRequestQueue != null)
        {
            mRequestQueue.add(imageRequest);
        }
    }
}
