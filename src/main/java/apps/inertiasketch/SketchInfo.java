package apps.inertiasketch;

import android.app.Activity;
import android.os.Bundle;

/**
 * Help screen: shows the info text
 */
public class SketchInfo extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The info layout holds main_info_text, which shows the infotext string.
		setContentView(R.layout.info);
	}
}
