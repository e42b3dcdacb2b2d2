/*
 * Shows the ask-a-question page. It builds and sizes the header views from the screen metrics,
 * hands the content area to the shared AskController, and sends button taps to that controller.
 * onCreate fetches the controller before initViews, bindContentLayout and initSendButton run, and
 * onDestroy releases it. messageHandler runs on the main looper, so other code can post message 1
 * to scroll the question list to its bottom. It can also call finishDelayed to close the page
 * after 300 ms.
 */
package co.belravan.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import app.drawable.DrawableLoader;
import app.tracking.EventTracker;
import app.home.AskController;

import com.fastway.vpn.sable.free.vpn.proxy.R;

public class AskActivity extends BaseActivity implements OnClickListener {
    private LinearLayout contentLayout = null;
    private AskController controller = null;
    private RelativeLayout backListLayout;
    private ScrollView questionScroll = null;
    private ImageView sendButton;
    /**
     * Bound to the main looper, so handleMessage can touch views even when messages are sent from
     * another thread. Only codes 1 and 2 do anything, and every other code is ignored.
     */
    public Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:
                    // Relies on initViews having already assigned questionScroll.
                    questionScroll.fullScroll(View.FOCUS_DOWN);
                    break;
                case 2:
                    AskActivity.this.finish();
                    break;

                default:
                    break;
            }
        }

        ;
    };

    /**
     * The controller fills contentLayout itself, so this needs both the controller and
     * contentLayout to be set. That is why it runs after initViews in onCreate.
     */
    private void bindContentLayout() {
        this.controller.attachContent(this.contentLayout);
    }

    private void initViews() {
        setContentView(R.layout.activity_ask);
        // The layout draws under the status bar because BaseActivity sets
        // SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN. The top padding therefore adds the status bar height
        // plus 10 px. The bottom padding is 13/667 of the screen height.
        int statuesHeight = getStatusBarHeight();
        RelativeLayout list_layout2 = findViewById(R.id.list_layout2);
        list_layout2.setPadding(0,statuesHeight + 10,0,heightRatio(13));
        RelativeLayout list_layout = findViewById(R.id.list_layout);
        list_layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT , LayoutParams.WRAP_CONTENT));
        //返回按钮布局
        backListLayout = findViewById(R.id.back_listview_layout);
        // The back area is 8 percent of the screen width by 8 percent of its height. Its left
        // margin is 17/375 of the width, for example 1080*17/375 = 48 px on a 1080 px wide screen.
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(widthPercent(8),heightPercent(8));
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backParams.setMargins(screenWidth*17/375,heightPercent(1),0,0);
        this.backListLayout.setLayoutParams(backParams);
        // INVISIBLE still reserves the area's layout space, unlike GONE.
        this.backListLayout.setVisibility(View.INVISIBLE);

        ImageView backImage = findViewById(R.id.back_listview);
        // Both sides are derived from the screen width (16/375 by 27/375), so the icon keeps the
        // same aspect ratio on every screen.
        RelativeLayout.LayoutParams backImageParams = new RelativeLayout.LayoutParams(screenWidth*16/375,screenWidth*27/375);
        backImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        backImage.setLayoutParams(backImageParams);
        backImage.setImageDrawable(DrawableLoader.getInstance().loadDrawable(this, "assets/res/common_drawable/common_back.png"));

        this.sendButton = findViewById(R.id.start_send);
        // widthRatio scales against a 375-unit width, so 45 by 33 units become 129 by 95 px on a
        // 1080 px wide screen.
        RelativeLayout.LayoutParams sendParams = new RelativeLayout.LayoutParams(widthRatio(45), widthRatio(33));
        sendParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sendParams.addRule(RelativeLayout.CENTER_VERTICAL);
        sendParams.setMargins(0, 0, screenWidth * 14/375 , 0);
        this.sendButton.setLayoutParams(sendParams);
        this.sendButton.setImageDrawable(DrawableLoader.getInstance().loadDrawable(this, "assets/res/ask_drawable/send.png"));

        TextView titleView = findViewById(R.id.title);
        RelativeLayout.LayoutParams titleViewParams = new RelativeLayout.LayoutParams(widthPercent(60),heightPercent(6));
        titleViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleView.setLayoutParams(titleViewParams);
        titleView.setTextSize(20);
        titleView.setTextColor(0xff1b3a59);
        titleView.setGravity(Gravity.CENTER);
        // findView is BaseActivity's generic wrapper around findViewById, so no cast is needed.
        this.questionScroll = findView(R.id.question_scorll);
        this.contentLayout = findView(R.id.ask_content_layout);
    }

    private void initSendButton() {
        // The send button calls sendQuestion directly. Views that use this activity as their
        // listener go through handleClick with their id instead.
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                AskActivity.this.controller.sendQuestion();
            }
        };
        this.sendButton.setOnClickListener(listener);
    }

    /**
     * Posts code 2 so the page finishes 300 ms later on the main thread, while the caller returns
     * at once.
     */
    public void finishDelayed() {
        this.messageHandler.sendEmptyMessageDelayed(2, 300);
    }

    public void onClick(View v) {
        // Passes only the view id, so the controller decides what each click means.
        this.controller.handleClick(v.getId());
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventTracker.getInstance().logEvent(this, "enter_question_page");
        // The controller is a shared singleton. It must be assigned before bindContentLayout and
        // initSendButton, which both use it.
        this.controller = AskController.getInstance();
        this.initViews();
        this.bindContentLayout();
        this.initSendButton();
    }

    protected void onDestroy() {
        super.onDestroy();
        // The singleton outlives this activity, so release is called on every destroy.
        this.controller.release();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to super, so the default back handling is skipped and this page
        // closes only through its own finish calls.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
