/*
 * Plays long audio files and remembers where each one stopped, so playback resumes at the saved
 * millisecond position. The activity keeps two lists of Track: track, a queue whose first entry is
 * the file now loaded, and rireki, a most-recent-first history. Both are written to private files
 * as alternating locator and position lines after most actions, and read back before a file is
 * chosen. PlayControl wraps one MediaPlayer behind an int status that the buttons, hardware keys
 * and receivers consult through ButtonCtrl. A half-second timer posted to the main thread
 * refreshes the clock, saves the position and runs the sleep countdown. Settings live in a
 * five-line ini file that initUI reads before readLog, and readLog must run before anything reads
 * track.get(0).
 */
package jp.fenlenor.longaudioplayer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the player state that every inner class shares: the queue and history lists, the timer,
 * the sleep countdown and the ini values. Views, pc, buttonCtrl and fileNameStr are static so that
 * PlayControl and the static keyTogglesPlayback reach the same objects. initUI points the view
 * fields at new views whenever the layout is inflated again.
 */
public class MainActivity extends Activity {
    /**
     * Counts finished single-track playbacks and is saved as the fourth ini line. At 10 it drops
     * back to 2 and an interstitial is shown if one is loaded, so after the first showing another
     * comes every 8 completions.
     */
    int endingTimes;
    /**
     * Runs on the Timer's own thread every 500 ms and posts its work to mHandler, which onCreate
     * creates, so views are touched only on the main thread. Nothing happens while no file is
     * loaded.
     */
    public class MyTimerTask extends TimerTask {
        /**
         * Counts ticks between saves. It reaches 4 on every fourth tick and is then cleared, so
         * the log is written and the position copied into the queue head about every 2 seconds.
         */
        private int secCounter = 0;
        public void run() {
            mHandler.post(new Runnable() {
                public void run(){
                    if(pc.getStatus() != PlayControl.unloaded){
                        dispTime(true);
                        if(++secCounter > 3){
                            secCounter = 0;
                            writeLog();
                            // The queue head's stored position is what later saves and the next
                            // start of that file use.
                            track.get(0).playingTime = pc.getPos();
                        }
                        // A positive sleepTime is the countdown in milliseconds, and a negative
                        // one means the timer is off. While the countdown runs, both the log and
                        // the ini are rewritten on each tick.
                        if(sleepTime > 0) {
                            writeLog();writeIni();
                            // Subtracts one tick. The OK handler sets sleepTime to whole minutes
                            // times 60000, a multiple of 500, so the value hits exactly 0: 1
                            // minute is 60000 ms, or 120 ticks. At 0 the negative saved length is
                            // restored, which switches the countdown off, and playback is stopped.
                            if ((sleepTime -= 500) == 0){
                                sleepTime = sleepTimeOriginal;
                                buttonStopCore(true);
                                try {
                                    // Lets the screen turn off again once the sleep timer has
                                    // stopped playback; a failure here is ignored.
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                }
                                catch(Exception e){}
                            }
                        }
                    }
                }
            });
        }
    }
    /**
     * Passes true, the only flag value under which playBt also registers remote controls or starts
     * the foreground service on a fresh start.
     */
    class onPlayBtListener implements View.OnClickListener{
        public void onClick(View v) {
            //playing audio
            buttonCtrl.playBt(true);
        }
    }
    /**
     * File chooser used below N. It first asks whether to pick from history or to open a new file.
     * The history path lists base names from rireki. The other path opens the system picker from
     * KitKat on, and otherwise shows a ListView that walks the file system from the folder of the
     * current file. The chosen entry either replaces the queue head and is loaded at once, or,
     * while the file button reads reserveNext, is appended to the queue.
     */
    public class onFileBtListener implements View.OnClickListener{
        /**
         * Sorted listing of the folder in editingFileName. Its indices match the list rows because
         * the rows are built from it in the same order.
         */
        File[] file;
        ArrayAdapter<String> adapter;
        ListView lvFile;
        /**
         * Path of the folder being browsed, kept with a trailing slash so a picked name can be
         * appended directly.
         */
        String editingFileName;
        List<String> memberFilename;
        /**
         * Set while a picked file is found in history and cleared after each pick, because the
         * same listener object serves every click.
         */
        boolean isTrack = false;
        public void onClick(View v) {
            // Reloads both lists from disk. Afterwards track holds at least one entry, which the
            // next line relies on.
            readLog();
            // An empty name means nothing has been loaded, so browsing starts at the storage root.
            if(track.get(0).fileName.equals(""))editingFileName = getRootPath(); else editingFileName = track.get(0).fileName;

            // Only warns when external storage is not mounted; the method goes on to show the
            // chooser dialog.
            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("エラー")
                        .setMessage("SDカードがありません")
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            }

            // The list is added on top of the main layout inside fl. The back key closes it by
            // checking that fl has two or more children.
            lvFile = new	ListView(
                    MainActivity.this);
            lvFile.setBackgroundColor(Color.WHITE);
            ///|\\アラートダイアログ
            //テキストなどを選択
            String titleRireki,messageRireki,buttonNegativeRireki,buttonPositiveRireki,
                    itemUp,itemCancel,itemSelectFromDevice;
            // Only the exact ja_JP locale gets Japanese labels; any other locale, other Japanese
            // variants included, gets English.
            if (Locale.getDefault().equals(Locale.JAPAN)) {
                titleRireki = "履歴ですか？";
                messageRireki = "新規ファイルを開くか、履歴から開くか選んでください。";
                buttonNegativeRireki = "履歴から";
                buttonPositiveRireki = "新規に開く";
                itemUp = "上へ";
                itemCancel = "取り消し";
                itemSelectFromDevice = "ルートへ";
            }else{
                titleRireki = "recently played?";
                messageRireki = "Select from recently played?";
                buttonNegativeRireki = "recently played";
                buttonPositiveRireki = "directory";
                itemUp = "up";
                itemCancel = "cancel";
                itemSelectFromDevice = "root";
            }

