/*
 * Handles the result of an Authenticate attempt for a given activity. A non-zero code shows an
 * error dialog for email login or signup; a Facebook failure is silent. The login dialog also
 * offers a button that runs ForgotPasswordTask. Code 0 starts AuthenticationCallbackTask, which
 * pushes the stored invitation id and user details to BackendProxy and saves the returned credits.
 * On the UI thread it then clears the invitation id and the EXTRA_WORKING extra, opens
 * MainActivity and finishes the current activity.
 */
package com.telmerel.app.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.AsyncTask;

import com.telmerel.app.R;
import com.telmerel.app.activities.MainActivity;
import com.telmerel.app.auth.Authenticate.AUTH_TYPE;
import com.telmerel.app.auth.Authenticate.AuthCallback;
import com.telmerel.app.data.DataProvider;
import com.telmerel.app.proxy.AuthProxy;
import com.telmerel.app.proxy.BackendProxy;

public class AuthenticateCallback implements AuthCallback {

	private final Activity mActivity;
	
	public AuthenticateCallback(Activity activity) {
		this.mActivity = activity;		
	}

	@Override
	public void done(AUTH_TYPE type,String email,int resultCode) {		
		
		if(resultCode != 0){
			
			// Only LOGIN and SIGNUP replace the -1 with a string resource before getString.
			int messageResId = -1;	
			
			if(type == AUTH_TYPE.LOGIN)
				messageResId = R.string.login_failed;
			else if (type == AUTH_TYPE.SIGNUP)
				messageResId = R.string.signup_failed;
			else if (type == AUTH_TYPE.FACEBOOK)
				return; //No Alert must be shown here
			
			final String errMessage = mActivity.getString(messageResId);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
			.setMessage(errMessage)
			.setNegativeButton(android.R.string.ok,  new OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Dismissing the error removes the EXTRA_WORKING extra from the activity's
					// intent.
					mActivity.getIntent().removeExtra("EXTRA_WORKING");
				}
			});
			
			if(type== AUTH_TYPE.LOGIN)
			{
				builder.setPositiveButton(R.string.forgot, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Sends the reset request for the email that was passed to done.
						new ForgotPasswordTask().execute(email);						
					}
				});						
			}
			
			builder.show();					
		}
		else	// EXECUTE AUTHENTICATION
		{
			new AuthenticationCallbackTask().execute(type);
		}
		
	}

	private class AuthenticationCallbackTask extends AsyncTask<AUTH_TYPE, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(AUTH_TYPE... params) {
			
			final AUTH_TYPE type = params[0];

			// processResponse stored this user just before done was called with code 0.
			TelmerelUser telmerelUser = TelmerelUser.getCurrentUser();

			final String invitationId = DataProvider.with(mActivity)
					.global().getInvitationId();		
			
			// A login only records the inviter; signup and Facebook also send the user's name and
			// email.
			if (type == AUTH_TYPE.LOGIN) {
				BackendProxy.updateInviter(mActivity, telmerelUser.getObjectId(), invitationId);
			} else {
				BackendProxy.updateUser(mActivity, telmerelUser.getObjectId(), telmerelUser.getFullName(), telmerelUser.getEmail(), invitationId);				
			}			

			final int userCredit = BackendProxy.getUserCredits(
					mActivity, telmerelUser.getObjectId(),
					telmerelUser.getFullName(), telmerelUser.getEmail());

			DataProvider.with(mActivity).global().setCredits(userCredit);

			// The result is always true, and onPostExecute does not read it.
			return true; // Succeeded!
		}

		@Override
		protected void onPostExecute(Boolean worked) {

			// Clearing the invitation id after use means it is sent with at most one successful
			// authentication.
			DataProvider.with(mActivity).global().setInvitationId(null);

			mActivity.getIntent().removeExtra("EXTRA_WORKING");
			
			mActivity.startActivity(new Intent(mActivity.getApplicationContext(),MainActivity.class).setAction(Intent.ACTION_MAIN));
			
			mActivity.finish();
		}
		
	}
	
	 private class ForgotPasswordTask extends AsyncTask<String, Void, Void> {
     	
			@Override
			protected Void doInBackground(String... data) {
				
				try{
					
					final String email = data[0];
					// The app's current language code is sent along with the reset request.
					final String lang = DataProvider.with(mActivity).global().getLanguageCode();
					
					AuthProxy.forgotPasswordEmail(email,lang);	
					
				}catch (Exception e){
					
					e.printStackTrace();					
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				
				// The reset message is shown even when the request threw, because the exception is
				// caught in doInBackground.
				final String message = mActivity.getString(R.string.password_reset_message);
				
				new AlertDialog.Builder(mActivity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
				
				mActivity.getIntent().removeExtra("EXTRA_WORKING");
			}
    	
     }
}
