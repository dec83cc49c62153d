/*
 * Runs a first-launch setup wizard whose current step is kept in `settings`, then hands off to the
 * sign-creation screen or the main screen. `tutorial()` reads the step, fills the tutorial panel
 * from string arrays indexed by the step's value, and for each step either moves on or back by
 * itself through `next()`/`prev()` or wires the OK/KO buttons. The wizard starts only once the
 * BioVox service is connected, and it runs again on every resume so that steps finished in other
 * screens are re-checked. An optional import step broadcasts a request for another app's
 * configuration; `updateReceiver`, registered in `onCreate` and unregistered in `onDestroy`,
 * stores the reply and advances. `LockActivity` is kept disabled as a component except while the
 * user is choosing a home app.
 */
package es.mivelin.voiceunlock.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.receiver.AdminReceiver;
import es.mivelin.voiceunlock.service.BioVoxService;
import es.mivelin.voiceunlock.service.KeyguardService;
import es.mivelin.voiceunlock.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen shown at launch: it plays the wizard until its step reaches DONE, then starts the next
 * screen after a one-second delay.
 */
public class LoadingActivity extends BaseActivity {

    // ---------- CONSTANTES ----------
    private final int SAVE_UPDATED_VOICEPRINT = 78;
    /**
     * Request code matched in `onRequestPermissionsResult` to continue the permission chain after
     * the storage prompt.
     */
    protected final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 11235813;
    /**
     * Request code matched in `onRequestPermissionsResult` to continue the permission chain after
     * the microphone prompt.
     */
    protected final int MY_PERMISSIONS_RECORD_AUDIO = 987652;


    // ---------- ATRIBUTOS ----------
    protected Handler loadingHandler = new Handler();
    /**
     * Container of the whole wizard panel; the text and button views below are looked up inside it
     * in `onCreate` and stay null until then.
     */
    View tutorialView = null;
    TextView titleView = null;
    TextView tutorialText = null;
    TextView configText = null;
    TextView signText = null;
    TextView infoText = null;
    TextView btnOk = null;
    TextView btnKo = null;
    /**
     * Identifies `AdminReceiver` to the device policy service; the ADMIN and ENABLE steps check
     * and request device-admin rights for it.
     */
    protected ComponentName componentName = null;
    protected DevicePolicyManager dpm = null;


    // ---------- onCreate ----------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every view lookup below must finish before `tutorial()` can run, and it cannot run
        // before the service connects, which only happens after this.
        super.onCreate(savedInstanceState);
        Util.log("LoadingActivity::onCreate");
        setContentView(R.layout.activity_loading);

        // Cargamos los textos.
        TextView poweredBy = (TextView) findViewById(R.id.txt_poweredby);
        poweredBy.setTypeface(bariolRegular, Typeface.NORMAL);
        TextView bioVox = (TextView) findViewById(R.id.txt_biovox);
        bioVox.setTypeface(bariolBold, Typeface.NORMAL);

        //Inicializamos el Tutorial
        tutorialView = findViewById(R.id.div_tutorial);
        titleView = (TextView) tutorialView.findViewById(R.id.txt_tutorial_title);
        titleView.setTypeface(bariolRegular, Typeface.BOLD);
        tutorialText = (TextView) tutorialView.findViewById(R.id.txt_tutorial_text);
        tutorialText.setTypeface(bariolRegular, Typeface.NORMAL);
        configText = (TextView) tutorialView.findViewById(R.id.txt_config_text);
        configText.setTypeface(bariolRegular, Typeface.NORMAL);
        signText = (TextView) tutorialView.findViewById(R.id.txt_sign_text);
        signText.setTypeface(bariolRegular, Typeface.NORMAL);
        infoText = (TextView) tutorialView.findViewById(R.id.txt_info_text);
        infoText.setTypeface(bariolRegular, Typeface.NORMAL);
        btnOk = (TextView) tutorialView.findViewById(R.id.btn_tutorial_ok);
        btnOk.setTypeface(bariolRegular, Typeface.BOLD);
        btnKo = (TextView) tutorialView.findViewById(R.id.btn_tutorial_ko);
        btnKo.setTypeface(bariolRegular, Typeface.BOLD);