            final String finalItemCancel = itemCancel;
            final String finalItemUp = itemUp;
            // The positive button carries the history label and the negative button the new-file
            // label, so the first listener below is the history branch.
            new AlertDialog.Builder(
                    MainActivity.this)
                    .setTitle(titleRireki)
                    .setMessage(messageRireki)
                    .setPositiveButton(buttonNegativeRireki , new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            // History branch: one row per non-empty history entry, shown by base
                            // name, with the cancel row always last.
                            fl.addView(lvFile);
                            readLog();
                            memberFilename = new ArrayList<String>();
                            String tmp;
                            // Entries with an empty file name get no row.
                            for(int i=0; i<rireki.size();i++){
                                tmp = rireki.get(i).fileName;
                                String[]cutFilename = tmp.split("/");
                                if(!tmp.equals(""))memberFilename.add(cutFilename[cutFilename.length-1]);

                            }memberFilename.add(finalItemCancel);
                            // Rows use 30-point black text on the list's white background; the
                            // same adapter shape is rebuilt for each listing below.
                            adapter = new ArrayAdapter<String>(getOuter(),R.layout.rowdata,memberFilename){
                                @Override
                                public View getView(int pos,View convertView,ViewGroup parent){
                                    TextView textView = (TextView)
                                            super.getView(pos,convertView,parent);
                                    //テキストサイズを変更
                                    textView.setTextSize(30);
                                    //テキストカラーを変更
                                    textView.setTextColor(Color.BLACK);
                                    return textView;
                                }
                            };
                            lvFile.setAdapter(adapter);
                            ///|\\OnItemClickListener
                            lvFile.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                                public void  onItemClick(AdapterView<?> parent, View view,
                                                          int position, long id)  {
                                    // The last row is cancel, found by position because its text
                                    // is localized.
                                    if(position == parent.getCount()-1){
                                        fl.removeView(lvFile);return;
                                    }
                                    // Moves the picked entry to the front of the history so that
                                    // it is written first. Below KitKat entries are matched by
                                    // path, from KitKat on by Uri.
                                    Track trk = rireki.get(position);
                                    for(int i = 0;i<rireki.size();i++){
                                        if(Build.VERSION.SDK_INT <  Build.VERSION_CODES.KITKAT) {
                                            if (trk.fileName.equals(rireki.get(i).fileName)) {
                                                rireki.remove(i);
                                                rireki.add(0, trk);
                                                break;
                                            }
                                        }else{
                                            if (trk.fileUri.equals(rireki.get(i).fileUri)) {
                                                rireki.remove(i);
                                                rireki.add(0, trk);
                                                break;
                                            }
                                        }
                                    }
                                    // The file button reads reserveNext while a file is playing or
                                    // paused. Then a pick is queued behind the current track
                                    // instead of replacing it.
                                    if(!buttonFile.getText().equals(reserveNext)) {
                                        track.clear();
                                        track.add(trk);
                                        boolean errorAccessDenied;
                                        // setFile returns true when the player could not take the
                                        // file.
                                        if(Build.VERSION.SDK_INT <  Build.VERSION_CODES.KITKAT) errorAccessDenied = pc.setFile(trk.fileName);
                                        else errorAccessDenied = pc.setFile(trk.fileUri);
                                        if(errorAccessDenied){
                                            if (Locale.getDefault().equals(Locale.JAPAN)){
                                                fileNameStr="ファイルオープンエラー：権限なし";
                                            }else {fileNameStr = "open file error:access denined";
                                            }
                                            textViewFileName.setText(fileNameStr);
                                        }else {
                                            // Shows the part after the last slash:
                                            // "/sdcard/Music/talk.mp3" gives "talk.mp3".
                                            String[] cutFilename = trk.fileName.split("/");
                                            fileNameStr = cutFilename[cutFilename.length - 1];
                                            textViewFileName.setText(fileNameStr);
                                            // Shows the saved resume position before playback
                                            // begins; the seek itself happens when play is
                                            // pressed.
                                            dispTime(track.get(0).playingTime);
                                            // Below Lollipop, audio focus and the remote control
                                            // client are refreshed for the new title.
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                                                amRegister();
                                            }
                                        }
                                    }else{
                                        track.add(trk);
                                    }

                                    // Refreshes the bar and clock, then closes the list and saves
                                    // both logs.
                                    dispTime(true);
                                    fl.removeView(lvFile);
                                    writeLog();

                                    
                                }//Override
                            });///|\\OnItemClickListenerここまで
                        }///|\\DialogInterface.OnClickListener := positive
                    })
                    .setNegativeButton(buttonPositiveRireki , new DialogInterface.OnClickListener(){
                        // New-file branch. From KitKat the system picker opens and its result
                        // arrives in onActivityResult under codeKitkatFileBt; on older versions
                        // the file-system list is built here.
                        public void onClick(DialogInterface dialog, int which) {                                
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("audio/*");
                                startActivityForResult(intent, codeKitkatFileBt);
                                return;
                            }

                            fl.addView(lvFile);

                            // Finds the start folder. For a file path the last segment is dropped:
                            // "/sdcard/Music/a.mp3" splits into "", "sdcard", "Music", "a.mp3" and
                            // rejoins as "/sdcard/Music/", the leading empty part giving the first
                            // slash. Any other path is rejoined with a trailing slash and replaced
                            // by the root when it is not a folder.
                            if(track.get(0).fileName.equals(""))editingFileName = getRootPath(); else editingFileName = track.get(0).fileName;
                            File file1 = new File(editingFileName);
                            if(file1.isFile()) {
                                String[] cutFilename = editingFileName.split("/");
                                editingFileName = "";
                                for (int i = 0; i < cutFilename.length - 1; i++)
                                    editingFileName += cutFilename[i] + "/";
                            }else{
                                String[] cutFilename = editingFileName.split("/");
                                editingFileName = "";
                                for(int i = 0;i<cutFilename.length;i++)
                                    editingFileName += cutFilename[i] + "/";
                                file1 = new File(editingFileName);
                                if(!file1.isDirectory()) editingFileName = getRootPath() + "/";
                            }
                            // listFiles returns null rather than throwing when a folder can't be
                            // read; the catch covers exceptions from building the path.
                            try {
                                file1 = new File(editingFileName);
                                file = new File(editingFileName).listFiles();
                            } catch (Exception e){
                                editingFileName = getRootPath() + "/";
                                file = new File(editingFileName).listFiles();
                            }
                            // With a listing, the rows are the sorted names plus up and cancel.
                            // Without one there are only a root row and cancel; the root row sits
                            // in the up slot and is handled as up.
                            if(file != null){
                                // Case-insensitive name order keeps file[] and the rows aligned by
                                // index.
                                java.util.Arrays.sort(file, new FileSort());
                                memberFilename  = new ArrayList<String>();
                                for (int i = 0; i < file.length; i++) {
                                    memberFilename.add(file[i].getName());
                                }
                                memberFilename.add(finalItemUp);
                                memberFilename.add(finalItemCancel);
                            }else{
                                memberFilename  = new ArrayList<String>();
                                memberFilename.add(itemSelectFromDevice);
                                memberFilename.add(finalItemCancel);
                            }
                            ///|\\ArrayAdapter(String):= memberFilename, list0
                            adapter = new ArrayAdapter<String>(getOuter(),R.layout.rowdata,memberFilename){
                                @Override
                                public View getView(int pos,View convertView,ViewGroup parent){
                                    TextView textView = (TextView)
                                            super.getView(pos,convertView,parent);
                                    //テキストサイズを変更
                                    textView.setTextSize(30);
                                    //テキストカラーを変更
                                    textView.setTextColor(Color.BLACK);
                                    return textView;
                                }
                            };
                            lvFile.setAdapter(adapter);

                            ///|\\OnItemClickListener
                            lvFile.setOnItemClickListener(
                                    new AdapterView.OnItemClickListener(){
                                        public void  onItemClick(AdapterView<?> parent, View view,
                                                                  int position, long id)  {
                                            // Labels for the next listing; they are filled only
                                            // after the click has been resolved.
                                            memberFilename =  new ArrayList<String>();
                                            String str = (String)lvFile.getItemAtPosition(position);
                                            // The second-to-last row is up. Because the path ends
                                            // with a slash, splitting drops the empty tail:
                                            // "/sdcard/Music/" yields "", "sdcard", "Music", and
                                            // joining all but the last gives "/sdcard/". A result
                                            // no longer than the root becomes the root, and a
                                            // click at the root does nothing.
                                            if(position==parent.getCount()-2){
                                                if(editingFileName.equals(getRootPath()+"/"))return;
                                                String[]cutFilename = editingFileName.split("/");
                                                editingFileName = "";
                                                for(int i = 0;i<cutFilename.length - 1;i++)
                                                    editingFileName += cutFilename[i]+"/";
                                                if(editingFileName.length() <= (getRootPath()+"/").length())editingFileName = getRootPath()+"/";


                                            }else if(position==parent.getCount()-1)//取り消し
                                            {
                                                fl.removeView(lvFile);
                                                return;
                                            }
                                            else//読み込みファイル
                                            {
                                                // Names containing "secure" can't be opened or
                                                // entered.
                                                if(str.contains("secure")) {
                                                    return;
                                                }
                                                // Builds the full path. file[position] is the same
                                                // entry because the rows and file share one order.
                                                editingFileName += str;

                                                // Picking a file: if its path is in history, the
                                                // saved position is reused and the entry moves to
                                                // the front. Otherwise it is added at the front with
                                                // position 0.
                                                if (file[position].isFile()) {
                                                    int tmppos = 0;

                                                    for (int i = 0; i < rireki.size(); i++) {
                                                        if (editingFileName.equals(rireki.get(i).fileName)) {
                                                            tmppos = rireki.get(i).playingTime;
                                                            rireki.remove(i);
                                                            rireki.add(0, new Track(editingFileName, tmppos));
                                                            isTrack = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!isTrack) {
                                                        rireki.add(0, new Track(editingFileName, tmppos));
                                                    }
                                                    isTrack = false;
                                                    // Same replace-or-queue rule as the history branch,
                                                    // but by path, since this list runs only below
                                                    // KitKat.
                                                    if (!buttonFile.getText().equals(reserveNext)) {
                                                        String[] cutFilename = editingFileName.split("/");
                                                        fileNameStr = cutFilename[cutFilename.length - 1];
                                                        // The title shows "loading" until setFile succeeds,
                                                        // which puts fileNameStr in its place.
                                                        textViewFileName.setText("loading");
                                                        track.clear();
                                                        track.add(new Track(editingFileName, tmppos));

                                                        pc.setFile(track.get(0).fileName);
                                                        dispTime(track.get(0).playingTime);
                                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                                            amRegister();
                                                        }
                                                        writeLog();
                                                    }else{
                                                        track.add(new Track(editingFileName,tmppos));
                                                    }
                                                    dispTime(true);
                                                    fl.removeView(lvFile);
                                                    writeLog();
                                                    return;
                                                } else {
                                                    //ディレクトリ選択
                                                    editingFileName += "/";
                                                }

                                            }
                                            //リストを更新
                                            file = new File(editingFileName).listFiles();
                                            // Lists the new folder with the same row layout. A
                                            // folder that cannot be read lists as empty.
                                            if (file == null) file = new File[0];
                                            java.util.Arrays.sort(file, new FileSort());
                                            for (int i = 0; i < file.length; i++) {
                                                memberFilename.add(file[i].getName());
                                            }
                                            memberFilename.add(finalItemUp);
                                            memberFilename.add(finalItemCancel);
                                            ///|\\ArrayAdapter(String):= list, memberFileName
                                            adapter = new ArrayAdapter<String>(MainActivity.this,R.layout.rowdata,memberFilename){
                                                @Override
                                                public View getView(int pos,View convertView,ViewGroup parent){
                                                    TextView textView = (TextView)
                                                            super.getView(pos,convertView,parent);
                                                    //テキストサイズを変更
                                                    textView.setTextSize(30);
                                                    //テキストカラーを変更
                                                    textView.setTextColor(Color.BLACK);
                                                    return textView;
                                                }
                                            };
                                            lvFile.setAdapter(adapter);
                                        }//Override
                                    });///|\\OnItemClickListener

                        }///|\\DialogInterface.OnClickListener := negative
                    })///|\\AlertDialog.Builder.setOnItemClickListener
                    .show();
        }//onClick
        /**
         * Returns the activity for adapters built inside anonymous listeners, where this would be
         * the listener.
         */
        final MainActivity getOuter(){
            return MainActivity.this;
        }
    }
    /**
     * Orders files by name, ignoring case: "b.mp3" comes before "C.mp3". The folder part is not
     * compared.
     */
    static class FileSort implements java.util.Comparator<File> {
        //ソート処理
        @Override
        public int compare(File fileOld, File fileNew) {
            return (fileOld.getName().compareToIgnoreCase(fileNew.getName()));
        }
    }

    /**
     * File button from N on. It saves the log so the current position is kept, then opens the
     * system picker for any audio type; the answer comes back under codeAfterNFileBt.
     */
    public class onFileBtListenerN implements View.OnClickListener{
        public void onClick(View v){
            writeLog();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            startActivityForResult(intent, codeAfterNFileBt);
        }
    }
    /**
     * Handles the picker results and the permission answer, routed by request code; below KitKat
     * it does nothing. Each branch that picks a file updates history first. It then either
     * replaces the queue head and loads it, or appends to the queue, by the same reserveNext test
     * the list chooser uses.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)return;
        // On success the queue head's Uri is loaded and allowed is set, so later picks on N load
        // directly without a permission check.
        if (requestCode == codeAfterNtoSet) {
            if (resultCode == RESULT_OK){
                // Play stays disabled until setFile succeeds and enables it again.
                if(ButtonPlayPause != null) ButtonPlayPause.setEnabled(false);
                if(pc != null) {
                    pc.setFile(track.get(0).fileUri);
                    dispTime(track.get(0).playingTime);
                    allowed = true;
                    writeLog();
                }
            }
            else {
                textViewFileName.setText("couldn't access...");
            }
        } else if (requestCode == codeAfterNFileBt) {
            if (resultCode == RESULT_OK) {
                // Play is disabled only when the queue is empty.
                if(ButtonPlayPause != null && track.size() == 0)ButtonPlayPause.setEnabled(false);
                int tmppos = 0;
                boolean isTrack = false;
                //履歴から置換
                readLog();
                for(int i = 0;i<rireki.size();i++){
                    // A Uri already in history brings back its saved position and moves to the
                    // front; a new one starts at 0.
                    if(data.getData().equals(rireki.get(i).fileUri)){
                        tmppos = rireki.get(i).playingTime;
                        rireki.remove(i);
                        rireki.add(0,new Track(data.getData(),tmppos));
                        isTrack = true;
                        break;
                    }
                }
                if(!isTrack)rireki.add(0,new Track(data.getData(),tmppos));

                if (!buttonFile.getText().equals(reserveNext)) {
                    track.clear();
                    track.add(new Track(data.getData(),tmppos));
                    String[] cutFilename = track.get(0).fileName.split("/");
                    fileNameStr = cutFilename[cutFilename.length - 1];
                    textViewFileName.setText("loading...");
                    // Until allowed is set, the new file is loaded only once READ_EXTERNAL_STORAGE
                    // is granted. If it is missing, the request is sent and loading waits for the
                    // codePermission branch; if it is granted, the head is loaded now.
                    if (!allowed) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                if (ContextCompat.checkSelfPermission(this,
                                        Manifest.permission.READ_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    // パーミッションが取得できていない
                                    ActivityCompat.requestPermissions(this,
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                            codePermission);
                                }
                                return;
                            }
                            // Loads the queue head's Uri, which was set just above.
                            pc.prepareToSetFile();
                        }
                    }else {
                        // Loads the new head and shows its saved position.
                        pc.setFile(track.get(0).fileUri);
                        dispTime(track.get(0).playingTime);
                    }
                }else {
                    track.add(new Track(data.getData(), tmppos));
                }
            }
        }else if (requestCode == codePermission) {
            // Reached from onRequestPermissionsResult with the grant results unread; on N and
            // later the queue head's Uri is loaded either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pc.prepareToSetFile();
            }
        }else if(requestCode == codeKitkatFileBt){
            if (resultCode == RESULT_OK) {
                if(ButtonPlayPause != null) ButtonPlayPause.setEnabled(false);
                int tmppos = 0;
                boolean isTrack = false;
                Uri uri;
                // A result without data makes getData throw here, and the pick is dropped.
                try {
                    uri = data.getData();
                }catch(Exception e){
                    return;
                }
                for (int i = 0; i < rireki.size(); i++) {
                    if (uri.equals(rireki.get(i).fileUri)) {
                        tmppos = rireki.get(i).playingTime;
                        rireki.remove(i);
                        rireki.add(0, new Track(data.getData(), tmppos));
                        isTrack = true;
                        break;
                    }
                }
                if (!isTrack) rireki.add(0, new Track(data.getData(), tmppos));

                // Replaces the queue head and loads it, unless a file is playing or paused, in
                // which case the pick is queued.
                if(!buttonFile.getText().equals(reserveNext)) {
                    track.clear();
                    track.add(new Track(data.getData(),tmppos));
                    pc.setFile(track.get(0).fileUri);
                    dispTime(track.get(0).playingTime);
                    String[] cutFilename = track.get(0).fileName.split("/");
                    fileNameStr = cutFilename[cutFilename.length - 1];
                    textViewFileName.setText(fileNameStr);
                    writeLog();
                    return;
                }else {
                    track.add(new Track(data.getData(),tmppos));
                }
            }
        }
    }
    // The answer to a permission request, handled by onActivityResult's codePermission branch.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes RESULT_OK and no Intent; the codePermission branch uses neither the data nor the
        // grant results.
        onActivityResult(requestCode, RESULT_OK, null);
    }
    /**
     * Request codes for startActivityForResult and requestPermissions. onActivityResult tells
     * results apart only by these values, so they must stay distinct.
     */
    final int codeAfterNFileBt = 1;
    final int codeAfterNtoSet  = 2;
    final int codeKitkatFileBt = 3;
    /**
     * Also serves as the permission request code, which sends the permission answer to the
     * matching onActivityResult branch.
     */
    final int codePermission = 4;
    /**
     * 0 lets the screen rotate freely, 1 holds landscape and 2 holds portrait; saved as the fifth
     * ini line.
     */
    int displayLock;
    /**
     * History, most recent first, saved as log.log. The file's first pair is always the queue
     * head, and from KitKat at most 20 pairs are written. When the file can't be read, the list is
     * filled with empty entries up to 10.
     */
    public ArrayList<Track> rireki = new ArrayList<>();
    /**
     * Queue, saved as track.log. Entry 0 is the file loaded in the player, and the rest play in
     * order as each one finishes. Code that reads entry 0 relies on readLog having left at least
     * one entry.
     */
    public ArrayList<Track> track = new ArrayList<Track>();
    Handler mHandler;
    /**
     * Static so PlayControl and the static key check reach them; initUI points them at the views
     * of the newest layout.
     */
    static Button buttonSleep,ButtonPlayPause,buttonPlus,buttonStop,buttonMinus,buttonFile;
    static TextView textViewTime;
    /**
     * Localized label put on the file button while a file plays or is paused. The listeners
     * compare the button's text with it to choose between replacing and queueing.
     */
    String reserveNext;
    static SeekBar sb2;
    AudioManager am;
    Timer mTimer;
    MyTimerTask mtt;
    FrameLayout fl;
    static RelativeLayout rl;
    /**
     * Sign-encoded: a negative value means off and holds the last chosen length, and a positive
     * value is the milliseconds left. The default of -1801000 shows as 30 in the dialog, since
     * 1801000 / 60000 is 30 in integer division.
     */
    long sleepTime = -1801000;
    /**
     * Negative copy of the chosen length, restored into sleepTime when the countdown ends or is
     * cancelled; saved as the third ini line.
     */
    long sleepTimeOriginal = -1801000;
    static PlayControl pc;
    TextView textViewSkip;
    TextView textViewSlider;
    RemoteControlClient myRemoteControlClient;
    static TextView textViewFileName;
    static String fileNameStr;
    /**
     * Set once a file has been loaded through the codeAfterNtoSet branch. Until then, picks on N
     * go through the permission check.
     */
    boolean allowed = false;
    /**
     * Tracks whether the window keeps the screen on. The options menu toggles it and labels the
     * item with the opposite action.
     */
    boolean wakelock = false;
    private MediaBrowserCompat mBrowser;
    static SeekBar sb1;
    static ButtonCtrl buttonCtrl;
    /**
     * Set in onCreate from Lollipop up to below O, alongside the media browser setup. The next
     * play request that reaches the start branch only clears it and returns, so that request
     * doesn't start playback.
     */
    boolean afterCreated = false;
    InterstitialAd interstitialAd;
    // コールバック
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for storage read access on M and later. The answer arrives through
        // onRequestPermissionsResult in the codePermission branch, which loads the queue head on N
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // パーミッションが取得できていない
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            codePermission);
                }
            }
        }

        // Starts the ads SDK and tags every request for child-directed treatment.
        MobileAds.initialize(this, getString(R.string.app_id));
        MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration()
                .toBuilder()
                .setTagForChildDirectedTreatment(
                        RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                .build());
        // fl is the content root. The main layout rl is its first child, and the file list is laid
        // over it as a second child.
        setTheme(android.R.style.Theme_WithActionBar);
        fl = new FrameLayout(this);
        setContentView(fl);
        rl = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.main,null);
        fl.addView(rl);
        // The banner loads once here and again after each configuration change.
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(this.getString(R.string.unit_id_inter));
        interstitialAd.loadAd(adRequest);
        // Below Lollipop, RemoteControlReceiver is registered for media buttons after any earlier
        // registration is removed; an error on removal is ignored.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            try {
                am.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(),
                        RemoteControlReceiver.class.getName()));
            }catch(Exception e){}
            am.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), RemoteControlReceiver.class.getName()));
        }

        // Created on the main thread, so the timer's posted work runs there.
        mHandler = new Handler();
        // Created before initUI, which reads pc's progress and bookmark.
        pc = new PlayControl();
        if (Locale.getDefault().equals(Locale.JAPAN)){
            reserveNext = "次を予約";
        }else{
            reserveNext = "reserve next";
        }
        // initUI reads the ini and the logs, so from here on track holds at least one entry.
        buttonCtrl = new ButtonCtrl();
        initUI();
        // On N and later, onCreate loads nothing itself. On older versions the queue head is
        // loaded, by path below KitKat and by Uri from KitKat on, and its base name is shown.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

            if (!track.get(0).fileUri.toString().equals("")) {
                fileNameStr = "not selected";
                textViewFileName.setText(fileNameStr);
            }
        }else {
            if (!track.get(0).fileName.equals("")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    pc.setFile(track.get(0).fileName);
                } else {
                    pc.setFile(track.get(0).fileUri);
                }
            }
            String cutFilename[] = track.get(0).fileName.split("/");
            fileNameStr = cutFilename[cutFilename.length - 1];
            textViewFileName.setText(fileNameStr);
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            amRegister();
        }
        // Registers a receiver for headphone unplugging and media buttons at high priority for the
        // life of the activity.
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        intentFilter.setPriority(1000);
        RemoteControlReceiver remoteControlReceiver = new RemoteControlReceiver();
        registerReceiver(remoteControlReceiver, intentFilter);
        // From Lollipop up to below O, MediaPlayerService is started and a media browser connects
        // to it. Once connected, a controller on the service's session token is attached to this
        // activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            afterCreated = true;
            mBrowser = new MediaBrowserCompat(
                    getApplicationContext(),
                    new ComponentName(getApplicationContext(), MediaPlayerService.class),
                    new MediaBrowserCompat.ConnectionCallback() {
                        @Override
                        public void onConnected() {
                            try {
                                MediaControllerCompat mediaControllerCompat = new MediaControllerCompat(
                                        MainActivity.this,
                                        mBrowser.getSessionToken());
                                MediaControllerCompat.setMediaController(MainActivity.this, mediaControllerCompat);

                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    null);
            Intent i = new Intent(getApplicationContext(), MediaPlayerService.class);
            startService(i);

            mBrowser.connect();
            Log.e("start", "start");
        }
        // Each ad event is only logged. After the interstitial closes, a fresh ad is requested so
        // that one is ready for the next completion milestone.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.e("interstitial", " Code to be executed when an ad finishes loading.");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.e("interstitial", "Code to be executed when an ad request fails.");

            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
                Log.e("interstitial", "Code to be executed when the ad is displayed.");
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                Log.e("interstitial", "Code to be executed when the user clicks on an ad.");
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                Log.e("interstitial", "Code to be executed when the user has left the app.");
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                Log.e("interstitial", "Code to be executed when the interstitial ad is closed.");
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }
    /**
     * Looks up every view in the current rl and attaches all listeners. It runs at creation and
     * after each rotation, since rl is then inflated anew. readIni must follow the lookup of the
     * skip and slider fields because it writes into them, and readLog at the end refreshes the
     * lists.
     */
    public void initUI() {
        textViewTime       = rl.findViewById(R.id.textViewTime);
        textViewSlider     = rl.findViewById(R.id.textViewSlider);
        textViewSkip       = rl.findViewById(R.id.textViewSkip);
        textViewFileName   = rl.findViewById(R.id.textViewFileName);
        sb1 = rl.findViewById(R.id.seekBar);
        ButtonPlayPause = rl.findViewById(R.id.buttonPlay);
        buttonFile = rl.findViewById(R.id.buttonFile);

        buttonPlus = rl.findViewById(R.id.buttonPlus);
        buttonStop = rl.findViewById(R.id.buttonStop);
        buttonMinus = rl.findViewById(R.id.buttonMinus);
        sb2 = rl.findViewById(R.id.seekBar2);
        readIni();
        buttonSleep = rl.findViewById(R.id.buttonSleep);
        buttonSleep.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The minutes field takes at most 3 characters, so at most 999 minutes.
                InputFilter filter = new InputFilter.LengthFilter(3);
                final EditText et = new EditText(MainActivity.this);
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = filter;
                et.setFilters(filterArray);
                long tmpsleepTime;
                String strsleep;
                // Prefills the field in whole minutes: the remaining time while the countdown
                // runs, otherwise the last chosen length. With 90000 ms left it shows 1; with less
                // than a minute left the 0 is shown as 1.
                if(sleepTime < 0)tmpsleepTime = Math.abs(sleepTimeOriginal / 60000); else tmpsleepTime = Math.abs(sleepTime/60000);
                if(tmpsleepTime == 0) tmpsleepTime =1;
                et.setText(String.valueOf(Math.abs(tmpsleepTime)));

                if(Locale.getDefault().equals(Locale.JAPAN)) {
                    strsleep = "止める時間(min)";
                }else{
                    strsleep = "time to stop(min)";
                }
                new AlertDialog.Builder(MainActivity.this).setView(et).setTitle(strsleep).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int time;
                        try{
                            // Unparsable or non-positive input means 60 minutes. The value is
                            // stored as milliseconds to count down (999 minutes is 59,940,000,
                            // within int range) and its negative as the saved length, then written
                            // to the ini.
                            time = Integer.valueOf(et.getText().toString());
                        } catch(Exception e) {
                            time = 60;
                        }
                        if (time <= 0) time = 60;
                        sleepTime = time * 60000;
                        sleepTimeOriginal = -sleepTime;
                        writeIni();
                    }
                }).setNegativeButton("cancel/stop", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel restores the negative value, which stops a running countdown.
                        sleepTime = sleepTimeOriginal;
                    }
                }).show();
            }
        });

        // Saves the slider seconds when the keyboard's done or next action fires. Returning false
        // lets the default handling of the action go on.
        textViewSlider.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    writeIni();
                }
                return false;
            }

        });
        // Saves the skip seconds the same way.
        textViewSkip.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    writeIni();
                }
                return false;
            }

        });
        // Both bars stay off until PlayControl starts or resumes playback.
        sb1.setEnabled(false);
        sb2.setEnabled(false);
        if(Build.VERSION.SDK_INT <  Build.VERSION_CODES.KITKAT) {
            sb1.setProgress(pc.getPercent());
        }
        //socalled gesture handler
        sb1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignored while nothing is loaded. Only drags by the user seek, so setProgress
                // calls from dispTime don't feed back into the player.
                if(pc.getStatus() == PlayControl.unloaded) return;
                if(fromUser){
                    pc.SetPercent(progress);
                    dispTime(false);
                    writeLog();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ButtonPlayPause.setText("play");
        ButtonPlayPause.setOnClickListener(new onPlayBtListener());
        // On N and later the file button goes straight to the system picker.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            buttonFile.setOnClickListener(new onFileBtListenerN());
        else
            buttonFile.setOnClickListener(new onFileBtListener());
        buttonPlus.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                buttonCtrl.plusBt();
            }
        });
        buttonStop.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // On O and later the foreground service is stopped before playback stops.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(getApplication(), MediaPlayerService.class);
                    stopService(intent);
                }
               buttonCtrl.stopBt();
            }
        });
        buttonMinus.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                buttonCtrl.minusBt();
            }
        });
        //SeekBar SeekBar2
        sb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // sb2 works as a spring around 50: on release, the offset from the middle picks a
            // share of skipUnit seconds and the bar snaps back. With skipUnit 60, a release at 75
            // gives -60 * (50 - 75) / 50 = 30 seconds forward, and a release at 0 gives 60 seconds
            // back.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int skipUnit;
                try{
                    // Unparsable or non-positive input falls back to 60 seconds and rewrites the
                    // field.
                    skipUnit = Integer.valueOf(String.valueOf(textViewSlider.getText()));
                } catch(Exception e) {
                    skipUnit = 60;
                    textViewSlider.setText("60");
                }
                if (skipUnit <= 0) {
                    skipUnit = 60;
                    textViewSlider.setText("60");
                }
                int tmpProg = sb2.getProgress();
                sb2.setProgress(50);
                pc.forwardRewind(-skipUnit * (50 - tmpProg)/50);
                writeLog();
            }
        });
        final Button btToMark = rl.findViewById(R.id.buttonToMark);
        // Jumping stays disabled until a bookmark exists; bookMark is -1 when none is set.
        if (pc.bookMark < 0) btToMark.setEnabled(false);
        btToMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pc.toMark();
            }
        });
        Button btMark = rl.findViewById(R.id.buttonMark);
        btMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the current position as the bookmark and enables the jump button.
                pc.mark();
                btToMark.setEnabled(true);
            }
        });


        readLog();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // On O and later the media browser is disconnected if one was created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(mBrowser != null) {
                mBrowser.disconnect();
            }
        }
    }
    /**
     * Puts the screen into its stopped state: it saves the log, cancels the timer and resets the
     * button labels. The player itself is stopped only when stopping is true and it is playing or
     * paused. onCompletion passes false because the track has already ended.
     */
    private void buttonStopCore(boolean stopping){
        writeLog();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (pc.getStatus() != PlayControl.unloaded) {
            if (pc.getStatus() == PlayControl.playing || pc.getStatus() == PlayControl.pause) {
                if(stopping){
                    pc.stop();
                }
            }
        }


        ButtonPlayPause.setText("play");
        buttonFile.setEnabled(true);
        String strBt;
        if (Locale.getDefault().equals(Locale.JAPAN))strBt = "ファイル選択"; else strBt = "select File";
        buttonFile.setText(strBt);

        // From Ice Cream Sandwich up to below Lollipop, the remote control client is marked
        // stopped and unregistered. Errors are ignored, including those from a client that was
        // never created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                am.unregisterRemoteControlClient(myRemoteControlClient);
            } catch (Exception e) {}
        }
        ButtonPlayPause.setText("play");
    }
    /**
     * Runs when the configuration changes instead of the activity being recreated. The new layout
     * goes in at index 0 so any open file list stays on top, initUI rebinds everything, and the
     * labels and bars are then set from the player's status.
     */
    @Override
    //call on rotating display
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        fl.removeView(rl);
        rl = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.main,null);
        fl.addView(rl, 0);
        initUI();
        if(fileNameStr != null)textViewFileName.setText(fileNameStr);
        if (Locale.getDefault().equals(Locale.JAPAN)){
            buttonFile.setText("ファイル選択");
        }else{
            buttonFile.setText("select File");
        }

        // Playing and paused keep the file button in queue mode and the bars enabled; every other
        // state shows play with the bars off.
        switch(pc.getStatus()){
            case PlayControl.playing:
                buttonFile.setText(reserveNext);
                ButtonPlayPause.setText("pause");
                if(sb1 != null && sb2 != null){
                    sb1.setEnabled(true);
                    sb2.setEnabled(true);
                }
                break;
            case PlayControl.pause:
                buttonFile.setText(reserveNext);
                ButtonPlayPause.setText("resume");
                if(sb1 != null && sb2 != null){
                    sb1.setEnabled(true);
                    sb2.setEnabled(true);
                }
                break;
            case PlayControl.toPrepare:
            case PlayControl.idle:
            case PlayControl.stop:
            case PlayControl.unloaded:
                ButtonPlayPause.setText("play");
                if(sb1 != null && sb2 != null){
                    sb1.setEnabled(false);
                    sb2.setEnabled(false);
                }
                break;
            default:
                break;
        }
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
    /**
     * Shared actions behind the on-screen buttons, the hardware keys and the broadcast receivers,
     * so each input path behaves the same.
     */
    class ButtonCtrl{
        void stopBt(){
            buttonStopCore(true);
        }
        /**
         * Rewinds by the skip field's seconds, 15 by default. A value of 15 asks forwardRewind for
         * -15, that is 15000 ms back; a target at or before 0 makes no move.
         */
        void minusBt(){
            int playSkip;
            try{
                playSkip = Integer.valueOf(String.valueOf(textViewSkip.getText()));
            } catch(Exception e) {
                playSkip = 15;
            }
            // A non-positive value is replaced and written back to the field. Unparsable text
            // falls back to 15 without changing the field.
            if (playSkip <= 0){
                playSkip = 15;
                textViewSkip.setText("15");
            }
            pc.forwardRewind(-playSkip);
            writeLog();
        }
        /**
         * Forward skip; here both unparsable and non-positive input rewrite the field to 15.
         */
        void plusBt(){
            int playSkip;
            String strSkip = String.valueOf(textViewSkip.getText());
            try{
                playSkip = Integer.valueOf(strSkip);
            } catch(Exception e) {
                playSkip = 15;
                textViewSkip.setText("15");
            }
            if (playSkip <= 0){
                textViewSkip.setText("15");
                playSkip =15;
            }
            pc.forwardRewind(playSkip);
            writeLog();
        }
        /**
         * Acts by status. Playing pauses. Paused or stopped resumes and starts the timer if none
         * runs. A file set but not yet played is started at the queue head's saved position.
         * Nothing happens when no file is loaded. playing is true for requests from the screen,
         * and only then are remote controls or the foreground service engaged on a fresh start.
         */
        void playBt(boolean playing) {
            if (pc.getStatus() == PlayControl.unloaded) return;
            writeLog();
            if (pc.getStatus() == PlayControl.playing) {
                pc.pause();
                ButtonPlayPause.setText("resume");
                // Below Lollipop the lock-screen controls show the new state.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                    am.registerRemoteControlClient(myRemoteControlClient);
                }

            } else if (pc.getStatus() == PlayControl.pause || pc.getStatus() == PlayControl.stop) {
                pc.resume();
                ButtonPlayPause.setText("pause");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    am.registerRemoteControlClient(myRemoteControlClient);
                }
                if(mTimer == null) {
                    mtt = new MyTimerTask();
                    mTimer = new Timer(true);
                    mTimer.schedule(mtt, 500, 500);
                }

            } else {
                // Clears the one-time flag from onCreate instead of starting.
                if(afterCreated){
                    afterCreated = false;
                    return;
                }
                // start fails when the status is neither ready nor stopped, or when preparing
                // throws.
                if (pc.start() != 0) {
                    return;
                }
                // Seeks to the saved resume position and updates the bar.
                pc.SetTime(track.get(0).playingTime);
                sb1.setProgress(pc.getPercent());
                ButtonPlayPause.setText("pause");
                    if (playing) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                            am.registerRemoteControlClient(myRemoteControlClient);
                        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            Intent serviceIntent;
                            serviceIntent = new Intent(MainActivity.this, MediaPlayerService.class);
                            serviceIntent.putExtra("REQUEST_CODE", 1);
                            startForegroundService(serviceIntent);
                        }
                    }
                buttonFile.setEnabled(true);
                buttonFile.setText(reserveNext);
                // The saved position is applied again after the button labels change.
                pc.SetTime(track.get(0).playingTime);

                writeLog();
                // Waits on the main thread, for up to 3000 ms, for the status to read playing
                // before creating the 500 ms timer. start sets playing before it prepares, so
                // after a successful start the loop ends at once. If the wait runs out, no timer
                // is made.
                if (mTimer == null) {
                    long beginTime = System.currentTimeMillis();
                    while(true) {
                        if (pc.getStatus() == PlayControl.playing) break;
                        if (System.currentTimeMillis() - beginTime > 3000L)return;
                    }
                    mtt = new MyTimerTask();
                    mTimer = new Timer(true);
                    mTimer.schedule(mtt, 500, 500);
                }
            }
        }
    }

    /**
     * Below Lollipop it asks for music audio focus, builds the remote control client once around a
     * broadcast to RemoteControlReceiver, and registers the client. The title is then refreshed
     * from fileNameStr, except that with nothing loaded the client is marked stopped and
     * unregistered again; errors in that step are ignored.
     */
    public void amRegister() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        Log.d("tag", "focused");
                    }
                }
            }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            Intent receiverIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            receiverIntent.setComponent(new ComponentName(getPackageName(), RemoteControlReceiver.class.getName()));
            PendingIntent pendingReceiverIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, receiverIntent, 0);
                if (myRemoteControlClient == null) {
                    myRemoteControlClient = new RemoteControlClient(pendingReceiverIntent);

                    myRemoteControlClient.setTransportControlFlags(
                            RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                                    RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                    );
                    // The title is set when the client is first created and again below on each
                    // call while a file is loaded.
                    myRemoteControlClient.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, fileNameStr).apply();

                }
                am.registerRemoteControlClient(myRemoteControlClient);
                try {
                    if (pc.status == PlayControl.unloaded){
                        myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                        am.unregisterRemoteControlClient(myRemoteControlClient);
                    }else{
                        myRemoteControlClient.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, fileNameStr).apply();
                    }
                } catch(Exception e) {}
            }
    }
    /**
     * Back first closes an open file list, which fl holds as a second child; otherwise it asks
     * whether to exit. Menu opens the options menu, and media keys map to play, skip forward and
     * skip back.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if(fl.getChildCount() >= 2){
                        fl.removeAllViews();
                        fl.addView(rl);
                        return true;
                    }
                    String dialog_exit,dialog_message,buttonNegative1,buttonPositive1;
                    if (Locale.getDefault().equals(Locale.JAPAN)) {
                        dialog_exit = "終了？";
                        dialog_message = "終了しますか？";
                        buttonNegative1 = "終了しない";
                        buttonPositive1 = "終了";
                    }else{
                        dialog_exit = "exit?";
                        dialog_message = "Do you want to exit?";
                        buttonNegative1 = "no";
                        buttonPositive1 = "yes";
                    }
                    //ダイアログ作成
                    new AlertDialog.Builder(this).setTitle(dialog_exit).setMessage(dialog_message)
                            .setPositiveButton(buttonNegative1, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton(buttonPositive1, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Exit cancels the timer first so no tick runs against the
                                    // released player, then saves the log and resets and releases
                                    // the player before the process ends.
                                    if (mTimer != null) {
                                        mTimer.cancel();
                                        mTimer = null;
                                    }
                                    if(pc.getStatus() != PlayControl.unloaded ){
                                        writeLog();
                                        pc.reset();
                                        pc.release();
                                    }
                                    dialog.cancel();
                                    if(Build.VERSION.SDK_INT <  Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                        am.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), RemoteControlReceiver.class.getName()));
                                        myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                                    }
                                    finish();
                                    // finish alone would leave the process alive; System.exit ends
                                    // it, static fields included.
                                    System.exit(0);
                                }
                            }).show();
                    break;
                case KeyEvent.KEYCODE_MENU:
                    openOptionsMenu();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    // A key that doesn't fit the player's state is consumed without any action.
                    if(keyTogglesPlayback(keyCode)) buttonCtrl.playBt(false);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    buttonCtrl.plusBt();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    buttonCtrl.minusBt();
                    return true;
            }
        }
        return false;
    }
    /**
     * Play/pause always toggles; pause acts only while playing and play only while not playing.
     * The activity, MediaPlayerService's session and RemoteControlReceiver all ask this.
     */
    static boolean keyTogglesPlayback(int keyCode) {
        // PLAY_PAUSE always gives true. PAUSE gives true only while playing. PLAY gives true only
        // when not playing, since both sides of the comparison are then false. So a PLAY key while
        // paused resumes, and a PLAY key while playing does nothing.
        return keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || (pc.getStatus() == PlayControl.playing) == (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE);
    }
    //make file list
    public ArrayList<String> getMediaList()
    {
        ArrayList<String> mediaList = new ArrayList<String>() ;

        ContentResolver contentResolver = getContentResolver() ;

        Cursor cursor = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,null,null,null) ;
        String path;
        if (cursor != null && cursor.moveToFirst())
        {
            int len;
            do {
                // Reads each row's path column by name.
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                len = path.length();
                if(len != 0)mediaList.add(path);
            } while(cursor.moveToNext());
        }
        cursor.close();
        Collections.sort(mediaList,new cmpFiles());
        return mediaList ;
    }
     /**
      * Chooses the storage path from environment variables in a fixed order, alternate storage
      * first, falling back to the platform's external storage directory. If an ext_sd folder
      * exists under the result, that folder is returned instead.
      */
     public static String getExternalStoragePath() {

        String extStoragePath = System.getenv("EXTERNAL_ALT_STORAGE");
        if (extStoragePath != null) {
            Log.d("ContentValues", "EXTERNAL_ALT_STORAGE");
            return extStoragePath;
        }

        extStoragePath = System.getenv("EXTERNAL_STORAGE2");
        if (extStoragePath != null) {
            Log.d("ContentValues", "EXTERNAL_STORAGE2");
            return extStoragePath;
        }

        extStoragePath = System.getenv("EXTERNAL_STORAGE");
        if (extStoragePath == null) {
            Log.d("ContentValues", "EXTERNAL_STORAGE");
            extStoragePath = Environment.getExternalStorageDirectory().getPath();
        }

        File test = new File(extStoragePath + "/ext_sd");
        if (test.exists()) {
            Log.d("ContentValues", "ext_sd");
            extStoragePath = test.getPath();
        }

        return extStoragePath;

    }
    /**
     * Reads the volume table for dev_mount and fuse_mout lines and collects each line's third
     * space-separated field as a mount point. Mount points not found in /proc/mounts are dropped,
     * and the first one left is returned. When the table can't be opened, "/mnt/sdcard" is
     * returned; when it is read but no mount point remains, the result is null.
     */
    String getRootPath(){
        String strRet = null;
        Scanner sc = null;
        try {
            List<String> rootPathCanonicalList = new ArrayList<String>();
            try {
                File f = new File("/system/etc/vold.fstab");
                sc = new Scanner(new FileInputStream(f));
                while (sc.hasNextLine()) {
                    String line = sc.nextLine();
                    if (line.startsWith("dev_mount") || line.startsWith("fuse_mout")) {
                        // Tabs become spaces before splitting: "dev_mount sdcard /mnt/sdcard auto"
                        // gives "/mnt/sdcard" at index 2.
                        String mountPoint = line.replaceAll("\t", " ");
                        mountPoint = mountPoint.split(" ")[2];
                        if (!rootPathCanonicalList.contains(mountPoint)) rootPathCanonicalList.add(mountPoint);
                    }

                }
            } catch (Exception e) {
                strRet = "/mnt/sdcard";

            } finally {
                if (sc != null) {
                    sc.close();
                }
            }
            // Stepping i back after a removal keeps the element that slid into slot i from being
            // skipped.
            for(int i = 0;i<rootPathCanonicalList.size();i++){
                if(!isMounted(rootPathCanonicalList.get(i))){
                    rootPathCanonicalList.remove(i);
                    i--;
                }
            }
            if (rootPathCanonicalList.size() > 0) {
                strRet = rootPathCanonicalList.get(0);
            }

        } finally {

            if(sc != null) sc.close();

        }
        return strRet;
    }
    /**
     * True when any line of /proc/mounts contains the path as a substring, so a path also matches
     * longer paths that start with it. Unreadable input gives false.
     */
    boolean isMounted(String str) {
        Scanner sc = null;
        try {
            File f = new File("/proc/mounts");
            sc = new Scanner(new FileInputStream(f));
            while(sc.hasNextLine()) {
                String line = sc.nextLine();
                if(line.contains(str))return true;
            }
        } catch (Exception e) {

        } finally {
            if(sc != null) {
                sc.close();
            }
        }
        return false;
    }
    /**
     * Shows the player position as hh:mm:ss, or 00:00:00 while the queue head has no file name;
     * with dispBar the seek bar follows too. For example, 3725 s splits into 1 hour with 125 s
     * left, then 2 minutes and 5 seconds: "01:02:05".
     */
    void dispTime(boolean dispBar) {
        int currentPosition;
        if (!track.get(0).fileName.equals("")) {
            currentPosition = pc.getPos()/1000;
        } else {
            currentPosition = 0;
        }
        int[] time = new int[3];//時間、分、秒
        time[0] = currentPosition / 3600;
        currentPosition -= time[0] * 3600;
        time[1] = currentPosition / 60;
        time[2] = currentPosition - time[1] * 60;
        textViewTime.setText(String.format("%02d:%02d:%02d", time[0], time[1], time[2]));
        if(dispBar)sb1.setProgress(pc.getPercent());
    }
    /**
     * Same clock format for a stored position in milliseconds, used to show a file's resume point
     * before it plays.
     */
    void dispTime(int intTime) {
        int currentPosition = intTime / 1000;
        int[] time = new int[3];//時間、分、秒
        time[0] = currentPosition / 3600;
        currentPosition -= time[0] * 3600;
        time[1] = currentPosition / 60;
        time[2] = currentPosition - time[1] * 60;
        textViewTime.setText(String.format("%02d:%02d:%02d", time[0], time[1], time[2]));
    }

    /**
     * Rewrites both log files, history first and then queue. From KitKat entries are stored by
     * Uri; before it, by path.
     */
    void writeLog(){
        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.KITKAT) {
            writeLogN(true);
            writeLogN(false);
        }else{
            writeLogBeforeN(true);
            writeLogBeforeN(false);
        }

    }
    /**
     * Builds pairs of Uri and millisecond position, each line ended by CRLF. The first pair is
     * always the queue head, even in the history file. The rest are entries 1 onward of the chosen
     * list, capped at 20 pairs in all. A null Uri becomes an empty line, and write errors are
     * ignored.
     */
    void writeLogN(boolean rirekiLog){
        String str = "";
        try {
            if (track.get(0).fileUri == null) {
                str = "\r\n";
            } else
                str = track.get(0).fileUri + "\r\n";

            str += Integer.toString(track.get(0).playingTime) + "\r\n";
        }catch (Exception e){
            // With an empty queue the head pair becomes an empty line and position 0.
            str = "\r\n" + Integer.toString(0) + "\r\n";
        }
        Track t;
        String tmp;
        int close;
        if(rirekiLog) close = rireki.size(); else close = track.size();

        // Entry 0 of the chosen list is skipped because the head pair already stands in its place.
        for(int i = 1;i <= close-1 && i < 20;i++){
            if (rirekiLog)t = rireki.get(i); else t =  track.get(i);
            if (t.fileUri == null)
                tmp = "\r\n";
            else
                tmp = t.fileUri + "\r\n";
            if(tmp.equals(""))  tmp = "\r\n";
            str += tmp;
            str +=Integer.toString(t.playingTime) + "\r\n";

        }

        try{
            FileOutputStream fos;
            // MODE_PRIVATE replaces the previous contents.
            if(rirekiLog)fos = openFileOutput("log.log", MODE_PRIVATE); else fos = openFileOutput("track.log", MODE_PRIVATE);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(str);
            //end of line set to windows,not unix
            bw.flush();
            bw.close();

        }catch (Exception e){
            return;
        }
    }
    /**
     * Path form of writeLogN for versions below KitKat, with no cap on entries. Returns false when
     * the file can't be written.
     */
    boolean writeLogBeforeN(boolean rirekiLog){
        String str;
        try {
            str = track.get(0).fileName + "\r\n";
            str += Integer.toString(track.get(0).playingTime) + "\r\n";
        }catch (Exception e){
            str = "\r\n" + Integer.toString(0) + "\r\n";
        }
        Track t;
        String tmp;
        int close;

        if (rirekiLog)
            close = rireki.size();
        else
            close = track.size();

        for (int i = 1;i <= close - 1;i++){
            if (rirekiLog)
                t = rireki.get(i);
            else
                t =  track.get(i);

            if (t.fileName.equals(""))
                tmp = "";
            else
                tmp = t.fileName;

            str += tmp + "\r\n";
            str += Integer.toString(t.playingTime) + "\r\n";

        }

        try {
            FileOutputStream fos;
            if (rirekiLog)
                fos = openFileOutput("log.log", MODE_PRIVATE);
            else
                fos = openFileOutput("track.log", MODE_PRIVATE);

            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(str);
            bw.flush();
            bw.close();
            return true;

        }catch(Exception e) {
            return false;
        }
    }
    /**
     * Returns true when either log failed to load. The non-short-circuit & makes both files always
     * be read: the queue first, then the history, whose head is checked against the queue's.
     */
    boolean readLog(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)return !(readLogN(false) & readLogN(true));
        else return !(readLogBeforN(false) & readLogBeforN(true));
    }
    /**
     * Refills one list from its file. Lines are read in pairs, locator then position. Reading
     * stops at the end of the file or at a locator with no position line after it. After the
     * history is read, its first entry is put at the front of the queue when the two heads differ.
     * Returns false when the queue head has no Uri or the file failed to load.
     */
    boolean readLogN(boolean rirekiLog){
        if (rirekiLog) rireki.clear(); else track.clear();
        String str;
        String str2;
        Track t;
        FileInputStream fis = null;
        try {
            //読み込みストリーム取得
            if (rirekiLog)fis = openFileInput("log.log"); else fis = openFileInput("track.log");
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            str = br.readLine();
            str2 = br.readLine();
            // A missing or empty file leaves str2 null, and this parse throws, which takes the
            // default path below.
            int tmpint = Integer.valueOf(str2);
            while (true) {
                // Building a Track from a Uri looks up its path in the media store for display.
                t = new Track(Uri.parse(str), tmpint);
                if (rirekiLog)rireki.add(t); else track.add(t);
                str = br.readLine();
                if(str == null) break;
                if ((str2 = br.readLine()) == null) break;
                tmpint = Integer.valueOf(str2);
            }
            if (rirekiLog) {
                if(!rireki.get(0).fileUri.equals(track.get(0).fileUri))
                    track.add(0,rireki.get(0));
                if (track.get(0).fileUri == null) return false;
            }
        }catch (Exception e){
            // On failure the history is padded to 10 empty entries, the queue gets an entry if it
            // has none, and both files are rewritten from these defaults.
            if (rirekiLog) {
                for(int i=rireki.size();i<10;i++){
                    rireki.add(new Track());
                }
                if(track.size() == 0)track.add(rireki.get(0));
            }else{
                if(track.size() == 0)track.add(new Track());
            }
            writeLog();
            return false;
        }finally{
            try { if (fis != null) fis.close(); } catch (Exception e) {}
        }
        return true;
    }
    /**
     * Path form of readLogN for versions below KitKat; the text "null" is read back as an empty
     * name.
     */
    boolean readLogBeforN(boolean rirekiLog){
        if (rirekiLog) rireki.clear(); else track.clear();
        String str;
        String str2;
        Track t;
        FileInputStream fis = null;
        try {
            //読み込みストリーム取得
            if (rirekiLog)fis = openFileInput("log.log"); else fis = openFileInput("track.log");
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            str = br.readLine();
            str2 = br.readLine();
            int tmpint = Integer.valueOf(str2);
            while (true) {
                if(str.equals("null")) str = "";
                t = new Track();
                t.fileName = str;
                t.playingTime = tmpint;
                if(rirekiLog)rireki.add(t); else track.add(t);
                str = br.readLine();
                if(str == null) break;
                if ((str2 = br.readLine()) == null) break;
                tmpint = Integer.valueOf(str2);
            }
            // The history head is put at the front of the queue when the names differ. Returns
            // false when the queue head has no name.
            if(rirekiLog) {
                if(!track.get(0).fileName.equals(rireki.get(0).fileName))
                    track.add(0,rireki.get(0));
                if (track.get(0).fileName.equals("")) return false;
            }
        }catch (Exception e){
            // One Track object named "null" fills every padding slot; it is written out as "null"
            // and read back as empty.
            t = new Track();
            if (rirekiLog) {
                for(int i=rireki.size();i<10;i++){
                    t.fileName = "null"; rireki.add(t);
                }
                if(track.size() == 0)track.add(rireki.get(0));
            }else{
                if(track.size() == 0)track.add(new Track());
            }
            if(rirekiLog) {
                writeLogBeforeN(true);
            }
            else {
                writeLogBeforeN(false);
            }
            return false;
        }finally{
            try { if (fis != null) fis.close(); } catch (Exception e) {}
        }
        return true;
    }
    /**
     * Reads five ini lines and applies each one as it goes: skip seconds, slider seconds, saved
     * sleep length, completion count and display lock. After a failure, defaults fill the values
     * not yet read, and the ini is written again.
     */
    void readIni(){
        String readed[] = new String[32];
        // index of the step that failed; 5 means only the display lock is missing
        int endRow = 0;
        FileInputStream fis = null;
        try {
            //読み込みストリーム取得
            fis = openFileInput("ini.ini");
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            readed[0] = br.readLine();
            endRow = 1;
            textViewSkip.setText(readed[0]);
            readed[1] = br.readLine();
            endRow = 2;
            textViewSlider.setText(readed[1]);
            readed[2] = br.readLine();
            endRow = 3;
            sleepTimeOriginal = Integer.valueOf(readed[2]);
            readed[3] = br.readLine();
            endRow = 4;
            this.endingTimes = Integer.valueOf(readed[3]);
            readed[4] = br.readLine();
            endRow = 5;
            this.displayLock = Integer.valueOf(readed[4]);
            // 1 holds landscape, 2 holds portrait, and any other value leaves the orientation to
            // the system.
            if(displayLock == 1){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }else if(displayLock == 2){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            return;
        } catch (Exception e){
            }
        finally {
            try { if (fis != null) fis.close(); } catch (Exception e) {}
        }
        // A failure before the slider line resets all four of the first values. A failure at the
        // display lock resets only the lock. A failure in between resets the sleep length and the
        // completion count.
        if(endRow<2) {
            textViewSkip.setText("15");
            textViewSlider.setText("60");
            sleepTimeOriginal = -1801000;
            endingTimes = 0;
        }else if(endRow == 5){
            displayLock = 0;
        }else{
            sleepTimeOriginal = -1801000;
            endingTimes = 0;
        }
        writeIni();
    }
    /**
     * Writes the five ini lines in the order readIni expects, each ended by CRLF. A write error is
     * ignored.
     */
    void writeIni(){
        String string;
        String rn;
        rn = "\r\n";
        //ini.iniの1行目
        try{
            string = "" + textViewSkip.getText() + rn;
        } catch(Exception e) {
            string = "" + "15";
        }
        //ini.iniの2行目
        try{
            string = string + textViewSlider.getText() + rn;
        } catch(Exception e) {
            string = string + "60";
        }
        //ini.iniの3行目
        string = string + String.valueOf(sleepTimeOriginal) + rn;
        string = string + String.valueOf(endingTimes) + rn;
        string = string + String.valueOf(displayLock) + rn;


        try{
            FileOutputStream fos = openFileOutput("ini.ini", MODE_PRIVATE);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(string);
            //end of line set to windows,not unix
            bw.flush();
            bw.close();

        } catch (Exception e){
            return;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }
    /**
     * The wake-lock item names the action a tap would take, so it says "disable" while the screen
     * is kept on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        MenuItem item = menu.findItem(R.id.wakelock);
        if (Locale.getDefault().equals(Locale.JAPAN)) {
            if (wakelock)item.setTitle("消灯無効機能をOFFにする");
            else item.setTitle("消灯無効機能をONにする");
        }else {
            if(wakelock) item.setTitle("make wakelock disable"); else item.setTitle("make wakelock enable");
        }
        return true;
    }
    /**
     * Handles the wake-lock toggle and the three orientation items. The orientation is reapplied
     * and the ini saved after any item, the wake-lock toggle included.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.wakelock) {
            if(wakelock){
                wakelock = false;
                try {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }catch (Exception e){

                }
            }else{
                wakelock = true;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }else if(item.getItemId() == R.id.land){
            this.displayLock = 1;
        }else if(item.getItemId() == R.id.port){
            this.displayLock = 2;
        }else if(item.getItemId() == R.id.free){
            this.displayLock = 0;
        }
        if(displayLock == 1){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else if(displayLock == 2){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        writeIni();

        return true;
    }
    /**
     * One file with its resume position in milliseconds. Below KitKat only fileName is used. From
     * KitKat, fileUri identifies the file and fileName holds a path looked up for display.
     */
    public class Track{
        Track(){
            playingTime = 0;
            fileName = "";
            fileUri = null;
        }
        /**
         * Derives the display path from a document Uri. The part of the document id after the last
         * colon is taken as a media-store _id, and that row's path column is read: a document id
         * of "audio:42" queries _id 42. If the lookup throws, the last slash-separated piece of
         * that id is used, which is "noTitle" when the id itself couldn't be read.
         */
        Track(Uri uri,int playingTime){
            this.playingTime = playingTime;
            fileUri = uri;
            String noTitle = "noTitle";
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Cursor cursor;
                    String[] cut = DocumentsContract.getDocumentId(uri).split(":");
                    noTitle = cut[cut.length-1];
                    cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.AudioColumns.DATA}, "_id=?", new String[]{noTitle}, null);
                    // A null cursor or a null path column gives "no title".
                    if (cursor == null) fileName = "no title"; else{
                        cursor.moveToFirst();
                        try {
                            fileName = cursor.getString(0);
                        } finally {
                            cursor.close();
                        }
                    }
                    cursor.close();
                }
                if(fileName == null) fileName = "no title";
            }catch(Exception e){
                if(noTitle != null){
                    String cutURIdocLink[] = noTitle.split("/");
                    fileName = cutURIdocLink[cutURIdocLink.length - 1];
                }else{
                    fileName = "audioFile";
                }
            }
        }
        /**
         * Path-only entry for versions below KitKat; fileUri stays null.
         */
        Track(String fName,int playingTime){
            fileName = fName;
            this.playingTime = playingTime;
            fileUri = null;
        }
        public int playingTime;
        public String fileName;
        public Uri fileUri;
    }

