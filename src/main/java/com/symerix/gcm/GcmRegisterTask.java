/*
 * Registers the device with Google Cloud Messaging off the main thread. On success it hands the id
 * to PushRegister.storeRegistration, which saves it and reports it to the server.
 */
package com.symerix.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmRegisterTask extends AsyncTask {

    String registrationId;
    final PushRegister owner;
    final Context context;

    public GcmRegisterTask(PushRegister owner, Context context) {
        super();
        this.owner = owner;
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // This cast requires the task to be started with a String array, as PushRegister does.
        return registerWithGcm((String[]) params);
    }

    protected String registerWithGcm(String... params) {
        try {
            registrationId = GoogleCloudMessaging.getInstance(context).register("YOUR_GCM_SENDER_ID");
            Log.d("PushRegister", "Registrado en GCM");
            owner.storeRegistration(context, registrationId);
        } catch (IOException ex) {
            Log.d("PushRegister", "Error registro en GCM:" + ex.getMessage());
        }
        return "";
    }
}
