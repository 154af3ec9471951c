package jp.fenlenor.longaudioplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.IntConsumer;

/** Starts MainActivity as the launcher does and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The tick timer runs in real time: tests stop it and run its ticks themselves (tick). */
    @After
    public void stopTicks() {
        if (activity != null && activity.mTimer != null) activity.mTimer.cancel();
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** The device's part: an audio document of the given length that the player can open. */
    static Uri audio(int id, int durationMs) {
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/audio%3A" + id);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return uri;
    }

    /** File button, then the system picker's answer. */
    void pick(Uri uri) {
        click(R.id.buttonFile);
        Intent picker;
        do picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!Intent.ACTION_GET_CONTENT.equals(picker.getAction()));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Starts the app, opens a new file and plays it. */
    Uri startPlaying(int id, int durationMs) {
        start();
        Uri uri = audio(id, durationMs);
        pick(uri);
        click(R.id.buttonPlay);
        return uri;
    }

    /** Runs the playback tick as its timer does, n times. */
    void tick(int n) {
        for (int i = 0; i < n; i++) activity.mtt.run();
        idle();
    }

    /** At 100 s of a playing file: play, pause and play/pause toggle, next and fast-forward skip
     *  forward, previous and rewind skip back, each key sent the given way. */
    static void keysToggleAndSkip(IntConsumer send) {
        send.accept(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(MainActivity.PlayControl.pause, MainActivity.pc.getStatus());
        send.accept(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(MainActivity.PlayControl.playing, MainActivity.pc.getStatus());
        send.accept(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(MainActivity.PlayControl.pause, MainActivity.pc.getStatus());
        send.accept(KeyEvent.KEYCODE_MEDIA_NEXT);
        send.accept(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(130_000, position());
        send.accept(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        send.accept(KeyEvent.KEYCODE_MEDIA_REWIND);
        send.accept(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(85_000, position());
    }

    /** Writes one of the app's private files, as an earlier run would have left it. */
    static void write(String name, String content) {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int position() {
        return MainActivity.pc.getPos();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        stopTicks();
        idle();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
