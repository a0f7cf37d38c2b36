/*
 * Plays one looping background track in players[0], short effects through a SoundPool, and
 * vibration. A track name is first looked up as a "drawable" resource; if none exists, it is
 * opened as a file in the app's external or internal files directory. Fades are driven by
 * update(), which is meant to be called once per frame: it steps currentVolume toward targetVolume
 * and reapplies musicVolume scaled by it. setActivity must be called before any load or play,
 * because resources are looked up through the activity, and initSound must be called before
 * loadSound or playEffect. pause saves the track and its position and releases the players, and
 * resume restarts from there.
 */
package jp.co.cymevan.library;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import java.io.File;
import java.io.FileInputStream;

/**
 * サウンドとバイブレーションを管理するためのクラスです。
 *
 */
public final class SoundManager implements MediaPlayer.OnCompletionListener {

	// サウンド管理
	private Context context;
	private int state;
	public int musicVolume;
	private SoundPool soundPool;
	private int[] soundIds;
	private int[] streamIds;
	/**
	 * Number of effect slots; it sizes both soundIds and streamIds.
	 */
	private int maxStreams; // 効果音のスロット数
	public int effectVolume;
	private Activity activity;
	/**
	 * Volume change per update call; positive fades in, negative fades out, and zero means no fade
	 * is running.
	 */
	public float fadeStep;
	/**
	 * Fade level from 0 to 100, multiplied with musicVolume when it is applied to the player.
	 */
	public float currentVolume;
	public float targetVolume;
	public String currentSound = null;
	public boolean pauseFlag = false;
	private int savedPosition = 0;
	private String savedSound = null;
	/**
	 * Index 0 holds the background track; indexes 1 to 4 are only released in pause and given a
	 * new volume in setEffectVolume.
	 */
	public MediaPlayer[] players = new MediaPlayer[5];
	private Vibrator vibrator;
	public boolean pendingRestart;
	public boolean useExternalStorage = false;


	protected final void update() {
		if (this.fadeStep != 0.0f) {
			this.currentVolume += this.fadeStep;
			// The overshoot is clamped to the target, e.g. stepping 2 from 99 toward 100 gives
			// 101, which is clamped back to 100.
			if (this.fadeStep > 0.0f && this.currentVolume >= this.targetVolume) {
				this.currentVolume = this.targetVolume;
				this.fadeStep = 0.0f;
			}
			if (this.fadeStep < 0.0f && this.currentVolume <= this.targetVolume) {
				this.currentVolume = this.targetVolume;
				this.fadeStep = 0.0f;
				// A fade-out that reaches silence releases the player instead of leaving a muted
				// track running.
				if (this.currentVolume == 0.0f) {
					stopMusic();
				}
			}
			setMusicVolume(this.musicVolume);
		}
		// The flag stays set if seeking or starting throws, so the restart is tried again on the
		// next update.
		if (this.pendingRestart) {
			if (this.players[0] == null) {
				this.pendingRestart = false;
				return;
			}
			try {
				this.players[0].seekTo(0);
				this.players[0].start();
				this.pendingRestart = false;
			} catch (Exception ignore) {
			}
		}
	}

	@Override
	public final void onCompletion(MediaPlayer mediaPlayer) {
		if (this.players[0] == null ) {
			
		}
	}

	private void startMusic(String name, int position) {
		int identifier;
		try {
			FileInputStream fileInputStream = null;
			// An identifier of 0 means no resource has that name, so the track is read from a file
			// instead.
			identifier = this.activity.getResources().getIdentifier(name, "drawable", this.activity.getPackageName());
			if (identifier == 0) {
				this.players[0] = new MediaPlayer();
				String directory = this.useExternalStorage
						? this.context.getExternalFilesDir(null).getAbsolutePath() + "/"
						: this.context.getFileStreamPath("").getAbsolutePath() + "/";
				File file = new File(directory + name);
				try {
					fileInputStream = new FileInputStream(file);//ロード先
					this.players[0].setDataSource(fileInputStream.getFD());
					this.players[0].prepare();
				} catch (Exception ex) {
					if (fileInputStream != null) {
						fileInputStream.close();
					}
					fileInputStream = null;
				} catch (Throwable th) {
					if (fileInputStream != null) {
						fileInputStream.close();
					}
					throw th;
				}
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} else {
				this.players[0] = MediaPlayer.create(this.context, identifier);
			}
			// The volume is applied before start so the first audio already uses the current fade
			// level.
			setMusicVolume(this.musicVolume);
			this.players[0].seekTo(position);
			this.players[0].start();
			this.players[0].setLooping(true);
			this.currentSound = name;
		} catch (Exception ignore) {
		}
	}

	private void playMusic(String name, int position) {
		// Asking for the track that is already playing does nothing, so repeated calls do not
		// restart it.
		if (this.currentSound == null || !this.currentSound.equals(name)) {
			stopMusic();
			fadeTo(100, 0);
			startMusic(name, position);
		}
	}

	public SoundManager(Context context) {
		this.context = context;
		this.state = 0;
		this.musicVolume = 100;
		this.effectVolume = 100;
		this.fadeStep = 0.0f;
		this.currentVolume = 100.0f;
		this.targetVolume = 100.0f;
		this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
		this.pendingRestart = false;
		this.useExternalStorage = false;
	}

