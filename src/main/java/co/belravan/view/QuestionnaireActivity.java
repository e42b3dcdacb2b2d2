/*
 * Runs a four-page survey in a NoScrollViewPager. Left and right buttons move between pages, and
 * the right button only advances when QuestionnaireManager reports the current page answered; on
 * the last page it submits through the same manager. onCreate logs entry, inflates and styles the
 * views, fills the pager and then attaches listeners, in that order because each step uses fields
 * set by the one before. The Back key is held back, and finishWithDelay lets other code close the
 * screen after a short pause.
 */
package co.belravan.view;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import co.belravan.view.adapter.QuestionPagerAdapter;
import co.belravan.view.question.DualQuestionFragment;
import co.belravan.view.question.SubmitFragment;
import co.belravan.view.question.TextAnswerFragment;
import co.belravan.view.question.ToggleFragment;
import co.belravan.view.custom.NoScrollViewPager;

import com.fastway.vpn.sable.free.vpn.proxy.R;

import app.tracking.EventTracker;
import app.home.AskController;
import app.drawable.DrawableLoader;
import app.usage.survey.QuestionnaireManager;

public class QuestionnaireActivity extends BaseActivity implements View.OnClickListener {

	private Button leftButton;
	private Button rightButton;
	private TextView pageIndicator;
	private NoScrollViewPager pager;
	private LinearLayout topLayout = null;
	private TextView messageText = null;
	private AskController presenter = null;

	/**
	 * Bound to the main looper, so a message sent from any thread finishes the activity on the UI
	 * thread. Only what == 2 is acted on.
	 */
	public Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				finish();
			}
		};
	};

	/**
	 * The order of pages here fixes the indices 0 to 3 that the button handler and the "/4"
	 * indicator hard-code. Adding or removing a page means changing those numbers too.
	 */
	private void initPager() {
		// 创建自定义的适配器
		QuestionPagerAdapter adapter = new QuestionPagerAdapter<>(this);

		adapter.setEnabled(true);

		// 添加Fragment页面
		adapter.addPage(new TextAnswerFragment());

		adapter.addPage(new ToggleFragment());

		adapter.addPage(new DualQuestionFragment());

		adapter.addPage(new SubmitFragment());

		// 设置适配器
		pager.setAdapter(adapter);

		// 更新按钮显示状态
		updateLeftButton();
	}

	private void initViews() {
		// The layout is inflated here, so this must run before initPager and setListeners, which
		// use the pager and buttons found below.
		setContentView(R.layout.activity_questionnaire);

		 /**********top layout******/
		topLayout = findView(R.id.question_list_top);
		LinearLayout.LayoutParams topLayoutParams = new LinearLayout.LayoutParams(
					widthRatio(375), 
				heightRatio(250));
		applyLayoutParams(topLayout, topLayoutParams);
		// The top padding adds 10 px to the status bar height so the title clears the bar.
		topLayout.setPadding(0, getStatusBarHeight()+10, 0,
				heightRatio(13));
		topLayout.setBackground(DrawableLoader.getInstance().loadDrawable(this, "assets/res/questionnaire_drawable/questionnaire_top_bg.png"));

		TextView titleText = findView(R.id.title_tv);
		titleText.setTextSize(20);
		titleText.setTextColor(Color.WHITE);
		titleText.setGravity(Gravity.CENTER);

		messageText = findView(R.id.question_msg);
		LinearLayout.LayoutParams messageLayout = new LinearLayout.LayoutParams(
				widthRatio(148), defaultWidth);

		messageLayout.setMargins(0, heightRatio(30), widthRatio(20), 0);
		messageLayout.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		applyLayoutParams(messageText, messageLayout);
		messageText.setText(getString(R.string.questionnaire_msg));
		messageText.setTextSize(15);
		messageText.setTextColor(Color.WHITE);

		pager = findView(R.id.viewPager);
		leftButton = findView(R.id.left);
		pageIndicator = findView(R.id.page);
		rightButton = findView(R.id.right);
		// Set by hand for the first page, because the page listener only rewrites it on later page
		// changes.
		pageIndicator.setText("1/4");

	}

	private void setListeners() {

		// 左按钮 - 上一页
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guard keeps the index from going below 0 on the first page, where the button
				// is also hidden.
				if (pager.getCurrentItem() > 0) {
					pager.setCurrentItem(pager.getCurrentItem() - 1);
				}
			}
		});

		// 右按钮 - 下一页/提交
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// On pages 0 to 2 the answered check uses the current page index. For example, on
				// page 1 it asks about question 1 before moving to page 2.
				if (pager.getCurrentItem() < 3) {
					// 检查当前页是否已回答
					if (QuestionnaireManager.getInstance().isQuestionAnswered(pager.getCurrentItem())) {
						pager.setCurrentItem(pager.getCurrentItem() + 1);
					} else {

						Toast.makeText(QuestionnaireActivity.this, "You must answer the question first", Toast.LENGTH_LONG).show();
					}
				} else if (pager.getCurrentItem() == 3) { // 最后一页
					if (QuestionnaireManager.getInstance().isQuestionAnswered(pager.getCurrentItem() + 1)) {
						// 提交答案
						QuestionnaireManager.getInstance().submitAnswers(QuestionnaireActivity.this);
					} else {

						Toast.makeText(QuestionnaireActivity.this, "You must answer the question first", Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		// 页面滑动监听器
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (position == 3) {
					rightButton.setText(getString(R.string.submit));
				} else {
					rightButton.setText(getString(R.string.next));
				}
				// Shows a one-based count, so position 2 reads 3/4.
				pageIndicator.setText((position + 1) + "/4");
				updateLeftButton();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	// 更新左按钮可见性
	private void updateLeftButton() {
		// INVISIBLE rather than GONE keeps the button's space in the layout, so the other controls
		// do not shift.
		if (pager.getCurrentItem() == 0) {
			leftButton.setVisibility(View.INVISIBLE);
		} else {
			leftButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends message 2 after 300 ms, and the handler then calls finish.
	 */
	public void finishWithDelay() {
		handler.sendEmptyMessageDelayed(2, 300);
	}

	@Override
	public void onClick(View v) {
		presenter.handleClick(v.getId());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventTracker.getInstance().logEvent(this, "enter_question_page");
		initViews();
		initPager();
		setListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling the superclass keeps Back from closing the survey, while
		// other keys pass through.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
