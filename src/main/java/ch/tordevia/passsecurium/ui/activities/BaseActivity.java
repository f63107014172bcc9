package ch.tordevia.passsecurium.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import ch.tordevia.passsecurium.core.util.SharedPreferencesUtil;

import java.util.Date;

/**
 * Base activity class for all application's Activities. It contains 
 * shared between activities functionality.
 *
 */
public abstract class BaseActivity extends AppCompatActivity {

	protected ProgressDialog progressDialog;
	private Runnable mOnServerErrorAction;

	@Override
	protected void onResume() {
		super.onResume();
		if (!SharedPreferencesUtil.isFirstStart(this)) {
			checkPauseInterval();
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		SharedPreferencesUtil.putLastPauseTimestamp(new Date().getTime() + 2000, this);
	}

	private void checkPauseInterval() {
		final long currentTimestamp = new Date().getTime();
		long lastTimestamp = SharedPreferencesUtil.getLastPauseTimestamp(this);
		long interval = SharedPreferencesUtil.getLogoutInteraval(this);
		boolean logoutNeeded = currentTimestamp >= lastTimestamp + interval;
		boolean reasonLogoutSet = SharedPreferencesUtil.isLogoutActive(this);
		if (logoutNeeded || reasonLogoutSet) {
			Intent intent = new Intent(this, LockActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/**
	 * Show system Toast notification with string obtained from string 
	 * resources of the application.
	 * @param resourceId Identifier if the string in the resources of the application
	 */
	public void showToast(int resourceId) {
		Toast.makeText(this, resourceId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Show system Toast notification with string
	 * @param message Message to show
	 */
	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Show system ProgressDialog notification with string obtained from string 
	 * resources of the application.
	 * @param resourceId Identifier if the string in the resources of the application
	 */
	public void showProgressDialog(int resourceId) {
		showProgressDialog(getString(resourceId));
	}

	/**
	 * Show system ProgressDialog notification with string obtained from string 
	 * resources of the application.
	 * @param resourceId Identifier if the string in the resources of the application
	 * @param cancelable if the dialong is cancelable up to pressing "back" button on the phone 
	 */
	public void showProgressDialog(int resourceId, boolean cancelable) {
		showProgressDialog(getString(resourceId), cancelable);
	}

	/**
	 * Show system ProgressDialog notification with string
	 * @param message Message to show
	 */
	public void showProgressDialog(String message) {
		hideProgressDialog();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}

	/**
	 * Show system ProgressDialog notification with string
	 * @param message Message to show
	 * @param cancelable if the dialong is cancelable up to pressing "back" button on the phone 
	 */
	public void showProgressDialog(String message, boolean cancelable) {
		showProgressDialog(message);
		progressDialog.setCancelable(cancelable);
	}

	/**
	 * Hide the progress dialog
	 */
	public void hideProgressDialog() {
		if (progressDialog != null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Get on server error action to perform if any error happens
	 */
	public Runnable getOnServerErrorAction() {
		return mOnServerErrorAction;
	}

	public void setOnServerErrorAction(Runnable onServerErrorAction) {
		this.mOnServerErrorAction = onServerErrorAction;
	}
}
