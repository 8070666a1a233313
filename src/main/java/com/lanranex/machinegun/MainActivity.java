/*
 * Plays sounds driven by the accelerometer and keeps a few audio settings across launches. Holding
 * the device so that y is near zero and x or z is past 8 m/s² plays one track. A hard enough shake
 * while out of that pose alternates between two other tracks. Each sensor event reads and sets the
 * flags isSoundFinishedMachineGun, isVoiceOverMachineGun and isInShootingPositionMachineGun, which
 * playSound, the completion listener and releaseMediaPlayer also write. The shake threshold, last
 * volume and quick-mute switch live in shared preferences through static fields, and tapping the
 * image mutes or restores the music stream. A Handler checks every few seconds and clears
 * keep-screen-on after a long period without shakes.
 */
package com.lanranex.machinegun;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MainActivity extends AppCompatActivity {


    /**
     * Name of the preferences file; the four keys below index the values stored in it.
     */
    public static final String PREFERENCES_MAIN = "ShotGunMainPreferences";
    public static final String SHAKE_THRESHOLD_KEY = "shakeThresholdKey";
    public static final String MAX_VOLUME_KEY = "maxVolumeKey";
    public static final String LAST_VOLUME_KEY = "lastVolumeKey";
    public static final String MUTE_ENABLE_KEY = "muteEnableKey";

    private SensorManager sensorManagerMachineGun;
    private AudioManager mAudioManagerMachineGun;
    private Sensor accelerometerSensorMachineGun;
    private SensorEventListener accelerometerEventListenerMachineGun;
    private MediaPlayer mMediaPlayerMachineGun;
    private AdView mAdView;
    ImageView mainImageView;
    SeekBar volumeSeekbar = null;
    /**
     * Set in initControls and used by the image click listener to mute and restore the music
     * stream; a separate instance from mAudioManagerMachineGun, which handles audio focus.
     */
    public static AudioManager audioManager;
    ImageView muteImageView;
    /**
     * Raw resource ids assigned in onCreate: track 1 plays in the pose, tracks 2 and 3 take turns
     * on shakes.
     */
    int resPlayTrack1;
    int resPlayTrack2;
    int resPlayTrack3;
    TextView infoTextView;

    public static SharedPreferences sharedPreferences;
    public static SharedPreferences.Editor editorSharedPreferences;
    /**
     * True while an image tap has zeroed the music stream; a second tap or releasing the volume
     * bar sets it back to false.
     */
    public static boolean muteVolume;
    /**
     * When false, a tap never mutes and only restores the saved volume; loaded from
     * MUTE_ENABLE_KEY in onCreate.
     */
    public static boolean muteVolumeEnable = true;
    /**
     * Mirrors the help text's visibility so changeVisibility can toggle it.
     */
    boolean isUseInfoTextViewVisible = false;

    //------------------ Accelerometer
    public static int SHAKE_THRESHOLD;

    //------------------ PLAY AUDIO
    private boolean isSoundFinishedMachineGun = true;
    /**
     * Set as soon as the pose is detected, cleared only when the device leaves a wider band; while
     * set, shakes play nothing.
     */
    private boolean isInShootingPositionMachineGun = false;
    /**
     * Starts true, as nothing plays at launch, so a first shake plays a voice at once.
     */
    private boolean isVoiceOverMachineGun = true;

    /**
     * Guards the listener registration at the end of setListener.
     */
    private boolean firstTimeCreateMachineGun = true;

    /**
     * Time of the last shake evaluation, used for the 100 ms throttle.
     */
    private long lastUpdateMachineGun = 0;
    /**
     * Alternation flag: false plays track 2 next, true plays track 3 next.
     */
    boolean sound1AlreadyPlayed = false;


    /**
     * Releases any current player first, so only one sound plays at a time, which also resets both
     * flags to true. If focus is denied the method returns with mMediaPlayerMachineGun null, and
     * callers read that to tell whether anything started.
     */
    private void playSound(int fileId) {
        releaseMediaPlayer();
        int result = mAudioManagerMachineGun.requestAudioFocus(mOnAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return;
        }
        // MediaPlayer.create returns null when the resource cannot be prepared, so focus is given
        // back in that branch.
        mMediaPlayerMachineGun = MediaPlayer.create(this, fileId);

        if (mMediaPlayerMachineGun != null) {
            mMediaPlayerMachineGun.setOnCompletionListener(mCompletionListener);
            mMediaPlayerMachineGun.start();
        } else {
            mAudioManagerMachineGun.abandonAudioFocus(mOnAudioFocusChangeListener);
        }
    }

    /**
     * On natural end, marks both sound slots free and frees the player and audio focus.
     */
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            isSoundFinishedMachineGun = true;
            isVoiceOverMachineGun = true;
            releaseMediaPlayer();
        }
    };


    /**
     * Safe to call with no player; the flags are reset even then, so onPause and onStop always
     * leave the sensor logic ready to play again.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayerMachineGun != null) {
            mMediaPlayerMachineGun.release();
            mMediaPlayerMachineGun = null;
            mAudioManagerMachineGun.abandonAudioFocus(mOnAudioFocusChangeListener);
        }
        isSoundFinishedMachineGun = true;
        isVoiceOverMachineGun = true;
    }

    /**
     * On transient loss the sound is paused and rewound to 0, so regaining focus replays it from
     * the start. On permanent loss the player is released.
     */
    AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                            focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        if (mMediaPlayerMachineGun != null) {
                            mMediaPlayerMachineGun.pause();
                            mMediaPlayerMachineGun.seekTo(0);
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        if (mMediaPlayerMachineGun != null) {
                            mMediaPlayerMachineGun.start();
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        releaseMediaPlayer();
                        mAudioManagerMachineGun.abandonAudioFocus(mOnAudioFocusChangeListener);
                    }
                }
            };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences must be loaded before initControls, which writes through
        // editorSharedPreferences. setListener runs last because it needs mainImageView and the
        // sensor.
        super.onCreate(savedInstanceState);
        //-------------------Screen and Battery saver Handler & Runnable------------------------------------------------------
        timeFromLastActionForScreen = System.currentTimeMillis();
        handlerForTimeScreen = new Handler();
        // First idle check runs HANDLER_TIME_DELAY (3 s) after creation.
        handlerForTimeScreen.postDelayed(runnable, HANDLER_TIME_DELAY);

        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Ads are initialised with an empty callback and the banner request is sent straight away.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //------------------------------------Get savedSharedPreference---------------
        sharedPreferences = getSharedPreferences(PREFERENCES_MAIN, Context.MODE_PRIVATE);
        editorSharedPreferences = sharedPreferences.edit();
        muteVolumeEnable = sharedPreferences.getBoolean(MUTE_ENABLE_KEY, true);

        //------------------------------------SeekBarSensitivity----------------------
        SeekBar seekBarSensitivity = findViewById(R.id.seekBarSensitivity);
        // Stored values are the seekbar progress plus one, so the stored value is the threshold and
        // subtracting one restores the bar position; the default of 5 puts the bar at 4.
        SHAKE_THRESHOLD = sharedPreferences.getInt(SHAKE_THRESHOLD_KEY, 5);
        seekBarSensitivity.setProgress(SHAKE_THRESHOLD - 1);
        seekBarSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 0 stores threshold 1, about the resting value, so the lowest setting
                // reacts to almost any movement.
                int newSensitiveData = seekBar.getProgress() + 1;
                editorSharedPreferences.putInt(SHAKE_THRESHOLD_KEY, newSensitiveData);
                editorSharedPreferences.apply();
                // Updating the static directly makes the running sensor listener use the new
                // threshold without a restart.
                SHAKE_THRESHOLD = newSensitiveData;
            }
        });
        initControls();

        mAudioManagerMachineGun = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        sensorManagerMachineGun = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        accelerometerSensorMachineGun = sensorManagerMachineGun
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Without an accelerometer the activity shows a notice and finishes.
        if (accelerometerSensorMachineGun == null) {
            Toast.makeText(MainActivity.this, "Accelerometer is not available on this device!",
                    Toast.LENGTH_LONG).show();
            finish();
        }

        resPlayTrack1 = R.raw.machine_gun;
        resPlayTrack2 = R.raw.merry_christmas_animal;
        resPlayTrack3 = R.raw.merry_christmas_new_year;
        //--------------------------------------------Mute ImageView
        muteImageView = findViewById(R.id.muteIconImage);
        //--------------------------------------------MainImageView
        mainImageView = findViewById(R.id.machine_gun_image);
        setListener();
    }

    /**
     * Builds the accelerometer listener, attaches the tap-to-mute handler and registers the
     * listener once.
     */
    private void setListener() {
        //---------------------------------ShakeDetector ListenerShotGun--------------------------
        accelerometerEventListenerMachineGun = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Pose test: y within ±1.2 and x or z beyond ±8 m/s², meaning gravity lies mostly
                // along x or z. For example, (0, 0.3, 9.8) qualifies.
                if ((event.values[1] > -1.2f && event.values[1] < 1.2f) &&
                        (event.values[2] > 8 || event.values[2] < -8 ||
                                event.values[0] > 8 || event.values[0] < -8)) {
                    isInShootingPositionMachineGun = true;
                    if (isSoundFinishedMachineGun) {
                        playSound(resPlayTrack1);
                        // Stays finished when focus was denied or no player was made, as nothing
                        // will complete.
                        isSoundFinishedMachineGun = mMediaPlayerMachineGun == null;
                        // Returning skips the shake check for this event, so a pose event never
                        // also triggers a voice track.
                        return;
                    }
                }

                // The throttle applies only to shake detection; pose detection above runs on every
                // event.
                long curTime = System.currentTimeMillis();

                // only allow one update every 100ms.
                if ((curTime - lastUpdateMachineGun) > 100) {
                    lastUpdateMachineGun = curTime;

                    float x = event.values[0];
                    float y = event.values[1];
                    float z = event.values[2];

                    // Squared magnitude over g squared, with no square root: about 1.0 at rest,
                    // and the default threshold of 5 needs about 2.2g, since (2.2g)²/g² ≈ 5.
                    float acceleration = (x * x + y * y + z * z)
                            / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);

                    // A qualifying shake also resets the idle timer that the screen saver runnable
                    // reads.
                    if (acceleration >= SHAKE_THRESHOLD) {
                        timeFromLastActionForScreen = curTime;
                        // A voice plays only outside the pose and when no voice is running, and
                        // the tracks alternate 2, 3, 2, and so on.
                        if (!isInShootingPositionMachineGun && isVoiceOverMachineGun) {
                            if (sound1AlreadyPlayed) {
                                playSound(resPlayTrack3);
                                sound1AlreadyPlayed = false;
                            } else {
                                playSound(resPlayTrack2);
                                sound1AlreadyPlayed = true;
                            }
                            // Both flags stay true if playSound started nothing, so the next shake
                            // can try again.
                            isSoundFinishedMachineGun = mMediaPlayerMachineGun == null;
                            isVoiceOverMachineGun = mMediaPlayerMachineGun == null;
                            return;
                        }
                    }
                }
                // Wider exit band than the entry band: the pose needs |y| < 1.2 to set but clears
                // only when |y| ≥ 7 or both x and z are within ±8. For example, (0, 3, 9) keeps
                // the pose.
                if (!((event.values[1] > -7 && event.values[1] < 7) &&
                        (event.values[2] > 8 || event.values[2] < -8 ||
                                event.values[0] > 8 || event.values[0] < -8))) {
                    isInShootingPositionMachineGun = false;
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        //---------------------------------ImageView Listeners & registerListener-----------------
        mainImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restoring reads LAST_VOLUME_KEY, falling back to the stream maximum when no
                // volume has been saved yet.
                if (!muteVolume && muteVolumeEnable) {
                    muteImageView.setVisibility(View.VISIBLE);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    muteVolume = true;
                } else {
                    muteImageView.setVisibility(View.GONE);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            (sharedPreferences.getInt(LAST_VOLUME_KEY,
                                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))), 0);
                    muteVolume = false;
                }
            }
        });
        //----------------------------------------Register Listener------------------------
        if (firstTimeCreateMachineGun) {
            firstTimeCreateMachineGun = false;
            sensorManagerMachineGun.registerListener(accelerometerEventListenerMachineGun,
                    accelerometerSensorMachineGun, SensorManager.SENSOR_DELAY_GAME);
        }
    }


    /**
     * Matches the volume bar's range to the music stream's maximum, records that maximum, and
     * applies the saved volume. On first run it applies the maximum instead. Any exception is
     * printed and the remaining setup is skipped.
     */
    private void initControls() {
        try {
            volumeSeekbar = findViewById(R.id.seekBarVolume);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeSeekbar.setMax(maxVolume);
            int curVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            editorSharedPreferences.putInt(MAX_VOLUME_KEY, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            editorSharedPreferences.apply();
            // With no saved volume, MAX_VOLUME_KEY was just written, so the stream goes to full.
            // For a maximum of 15, the volume becomes 15.
            if (sharedPreferences.contains(LAST_VOLUME_KEY)) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        (sharedPreferences.getInt(LAST_VOLUME_KEY, curVolume)), 0);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        (sharedPreferences.getInt(MAX_VOLUME_KEY, curVolume)), 0);
            }
            // The bar reads the volume back from the stream, so it shows the level actually
            // applied.
            volumeSeekbar.setProgress(audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC));

            volumeSeekbar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Volume changes only when the touch ends, and the value saved is read
                            // back from the stream.
                            audioManager.setStreamVolume(
                                    AudioManager.STREAM_MUSIC,
                                    volumeSeekbar.getProgress(), 0);
                            editorSharedPreferences.putInt(LAST_VOLUME_KEY,
                                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                            editorSharedPreferences.apply();
                            muteVolume = false;
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                        }

                    });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //-------------------------------------RegisterListener---------------------------------------
    @Override
    protected void onResume() {
        // Re-registers the sensor, resets the idle timer, keeps the screen on and restarts the
        // periodic check.
        super.onResume();
        sensorManagerMachineGun.registerListener(accelerometerEventListenerMachineGun,
                accelerometerSensorMachineGun, SensorManager.SENSOR_DELAY_GAME);
        //-------------------Screen and Battery saver Handler & Runnable------------------------------------------------------
        timeFromLastActionForScreen = System.currentTimeMillis();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handlerForTimeScreen.postDelayed(runnable, HANDLER_TIME_DELAY);
    }

    //-------------------------------------UnregisterListener-------------------------------------
    @Override
    protected void onPause() {
        // Stops sensing, frees any player and cancels the periodic screen check.
        super.onPause();
        sensorManagerMachineGun.unregisterListener(accelerometerEventListenerMachineGun);
        releaseMediaPlayer();
        handlerForTimeScreen.removeCallbacks(runnable);
    }

    //-------------------------------------UnregisterListener-------------------------------------
    @Override
    public void onStop() {
        // Also stops sensing and frees any player.
        super.onStop();
        sensorManagerMachineGun.unregisterListener(accelerometerEventListenerMachineGun);
        releaseMediaPlayer();
    }

    //-------------------------------------------MENU---------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The first menu item's icon shows whether quick mute is enabled.
        if (muteVolumeEnable) {
            menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_volume_mute_24px));
        } else
            menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_volume_off_24px));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The help view is looked up on each selection before changeVisibility uses it.
        infoTextView = findViewById(R.id.infoTextViewMain);


        if (id == R.id.help_menu) {
            infoTextView.setText(getString(R.string.use_info_machineGun));
            changeVisibility();
            return true;
        }
        // Flips quick-mute enablement, updates the icon, and saves the new value under
        // MUTE_ENABLE_KEY.
        if (id == R.id.mute_menu) {

            if (muteVolumeEnable) {
                Toast.makeText(MainActivity.this,
                        getString(R.string.quick_mute_disable), Toast.LENGTH_SHORT).show();
                muteVolumeEnable = false;
                item.setIcon(R.drawable.ic_volume_off_24px);
                editorSharedPreferences.putBoolean(MUTE_ENABLE_KEY, muteVolumeEnable);
                editorSharedPreferences.apply();
            } else {
                Toast.makeText(MainActivity.this,
                        getString(R.string.quick_mute_enable), Toast.LENGTH_SHORT).show();
                muteVolumeEnable = true;
                item.setIcon(R.drawable.ic_volume_mute_24px);
                editorSharedPreferences.putBoolean(MUTE_ENABLE_KEY, muteVolumeEnable);
                editorSharedPreferences.apply();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the help text between visible and gone using isUseInfoTextViewVisible.
     */
    private void changeVisibility() {
        if (!isUseInfoTextViewVisible) {
            infoTextView.setVisibility(View.VISIBLE);
            isUseInfoTextViewVisible = true;
        } else {
            infoTextView.setVisibility(View.GONE);
            isUseInfoTextViewVisible = false;
        }
    }

    //------------------------------Battery and Screen Saver Runnable----------------------------------------------------------
    public static Handler handlerForTimeScreen;
    /**
     * Updated by shakes, onCreate and onResume. TIME_SCREEN_DURATION is 150000 ms (150 s) of
     * idleness before the screen may sleep, and HANDLER_TIME_DELAY is the 3000 ms check interval.
     */
    public static long timeFromLastActionForScreen;
    public static long TIME_SCREEN_DURATION = 150000;
    public static long HANDLER_TIME_DELAY = 3000;


    /**
     * Reposts itself after each run, so it repeats every 3 s until onPause removes it.
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            screenAndBatterySaver(System.currentTimeMillis());
            handlerForTimeScreen.postDelayed(this, HANDLER_TIME_DELAY);
        }
    };


    /**
     * If the last shake was at t = 0, a check at t = 151000 finds 151000 > 150000 and clears
     * keep-screen-on. A later shake resets the time, and the next check sets the flag again.
     */
    public void screenAndBatterySaver(long currentTime) {
        if (currentTime - timeFromLastActionForScreen > TIME_SCREEN_DURATION) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


}
