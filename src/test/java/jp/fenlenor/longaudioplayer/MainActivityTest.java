/*
 * Drives MainActivity through the PlayerTestBase helpers as a user would, then checks the results
 * through the static MainActivity.pc status and position, view texts, dialogs, and the activities
 * and services the activity started. Each test starts the activity with start() or startPlaying().
 * It then clicks, picks files, answers dialogs, advances the main looper's clock, or runs playback
 * ticks by hand. Fake audio documents come from audio(id, duration) and are registered with
 * ShadowMediaPlayer, and the id is what the file-name view shows. Each click cancels the real-time
 * tick timer, so position text, the bar and the sleep timer only move when a test calls tick.
 */
package jp.fenlenor.longaudioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends PlayerTestBase {
    /**
     * PlayerTestBase grants this permission before every test, and the permission test denies it
     * first.
     */
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    @Test
    public void firstStartShowsDefaultSkipSizes() {
        // Fresh start with no file: skip field 15 s, slider field 60 s, and a zeroed clock.
        start();
        assertEquals("15", text(R.id.textViewSkip));
        assertEquals("60", text(R.id.textViewSlider));
        assertEquals("00:00:00", text(R.id.textViewTime));
        // After startup, the ads SDK's global request configuration must carry the child-directed
        // tag.
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE,
                MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
    }

    @Test
    public void fileLoadsOnceTheStoragePermissionAnswerArrives() {
        // Denied before start, so MainActivity's startup permission request is still pending when
        // the first answer is delivered.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        start();
        // With the answer "denied", the picked file stays unloaded, and the later grant alone
        // brings it to toPrepare without a second pick.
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
        // getNextStartedActivityForResult removes each entry, so this skips other results-requests
        // such as the file picker until the permission request is found; if none is queued the
        // dereference throws and the test fails.
        Intent request;
        do request = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction()));
        // Robolectric delivers the permission answer as an activity result carrying the requested
        // names and their grant codes.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
    }

    @Test
    public void playbackErrorShowsItsDialogAndEndsTheFile() {
        start();
        Uri uri = audio(41, 60_000);
        // The fake player raises an unknown error 5 s into playback, and advancing 6 s passes that
        // point.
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

    @Test
    public void fileButtonOpensTheAudioPickerAndItsResultLoadsTheFile() {
        start();
        Uri uri = audio(41, 60_000);
        click(R.id.buttonFile);
        // peek leaves the picker request queued, so the picker request can be checked here before
        // pick() answers one.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("audio/*", picker.getType());

        pick(uri);
        // Index 0 of rireki holds the newest entry.
        assertEquals(uri, activity.rireki.get(0).fileUri);
        assertEquals("41", text(R.id.textViewFileName));
        assertEquals(MainActivity.PlayControl.toPrepare, MainActivity.pc.getStatus());
    }

    @Test
    public void fileOpenedAgainPlaysFromItsSavedPosition() {
        // Plays 20 s of a 600 s file and runs four ticks, then expects that same position back
        // when the file is reopened after another file has been loaded.
        Uri first = startPlaying(41, 600_000);
        advance(20_000);
        tick(4);
        int saved = position();
        click(R.id.buttonStop);
        pick(audio(42, 60_000));
        // Reopening a known file moves it back to the front of rireki rather than adding a
        // duplicate entry.
        pick(first);
        assertEquals(first, activity.rireki.get(0).fileUri);
        click(R.id.buttonPlay);
        assertEquals(saved, position());
    }

    @Test
    public void playButtonPlaysPausesAndResumes() {
        startPlaying(41, 600_000);
        assertEquals(MainActivity.PlayControl.playing, MainActivity.pc.getStatus());
        assertEquals("pause", text(R.id.buttonPlay));
        assertEquals("reserve next", text(R.id.buttonFile));
        // Play starts MediaPlayerService with REQUEST_CODE 1.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MediaPlayerService.class.getName(), service.getComponent().getClassName());
        assertEquals(1, service.getIntExtra("REQUEST_CODE", 0));

        click(R.id.buttonPlay);
        assertEquals(MainActivity.PlayControl.pause, MainActivity.pc.getStatus());
        assertEquals("resume", text(R.id.buttonPlay));
        click(R.id.buttonPlay);
        assertEquals(MainActivity.PlayControl.playing, MainActivity.pc.getStatus());
        assertEquals("pause", text(R.id.buttonPlay));
    }

    @Test
    public void stopButtonStopsPlaybackAndTheService() {
        startPlaying(41, 600_000);
        click(R.id.buttonStop);
        // Only "not playing" is asserted here, not which stopped state follows.
        assertNotEquals(MainActivity.PlayControl.playing, MainActivity.pc.getStatus());
        assertEquals("play", text(R.id.buttonPlay));
        assertEquals("select File", text(R.id.buttonFile));
        assertEquals(MediaPlayerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void plusAndMinusSkipByTheSkipField() {
        startPlaying(41, 600_000);
        // Worked numbers: 100 s + 30 s gives 130 s, then two backward skips of 30 s give 130 − 60
        // = 70 s.
        advance(100_000);
        ((TextView) activity.findViewById(R.id.textViewSkip)).setText("30");
        click(R.id.buttonPlus);
        assertEquals(130_000, position());
        click(R.id.buttonMinus);
        click(R.id.buttonMinus);
        assertEquals(70_000, position());
    }

    @Test
    public void skipSizeFallsBackTo15WhenEmptyOrNotPositive() {
        startPlaying(41, 600_000);
        advance(100_000);
        TextView skip = activity.findViewById(R.id.textViewSkip);
        // An empty field skips 15 s: 100 → 115 s.
        skip.setText("");
        click(R.id.buttonPlus);
        assertEquals(115_000, position());
        // "-5" is not positive, so the skip is 15 s back to 100 s, and the field is rewritten to
        // "15".
        skip.setText("-5");
        click(R.id.buttonMinus);
        assertEquals(100_000, position());
        assertEquals("15", skip.getText().toString());
        skip.setText("");
        click(R.id.buttonMinus);
        assertEquals(85_000, position());
    }

    @Test
    public void skipPastEitherEndIsRefused() {
        // 100 s file at 10 s: a 15 s back skip would reach −5 s and is refused.
        startPlaying(41, 100_000);
        advance(10_000);
        click(R.id.buttonMinus);
        assertEquals(10_000, position());
        ((TextView) activity.findViewById(R.id.textViewSkip)).setText("90");
        click(R.id.buttonPlus);
        assertEquals(10_000, position());
        ((TextView) activity.findViewById(R.id.textViewSkip)).setText("89");
        click(R.id.buttonPlus);
        assertEquals(99_000, position());
    }

    @Test
    public void draggingThePositionBarSeeksToThatShare() {
        startPlaying(41, 360_000);
        SeekBar bar = activity.findViewById(R.id.seekBar);
        // The bar runs in percent: 25 % of 360 s is 90 s.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 25, true);
        idle();
        assertEquals(90_000, position());
    }

    @Test
    public void positionBarWorksPastSixHours() {
        // 7 h is 25,200,000 ms, and that length times 100 exceeds Integer.MAX_VALUE. 90 % must
        // still seek to 22,680,000 ms, and one tick must map that position back to progress 90.
        startPlaying(41, 7 * 3_600_000);
        SeekBar bar = activity.findViewById(R.id.seekBar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 90, true);
        idle();
        assertEquals(22_680_000, position());
        tick(1);
        assertEquals(90, bar.getProgress());
    }

    @Test
    public void skipSliderSpringsBackAndSkipsInProportion() {
        startPlaying(41, 600_000);
        advance(100_000);
        SeekBar slider = activity.findViewById(R.id.seekBar2);
        // Released at 75, the slider returns to its middle, 50. The offset 25 of 50 takes half the
        // slider field's 60 s, so 100 → 130 s.
        slider.setProgress(75);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        idle();
        assertEquals(50, slider.getProgress());
        assertEquals(130_000, position());

        ((TextView) activity.findViewById(R.id.textViewSlider)).setText("x");
        slider.setProgress(0);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        idle();
        assertEquals(70_000, position());
        assertEquals("60", text(R.id.textViewSlider));
    }

    @Test
    public void toMarkReturnsToTheMarkedPosition() {
        startPlaying(41, 600_000);
        // The return button stays disabled until a mark exists. The mark is set at 10 s and then
        // returned to from 40 s.
        assertFalse(activity.findViewById(R.id.buttonToMark).isEnabled());
        advance(10_000);
        click(R.id.buttonMark);
        assertTrue(activity.findViewById(R.id.buttonToMark).isEnabled());
        advance(30_000);
        click(R.id.buttonToMark);
        assertEquals(10_000, position());
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOut() {
        startPlaying(41, 3_600_000);
        click(R.id.buttonSleep);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        EditText minutes = (EditText) shadowOf(prompt).getView();
        assertEquals("30", minutes.getText().toString());
        // One minute is entered in the prompt, which offers 30 by default. Playback survives 119
        // ticks and stops on the 120th.
        minutes.setText("1");
        press(prompt, DialogInterface.BUTTON_POSITIVE);

        tick(119);
        assertEquals(MainActivity.PlayControl.playing, MainActivity.pc.getStatus());
        tick(1);
        assertNotEquals(MainActivity.PlayControl.playing, MainActivity.pc.getStatus());
        assertEquals("play", text(R.id.buttonPlay));
    }

    @Test
    public void sleepTimerCancelTurnsItOff() {
        startPlaying(41, 3_600_000);
        click(R.id.buttonSleep);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("1");
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        // Reopening the prompt and pressing the negative button turns the timer off, so 130 ticks,
        // more than the 120 that stop it, leave playback running.
        click(R.id.buttonSleep);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

        tick(130);
        assertEquals(MainActivity.PlayControl.playing, MainActivity.pc.getStatus());
    }

    @Test
    public void sleepPromptShowsTheMinutesLeftOrTheLastDuration() {
        startPlaying(41, 3_600_000);
        click(R.id.buttonSleep);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("abc");
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals("60", sleepPromptMinutes());

        // The prompt shows the minutes left: 59 after 2 ticks, still 59 after 120, and 58 after
        // 121. Writing sleepTime directly as 30_000 shows "1".
        tick(2);
        assertEquals("59", sleepPromptMinutes());
        tick(118);
        assertEquals("59", sleepPromptMinutes());
        tick(1);
        assertEquals("58", sleepPromptMinutes());
        activity.sleepTime = 30_000;
        assertEquals("1", sleepPromptMinutes());
    }

    /**
     * Opens the prompt, reads its field and dismisses it, so the next call reads a freshly built
     * prompt.
     */
    private String sleepPromptMinutes() {
        click(R.id.buttonSleep);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        String shown = ((EditText) shadowOf(prompt).getView()).getText().toString();
        prompt.dismiss();
        return shown;
    }

    @Test
    public void timeShowsAsHoursMinutesSeconds() {
        startPlaying(41, 4 * 3_600_000);
        // 3,725,000 ms is 1 h 2 min 5 s. The tick is what rewrites the clock text.
        advance(3_725_000);
        tick(1);
        assertEquals("01:02:05", text(R.id.textViewTime));
    }

    @Test
    public void setTimeOutsideTheFileGoesToTheStart() {
        startPlaying(41, 600_000);
        advance(100_000);
        // A target past the 600 s end and a negative target both go to 0.
        MainActivity.pc.SetTime(700_000);
        idle();
        assertEquals(0, position());
        advance(100_000);
        MainActivity.pc.SetTime(-1);
        idle();
        assertEquals(0, position());
    }

    @Test
    public void optionsMenuTogglesKeepScreenOnAndLocksOrientation() {
        start();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Each title is set in onPrepareOptionsMenu, so the test calls it after each click before
        // reading the title. The wakelock item toggles FLAG_KEEP_SCREEN_ON on the window.
        activity.onPrepareOptionsMenu(menu);
        assertEquals("make wakelock enable", menu.findItem(R.id.wakelock).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.wakelock);
        activity.onPrepareOptionsMenu(menu);
        assertEquals("make wakelock disable", menu.findItem(R.id.wakelock).getTitle().toString());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        shadowOf(activity).clickMenuItem(R.id.wakelock);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // land, port and free map to landscape, portrait and unspecified orientation.
        shadowOf(activity).clickMenuItem(R.id.land);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        shadowOf(activity).clickMenuItem(R.id.port);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        shadowOf(activity).clickMenuItem(R.id.free);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void backClosesTheFileListThenAsksBeforeExiting() {
        start();
        openRecentlyPlayed();
        // While the file list is open, fl holds a second child. Back removes it and reports the
        // key as handled.
        assertEquals(2, activity.fl.getChildCount());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, activity.fl.getChildCount());

        // A second back only shows the exit question and does not finish the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Do you want to exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void mediaKeysToggleAndSkip() {
        startPlaying(41, 600_000);
        advance(100_000);
        // The shared key sequence is sent straight to onKeyDown, starting at 100 s.
        keysToggleAndSkip(this::mediaKey);
    }

    private void mediaKey(int code) {
        // Each media key must be reported as handled. The timer is cancelled because the key may
        // restart it.
        assertTrue(activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        stopTicks();
        idle();
    }

    @Test
    public void rotationRebuildsTheScreenAndKeepsItsState() {
        startPlaying(41, 600_000);
        View before = activity.findViewById(R.id.buttonPlay);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The view is a new instance after the configuration change, yet file name, play label and
        // file label survive. After a pause and a second change, the label is still "resume".
        controller.configurationChange(landscape);
        assertNotSame(before, activity.findViewById(R.id.buttonPlay));
        assertEquals("41", text(R.id.textViewFileName));
        assertEquals("pause", text(R.id.buttonPlay));
        assertEquals("reserve next", text(R.id.buttonFile));

        click(R.id.buttonPlay);
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertEquals("resume", text(R.id.buttonPlay));
        assertEquals("41", text(R.id.textViewFileName));
    }

    @Test
    public void recentlyPlayedEntryMovesToTheFrontAndLoads() {
        start();
        Uri first = audio(41, 60_000);
        pick(first);
        pick(audio(42, 60_000));
        ListView list = openRecentlyPlayed();
        // The list runs newest first and ends with "cancel".
        assertEquals("42", list.getItemAtPosition(0));
        assertEquals("41", list.getItemAtPosition(1));
        assertEquals("cancel", list.getItemAtPosition(list.getCount() - 1));

        // Choosing "41" while nothing plays moves it to the front of rireki and of track, loads
        // it, and closes the list.
        list.performItemClick(null, 1, 1);
        idle();
        assertEquals(first, activity.rireki.get(0).fileUri);
        assertEquals(first, activity.track.get(0).fileUri);
        assertEquals("41", text(R.id.textViewFileName));
        assertEquals(1, activity.fl.getChildCount());
        click(R.id.buttonPlay);
        assertEquals(MainActivity.PlayControl.playing, MainActivity.pc.getStatus());
    }

    @Test
    public void recentlyPlayedEntryIsQueuedWhilePlaying() {
        start();
        Uri first = audio(41, 60_000);
        Uri second = audio(42, 60_000);
        pick(first);
        pick(second);
        click(R.id.buttonPlay);
        // While "42" plays, choosing "41" queues it as the second track and leaves the current
        // file and its name in place.
        openRecentlyPlayed().performItemClick(null, 1, 1);
        idle();
        assertEquals(2, activity.track.size());
        assertEquals(second, activity.track.get(0).fileUri);
        assertEquals(first, activity.track.get(1).fileUri);
        assertEquals("42", text(R.id.textViewFileName));
    }

    @Test
    public void fileListWithoutStorageWarnsAndStillOffersTheChoice() {
        start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The handler is called directly with a null view. The storage warning is the second-last
        // dialog shown, and the recently-played question is the latest.
        activity.new onFileBtListener().onClick(null);
        idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals("SDカードがありません", shadowOf((AlertDialog) shown.get(shown.size() - 2)).getMessage().toString());
        assertEquals("recently played?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void folderListBeforeKitKatShowsAFolderThatCannotBeReadAsEmpty() throws Exception {
        // The "gone" entry is a symbolic link to a path that does not exist, so the folder listing
        // includes it but it cannot be read.
        Path music = Files.createTempDirectory("music");
        Files.createSymbolicLink(music.resolve("gone"), music.resolve("removed"));
        start();
        // Both logs point at the temp folder as a previous run would, and the API level is forced
        // below KitKat to reach the folder list.
        write("track.log", music + "\r\n0\r\n");
        write("log.log", music + "\r\n0\r\n");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
        try {
            activity.new onFileBtListener().onClick(null);
            // The negative button skips the recently-played list and opens the folder list.
            // Opening "gone" gives a two-item list headed by "up".
            press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
            ListView list = (ListView) activity.fl.getChildAt(1);
            assertEquals("gone", list.getItemAtPosition(0));
            list.performItemClick(null, 0, 0);
            assertEquals(2, list.getCount());
            assertEquals("up", list.getItemAtPosition(0));
        } finally {
            // Runs even if an assertion fails, so the forced API level does not outlast this test.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    /** The File button's handler before Android N: its "recently played" choice. */
    private ListView openRecentlyPlayed() {
        // The positive button chooses the recently-played list, which becomes fl's second child.
        activity.new onFileBtListener().onClick(null);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        return (ListView) activity.fl.getChildAt(1);
    }
}
