/*
 * Receives broadcasts for headphones being unplugged and for media buttons, and turns each into a
 * MainActivity.buttonCtrl call.
 */
package jp.fenlenor.longaudioplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {
    //イヤホンのカチカチイベントの受け取り
    @Override
    public void onReceive(Context context, Intent intent) {

        // ヘッドホンが抜かれた場合の処理
        if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
            // playBt(true) toggles, so it is called only while playing, which makes unplugging
            // pause playback and never start it.
            if(MainActivity.pc.getStatus() == MainActivity.PlayControl.playing){
                MainActivity.buttonCtrl.playBt(true);
            }
        }

        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Acting only on key-down keeps one press from firing twice.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    // Headset-hook presses do nothing here; the service's session callback counts
                    // them.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Play and pause act only where they change the state.
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        if(MainActivity.keyTogglesPlayback(event.getKeyCode())) MainActivity.buttonCtrl.playBt(true);
                        break;
                    // Stop calls stopBt here, while the session callback leaves the stop key
                    // unhandled.
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        MainActivity.buttonCtrl.stopBt();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        MainActivity.buttonCtrl.plusBt();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        MainActivity.buttonCtrl.minusBt();
                        break;
                }
            }
        }
    }
}
