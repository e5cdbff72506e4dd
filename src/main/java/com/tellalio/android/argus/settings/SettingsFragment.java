package com.tellalio.android.argus.settings;

import com.tellalio.android.argus.fragments.OptionsFragment;

/**
 * The option rows of a settings screen, filled by {@link SettingsHelper}.
 */
public class SettingsFragment extends OptionsFragment {
}
