package com.belderia.age;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Each event is sent on its own thread, so the caller never waits on the tracker.
 */
public class AnalitikaUtil extends Thread {
    private static final String TAG = "CTB"; 
    protected Context ctx;
    protected String term;

    /**
     * caption becomes the event label under category "UI Action" and action "Button Pressed".
     */
    public static void sendAnalitica(String caption, Context ctx) {
        AnalitikaUtil analitika = new AnalitikaUtil(caption, ctx);
        analitika.start();
    }
    
    
    public AnalitikaUtil(String term, Context ctx) {
        this.term = term;
        this.ctx = ctx;
        
    }
    @Override
    public void run() {
        try { 
            // May return null if EasyTracker has not yet been initialized with a
            // property ID.
            EasyTracker easyTracker = EasyTracker.getInstance(ctx);

             if (easyTracker != null) { 

            // MapBuilder.createEvent().build() returns a Map of event fields and values
            // that are set and sent with the hit.
            easyTracker.send(MapBuilder
                .createEvent("UI Action",     // Event category (required)
                             "Button Pressed",  // Event action (required)
                             term,           // Event label
                             null)            // Event value
                .build()
                ); 
             }
             
          
             else {
                 Log.w(TAG, "easyTracker is null");            
             }
        } catch (Exception e) {
             // Any failure is logged under "CTB" and dropped; the caller is never told.
             Log.w(TAG, "analitica error: "+e.getMessage(),e);
        }

    }
    
}
