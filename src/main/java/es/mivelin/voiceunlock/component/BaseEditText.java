package es.mivelin.voiceunlock.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Control Widget.EditText personalizado para una mejor interacción del teclado
 * virtual
 */
public class BaseEditText extends EditText {
	protected OnKeyboardHiddenListener listener;

	public BaseEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BaseEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseEditText(Context context) {
		super(context);
	}

	/**
	 * Establecer una interfaz para el listener
	 */
	public void setOnKeyboardHiddenListener(OnKeyboardHiddenListener listener) {
		// Passing null stops the notifications.
		this.listener = listener;
	}

	/**
	 * Cuando se pulsa la tecla
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Cuando se pulsa un evento de retorno se concreta, si la interfaz
		// existe, entonces devuelve que se ha ocultado el teclado virtual
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (listener != null) {
				listener.onKeyboardHidden();
			}
			// This returns false so Back still reaches the keyboard and hides it. Both the down
			// and up events land here, so one press can notify the listener twice.
			return false;
		} else {
			return super.onKeyPreIme(keyCode, event);
		}
	}

	/**
	 * Interface a implementar para cuando se oculte el teclado
	 */
	public interface OnKeyboardHiddenListener {
		public void onKeyboardHidden();
	}

}
