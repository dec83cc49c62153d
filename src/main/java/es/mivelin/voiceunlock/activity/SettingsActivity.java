/*
 * Settings screen for an unlock feature that relies on microphone calibration, a stored sign and a
 * fallback password. It builds spinners, toggles and dialogs whose changes go to the inherited
 * settings store, the inherited BioVox service, the device's screen-off timeout and a bound
 * KeyguardService. Once the base class reports its services connected, KeyguardService is bound
 * and every refresh method reloads the widgets from stored state; onResume repeats those
 * refreshes, and most of them do nothing while keyguardService is null. A programmatic spinner
 * change is kept from acting as a user choice by comparing the new position with the stored value
 * or with a tag. Turning the lock manager on walks a fixed order of prerequisites in
 * enableAsDefault, and the fallback password is set through a chain of dialogs that
 * setPasswordDialog drives by stage number.
 */
package es.mivelin.voiceunlock.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.service.KeyguardService;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on members it does not declare, so they come from BaseActivity or above: settings,
 * bioVoxService, context, the bariol typefaces and the onBioVoxServicesConnected hook it
 * overrides.
 */
public class SettingsActivity extends BaseActivity {

    public static final int ACTIVITY_RESULT_CALIBRATE_MIC_QUESTION = 6;

    /**
     * Positions 0 to 20 map to levels 0 to 100 in steps of 5; the listener and refreshSecurity
     * convert with × 5 and / 5.
     */
    protected Spinner securityLevelsSpinner;
    /**
     * Position 1 means the lock manager is on and any other position means off; its tag holds, as
     * an Integer, the last position this code accepted, so the listener can tell a user pick from
     * a programmatic one.
     */
    protected Spinner defaultLockSpinner;
    /**
     * Entries follow autolockOptions, and positions convert to milliseconds through findValue and
     * back through findIndex.
     */
    protected Spinner autolockSpinner;
    /**
     * Entries come from R.array.array_n_intentos; both the parsed entry and its position are
     * stored, and only the position is read back.
     */
    protected Spinner nIntentosSpinner;
    protected String[] defaultLocks;
    // Valores del spinner del autolock en MILISEGUNDOS
    public static final int SEC_15 = 15000;
    public static final int SEC_30 = 30000;
    public static final int MIN_1 = 60000;
    public static final int MIN_2 = 120000;
    public static final int MIN_5 = 300000;
    public static final int MIN_10 = 600000;
    public static final int MIN_30 = 1800000;
    protected String[] nIntentos;

    /**
     * Request code passed to requestPermissions in enableAsDefault and matched in
     * onRequestPermissionsResult.
     */
    protected final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 987653;
    protected int currentSecurityLevel = 5;
    /**
     * Labels for autolock positions 0 to 6; their order must stay in step with the cases of
     * findIndex and findValue, or a label will show one timeout while another is written.
     */
    protected String[] autolockOptions = {"15 sec", "30 sec", "1 min", "2 min", "5 min", "10 min", "30 min"};

