/*
 * Robolectric tests that drive the player activity through PlayerTestBase helpers and call start()
 * more than once to check what is kept in the app's private files: ini.ini for settings, log.log
 * for history and track.log for the queue. A test may seed a file with write before start(). It
 * then checks UI text, file contents read back with read, the activity's rireki and track lists,
 * and the static player status. Positions are compared with values captured in the same run, not
 * with fixed numbers.
 */
package jp.fenlenor.longaudioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Scanner;

/** Settings, saved positions, history and the play queue. */
public class SavedStateTest extends PlayerTestBase {
    @Test
    public void settingsSurviveARestart() {
        start();
        TextView skip = activity.findViewById(R.id.textViewSkip);
        skip.setText("20");
        // Each field is committed through an editor action, DONE for skip and NEXT for slider, so
        // both paths are covered.
        skip.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TextView slider = activity.findViewById(R.id.textViewSlider);
        slider.setText("90");
        slider.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        click(R.id.buttonSleep);
        // The sleep dialog's view is an EditText; the value typed before the positive press is
        // checked after the second start() by reopening the dialog.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("45");
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).clickMenuItem(R.id.land);

        start();
        assertEquals("20", text(R.id.textViewSkip));
        assertEquals("90", text(R.id.textViewSlider));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        click(R.id.buttonSleep);
        assertEquals("45", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
    }

    @Test
    public void missingOrPartialSettingsKeepTheLinesReadBeforeTheBadOne() {
        start();
        // With no ini.ini, start() writes five default lines, each ended by CRLF.
        assertEquals("15\r\n60\r\n-1801000\r\n0\r\n0\r\n", read("ini.ini"));

        // A four-line file keeps its four values and gets the default fifth line, 0, appended.
        write("ini.ini", "20\r\n90\r\n-2700000\r\n7\r\n");
        start();
        assertEquals("20\r\n90\r\n-2700000\r\n7\r\n0\r\n", read("ini.ini"));

        // With an unparsable fourth line, the expected content keeps only the first two values and
        // restores defaults for the other three, so orientation is unspecified although the fifth
        // line held 1.
        write("ini.ini", "20\r\n90\r\n-2700000\r\nx\r\n1\r\n");
        start();
        assertEquals("20\r\n90\r\n-1801000\r\n0\r\n0\r\n", read("ini.ini"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void positionHistoryAndQueueSurviveARestart() {
        Uri first = startPlaying(41, 600_000);
        Uri second = audio(42, 600_000);
        // Picking a second file while the first plays queues it, giving a track size of 2 after
        // the restart.
        pick(second);
        advance(30_000);
        tick(8);
        // The position is captured after advance and tick so that it equals the value written to
        // the log.
        int saved = position();

        start();
        assertEquals(first, activity.rireki.get(0).fileUri);
        assertEquals(saved, activity.rireki.get(0).playingTime);
        assertEquals(2, activity.track.size());
        assertEquals(second, activity.track.get(1).fileUri);
        pick(first);
        click(R.id.buttonPlay);
        assertEquals(saved, position());
    }

    @Test
    public void missingOrUnreadableLogsLeaveABlankCurrentTrack() {
        start();
        // With no logs the current entry holds an empty Uri, not null.
        assertEquals("", activity.track.get(0).fileUri.toString());
        write("log.log", "x\r\nnot a number\r\n");
        write("track.log", "");
        start();
        assertEquals("", activity.track.get(0).fileUri.toString());
        assertEquals(MainActivity.PlayControl.unloaded, MainActivity.pc.getStatus());
    }

    @Test
    public void historyHeadThatDiffersFromTheQueueHeadBecomesTheCurrentTrack() {
        Uri current = audio(40, 60_000);
        // Both logs store pairs of lines: a Uri, then a position in milliseconds.
        write("log.log", current + "\r\n5000\r\n");
        write("track.log", audio(41, 60_000) + "\r\n0\r\n" + audio(42, 60_000) + "\r\n0\r\n");
        start();
        // The history head differs from the queue head, so it is placed in front of the two queued
        // files, giving 3 entries.
        assertEquals(3, activity.track.size());
        assertEquals(current, activity.track.get(0).fileUri);
        assertEquals(5000, activity.track.get(0).playingTime);
    }

    @Test
    public void historyKeepsAtMost20Files() {
        StringBuilder log = new StringBuilder();
        // 25 entries of two lines each are seeded. Picking file 30 puts it first, then 1 to 19
        // remain, so 40 lines are left and index 38 holds file 19.
        for (int i = 1; i <= 25; i++) log.append(audio(i, 60_000)).append("\r\n0\r\n");
        write("log.log", log.toString());
        write("track.log", audio(1, 60_000) + "\r\n0\r\n");
        start();
        pick(audio(30, 60_000));
        String[] lines = read("log.log").split("\r\n");
        assertEquals(40, lines.length);
        assertEquals(audio(19, 60_000).toString(), lines[38]);
    }

    @Test
    public void queuedFileStartsByItselfAtItsSavedPositionWithItsName() {
        Uri second = startPlaying(42, 60_000);
        advance(20_000);
        tick(4);
        int saved = position();
        click(R.id.buttonStop);
        pick(audio(41, 10_000));
        click(R.id.buttonPlay);
        // Picking 42 while 41 plays queues it, so the file button reads "reserve next".
        pick(second);
        assertEquals("reserve next", text(R.id.buttonFile));
        assertEquals("41", text(R.id.textViewFileName));

        // After 10 s, file 41 ends and 42 starts by itself at its saved position.
        advance(10_000);
        assertEquals(MainActivity.PlayControl.playing, MainActivity.pc.getStatus());
        assertEquals(second, activity.track.get(0).fileUri);
        assertEquals("42", text(R.id.textViewFileName));
        assertEquals(saved, position());
    }

    @Test
    public void lastFileEndsStoppedAtTheStart() {
        startPlaying(41, 10_000);
        // Playback runs 11 s, past the 10 s length; with nothing queued, both player and track
        // entry return to 0.
        advance(11_000);
        assertEquals(MainActivity.PlayControl.stop, MainActivity.pc.getStatus());
        assertEquals(0, position());
        assertEquals(0, activity.track.get(0).playingTime);
        assertEquals("play", text(R.id.buttonPlay));
        assertEquals("select File", text(R.id.buttonFile));
        click(R.id.buttonPlay);
        assertEquals(MainActivity.PlayControl.playing, MainActivity.pc.getStatus());
        assertEquals(0, position());
    }

    @Test
    public void tenthCompletionShowsTheInterstitialAndTheCountRestartsAt2() {
        // The fourth ini line seeds the completion count at 8. The first completion makes it 9
        // with no ad; the second shows the ad and leaves 2.
        write("ini.ini", "15\r\n60\r\n-1801000\r\n8\r\n0\r\n");
        startPlaying(41, 10_000);
        advance(11_000);
        assertEquals(9, activity.endingTimes);
        assertFalse(adShown());
        click(R.id.buttonPlay);
        advance(11_000);
        assertEquals(2, activity.endingTimes);
        assertTrue(adShown());
    }

    private static boolean adShown() {
        return ShadowLog.getLogsForTag("interstitial").stream()
                .anyMatch(log -> log.msg.contains("the ad is displayed"));
    }

    private static String read(String name) {
        try (Scanner in = new Scanner(RuntimeEnvironment.getApplication().openFileInput(name), "UTF-8")) {
            // The \A delimiter makes the whole input one token; an empty file yields "". Failures
            // become an AssertionError, so tests need no throws clause.
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
