/*
 * Home screen: once the BioVox hook runs it binds KeyguardService, and keyguardServiceConnection
 * keeps the bound instance in keyguardService until onStop unbinds it or the service disconnects.
 * The public methods taking a View open the voiceprint, settings, info, feedback and website
 * screens. The lock method checks prerequisites in a fixed order and starts locking only when
 * every one passes. Request codes sent to ConfirmActivity come back through onActivityResult. When
 * the starting or a re-delivered intent carries MSG_RATE_APP set to true, a rating dialog appears.
 */
package es.mivelin.voiceunlock.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.service.KeyguardService;
import es.mivelin.voiceunlock.util.Util;

public class MainActivity extends BaseActivity {
    /**
     * Set only by keyguardServiceConnection; it is null before the asynchronous bind completes,
     * after a disconnect and after onStop, so every use below checks for null first.
     */
    protected KeyguardService keyguardService;
    /**
     * Request code passed to requestPermissions in lock and matched in onRequestPermissionsResult.
     */
    protected final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 987653;
    protected final int MY_PERMISSIONS_RECORD_AUDIO = 987652;
    protected final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 11235813;

    @Override
    protected void onBioVoxServicesConnected() {
        // Binding with BIND_AUTO_CREATE creates KeyguardService if it is not running; the instance
        // arrives later in keyguardServiceConnection, not on return from bindService.
        Intent i = new Intent(getApplicationContext(), KeyguardService.class);
        bindService(i, keyguardServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Called on the main thread right after keyguardService is assigned, so code placed here can
     * use the service without a null check.
     */
    protected void onKeyguardServiceConnected() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        TextView poweredBy = (TextView) findViewById(R.id.txt_poweredby);
        poweredBy.setTypeface(bariolRegular, Typeface.NORMAL);
        TextView bioVox = (TextView) findViewById(R.id.txt_biovox);
        bioVox.setTypeface(bariolBold, Typeface.NORMAL);

        ImageView dtec = (ImageView) findViewById(R.id.img_dtec);
        // A tap and a long press on this image both open the website string in a browser.
        dtec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickAction(v);
            }
        });
        dtec.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                LongClickAction(v);

                // Return true so Android can know no further
                // long click operations (e.g. setOnTouchListener)
                // are to be performed
                return true;
            }
        });

        // hasExtra guarantees getExtras is non-null; the dialog appears only when the flag is
        // present and true, since getBoolean defaults to false.
        if (getIntent().hasExtra(VUSettings.MSG_RATE_APP) && getIntent().getExtras().getBoolean(VUSettings.MSG_RATE_APP, false)) {
            askForRating();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Same check for an intent delivered to this existing instance instead of to a newly
        // created one.
        if (intent.hasExtra(VUSettings.MSG_RATE_APP) && intent.getExtras().getBoolean(VUSettings.MSG_RATE_APP, false)) {
            askForRating();
        }
    }

    /**
     * Shows the rating dialog. Each button cancels the rating notification and stores the rated
     * flag. "Later" and "Never" also close this activity, while "Rate now" leaves it open.
     */
    private void askForRating() {
        // The custom title TextView takes the colour, size, padding and bold typeface that the
        // default dialog title would not have.
        TextView titulo = new TextView(context);
        titulo.setText(R.string.txt_rating_title);
        titulo.setTextColor(getResources().getColor(R.color.app_orange));
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.spinner_title_text_size));
        final int innerMargin = getResources().getDimensionPixelSize(R.dimen.general_inner_margin);
        final int padding = getResources().getDimensionPixelSize(R.dimen.general_padding);
        titulo.setPadding(padding, innerMargin, padding, innerMargin);
        titulo.setTypeface(bariolBold, Typeface.NORMAL);

        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog));
        alert.setCustomTitle(titulo)
                .setIcon(R.drawable.ic_created)
                .setMessage(R.string.txt_rating_text)
                .setPositiveButton(R.string.txt_rating_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // The market: URI first; if no app can handle it,
                            // ActivityNotFoundException is thrown and the web store URL with the
                            // reviews anchor is opened instead.
                            Intent i = VUSettings.rateIntentForUrl(context, "market://details", "");
                            context.startActivity(i);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            Intent i = VUSettings.rateIntentForUrl(context, "http://play.google.com/store/apps/details", "#details-reviews");
                            context.startActivity(i);
                        }

                        // Mark Rated
                        settings.setAppHasBeenRated(true);
                        dialog.dismiss();

                        // The rating notification is cancelled by its fixed id, so it disappears
                        // whichever button is chosen.
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(Constants.VU_RATE_NOTIFICATION_ID);
                    }

                })
                .setNeutralButton(R.string.txt_rating_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Mark Not rated but this time
                        settings.setAppHasBeenRated(false);
                        dialog.dismiss();

                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(Constants.VU_RATE_NOTIFICATION_ID);

                        finish();
                    }
                })
                .setNegativeButton(R.string.txt_rating_never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Mark Never Rate
                        settings.setAppHasBeenRated(true);
                        dialog.dismiss();

                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(Constants.VU_RATE_NOTIFICATION_ID);

                        finish();
                    }
                });

        AlertDialog dialog = alert.create();

        // The dialog must be shown before its internal views exist for the divider lookup below.
        dialog.show();

        // Only dialogs below Lollipop have the framework titleDivider view; getIdentifier looks it
        // up by name, and the null check covers themes where it is absent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Get the AlertDialog's separator view if exists
            final View divider = dialog.findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
            if (divider != null) {
                divider.setBackgroundColor(getResources().getColor(R.color.app_orange));
            }
        }
    }

    /**
     * Recolours the divider and title, centres the message and sets the button colour states. It
     * must run after show(), because findViewById and getButton find the dialog's views only once
     * its content has been created.
     */
    public void colorAlertDialogTitle(AlertDialog dialog, int color) {
        // Get the AlertDialog's separator view if exists
        final int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        // getIdentifier returns 0 when no resource has that name, so the divider and title steps
        // are skipped on platforms without them.
        if (dividerId != 0) {
            View divider = dialog.findViewById(dividerId);
            divider.setBackgroundColor(color);
        }

        // Get the AlertDialog's title TextView if exists
        int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        if (textViewId != 0) {
            TextView tv = (TextView) dialog.findViewById(textViewId);
            tv.setTextColor(color);
        }

        TextView tv = ((TextView) dialog.findViewById(android.R.id.message));
        tv.setGravity(Gravity.CENTER);

        // Get the AlertDialog's buttons if exists
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColorStateList(R.color.text_color_states_white));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getColorStateList(R.color.text_color_states_white));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColorStateList(R.color.text_color_states_white));
    }

    @Override
    protected void onResume() {
        super.onResume();

        Util.log("MainActivity::onResume");

        // On the first resume the bind has usually not completed yet, so unblockHome runs only on
        // later resumes while the service is still bound.
        if (keyguardService != null) {
            keyguardService.unblockHome();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Util.log("MainActivity::onPause");
    }

    @Override
    protected void onStart() {
        super.onStart();

        Util.log("MainActivity::onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();

        Util.log("MainActivity::onStop");

        // Clear service
        if (keyguardService != null && keyguardServiceConnection != null) {
            Util.log("MainActivity::onStop -> UnBind KeyguardService");
            unbindService(keyguardServiceConnection);
            keyguardService = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Util.log("MainActivity::onDestroy");
    }

    public void sign(View view) {
        Intent inte = new Intent(this, ManageSignActivity.class);
        this.startActivity(inte);
    }

    public void settings(View view) {
        // From Marshmallow on, writing system settings needs a special grant that can only be
        // given on the system settings page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the grant, the system page for this package opens and the method returns, so
            // the user must tap again after granting to reach SettingsActivity.
            if (!Settings.System.canWrite(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                startActivity(intent);

                // Toast info
                Toast.makeText(context, getResources().getString(R.string.txt_toast_write_settings_permissions_needs_to_be_granted), Toast.LENGTH_LONG).show();

                return;
            }
        }

        Intent inte = new Intent(this, SettingsActivity.class);
        this.startActivity(inte);
    }

    public void info(View view) {
        Intent inte = new Intent(this, InfoActivity.class);
        this.startActivity(inte);
    }

    public void showFeedbackMenu(View view) {
        TextView titulo = new TextView(context);
        titulo.setText(R.string.txt_feedback_options_title);
        titulo.setTextColor(getResources().getColor(R.color.app_orange));
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.spinner_title_text_size));
        final int innerMargin = getResources().getDimensionPixelSize(R.dimen.general_inner_margin);
        final int padding = getResources().getDimensionPixelSize(R.dimen.general_padding);
        titulo.setPadding(padding, innerMargin, padding, innerMargin);
        titulo.setTypeface(bariolBold, Typeface.NORMAL);

        // Row styling for the feedback list; positions 0 to 2 get icons that match the three
        // actions in the click handler below.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, android.R.id.text1, getResources().getStringArray(R.array.array_feedback_options)) {
            public View getView(int position, View convertView, ViewGroup parent) {
                // User super class to create the View
                TextView tv = (TextView) super.getView(position, convertView, parent);

                // Typeface
                tv.setTypeface(bariolRegular, Typeface.NORMAL);
                tv.setTextColor(getResources().getColorStateList(R.color.text_color_states));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.spinner_entry_text_size));

                // Put the image on the TextView
                switch (position) {
                    case 0:
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_star_small_states, 0, 0, 0);
                        break;

                    case 1:
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_add_small_states, 0, 0, 0);
                        break;

                    case 2:
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_feedback_small_states, 0, 0, 0);
                        break;

                    default:
                        break;
                }
                // Add margin between image and text (support various screen densities)
                int drawablePadding = (int) (20 * getResources().getDisplayMetrics().density + 2.0f);
                tv.setCompoundDrawablePadding(drawablePadding);

                return tv;
            };
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog));
        builder.setCustomTitle(titulo)
                .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch(item) {
                            // Rate app
                            case 0:
                                try {
                                    Intent i = VUSettings.rateIntentForUrl(context, "market://details", "");
                                    context.startActivity(i);
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    Intent i = VUSettings.rateIntentForUrl(context, "http://play.google.com/store/apps/details", "#details-reviews");
                                    context.startActivity(i);
                                }

                                // Mark Rated
                                settings.setAppHasBeenRated(true);
                                break;

                            // Show info activity
                            case 1: {
                                Intent inte = new Intent(context, InfoActivity.class);
                                // Extra read by InfoActivity to choose what it shows first.
                                inte.putExtra(InfoActivity.KEY_INFO_INDEX, 1);
                                startActivity(inte);
                                break;
                            }

                            // Contact us
                            case 2: {
                                // ACTION_SENDTO with a mailto: URI limits the chooser to apps that
                                // handle email, with the address and subject taken from string
                                // resources.
                                Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.txt_dtec_support_mail), null));
                                Email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txt_dtec_support_mail_subject));
                                startActivity(Intent.createChooser(Email, getString(R.string.txt_contact_us)));
                                break;
                            }

                            default:
                                break;
                        }

                        // Close the ListDialog
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();

        dialog.show();

        // Same pre-Lollipop divider tint as in askForRating.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Get the AlertDialog's separator view if exists
            final View divider = dialog.findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
            if (divider != null) {
                divider.setBackgroundColor(getResources().getColor(R.color.app_orange));
            }
        }
    }

    public void ClickAction(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getResources().getString(R.string.txt_website)));
        startActivity(intent);
    }

    public void LongClickAction(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getResources().getString(R.string.txt_website)));
        startActivity(intent);
    }

    /**
     * Each branch handles only the first unmet prerequisite and does not lock: the default home
     * action, admin rights, mic calibration, an existing voiceprint, a fallback password and then
     * phone-state permission on Marshmallow and later. The user taps again after fixing it.
     * Nothing happens while keyguardService is unbound.
     */
    public void lock(View view) {
        if (keyguardService != null) {
            if (!keyguardService.isMyAppDefaultHomeAction()) {
                keyguardService.askToSetMyAppAsDefaultHomeAction(getString(R.string.txt_wizard_1));
            } else if (!keyguardService.hasAdminRights()) {
                keyguardService.askForAdminRights(this);
            } else if (!settings.micCalibrado()) {
                Intent intent = new Intent(this, ConfirmActivity.class);
                intent.putExtra(ConfirmActivity.TXT_CONFIRM_TYPE, ConfirmActivity.TIPO_NO_CALIBRADO);
                // Request code 1 leads to MicCalibrationActivity in onActivityResult when the user
                // confirms.
                startActivityForResult(intent, 1);
            } else if (!bioVoxService.signExist()) {
                Intent intent = new Intent(this, ConfirmActivity.class);
                intent.putExtra(ConfirmActivity.TXT_CONFIRM_TYPE, ConfirmActivity.TIPO_NO_HAY_FIRMA);
                // Request code 2 leads to NewSignActivity in onActivityResult when the user
                // confirms.
                startActivityForResult(intent, 2);
            } else if (settings.getFallbackPassword().length() == 0) {
                // Toast info
                Toast.makeText(context, getResources().getString(R.string.txt_lock_needs_password), Toast.LENGTH_LONG).show();
            } else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Say that we need phone status permissions
                ActivityCompat.requestPermissions((Activity) context, new String[] { Manifest.permission.READ_PHONE_STATE }, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
            } else {
                // Locking sequence: start the lock service, enable the lock manager only when
                // lockManagerIsEnabled reports false, then activateKeyguard and lock.
                keyguardService.startLockService();

                // Need to enable Service Lock Manager?
                if (!keyguardService.lockManagerIsEnabled()) {
                    keyguardService.temporaryEnableLockManager();
                }

                keyguardService.activateKeyguard();
                keyguardService.lock();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled confirmations are ignored; an OK result with a code other than 1 or 2 closes
        // this activity.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Intent inte = new Intent(this, MicCalibrationActivity.class);
                    this.startActivity(inte);
                    break;
                case 2:
                    Intent intent = new Intent(this, NewSignActivity.class);
                    this.startActivity(intent);
                    break;
                default:
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A grant does not resume locking; a denial or a cancelled request only shows a toast,
            // and lock must be tapped again.
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Toast info
                    Toast.makeText(context, getResources().getString(R.string.txt_toast_phone_status_permissions_needs_to_be_granted), Toast.LENGTH_LONG).show();
                }

                break;
            }

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Toast info
                    Toast.makeText(context, getResources().getString(R.string.txt_toast_phone_status_permissions_needs_to_be_granted), Toast.LENGTH_LONG).show();
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * The cast assumes KeyguardService returns its own KeyguardServiceBinder, which holds only
     * when the service runs in this process.
     */
    protected ServiceConnection keyguardServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get the KeyguardService instance
            KeyguardService.KeyguardServiceBinder binder = (KeyguardService.KeyguardServiceBinder) service;
            keyguardService = binder.getService();
            onKeyguardServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process dies while the binding stays registered; the
            // reference is cleared so null checks skip the stale instance until it reconnects.
            keyguardService = null;
        }
    };
}