/**
 * Wraps one MediaPlayer and tracks its state in status. setFile leaves it ready (toPrepare); start
 * sets playing and prepares, and the prepared listener then starts playback. pause and resume
 * switch between paused and playing. stop returns to toPrepare, because a stopped MediaPlayer must
 * be prepared again, and reset or release go back to unloaded. Most methods return 0 on success, a
 * positive code when the call has nothing to do and -1 when there is no player; setFile and
 * prepare return true on failure.
 */
class PlayControl {
    static final int unloaded = 0;
    static final int playing = 1;
    static final int pause = 2;
    static final int stop = 3;
    static final int toPrepare = 5;
    static final int idle = 4;
    /**
     * Bookmarked position in milliseconds, -1 when none is set; every setFile clears it.
     */
    int bookMark = -1;
    void mark(){
        bookMark = getPos();
    }
    /**
     * Ignores a missing bookmark or one at or past the end of the current file.
     */
    void toMark(){
        if(bookMark < 0) return;
        if(bookMark >= toPlay.getDuration()) return;
        SetTime(bookMark);
    }

    public final MainActivity getOuter(){
        return MainActivity.this;
    }
    /**
     * Set when the queue advances, so the prepared listener starts the next file straight away.
     */
    private boolean autoPlay = false;

    //0:unloaded,1:playing,2:pause,3:stop,4:idle
    private int status = PlayControl.unloaded;

