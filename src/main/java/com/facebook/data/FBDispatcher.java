/*
 * Maps string ids to handler classes and runs them on request. runHandler looks up the class
 * registered with addHandler, creates a new instance through its no-argument constructor, casts it
 * to FBHandler, gives it this dispatcher and calls execute. The listener set here is made
 * available through getListener.
 */
package com.facebook.data;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.facebook.handlers.FBHandler;
import com.facebook.handlers.IFBListener;

import java.util.HashMap;

public class FBDispatcher {
    HashMap<String, Class> handlers = new HashMap<String, Class>();

    IFBListener listener;

    /**
     * Registering the same id again replaces the earlier class, because HashMap.put overwrites.
     */
    public void addHandler(String id, Class cls){
        handlers.put(id, cls);
    }
    public void setFBListener(IFBListener l){
        this.listener=l;
    }

    @SuppressWarnings("unchecked")
    public void runHandler(Facebook mFacebook, Activity ctx, String id , String request, Bundle params) {
        // An unregistered id does nothing. Reflection failures are only printed, but a class that
        // is not an FBHandler throws ClassCastException.
        Class cls=handlers.get(id);
        if(cls!=null)
        {
            Object obj=null;
            try {
                obj = cls.newInstance();

                FBHandler hanlder=(FBHandler)obj;
                hanlder.setDispatcher(this);
                hanlder.execute(mFacebook, ctx, request, params);

            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }


        }



    }

    public IFBListener getListener() {
        return listener;
    }
}
