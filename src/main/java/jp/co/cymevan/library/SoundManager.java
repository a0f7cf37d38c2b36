package jp.co.cymevan.library;

import android.app.Activity;
import android.content.Context;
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
	private int maxStreams; // 効果音のスロット数
	public int effectVolume;
	private Activity activity;
	public float fadeStep;
	public float currentVolume;
	public float targetVolume;
	public String currentSound = null;
	public boolean pauseFlag = false;
	private int savedPosition = 0;
	private String savedSound = null;
	public MediaPlayer[] players = new MediaPlayer[5];
	private Vibrator vibrator;
	public boolean pendingRestart;
	public boolean useExternalStorage = false;


	protected final void update() {
		if (this.fadeStep != 0.0f) {
			this.currentVolume += this.fadeStep;
			if (this.fadeStep > 0.0f && this.currentVolume >= this.targetVolume) {
				this.currentVolume = this.targetVolume;
				this.fadeStep = 0.0f;
			}
			if (this.fadeStep < 0.0f && this.currentVolume <= this.targetVolume) {
				this.currentVolume = this.targetVolume;
				this.fadeStep = 0.0f;
				if (this.currentVolume == 0.0f) {
					stopMusic();
				}
			}
			setMusicVolume(this.musicVolume);
		}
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

	private void startMusic(String str, int i2) {
		int identifier;
		try {
			FileInputStream fileInputStream = null;
			identifier = this.activity.getResources().getIdentifier(str, "drawable", this.activity.getPackageName());
			if (identifier == 0) {
				this.players[0] = new MediaPlayer();
				String str2 = this.useExternalStorage
						? String.valueOf(String.valueOf(this.context.getExternalFilesDir(null).getAbsolutePath()) + "/")
						: String.valueOf(String.valueOf(this.context.getFileStreamPath("").getAbsolutePath()) + "/");
				File file = new File(String.valueOf(str2) + str);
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
			setMusicVolume(this.musicVolume);
			this.players[0].seekTo(i2);
			this.players[0].start();
			this.players[0].setLooping(true);
			this.currentSound = str;
		} catch (Exception ignore) {
		}
	}

	private void playMusic(String str, int i2) {
		if (this.currentSound == null || !this.currentSound.equals(str)) {
			stopMusic();
			fadeTo(100, 0);
			startMusic(str, i2);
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
		this.vibrator = (Vibrator) this.context.getSystemService("vibrator");
		this.pendingRestart = false;
		this.useExternalStorage = false;
	}

	protected final void resume() {
		if (this.savedSound != null) {
			playMusic(this.savedSound, this.savedPosition);
		}
	}

	protected final void pause() {
		this.savedPosition = this.players[0] == null ? 0 : this.players[0].getCurrentPosition();
		this.savedSound = this.currentSound;
		stopMusic();
		if (this.streamIds != null) {
			for (int i2 = 0; i2 < this.maxStreams; i2++) {
				if (this.streamIds[i2] >= 0) {
					this.soundPool.stop(this.streamIds[i2]);
					this.streamIds[i2] = -1;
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

	public final void vibrate(int i2) {
		this.vibrator.vibrate((long) i2);
	}

	public final void loadSound(String str, int i2) {
		if (this.soundIds[i2] < 0) {
			int identifier = this.activity.getResources().getIdentifier(str, "drawable", this.activity.getPackageName());
			this.soundIds[i2] = this.soundPool.load(this.context, identifier, 1);
		}
	}

	public final void playBgm(String str) {
		if (str.equals(" ")) {
			stopMusic();
		} else {
			playMusic(str, 0);
		}
	}

	public final void playBgmWithFade(String str, int fadeIn) {
		if (this.currentSound == null || !this.currentSound.equals(str)) {
			stopMusic();
			if (fadeIn > 0) {
				this.currentVolume = 0.0f;
				fadeTo(100, fadeIn);
			}
			if (!str.equals(" ")) {
				startMusic(str, 0);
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

	public final void stopMusicFade(int i2) {
		if (i2 > 0) {
			this.currentSound = null;
			fadeTo(0, i2);
			return;
		}
		stopMusic();
	}

	public final void setMusicVolume(int i2) {
		this.musicVolume = i2;
		if (this.players[0] != null) {
			this.players[0].setVolume((((float) i2) * this.currentVolume) / 10000.0f, (((float) i2) * this.currentVolume)
					/ 10000.0f);
		}
	}

	public final void fadeTo(int i2, int i3) {
		this.targetVolume = (float) i2;
		if (i3 > 0) {
			if (this.currentVolume > this.targetVolume) {
				this.fadeStep = -100.0f / ((float) i3);
			} else if (this.currentVolume < this.targetVolume) {
				this.fadeStep = 100.0f / ((float) i3);
			}
		} else {
			this.fadeStep = 0.0f;
			this.currentVolume = (float) i2;
		}
	}

	public final int playEffect(int i2) {
		if (this.soundPool == null || this.soundIds == null) {
			return -1;
		}
		if (this.streamIds[i2] >= 0) {
			this.soundPool.stop(this.streamIds[i2]);
		}
		this.streamIds[i2] = this.soundPool.play(this.soundIds[i2], ((float) this.effectVolume) / 100.0f, ((float) this.effectVolume) / 100.0f, 0, 0, 1.0f);
		return this.streamIds[i2];
	}

	public final void setEffectVolume(int i2) {
		this.effectVolume = i2;
		for (int i = 1; i < 5; i++) {
			if (this.players[i] != null) {
				this.players[i].setVolume(((float) i2) / 100.0f, ((float) i2) / 100.0f);
			}
		}
	}

	public final void initSound() {
		this.soundPool = new SoundPool(10, 3, 0);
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
