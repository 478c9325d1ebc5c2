/*
 * Downloads an image off the main thread, saves it to the device's media store and starts a send
 * intent carrying the image and the stored message, restricted to one app package. doInBackground
 * takes the image URL as the first execute parameter and returns true if the intent was started,
 * false if any step threw. onPostExecute forwards that flag to onShareResult on the main thread.
 */
package com.symerix.account.referrals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.InputStream;
import java.net.URL;

class ShareReferralTask extends AsyncTask {

    final ReferralsActivity activity;
    String message = "";


    public ShareReferralTask(ReferralsActivity activity, String message) {
        super();
        this.activity = activity;
        this.message = message;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The first execute argument must be the URL string; anything else fails this cast before
        // shareReferral's try is reached.
        return shareReferral((String) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        onShareResult((Boolean) result);
    }

    protected Boolean shareReferral(final String... args) {

        String url = args[0];

        try {

            // The stream is closed in the finally block even when decoding throws.
            InputStream is = new URL(url).openStream();
            Bitmap bmp;

            try {
                bmp = BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }

            // The URL doubles as the stored image's title, and the returned content path becomes
            // the shared stream.
            String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bmp, url, null);
            Uri uri = Uri.parse(path);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.setType("image/*");

            // Limits the share to one target package; if no activity there can take it,
            // startActivity throws, the catch logs it and the result is false.
            sendIntent.setPackage("com.whatsapp");

            activity.startActivity(sendIntent);


        } catch (Exception e) {
            e.printStackTrace();
            return false;

        }

        return true;
    }


    protected void onShareResult(Boolean result) {

    }

}
