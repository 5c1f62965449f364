/*
 * Shows a portrait-locked login form prefilled from the static logstr and passstr fields, and
 * closes itself once the button hands the typed credentials to MainActivity.
 */
package com.example.sl3w.videocamera2;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class Autorization extends Activity {
    public static String logstr;
    public static String passstr;

    private EditText login;
    private EditText pass;


    @Override public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.autoriz);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  // блокирует horizontal orientation

        login = findViewById(R.id.editText4);
        pass = findViewById(R.id.editText2);

        login.requestFocus();
        login.setText(logstr );
        pass.setText(passstr );

    }
    /**
     * Button handler: saves the typed text back into the static fields so the next visit is
     * prefilled, pushes it to MainActivity.Autoriz, then finishes to return to the previous
     * screen.
     */
    public void ButClick (View v) {
        this.logstr = login.getText().toString();
        this.passstr = pass.getText().toString();
        MainActivity.Autoriz(this.logstr, this.passstr);
        finish();
    }

}