        // Preparamos el acceso a la administración del dispositivo.
        componentName = new ComponentName(this, AdminReceiver.class);
        // Kept for `isAdminActive` checks in the ADMIN and ENABLE steps.
        dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Nos aseguramos de que no esté habilitado el Launchmode para que no se interponga.
        getPackageManager().setComponentEnabledSetting(new ComponentName(context, LockActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        // Nos preparamos para recibir una nueva configuración
        IntentFilter intentFilter = new IntentFilter();
        // The action answers the request broadcast sent from the UPDATE_FROM_FREE step.
        intentFilter.addAction(Constants.ACTION_RESULT_VU_PARAMS);
        // The permission argument means only senders holding `PERMISSION_VU_PARAMS` can reach
        // `updateReceiver`; it is registered here so that it already listens before any request is
        // broadcast.
        registerReceiver(updateReceiver, intentFilter, Constants.PERMISSION_VU_PARAMS, null);
    }

    // ---------- onStart ----------
    @Override
    protected void onStart() {
        super.onStart();
        Util.log("LoadingActivity::onStart");
    }

    // ---------- onResume ----------
    @Override
    protected void onResume() {
        // Coming back from calibration, sign creation, the home chooser or the admin screen lands
        // here, and `tutorial()` re-checks whether the step is now done. It waits for the service
        // because the FIRMA and PWD steps query `bioVoxService`.
        super.onResume();
        Util.log("LoadingActivity::onResume");
        if (bioVoxService != null) {
            tutorial();
        }
    }

    // ---------- onServicesConnected ----------
    @Override
    protected void onBioVoxServicesConnected() {
        super.onBioVoxServicesConnected();
        Util.log("LoadingActivity::onServicesConnected");
        // First wizard run, triggered by the service becoming available; if the activity is
        // already resumed, `onResume` has skipped its own call.
        tutorial();
    }

    // ---------- onPause ----------
    @Override
    protected void onPause() {
        super.onPause();
        Util.log("LoadingActivity::onPause");
    }

    // ---------- onStop ----------
    @Override
    protected void onStop() {
        // Leaving the screen, for example after opening the home chooser, must not leave
        // `LockActivity` enabled as a home candidate.
        super.onStop();
        Util.log("LoadingActivity::onStop");
        //Nos aseguramos de que no quede habilitado el Launchmode
        getPackageManager().setComponentEnabledSetting(new ComponentName(context, LockActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    // ---------- onDestroy ----------
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Util.log("LoadingActivity::onDestroy");
        // Pairs with the registration in `onCreate`.
        unregisterReceiver(updateReceiver);
    }


    // ------------ initApplication -------------
    // Esta función se ejecuta al final del tutorial.
    //------------------------------------------
    protected void initApplication() {

        //Copiamos los ficheros antiguos si existen.
        convertOldVersionFiles();

        // Reached either on the first run, when the stored step is already DONE, or when
        // `tutorial()` falls into its default branch.
        tutorialView.setVisibility(View.GONE);

        // Si se ha actualizado o se está creando la firma, pasamos por NewSignActivity
        // antes de llegar a la aplicación.
        loadingHandler.removeCallbacksAndMessages(null);
        // `tutorial()` can run more than once, from both `onResume` and service connection, so the
        // line above drops any earlier pending navigation before this one-second delay is posted.
        loadingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A signature that was just created or updated goes through `NewSignActivity`
                // first, and `onActivityResult` then continues to the main screen; otherwise the
                // main screen opens straight away and this screen finishes.
                if (settings.isUpdated() || settings.isCreated()) {
                    startActivityForResult(new Intent(context, NewSignActivity.class),
                            SAVE_UPDATED_VOICEPRINT);
                } else {
                    startActivity(new Intent(context, MainActivity.class));
                    finish();
                }
            }
        }, 1000);
    }


