package app.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * Spins a view, e.g. the ring around the connect button or the countdown.
 */
public class AnimationHelper {
    private static AnimationHelper instance;

    private AnimationHelper() {
    }

    public static AnimationHelper getInstance() {
        if (instance == null) {
            instance = new AnimationHelper();
        }
        return instance;
    }

    /**
     * Rotates the view from `from` to `to` degrees in `ms` milliseconds around the centre of a
     * w x h box, at a steady speed; repeats forever when repeat is true.
     */
    public void playAnimation(View view, float from, float to, long ms, int w, int h, boolean repeat) {
        RotateAnimation animation = new RotateAnimation(from, to, w / 2f, h / 2f);
        animation.setDuration(ms);
        animation.setInterpolator(new LinearInterpolator());
        if (repeat) {
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.RESTART);
        }
        view.startAnimation(animation);
    }
}
