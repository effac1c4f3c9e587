/*
 * Full-screen pager of "what's new" images, with a page indicator that follows the selected page.
 * The close button checks the login and then finishes the screen.
 */
package com.welvavex.mobile.android;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.welvavex.mobile.android.widgets.ViewPagerImageAdapter;

public class WhatsNewActivity extends WelvavexBaseActivity {

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.whats_new);

		final ImageView pageIndicator = (ImageView) findViewById(R.id.pageIndicator);
		
		ViewPager whatsNewPager = (ViewPager) findViewById(R.id.whats_new_pager);
		// Each entry of the whats_new_images array becomes one page.
		whatsNewPager.setAdapter(new ViewPagerImageAdapter(this, R.array.whats_new_images));
		whatsNewPager.setCurrentItem(0);
		whatsNewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// The indicator drawable's level is set to the page index, so selecting the third
				// page (position 2) sets level 2.
				pageIndicator.setImageLevel(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		Button closeButton = (Button) findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// checkLogin runs before finish, so any login follow-up it starts still has this
				// activity as its context.
				checkLogin();
				finish();
			}
		});
	}
}
