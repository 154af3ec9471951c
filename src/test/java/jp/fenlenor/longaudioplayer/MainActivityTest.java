package jp.fenlenor.longaudioplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MainActivityTest extends PlayerTestBase {
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    @Test
    public void firstStartShowsDefaultSkipSizes() {
        start();
        assertEquals("15", text(R.id.textViewSkip));
        assertEquals("60", text(R.id.textViewSlider));
        assertEquals("00:00:00", text(R.id.textViewTime));
    }

    @Test
    public void fileLoadsOnceTheStoragePermissionAnswerArrives() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        start();
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        pick(audio(41, 60_000));
        assertEquals(MainActivity.PlayControl.unloaded, MainActivity.pc.getStatus());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(MainActivity.PlayControl.toPrepare, MainActivity.pc.getStatus());
        click(R.id.buttonPlay);
        assertEquals(MainActivity.PlayControl.playing, MainActivity.pc.getStatus());
    }

    /** The user's answer to the pending permission request, returned as Android returns it. */
    private void answerStorageRequest(int grant) {
        Intent request;
        do request = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction()));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
    }

    @Test
    public void playbackErrorShowsItsDialogAndEndsTheFile() {
        start();
        Uri uri = audio(41, 60_000);
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(activity, uri))
                .scheduleErrorAtOffset(5_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        pick(uri);
        click(R.id.buttonPlay);
        advance(6_000);

        assertEquals("error is occurred during playing",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(MainActivity.PlayControl.stop, MainActivity.pc.getStatus());
        assertEquals("play", text(R.id.buttonPlay));
        assertEquals("select File", text(R.id.buttonFile));
    }
}
