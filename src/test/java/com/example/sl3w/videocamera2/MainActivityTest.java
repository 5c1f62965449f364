/*
 * Robolectric tests that drive MainActivity through its click handlers. They check the status text
 * in textView4 and the data source handed to the activity's private mediaPlayer. Helpers build a
 * started activity, register media info so the shadow player accepts a URL, and poll the main
 * looper while background work finishes. Credential tests start a CameraStub HTTP server on a free
 * local port, set the login through the static MainActivity.Autoriz, and stop the server at the
 * end.
 */
package com.example.sl3w.videocamera2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import stubs.CameraStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume. Attaching a SurfaceTexture
     * gives the TextureView a texture before any click, and the address goes into editText so each
     * handler reads it.
     */
    private MainActivity open(String address) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextureView) a.findViewById(R.id.textureView)).setSurfaceTexture(new SurfaceTexture(0));
        ((EditText) a.findViewById(R.id.editText)).setText(address);
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the private mediaPlayer field by reflection; its shadow data source stays null until
     * setDataSource runs, which is what the await calls poll for.
     */
    private static DataSource played(MainActivity a) {
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(a, "mediaPlayer")).getDataSource();
    }

    /**
     * Registering MediaInfo (1000 ms duration, 0 ms preparation delay) lets the shadow player take
     * this URL as a data source; the returned source is compared against what the activity played.
     */
    private static DataSource stream(String url) {
        DataSource d = DataSource.toDataSource(url);
        ShadowMediaPlayer.addMediaInfo(d, new ShadowMediaPlayer.MediaInfo(1000, 0));
        return d;
    }

    /**
     * Runs main-looper tasks due within the given time, advancing the shadow clock by that amount.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls up to 500 times with a 10 ms sleep, about 5 seconds, running due main-looper tasks
     * each round so results posted from background threads arrive; on timeout it returns quietly
     * and the next assertion fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    @Test
    public void mainScreenListsCameras() {
        Spinner spinner = open("").findViewById(R.id.spinner);
        // Expects four camera entries, with "quad" at index 3.
        assertEquals(4, spinner.getCount());
        assertEquals("quad", spinner.getItemAtPosition(3));
    }

    /**
     * Rebuilds the login screen from the very intent MainActivity started, so any extras it
     * carries reach the new activity.
     */
    private static Autorization loginScreen(MainActivity a) {
        a.AutorizClick(null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Autorization.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Autorization.class, next).setup().get();
    }

    @Test
    public void loginScreenKeepsWhatWasTyped() {
        MainActivity a = open("");
        Autorization screen = loginScreen(a);
        ((EditText) screen.findViewById(R.id.editText4)).setText("admin");
        ((EditText) screen.findViewById(R.id.editText2)).setText("secret");
        screen.ButClick(null);
        assertTrue(screen.isFinishing());
        // A fresh login screen still shows the earlier values, so they outlive the finished
        // screen.
        screen = loginScreen(a);
        assertEquals("admin", text(screen, R.id.editText4));
        assertEquals("secret", text(screen, R.id.editText2));
    }

    @Test
    public void fullLinkPlaysTypedAddress() throws Exception {
        MainActivity a = open("rtsp://127.0.0.1:8554/live");
        // Clicking switch1 makes the typed text the whole stream URL.
        a.findViewById(R.id.switch1).performClick();
        DataSource live = stream("rtsp://127.0.0.1:8554/live");
        a.ButStartClick(null);
        await(() -> played(a) != null);
        // Runs any callback the await left pending so the status text is set.
        idle(0);
        assertEquals(live, played(a));
        assertEquals("Видео загружено.", text(a, R.id.textView4));
    }

    @Test
    public void snapshotShowsTexturePicture() {
        MainActivity a = open("");
        a.ButClick(null);
        ImageView iv = a.findViewById(R.id.imageView);
        assertNotNull(((BitmapDrawable) iv.getDrawable()).getBitmap());
    }

    @Test
    public void loginReachesCameraAndPlaysChosenCamera() throws Exception {
        // Port 0 lets the system pick a free port, read back from the server address.
        HttpServer camera = CameraStub.start(0, "root", "pass");
        String address = "127.0.0.1:" + camera.getAddress().getPort();
        MainActivity.Autoriz("root", "pass");
        MainActivity a = open(address);
        String url = "rtsp://root:pass@" + address + "/axis-media/media.amp?camera=";
        // Spinner position 0 is expected to play camera=1 and position 1 camera=3.
        DataSource one = stream(url + "1&videocodec=h264"), three = stream(url + "3&videocodec=h264");
        a.ButStartClick(null);
        await(() -> played(a) != null);
        idle(10);
        assertEquals("Успешно авторизовано.", text(a, R.id.textView4));
        assertEquals(one, played(a));
        ((Spinner) a.findViewById(R.id.spinner)).setSelection(1);
        idle(0);
        assertEquals(three, played(a));
        camera.stop(0);
    }

    @Test
    public void wrongPasswordOrNoAddressNeedsLogin() throws Exception {
        HttpServer camera = CameraStub.start(0, "root", "pass");
        MainActivity.Autoriz("root", "wrong");
        // Covers a reachable camera with a wrong password and an empty address.
        for (String address : new String[] {"127.0.0.1:" + camera.getAddress().getPort(), ""}) {
            MainActivity a = open(address);
            a.ButStartClick(null);
            // Right after the click the status is still empty, so the check finishes later.
            assertEquals("", text(a, R.id.textView4));
            await(() -> !text(a, R.id.textView4).isEmpty());
            assertEquals("Необходима авторизация.", text(a, R.id.textView4));
            assertNull(played(a));
        }
        camera.stop(0);
    }

    @Test
    public void addressOrSwitchChangeDropsLogin() throws Exception {
        HttpServer camera = CameraStub.start(0, "root", "pass");
        String address = "127.0.0.1:" + camera.getAddress().getPort();
        MainActivity a = open(address);
        // Pass 0 retypes the same address; pass 1 toggles switch1 twice, back to its first state.
        // Either change must drop the earlier login.
        for (int change = 0; change < 2; change++) {
            MainActivity.Autoriz("root", "pass");
            a.ButStartClick(null);
            await(() -> text(a, R.id.textView4).equals("Успешно авторизовано."));
            idle(3000);
            // With a wrong password, the next start can pass only if a kept login were reused.
            MainActivity.Autoriz("root", "wrong");
            if (change == 0) {
                ((EditText) a.findViewById(R.id.editText)).setText(address);
            } else {
                a.findViewById(R.id.switch1).performClick();
                a.findViewById(R.id.switch1).performClick();
            }
            a.ButStartClick(null);
            await(() -> text(a, R.id.textView4).equals("Необходима авторизация."));
            assertEquals("Необходима авторизация.", text(a, R.id.textView4));
        }
        camera.stop(0);
    }
}
