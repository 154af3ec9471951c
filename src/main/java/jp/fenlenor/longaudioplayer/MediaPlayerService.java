/*
 * Runs the player's background media service: it keeps a MediaSessionCompat, turns notification
 * taps and headset buttons into calls on MainActivity.buttonCtrl, and shows a media notification.
 * Notification buttons come back as start commands, whose action handleIntent maps to a
 * transport-control call on mediaController plus a MainActivity button call. The transport call
 * reaches the session callback, which calls BuildNotification, and that method only draws below
 * Android O. Media button keys arrive in the same callback, where headset-hook presses are counted
 * by MyTimerTask and the count picks play/pause, forward or rewind. The session is built on a
 * start command and released on unbind or destroy.
 */
package jp.fenlenor.longaudioplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerService extends MediaBrowserServiceCompat {

    private MediaSessionCompat mediaSession = null;
    /**
     * Controller on mediaSession; handleIntent sends transport controls through it and ignores
     * every intent while it is null.
     */
    private MediaControllerCompat mediaController = null;
    private MediaSessionManager mediaSessionManager;
    /**
     * Timer that runs the current headset-hook MyTimerTask; it is cancelled and replaced when a
     * new burst of presses starts.
     */
    private Timer mTimer;
    /**
     * Lets MyTimerTask hand its press count back from the Timer thread.
     */
    private Handler mHandler;

    /**
     * Intent actions that notification buttons send back to this service; handleIntent compares
     * them ignoring case.
     */
    public static final String ACTION_PLAY_PAUSE = "jp.fenlenor.longaudioplayer.action_play_pause";
    public static final String ACTION_PLAY = "jp.fenlenor.longaudioplayer.action_play";
    public static final String ACTION_PAUSE = "jp.fenlenor.longaudioplayer.action_pause";
    public static final String ACTION_REWIND = "jp.fenlenor.longaudioplayer.action_rewind";
    public static final String ACTION_FFOWERD = "jp.fenlenor.longaudioplayer.action_fast_foward";
    public static final String ACTION_STOP = "jp.fenlenor.longaudioplayer.action_stop";


    @Override
    public void onCreate() {
        super.onCreate();
        // Handler() binds to the Looper of the thread running onCreate, the service's main thread,
        // so counts posted by MyTimerTask are acted on there and not on the Timer thread.
        mHandler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only a start intent whose REQUEST_CODE extra equals 1 puts the service in the
            // foreground; a missing extra reads as 0 and skips this block.
            if(intent != null && intent.getIntExtra("REQUEST_CODE", 0) == 1){
                // Tapping the notification re-sends this same start intent to the service.
                PendingIntent notifPendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);

                NotificationManager notifManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Creating a channel whose id already exists does not make a second one, so this
                // can repeat on every such start.
                NotificationChannel channel = new NotificationChannel("default", "laPlayer", NotificationManager.IMPORTANCE_DEFAULT);
                if(notifManager != null){
                    notifManager.createNotificationChannel(channel);
                    Notification notif = new Notification.Builder(getApplicationContext(), "default")
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentText(MainActivity.textViewFileName.getText())
                            .setAutoCancel(true)
                            .setContentIntent(notifPendingIntent)
                            .setWhen(System.currentTimeMillis())
                            .addAction(generateAction(android.R.drawable.ic_media_rew, "Rewind", ACTION_REWIND))    //1
                            .addAction(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE))    //2
                            .addAction(generateAction(android.R.drawable.ic_media_ff, "FFowerd", ACTION_FFOWERD))   //3
                            .build();

                    // Foreground notification id 1 is separate from id 0, which BuildNotification
                    // posts below Android O.
                    startForeground(1, notif);
                }
            }

        }
        // initMediaSession must run before handleIntent, which returns early while mediaController
        // is null. The session is built once, and every start command is handled with it.
        if(mediaSession == null){
            initMediaSession();
        }
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * メディアセッションを構築
     */
    private void initMediaSession() {
        mediaSession = new MediaSessionCompat(getApplicationContext(), "sample session");
        mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        );
        // The session starts as stopped, advertising only the stop action, at position -1 with
        // speed 0.
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_STOP)
                .setState(PlaybackStateCompat.STATE_STOPPED, -1, 0);
        mediaSession.setPlaybackState(stateBuilder.build());

        // The controller wraps this same session, so handleIntent's transport calls arrive in the
        // callback set below.
        mediaController = new MediaControllerCompat(getApplicationContext(), mediaSession);
        // Notification のアクションに応じた処理はここに書く
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                    BuildNotification(generateAction(android.R.drawable.ic_media_pause, "Play", ACTION_PLAY));
                }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                    Icon icon = Icon.createWithResource(getPackageName(), android.R.drawable.ic_media_pause);
                    BuildNotification(generateAction(icon, "Play", ACTION_PLAY));
                }
            }

            @Override
            public void onPause() {
                super.onPause();
                // Below Android M the int-icon overload of generateAction is used, because Icon
                // and the Icon-taking Action.Builder need API 23.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    BuildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE));
                }else {
                    Icon icon = Icon.createWithResource(getPackageName(), android.R.drawable.ic_media_pause);
                    BuildNotification(generateAction(icon, "Pause", ACTION_PAUSE));
                }
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    BuildNotification(generateAction(android.R.drawable.ic_media_ff, "Fast fowerd", ACTION_FFOWERD));
                }else {
                    Icon icon = Icon.createWithResource(getPackageName(), android.R.drawable.ic_media_ff);
                    BuildNotification(generateAction(icon, "Fast fowerd", ACTION_FFOWERD));
                }
            }

            @Override
            public void onRewind() {
                super.onRewind();

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    BuildNotification(generateAction(android.R.drawable.ic_media_rew, "Rewind", ACTION_REWIND));
                }else {
                    Icon icon = Icon.createWithResource(getPackageName(), android.R.drawable.ic_media_rew);
                    BuildNotification(generateAction(icon, "Rewind", ACTION_REWIND));
                }
            }

            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                super.onMediaButtonEvent(intent);
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-down is acted on, so one press fires once and not again on release.
                if(keyEvent.getAction()==KeyEvent.ACTION_DOWN){
                    switch(keyEvent.getKeyCode()){
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        // Play, pause and play/pause all map to the same toggle, where the key
                        // changes the state (MainActivity.keyTogglesPlayback).
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            if(MainActivity.keyTogglesPlayback(keyEvent.getKeyCode())) MainActivity.buttonCtrl.playBt(true);
                            return true;
                        // Stop and audio-track keys break out to return false, leaving the event
                        // unhandled here.
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            MainActivity.buttonCtrl.plusBt();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            MainActivity.buttonCtrl.minusBt();
                            return true;
                        // Presses that come before the 700 ms timer fires add to the same task:
                        // one press gives play/pause, two give plusBt, three or more give minusBt;
                        // for example, two quick presses leave cnt at 2 when the timer fires, so
                        // plusBt runs.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            // ヘッドセットリモコンの中ボタンが押されたとき
                            // クリック回数を取得
                            if(mtt == null) {
                                mtt = new MyTimerTask();
                                mTimer = new Timer(true);
                                // 一回目のイベントはクリックカウント１とする
                                mTimer.schedule(mtt, 700);
                            } else {
                                // MyTimerTask sets cnt to 0 after reporting, which is how a spent
                                // task is told apart from one still counting.
                                if(mtt.cnt == 0){
                                    // クリック数カウントが終了しているタイマーの場合
                                    // The finished count's timer thread is ended first.
                                    mTimer.cancel();
                                    mtt = new MyTimerTask();
                                    mTimer = new Timer(true);
                                    // 一回目のイベントはクリックカウント１とする
                                    mTimer.schedule(mtt, 700);
                                } else{
                                    // クリック数カウント中の場合
                                    mtt.cnt++;
                                }
                            }
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                            break;
                    }
                }
                return false;
            }
        });
        // The session must be active for the system to route media buttons and transport controls
        // to it.
        mediaSession.setActive(true);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Below Android O, binding posts the media notification at once, with an extra
        // launcher-icon button that sends ACTION_REWIND.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Notification.Action action = generateAction(R.mipmap.ic_launcher, "LongAudioPlayer", ACTION_REWIND);
            BuildNotification(action);
        }
        return null;
    }

    /**
     * Null until the first headset-hook press; afterwards it holds the latest task, whose cnt
     * tells whether it is still counting.
     */
    MyTimerTask mtt;

    public class MyTimerTask extends TimerTask {
        /**
         * Starts at 1 because the task is created on the first press of a burst.
         */
        public int cnt=1;

        MyTimerTask() {
        }

        @Override
        public void run() {
            // run is called on the Timer thread, so the MainActivity call is posted to mHandler's
            // thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(cnt == 1){
                        MainActivity.buttonCtrl.playBt(true);
                    }else if(cnt == 2){
                        MainActivity.buttonCtrl.plusBt();
                    }else{
                        MainActivity.buttonCtrl.minusBt();
                    }
                    // Zero marks the task as reported, so the next press starts a new timer and
                    // does not add to this count.
                    cnt=0;
                }
            });
        }
    }

    /**
     * Each case first sends the matching transport control, which reaches the callback in
     * initMediaSession, and then calls MainActivity.buttonCtrl to change playback.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        if(mediaController == null) return;

        String action = intent.getAction();
        if (action.equalsIgnoreCase(ACTION_PLAY)) {
            mediaController.getTransportControls().play();
            // Play and pause both call playBt(true), so the activity toggles rather than being set
            // to one state.
            MainActivity.buttonCtrl.playBt(true);
        } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
            mediaController.getTransportControls().pause();
            MainActivity.buttonCtrl.playBt(true);
        } else if (action.equalsIgnoreCase(ACTION_FFOWERD)) {
            mediaController.getTransportControls().fastForward();
            MainActivity.buttonCtrl.plusBt();
        } else if (action.equalsIgnoreCase(ACTION_REWIND)) {
            mediaController.getTransportControls().rewind();
            MainActivity.buttonCtrl.minusBt();
        } else if(action.equalsIgnoreCase(ACTION_STOP)) {
            // ACTION_STOP is also the notification's delete intent, so dismissing the notification
            // stops the service and playback.
            mediaController.getTransportControls().stop();
            stopSelf();
            MainActivity.buttonCtrl.stopBt();
        }
    }

    /**
     * Builds and posts the media-style notification only below Android O; on later versions it
     * builds nothing.
     */
    private void BuildNotification(Notification.Action action) {

        Notification.MediaStyle style = new Notification.MediaStyle();
        Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
        intent.setAction(ACTION_STOP);
        // notifyを消したときの処理
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);

        Notification.Builder builder = null;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(MainActivity.textViewFileName.getText())
                    .setContentText("")
                    .setDeleteIntent(pendingIntent)
                    .setStyle(style);

            if(builder == null) return;

            builder.addAction(generateAction(android.R.drawable.ic_media_rew, "Rewind", ACTION_REWIND));
            // The second button shows the opposite of the current state: pause while playing, play
            // otherwise.
            if(MainActivity.pc.getStatus() == MainActivity.PlayControl.playing){
                // status はpauseでボタン変化をつける
                builder.addAction(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE));
            }else{
                // status はplayでボタン変化をつける
                builder.addAction(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY));
            }
            builder.addAction(generateAction(android.R.drawable.ic_media_ff, "Fast Foward", ACTION_FFOWERD));
            // The caller's action becomes the fourth button, after rewind, play/pause and forward,
            // and indexes 0 to 3 name all four for the compact view.
            builder.addAction(action);
            style.setShowActionsInCompactView(0, 1, 2, 3);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting again under id 0 replaces the previous media notification instead of adding
            // one.
            notificationManager.notify(0, builder.build());
        }
        Log.e("test","test");
    }

    /**
     * Every action shares request code 1 and flags 0; PendingIntent matching compares the intent
     * action, so each distinct action gets its own PendingIntent, while a repeated action reuses
     * the existing one.
     */
    private Notification.Action generateAction( Icon icon, String title, String intentAction) {
        Intent intent = new Intent( getApplicationContext(), MediaPlayerService.class );
        intent.setAction( intentAction );
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        return new Notification.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Same as above but takes an int drawable resource, for versions where Icon does not exist.
     */
    private Notification.Action generateAction( int icon, String title, String intentAction) {
        Intent intent = new Intent( getApplicationContext(), MediaPlayerService.class );
        intent.setAction( intentAction );
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        return new Notification.Action.Builder(icon, title, pendingIntent).build();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the session when clients unbind. The next start command builds a new one.
        if (mediaSession != null) mediaSession.release();
        mediaSession = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // This release covers a destroy without an earlier unbind; after onUnbind, mediaSession is
        // already null.
        if (mediaSession != null) mediaSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String s, int i, @Nullable Bundle bundle) {
        // A null root refuses media browser connections, so no client can browse this service.
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String s, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {

    }
}
