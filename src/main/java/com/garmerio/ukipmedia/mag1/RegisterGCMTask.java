/*
 * Background task that registers a GCM token, passed as the first execute argument, with the
 * server at Build.getGCMServerURL() together with the magazine id. If that server registration
 * fails, it unregisters the device from GCM.
 */
package com.garmerio.ukipmedia.mag1;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.garmerio.ukipmedia.mag1.util.ServerUtilities;

import java.util.HashMap;
import java.util.Map;

public class RegisterGCMTask extends AsyncTask<String, Void, Void> {
    private Context context;

    /**
     * Must be called before execute, since doInBackground uses context for the magazine id, the
     * server call and unregistering.
     */
    void setContext(Context context){
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        String urlRegId = Build.getGCMServerURL();
        Map<String, String> paramsReg = new HashMap<String, String>();
        paramsReg.put("token", params[0]);
        paramsReg.put("magazineID", Build.getMagazineId(context));
        // A false result undoes the device-side GCM registration, so it does not stay registered
        // when the server has no record of it.
        if (!ServerUtilities.register(context, urlRegId, paramsReg)) {
            GCMRegistrar.unregister(context);
            Log.e("UKIPMedia", "GCM FAILED TO REGISTER with CMS GCM");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

    }
}
