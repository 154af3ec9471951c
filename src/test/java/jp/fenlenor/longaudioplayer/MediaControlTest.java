/*
 * Checks MediaPlayerService's foreground notification, its media-session callback, and the
 * media-button and audio-becoming-noisy broadcasts, all on top of PlayerTestBase. playWithService
 * plays a 600 s file to 100 s, builds the service from the start intent that Play produced and
 * runs its start command, then returns the notification it posted. The other helpers deliver a
 * notification action, a session button, headset clicks or a broadcast, then cancel the tick timer
 * and idle the main looper before the test reads MainActivity.pc. Reflection reaches the service's
 * private session and the callback registered on it.
 */
package jp.fenlenor.longaudioplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

/** The playback notification, the media session and the media-key broadcasts. */
public class MediaControlTest extends PlayerTestBase {
    /**
     * Set only by playWithService. send and sessionCallback need it, so they must follow that
     * call.
     */
    private ServiceController<MediaPlayerService> service;

    /** Plays a file and runs the service that Play started, as the system does. */
    private Notification playWithService() {
        startPlaying(41, 600_000);
        advance(100_000);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Start ids go up by one with each later command (2, 3, 4).
        service = Robolectric.buildService(MediaPlayerService.class, started).create().startCommand(0, 1);
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private void send(Notification.Action action) {
        // Re-delivers the intent inside the action's pending intent to the running service's start
        // command.
        service.withIntent(shadowOf(action.actionIntent).getSavedIntent()).startCommand(0, 2);
        stopTicks();
        idle();
    }

    @Test
    public void playPostsANotificationWithTheFileNameAndItsActions() {
        Notification notification = playWithService();
        // The notification text is the file name. The three actions appear in this order, with
        // titles spelled as the app spells them.
        assertEquals("41", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        String[] titles = new String[notification.actions.length];
        for (int i = 0; i < titles.length; i++) titles[i] = notification.actions[i].title.toString();
        assertArrayEquals(new String[]{"Rewind", "Pause", "FFowerd"}, titles);
    }

    @Test
    public void notificationActionsDriveThePlayer() throws Exception {
        Notification.Action[] actions = playWithService().actions;
        MediaSessionCompat session = (MediaSessionCompat) field(service.get(), "mediaSession");
        // Pause pauses. Rewind goes 100 → 85 s, and two fast-forwards go 85 + 15 + 15 = 115 s.
        send(actions[1]);
        assertEquals(MainActivity.PlayControl.pause, MainActivity.pc.getStatus());
        send(actions[0]);
        assertEquals(85_000, position());
        send(actions[2]);
        send(actions[2]);
        assertEquals(115_000, position());

        Intent play = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerService.class)
                .setAction(MediaPlayerService.ACTION_PLAY);
        // ACTION_PLAY resumes. ACTION_STOP stops the service itself, resets the play label and
        // leaves the player in toPrepare.
        service.withIntent(play).startCommand(0, 3);
        assertEquals(MainActivity.PlayControl.playing, MainActivity.pc.getStatus());
        service.withIntent(new Intent(play).setAction(MediaPlayerService.ACTION_STOP)).startCommand(0, 4);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("play", text(R.id.buttonPlay));
        assertEquals(MainActivity.PlayControl.toPrepare, MainActivity.pc.getStatus());
        // The stop keeps the same session object. Only destroying the service clears the callback
        // on the platform session.
        assertSame(session, field(service.get(), "mediaSession"));
        service.destroy();
        assertNull(field(session.getMediaSession(), "mCallback"));
    }

    @Test
    public void sessionMediaButtonsToggleAndSkip() throws Exception {
        playWithService();
        MediaSessionCompat.Callback session = sessionCallback();
        // Every key in the shared sequence must be handled. STOP and AUDIO_TRACK are refused, and
        // a key-up event is refused and leaves the paused state from the sequence.
        keysToggleAndSkip(code -> assertTrue(button(session, code)));
        assertFalse(button(session, KeyEvent.KEYCODE_MEDIA_STOP));
        assertFalse(button(session, KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK));
        assertFalse(session.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))));
        assertEquals(MainActivity.PlayControl.pause, MainActivity.pc.getStatus());
    }

    private boolean button(MediaSessionCompat.Callback session, int code) {
        // The handled flag is kept before cancelling the timer and idling.
        boolean handled = session.onMediaButtonEvent(key(code));
        stopTicks();
        idle();
        return handled;
    }

    @Test
    public void headsetHookClicksWithin700msCount() throws Exception {
        playWithService();
        MediaSessionCompat.Callback session = sessionCallback();
        // From 100 s: one click pauses, two skip forward 15 s to 115 s, and three skip back 15 s
        // to 100 s while staying paused.
        hook(session, 1);
        assertEquals(MainActivity.PlayControl.pause, MainActivity.pc.getStatus());
        hook(session, 2);
        assertEquals(115_000, position());
        hook(session, 3);
        assertEquals(100_000, position());
        assertEquals(MainActivity.PlayControl.pause, MainActivity.pc.getStatus());
    }

    private void hook(MediaSessionCompat.Callback session, int clicks) throws InterruptedException {
        for (int i = 0; i < clicks; i++) assertTrue(session.onMediaButtonEvent(key(KeyEvent.KEYCODE_HEADSETHOOK)));
        // The real 1.5 s sleep outlasts the click window, so the clicks are settled as one group
        // before idle runs the result.
        Thread.sleep(1_500);
        idle();
        stopTicks();
    }

    @Test
    public void unplugPausesOnlyWhilePlaying() {
        startPlaying(41, 600_000);
        // Unplugging pauses. A second unplug while paused leaves it paused rather than resuming.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals(MainActivity.PlayControl.pause, MainActivity.pc.getStatus());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals(MainActivity.PlayControl.pause, MainActivity.pc.getStatus());
    }

    @Test
    public void mediaButtonBroadcastsToggleSkipAndStop() {
        startPlaying(41, 600_000);
        advance(100_000);
        keysToggleAndSkip(this::broadcast);
        // Starting from the sequence's paused state at 85 s, a headset-hook broadcast leaves both
        // unchanged. STOP then returns the player to toPrepare with both button labels reset.
        broadcast(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(MainActivity.PlayControl.pause, MainActivity.pc.getStatus());
        assertEquals(85_000, position());
        broadcast(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(MainActivity.PlayControl.toPrepare, MainActivity.pc.getStatus());
        assertEquals("play", text(R.id.buttonPlay));
        assertEquals("select File", text(R.id.buttonFile));
    }

    private void broadcast(int code) {
        // Sent through the application, so any receiver registered for ACTION_MEDIA_BUTTON gets it
        // once idle runs.
        RuntimeEnvironment.getApplication().sendBroadcast(key(code));
        idle();
        stopTicks();
    }

    private static Intent key(int code) {
        // Only key-down events are built, and the session and receivers act on those.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** The callback MediaPlayerService set on its session, which the system calls with media buttons. */
    private MediaSessionCompat.Callback sessionCallback() throws Exception {
        // Walks private fields down from the platform session, through its wrappers, to the
        // enclosing Callback (this$0). It throws if any of these field names is absent.
        MediaSessionCompat compat = (MediaSessionCompat) field(service.get(), "mediaSession");
        Object proxy = field(field(compat.getMediaSession(), "mCallback"), "mCallback");
        return (MediaSessionCompat.Callback) field(field(proxy, "mCallback"), "this$0");
    }

    private static Object field(Object owner, String name) throws Exception {
        // Searches the class and then each superclass for the declared field, opening private
        // access. It rethrows NoSuchFieldException once no superclass is left.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }
}
