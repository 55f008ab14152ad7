/*
 * Shows a splash image with a zoom-out animation and closes the activity after four seconds. The
 * countdown's onFinish calls finish. The tick callback does nothing, so the timer serves only as a
 * delay.
 */
package melrovio.yemoney;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class StartActivity extends AppCompatActivity {
    private ImageView splashImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
       splashImage=findViewById(R.id.img);
        getSupportActionBar().hide();
        // Runs for 4000 ms in total. The tick interval of 10000 ms is longer than the whole
        // countdown, so ticks are not needed for the timing.
        new CountDownTimer(4000, 10000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {

                finish();
            }
        }.start();

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.zoom_out);

                splashImage.startAnimation(animation);
    }
}
