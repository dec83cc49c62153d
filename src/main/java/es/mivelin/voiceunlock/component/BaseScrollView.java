/*
 * ScrollView that passes each scroll change to an optional listener and tells a second listener
 * whenever the bottom of its first child is in view. The end check runs on every scroll change, so
 * the end listener is called again for each further movement at the bottom.
 */
package es.mivelin.voiceunlock.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView que avisa de cada desplazamiento y de cuando se llega al final del contenido.
 */
public class BaseScrollView extends ScrollView {
	protected OnScrollChangedListener scrollChangedListener;
	protected OnScrollEndReachedListener scrollEndReachedListener;

	public BaseScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		this.scrollChangedListener = listener;
	}

	public void setOnScrollReachedListener(OnScrollEndReachedListener listener) {
		this.scrollEndReachedListener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollChangedListener != null) {
			scrollChangedListener.onScrollChanged(this, x, y, oldx, oldy);
		}
		// El final se alcanza cuando el borde inferior visible llega al del contenido
		if (scrollEndReachedListener != null && getChildCount() > 0
				&& y + getHeight() >= getChildAt(0).getBottom()) {
			// With a child bottom at 2000 px and a view height of 800 px, any y from 1200 on fires
			// it; a view with no child never does.
			scrollEndReachedListener.onScrollEndReached(this);
		}
	}

	public interface OnScrollChangedListener {
		public void onScrollChanged(BaseScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	public interface OnScrollEndReachedListener {
		public void onScrollEndReached(BaseScrollView scrollView);
	}
}
