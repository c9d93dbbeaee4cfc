/*
 * Splash screen. It replaces the default system typefaces with bundled font files through
 * FontOverride, then slides the logo upward. When the slide ends, it opens LoginActivity with no
 * transition and finishes itself, so the back button does not return here.
 */
package com.mellazo.starteam;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.FontOverride;

public class Welcome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        FontOverride.overrideFont(this, "DEFAULT", "Lato-Light.ttf");
        FontOverride.overrideFont(this, "DEFAULT_BOLD", "Lato-Light.ttf");
        FontOverride.overrideFont(this, "SANS_SERIF", "Lato-Thin.ttf");
        FontOverride.overrideFont(this, "SERIF", "Lato-Regular.ttf");
        FontOverride.overrideFont(this, "MONOSPACE", "Lato-Light.ttf");

        final ImageView img_logo = findViewById(R.id.logo);

        //animate start of app
        img_logo.animate().translationY(0).translationYBy(-240).setDuration(500).setStartDelay(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                Intent intent = new Intent(Welcome.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                // Passing zero animations here, together with the NO_ANIMATION flag, removes the
                // transition in both directions.
                overridePendingTransition(0, 0);
                finish();
            }
        });
    }
}
