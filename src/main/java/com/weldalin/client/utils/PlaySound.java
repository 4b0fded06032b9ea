package com.weldalin.client.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.weldalin.profitaxi.client.R;

public class PlaySound {
	private SoundPool soundPool;
	private int soundIDBuzz;
    private int soundIDChat;
    
	private boolean soundsLoaded = false;
    /**
     * Codes for play(), not SoundPool sample IDs.
     */
    public static final int SOUND_ID_BUZZ = 1;
    public static final int SOUND_ID_CHAT = 2;

	private float volume;
	private float maxVolume;

	private Context context;

	public PlaySound(Context context) {

		this.context = context;

		// Set up sound effects
		loadSounds();

		// Get the sound volume
		volume = getVolume();
	}

	// Load the sounds
	private void loadSounds() {
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

		// When Sound Pool completes a load it calls onLoadComplete
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			// Set on any completion, whatever its status, so the other sound may still be loading
			// when play() first runs.
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				// Set as soon as the first sound has finished loading
				soundsLoaded = true;
			}
		});

		// Load the sounds
        soundIDBuzz = soundPool.load(this.context, R.raw.car_horn, 1);
        soundIDChat = soundPool.load(this.context, R.raw.rt10_tinkerbell, 1);
	}

	/**
	 * Calls before the first load completes are dropped silently, as are any other codes.
	 */
	public void play(int sound) {
		if (soundsLoaded) {
			switch (sound) {
			case SOUND_ID_BUZZ:
				soundPool.play(soundIDBuzz, volume, volume, 1, 0, 1F);
				break;
			case SOUND_ID_CHAT:
				soundPool.play(soundIDChat, volume, volume, 1, 0, 1F);
				break;
			}
		}
	}

	// Get the volume
	private float getVolume() {
		AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Scales the stream level to SoundPool's 0 to 1 range, e.g. 7 of 15 gives about 0.47. It
		// is read once in the constructor, so later volume changes are not picked up.
		return actualVolume / maxVolume;
	}

}