	protected final void resume() {
		if (this.savedSound != null) {
			// playMusic does not skip this call, because pause released the player and cleared
			// currentSound through stopMusic.
			playMusic(this.savedSound, this.savedPosition);
		}
	}

	protected final void pause() {
		// The position must be read before stopMusic releases the player.
		this.savedPosition = this.players[0] == null ? 0 : this.players[0].getCurrentPosition();
		this.savedSound = this.currentSound;
		stopMusic();
		if (this.streamIds != null) {
			for (int i = 0; i < this.maxStreams; i++) {
				if (this.streamIds[i] >= 0) {
					this.soundPool.stop(this.streamIds[i]);
					this.streamIds[i] = -1;
				}
			}
		}
		for (int i = 0; i < 4; i++) {
			if (this.players[i + 1] != null) {
				try {
					this.players[i + 1].release();
					this.players[i + 1] = null;
				} catch (Exception ex) {
				}
			}
		}
	}

	public final void vibrate(int millis) {
		this.vibrator.vibrate(millis);
	}

	public final void loadSound(String name, int index) {
		if (this.soundIds[index] < 0) {
			int identifier = this.activity.getResources().getIdentifier(name, "drawable", this.activity.getPackageName());
			// A slot is loaded only while it still holds -1, so loading the same slot twice keeps
			// the first sound.
			this.soundIds[index] = this.soundPool.load(this.context, identifier, 1);
		}
	}

	public final void playBgm(String name) {
		// A single space as the name means "no music" and stops the current track.
		if (name.equals(" ")) {
			stopMusic();
		} else {
			playMusic(name, 0);
		}
	}

	public final void playBgmWithFade(String name, int fadeIn) {
		if (this.currentSound == null || !this.currentSound.equals(name)) {
			stopMusic();
			if (fadeIn > 0) {
				// The track starts silent and fades to full over fadeIn updates, e.g. fadeIn 50
				// gives a step of 2 per update.
				this.currentVolume = 0.0f;
				fadeTo(100, fadeIn);
			}
			if (!name.equals(" ")) {
				startMusic(name, 0);
			}
		}
	}

	public final void stopMusic() {
		fadeTo(100, 0);
		if (this.players[0] != null) {
			try {
				this.players[0].setOnCompletionListener(null);
				this.players[0].release();
				this.players[0] = null;
				this.currentSound = null;
				this.pendingRestart = false;
			} catch (Exception ignore) {
			}
		}
	}

	public final void stopMusicFade(int frames) {
		if (frames > 0) {
			// currentSound is cleared at once so that requesting the same track restarts it; the
			// player keeps sounding until update brings the level to zero and calls stopMusic.
			this.currentSound = null;
			fadeTo(0, frames);
			return;
		}
		stopMusic();
	}

	public final void setMusicVolume(int volume) {
		this.musicVolume = volume;
		if (this.players[0] != null) {
			// Both values run from 0 to 100, so their product divided by 10000 gives 0 to 1, e.g.
			// volume 80 at fade level 50 gives 0.4.
			this.players[0].setVolume((volume * this.currentVolume) / 10000.0f, (volume * this.currentVolume)
					/ 10000.0f);
		}
	}

	public final void fadeTo(int volume, int frames) {
		this.targetVolume = volume;
		if (frames > 0) {
			if (this.currentVolume > this.targetVolume) {
				// The step is always 100/frames whatever the distance, so fading from 100 to 50
				// over 10 frames ends after 5 updates.
				this.fadeStep = -100.0f / frames;
			} else if (this.currentVolume < this.targetVolume) {
				this.fadeStep = 100.0f / frames;
			}
		} else {
			// With no frames, the level jumps straight to the target and any running fade stops.
			this.fadeStep = 0.0f;
			this.currentVolume = volume;
		}
	}

	public final int playEffect(int index) {
		if (this.soundPool == null || this.soundIds == null) {
			return -1;
		}
		// Each slot plays one sound at a time, so its previous stream is stopped first.
		if (this.streamIds[index] >= 0) {
			this.soundPool.stop(this.streamIds[index]);
		}
		// effectVolume from 0 to 100 maps to a 0 to 1 gain on both channels, played once at normal
		// rate.
		this.streamIds[index] = this.soundPool.play(this.soundIds[index], this.effectVolume / 100.0f, this.effectVolume / 100.0f, 0, 0, 1.0f);
		return this.streamIds[index];
	}

	public final void setEffectVolume(int volume) {
		this.effectVolume = volume;
		// Only players 1 to 4 change at once; SoundPool effects pick up the new volume on their
		// next playEffect.
		for (int i = 1; i < 5; i++) {
			if (this.players[i] != null) {
				this.players[i].setVolume(volume / 100.0f, volume / 100.0f);
			}
		}
	}

	public final void initSound() {
		// At most 10 effects sound together, while there are 39 slots; -1 marks an empty slot or
		// no running stream.
		this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		this.maxStreams = 39;
		this.soundIds = new int[this.maxStreams];
		this.streamIds = new int[this.maxStreams];
		for (int i = 0; i < this.maxStreams; i++) {
			this.soundIds[i] = -1;
			this.streamIds[i] = -1;
		}
	}

	public final void setActivity(Activity activity) {
		this.activity = activity;
	}

}
