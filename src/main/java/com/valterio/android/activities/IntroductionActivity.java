/*
 * Runs a six-page, swipeable introduction whose pages are fragments built once by the inner
 * adapter and handed to a ViewPager. A row of six radio buttons acts as the page indicator, and a
 * listener on the pager checks the button whose index matches the current page. The action bar is
 * hidden and no options menu is offered, so the screen is left through closePressed or the system
 * back action.
 */
package com.valterio.android.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.RadioButton;

import com.valterio.android.R;
import com.valterio.android.fragments.IntroductionFragment;

import java.util.ArrayList;

public class IntroductionActivity extends BaseActivity 
{
	/**
	 * Also read inside the page-change listener, so it is assigned before the listener is
	 * attached.
	 */
	private ViewPager _fragmentPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction);
		
		// getActionBar can return null when the window has no action bar, so hiding it is guarded.
		if (getActionBar() != null)
		{
			getActionBar().hide();
		}
		
		_fragmentPager = (ViewPager)findViewById(R.id.imagePager);
		_fragmentPager.setAdapter(new IntroductionPagerAdapter(getFragmentManager()));
		_fragmentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
                {}

                @Override
                public void onPageSelected(int position) 
                {}

                @Override
                public void onPageScrollStateChanged(int state)
                {
                        // Only the settling state updates the indicator; dragging and idle states
                        // leave it as it is.
                        if (state == ViewPager.SCROLL_STATE_SETTLING)
                        {
                                // Button N is checked exactly when the current item is N, so each
                                // update leaves one button checked for indexes 0 to 5. The ids
                                // radioButton0 to radioButton5 must exist in
                                // activity_introduction.
                                int currentPageIndex = _fragmentPager.getCurrentItem();
                                
                                RadioButton rb1 = (RadioButton) findViewById(R.id.radioButton0);
                                rb1.setChecked(currentPageIndex == 0);
                                
                                RadioButton rb2 = (RadioButton) findViewById(R.id.radioButton1);
                                rb2.setChecked(currentPageIndex == 1);
                                
                                RadioButton rb3 = (RadioButton) findViewById(R.id.radioButton2);
                                rb3.setChecked(currentPageIndex == 2);
                                
                                RadioButton rb4 = (RadioButton) findViewById(R.id.radioButton3);
                                rb4.setChecked(currentPageIndex == 3);
                                
                                RadioButton rb5 = (RadioButton) findViewById(R.id.radioButton4);
                                rb5.setChecked(currentPageIndex == 4);
                                
                                RadioButton rb6 = (RadioButton) findViewById(R.id.radioButton5);
                                rb6.setChecked(currentPageIndex == 5);
                        }
                }
        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false keeps any options menu from being shown.
		return false;
	}
	
	/**
	 * Takes a View so it can serve as a click handler declared in the layout; it only ends the
	 * activity.
	 */
	public void closePressed(View v)
	{
		finish();
	}

	/**
	 * Holds all six fragments for the adapter's lifetime, and getItem hands out these same
	 * instances rather than creating new ones.
	 */
	public class IntroductionPagerAdapter extends FragmentPagerAdapter 
	{
        private ArrayList<IntroductionFragment> fragments = new ArrayList<IntroductionFragment>();
       
        public IntroductionPagerAdapter(FragmentManager fm) 
        {
                super(fm);
               
                // The order here fixes the page order and so the index each radio button stands
                // for; only the last page passes true as the final argument.
                fragments.add(IntroductionFragment.newInstance(R.string.welcome, R.drawable.welcome_1, R.string.welcome_one, false));
                fragments.add(IntroductionFragment.newInstance(R.string.search, R.drawable.welcome_2, R.string.welcome_two, false));
                fragments.add(IntroductionFragment.newInstance(R.string.scanbarcode, R.drawable.welcome_3, R.string.welcome_three, false));
                fragments.add(IntroductionFragment.newInstance(R.string.reviews, R.drawable.welcome_4, R.string.welcome_four, false));
                fragments.add(IntroductionFragment.newInstance(R.string.pricehistory, R.drawable.welcome_5, R.string.welcome_five, false));
                fragments.add(IntroductionFragment.newInstance(R.string.favorites, R.drawable.welcome_6, R.string.welcome_six, true));
        }
       
        @Override
        public Fragment getItem(int pos) 
        {
        	return (fragments != null ? fragments.get(pos) : null);
        }

		@Override
		public int getCount() 
		{
			// The count follows the list size, six, which matches the number of indicator buttons.
			return (fragments != null ? fragments.size() : 0);
		}
	}
}