    // ---------- onActivityResult ----------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not read, so any return from `NewSignActivity`, even a cancel,
        // continues to `MainActivity` and closes this screen.
        switch (requestCode) {
            case SAVE_UPDATED_VOICEPRINT:
                startActivity(new Intent(context, MainActivity.class));
                finish();
                break;
            default:
                break;
        }
    }


    // ---------- tutorial ----------
    // Presenta el tutorial para la instalación y la primera ejecución
    // ------------------------------
    protected void tutorial() {
        // Reads the stored step; each call renders that single step, and the automatic
        // `next()`/`prev()` calls below re-enter this method with the new step.
        VUSettings.TutorialStates paso = settings.initStep();
        // Steps compare by numeric value, so every step valued at DONE or above counts as
        // finished.
        if (paso.getValue() >= VUSettings.TutorialStates.DONE.getValue()) {
            Util.log("Salto el Tutorial");
            initApplication();
        } else {
            tutorialView.setVisibility(View.VISIBLE);
            // Title, text, OK and KO labels all come from parallel resource arrays indexed by the
            // step value, so each array needs an entry for every step below DONE.
            titleView.setText(getResources().getStringArray(R.array.array_tutorial_title)[paso.getValue()]);
            String texto = getResources().getStringArray(R.array.array_tutorial)[paso.getValue()];
            // An empty text hides only the main text view; config, sign and info keep whatever
            // visibility a previous step gave them, which is how ENABLE shows them.
            if (texto.length() == 0) {
                tutorialText.setVisibility(View.GONE);
            } else {
                tutorialText.setText(texto);
                tutorialText.setVisibility(View.VISIBLE);
                configText.setVisibility(View.GONE);
                signText.setVisibility(View.GONE);
                infoText.setVisibility(View.GONE);
            }
            btnOk.setText(getResources().getStringArray(R.array.array_tutorial_ok_commands)[paso.getValue()]);
            // An empty KO label means the step offers no second choice, so the button is hidden.
            if (getResources().getStringArray(R.array.array_tutorial_ko_commands)[paso.getValue()].length() == 0) {
                btnKo.setVisibility(View.GONE);
            } else {
                btnKo.setText(getResources().getStringArray(R.array.array_tutorial_ko_commands)[paso.getValue()]);
                btnKo.setVisibility(View.VISIBLE);
            }
            switch (paso) {
                case PRESENTACION:
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            next();
                        }
                    });
                    break;
                case ANDROID6:
                    // Below Android M there are no runtime permissions to explain, so this step is
                    // skipped without showing anything.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        next();
                    } else {
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                next();
                            }
                        });
                    }
                    break;
                case UPDATE_FROM_FREE:
                    PackageManager packageManager = getPackageManager();
                    //Primero comprobamos si la otra versión está instalada (para poder exportar datos)
                    try {
                        // Only checks that the other package is installed; its absence throws, and
                        // the catch advances and exits the switch before any button is wired.
                        packageManager.getPackageInfo("es.develappers.dtec.voiceunlock", PackageManager.GET_ACTIVITIES);
                    } catch (PackageManager.NameNotFoundException e) {
                        //No encuentra la versión "Free", no hay de lo que importar
                        Util.log("No está instalada la trial.");
                        next();
                        break;
                    }
                    //Pedimos la configuración a la versión Free, tras comprobar los permisos.
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Runtime permissions are asked one at a time, storage first and then
                            // the microphone. Each request returns early, and
                            // `onRequestPermissionsResult` resumes the chain until both are
                            // granted.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions((Activity) context,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                                    // El resultado llega a onRequestPermissionsResult.
                                    return;
                                }
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions((Activity) context,
                                            new String[]{Manifest.permission.RECORD_AUDIO},
                                            MY_PERMISSIONS_RECORD_AUDIO);
                                    // El resultado llega a onRequestPermissionsResult.
                                    return;
                                }
                            }
                            Util.log("Solicitando la configuración desde la versión Premium");
                            // Request for the other app's configuration; the reply comes back as
                            // `ACTION_RESULT_VU_PARAMS` to `updateReceiver`, which re-enables both
                            // buttons and advances.
                            Intent mRequestSigIntent = new Intent(Constants.ACTION_REQUEST_VU_PARAMS);
                            sendBroadcast(mRequestSigIntent);
                            //Desactivamos los botones hasta recibir la respuesta
                            btnOk.setEnabled(false);
                            btnKo.setEnabled(false);
                        }
                    });
                    // KO skips the import and just advances to the next step.
                    btnKo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            next();
                        }
                    });
                    break;
                case CALIBRACION:
                    // If the microphone is already calibrated the step advances; otherwise OK
                    // opens the calibration screen, and `onResume` re-checks this step on return.
                    if (settings.micCalibrado()) {
                        Util.log("Mic Calibrado, paso al siguiente desde: " + paso.toString() + "(" + paso.getValue() + ")");
                        next();
                    } else {
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(context, MicCalibrationActivity.class));
                            }
                        });
                    }
                    break;
                case FIRMA:
                    // While a signature is being created, or was just created, sign creation
                    // reopens at once, without waiting for a tap.
                    if (settings.isCreating() || settings.isCreated()) {
                        startActivity(new Intent(context, NewSignActivity.class));
                    } else {
                        // A signature cannot be saved without calibration, so the wizard steps
                        // back to CALIBRACION.
                        if (!settings.micCalibrado()) {
                            Util.log("Mic no Calibrado, vuelvo al anterior desde: " + paso.toString() + "(" + paso.getValue() + ")");
                            prev();    //Si el mic no está calibrado no se puede guardar la firma.
                        } else if (bioVoxService != null && bioVoxService.signExist() && !settings.isCreated() && !settings.isCreating()) {
                            Util.log("Existe la firma, paso al siguiente desde: " + paso.toString() + "(" + paso.getValue() + ")");
                            next();
                        } else {
                            btnOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(context, NewSignActivity.class));
                                }
                            });
                        }
                    }
                    break;
                case PWD:
                    // The password step needs a finished signature; otherwise it steps back to
                    // FIRMA.
                    if (bioVoxService.signExist() && !settings.isCreated() && !settings.isCreating()) {
                        // A stored password of four or more characters counts as set, matching the
                        // four-character minimum enforced by the password dialogs.
                        if (settings.getFallbackPassword().length() > 3) {
                            Util.log("Existe la contraseña, paso al siguiente desde: " + paso.toString() + "(" + paso.getValue() + ")");
                            next();
                        } else {
                            btnOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Stage 0 of the dialog chain: it may confirm overriding the
                                    // device lock before asking for the new password.
                                    setPasswordDialog(0, "");
                                }
                            });
                        }
                    } else {
                        Util.log("No Existe la firma, vuelvo al paso anterior desde: " + paso.toString() + "(" + paso.getValue() + ")");
                        prev();
                    }
                    break;
                case HOME:
                    // An empty fallback password sends the wizard back to PWD, because the steps
                    // after it assume one exists.
                    if (settings.getFallbackPassword().length() == 0) {
                        Util.log("No Existe la contraseña, vuelvo al paso anterior desde: " + paso.toString() + "(" + paso.getValue() + ")");
                        prev();
                    } else if (isMyAppDefaultHomeAction()) {
                        Util.log("Ya soy home por defecto, avanzo al siguiente paso desde: " + paso.toString() + "(" + paso.getValue() + ")");
                        next();
                    } else {
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Habilitamos el Launchmode para que pueda elegirse como home.
                                getPackageManager().setComponentEnabledSetting(new ComponentName(context, LockActivity.class),
                                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                                // A home intent started as a new task brings up the system
                                // chooser, or the current default home. `onResume` then checks
                                // whether this app became the default.
                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                intent.addCategory(Intent.CATEGORY_HOME);
                                intent.putExtra(KeyguardService.EXTRA_INSTALLING_APP, true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
                    }
                    break;
                case ADMIN:
                    // Admin rights are requested only after this app is the default home;
                    // otherwise the wizard steps back to HOME.
                    if (!isMyAppDefaultHomeAction()) {
                        Util.log("No soy home por defecto, vuelvo al anterior desde: " + paso.toString() + "(" + paso.getValue() + ")");
                        prev();
                    } else if (dpm.isAdminActive(componentName)) {
                        Util.log("Ya soy administrador, avanzo al siguiente paso desde: " + paso.toString() + "(" + paso.getValue() + ")");
                        next();
                    } else {
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Previamente nos aseguramos de que no esté habilitado el Launchmode para que no se interponga.
                                getPackageManager().setComponentEnabledSetting(new ComponentName(context, LockActivity.class),
                                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                                // Opens the system screen that asks the user to activate
                                // `AdminReceiver`, showing `txt_wizard_3` as the explanation;
                                // `onResume` re-checks `isAdminActive` afterwards.
                                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
                                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.txt_wizard_3));
                                startActivity(intent);
                            }
                        });
                    }
                    break;
                case ENABLE:
                    // Losing admin rights sends the wizard back to ADMIN.
                    if (!dpm.isAdminActive(componentName)) {
                        Util.log("No soy administrador, vuelvo al paso anterior desde: " + paso.toString() + "(" + paso.getValue() + ")");
                        prev();
                    } else {
                        // The final step shows the three summary texts, which steps with a
                        // non-empty main text hide.
                        configText.setVisibility(View.VISIBLE);
                        signText.setVisibility(View.VISIBLE);
                        infoText.setVisibility(View.VISIBLE);
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                next();
                            }
                        });
                    }
                    break;
                // Only values below DONE reach the switch, so this branch handles a step with no
                // case of its own by ending the wizard.
                default:
                    //NO DEBERÍA LLEGAR AQUÍ
                    initApplication();
                    break;
            }
        }
    }

    // ---------- next ----------
    // Continúa el Tutorial
    //------------------------------
    protected void next() {
        // Saves the step before re-rendering, so a restart resumes from the new step. Steps that
        // are already done chain through nested `next()` calls, for example CALIBRACION to FIRMA
        // to PWD, in a single pass.
        settings.nextInitStep();
        tutorial();
    }

    // ---------- prev ----------
    // Retrocede el Tutorial
    //------------------------------
    protected void prev() {
        // Same as `next()` but moving back; the checks on each step keep forward and backward
        // jumps from looping, because a step moves back only when an earlier step is not done.
        settings.prevInitStep();
        tutorial();
    }


    // ------------ onRequestPermissionsResult -------------
    // Esta función se ejecuta después de que el usuario haya contestado a la pantalla de permisos.
    // Si se conceden todos los permisos se pide la configuración; si no, se vuelve a mostrar el tutorial.
    //------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Continues the permission chain started by the import button. A grant asks for the other
        // permission if it is still missing, or sends the configuration request once both are
        // held; a denial shows a toast and re-renders the step so the user can tap again.
        switch (requestCode) {
            case MY_PERMISSIONS_RECORD_AUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length != 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((Activity) context,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    } else {
                        Util.log("Solicitando la configuración desde la versión Premium");
                        Intent mRequestSigIntent = new Intent(Constants.ACTION_REQUEST_VU_PARAMS);
                        sendBroadcast(mRequestSigIntent);
                        //Desactivamos los botones hasta recibir la respuesta
                        btnOk.setEnabled(false);
                        btnKo.setEnabled(false);
                    }
                } else {
                    Toast.makeText(context,
                            getResources().getString(R.string.txt_toast_mic_permissions_needs_to_be_granted),
                            Toast.LENGTH_LONG).show();
                    tutorial();
                }
            }
            break;
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length != 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((Activity) context,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                MY_PERMISSIONS_RECORD_AUDIO);
                    } else {
                        Util.log("Solicitando la configuración desde la versión Premium");
                        Intent mRequestSigIntent = new Intent(Constants.ACTION_REQUEST_VU_PARAMS);
                        sendBroadcast(mRequestSigIntent);
                        //Desactivamos los botones hasta recibir la respuesta
                        btnOk.setEnabled(false);
                        btnKo.setEnabled(false);
                    }
                } else {
                    Toast.makeText(context,
                            getResources().getString(R.string.txt_toast_write_external_storage_permissions_needs_to_be_granted),
                            Toast.LENGTH_LONG).show();
                    tutorial();
                }
            }
            break;
        }
    }


    // ---------- setPasswordDialog ----------
    public void setPasswordDialog(int sobreescribir, String pwd) {
        // `sobreescribir` picks the dialog stage: 0 confirms overriding, 1 asks for the new
        // password, and 2 asks to repeat it, with `pwd` carrying the first entry into stage 2.
        // Each stage ends by calling the next one from a button handler, and a cancel simply
        // closes the dialog.
        switch (sobreescribir) {
            case 0: {
                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // A secure device lock, such as a PIN or pattern, already exists, so the user must
                // confirm before stage 1; without one, stage 1 opens directly.
                if (km.isKeyguardSecure()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setMessage(getString(R.string.txt_override_password));

                    builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            setPasswordDialog(1, "");
                        }
                    });
                    builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        } // Canceled.
                    });

                    builder.show();
                } else {
                    setPasswordDialog(1, "");
                }
                break;
            }
            case 1: {
                // Stage 1 always arrives with an empty `pwd` from this class, and only then is the
                // entry dialog built.
                if (pwd.length() == 0) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);

                    LayoutInflater inflater = LayoutInflater.from(context);
                    View setPasswordView = inflater.inflate(R.layout.component_set_password, null);
                    final EditText input = (EditText) setPasswordView.findViewById(R.id.edt_modal_pwd);
                    alert.setView(setPasswordView);
                    alert.setTitle(R.string.txt_enter_new_password);
                    alert.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setPasswordDialog(2, input.getText().toString());
                        }
                    });
                    alert.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        } // Canceled.
                    });

                    final AlertDialog dialog = alert.create();
                    // Asks for the keyboard to be visible as soon as the dialog shows.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();
                    // Dialog buttons exist only after `show()`, so OK is disabled here, after
                    // showing, and the watcher below enables it once four or more characters are
                    // typed.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    input.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Enables OK at a length of four or more, so a three-character entry
                            // keeps it disabled.
                            if (s.length() >= 4)
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            else
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        }
                    });

                }
                break;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(context);
                View setPasswordView = inflater.inflate(R.layout.component_set_password, null);
                final EditText input = (EditText) setPasswordView.findViewById(R.id.edt_modal_pwd);
                final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setView(setPasswordView);
                alert.setTitle(R.string.txt_confirm_new_password);
                alert.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        // `compareTo` returning 0 means the repeated text matches the first entry
                        // exactly.
                        if (value != null && value.compareTo(pwd) == 0) {
                            if (value.length() == 0) {
                                Toast.makeText(context, getResources().getString(R.string.txt_config_needs_password), Toast.LENGTH_LONG).show();
                            } else {
                                // A false result from settings means the password was not stored;
                                // the wizard advances only on success.
                                if (!settings.setFallbackPassword(value)) {
                                    Toast.makeText(context, getResources().getString(R.string.txt_cannot_set_fallback_password), Toast.LENGTH_LONG).show();
                                } else {
                                    next();
                                }
                            }
                        } else {
                            // Check your password.
                            Toast.makeText(context, getResources().getString(R.string.txt_passwords_dont_match), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                alert.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    } // Canceled.
                });

                final AlertDialog dialog = alert.create();
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog.show();
                // OK starts enabled in this stage and is toggled only after the first edit, by the
                // same four-character rule.
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.length() >= 4)
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        else
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                });

                break;
            }
        }
    }

    // ---------- isMyAppDefaultHomeAction ----------
    // Indica si esta aplicación es el home por defecto
    //------------------------------
    public boolean isMyAppDefaultHomeAction(){
        // Builds a MAIN plus HOME filter and asks `PackageManager` for the preferred activities
        // the user set for it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        List<IntentFilter> filterList = new ArrayList<>();
        filterList.add(filter);
        List<ComponentName> prefActList = new ArrayList<>();
        getPackageManager().getPreferredActivities(filterList, prefActList, null);

        // Any preferred home component from this package counts, so it returns false when no
        // default home is set and the chooser appears every time.
        for (ComponentName actName : prefActList) {
            if(getPackageName().equals(actName.getPackageName()))
                return true;
        }

        return false;
    }


    // ---------- convertOldVersionFiles ----------
    // Copia los ficheros antiguos a los nuevos nombres
    // -------------------------
    public void convertOldVersionFiles() {
        // Migration folder inside the app's internal files directory; the same path is built by
        // `updateReceiver`.
        String VUFolder = getFilesDir()+File.separator + Constants.VOICEUNLOCK_FOLDER + File.separator;

        //Primero tratamos los ficheros más antiguos.
        File VUSignFeats_old = new File(VUFolder + "VU_firma.feat");
        // Migration runs only if the old features file exists, so once it is deleted later runs do
        // nothing.
        if(VUSignFeats_old.exists()) {
            File VUSignCons_old = new File(VUFolder + "sign.cons");
            File VUFeatCons_old = new File(VUFolder + "feat.cons");
            // When all three old files exist they are copied to the current names and deleted only
            // after every copy succeeds; an `IOException` leaves the old files in place, so the
            // next launch tries again.
            if(VUSignCons_old.exists() && VUFeatCons_old.exists()) {
                File fSignFeatsFileName = new File(VUFolder + Constants.signFeatsFileName);
                File fConsSignFileName = new File(VUFolder + Constants.consSignFileName);
                File fConsSignFeatsFileName = new File(VUFolder + Constants.consSignFeatsFileName);
                try {
                    BioVoxService.copyFile(VUSignFeats_old, fSignFeatsFileName);
                    BioVoxService.copyFile(VUSignCons_old, fConsSignFileName);
                    BioVoxService.copyFile(VUFeatCons_old, fConsSignFeatsFileName);

                    VUSignCons_old.delete();
                    VUFeatCons_old.delete();
                    VUSignFeats_old.delete();
                }catch (IOException ex) {

                }
            }else {
                // With only the features file present, only that file is migrated.
                File fSignFeatsFileName = new File(VUFolder + Constants.signFeatsFileName);
                try {
                    BioVoxService.copyFile(VUSignFeats_old, fSignFeatsFileName);

                    VUSignFeats_old.delete();
                }catch (IOException ex) {

                }
            }

            // Old leftover feature files are deleted whether or not the copies above succeeded,
            // but only inside the branch where the old features file existed.
            File featTemp = new File(VUFolder + "VU.feat.temp");
            featTemp.delete();
            File feat = new File(VUFolder + "VU.feat");
            feat.delete();
            File featOk = new File(VUFolder + "VU.feat.ok");
            featOk.delete();
            File efectivoFeat = new File(VUFolder + "VU_efectivo.feat");
            efectivoFeat.delete();
            File featTempAgain = new File(VUFolder + "VU.feat.temp");
            featTempAgain.delete();
        }
    }

    /**
     * Handles the configuration reply requested in the UPDATE_FROM_FREE step; it runs on the main
     * thread, which lets it touch the buttons directly.
     */
    protected BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context contexto, Intent data) {
            if(data.getAction().equals(Constants.ACTION_RESULT_VU_PARAMS)) {
                // Actualizacion desde la versión Free de los parámetros de configuración
                Util.log("PREMIUM: Parseando la configuración desde la versión Free");
                //Cargar sigs (copiar archivos y cambiar nombres)
                if (data.hasExtra("SIG_FILE") && data.hasExtra("SIGN_FEATS_FILE") && data.hasExtra("SIGN_CREATION_DATE") && data.hasExtra(Constants.EXTRA_MAX_SIL_VOLUME)) {
                    Util.log("PREMIUM: Tiene todos los parámetros para cargar la firma.");
                    //Copiamos los archivos al directorio, con los nombres correctos
                    String VUFolder = getFilesDir() + File.separator + Constants.VOICEUNLOCK_FOLDER + File.separator;
                    //Movemos la firma de la versión Free
                    Util.MoveFile(data.getStringExtra("SIG_FILE"), VUFolder + Constants.consSignFileName);
                    //Movemos la firma de características de la versión Free
                    Util.MoveFile(data.getStringExtra("SIGN_FEATS_FILE"), VUFolder + Constants.consSignFeatsFileName);
                    //Copiamos la firma como muestra grabada
                    Util.CopyFile(VUFolder + Constants.consSignFileName, VUFolder + Constants.signFileName);
                    //Copiamos la firma de características con su nombre de trabajo
                    Util.CopyFile(VUFolder + Constants.consSignFeatsFileName, VUFolder + Constants.signFeatsFileName);

                    // `hasExtra` has been checked, so the default 0 applies only if the extra
                    // holds a value of another type.
                    settings.setSignCreationDate(data.getLongExtra("SIGN_CREATION_DATE", 0));
                    settings.setMaxSilenceVolume(data.getFloatExtra(Constants.EXTRA_MAX_SIL_VOLUME, 0));
                    //Recargamos las firmas en el servicio
                    if(bioVoxService != null) {
                        bioVoxService.loadSignatures();
                        if(bioVoxService.signExist())
                            settings.setLastVoiceprintQuality(bioVoxService.signatureQuality());
                    }
                }else {
                    //Le avisamos de que no se ha podido importar la firma.
                    //No puedo salir de esta clase: enviar al thread principal
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(contexto, getResources().getString(R.string.txt_toast_cannot_import_signature),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    //Borramos la firma de la versión Free
                    if (data.hasExtra("SIG_FILE")) {
                        Util.log("PREMIUM: Incluye SIG_FILE.");
                        Util.DeleteFile(data.getStringExtra("SIG_FILE"));
                    }
                    //Borramos la firma de características de la versión Free
                    if (data.hasExtra("SIGN_FEATS_FILE")) {
                        Util.log("PREMIUM: Incluye SIGN_FEATS_FILE.");
                        Util.DeleteFile(data.getStringExtra("SIGN_FEATS_FILE"));
                    }
                }
                //Cargar calibración
                if(data.hasExtra("MIC_CALIBRADO")) {
                    Util.log("PREMIUM: Carga la calibración.");
                    settings.setMicCalibrado(data.getBooleanExtra("MIC_CALIBRADO", false));
                    // Attenuation is read only together with a calibration value.
                    if (data.hasExtra("ATENUAR_MIC")) {
                        Util.log("PREMIUM: Carga la atenuación.");
                        settings.setAtenuarMic(data.getBooleanExtra("ATENUAR_MIC", false));
                    }
                }
                //Cargar PWD
                if(data.hasExtra("FALLBACK_PASSWORD")) {
                    Util.log("PREMIUM: Carga la contraseña de respaldo.");
                    // The delivered password is stored as given, and whether it was stored is not
                    // checked here.
                    settings.setFallbackPassword(data.getStringExtra("FALLBACK_PASSWORD"));
                }
                //Cargar configuración
                if(data.hasExtra("SECURITY_LEVEL")) {
                    Util.log("PREMIUM: Carga el nivel de seguridad.");
                    // The default of 5 applies only if the extra holds a value of another type;
                    // the service gets the level as re-read from `settings`.
                    settings.setSecurityLevel(data.getIntExtra("SECURITY_LEVEL", 5));
                    if(bioVoxService != null)
                        bioVoxService.changeSecurityLevel(settings.securityLevel());
                }
                Util.log("Configuración cargada en la versión Premium");
                //Habilitamos los botones de nuevo
                btnOk.setEnabled(true);
                btnKo.setEnabled(true);

                next();
            }
        }
    };

}
