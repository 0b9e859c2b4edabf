package apps.inertiasketch;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Preferences screen for the sketch settings
 */
public class SketchPreferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	// speed
	public static String StylusSpeed = null;

	// dead zone
	public static String DeadZone = null;

	// variable pen size
	public static boolean VariablePenSize = true;

	// shake to erase
	public static boolean ShakeToErase = true;

	// local records
	private String mStylusSpeedTitle = null;
	private String mDeadZoneTitle = null;

	/**
	 * Called when the activity is created.
	 * </p>
	 * Implementation of PreferenceActivity.onCreate method
	 * @param savedInstanceState Bundle with a saved instance state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// hide status bar
		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					 WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// add preferences from resource
		addPreferencesFromResource(R.layout.sketch_preferences);

		// stylus speed
		ListPreference stList = (ListPreference)findPreference("stylus_speed");
		if(stList!=null){
			stList.setOnPreferenceChangeListener(this);
			// Keeps the bare title so the current value can be appended to it later without piling
			// up suffixes.
			mStylusSpeedTitle = stList.getTitle().toString();
		}
		ListPreference dzList = (ListPreference)findPreference("dead_zone");
		if(dzList!=null){
			dzList.setOnPreferenceChangeListener(this);
			mDeadZoneTitle = dzList.getTitle().toString();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// set stylus speed
		if(StylusSpeed==null){

			// get entry values
			String[] values = this.getResources().getStringArray(R.array.speed_entryvalues);
			// With no value yet, the second entry in the resource array is the default.
			StylusSpeed = values[1];
		}
		ListPreference stList = (ListPreference)findPreference("stylus_speed");
		if(stList!=null){
			stList.setTitle(mStylusSpeedTitle + ": " + StylusSpeed);
			stList.setValue(StylusSpeed);
		}

		// set dead zone
		if(DeadZone==null){

			// get entry values
			String[] values = this.getResources().getStringArray(R.array.deadzone_entryvalues);
			// Same default rule: the second deadzone entry.
			DeadZone = values[1];
		}
		ListPreference dzList = (ListPreference)findPreference("dead_zone");
		if(dzList!=null){
			dzList.setTitle(mDeadZoneTitle + ": " + DeadZone);
			dzList.setValue(DeadZone);
		}

		// variable pen size
		CheckBoxPreference vpenSize = (CheckBoxPreference)findPreference("variable_pen_size");
		if(vpenSize!=null){
			vpenSize.setChecked(VariablePenSize);
		}

		// shake to erase
		CheckBoxPreference shake2erase = (CheckBoxPreference)findPreference("shake_to_erase");
		if(shake2erase!=null){
			shake2erase.setChecked(ShakeToErase);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// get stylus speed
		ListPreference stList = (ListPreference)findPreference("stylus_speed");
		if(stList!=null){
			// Read back on pause so the static fields hold the user's final choice when this
			// screen closes.
			StylusSpeed = stList.getValue();
		}

		// get dead zone
		ListPreference dzList = (ListPreference)findPreference("dead_zone");
		if(dzList!=null){
			DeadZone = dzList.getValue();
		}

		// variable pen size
		CheckBoxPreference vpenSize = (CheckBoxPreference)findPreference("variable_pen_size");
		if(vpenSize!=null){
			VariablePenSize = vpenSize.isChecked();
		}

		// shake to erase
		CheckBoxPreference shake2erase = (CheckBoxPreference)findPreference("shake_to_erase");
		if(shake2erase!=null){
			ShakeToErase = shake2erase.isChecked();
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// stylus speed
		if(preference.getKey().equalsIgnoreCase("stylus_speed")){
			ListPreference lPref = (ListPreference)preference;
			// Updates the title at once so the new value shows before the screen is left.
			lPref.setTitle(mStylusSpeedTitle + ": " + newValue);

		// dead zone
		}else if(preference.getKey().equalsIgnoreCase("dead_zone")){
			ListPreference lPref = (ListPreference)preference;
			lPref.setTitle(mDeadZoneTitle + ": " + newValue);
		}

		// allow change
		return true;
	}
}