    /**
     * Set while KeyguardService is bound and null otherwise; most refresh methods and actions
     * check it before touching the service.
     */
    protected KeyguardService keyguardService;
    /**
     * Fills keyguardService on bind and then runs the full refresh, so widgets that depend on the
     * service get their state as soon as it is reachable; onServiceDisconnected clears the
     * reference so later guards skip the service.
     */
    protected ServiceConnection keyguardServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            keyguardService = ((KeyguardService.KeyguardServiceBinder)service).getService();
            onKeyguardServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            keyguardService = null;
        }
    };

    /**
     * The KeyguardService bind is started from the base class's connected hook; with
     * BIND_AUTO_CREATE the service is created if it is not running, and onServiceConnected in
     * keyguardServiceConnection follows asynchronously.
     */
    @Override
    protected void onBioVoxServicesConnected() {
        Intent bindIntent = new Intent(getApplicationContext(), KeyguardService.class);
        bindService(bindIntent, keyguardServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Same refresh list as onResume, needed because onResume may run before the bind completes,
     * when its guarded refreshes do nothing.
     */
    protected void onKeyguardServiceConnected() {
        refreshMicCalibrationText();
        refreshSecurity();
        refreshPassword();
        refreshEnabled();
        refreshNIntentos();
        refreshAutoLearn();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only when a service reference is held, so a stop before the bind completes, or
        // after a disconnect, skips unbindService.
        if(keyguardService != null && keyguardServiceConnection != null) {
            unbindService(keyguardServiceConnection);
            // Clearing the reference makes the guards in later refreshes and actions skip the
            // service until it is bound again.
            keyguardService = null;
        }
    }

    /**
     * All view setup lives in initSettings; service-backed state is filled later by the refresh
     * methods.
     */
    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSettings();
    }

    /**
     * Sets the layout, applies typefaces, fills and wires four spinners and disables the signs
     * manager. Android reports each spinner's selection once after layout, so every listener
     * compares or stores in a way that keeps that first report from changing stored values.
     */
    protected void initSettings() {
        // Crear vista
        setContentView(R.layout.activity_settings);

        // Obtener vista, crear objeto con tipografía, aplicar tipografía y almacenar en el objeto
        TextView titleText = (TextView) findViewById(R.id.txt_title);
        // Only the title uses the bold face; most other labels and buttons here get bariolRegular.
        titleText.setTypeface(bariolBold);

        TextView calibrationText = (TextView) findViewById(R.id.txt_calibration);
        calibrationText.setTypeface(bariolRegular);

        Button calibrationButton = (Button) findViewById(R.id.btn_calibrate);
        calibrationButton.setTypeface(bariolRegular);

        TextView securityLevelText = (TextView) findViewById(R.id.txt_securitylevel);
        securityLevelText.setTypeface(bariolRegular);

        TextView passwordText = (TextView) findViewById(R.id.txt_password);
        passwordText.setTypeface(bariolRegular);

        Button passwordBtn = (Button) findViewById(R.id.btn_password);
        passwordBtn.setTypeface(bariolRegular);

        TextView defaultLockText = (TextView) findViewById(R.id.txt_defaultlock);
        defaultLockText.setTypeface(bariolRegular);

        Button promoteBtn = (Button) findViewById(R.id.btn_promote_to_premium);

        TextView nIntentosText = (TextView) findViewById(R.id.txt_nIntentos);
        nIntentosText.setTypeface(bariolRegular);

        TextView autoLockText = (TextView) findViewById(R.id.txt_autolock);
        autoLockText.setTypeface(bariolRegular);

        TextView autoLearnText = (TextView) findViewById(R.id.txt_autoLearn);
        autoLearnText.setTypeface(bariolRegular);

        Button autoLearnBtn = (Button) findViewById(R.id.btn_autoLearn);
        autoLearnBtn.setTypeface(bariolRegular);

        TextView signsManagerText = (TextView) findViewById(R.id.txt_signs_manager);
        signsManagerText.setTypeface(bariolRegular);

        Button signsManagerBtn = (Button) findViewById(R.id.btn_signs_manager);
        signsManagerBtn.setTypeface(bariolRegular);

        TextView versionText = (TextView) findViewById(R.id.txt_version);
        versionText.setTypeface(bariolRegular);
        // The label is the txt_version string, a space, then the version string resource.
        String txt_version =  getResources().getString(R.string.txt_version) + " " + getResources().getString(R.string.version);
        versionText.setText(txt_version);

        TextView lastUnlockTime = (TextView) findViewById(R.id.lastUnlockTime);
        lastUnlockTime.setTypeface(bariolRegular, Typeface.NORMAL);
        // previousUnlockDate is read from the settings store once at creation; onResume does not
        // refresh this label.
        String txt_lastUnlockTime = getResources().getString(R.string.txt_last_unlock) + " " + settings.previousUnlockDate();
        lastUnlockTime.setText(txt_lastUnlockTime);

        // Crear lista de porcentajes del spinner de nivel de seguridad
        List<Integer> SLList = new ArrayList<Integer>();
        // Builds 21 values, 0, 5, …, 100, so a position times 5 equals its value: position 7 holds
        // 35.
        for (int i = 0; i <= 100; i += 5) {
            SLList.add(i);
        }

        // Obtener spinner, crear object adapter, aplicar adapter y almacenar adapter en objeto
        securityLevelsSpinner = (Spinner) findViewById(R.id.spn_securitylevel);
        // Same adapter pattern for every spinner here: the closed view gets formatSpinnerTextView
        // with entry false and each dropdown row with entry true, so only the text size differs
        // between them.
        securityLevelsSpinner.setAdapter(new ArrayAdapter<Integer>(this,
                android.R.layout.simple_list_item_1, SLList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);

                formatSpinnerTextView(v, false);

                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getDropDownView(position, convertView, parent);

                formatSpinnerTextView(v, true);

                return v;
            }
        });

        securityLevelsSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Listener para guardar el spinner de nivel de seguridad cuando se cambia
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int pos, long id) {
                        // refreshSecurity selects the stored level's position, which is not a
                        // change: a stored 37 stays 37 until the user picks another position.
                        if (pos == settings.securityLevel() / 5)
                            return;
                        // The service learns the new level only while bound; the settings store
                        // below is written either way.
                        if (bioVoxService != null) {
                            bioVoxService.changeSecurityLevel(pos * 5);
                        }
                        settings.setSecurityLevel(pos * 5);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        // Obtenemos el spinner de la configuración de desbloqueo por defecto y recogemos el valor
        defaultLockSpinner = (Spinner) findViewById(R.id.spn_defaultlock);

        // Unlike the other adapters, this one also puts an icon on each dropdown row, chosen by
        // position.
        defaultLockSpinner.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.array_locks)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);

                formatSpinnerTextView(v,false);

                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getDropDownView(position, convertView, parent);

                formatSpinnerTextView(v, true);

                // density converts the dp values below to pixels; at density 2.0, 10 dp becomes 20
                // px.
                float dp = getResources().getDisplayMetrics().density;

                Drawable entryDrawable;

                // Position 1, the lock-manager choice, gets the visualizer drawable; every other
                // row gets the Android icon.
                if (position == 1) {
                    // getDrawable(int) on Context exists only from Lollipop, so older releases use
                    // the Resources overload.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        entryDrawable = getResources().getDrawable(R.drawable.btn_visualizer_fake_states);
                    } else {
                        entryDrawable = getDrawable(R.drawable.btn_visualizer_fake_states);
                    }
                    // Bounds are left, top, right, bottom, giving a 50 × 40 dp icon offset 10 dp
                    // from the left; at density 2 that is (20, 0, 120, 80).
                    entryDrawable.setBounds(Math.round(10.0f * dp), 0, Math.round(60.0f * dp), Math.round(40.0f * dp));
                } else {
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        entryDrawable = getResources().getDrawable(R.drawable.btn_android_icon_states);
                    } else {
                        entryDrawable = getDrawable(R.drawable.btn_android_icon_states);
                    }
                    // A 30 × 30 dp icon offset 20 dp, smaller than position 1's; at density 2 the
                    // bounds are (40, 0, 100, 60).
                    entryDrawable.setBounds(Math.round(20.0f * dp), 0, Math.round(50.0f * dp), Math.round(30.0f * dp));
                }

                // setCompoundDrawables uses the bounds set above, unlike the WithIntrinsicBounds
                // variant, so the sizes take effect; the icon sits left of the text.
                v.setCompoundDrawables(entryDrawable, null, null, null);

                return v;
            }
        });

        // Seeds the tag with 0 before the listener is attached, so the cast in onItemSelected
        // finds an Integer rather than null, and the first selection event matches it and does
        // nothing.
        setSpinnerPosition(defaultLockSpinner, 0);
        defaultLockSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Listener para guardar el spinner de desbloqueo por defecto cuando se cambia
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int pos, long id) {

                        // A position equal to the tag is a programmatic change from
                        // setSpinnerPosition, or a repeat, and is ignored; a new position is
                        // recorded first and then acted on, with position 1 meaning enable and any
                        // other position disable.
                        if (pos != (Integer) defaultLockSpinner.getTag()) {
                            defaultLockSpinner.setTag(pos);
                            enableAsDefault(pos == 1);
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });

        // Obtenemos el spinner de autolock y aplicamos el adapter
        autolockSpinner = (Spinner) findViewById(R.id.spn_autolock);
        // Autolock positions index autolockOptions in the order findValue uses.
        autolockSpinner.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, autolockOptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);

                formatSpinnerTextView(v, false);

                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getDropDownView(position, convertView, parent);

                formatSpinnerTextView(v, true);

                return v;
            }
        });

        // Obtenemos el spinner de autolock y recogemos el valor
        autolockSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Listener para guardar el spinner de autolock cuando se cambia
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int pos, long id) {
                        // Obtenemos el valor de milisegundos correspondiente
                        int milliseconds = findValue(pos);
                        // The position of the device's own timeout is not a change, so a timeout
                        // that is not in the list is kept.
                        if (pos == findIndex(Settings.System.getInt(getContentResolver(),
                                Settings.System.SCREEN_OFF_TIMEOUT, SEC_15)))
                            return;

                        // Guardamos el valor del autolock cuando cambiamos de opción en el spinner
                        Settings.System.putInt(
                                getContentResolver(),
                                Settings.System.SCREEN_OFF_TIMEOUT,
                                milliseconds);

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        // Seleccionamos la opción del spinner que coincida con el autolock del movil
        try {
            // getInt without a default throws SettingNotFoundException if the timeout is absent;
            // the empty catch then leaves the spinner at its first position, and the listener's
            // SEC_15 default makes that position read as unchanged.
            int currentAutolock = Settings.System.getInt(
                    getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT);

            // A device value not in the list, say 45000, maps to index 6, "30 min", and the
            // listener leaves it as it is.
            autolockSpinner.setSelection(findIndex(currentAutolock));

        } catch (Settings.SettingNotFoundException e) {

        }

        // Obtenemos el spinner de intentos antes del autolock y recogemos el valor
        nIntentosSpinner = (Spinner) findViewById(R.id.spn_nIntentos);

        // Entries must be decimal integers, since the listener parses the selected entry with
        // Integer.parseInt, which throws NumberFormatException otherwise.
        nIntentosSpinner.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.array_n_intentos)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);

                formatSpinnerTextView(v, false);

                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getDropDownView(position, convertView, parent);

                formatSpinnerTextView(v, true);

                return v;
            }
        });

        // The stored position is selected before the listener's first event, which saves what is
        // selected then, even if refreshNIntentos has to wait for the service.
        nIntentosSpinner.setSelection(settings.nIntentosPos());
        nIntentosSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Listener para guardar el spinner de nIntentos cuando se cambia
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int pos, long id) {
                        // Guardamos el valor
                        settings.setNIntentos(Integer.parseInt((String) parent.getItemAtPosition(pos)));
                        // Both the parsed count and its position are saved; refreshNIntentos and
                        // initSettings restore the selection from the position, not from the
                        // count.
                        settings.setNIntentosPos(pos);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        // El gestor de firmas aún no está disponible
        signsManagerText.setEnabled(false);
        // The text and button are disabled, and the mask view is made visible with a click
        // listener that answers taps with a coming-soon toast.
        signsManagerBtn.setEnabled(false);
        // The promote button is hidden and gets no listener here.
        promoteBtn.setVisibility(View.GONE);

        ViewGroup signsManagerMask = (ViewGroup) findViewById(R.id.mask_signs_manager);
        signsManagerMask.setVisibility(View.VISIBLE);
        signsManagerMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, getResources().getString(R.string.txt_functionality_coming_soon), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Tag first, then selection: when the selection event reaches the listener it finds pos equal
     * to the tag and does not call enableAsDefault, which marks the change as programmatic.
     */
    protected void setSpinnerPosition(Spinner sp, int pos) {
        sp.setTag(pos);
        sp.setSelection(pos);
    }

    /**
     * entry true styles dropdown rows with spinner_entry_text_size, false styles the closed view
     * with spinner_text_size. getDimension already returns pixels, so the size is set with
     * COMPLEX_UNIT_PX; passing it as sp would scale it twice.
     */
    protected void formatSpinnerTextView(TextView v, boolean entry) {
        v.setTypeface(bariolRegular);
        float size;
        if(entry) {
            size = getResources().getDimension(R.dimen.spinner_entry_text_size);
        } else {
            size = getResources().getDimension(R.dimen.spinner_text_size);
        }
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
        v.setTextColor(getResources().getColor(R.color.black));
        v.setGravity(Gravity.CENTER);
        v.setPadding(0, 0, 0, 0);
    }

    // Función para establecer el autolock que viene por defecto en función de los ms
    protected int findIndex(int milliseconds) {
        // Exact matches only: 45000 or 0 falls to the default 6, "30 min", as does 1800000 itself,
        // so any device timeout outside the first six options shows as 30 min.
        switch(milliseconds) {
            case SEC_15:
                return 0;
            case SEC_30:
                return 1;
            case MIN_1:
                return 2;
            case MIN_2:
                return 3;
            case MIN_5:
                return 4;
            case MIN_10:
                return 5;
            default:
                return 6;
        }
    }

    // Función para establecer los ms en función del autolock seleccionado en el spinner
    protected int findValue(int index) {
        // Inverse of findIndex for positions 0 to 5; position 6 and any other index give MIN_30.
        switch(index) {
            case 0:
                return SEC_15;
            case 1:
                return SEC_30;
            case 2:
                return MIN_1;
            case 3:
                return MIN_2;
            case 4:
                return MIN_5;
            case 5:
                return MIN_10;
            default:
                return MIN_30;
        }
    }

    /**
     * Calls unblockHome on the bound service each time this screen resumes, then reloads every
     * widget; while unbound only refreshSecurity and refreshNIntentos can act, the latter under
     * its own bioVoxService condition.
     */
    @Override
    protected void onResume(){
        super.onResume();

        if (keyguardService != null) {
            keyguardService.unblockHome();
        }
        refreshMicCalibrationText();
        refreshSecurity();
        refreshPassword();
        refreshEnabled();
        refreshNIntentos();
        refreshAutoLearn();
    }

    /**
     * Three states, checked in order: not calibrated, calibrated with attenuation on, calibrated
     * without it. The toggle's checked state is reset to mirror calibration alone, whatever a tap
     * left it at.
     */
    protected void refreshMicCalibrationText() {
        if (keyguardService != null) {
            TextView text = (TextView) findViewById(R.id.txt_calibration);
            if (!settings.micCalibrado()) {
                text.setText(R.string.txt_info_mic_no_calibrado);
            } else if (settings.atenuarMicActivado()) {
                text.setText(R.string.txt_info_mic_atenuado);
            } else {
                text.setText(R.string.txt_info_mic_normal);
            }
            ToggleButton calibrationButton = (ToggleButton) findViewById(R.id.btn_calibrate);
            calibrationButton.setChecked(settings.micCalibrado());
        }
    }

    /**
     * Runs without the service guard, so the selection is set even before binding.
     */
    protected void refreshSecurity() {
        // This is the inverse of pos × 5. Integer division rounds down, so a stored 37 selects
        // position 7, and the listener keeps 37.
        securityLevelsSpinner.setSelection(settings.securityLevel() / 5);
    }

    /**
     * Checked means a non-empty fallback password is stored. Every dialog exit below calls this,
     * so a toggle flipped by the tap ends up matching the store.
     */
    protected void refreshPassword() {
        if (keyguardService != null) {
            boolean passwordSet = (settings.getFallbackPassword().length() > 0);
            ToggleButton passwordButton = (ToggleButton) findViewById(R.id.btn_password);
            passwordButton.setChecked(passwordSet);
        }
    }

    /**
     * Reflects the service's lock-manager state: on selects position 1 and shows the autolock and
     * nIntentos sections, off selects 0 and hides them. setSpinnerPosition updates the tag, so
     * this reset never calls enableAsDefault; that is how a refused or cancelled enable snaps the
     * spinner back.
     */
    protected void refreshEnabled() {
        if (keyguardService != null) {
            View autolockView = findViewById(R.id.pack_autolock);
            View nIntentosView = findViewById(R.id.pack_nIntentos);

            if (keyguardService.lockManagerIsEnabled()) {
                setSpinnerPosition(defaultLockSpinner, 1);
                autolockView.setVisibility(View.VISIBLE);
                nIntentosView.setVisibility(View.VISIBLE);
            } else {
                setSpinnerPosition(defaultLockSpinner, 0);
                autolockView.setVisibility(View.GONE);
                nIntentosView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Guarded by bioVoxService, unlike the neighbouring refreshes, so it can run before
     * KeyguardService is bound.
     */
    protected void refreshNIntentos() {
        if (bioVoxService != null) {
            nIntentosSpinner.setSelection(settings.nIntentosPos());
        }
    }

    /**
     * Looks up the toggle before the guard, but sets it only while keyguardService is bound.
     */
    protected void refreshAutoLearn() {
        ToggleButton autoLearnButton = (ToggleButton) findViewById(R.id.btn_autoLearn);
        if (keyguardService != null) {
            boolean autoLearnEnable = settings.autoLearnActivado();
            autoLearnButton.setChecked(autoLearnEnable);
        }
    }

    /**
     * Public with a single View parameter, the signature of a layout onClick handler, as are
     * close, setPassword and toggleAutolearn.
     */
    public void calibrate(View v) {
        startActivity(new Intent(this, MicCalibrationActivity.class));
    }

    /**
     * Finishing leads to onStop, which unbinds KeyguardService.
     */
    public void close(View v) {
        finish();
    }

    /**
     * Checks prerequisites in a fixed order and handles only the first one missing: default home
     * action, admin rights, mic calibration, a stored sign, a fallback password, then
     * READ_PHONE_STATE on Marshmallow and later. Only with all of them met does enable choose
     * between the password-checked enable and the disable path, so disabling also passes through
     * the prerequisite checks. Nothing happens while keyguardService is null.
     */
    public void enableAsDefault(boolean enable) {
        if (keyguardService != null) {
            if (!keyguardService.isMyAppDefaultHomeAction()) {
                keyguardService.askToSetMyAppAsDefaultHomeAction(getString(R.string.txt_wizard_1));
            } else if(!keyguardService.hasAdminRights()) {
                keyguardService.askForAdminRights(this);
            } else if (!settings.micCalibrado()) {
                // Request code 1 lets onActivityResult open calibration when ConfirmActivity
                // returns RESULT_OK.
                Intent intent = new Intent(this, ConfirmActivity.class);
                intent.putExtra(ConfirmActivity.TXT_CONFIRM_TYPE, ConfirmActivity.TIPO_NO_CALIBRADO);
                startActivityForResult(intent, 1);
            } else if(!bioVoxService.signExist()) {
                // Request code 2 leads to NewSignActivity on RESULT_OK.
                Intent intent = new Intent(this, ConfirmActivity.class);
                intent.putExtra(ConfirmActivity.TXT_CONFIRM_TYPE, ConfirmActivity.TIPO_NO_HAY_FIRMA);
                startActivityForResult(intent, 2);
            } else if (settings.getFallbackPassword().length() == 0) {
                // This branch resets the spinner at once through refreshEnabled; the branches
                // above leave it on the chosen position until a later refresh.
                Toast.makeText(context, getResources().getString(R.string.txt_config_needs_password), Toast.LENGTH_LONG).show();
                refreshEnabled();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // The result arrives in onRequestPermissionsResult, which only warns on refusal;
                // after a grant the user has to pick the option again.
                ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
            } else {
                if (enable) {
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    View setPasswordView = layoutInflater.inflate(R.layout.component_set_password, null);
                    final EditText input = (EditText) setPasswordView.findViewById(R.id.edt_modal_pwd);

                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setView(setPasswordView);
                    alert.setTitle(R.string.txt_verify_current_password);

                    alert.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String value = input.getText().toString();
                            if (value != null) {
                                // compareTo returning 0 means the strings are equal character for
                                // character. Only then is the lock service started and the lock
                                // manager turned on, in that order.
                                if (value.compareTo(settings.getFallbackPassword()) == 0) {
                                    keyguardService.startLockService();
                                    keyguardService.enableLockManager();
                                } else {
                                    Toast.makeText(context, getResources().getString(R.string.txt_toast_wrong_fallback_password), Toast.LENGTH_LONG).show();
                                }
                            }
                            // Called on both outcomes, so after a wrong password the spinner
                            // returns to position 0.
                            refreshEnabled();
                        }
                    });

                    alert.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancelling undoes the spinner move the same way.
                            refreshEnabled();
                        }
                    });
                    AlertDialog dialog = alert.create();
                    // SOFT_INPUT_STATE_ALWAYS_VISIBLE opens the keyboard with the dialog, so the
                    // password field can be typed into at once.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();
                } else {
                    // Disabling needs no password; after the spinner is reset, the system security
                    // settings screen opens.
                    keyguardService.disableLockManager();
                    refreshEnabled();
                    startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                }
            }
        }
    }

    /**
     * Starts the dialog chain at stage 0 with no pending password.
     */
    public void setPassword(View view) {
        setPasswordDialog(0, "");
    }

    /**
     * Stage machine keyed by sobreescribir: 0 asks whether to override when the device keyguard is
     * secure, 1 verifies an existing fallback password, 2 asks for the new one, and 3 confirms and
     * stores it. Each stage calls the next from a button listener, so one dialog is open at a
     * time, and pwd carries the first entry from stage 2 to stage 3. Nothing runs while
     * keyguardService is null.
     */
    public void setPasswordDialog(int sobreescribir, String pwd){
        if (keyguardService != null) {
            switch (sobreescribir){
                case 0: // 0 -> Preguntamos si quiere sobreescribir password
                    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

                    // isKeyguardSecure is true when the device lock uses a PIN, pattern or
                    // password; only then is the user asked to confirm the override.
                    if ( km.isKeyguardSecure() ) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.txt_override_password));
                        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Stage 1 opens first, then refreshPassword resets the toggle
                                // without waiting for the chain to end; each later stage refreshes
                                // again on exit.
                                setPasswordDialog(1, "");
                                refreshPassword();
                            }
                        });
                        builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                refreshPassword();
                            }
                        });
                        builder.show();
                    }
                    else{
                        // With no secure device lock there is nothing to override, so the question
                        // is skipped.
                        setPasswordDialog(1, "");
                    }
                    break;
                case 1: // 1 -> Verificamos password
                    // With no stored password there is nothing to verify, and the chain skips
                    // straight to stage 2.
                    if (settings.getFallbackPassword().length() > 0) { // Si ya hay password establecido
                        // Mostrar diálogo
                        LayoutInflater layoutInflater = LayoutInflater.from(context);
                        View setPasswordView = layoutInflater.inflate(R.layout.component_set_password, null);
                        final EditText input = (EditText) setPasswordView.findViewById(R.id.edt_modal_pwd);

                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setView(setPasswordView);
                        alert.setTitle(R.string.txt_verify_current_password);

                        alert.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String value = input.getText().toString();
                                if (value != null) {
                                    // A match moves to stage 2; a mismatch ends the chain with a
                                    // toast.
                                    if (value.compareTo(settings.getFallbackPassword()) == 0) {
                                        setPasswordDialog(2, "");
                                    } else {
                                        Toast.makeText(context, getResources().getString(R.string.txt_wrong_password), Toast.LENGTH_LONG).show();
                                    }
                                    refreshPassword();
                                }
                            }
                        });

                        alert.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                refreshPassword();
                            }
                        });
                        final AlertDialog dialog = alert.create();
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        dialog.show();

                        // El botón de aceptar solo se habilita con al menos 4 caracteres
                        input.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                                if (s.length() >= 4) {
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                } else {
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                }
                            }

                            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                            }

                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }
                        });
                    }else{
                        setPasswordDialog(2, "");
                    }
                    break;
                // Stage 2 acts only when pwd is empty, which every caller in this class passes; a
                // non-empty pwd makes this stage do nothing.
                case 2: // 2 -> Establecemos el password
                    //Evaluar password y si es correcto seguir -> SIGUIENTE CASO

                    if (pwd.length()==0){

                        // Mostrar diálogo

                        AlertDialog.Builder alert = new AlertDialog.Builder(this);

                        LayoutInflater layoutInflater = LayoutInflater.from(context);
                        View setPasswordView = layoutInflater.inflate(R.layout.component_set_password, null);
                        final EditText input = (EditText) setPasswordView.findViewById(R.id.edt_modal_pwd);

                        alert.setView(setPasswordView);

                        alert.setTitle(R.string.txt_enter_new_password);

                        alert.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The raw text goes to stage 3 as pwd; nothing is stored until it
                                // is confirmed.
                                setPasswordDialog(3, input.getText().toString());

                            }
                        });

                        alert.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancelling at this stage stores nothing and only resets the
                                // toggle.
                                refreshPassword();
                            }
                        });
                        final AlertDialog dialog = alert.create();
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        dialog.show();

                        // Establecer botón por defecto
                        // getButton returns the button only after show(), so disabling must follow
                        // it. Starting disabled means a new password needs at least 4 characters:
                        // "abc" keeps OK disabled, and "abcd" enables it.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                        // After the initial disable above, the watcher keeps the OK button in step
                        // with the field's length after each edit.
                        input.addTextChangedListener(new TextWatcher() {

                            public void afterTextChanged(Editable s) {
                                if (s.length() >= 4) {
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                } else {
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                }
                            }

                            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                            }

                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }
                        });
                    }

                    break;
                // Confirmation dialog: the second entry must equal pwd exactly before anything is
                // stored.
                case 3:

                    // Mostrar diálogo para confirmar password
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    View setPasswordView = layoutInflater.inflate(R.layout.component_set_password, null);
                    final EditText input = (EditText) setPasswordView.findViewById(R.id.edt_modal_pwd);

                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setView(setPasswordView);
                    alert.setTitle(R.string.txt_confirm_new_password);

                    alert.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String value = input.getText().toString();
                            // Equal entries are stored; unequal ones get a mismatch toast, and
                            // either way the toggle is refreshed.
                            if ((value != null)&&(value.compareTo(pwd)==0)) {
                                // An empty password would remove the fallback: it is refused while
                                // the lock manager is on, since enableAsDefault requires one, and
                                // accepted with a warning toast otherwise.
                                if (value.length() == 0) {
                                    if (keyguardService.lockManagerIsEnabled()) {
                                        Toast.makeText(context, getResources().getString(R.string.txt_config_needs_password), Toast.LENGTH_LONG).show();
                                        refreshPassword();
                                        return;
                                    } else {
                                        Toast.makeText(context, getResources().getString(R.string.txt_warning_no_fallback_password), Toast.LENGTH_LONG).show();
                                    }
                                }
                                // setFallbackPassword reports failure by returning false, which
                                // only produces a toast; refreshPassword then shows the stored
                                // state.
                                if (!settings.setFallbackPassword(value)) {
                                    Toast.makeText(context, getResources().getString(R.string.txt_cannot_set_fallback_password), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(context, getResources().getString(R.string.txt_passwords_dont_match), Toast.LENGTH_LONG).show();
                            }
                            refreshPassword();
                        }
                    });

                    alert.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            refreshPassword();
                        }
                    });
                    final AlertDialog dialog = alert.create();
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                    // Same length rule as stage 2's watcher, checked after each edit of the
                    // confirmation field.
                    input.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                            if (s.length() >= 4) {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            } else {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            }
                        }

                        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }
                    });

                    break;
            }
        }
    }

    /**
     * A ToggleButton flips its checked state before its click handler runs, so isChecked is the
     * new value to store. While unbound nothing is stored, and the toggle keeps its flipped state
     * until refreshAutoLearn runs with the service bound.
     */
    public void toggleAutolearn(View view) {
        if (keyguardService != null) {
            settings.setAutoLearn(((ToggleButton)view).isChecked());
        }
    }

    /**
     * Follows up the ConfirmActivity screens started in enableAsDefault: request 1 opens
     * calibration and request 2 opens NewSignActivity, both only on RESULT_OK; other codes and
     * results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case 1:
                    startActivity(new Intent(this, MicCalibrationActivity.class));
                    break;
                case 2:
                    startActivity(new Intent(this, NewSignActivity.class));
                    break;
            }
        }
    }

    /**
     * An empty grantResults array, which Android delivers when the request is interrupted, counts
     * as refused, as does a denial of the one permission asked; a grant needs no action here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getResources().getString(R.string.txt_toast_phone_status_permissions_needs_to_be_granted), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
