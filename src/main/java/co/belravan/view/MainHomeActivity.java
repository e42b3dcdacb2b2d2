/*
 * Home activity. It hands itself to the shared HomePage and forwards lifecycle events and activity
 * results to ProxyManager. onStart pauses it, onResume resumes it and onStop stops it. The static
 * instance field lets other code reach the home activity created most recently. Back moves the
 * whole task to the background instead of finishing.
 */
package co.belravan.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import app.core.Logger;
import app.home.HomePage;
import app.proxy.ProxyManager;

public class MainHomeActivity extends BaseActivity{
	private HomePage homeController = null;

	/**
	 * Set on every create and not cleared on destroy.
	 */
	public static MainHomeActivity instance;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			instance = this;

			//得到主页 控制器  代表 主页 ui
			this.homeController = HomePage.getInstance();
			this.homeController.onPageCreated(this);


		} catch (Exception e) {
			e.printStackTrace();
		} catch (java.lang.Error e) {  //尝试捕获 Error
			e.printStackTrace();
		}
		
	}
	

	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results from activities started by this one are passed to ProxyManager after the base
		// handling.
		ProxyManager.onActivityResult(requestCode, resultCode, intent);
	}


	
	@Override
	protected void onStart() {
		 super.onStart();
		 try {
			Logger.logMessage("log: MainHomeActivityStatus = onStart");
			ProxyManager.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {		
		super.onResume();
		try {
			ProxyManager.resume();
			Logger.logMessage("log: MainHomeActivityStatus = OnResume");
			// The flag is cleared on every resume, and then the selected server is refreshed on
			// the home page.
			this.homeController.suppressAdOnResume = false;
			this.homeController.refreshSelectedServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			ProxyManager.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		 try{
			  super.onDestroy();
			   this.homeController.onDestroyPage();
			    ProxyManager.attachActivity(this);
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	}

	public boolean  onKeyDown (int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// Passing true moves the task back even if this activity is not its root, and the
			// activity stays alive.
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}



}
