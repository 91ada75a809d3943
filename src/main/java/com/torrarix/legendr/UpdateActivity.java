/*
 * Replaces the local tour database with a copy downloaded from the back office, then returns to
 * MainActivity. onStart closes the shared TourDatabase and installs a database file younger than
 * 24 hours if one is on disk; otherwise it enqueues a Fetch download and registers a listener for
 * it. Completion installs the file through DownloadSuccessful, and an error cancels the download;
 * both paths, and a confirmed back press, end in BackToBusiness. CancelDownload removes the
 * listener, cancels and removes the download group, closes Fetch and deletes the file; onStop also
 * calls it, so leaving the screen always stops the download.
 */
package com.torrarix.legendr;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.EnqueueAction;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Downloader;
import com.torrarix.legendr.network.BackOffice;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UpdateActivity extends Activity {
	private String mDataDirectory = null;
	/**
	 * The base address goes through BackOffice.url before the query parameters are added.
	 */
	private String mUrl = "https://cloud.tourapp.example/API/download_database";

	/**
	 * One path, made of the app directory plus this name, serves as download target, install
	 * source and deletion target.
	 */
	private final String mFilename = "database.db";
	private Fetch mFetch = null;
	private FetchListener mFetchListener = null;
	/**
	 * Tagging the request with this group lets CancelDownload cancel and remove it without keeping
	 * its id.
	 */
	private final int mFetchGroupId = 4242;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("UpdateActivity", "onCreate");
		super.onCreate(savedInstanceState);
		// Applies the fade only on first creation, not when the activity is recreated from saved
		// state.
		if(null == savedInstanceState) {
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
		setContentView(R.layout.activity_update);

		// Alpha goes from 0.2 to 1 over 2500 ms after a 500 ms delay, then reverses without end,
		// so the logo pulses while the user waits.
		AlphaAnimation fadeIn_out = new AlphaAnimation(0.2f, 1.0f);
		fadeIn_out.setDuration(2500);
		fadeIn_out.setStartOffset(500);
		fadeIn_out.setFillAfter(true);
		fadeIn_out.setRepeatMode(Animation.REVERSE);
		fadeIn_out.setRepeatCount(Animation.INFINITE);
		findViewById(R.id.logo_legendr).setAnimation(fadeIn_out);

		findViewById(R.id.logo_legendr).setOnClickListener((view) -> {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if(null != vibrator) { vibrator.vibrate(200); }

			// Each turn takes 150 ms and repeats 6 times, so 7 turns last about 1050 ms.
			ObjectAnimator animation_spin = ObjectAnimator.ofFloat(findViewById(R.id.logo_legendr), "rotationY", 0.0f, 360f);
			animation_spin.setDuration(150);
			animation_spin.setInterpolator(new LinearInterpolator());
			animation_spin.setRepeatCount(6);
			animation_spin.start();
		});

		Runtime.getRuntime().gc();
		System.gc();
	}

	@Override
	protected void onStart() {
		Log.d("UpdateActivity", "onStart");
		super.onStart();

		// The database is closed, and its shared instance dropped, before its file can be
		// replaced.
		TourDatabase.Companion.getInstance(this).close();
		TourDatabase.Companion.destroyInstance();

		Toast.makeText(this, "Please wait...", Toast.LENGTH_SHORT).show();
		try { Thread.sleep(200); } catch (InterruptedException ie) { ie.printStackTrace(); }

		mDataDirectory = MediaHelper.Companion.getAppDirectory(this).getAbsolutePath() + "/";

		File _dbFile = new File(mDataDirectory + mFilename);
		if((_dbFile.isFile()) && (_dbFile.exists())) {
			Date _lastModDate = new Date(_dbFile.lastModified());
			Calendar _cal = Calendar.getInstance();
			_cal.add(Calendar.HOUR, -24);
			// Example: a file modified 10 hours ago is not before now minus 24 hours, so it is
			// installed without downloading. An older file is deleted and downloaded again.
			if(!_lastModDate.before(_cal.getTime())) {
				Log.d("UpdateActivity", "dbfile is already downloaded and no older that 24 hours.");
				DownloadSuccessful(); BackToBusiness(); return;
			}
			MediaHelper.Companion.deleteRecursive(_dbFile);
		}

		// Auto start is off and the download is retried when the network comes back.
		FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
				.enableAutoStart(false)
				.enableFileExistChecks(true)
				.enableLogging(false)
				.enableRetryOnNetworkGain(true)
				.setDownloadConcurrentLimit(10)
				.build();

		mFetch = Fetch.Impl.getInstance(fetchConfiguration);

		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
		// device_id is sent empty when none is stored; database_version is fixed at 16.
		Uri _url = Uri.parse(BackOffice.url(mUrl)).buildUpon()
				.appendQueryParameter("user_id", DeviceUtils.Companion.getUserId(this))
				.appendQueryParameter("device_id", SP.getString("device_id", ""))
				.appendQueryParameter("database_version", String.valueOf(16))
				.build();

		Request _r = new Request(_url.toString(), mDataDirectory + mFilename);
		_r.setPriority(Priority.HIGH);
		_r.setNetworkType(NetworkType.ALL);
		// Replaces any earlier request for the same file and allows a single automatic retry.
		_r.setEnqueueAction(EnqueueAction.REPLACE_EXISTING);
		_r.setAutoRetryMaxAttempts(1);
		_r.setGroupId(mFetchGroupId);
		// Enqueue success needs no action because progress and completion come through the
		// listener below.
		mFetch.enqueue(_r, (updatedRequest) -> {
		}, (error) -> {
			Toast.makeText(this, getString(R.string.error_occurred) + " : " + error.toString(), Toast.LENGTH_SHORT).show();
			Log.e("UpdateActivity", "Error with fetch enqueue : " + error.toString() + " on " + _url.toString());
		});

		// Drops a listener left from an earlier onStart so callbacks do not fire twice.
		if(null != mFetchListener) { mFetch.removeListener(mFetchListener); } // Remove previous if necessary
		mFetchListener = new FetchListener() {
			@Override
			public void onAdded(@NotNull Download download) {
			}

			@Override
			public void onCompleted(@NotNull Download download) {
				Log.d("UpdateActivity", "Download successful. Updating database (download id was " + download.getId() + ")");
				DownloadSuccessful(); BackToBusiness();
			}

			@Override
			public void onCancelled(@NotNull Download download) {
				Log.d("UpdateActivity","onCancelled : " + download.getFile() + " from " + download.getUrl());
			}

			@Override
			public void onDeleted(@NotNull Download download) {
				Log.d("UpdateActivity","onDeleted : " + download.getFile() + " from " + download.getUrl());
			}

			@Override
			public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int i) {
			}

			@Override
			public void onError(@NotNull Download download, @NotNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
				Log.d("UpdateActivity", "Error occurred " + error.toString() + " with error code being " + error.getValue());
				if(null != error.getHttpResponse()) {
					Log.d("UpdateActivity", "http response is : "+ error.getHttpResponse().getCode());
				}

				// An HTTP 403 gets its own toast, and a full disk gets a snackbar with a shortcut
				// to storage settings. Every error, these included, then cancels the download and
				// leaves the screen.
				switch (error) {
					case REQUEST_NOT_SUCCESSFUL:
						Downloader.Response httpResponse = error.getHttpResponse();
						if((null != httpResponse) && (httpResponse.getCode() == HttpURLConnection.HTTP_FORBIDDEN)) {
							Toast.makeText(
									UpdateActivity.this,
									"Votre version de Legendr semble trop ancienne pour être mise à jour",
									Toast.LENGTH_LONG
							).show();
						}
						break;
					case NO_STORAGE_SPACE:
						runOnUiThread(() -> {
							Snackbar.make(findViewById(R.id.fl_update_activity), "Espace de stockage insuffisant", Snackbar.LENGTH_INDEFINITE)
									.setAction("libérer de l’espace", (view) -> {
										Intent intent = new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
										startActivity(intent);
									}).show();
						});
						break;
					default:
						break;
				}

				CancelDownload(); BackToBusiness();
			}

			@Override
			public void onProgress(@NotNull Download download, long l, long l1) {
				// getProgress is a percentage, so it is scaled to 0–1 and back, e.g. 57 → 0.57 →
				// 57. The bar is updated on the UI thread.
				final float _progress_float = download.getProgress() / 100f;
				runOnUiThread(() -> { ((ProgressBar)findViewById(R.id.stats_progress_bar)).setProgress((int)(_progress_float * 100)); });
			}

			@Override
			public void onPaused(@NotNull Download download) {
				Log.d("UpdateActivity","onPaused : " + download.getFile() + " from " + download.getUrl());
			}

			@Override
			public void onQueued(@NotNull Download download, boolean b) {
			}

			@Override
			public void onRemoved(@NotNull Download download) {
				Log.d("UpdateActivity","onRemoved : " + download.getFile() + " from " + download.getUrl());
			}

			@Override
			public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> list, int i) {
			}

			@Override
			public void onWaitingNetwork(@NotNull Download download) {
			}
		};
		mFetch.addListener(mFetchListener);
	}

	/**
	 * Can run more than once: the first call clears mFetch and the listener, so later calls only
	 * delete the file.
	 */
	public void CancelDownload() {
		Log.d("UpdateActivity", "CancelDownload");

		if(null != mFetch) { if(null != mFetchListener) { mFetch.removeListener(mFetchListener); } }
		mFetchListener = null;
		if(null != mFetch) {
			mFetch.cancelGroup(mFetchGroupId);
			mFetch.removeGroup(mFetchGroupId);
			mFetch.close();
			mFetch = null;
		}

		MediaHelper.Companion.deleteRecursive(new File(mDataDirectory + mFilename));
	}

	@Override
	protected void onStop() {
		Log.d("UpdateActivity", "onStop");

		CancelDownload();
		super.onStop();
	}

	/**
	 * The downloaded file is deleted whether or not the install succeeded, so a failed file is
	 * never reused by the 24-hour check.
	 */
	void DownloadSuccessful() {
		Log.d("UpdateActivity", "DownloadSuccessful");

		File toInstall = new File(mDataDirectory + mFilename);
		if(TourDatabase.Companion.updateDatabaseFromFile(this, toInstall)) {
			Toast.makeText(UpdateActivity.this, "Données mises à jour", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(UpdateActivity.this, "Error updating database", Toast.LENGTH_SHORT).show();
		}
		MediaHelper.Companion.deleteRecursive(new File(mDataDirectory + mFilename));
	}

	@Override
	public void finish() {
		super.finish();
		// Swaps the fade animations when the activity closes.
		overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
	}

	void BackToBusiness() {
		Log.d("UpdateActivity", "BackToBusiness");
		// Clears the activities above MainActivity and passes the EXIT extra; finishAffinity then
		// closes this activity and those below it.
		startActivity(new Intent(this, MainActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("EXIT", true));
		finishAffinity();
	}

	@Override
	public void onBackPressed() {
		Log.d("UpdateActivity", "onBackPressed");

		// OK cancels the download and returns to MainActivity. Cancel has no listener and only
		// closes the dialog, so the download goes on.
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.warning_stop_download))
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					CancelDownload();
					BackToBusiness();
					UpdateActivity.super.onBackPressed();
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create().show();
	}
}