    private MediaPlayer toPlay = new MediaPlayer();

    PlayControl() {
        if(sb1 != null && sb2 != null){
            sb1.setEnabled(false);
            sb2.setEnabled(false);
        }

        // Leaves the new player in its idle state, ready for setDataSource.
        toPlay.reset();

        // Runs only for a file that was playing. With one file in the queue, the screen goes to
        // its stopped state without stopping the player and the position returns to 0. The
        // keep-screen-on flag and the service are dropped, and status becomes stop so the next
        // play resumes from the start. With more files, the finished head is removed and the next
        // one is loaded and prepared.
        toPlay.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(status != PlayControl.playing) return;
                if(track.size() == 1){
                    buttonStopCore(false);
                    SetTime(0);
                    writeIni();
                    track.get(0).playingTime = 0;
                    SetTime(0);
                    try {
                        wakelock = false;
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }catch(Exception e){}
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    dispTime(true);
                    writeLog();
                    Intent intent = new Intent(getApplication(), MediaPlayerService.class);
                    stopService(intent);
                    status = PlayControl.stop;
                    toPlay.seekTo(0);
                    // Completion count for interstitials: the 10th completion shows one if it is
                    // loaded and resets the count to 2.
                    if(++endingTimes >= 10){
                        endingTimes = 2;

                        if(interstitialAd.isLoaded()){
                            interstitialAd.show();
                        }
                    }
                }else{

                    // Dropping the head and saving makes the next file the queue head before it is
                    // loaded.
                    track.remove(0);
                    writeLog();
                    autoPlay = true;
                    boolean accessResult;
                    // Below KitKat entries are opened by path, from it on by Uri, matching how
                    // Track entries are built.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                        accessResult = setFile(getOuter().track.get(0).fileName);
                    else
                        accessResult = setFile(getOuter().track.get(0).fileUri);

                    // setFile returned true, so the next file couldn't be opened. The timer is
                    // cancelled and the screen goes to its stopped state.
                    if (accessResult) {
                        if (Locale.getDefault().equals(Locale.JAPAN)) {

                            fileNameStr = "ファイルオープンエラー権限なし";
                        } else {
                            fileNameStr = "open file error:access denined";
                        }
                        textViewFileName.setText(fileNameStr);
                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer = null;
                        }
                        dispTime(true);
                        buttonStopCore(false);
                    } else {
                        String fileName[] = getOuter().track.get(0).fileName.split("/");
                        fileNameStr = fileName[fileName.length - 1];
                        textViewFileName.setText(fileNameStr);
                        // prepare returns true on failure: the queue then stops as on a stop.
                        if (prepare()) {
                            autoPlay = false;
                            buttonStopCore(false);
                        }
                    }

                }
            }

        });

        toPlay.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra){
                String strTitle,strMessage;
                if (Locale.getDefault().equals(Locale.JAPAN)) {
                    strTitle = "エラー";
                    strMessage = "再生エラーです";
                } else {
                    strTitle = "error";
                    strMessage = "error is occurred during playing";
                }
                //ダイアログ作成
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(strTitle)
                        .setMessage(strMessage)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which){
                                dialog.cancel();
                            }
                        }).show();
                return false;
            }
        });

        // Three cases. After a queue advance, playback starts at once at the new head's saved
        // position. When start asked for playback, it starts at the saved position, or at 0 if the
        // player sits at the end. Otherwise status becomes stop so a later play can resume.
        toPlay.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                if(autoPlay) {
                    autoPlay = false;
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)amRegister();
                    status = PlayControl.playing;
                    toPlay.start();
                    if (sb1 != null && sb2 != null) {
                        sb1.setEnabled(true);
                        sb2.setEnabled(true);
                    }
                    SetTime(getOuter().track.get(0).playingTime);
                }else if(status == playing) {
                    if(toPlay.getCurrentPosition() == toPlay.getDuration())SetTime(0);else{
                    SetTime(getOuter().track.get(0).playingTime);
                    dispTime(true);
                    sb1.setProgress(getPercent());}
                    toPlay.start();
                    if (sb1 != null && sb2 != null) {
                        sb1.setEnabled(true);
                        sb2.setEnabled(true);
                    }
                }else{
                    status = PlayControl.stop;
                }
            }
        });
    }
    /**
     * Continues from paused or stopped, first going back to 0 when the position is at the end, as
     * after a completion. Returns -1 for any other status.
     */
    int resume(){
        if (status == PlayControl.pause || status == PlayControl.stop) {
            if(toPlay.getCurrentPosition() == toPlay.getDuration())SetTime(0);
            toPlay.start();

            status = PlayControl.playing;
            if (sb1 != null && sb2 != null) {
                sb1.setEnabled(true);
                sb2.setEnabled(true);
            }
            return 0;
        }else{
            Log.d("msg", "toPlay.status = toPrepare");
            return -1;
        }

    }
    /**
     * Accepts only toPrepare or stop. Setting playing before prepare tells the prepared listener
     * to start playback, and a prepare failure returns -1.
     */
    int start(){
        if (status == PlayControl.toPrepare || status == PlayControl.stop){
                if(toPlay == null) {
                    Log.d("error", "toPlay = null");
                    return -1;
                }
                status = PlayControl.playing;
                if(prepare()) {
                return -1;
            }
        } else {
            return -1;
        }
        return 0;
    }
    /**
     * Position as a whole percent of the duration, or 0 when no duration is known. The long
     * product keeps long files from overflowing: 25,000,000 ms times 100 is past the int limit.
     */
    int getPercent(){
        if(toPlay == null) return 0;
        if(toPlay.getDuration()==0) return 0;
        return (int)((long)toPlay.getCurrentPosition()*100 / toPlay.getDuration());
    }
    /**
     * Out-of-range values go to 0. Returns 0 on success, 1 when nothing is loaded, -1 without a
     * player, and -2 when seeking throws.
     */
    int SetTime(int msec){
        if(toPlay == null) return -1;
        if(status == PlayControl.unloaded) return 1;
        // A saved position of 5,000,000 ms on a 3,000,000 ms file plays from 0.
        if(msec < 0 || msec > toPlay.getDuration()) msec = 0;
        try{
            toPlay.seekTo(msec);
        } catch (Exception e) {
            return -2;
        }
        dispTime(false);
        return 0;
    }
    int getPos(){
        return toPlay.getCurrentPosition();
    }

    //runs forward or rewinds. set playSkip a negative value on rewinding
    int forwardRewind(int playSkip){
        if(toPlay == null) return -1;
        if(status == PlayControl.unloaded) return 1;
        int pos;
        try{
            pos = toPlay.getCurrentPosition();
            pos += playSkip * 1000;
            if(toPlay.getDuration() <= pos ){
                return 2;
            }else if(pos <= 0){
                return 2;

            }else{
                toPlay.seekTo(pos);
                return 0;
            }

        }catch(Exception e){
            return 3;

        }
    }
    /**
     * Loads the queue head's Uri through the shared static pc.
     */
    void prepareToSetFile(){
        pc.setFile(track.get(0).fileUri);
    }
    /**
     * Loads a path into the player. reset first returns it to the idle state that setDataSource
     * requires. On success status is toPrepare, the bookmark is cleared and play is enabled. On
     * failure status is unloaded and true is returned.
     */
    boolean setFile(String filePath){
        bookMark = -1;
        if(toPlay == null) new PlayControl();
        if(sb1 != null && sb2 != null){
            sb1.setEnabled(false);
            sb2.setEnabled(false);
        }

        try {
            reset();
            toPlay.setDataSource(filePath);
            status = PlayControl.toPrepare;
            if(textViewFileName != null) {
                if(textViewFileName != null) textViewFileName.setText(fileNameStr);
                else textViewFileName.setText("not selected");
            }
            if(ButtonPlayPause != null){
                ButtonPlayPause.setEnabled(true);
            }
        } catch (Exception e){
            //0:unloaded,1:playing,2:pause,3:stop,4:idle, 5:toPrepare(after called setFile())
            status = PlayControl.unloaded;
            return true;
        }
        return false;
    }
    /**
     * Uri form of setFile, used from KitKat on; it also saves the log on success.
     */
    boolean setFile(Uri filePath){
        bookMark = -1;
        if(sb1 != null && sb2 != null){
            sb1.setEnabled(false);
            sb2.setEnabled(false);
        }
        try {
            reset();
            toPlay.setDataSource(getOuter(), filePath);
            status = PlayControl.toPrepare;
            if(textViewFileName != null) {
                if(textViewFileName != null)textViewFileName.setText(fileNameStr);
                else textViewFileName.setText("not selected");
            }
            if(ButtonPlayPause != null){
                ButtonPlayPause.setEnabled(true);
            }

            writeLog();
        } catch (Exception e){
            //0:unloaded,1:playing,2:pause,3:stop,4:idle, 5:toPrepare(after called setFile())
            status = PlayControl.unloaded;
            return true;
        }
        return false;
    }
    /**
     * Seeks to a percentage of the duration: 25 percent of 7,200,000 ms is 1,800,000 ms. The long
     * product avoids overflow on long files.
     */
    int SetPercent(int percent){
        if(status == PlayControl.unloaded) return 1;
        if(toPlay == null) return -1;
        toPlay.seekTo((int)((long)toPlay.getDuration()*percent/100));
        return 0;
    }
    /**
     * Stops the player and leaves status at toPrepare, because a stopped MediaPlayer has to be
     * prepared before it can start again; playBt then goes through start. Returns 1 if already
     * stopped.
     */
    int stop(){
        if(sb1 != null && sb2 != null){
            sb1.setEnabled(false);
            sb2.setEnabled(false);
        }
        if(status == PlayControl.stop){
            return 1;
        }else{
            if(toPlay == null) return -1;

            status = PlayControl.toPrepare;
            toPlay.stop();
            writeLog();
        }
        return 0;
    }

    /**
     * Pauses only from playing; otherwise returns 1.
     */
    int pause(){
        if(status != PlayControl.playing){
            return 1;
        }else{
            if(toPlay == null) return -1;
            status = PlayControl.pause;
            toPlay.pause();
        }
        return 0;
    }
    /**
     * Frees the player for good, so the player object can't be used again. It is called only on
     * exit.
     */
    int release(){
        if(toPlay == null) return -1;
        toPlay.release();
        status = PlayControl.unloaded;
        if(sb1 != null && sb2 != null){
            sb1.setEnabled(false);
            sb2.setEnabled(false);
        }
        return 0;
    }
    /**
     * Returns the player to idle and status to unloaded; setFile calls it before each new source.
     */
    int reset(){
        if(toPlay == null) return -1;
        status = PlayControl.unloaded;
        toPlay.reset();
        if(sb1 != null && sb2 != null){
            sb1.setEnabled(false);
            sb2.setEnabled(false);
        }
        return 0;
    }
    /**
     * Reports unloaded whenever there is no player object.
     */
    int getStatus(){
        if(toPlay == null) status = PlayControl.unloaded;
        return status;
    }
    /**
     * Prepares synchronously with both bars disabled; true means failure.
     */
    boolean prepare(){
        if(sb1 != null && sb2 != null){
            sb1.setEnabled(false);
            sb2.setEnabled(false);
        }
        if(toPlay == null) return true;
        try {
            toPlay.prepare();
        } catch (Exception e) {
            return true;
        }
        return false;
    }
}

    /**
     * Pauses playback when audio is about to become noisy, such as when headphones come out, and
     * maps media button intents onto the ButtonCtrl actions.
     */
    public class NoiseFilter extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // playBt toggles, so the status check keeps a noisy event from starting playback.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                if(pc.getStatus() == PlayControl.playing)buttonCtrl.playBt(true);
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE :
                        buttonCtrl.playBt(false);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP :
                        buttonCtrl.stopBt();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    case KeyEvent.KEYCODE_MEDIA_NEXT :
                        buttonCtrl.plusBt();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS :
                        buttonCtrl.minusBt();
                        break;
                }
            }
        }
    }
    /**
     * Orders paths by their last segment, ignoring case and folders: "/x/Zed.mp3" sorts after
     * "/y/apple.mp3".
     */
    public class cmpFiles implements java.util.Comparator<String>{
        //ソート処理
        @Override
        public int compare(String sFilenameOld, String sFilenameNew){
            String fileName[];
            fileName = sFilenameOld.split("/");
            String sFilenameOldTail = fileName[fileName.length-1];
            fileName = sFilenameNew.split("/");
            String sFilenameNewTail = fileName[fileName.length-1];
            return (sFilenameOldTail.compareToIgnoreCase(sFilenameNewTail));
        }
    }
}
