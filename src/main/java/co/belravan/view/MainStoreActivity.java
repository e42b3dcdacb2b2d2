/*
 * Stores itself in a static field so other code can reach the store activity, then lets StorePage
 * build the content.
 */
package co.belravan.view;

import android.app.Activity;
import android.os.Bundle;

import app.home.StorePage;

public class MainStoreActivity extends BaseActivity{
	public static Activity storeActivity;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		storeActivity = this;
		StorePage.getInstance().onPageShow(this);
		
	}
}
