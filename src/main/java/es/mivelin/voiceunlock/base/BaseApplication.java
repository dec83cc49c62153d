/*
 * Starts ACRA crash reporting when the application process is created, so crashes are reported
 * with the toast text set on the annotation.
 */
package es.mivelin.voiceunlock.base;

import android.app.Application;

import es.mivelin.voiceunlock.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
		mailTo = "support@mail.example", mode = ReportingInteractionMode.TOAST,
		resToastText = R.string.txt_toast_crash_text)
public class BaseApplication extends Application {

	/**
	 * Inicializa el informe de errores
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
	}
}
