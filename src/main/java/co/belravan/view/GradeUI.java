/*
 * Shows a rating form. The star bar updates the rating field. Submit posts the rating, the purpose
 * text, the suggestions text and the host from the launching intent through RatingManager, then
 * closes the page. onCreate records the show time before building the views, and bindListeners
 * depends on the views it finds. Submitting without a rating, or pressing back, keeps the page
 * open and passes a message to f_2.a.c.
 */
package co.belravan.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.bige0.shadowsocksr.h.f_2;
import com.fastway.vpn.sable.free.vpn.proxy.R;

import app.ads.policy.RatingManager;
import app.core.Logger;
import app.drawable.DrawableLoader;
import app.tracking.EventTracker;

import per.wsj.library.AndRatingBar;

public class GradeUI extends BaseActivity {
    private AndRatingBar ratingBar;
    private EditText suggestionsInput;
    private EditText purposeInput;
    /**
     * 0 means no rating has been chosen, and submit checks for exactly 0.
     */
    private float rating = 0f;
    /**
     * Replaced by the intent's host extra in onCreate, which is null if the extra is absent.
     */
    private String host = "";

    //设置评分及提交事件
    public void bindListeners() {
        ratingBar.setOnRatingChangeListener(new AndRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(AndRatingBar bar, float newRating) {
                // Kept in a field so the submit listener reads the latest value.
                rating = newRating;
                Logger.logError("分数为:" + rating);
            }
        });

        //评价 提交事件
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rating of 0, the starting value, blocks submit. Any non-zero rating posts the
                // form and closes the page.
                if (rating != 0f) {
                    RatingManager.getInstance().postRating(GradeUI.this,
                            rating,
                            purposeInput.getText().toString(),
                            suggestionsInput.getText().toString(),
                            host);
                    GradeUI.this.finish();
                } else {
                    f_2.a.c("Please mark first");
                }
            }
        });
    }

    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            EventTracker.getInstance().logEvent(this, "enter_app_rating_page");
            // Saved first, so the show time is recorded even if building the views below fails.
            RatingManager.getInstance().saveLastShowTime(this);
            this.getWindow().setBackgroundDrawable(DrawableLoader.getInstance().loadDrawable(this, "assets/res/common_drawable/self_translate.png"));
            setContentView(R.layout.activity_grade);
            this.ratingBar = findView(R.id.ratingBar);
            this.purposeInput = findView(R.id.connection_purpose);
            this.suggestionsInput = findView(R.id.suggestions);
            this.submitButton = findView(R.id.submit);
            Intent intent = this.getIntent();
            this.host = intent.getStringExtra("host");
            this.bindListeners();
        } catch (Exception e) {
            // Setup failures are logged and the page is closed.
            Logger.logException(e);
            this.finish();
        } catch (Error e) {
            e.printStackTrace();
            this.finish();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        EventTracker.getInstance().logEvent(this, "close_app_rating_page");
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here, so it never closes this page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            f_2.a.c("Please submit your comments first");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
