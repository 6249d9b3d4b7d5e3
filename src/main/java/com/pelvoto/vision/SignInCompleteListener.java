/*
 * Continues MainActivity.signInToGoogle when the silent sign-in has not already succeeded. A
 * signed-in account goes to registerDriveAccount; an ApiException is logged with its status code
 * and the retry is posted to the UI thread.
 */
package com.pelvoto.vision;

import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Completes the silent Google sign-in.
 * Failures cause the Google account picker to be invoked.
 */
class SignInCompleteListener implements OnCompleteListener<GoogleSignInAccount>
{
    /**
     * Both fields are read by SignInRetryRunnable: the activity to update and the client whose
     * sign-in intent it launches.
     */
    final MainActivity mainActivity;
    final GoogleSignInClient signInClient;

    SignInCompleteListener(MainActivity mainActivity, GoogleSignInClient signInClient)
    {
        this.mainActivity = mainActivity;
        this.signInClient = signInClient;
    }

    @Override
    public void onComplete(Task<GoogleSignInAccount> task)
    {
        try
        {
            // getResult(ApiException.class) rethrows the task's ApiException, so the failure path
            // below can log its status code.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            mainActivity.registerDriveAccount(account);
        }
        catch(ApiException e)
        {
            e.printStackTrace();
            Log.d("MainActivity", "apiexception status code: " + e.getStatusCode());
            mainActivity.runOnUiThread(new SignInRetryRunnable(this));
        }
    }
}
