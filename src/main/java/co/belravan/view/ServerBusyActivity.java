/*
 * Builds a dialog-like upsell screen entirely in code over a window background loaded from an
 * asset. A centered container holds a panel with an image, a message and an upgrade button, plus a
 * close icon in its top-right corner. Closing logs an event and finishes, while the upgrade button
 * opens MainStoreActivity and then finishes. onCreate calls buildLayout before setListeners, since
 * the listeners attach to views that buildLayout creates, and any failure closes the screen.
 */
package co.belravan.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fastway.vpn.sable.free.vpn.proxy.R;

import app.core.Logger;
import app.tracking.EventTracker;
import app.drawable.DrawableLoader;

public class ServerBusyActivity  extends BaseActivity {

	private ImageView closeButton = null;
	private RelativeLayout upgradeButton = null;
	private TextView upgradeText = null;



	/**
	 * Creates every view, assigns closeButton and upgradeButton, and logs the page entry.
	 * setContentView is called last, once the whole tree is assembled.
	 */
	public void buildLayout() {

		EventTracker.getInstance().logEvent(this, "enter_server_busy_page");
		getWindow().setBackgroundDrawable(DrawableLoader.getInstance().loadDrawable(this, "assets/res/common_drawable/self_translate.png"));
		RelativeLayout transLayout = new RelativeLayout(this);
		
		RelativeLayout containerLayout = new RelativeLayout(this);
		 // The container is larger than the 271 x 332 panel centered inside it. That leaves edge
		 // room for the close icon, which is aligned to the container's top-right corner.
		 RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(widthRatio(330), heightRatio(390));
		 containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		 containerLayout.setLayoutParams(containerParams);
		 
		 
		 LinearLayout mainContainer  = new LinearLayout(this);
		 mainContainer.setOrientation(LinearLayout.VERTICAL);
		 RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(widthRatio(271), heightRatio(332));
		 mainLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		 mainContainer.setBackground(DrawableLoader.getInstance().loadDrawable(this, "assets/res/busy_drawable/busy_bg.png"));
		 mainContainer.setLayoutParams(mainLayoutParams);
		 
		 ImageView topIcon = new ImageView(this);
		 
		 // The image height keeps a 254:373 ratio to its width, so a width of 542 px gives
		 // 542*254/373 = 369 px after integer division.
		 LinearLayout.LayoutParams topIconParams = new LinearLayout.LayoutParams(widthRatio(271), widthRatio(271) * 254 / 373);
		 topIconParams.gravity = Gravity.CENTER_HORIZONTAL;
		 topIcon.setImageDrawable(DrawableLoader.getInstance().loadDrawable(this, "assets/res/busy_drawable/busy_top.png"));

		 applyLayoutParams(topIcon, topIconParams);
		 
		 LinearLayout.LayoutParams msgTextParams = new LinearLayout.LayoutParams(defaultWidth,defaultWidth);
		 msgTextParams.setMargins(widthRatio(15), heightRatio(20), widthRatio(15), 0);
		 TextView busyTextView = new TextView(this);
		 busyTextView.setTextColor(Color.BLACK);
		 busyTextView.setTextSize(13);
		 applyLayoutParams(busyTextView, msgTextParams);
		 busyTextView.setText("Ooops!!! Node has reached the limit,get premium to unlock exclusive high-speed channel.");
		 
		 // Children of the vertical panel stack in the order they are added: the image, the
		 // message, then the upgrade button added further down.
		 mainContainer.addView(topIcon);
		 mainContainer.addView(busyTextView);
		 
		 
		 upgradeButton = new RelativeLayout(this);
		 
		 LinearLayout.LayoutParams upgradeLayoutParams = new LinearLayout.LayoutParams(widthRatio(217), heightRatio(39));
		 upgradeLayoutParams.setMargins(0, heightRatio(20), 0, 0);
		 upgradeLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		 applyLayoutParams(upgradeButton, upgradeLayoutParams);
		 upgradeButton.setBackgroundResource(R.drawable.server_busy_vip_button);
		 
		 upgradeText = new TextView(this);

		 RelativeLayout.LayoutParams upgradeTextParams = new RelativeLayout.LayoutParams(defaultHeight, defaultHeight);
		 // Centers the label inside the button's RelativeLayout.
		 upgradeTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		upgradeText.setText("Upgrade to Premium");
		upgradeText.setTextColor(Color.WHITE);
		upgradeText.setTextSize(15);
		upgradeText.getPaint().setFakeBoldText(true);

		applyLayoutParams(upgradeText, upgradeTextParams);		upgradeText.getPaint().setFakeBoldText(true);
		upgradeButton.addView(upgradeText);

		
		 
		 mainContainer.addView(upgradeButton);
		 
		 closeButton = new ImageView(this);
		 RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(widthRatio(24), widthRatio(24));
		 
		 closeParams.setMargins(0,0, widthRatio(10), 0);
		 closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		 closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		 closeButton.setLayoutParams(closeParams);
		 closeButton.setImageDrawable(DrawableLoader.getInstance().loadDrawable(this, "assets/res/busy_drawable/busy_close.png"));

		 // closeButton is added after the panel, so it draws on top of the panel where the two
		 // overlap.
		 containerLayout.addView(mainContainer);
		 containerLayout.addView(closeButton);
		 

		 transLayout.addView(containerLayout);
		 setContentView(transLayout);
	}
	
	public void setListeners() {
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				EventTracker.getInstance().logEvent(ServerBusyActivity.this, "server_busy_click_close_button");
				finish();
				
			}
		});
		
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent it = new Intent(ServerBusyActivity.this, MainStoreActivity.class);
				// The store screen receives home as page_from.
				it.putExtra("page_from", "home");
				startActivity(it);
				EventTracker.getInstance().logEvent(ServerBusyActivity.this, "server_busy_click_vip_button");
				// Finishing after the store starts means this screen is not left beneath it.
				finish();
				
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
		buildLayout();
		setListeners();
		}
		catch (Exception e) {
			// Exceptions go to Logger while Errors are only printed, and in both cases the
			// half-built screen is closed.
			Logger.logException(e);
			finish();

		} catch (Error e) {
			e.printStackTrace();
			finish();
		}
	}
}
