/*
 * Shows the splash layout for 1000 ms, then starts ProgramsActivity without a transition animation
 * and finishes, so that back from the program list does not return to the splash.
 */
package com.dalbetor.virtuespire;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The Handler is created on the main thread, so the runnable runs there after the delay,
        // which is given in milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mainIntent = new Intent(SplashScreenActivity.this, ProgramsActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(mainIntent);
                SplashScreenActivity.this.finish();
            }
        }, 1000);
    }
}
