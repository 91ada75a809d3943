/*
 * Shows the help screen for the tour in progress and the actions the user can take from it.
 * onCreate reads the active tour id and current step id from the default shared preferences and
 * loads both rows from TourDatabase. The "lost" and "no content" dialogs each walk the step chain
 * forward through getNext ids from that step. The first opens external navigation to the reached
 * step's location; the second stores the reached step and opens NavActivity. Ending the tour goes
 * through a confirmation dialog into StopActiveTour, which clears the tour keys, closes the last
 * session and opens SummaryActivity. onPause writes the current step id back so the next screen
 * can restore it.
 */
package com.torrarix.legendr;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.torrarix.legendr.entities.tour.Location;
import com.torrarix.legendr.entities.tour.Nav;
import com.torrarix.legendr.entities.tour.Tour;
import com.torrarix.legendr.entities.user.TourSession;
import com.torrarix.legendr.network.CloudService;

import dev.shreyaspatil.MaterialDialog.MaterialDialog;

import java.io.File;

public class TourHelpActivity extends AppCompatActivity {

  private Tour mTour = null;
  /**
   * Step the user is on, restored from "current_nav_id"; the help dialogs move it forward, and it
   * stays null when no step id was saved.
   */
  private Nav mCurrent_nav = null;
  SharedPreferences mSP = null;
  private TourDatabase mTourDatabase = null;
  private UserDatabase mUserDatabase = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d("TourHelpActivity", "onCreate");

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tour_help);

    Toolbar _toolbar = findViewById(R.id.toolbar);
    setActionBar(_toolbar);
    if(getActionBar() != null) {
      getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    _toolbar.setNavigationOnClickListener((v) -> {
      onBackPressed();
    });
    setTitle(getString(R.string.help).toUpperCase());

    mSP           = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    if(null == mTourDatabase) { mTourDatabase = TourDatabase.Companion.getInstance(this); }
    if(null == mUserDatabase) { mUserDatabase = UserDatabase.Companion.getInstance(this); }

    // getInt falls back to 0, and 0 is read as "no step saved", so no lookup is made.
    int _id_of_nav = mSP.getInt("current_nav_id", 0);
    if(_id_of_nav != 0) {
      Log.d("TourHelpActivity", "onCreate : restoring current navigation : " + _id_of_nav + ")");
      mCurrent_nav = mTourDatabase.navDao().getById(_id_of_nav);
    }

    int _active_tour_id = mSP.getInt("active_tour_id", 0);
    mTour = (_active_tour_id != 0) ? mTourDatabase.tourDao().getById(_active_tour_id) : null;

    // Returning here leaves every button without a listener, so the screen stays open but its help
    // buttons do nothing.
    if(null == mTour) {
      Toast.makeText(this, "Une erreur est survenue.", Toast.LENGTH_SHORT).show();
      return;
    }

    findViewById(R.id.button_help_lost).setOnClickListener((view) -> {
      MaterialDialog _mDialog = new MaterialDialog.Builder(this)
          .setAnimation(R.raw.location_anim)
          .setTitle("Lancer la navigation vers la destination")
          .setMessage("Merci de votre retour. Nous sommes avertis du problème que vous venez de rencontrer et nous tenterons d'y résoudre dans les meilleurs délais.\nValidez pour lancer la navigation GPS vers la destination indiquée. " +
              "Sachez que l'utilisation du GPS peut vider plus rapidement la batterie de votre smartphone.")
          .setCancelable(true)
          .setPositiveButton(getString(R.string.navigate), R.drawable.ic_navigate, (dialogInterface, which) -> {
            if(null != mCurrent_nav) {
              // Follows getNext ids until a step has an xp id, the step's next is 0, or a lookup
              // returns null. For example, from step 5 in a chain 5→6→7 where only 7 has an xp id,
              // it loads 6, then 7, and stops. A null lookup leaves mCurrent_nav null, so nothing
              // is launched and onPause saves nothing.
              while((null != mCurrent_nav)
                  && (null == mCurrent_nav.getXp_id())
                  && (0 != mCurrent_nav.getNext())) {
                mCurrent_nav = mTourDatabase.navDao().getById(mCurrent_nav.getNext());
              }

              if(null != mCurrent_nav && null != mCurrent_nav.getLocation_id()) {
                Location _loc = mTourDatabase.locationDao().getById(mCurrent_nav.getLocation_id());
                // Coordinates take priority and give a query of "latitude,longitude"; the address
                // is used only when a coordinate is missing.
                if (null != _loc && (null != _loc.getLatitude() && null != _loc.getLongitude())) {
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + _loc.getLatitude() + "," + _loc.getLongitude())));
                } else if (null != _loc && (null != _loc.getAddress())) {
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + _loc.getAddress())));
                } else {
                  Toast.makeText(this, "La position GPS de la destination n'est pas renseignée. La fonctionnalité \"Je suis perdu\" ne fonctionne que pour les parcours extérieurs", Toast.LENGTH_SHORT).show();
                }
                // Reached only when the step has a location id, so this screen closes even after
                // the toast.
                finish();
              }
            }
            dialogInterface.cancel();
          })
          .setNegativeButton(getString(R.string.cancel_button), android.R.drawable.ic_menu_close_clear_cancel, (dialogInterface, i) -> { dialogInterface.cancel(); }).build();
      _mDialog.show();
      _mDialog.getAnimationView().setAdjustViewBounds(true);
    });

    findViewById(R.id.button_help_no_content).setOnClickListener((view) -> {
      new AlertDialog.Builder(this)
          .setTitle("Forcer le contenu")
          .setMessage("Merci de votre retour. Nous sommes avertis du problème que vous venez de rencontrer et nous tenterons d'y résoudre dans les meilleurs délais.\nÊtes-vous sur d'avoir atteint la destination indiquée ? La suite de la balade reprendra à partir de cette destination. Bonne balade !")
          .setPositiveButton(android.R.string.yes, (dialogInterface, which) -> {
            if(null != mCurrent_nav) {
              // Same walk as the "lost" button, but it stops on the last step even when that step
              // has no xp id, or on the last one found when a next id has no row.
              while((null == mCurrent_nav.getXp_id()) && (0 != mCurrent_nav.getNext())) {
                Nav _next = mTourDatabase.navDao().getById(mCurrent_nav.getNext());
                if(null == _next) { break; }
                mCurrent_nav = _next;
              }
              // Saved at once, including when the walk stopped on a last step without an xp id, so
              // a later screen starts from the step reached here.
              mSP.edit().putInt("current_nav_id", mCurrent_nav.getId()).apply();

              // When the reached step has no xp id, the dialog closes without opening NavActivity.
              if (null != mCurrent_nav.getXp_id()) {
                mSP.edit().putInt("xp_id_in_range", mCurrent_nav.getXp_id()).apply();
                startActivity(new Intent(this, NavActivity.class));

                dialogInterface.dismiss(); //dismiss the dialog
                // Finishes this activity and the activities below it with the same affinity, right
                // after NavActivity is started.
                finishAffinity();
              }
            }
          })
          .setNegativeButton(android.R.string.no, (dialog, which) -> { dialog.cancel(); })
          .setIcon(android.R.drawable.ic_dialog_alert)
          .show();
    });

    findViewById(R.id.button_terminate_tour).setOnClickListener((view) -> {
      StopActiveTourWithConfirmation();
    });

    // ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
    // Tours without a help phone lose the button.
    if(null != mTour.getHelp_phone()) {
      findViewById(R.id.button_help_call_office).setOnClickListener((view) -> {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mTour.getHelp_phone(), null)));
      });
    } else { findViewById(R.id.button_help_call_office).setVisibility(View.GONE); }

    Button button_help_other = findViewById(R.id.button_help_other);
    if(null != button_help_other) {
      // Only developer mode makes the button visible, but the listener below is attached in both
      // cases.
      if(false == mSP.getBoolean("developer_mode", false)) {
        button_help_other.setVisibility(View.GONE);
      } else {
        button_help_other.setVisibility(View.VISIBLE);
        button_help_other.setText("Fix issue with bluetooth");
      }

      button_help_other.setOnClickListener((view) -> {
        Log.d("TourHelpActivity", "disabling bluetooth");
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if ((null != mBluetoothAdapter) && (mBluetoothAdapter.isEnabled())) {
          mBluetoothAdapter.disable();
          Toast.makeText(this, "disabling bluetooth", Toast.LENGTH_SHORT).show();
        }

        // The re-enable runs 2000 ms later on the main thread's looper, and only if the same
        // adapter is still off.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
          Log.d("TourHelpActivity", "enabling bluetooth");
          if ((null != mBluetoothAdapter) && (!mBluetoothAdapter.isEnabled())) {
            mBluetoothAdapter.enable();
            Toast.makeText(this, "enabling bluetooth", Toast.LENGTH_SHORT).show();
          }
        }, 2000);
      });
    }
  }

  @Override
  protected void onPause() {
    Log.d("TourHelpActivity", "onPause : saving current jaunt");
    // Keeps the step the help dialogs reached, so reopening the tour resumes from it.
    if(null != mCurrent_nav) { mSP.edit().putInt("current_nav_id", mCurrent_nav.getId()).apply(); }

    super.onPause();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();

    // After default back handling, MainActivity is reopened only while a step is in progress;
    // finishAffinity then closes this activity and the ones below it.
    if(null != mCurrent_nav) {
      startActivity(new Intent(this, MainActivity.class));
    }
    finishAffinity();
  }

  /**
   * The checkbox means "delete data" and is stored inverted as keep_data_on_phone. Its label gets
   * the destination folder size in whole megabytes. For example, 5,500,000 bytes / 1024 / 1024
   * truncates to 5, and any folder under 1 MiB shows 0.
   */
  public void StopActiveTourWithConfirmation() {
    final AlertDialog _alert = new AlertDialog.Builder(this).create();
    final View _dialogLayout = getLayoutInflater().inflate(R.layout.dialog_popup_end_ongoing_nav, null);
    final CheckBox _cb = _dialogLayout.findViewById(R.id.checkbox_keep_data);

    if(mSP.getInt("active_tour_id", 0) != 0) {
      Tour tour = mTourDatabase.tourDao().getById(mSP.getInt("active_tour_id", 0));
      if(null != tour) {
        Integer destination_id = tour.getDestination_id();
        if(0 != destination_id) {
          File destination_path = new File(MediaHelper.Companion.getAppDirectory(getApplicationContext()).getAbsolutePath() + "/" + destination_id + "/");
          long _size = MediaHelper.Companion.getFolderSize(destination_path);
          _cb.setText(_cb.getText() + " (" + ((_size / 1024) / 1024) + "mo)");
        }
      }
    }

    _alert.setTitle(getString(R.string.title_stop_tour));
    _alert.setMessage("Êtes-vous sûr(e)s de vouloir arrêter définitivement la balade ?\nVous ne pourrez peut-être pas la reprendre ultérieurement.");
    _alert.setView(_dialogLayout);
    // Inverted here so the box shows the opposite of the stored keep flag, matching the inverted
    // write below.
    _cb.setChecked(!mSP.getBoolean("keep_data_on_phone", false));
    _alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
      // Must be written before StopActiveTour, which reads this key to decide whether to delete
      // the media.
      mSP.edit().putBoolean("keep_data_on_phone", (!_cb.isChecked())).apply();
      dialog.dismiss();
      StopActiveTour();
    });
    _alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> {
      dialog.dismiss();
    });
    _alert.show();
  }

  protected void StopActiveTour() {
    int _session_id = 0;

    // Media for the tour's destination are deleted unless the user chose to keep them.
    if(false == mSP.getBoolean("keep_data_on_phone", false)) { // if we do not have to keep data, remove the destination data
      if(null != mTour) { MediaHelper.Companion.deleteDestinationData(this, mTour.getDestination_id()); }
    }

    // apply writes to disk in the background, but the in-memory preferences are already cleared
    // for any reads that follow.
    mSP.edit()
        .remove("active_tour_id")
        .remove("current_nav_id")
        .remove("xp_id_in_range")
        .remove("show_termination_popup")
        .remove("has_cardboard")
        .apply();

    // Only the latest session of this tour is closed. Start and stop battery levels and times all
    // get the current values.
    TourSession mSession = mUserDatabase.tourSessionDao().getLastByTourId(mTour.getId());
    if(null != mSession) {
      _session_id = (null != mSession.getId()) ? mSession.getId() : 0;

      mSession.putData("current_datetime", DeviceUtils.Companion.getCurrentDatetime());
      mSession.putData("stop_datetime", DeviceUtils.Companion.getCurrentDatetime());
      mSession.putData("current_battery_level", DeviceUtils.Companion.getBatteryLevel(this));
      mSession.putData("stop_battery_level", DeviceUtils.Companion.getBatteryLevel(this));
      if(mSP.getBoolean("developer_mode", false)) { mSession.putData("is_developer", true); }

      // A missing step or a step whose next is 0 counts as the end of the tour, so the session is
      // marked finished at 100 percent.
      if((null == mCurrent_nav) || (0 == mCurrent_nav.getNext())) {
        mSession.putData("is_finished", true);
        mSession.putData("progression", 100);
      }
      mSession.setSync_state(false);

      mUserDatabase.tourSessionDao().update(mSession);
      // startService throws IllegalStateException when the app may not start a background service.
      // That exception is caught so the summary still opens.
      try { startService(new Intent(this, CloudService.class)); }
      catch (IllegalStateException e) { e.printStackTrace(); }
    } else { Toast.makeText(this, "Session not found", Toast.LENGTH_SHORT).show(); }

    // The extra is 0 when no session was found or its id was null.
    startActivity(new Intent(this, SummaryActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra("tour_session_id", _session_id));
    // The tour is over, so onPause writes no step back.
    mCurrent_nav = null;
    finish();
  }
}
