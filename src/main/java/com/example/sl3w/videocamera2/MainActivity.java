/*
 * Plays a camera's RTSP stream on a TextureView after a credential check over HTTP that fetches a
 * JPEG from the same host. Credentials arrive from the Autorization screen through the static
 * Autoriz setter. The static isAutoriz flag records a successful check. Editing the IP field,
 * tapping the switch or opening the login screen clears it. The start button runs connect on a
 * worker thread, then startVideo on the UI thread. With the switch on, the typed text is used as
 * the whole stream URI and no check is made.
 */
package com.example.sl3w.videocamera2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity  {

    private static final String TAG = MainActivity.class.getName();
    private static String login = "";
    private static String password = "";
    /**
     * Set to true only by a successful connect; it is read on both the worker thread and the UI
     * thread.
     */
    private static boolean isAutoriz = false;

    private MediaPlayer mediaPlayer;
    private TextView message;

    private TextureView textureView;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // permitAll switches off every StrictMode thread-policy check for the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.activity_main);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// блокирует horizontal orientation

        textureView = findViewById(R.id.textureView);

        mediaPlayer = new MediaPlayer();

        message = findViewById(R.id.textView4);
        //---добавляем элемент для списка---
        String[] cameras = new String[] {"1","3","4","quad"};
        final Spinner spinner = findViewById(R.id.spinner);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cameras);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);

        final Switch cb = findViewById(R.id.switch1);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // A new selection restarts playback for that camera, but only after a successful check
            // and with the switch off.
            if (isAutoriz && !cb.isChecked()) {
            EditText ipt = findViewById(R.id.editText);
                startVideo(ipt.getText().toString(), cb.isChecked());
                message.setText("Загрузка видео...");
            }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

// если переключатель или ip были изменены, меняем значение isAutoriz на false
        cb.setOnClickListener(new View.OnClickListener() {
                                       @Override public void onClick(View v) {
                                           isAutoriz = false;
                                       } });
        EditText ip = findViewById(R.id.editText);

        ip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                isAutoriz = false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // startVideo replaces the player, so this releases whichever instance is current.
        mediaPlayer.release();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void ButClick (View v) {
        ImageView iv = findViewById(R.id.imageView);
        // Copies the frame now on the TextureView into the ImageView as a still snapshot.
        iv.setImageBitmap(textureView.getBitmap());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void ButStartClick (View v) {
        EditText ip = findViewById(R.id.editText);
        Switch  cb = findViewById(R.id.switch1);
        final boolean fulllink = cb.isChecked();
        final String url = ip.getText().toString();
        // The URL and switch state are captured before the thread starts, so edits made during the
        // request do not affect it.
        new Thread(new Runnable() { public void run() {
            if (!isAutoriz && !fulllink ) {
                connect(url, login, password);
            }
            runOnUiThread(new Runnable() { public void run() {
                // The activity may be destroyed while the request runs, so playback starts only in
                // a live activity.
                if ((isAutoriz || fulllink) && !isDestroyed()) {
                    startVideo(url, fulllink);
                }
            }});
        }}).start();
    }

    public void AutorizClick (View v) {

        // Prefills the login form and clears the flag, so changed credentials must pass a new
        // check.
        Autorization.logstr = this.login;
        Autorization.passstr = this.password;
        isAutoriz = false;

        Intent intent = new Intent(MainActivity.this, Autorization.class); // Указываем переход
        startActivity(intent);
    }

    public static void Autoriz (String log, String pass) {
        login = log;
        password = pass;
    }

    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void startVideo(String ip, boolean fulllink){
        // A MediaPlayer accepts setDataSource only in the idle state, so each start builds a fresh
        // player.
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer =  new MediaPlayer();
        try {

            if (!login.equals("") && !fulllink) {

                ip = login + ":" + password +"@"+ ip ;
                Spinner spinner = findViewById(R.id.spinner);
                String camera = spinner.getSelectedItem().toString();

                ip = "rtsp://" + ip + "/axis-media/media.amp?camera="+ camera + "&videocodec=h264";
            }
            else {
              message.setText("Загрузка видео...");
            }

             mediaPlayer.setDataSource(this,  Uri.parse(ip));
             mediaPlayer.setSurface(new Surface(textureView.getSurfaceTexture()));
             mediaPlayer.setLooping(true);
             // Preparing runs asynchronously, and the listener starts playback once it completes.
             mediaPlayer.prepareAsync();
             mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                 public void onPrepared(MediaPlayer mp) {
                     mp.start();
                     message.setText("Видео загружено.");
                 }
              });
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }
    
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void connect(String url, String login, String password) {
        
        try{
             if ( !(url.substring(url.length() - 1)).equals("/") )
                 url = url +"/";

            HttpURLConnection con = (HttpURLConnection) new URL("http://" + url + "jpg/image.jpg?camera=1").openConnection();

            if (!login.equals("")){
                // HTTP Basic scheme: the Base64 of "login:password" with no line breaks.
                String basicAuth = "Basic " + Base64.encodeToString((login +":"+ password).getBytes(), Base64.NO_WRAP);
                con.setRequestProperty("Authorization", basicAuth);
            }
            // Performs the request; an error status such as 401 makes it throw, so the flag below
            // is set only after a successful response.
            con.getContent();
            con.disconnect();
            // Set before connect returns, so the UI runnable posted afterwards by ButStartClick
            // already sees true.
            isAutoriz  = true;
            runOnUiThread(new Runnable() { public void run() {
            // For 2000 ms the success text is shown, and then the loading text takes its place.
            new CountDownTimer(2000, 1) {
                public void onTick(long milliseconds) {
                    message.setText("Успешно авторизовано.");
                }

                public void onFinish() {
                    message.setText("Загрузка видео...");
                }
            }.start();
            }});
        }
        catch(Exception ex){
            // On any failure the flag keeps its value, so with the switch off the video does not
            // start.
            runOnUiThread(new Runnable() { public void run() {
            message.setText("Необходима авторизация.");
            }});
        }
    }
}
