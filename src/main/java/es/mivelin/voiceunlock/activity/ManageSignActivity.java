/*
 * Screen for managing the stored voiceprint: it shows the creation date, the quality and a
 * security level the user can adjust, and offers delete, test and add actions. refresh reads
 * settings and bioVoxService and runs from the BioVox hook, from onResume and on each
 * MSG_VOICEPRINT_PROGRESS broadcast. While a voiceprint is being created or updated, refresh goes
 * to NewSignActivity instead. Delete and add confirm through ConfirmActivity (codes 3 and 4), and
 * delete, test and add all send an uncalibrated mic to a confirmation with code 1;
 * onActivityResult completes each confirmed action. A static flag finishes a second instance
 * started while one is already started.
 */
package es.mivelin.voiceunlock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.service.BioVoxService;
import es.mivelin.voiceunlock.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ManageSignActivity extends BaseActivity {
    public static final int ACTIVITY_RESULT_CALIBRATE_MIC_QUESTION = 7;

    protected ProgressBar progressBar = null;
    protected SeekBar securityLevelBar;
    protected TextView spinnerTxtView, resultQualityTxtView, resultPercentageTxtView, guardarTxtView;
    protected TextView qualityText;
    protected TextView dateText;
    protected TextView securityLevelTxt;
    protected ImageView okButton;
    protected ImageView cancelButton;
    protected View spinnerView;
    protected View resultsView;
    protected VUSettings settings;

    /**
     * Shared by every instance: set in onStart and cleared in onStop.
     */
    public static boolean isRunning = false;
    public static final String REQUERIDO_FIRMA = "RequeridoParaFirma";

    @Override
    protected void onBioVoxServicesConnected() {
        refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_sign);

        TextView titleText = (TextView) findViewById(R.id.txt_title);
        titleText.setTypeface(bariolBold);
        dateText = (TextView) findViewById(R.id.txt_date);
        dateText.setTypeface(bariolRegular);
        qualityText = (TextView) findViewById(R.id.txt_quality);
        qualityText.setTypeface(bariolRegular);
        TextView testText = (TextView) findViewById(R.id.txt_test);
        testText.setTypeface(bariolRegular);
        TextView deleteText = (TextView) findViewById(R.id.txt_delete);
        deleteText.setTypeface(bariolRegular);
        TextView addText = (TextView) findViewById(R.id.txt_add);
        addText.setTypeface(bariolRegular);

        settings = new VUSettings(this);

        securityLevelTxt = (TextView) findViewById(R.id.txt_security_level);
        securityLevelTxt.setTypeface(bariolBold);
        securityLevelBar = (SeekBar) findViewById(R.id.bar_security_level);
        securityLevelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the user's changes are stored; those made by refresh show the stored level.
                // Level changes are dropped while the BioVox service is not connected.
                if (fromUser && bioVoxService != null) {
                    // The bar moves in steps of 5 security levels, so progress 14 stores level 70;
                    // the same value goes to the service, the settings and the label.
                    int level = progress * 5;
                    bioVoxService.changeSecurityLevel(level);

                    settings.setSecurityLevel(level);
                    securityLevelTxt.setText("  " + getResources().getString(R.string.txt_securitylevel) + ": " + level + "  ");
                }
            }
        });

        // Registered in onCreate and unregistered in onDestroy, so progress broadcasts refresh the
        // screen even while it is stopped.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BioVoxService.MSG_VOICEPRINT_PROGRESS);
        registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A second instance reaching onStart while the flag is set finishes itself without
        // touching the flag, so the first instance keeps it.
        if (isRunning)
            this.finish();
        else {
            isRunning = true;
        }
    }

    @Override
    protected void onStop() {
        // The flag is cleared before super.onStop so a new instance can start once this one is no
        // longer visible.
        isRunning = false;

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BioVoxService.MSG_VOICEPRINT_PROGRESS)) {
                refresh();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // The exception is caught and logged, so an unregister that fails does not stop the
            // destroy.
            unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            Util.log(e.toString());
        }
    }

    public void close(View v) {
        this.finish();
    }

    /**
     * Nothing is updated while the BioVox service is unbound.
     */
    protected void refresh() {
        if (bioVoxService != null) {
            // Any create or update state, pending or finished, hands control to NewSignActivity
            // instead of showing details; each refresh in that state starts it again.
            if (settings.isUpdating() || settings.isCreating() || settings.isUpdated() || settings.isCreated()) {
                // Go to NewSignActivity to create a new Signature
                Intent intent = new Intent(context, NewSignActivity.class);
                startActivity(intent);
            } else {
                long time = settings.signCreationDate();
                // A time of 0 or less means no creation date, so the label is cleared; otherwise
                // the short month name is uppercased and the day padded to two digits.
                if (time > 0) {
                    Date date = new Date(time);
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
                    String dateString = formatter.format(date).toUpperCase();
                    dateText.setText(dateString);
                } else {
                    dateText.setText("");
                }

                float quality = bioVoxService.signatureQuality();
                // A negative quality means none is known. Otherwise 0.876 becomes 87.6, shown as
                // "87% - " followed by the text for 87.6, since only the label is truncated.
                if (quality >= 0) {
                    float percentage = quality * 100;
                    qualityText.setText(((int) (percentage)) + "% - " + voiceprintQualityTextFromPercentage(percentage));
                } else {
                    qualityText.setText("");
                }

                int level = bioVoxService.currentSecurityLevel();
                securityLevelTxt.setText("  " + getResources().getString(R.string.txt_securitylevel) + ": " + level + "  ");
                // Inverse of the listener's scaling: level 72 gives progress 14, so levels between
                // steps are shown rounded down.
                securityLevelBar.setProgress(level / 5);
            }
        }
    }

    public void delete(View v) {
        // Taps are dropped while the BioVox service is not connected.
        if (bioVoxService == null)
            return;
        // Deleting is refused while a voiceprint is being created or updated, before calibration
        // or existence is checked.
        if (settings.isUpdating() || settings.isUpdated() || settings.isCreating() || settings.isCreated()) {
            // Toast info
            Toast.makeText(context, getResources().getString(R.string.txt_cannot_delete_during_voiceprint_update), Toast.LENGTH_LONG).show();
        } else if (!settings.micCalibrado()) {
            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra(ConfirmActivity.TXT_CONFIRM_TYPE, ConfirmActivity.TIPO_NO_CALIBRADO);
            startActivityForResult(intent, 1);
        } else if (!bioVoxService.signExist()) {
            // Toast info
            Toast.makeText(context, getResources().getString(R.string.txt_no_voiceprint_to_delete), Toast.LENGTH_LONG).show();
        } else {
            // Ask confirmation before signature deletion
            Intent inte = new Intent(this, ConfirmActivity.class);
            inte.putExtra(ConfirmActivity.TXT_CONFIRM_TYPE, ConfirmActivity.TIPO_ELIMINAR_FIRMA);
            // Code 3: the signature is deleted in onActivityResult only after the user confirms.
            startActivityForResult(inte, 3);
        }
    }

    public void test(View v) {
        if (bioVoxService == null)
            return;
        // Testing does not check the create or update state, only calibration and whether a
        // voiceprint exists.
        if (!settings.micCalibrado()) {
            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra(ConfirmActivity.TXT_CONFIRM_TYPE, ConfirmActivity.TIPO_NO_CALIBRADO);
            startActivityForResult(intent, 1);
        } else if (!bioVoxService.signExist()) {
            // Toast info
            Toast.makeText(context, getResources().getString(R.string.txt_no_voiceprint_to_test), Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, TestSignActivity.class);
            this.startActivity(intent);
        }
    }

    public void add(View v) {
        if (bioVoxService == null)
            return;
        if (settings.isUpdating() || settings.isUpdated() || settings.isCreating() || settings.isCreated()) {
            // Toast info
            Toast.makeText(context, getResources().getString(R.string.txt_cannot_override_during_voiceprint_update), Toast.LENGTH_LONG).show();
        } else if (!settings.micCalibrado()) {
            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra(ConfirmActivity.TXT_CONFIRM_TYPE, ConfirmActivity.TIPO_NO_CALIBRADO);
            startActivityForResult(intent, 1);
        } else if (bioVoxService.signExist()) {
            // Confirm the overwrite of current Voiceprint
            Intent inte = new Intent(this, ConfirmActivity.class);
            inte.putExtra(ConfirmActivity.TXT_CONFIRM_TYPE, ConfirmActivity.TIPO_SOBREESCRIBIR_FIRMA);
            // Code 4: the overwrite goes on to NewSignActivity only after the user confirms.
            startActivityForResult(inte, 4);
        } else {
            // Create new sign
            Intent inte = new Intent(this, NewSignActivity.class);
            startActivity(inte);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is shared by the calibration prompts in delete, test and add, and each leads to
        // MicCalibrationActivity.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Intent intent = new Intent(this, MicCalibrationActivity.class);
                    this.startActivity(intent);
                    break;
                case 3:
                    // The service may have disconnected while the confirmation was open, so the
                    // reference is checked again before deleting.
                    if (bioVoxService != null)
                        bioVoxService.deleteSignature();
                    break;
                case 4: {
                    // Create new sign
                    Intent inte = new Intent(context, NewSignActivity.class);
                    startActivity(inte);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
