package es.mivelin.voiceunlock.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import es.mivelin.voiceunlock.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Vista personalizada para la forma de onda
 */
public class SoundWaveView extends View {
	
	protected Rect mRect;
	protected byte[] mBytes;
	protected Paint mPaint;
	protected Matrix mMatrix;
	protected Canvas mCanvas;
	protected Bitmap mCanvasBitmap;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public SoundWaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		init();
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public SoundWaveView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init();
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public SoundWaveView(Context context) {
		this(context, null, 0);
		init();
	}
	
	/**
	 * Inicializando datos básicos de la vista
	 */
	protected void init() {
		mBytes = null;
		mRect = new Rect();
		mPaint = new Paint();
		mPaint.setStrokeWidth(1f);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.WHITE);
		mMatrix = new Matrix();
	}
	
	/**
	 * Dibujado de la forma de onda
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mRect.set(0, 0, getWidth(), getHeight());
		if ( mCanvasBitmap == null ) {
			// The bitmap is made on the first draw, once the size is known. Until then mCanvas is
			// null and update() does not clear or redraw.
			mCanvasBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		}
		if ( mCanvas == null ) {
			mCanvas = new Canvas(mCanvasBitmap);
		}
		if ( mBytes != null ) {
			drawWave();
		}
		canvas.drawBitmap(mCanvasBitmap, mMatrix, null);
	}
	
	/**
	 * Dibuja la forma de onda
	 * 
	 */
	protected void drawWave() {
		float currentX = -1;
		float currentY = -1;

		final int base = 16;
		final double scale2 = 2.5;

		// Half the 16-bit range, 32768, shifts signed samples above zero, and scale maps 65536
		// onto the height. With a height of 200, sample 0 maps to y=100. scale2 magnifies by 2.5,
		// so samples beyond about ±13107 fall outside the view.
		final double amplitude = Math.pow(2, base) / 2;
		final double scale = mRect.height() / Math.pow(2, base);

		ByteBuffer byteBuffer = ByteBuffer.wrap(mBytes);
		// The bytes are read as little-endian 16-bit samples.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		
		int x = 0;
		int k=0;
		
		// For n samples this needs 2 floats for the first and 4 for each later one: 4n-2, which
		// equals (bytes-1)*2. For example, 8 bytes give 4 samples, 14 floats, and 3 segments.
		float[] linesPoints = new float[(mBytes.length-1) * 2];
		boolean values = false;
		while (byteBuffer.hasRemaining()) {
			short value = byteBuffer.getShort();
			// Integer arithmetic spreads samples from x=0 to the full width, and the results are
			// truncated.
			currentX = mRect.width() * x / (mBytes.length / 2 - 1);
			currentY = (float) ((scale2 * value + amplitude) * scale);
			
			linesPoints[k++] = currentX;
			linesPoints[k++] = currentY;

			// Los puntos intermedios se repiten para encadenar los segmentos
			if (values)
			{
				linesPoints[k++] = currentX;
				linesPoints[k++] = currentY;
			}

			values = true;
			x++;
		}

		mCanvas.drawLines(linesPoints, mPaint);

	}

	/**
	 * Actualiza la forma de onda en tiempo real según lo graba el usuario
	 * 
	 * @param bytes Buffer de bytes con el audio obtenido
	 */
	public void update(byte[] bytes) {
		mBytes = bytes;
		if (mCanvas != null) {
			// Clearing first makes the next onDraw show only the latest buffer.
			mCanvas.drawColor(getContext().getResources().getColor(R.color.general_background));
			this.invalidate();
		}
	}
}
