/*
 * Supplies the EULA text for the base EulaActivity by reading the bundled eula.html asset as
 * UTF-8.
 */
package com.sytetix.voalteme.activity;

import android.os.Bundle;

import com.library.voaltecoreui.activity.EulaActivity;
import com.sytetix.library.logging.Logger;

import java.io.IOException;
import java.io.InputStream;

public class EulaSytetixMeActivity extends EulaActivity {
	private static final String SOURCE = EulaSytetixMeActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getEulaText() {
		// Any open, read or decode failure is logged and produces an empty string, so the caller
		// never gets null.
		String html = null;
		InputStream fin = null;
		try {
			// open file
			fin = getAssets().open("eula.html");

			// extract text
			byte[] buffer = new byte[fin.available()];
			fin.read(buffer);
			html = new String(buffer, "UTF-8");
		} catch (IOException e) {
			Logger.exception(SOURCE, e);
		} finally {
			// close file
			if (fin != null) {
				// A failure to close is only logged, and the text already read is still returned.
				try {
					fin.close();
				} catch (IOException e) {
					Logger.exception(SOURCE, e);
				}
			}
		}
		return html != null ? html : "";
	}
}
