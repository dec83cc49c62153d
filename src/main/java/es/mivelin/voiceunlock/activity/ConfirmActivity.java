/*
 * Generic confirmation dialog whose wording depends on a type code passed by the caller. onCreate
 * binds the views, applies the base class typeface and reads the type from the TXT_CONFIRM_TYPE
 * extra. onResume fills in the title, message and button label for that type. The two click
 * handlers end the activity with RESULT_OK or RESULT_CANCELED, and a caller using
 * startActivityForResult tells the outcomes apart by that code alone.
 */
package es.mivelin.voiceunlock.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import es.mivelin.voiceunlock.R;

public class ConfirmActivity extends BaseActivity {

	public static final int TIPO_NO_CALIBRADO = 1;
	public static final int TIPO_NO_HAY_FIRMA = 2;
	public static final int TIPO_ELIMINAR_FIRMA = 3;
	public static final int TIPO_SOBREESCRIBIR_FIRMA = 4;
	/**
	 * Stays 0 when the extra is missing, which selects the placeholder texts in onResume.
	 */
	private int tipo = 0;

	private TextView titleText;
	private TextView messageText;
	private Button confirmButton;

	/**
	 * Intent extra key under which callers pass one of the TIPO_ constants.
	 */
	public static final String TXT_CONFIRM_TYPE = "CONFIRM_TYPE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_confirm);

		this.titleText = (TextView) findViewById(R.id.txt_title);
		this.titleText.setTypeface(bariolRegular);

		this.messageText = (TextView) findViewById(R.id.txt_message);
		this.messageText.setTypeface(bariolRegular);

		this.confirmButton = (Button) findViewById(R.id.btn_confirm);
		this.confirmButton.setTypeface(bariolRegular);

		// Read only here, so the type is fixed for the lifetime of this instance.
		tipo = this.getIntent().getIntExtra(ConfirmActivity.TXT_CONFIRM_TYPE,
				0);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Texts are set here rather than in onCreate, so they are reapplied every time the dialog
		// comes to the foreground.
		switch (tipo) {
		case TIPO_NO_CALIBRADO:
			this.titleText.setText(R.string.txt_title_mic_calibration);
			this.messageText.setText(R.string.txt_sign_require_calibration);
			this.confirmButton.setText(R.string.txt_ok);
			break;

		case TIPO_NO_HAY_FIRMA:
			this.titleText.setText(R.string.txt_warning);
			this.messageText.setText(R.string.txt_no_voiceprint);
			this.confirmButton.setText(R.string.btn_add);
			break;

		case TIPO_ELIMINAR_FIRMA:
			this.titleText.setText(R.string.txt_confirmation);
			this.messageText.setText(R.string.txt_confirm_delete);
			this.confirmButton.setText(R.string.btn_delete);
			break;

		case TIPO_SOBREESCRIBIR_FIRMA:
			this.titleText.setText(R.string.txt_confirmation);
			this.messageText.setText(R.string.txt_confirm_override);
			this.confirmButton.setText(R.string.btn_overwrite);
			break;

		// Any unknown code, including the default 0, shows sample texts with a plain OK button.
		default:
			this.titleText.setText("T\u00edtulo de ejemplo");
			this.messageText.setText("Pregunta de ejemplo: \u00bfDesea realizar esta acci\u00f3n?");
			this.confirmButton.setText(R.string.txt_ok);
			break;
		}

	}

	/**
	 * Click handler with the View signature used by layout onClick attributes; no result data is
	 * sent, only the code.
	 */
	public void close(View view) {
		setResult(Activity.RESULT_CANCELED, null);
		finish();
	}

	public void confirm(View view) {
		setResult(Activity.RESULT_OK, null);
		finish();
	}

}
