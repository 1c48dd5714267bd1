package com.smart.calculator.vault;

import android.app.Activity;

/**
 * Settings screen opened from the vault's settings button. The app has no settings yet, so it
 * shows only its title.
 */
public class SettingsActivity extends Activity {
}
