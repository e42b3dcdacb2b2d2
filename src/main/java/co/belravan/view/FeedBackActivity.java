/*
 * Shows a feedback form. onCreate sets the window background from an asset image, inflates the
 * layout and finds the views, and then bindClickListeners wires submit, cancel and close. Submit
 * posts the email and suggestions text through FeedbackManager when the suggestions are not empty,
 * and then closes the page. Cancel and close just finish. If setup fails, the failure is logged
 * and the page closes.
 */
package co.belravan.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import app.ads.policy.FeedbackManager;
import app.core.Logger;
import app.drawable.DrawableLoader;
import app.tracking.EventTracker;

import com.fastway.vpn.sable.free.vpn.proxy.R;

public class FeedBackActivity extends BaseActivity {
    private ImageView closeButton = null;
    private Button submitButton;
    private Button cancelButton;
    private EditText emailInput;
    private EditText suggestionsInput;

    /**
     * Must run after onCreate has found the views, because every listener reads fields that
     * onCreate sets.
     */
    public void bindClickListeners() {
        //绑定提交按钮事件
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailText = emailInput.getText().toString();
                String suggestionsText = suggestionsInput.getText().toString();
                // Empty suggestions skip posting, but the page still closes, so an empty submit
                // acts like cancel. The email may be empty and is sent exactly as typed.
                if (!TextUtils.isEmpty(suggestionsText)) {
                    FeedbackManager.getInstance().postFeedback(FeedBackActivity.this,
                            emailText, suggestionsText);
                }
                FeedBackActivity.this.finish();
            }
        });
        //绑定取消按钮事件
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedBackActivity.this.finish();
            }
        });
        //绑定关闭该对话框事件
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedBackActivity.this.finish();
            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            EventTracker.getInstance().logEvent(this, "enter_app_rating_page");
            this.getWindow().setBackgroundDrawable(DrawableLoader.getInstance().loadDrawable(this, "assets/res/common_drawable/self_translate.png"));
            setContentView(R.layout.activity_feedback);
            this.closeButton = findView(R.id.ivClose);
            this.emailInput = findView(R.id.user_email);
            this.suggestionsInput = findView(R.id.suggestions);
            this.submitButton = findView(R.id.submit);
            this.cancelButton = findView(R.id.cancel_button);
            this.closeButton.setImageDrawable(DrawableLoader.getInstance().loadDrawable(this, "assets/res/review_drawable/review_close.png"));
            this.bindClickListeners();
        } catch (Exception e) {
            Logger.logException(e);
            this.finish();
        } catch (Error e) {
            // Errors are caught too and end the page the same way.
            e.printStackTrace();
            this.finish();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // The rating page logs this same close event name.
        EventTracker.getInstance().logEvent(this, "close_app_rating_page");
    }

}
