/*
 * Builds the equalizer screen from the live Data.eq and Data.bb effects: one switch that enables
 * both, one seek bar created per band the equalizer reports, and a fixed bass-boost bar. Every
 * change is applied to the effect at once and committed to the default SharedPreferences, so the
 * running sound and the saved values stay in step. onCreate needs Data.eq and Data.bb to exist
 * before it runs, because it reads their band count and level range.
 */
package com.lantevo.scasmartcarassistant;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Equalizer switch, one slider per band of Data.eq and the bass boost. Everything is saved under
 * the keys Data.setEqualizerSavedConfig reads for each new player.
 */
public class EqualizerActivity extends Activity {

	/**
	 * The switch is initialised from this static field, not from the stored "eqEnabled"
	 * preference, so the field must already hold the right value when the screen opens.
	 */
	static boolean eqEnabled;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equalizer);
		findViewById(R.id.equalizerLayout).setBackgroundColor(Data.mainBackgroundColor);
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		Switch swEqualizer = (Switch) findViewById(R.id.swEqualizer);
		swEqualizer.setChecked(eqEnabled);
		swEqualizer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				eqEnabled = isChecked;
				// The switch turns the equalizer and the bass boost on or off together.
				sp.edit().putBoolean("eqEnabled", isChecked).commit();
				Data.eq.setEnabled(isChecked);
				Data.bb.setEnabled(isChecked);
			}
		});

		// Band sliders run from the lowest level of the range at 0 to the highest at max.
		final short minLevel = Data.eq.getBandLevelRange()[0];
		short maxLevel = Data.eq.getBandLevelRange()[1];
		LinearLayout llBands = (LinearLayout) findViewById(R.id.llBands);
		for (short band = 0; band < Data.eq.getNumberOfBands(); band++) {
			// The loop index is copied into a final variable so each listener keeps its own band
			// number.
			final short b = band;
			TextView label = new TextView(this);
			label.setText(getString(R.string.band) + (band + 1));
			label.setTextColor(Data.textColor);
			llBands.addView(label);
			SeekBar sbBand = new SeekBar(this);
			sbBand.setMax(maxLevel - minLevel);
			// Stored levels are absolute, so subtracting minLevel turns them into progress. With a
			// range of -1500..1500 the bar's max is 3000, and a stored 0 (also the default) shows
			// as 1500, the middle.
			sbBand.setProgress(sp.getInt("equalizer_user_band" + band, 0) - minLevel);
			sbBand.setOnSeekBarChangeListener(new SeekBarListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Adding minLevel back reverses the mapping. In the same example, progress 0
					// is stored as -1500.
					short level = (short) (progress + minLevel);
					Data.eq.setBandLevel(b, level);
					sp.edit().putInt("equalizer_user_band" + b, level).commit();
				}
			});
			llBands.addView(sbBand);
		}

		SeekBar sbBassBoost = (SeekBar) findViewById(R.id.sbBassBoost);
		// Bass-boost progress is passed straight to setStrength and saved unchanged, with no
		// offset like the bands have.
		sbBassBoost.setProgress(sp.getInt("bass_boost", 0));
		sbBassBoost.setOnSeekBarChangeListener(new SeekBarListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Data.bb.setStrength((short) progress);
				sp.edit().putInt("bass_boost", progress).commit();
			}
		});
	}

	/**
	 * Empty touch callbacks, so each listener above only has to supply onProgressChanged.
	 */
	private abstract static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
}
