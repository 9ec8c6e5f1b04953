/*
 * Builds its whole screen in code: a single TextView with 32-pixel padding on every side shows the
 * imprint text as the content view.
 */
package de.bridarix.ddrbilderquiz;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the imprint.
 */
public class ImprintActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView imprint = new TextView(this);
		imprint.setPadding(32, 32, 32, 32);
		imprint.setText(R.string.imprint);
		setContentView(imprint);
	}
}
