/*
 * Exercises three view components in a plain Activity: ListAdapter fills a row's three TextViews
 * from the map keys it defines, BaseEditText calls its keyboard-hidden listener only for the back
 * key, and SoundWaveView draws white only once it has been given samples.
 */
package es.mivelin.voiceunlock.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh activity as context.
	 */
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void listAdapterFillsARowWithOperationFileAndResult() {
		ArrayList<HashMap<String, String>> rows = new ArrayList<>();
		HashMap<String, String> row = new HashMap<>();
		row.put(ListAdapter.OPERATION_COLUMN, "verify");
		row.put(ListAdapter.FILE_COLUMN, "sample.wav");
		row.put(ListAdapter.RESULT_COLUMN, "accepted");
		rows.add(row);
		View view = new ListAdapter(activity, rows).getView(0, null, new FrameLayout(activity));
		assertEquals("verify", ((TextView) view.findViewById(R.id.txt_operation)).getText().toString());
		assertEquals("sample.wav", ((TextView) view.findViewById(R.id.txt_params)).getText().toString());
		assertEquals("accepted", ((TextView) view.findViewById(R.id.txt_result)).getText().toString());
	}

	@Test
	public void baseEditTextTellsWhenBackHidesTheKeyboard() {
		BaseEditText edit = new BaseEditText(activity);
		final int[] hidden = {0};
		edit.setOnKeyboardHiddenListener(() -> hidden[0]++);
		// A key other than back does not call the listener.
		edit.onKeyPreIme(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(0, hidden[0]);
		// Back calls the listener once yet returns false, so the event is not consumed and still
		// reaches the keyboard.
		assertFalse(edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, hidden[0]);
	}

	@Test
	public void soundWaveViewDrawsTheSamplesItIsGiven() {
		SoundWaveView wave = new SoundWaveView(activity);
		wave.layout(0, 0, 100, 50);
		Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		wave.draw(new Canvas(bitmap));
		// With no samples yet the view draws no white pixel.
		assertFalse(hasWhite(bitmap));
		// 100 signed 16-bit samples are packed low byte first; for example i = 10 gives 8000 × sin
		// 2 ≈ 7274.
		byte[] bytes = new byte[200];
		for (int i = 0; i < 100; i++) {
			short s = (short) (8000 * Math.sin(i / 5.0));
			bytes[2 * i] = (byte) s;
			bytes[2 * i + 1] = (byte) (s >> 8);
		}
		wave.update(bytes);
		wave.draw(new Canvas(bitmap));
		assertTrue(hasWhite(bitmap));
	}

	/**
	 * Scans every pixel and matches only exact Color.WHITE.
	 */
	static boolean hasWhite(Bitmap bitmap) {
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (bitmap.getPixel(x, y) == Color.WHITE)
					return true;
		return false;
	}
}
