/*
 * Robolectric tests that drive MainActivity through a fake accelerometer and check which sound
 * plays, the music volume, the keep-screen-on flag, the menu and the saved settings. Each test
 * calls launch(), feeds sensor events through aim(), shake() or tilt(), and moves the main
 * looper's clock with idle(). It then reads the result through playing(), volume(), screenKeptOn()
 * and the shared preferences. setUp records every MediaPlayer the activity creates, so the players
 * list grows in creation order across relaunches within one test, and its size shows whether a new
 * sound began.
 */
package com.lanranex.machinegun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanranex.machinegun")
public class MainActivityTest {

    /**
     * Length given to every registered sound; tests idle SOUND_MS + 10 so a sound has ended and
     * playing() returns null.
     */
    private static final int SOUND_MS = 50;

    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager =
            (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final AudioManager audioManager =
            (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    private final SharedPreferences preferences =
            context.getSharedPreferences(MainActivity.PREFERENCES_MAIN, Context.MODE_PRIVATE);
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The flag is static, so without this reset a mute left by one test would carry into the
        // next test in the same JVM.
        MainActivity.muteVolume = false;
        for (int sound : new int[]{R.raw.machine_gun, R.raw.merry_christmas_animal,
                R.raw.merry_christmas_new_year}) {
            // Duration SOUND_MS and no preparation delay; the media player shadow needs info
            // registered for each data source the activity loads.
            ShadowMediaPlayer.addMediaInfo(sound(sound), new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private void launch() {
        // The sensor is added only when missing; the no-accelerometer test skips launch() so the
        // device keeps none.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        // A relaunch first tears down the previous activity so its sensor listener and timers stop
        // reacting to later events; tests that relaunch check what survives through the
        // preferences.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // setup() runs create, start, resume and makes the activity visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static DataSource sound(int id) {
        // The URI is compared by equals() against the player's data source, so it must match the
        // form the activity uses to open raw resources.
        return DataSource.toDataSource("android.resource://com.lanranex.machinegun/" + id);
    }

    /** The sound the app is playing now, or null. */
    private DataSource playing() {
        // Only the newest player is checked; an older player that is still running does not count.
        ShadowMediaPlayer last = players.isEmpty() ? null : shadowOf(players.get(players.size() - 1));
        return last != null && last.getState() == ShadowMediaPlayer.State.STARTED
                ? last.getDataSource() : null;
    }

    private void tilt(float x, float y, float z) {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{x, y, z}).build());
    }

    /** Out of the shooting position, with a squared magnitude of this many g². */
    private void shake(double gSquared) {
        // All acceleration goes on the y axis, so the activity sees a squared magnitude of
        // gSquared g². For example, gSquared = 20 gives about 4.47 g, or 43.9 m/s² on y.
        tilt(0, (float) (Math.sqrt(gSquared) * SensorManager.GRAVITY_EARTH), 0);
    }

    private void aim() {
        // Gravity lies entirely on z, which the tests treat as the shooting position; its squared
        // magnitude is about 1 g², so it is never a shake.
        tilt(0, 0, 9.8f);
    }

    private static void idle(long ms) {
        // Advances the fake clock and runs every main-looper task that falls due in that time.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private boolean screenKeptOn() {
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private SeekBar bar(int id) {
        return activity.findViewById(id);
    }

    /**
     * Mimics a drag that ends at this progress; the activity acts when the touch is released,
     * which is what saves the setting.
     */
    private void letGo(int id, int progress) {
        bar(id).setProgress(progress);
        shadowOf(bar(id)).getOnSeekBarChangeListener().onStopTrackingTouch(bar(id));
    }

    private int volume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private RoboMenu menu() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private int iconRes(RoboMenu menu) {
        // Identifies the first menu item's icon by the drawable resource it was built from.
        return shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId();
    }

    @Test
    public void launchShowsTheScreenFromSavedSettings() {
        launch();
        // With no saved settings, the sensitivity bar starts at 4 and both the volume stream and
        // its bar start at the stream maximum.
        assertEquals(4, bar(R.id.seekBarSensitivity).getProgress());
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max, volume());
        assertEquals(max, bar(R.id.seekBarVolume).getProgress());
        assertTrue(screenKeptOn());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        assertEquals(View.GONE, activity.findViewById(R.id.muteIconImage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.infoTextViewMain).getVisibility());
    }

    @Test
    public void launchWithoutAccelerometerToastsAndFinishes() {
        // Built with create() only, and no accelerometer is added.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("Accelerometer is not available on this device!",
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shootingPositionFiresAgainOnceTheShotFinished() {
        launch();
        aim();
        assertEquals(sound(R.raw.machine_gun), playing());
        // A second aim while the shot is still playing starts no new player.
        aim();
        assertEquals(1, players.size());
        idle(SOUND_MS + 10);
        assertNull(playing());
        aim();
        assertEquals(2, players.size());
        assertEquals(sound(R.raw.machine_gun), playing());
    }

    @Test
    public void shakesAlternateTheVoicesAndCountOncePer100Ms() {
        launch();
        // Waiting 200 ms first puts the first shake beyond the 100 ms spacing rule.
        idle(200);
        // A shake exactly at the threshold counts.
        shake(MainActivity.SHAKE_THRESHOLD);
        assertEquals(sound(R.raw.merry_christmas_animal), playing());
        idle(SOUND_MS + 10);
        // Only about 60 ms after the counted shake, so it is ignored even though 20 g² is well
        // above the threshold.
        shake(20);
        assertEquals(1, players.size());
        idle(100);
        // About 160 ms after the counted shake, but below the threshold, so again nothing starts.
        shake(MainActivity.SHAKE_THRESHOLD - 0.5);
        assertEquals(1, players.size());
        idle(150);
        shake(20);
        // The next counted shake plays the other voice, so the voices alternate.
        assertEquals(sound(R.raw.merry_christmas_new_year), playing());
    }

    @Test
    public void shakeWhileAimedPlaysNoVoice() {
        launch();
        idle(200);
        aim();
        idle(SOUND_MS + 100);
        // Squared magnitude (25 + 900) / 9.81² ≈ 9.6 g², above the threshold, yet neither a voice
        // nor a second shot starts while the device is aimed.
        tilt(0, 5, 30);
        assertEquals(1, players.size());
        // About 1 g² on y moves the device out of the shooting position without counting as a
        // shake.
        tilt(0, 9.8f, 0);
        idle(200);
        shake(20);
        assertEquals(sound(R.raw.merry_christmas_animal), playing());
    }

    @Test
    public void sensitivityBarSetsAndKeepsTheThreshold() {
        launch();
        letGo(R.id.seekBarSensitivity, 2);
        // Bar progress 2 is stored as a threshold of 3, so the threshold is the progress plus one.
        assertEquals(3, preferences.getInt(MainActivity.SHAKE_THRESHOLD_KEY, 0));
        launch();
        assertEquals(2, bar(R.id.seekBarSensitivity).getProgress());
        idle(200);
        // 2.5 g² is below the restored threshold of 3, while the 3.2 g² below is above it.
        shake(2.5);
        assertNull(playing());
        idle(200);
        shake(3.2);
        assertEquals(sound(R.raw.merry_christmas_animal), playing());
    }

    @Test
    public void volumeBarSetsTheStreamAndTheNextLaunchKeepsIt() {
        launch();
        letGo(R.id.seekBarVolume, 7);
        assertEquals(7, volume());
        // A volume change made outside the app is overridden by the saved volume on the next
        // launch.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        launch();
        assertEquals(7, volume());
        assertEquals(7, bar(R.id.seekBarVolume).getProgress());
    }

    @Test
    public void tapOnThePictureMutesAndRestores() {
        launch();
        letGo(R.id.seekBarVolume, 6);
        View muteIcon = activity.findViewById(R.id.muteIconImage);
        activity.findViewById(R.id.machine_gun_image).performClick();
        // The first tap drops the stream to 0 and shows the mute icon; the second tap brings back
        // the volume from before the mute.
        assertEquals(0, volume());
        assertEquals(View.VISIBLE, muteIcon.getVisibility());
        activity.findViewById(R.id.machine_gun_image).performClick();
        assertEquals(6, volume());
        assertEquals(View.GONE, muteIcon.getVisibility());
    }

    @Test
    public void tapWithQuickMuteOffOnlyRestores() {
        // commit() writes synchronously, so the settings are in place before the activity reads
        // them on launch.
        preferences.edit().putBoolean(MainActivity.MUTE_ENABLE_KEY, false)
                .putInt(MainActivity.LAST_VOLUME_KEY, 5).commit();
        launch();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        activity.findViewById(R.id.machine_gun_image).performClick();
        // With quick mute off, a tap sets the saved last volume and never mutes.
        assertEquals(5, volume());
        assertEquals(View.GONE, activity.findViewById(R.id.muteIconImage).getVisibility());
    }

    @Test
    public void menuTogglesQuickMuteAndTheNextLaunchKeepsIt() {
        launch();
        RoboMenu menu = menu();
        // Quick mute is on by default, shown by the mute icon on the first item.
        assertEquals(R.drawable.ic_volume_mute_24px, iconRes(menu));
        assertEquals(R.id.help_menu, menu.getItem(1).getItemId());
        activity.onOptionsItemSelected(menu.getItem(0));
        assertEquals(context.getString(R.string.quick_mute_disable), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_volume_off_24px, iconRes(menu));
        launch();
        menu = menu();
        assertEquals(R.drawable.ic_volume_off_24px, iconRes(menu));
        activity.onOptionsItemSelected(menu.getItem(0));
        assertEquals(context.getString(R.string.quick_mute_enable), ShadowToast.getTextOfLatestToast());
        assertTrue(preferences.getBoolean(MainActivity.MUTE_ENABLE_KEY, false));
    }

    @Test
    public void menuHelpShowsAndHidesTheUsageText() {
        launch();
        // clickMenuItem returns true only when the activity handles the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.help_menu));
        TextView info = activity.findViewById(R.id.infoTextViewMain);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(context.getString(R.string.use_info_machineGun), info.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.help_menu);
        assertEquals(View.GONE, info.getVisibility());
    }

    @Test
    public void screenIsLetGoAfter150sWithoutAShake() {
        launch();
        idle(147_000);
        assertTrue(screenKeptOn());
        idle(6_000);
        // The flag is still set at 147 s and cleared by 153 s, which places the timeout between
        // those two points.
        assertFalse(screenKeptOn());
        // A shake sets the flag again.
        shake(20);
        idle(3_000);
        assertTrue(screenKeptOn());
    }

    @Test
    public void deniedAudioFocusLeavesTheNextShotAndVoiceFree() {
        launch();
        idle(200);
        // The refused response stays in effect for both the shot and the following voice, and
        // neither creates a player.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        aim();
        tilt(0, 9.8f, 0);
        idle(200);
        shake(20);
        assertTrue(players.isEmpty());
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        idle(200);
        shake(20);
        assertNotNull(playing());
        idle(SOUND_MS + 10);
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // A refused shot does not block the next aim: once focus is granted, aiming again fires.
        aim();
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        aim();
        assertEquals(sound(R.raw.machine_gun), playing());
    }

    @Test
    public void audioFocusPausesRewindsResumesAndReleases() {
        launch();
        aim();
        MediaPlayer player = players.get(0);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(audioManager).getLastAudioFocusRequest().listener;
        idle(20);
        // Transient loss pauses the player and rewinds it to 0; idle(0) runs the tasks this posts.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(0);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        assertEquals(0, player.getCurrentPosition());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // Permanent loss releases the player.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void pauseStopsSensorsSoundAndSaverUntilResume() {
        launch();
        aim();
        // Pausing unregisters the sensor listeners, releases the playing player and stops the
        // screen timeout, so the flag stays set even after 200 s.
        controller.pause();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        idle(200_000);
        assertTrue(screenKeptOn());
        controller.resume();
        assertFalse(shadowOf(sensorManager).getListeners().isEmpty());
        // After resume the timeout starts over, so the flag clears within 153 s of resuming.
        idle(153_000);
        assertFalse(screenKeptOn());
    }
}
