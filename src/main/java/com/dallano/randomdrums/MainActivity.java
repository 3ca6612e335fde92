/*
 * Drives a five-track, sixteen-step drum grid: toggle buttons write each step into static boolean
 * arrays, and while playback is on a scheduled thread pool runs five BeatThread tasks and a
 * MetronomeThread at one period per step. Playback flag, tempo and step arrays are static, so they
 * outlive a recreated activity, and setupButtons copies the arrays back into the freshly bound
 * buttons. Tempo changes, restarts and resumes follow the same order: shut the scheduler down,
 * reset every track and the metronome, then build a new scheduler. Menu items toggle play,
 * randomize one track, clear the grid, open the tempo dialog or show information, and a
 * non-cancelable progress dialog stays up until onLoadComplete is called.
 */
package com.dallano.randomdrums;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements SoundPool.OnLoadCompleteListener {

	/**
	 * Per-track step grids of sixteen steps, index i being step i; they are static, so a recreated
	 * activity keeps the pattern and setupButtons re-checks the new buttons from them.
	 */
	public static final boolean[] kickStates = { false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false };
	public static final boolean[] snareStates = { false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false };
	public static final boolean[] hihatStates = { false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false };
	public static final boolean[] rideStates = { false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false };
	public static final boolean[] crashStates = { false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false };

	/**
	 * Button arrays mirror the state arrays slot for slot; setupButtons rebinds them to the
	 * current layout's views on every onCreate.
	 */
	private static final ToggleButton[] kickButtons = new ToggleButton[16];
	private static final ToggleButton[] snareButtons = new ToggleButton[16];
	private static final ToggleButton[] hihatButtons = new ToggleButton[16];
	private static final ToggleButton[] rideButtons = new ToggleButton[16];
	private static final ToggleButton[] crashButtons = new ToggleButton[16];

	/**
	 * Tempo in beats per minute; the dialog limits it to 60 to 250, which keeps the step period
	 * computed in startScheduler above zero.
	 */
	private static int bpm = 90;
	/**
	 * True while the user has playback on; static so it survives recreation, and onPause leaves it
	 * set so onResume knows to restart.
	 */
	private static boolean playing = false;
	/**
	 * Set once the loading dialog has been shown in this process, so a recreated activity does not
	 * show it again.
	 */
	private static boolean progressShown = false;

	/**
	 * Five BeatThread instances, one per track, filled in onCreate; resetPlayback casts each
	 * element back to BeatThread.
	 */
	private static Thread[] soundThreads;
	/**
	 * Replaced on every startScheduler, because an executor that has been shut down cannot accept
	 * tasks again.
	 */
	private static ScheduledExecutorService scheduler;
	private static MetronomeThread metronome;

	private Menu menu;
	private ProgressDialog progressDialog;

	/**
	 * One single-permit semaphore per track, held by that track's button listeners while they
	 * write a step and handed to that track's BeatThread in onCreate.
	 */
	private Semaphore kickLock = new Semaphore(1);
	private Semaphore snareLock = new Semaphore(1);
	private Semaphore hihatLock = new Semaphore(1);
	private Semaphore rideLock = new Semaphore(1);
	private Semaphore crashLock = new Semaphore(1);

	/**
	 * Applies picker changes without restarting playback on every intermediate value: while the
	 * wheel scrolls, values are only recorded, and the last one is applied when scrolling goes
	 * idle; a change that arrives while the state is already idle is applied at once.
	 */
	public class BpmListener implements NumberPicker.OnScrollListener, NumberPicker.OnValueChangeListener {

		private int scrollState = NumberPicker.OnScrollListener.SCROLL_STATE_IDLE;
		/**
		 * Starts at the current tempo, so going idle before any value change reapplies the same
		 * bpm.
		 */
		private int lastValue = bpm;

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			lastValue = newVal;
			if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
				setBpm(newVal);
			}
		}

		@Override
		public void onScrollStateChange(NumberPicker picker, int scrollState) {
			this.scrollState = scrollState;
			// Going idle applies the last recorded value; setBpm does not compare it with bpm, so
			// a running scheduler restarts even when the value is unchanged.
			if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
				setBpm(lastValue);
			}
		}
	}

	/**
	 * Null-checked because the dialog exists only after showProgress has run on this instance,
	 * which is skipped when progressShown was already set.
	 */
	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public Menu getMenu() {
		return menu;
	}

	/**
	 * Resets every track and then the metronome; callers stop the scheduler first or call it while
	 * it is not running, and soundThreads and metronome must already have been built in onCreate.
	 */
	private void resetPlayback() {
		for (Thread t : soundThreads) {
			((BeatThread) t).reset();
		}
		metronome.reset();
	}

	/**
	 * The step period is fixed when tasks are scheduled, so a new tempo only takes effect by
	 * stopping, resetting and rescheduling; while stopped the value is just stored for the next
	 * startScheduler.
	 */
	private void setBpm(int newBpm) {
		bpm = newBpm;
		if (playing) {
			stopScheduler();
			resetPlayback();
			startScheduler();
		}
	}

	/**
	 * Builds a fresh dialog on each call; the picker starts at the current bpm and stops at 60 and
	 * 250 instead of wrapping.
	 */
	public void showBpmDialog() {
		Dialog dialog = new Dialog(this);
		dialog.setTitle("BPM");
		dialog.setContentView(R.layout.dialog);

		Button button1 = (Button) dialog.findViewById(R.id.button1);
		final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
		picker.setMaxValue(250);
		picker.setMinValue(60);
		picker.setValue(bpm);
		picker.setWrapSelectorWheel(false);

		// The button applies whatever value the picker shows, even if the scroll listener already
		// applied it, then closes the dialog.
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setBpm(picker.getValue());
				dialog.dismiss();
			}
		});
		// One listener object handles both callbacks because they share scrollState and lastValue.
		final BpmListener listener = new BpmListener();
		picker.setOnValueChangedListener(listener);
		picker.setOnScrollListener(listener);

		CheckBox check = (CheckBox) dialog.findViewById(R.id.checkBox);
		// The checkbox reflects and toggles the metronome's enabled flag directly, whether or not
		// playback is running.
		check.setChecked(metronome.isMetronomeEnabled());
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				metronome.setMetronomeEnabled(isChecked);
			}
		});

		dialog.show();
	}

	/**
	 * Created lazily and then reused; indeterminate and not cancelable, so the user cannot close
	 * it before onLoadComplete dismisses it.
	 */
	public void showProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.show();
		progressShown = true;
	}

	/**
	 * For each track, binds the sixteen buttons, installs a listener that writes the step into the
	 * matching state array under that track's semaphore, labels the beat steps and checks each
	 * button from the saved state.
	 */
	private void setupButtons() {
		kickButtons[0] = (ToggleButton) findViewById(R.id.kick_button1);
		kickButtons[1] = (ToggleButton) findViewById(R.id.kick_button2);
		kickButtons[2] = (ToggleButton) findViewById(R.id.kick_button3);
		kickButtons[3] = (ToggleButton) findViewById(R.id.kick_button4);
		kickButtons[4] = (ToggleButton) findViewById(R.id.kick_button5);
		kickButtons[5] = (ToggleButton) findViewById(R.id.kick_button6);
		kickButtons[6] = (ToggleButton) findViewById(R.id.kick_button7);
		kickButtons[7] = (ToggleButton) findViewById(R.id.kick_button8);
		kickButtons[8] = (ToggleButton) findViewById(R.id.kick_button9);
		kickButtons[9] = (ToggleButton) findViewById(R.id.kick_button10);
		kickButtons[10] = (ToggleButton) findViewById(R.id.kick_button11);
		kickButtons[11] = (ToggleButton) findViewById(R.id.kick_button12);
		kickButtons[12] = (ToggleButton) findViewById(R.id.kick_button13);
		kickButtons[13] = (ToggleButton) findViewById(R.id.kick_button14);
		kickButtons[14] = (ToggleButton) findViewById(R.id.kick_button15);
		kickButtons[15] = (ToggleButton) findViewById(R.id.kick_button16);

		for (int i = 0; i < kickButtons.length; i++) {
			final int slot = i;
			kickButtons[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// If acquire is interrupted, the assignment is skipped and only the stack
					// trace is printed.
					try {
						kickLock.acquire();
						kickStates[slot] = isChecked;
						kickLock.release();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			// Steps 0, 4, 8 and 12, the first of each group of four, show a dash; the other twelve
			// have no text.
			if (i % 4 == 0) {
				kickButtons[i].setText("-");
				kickButtons[i].setTextOn("-");
				kickButtons[i].setTextOff("-");
			} else {
				kickButtons[i].setText(null);
				kickButtons[i].setTextOn(null);
				kickButtons[i].setTextOff(null);
			}
			// Tapping a step plays no system click sound.
			kickButtons[i].setSoundEffectsEnabled(false);

			// Set after the listener is attached, so when the check state changes the listener
			// runs and writes the same value back under the lock.
			kickButtons[i].setChecked(kickStates[i]);
		}

		snareButtons[0] = (ToggleButton) findViewById(R.id.snare_button1);
		snareButtons[1] = (ToggleButton) findViewById(R.id.snare_button2);
		snareButtons[2] = (ToggleButton) findViewById(R.id.snare_button3);
		snareButtons[3] = (ToggleButton) findViewById(R.id.snare_button4);
		snareButtons[4] = (ToggleButton) findViewById(R.id.snare_button5);
		snareButtons[5] = (ToggleButton) findViewById(R.id.snare_button6);
		snareButtons[6] = (ToggleButton) findViewById(R.id.snare_button7);
		snareButtons[7] = (ToggleButton) findViewById(R.id.snare_button8);
		snareButtons[8] = (ToggleButton) findViewById(R.id.snare_button9);
		snareButtons[9] = (ToggleButton) findViewById(R.id.snare_button10);
		snareButtons[10] = (ToggleButton) findViewById(R.id.snare_button11);
		snareButtons[11] = (ToggleButton) findViewById(R.id.snare_button12);
		snareButtons[12] = (ToggleButton) findViewById(R.id.snare_button13);
		snareButtons[13] = (ToggleButton) findViewById(R.id.snare_button14);
		snareButtons[14] = (ToggleButton) findViewById(R.id.snare_button15);
		snareButtons[15] = (ToggleButton) findViewById(R.id.snare_button16);

		for (int i = 0; i < snareButtons.length; i++) {
			final int slot = i;
			snareButtons[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						snareLock.acquire();
						snareStates[slot] = isChecked;
						snareLock.release();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			if (i % 4 == 0) {
				snareButtons[i].setText("-");
				snareButtons[i].setTextOn("-");
				snareButtons[i].setTextOff("-");
			} else {
				snareButtons[i].setText(null);
				snareButtons[i].setTextOn(null);
				snareButtons[i].setTextOff(null);
			}
			snareButtons[i].setSoundEffectsEnabled(false);

			snareButtons[i].setChecked(snareStates[i]);
		}

		hihatButtons[0] = (ToggleButton) findViewById(R.id.hihat_button1);
		hihatButtons[1] = (ToggleButton) findViewById(R.id.hihat_button2);
		hihatButtons[2] = (ToggleButton) findViewById(R.id.hihat_button3);
		hihatButtons[3] = (ToggleButton) findViewById(R.id.hihat_button4);
		hihatButtons[4] = (ToggleButton) findViewById(R.id.hihat_button5);
		hihatButtons[5] = (ToggleButton) findViewById(R.id.hihat_button6);
		hihatButtons[6] = (ToggleButton) findViewById(R.id.hihat_button7);
		hihatButtons[7] = (ToggleButton) findViewById(R.id.hihat_button8);
		hihatButtons[8] = (ToggleButton) findViewById(R.id.hihat_button9);
		hihatButtons[9] = (ToggleButton) findViewById(R.id.hihat_button10);
		hihatButtons[10] = (ToggleButton) findViewById(R.id.hihat_button11);
		hihatButtons[11] = (ToggleButton) findViewById(R.id.hihat_button12);
		hihatButtons[12] = (ToggleButton) findViewById(R.id.hihat_button13);
		hihatButtons[13] = (ToggleButton) findViewById(R.id.hihat_button14);
		hihatButtons[14] = (ToggleButton) findViewById(R.id.hihat_button15);
		hihatButtons[15] = (ToggleButton) findViewById(R.id.hihat_button16);

		for (int i = 0; i < snareButtons.length; i++) {
			final int slot = i;
			hihatButtons[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						hihatLock.acquire();
						hihatStates[slot] = isChecked;
						hihatLock.release();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			if (i % 4 == 0) {
				hihatButtons[i].setText("-");
				hihatButtons[i].setTextOn("-");
				hihatButtons[i].setTextOff("-");
			} else {
				hihatButtons[i].setText(null);
				hihatButtons[i].setTextOn(null);
				hihatButtons[i].setTextOff(null);
			}
			hihatButtons[i].setSoundEffectsEnabled(false);

			hihatButtons[i].setChecked(hihatStates[i]);
		}

		rideButtons[0] = (ToggleButton) findViewById(R.id.ride_button1);
		rideButtons[1] = (ToggleButton) findViewById(R.id.ride_button2);
		rideButtons[2] = (ToggleButton) findViewById(R.id.ride_button3);
		rideButtons[3] = (ToggleButton) findViewById(R.id.ride_button4);
		rideButtons[4] = (ToggleButton) findViewById(R.id.ride_button5);
		rideButtons[5] = (ToggleButton) findViewById(R.id.ride_button6);
		rideButtons[6] = (ToggleButton) findViewById(R.id.ride_button7);
		rideButtons[7] = (ToggleButton) findViewById(R.id.ride_button8);
		rideButtons[8] = (ToggleButton) findViewById(R.id.ride_button9);
		rideButtons[9] = (ToggleButton) findViewById(R.id.ride_button10);
		rideButtons[10] = (ToggleButton) findViewById(R.id.ride_button11);
		rideButtons[11] = (ToggleButton) findViewById(R.id.ride_button12);
		rideButtons[12] = (ToggleButton) findViewById(R.id.ride_button13);
		rideButtons[13] = (ToggleButton) findViewById(R.id.ride_button14);
		rideButtons[14] = (ToggleButton) findViewById(R.id.ride_button15);
		rideButtons[15] = (ToggleButton) findViewById(R.id.ride_button16);

		for (int i = 0; i < snareButtons.length; i++) {
			final int slot = i;
			rideButtons[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						rideLock.acquire();
						rideStates[slot] = isChecked;
						rideLock.release();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			if (i % 4 == 0) {
				rideButtons[i].setText("-");
				rideButtons[i].setTextOn("-");
				rideButtons[i].setTextOff("-");
			} else {
				rideButtons[i].setText(null);
				rideButtons[i].setTextOn(null);
				rideButtons[i].setTextOff(null);
			}
			rideButtons[i].setSoundEffectsEnabled(false);

			rideButtons[i].setChecked(rideStates[i]);
		}

		crashButtons[0] = (ToggleButton) findViewById(R.id.crash_button1);
		crashButtons[1] = (ToggleButton) findViewById(R.id.crash_button2);
		crashButtons[2] = (ToggleButton) findViewById(R.id.crash_button3);
		crashButtons[3] = (ToggleButton) findViewById(R.id.crash_button4);
		crashButtons[4] = (ToggleButton) findViewById(R.id.crash_button5);
		crashButtons[5] = (ToggleButton) findViewById(R.id.crash_button6);
		crashButtons[6] = (ToggleButton) findViewById(R.id.crash_button7);
		crashButtons[7] = (ToggleButton) findViewById(R.id.crash_button8);
		crashButtons[8] = (ToggleButton) findViewById(R.id.crash_button9);
		crashButtons[9] = (ToggleButton) findViewById(R.id.crash_button10);
		crashButtons[10] = (ToggleButton) findViewById(R.id.crash_button11);
		crashButtons[11] = (ToggleButton) findViewById(R.id.crash_button12);
		crashButtons[12] = (ToggleButton) findViewById(R.id.crash_button13);
		crashButtons[13] = (ToggleButton) findViewById(R.id.crash_button14);
		crashButtons[14] = (ToggleButton) findViewById(R.id.crash_button15);
		crashButtons[15] = (ToggleButton) findViewById(R.id.crash_button16);

		for (int i = 0; i < snareButtons.length; i++) {
			final int slot = i;
			crashButtons[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						crashLock.acquire();
						crashStates[slot] = isChecked;
						crashLock.release();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			if (i % 4 == 0) {
				crashButtons[i].setText("-");
				crashButtons[i].setTextOn("-");
				crashButtons[i].setTextOff("-");
			} else {
				crashButtons[i].setText(null);
				crashButtons[i].setTextOn(null);
				crashButtons[i].setTextOff(null);
			}
			crashButtons[i].setSoundEffectsEnabled(false);

			crashButtons[i].setChecked(crashStates[i]);
		}
	}

	private void showInfoDialog() {
		AlertDialog infoDialog = new AlertDialog.Builder(this).create();
		infoDialog.setTitle(getString(R.string.information));
		infoDialog.setMessage(getString(R.string.info_text));
		infoDialog.setIcon(R.drawable.ic_info_black);

		infoDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		infoDialog.show();

	}

	/**
	 * Lets the user pick one track to randomize; list positions 0 to 4 are kick, snare, hihat,
	 * ride and crash, matching the which branches below.
	 */
	private void showRandomDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.randomize_select) + ":");

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
		arrayAdapter.add(getResources().getString(R.string.kick));
		arrayAdapter.add(getResources().getString(R.string.snare));
		arrayAdapter.add(getResources().getString(R.string.hihat));
		arrayAdapter.add(getResources().getString(R.string.ride));
		arrayAdapter.add(getResources().getString(R.string.crash));

		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int x = 0;
				Random r = new Random();
				// Target number of hits, from 1 to 8 inclusive.
				int max = r.nextInt(8) + 1;
				if (which == 0) {
					// The track is cleared first, so the result holds only the new random hits.
					for (int i = 0; i < MainActivity.kickStates.length; i++) {
						MainActivity.kickStates[i] = false;
						MainActivity.kickButtons[i].setChecked(false);
					}
					for (int count = 0; count < max; count++) {
						x = r.nextInt(16);
						// A slot that is already set does not count: max grows by one so the loop
						// draws once more. Example: max 3 with draws 5, 5, 9, 2 takes four
						// iterations and sets steps 2, 5 and 9. With at most 8 hits out of 16
						// slots, a free slot always remains.
						if (!MainActivity.kickStates[x]) {
							MainActivity.kickStates[x] = true;
							MainActivity.kickButtons[x].setChecked(true);
						} else
							max++;
					}
				} else if (which == 1) {
					for (int i = 0; i < MainActivity.snareStates.length; i++) {
						snareStates[i] = false;
						MainActivity.snareButtons[i].setChecked(false);
					}
					for (int count = 0; count < max; count++) {
						x = r.nextInt(16);
						if (!MainActivity.snareStates[x]) {
							MainActivity.snareStates[x] = true;
							MainActivity.snareButtons[x].setChecked(true);
						} else
							max++;
					}
				} else if (which == 2) {
					for (int i = 0; i < MainActivity.hihatStates.length; i++) {
						MainActivity.hihatStates[i] = false;
						MainActivity.hihatButtons[i].setChecked(false);
					}
					for (int count = 0; count < max; count++) {
						x = r.nextInt(16);
						if (!MainActivity.hihatStates[x]) {
							MainActivity.hihatStates[x] = true;
							MainActivity.hihatButtons[x].setChecked(true);
						} else
							max++;
					}
				} else if (which == 3) {
					for (int i = 0; i < MainActivity.rideStates.length; i++) {
						MainActivity.rideStates[i] = false;
						MainActivity.rideButtons[i].setChecked(false);
					}
					for (int count = 0; count < max; count++) {
						x = r.nextInt(16);
						if (!MainActivity.rideStates[x]) {
							MainActivity.rideStates[x] = true;
							MainActivity.rideButtons[x].setChecked(true);
						} else
							max++;
					}
				} else if (which == 4) {
					for (int i = 0; i < MainActivity.crashStates.length; i++) {
						MainActivity.crashStates[i] = false;
						MainActivity.crashButtons[i].setChecked(false);
					}
					for (int count = 0; count < max; count++) {
						x = r.nextInt(16);
						if (!MainActivity.crashStates[x]) {
							MainActivity.crashStates[x] = true;
							MainActivity.crashButtons[x].setChecked(true);
						} else
							max++;
					}
				}
			}
		});
		builder.show();
	}

	/**
	 * Schedules the five track tasks and the metronome on a six-thread pool, one thread per task,
	 * all starting at once with a period of a quarter beat, 60000 / (bpm * 4) ms with integer
	 * division, so sixteen steps span four beats. At 90 bpm that is 60000 / 360 = 166 ms; at 60
	 * bpm 250 ms; at 250 bpm 60 ms.
	 */
	private void startScheduler() {
		scheduler = Executors.newScheduledThreadPool(6);

		// Fixed-rate scheduling keeps each task on its time grid; if a run overruns, later runs of
		// that task start late instead of overlapping.
		scheduler.scheduleAtFixedRate(soundThreads[0], 0, 60000 / (bpm * 4), TimeUnit.MILLISECONDS);
		scheduler.scheduleAtFixedRate(soundThreads[1], 0, 60000 / (bpm * 4), TimeUnit.MILLISECONDS);
		scheduler.scheduleAtFixedRate(soundThreads[2], 0, 60000 / (bpm * 4), TimeUnit.MILLISECONDS);
		scheduler.scheduleAtFixedRate(soundThreads[3], 0, 60000 / (bpm * 4), TimeUnit.MILLISECONDS);
		scheduler.scheduleAtFixedRate(soundThreads[4], 0, 60000 / (bpm * 4), TimeUnit.MILLISECONDS);

		// The metronome is scheduled at the same step period as the tracks, whether or not it is
		// enabled.
		scheduler.scheduleAtFixedRate(metronome, 0, 60000 / (bpm * 4), TimeUnit.MILLISECONDS);
	}

	/**
	 * shutdown stops further periodic runs but neither waits for nor interrupts a run already
	 * executing.
	 */
	private void stopScheduler() {
		scheduler.shutdown();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_grid);

		setupButtons();
		// progressShown is static, so the loading dialog appears only on the first onCreate in the
		// process, not when the activity is recreated.
		if (!progressShown) {
			showProgress();
		}
		MobileAds.initialize(this);

		AdView av = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		av.loadAd(adRequest);

		AppRater.checkAndShowRateDialog(this);

		// Array order is kick, snare, hihat, crash, ride while the index arguments run 0, 1, 2, 4,
		// 3, each index going with its own lock (crashLock with 4, rideLock with 3);
		// startScheduler and resetPlayback treat all five alike, so the array order does not
		// matter.
		soundThreads = new Thread[] { new BeatThread(kickLock, 0, this), new BeatThread(snareLock, 1, this),
				new BeatThread(hihatLock, 2, this), new BeatThread(crashLock, 4, this),
				new BeatThread(rideLock, 3, this) };
		// Created anew on every onCreate, like soundThreads, and bound to this activity.
		metronome = new MetronomeThread(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		SoundPlayer.getInstance(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.tab_menu, menu);
		this.menu = menu;
		// playing survives recreation, so a rebuilt menu starts with the pause icon when playback
		// is on.
		if (playing) {
			menu.findItem(R.id.play).setIcon(R.drawable.ic_pause);
		}
		return true;
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		dismissProgress();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.play:
			// The icon shows the action a tap will take: play while stopped, pause while running.
			if (playing) {
				item.setIcon(R.drawable.ic_play);
				playing = false;
				stopScheduler();
			} else {
				item.setIcon(R.drawable.ic_pause);
				playing = true;
				startScheduler();
			}
			return true;
		case R.id.random:
			showRandomDialog();
			return true;
		case R.id.restart:
			// Restart resets the tracks and metronome in either state; when playing, the scheduler
			// is stopped around the reset and restarted at the current bpm.
			if (playing) {
				stopScheduler();
			}
			resetPlayback();
			if (playing) {
				startScheduler();
			}
			return true;
		case R.id.clear:
			// Clears all sixteen steps of all five tracks in both the arrays and the buttons;
			// setChecked(false) fires a listener only for a button that was checked.
			for (int i = 0; i < 16; i++) {
				kickStates[i] = false;
				snareStates[i] = false;
				hihatStates[i] = false;
				rideStates[i] = false;
				crashStates[i] = false;

				kickButtons[i].setChecked(false);
				snareButtons[i].setChecked(false);
				hihatButtons[i].setChecked(false);
				rideButtons[i].setChecked(false);
				crashButtons[i].setChecked(false);
			}
			return true;
		case R.id.metronome:
			showBpmDialog();
			return true;
		case R.id.info:
			showInfoDialog();
			return true;
		// Unknown items are also reported as handled.
		default:
			return true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onPause shut the scheduler down, so resuming resets the tracks and starts a new one.
		// Playback always starts again from the first step.
		if (playing) {
			resetPlayback();
			startScheduler();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Playback stops while the activity is paused. The playing flag stays set, so
		// onResume can restart it.
		if (playing) {
			stopScheduler();
		}
	}
}
