package jp.fenlenor.longaudioplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Starts MainActivity as the launcher does and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
    MainActivity activity;

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void stopTicks() {
        if (activity != null && activity.mTimer != null) activity.mTimer.cancel();
    }

    MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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

    void click(int id) {
        activity.findViewById(id).performClick();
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
