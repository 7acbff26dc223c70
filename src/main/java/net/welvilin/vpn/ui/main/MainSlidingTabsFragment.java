package net.welvilin.vpn.ui.main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.welvilin.vpn.MainApplication;
import net.welvilin.vpn.R;

/**
 * Shows the status and notification pages in a {@link ViewPager} whose tabs are drawn by a
 * {@link MainSlidingTabLayout}.
 */
public class MainSlidingTabsFragment extends Fragment
{
	private ViewPager mViewPager;
	
	private MainSlidingTabLayout mSlidingTabLayout;
	
	private MainPagerAdapter mMainPagerAdapter;
	
	/**
	 * Inflates the {@link View} which will be displayed by this {@link Fragment}, from the app's
	 * resources.
	 */
	@Override
	public View onCreateView( LayoutInflater i_Inflater, ViewGroup i_Container, Bundle i_savedInstanceState )
	{
		return i_Inflater.inflate( R.layout.main_fragment, i_Container, false );
	}
	
	@Override
	public void onViewCreated( View i_View, Bundle i_savedInstanceState )
	{
		// Get the ViewPager and set it's PagerAdapter so that it can display items
		mMainPagerAdapter = new MainPagerAdapter();
		
		mViewPager = (ViewPager) i_View.findViewById( R.id.viewpager );
		mViewPager.setAdapter( mMainPagerAdapter );
		
		// Give the MainSlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
		// it's PagerAdapter set.
		
		mSlidingTabLayout = (MainSlidingTabLayout) i_View.findViewById( R.id.sliding_tabs );
		// This must follow setAdapter(), because the tab layout builds its tabs from the pager's
		// adapter.
		mSlidingTabLayout.setViewPager( mViewPager );
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// update the notification count
		mMainPagerAdapter.notifyDataSetChanged();
		
		// update the notification count in sliding tab layout
		mSlidingTabLayout.setViewPager( mViewPager );
	}
	
	public int getWelvilinNotificationsCount()
	{
		try
		{
			MainApplication app = (MainApplication)getActivity().getApplication();
			if (app != null)
			{
				return app.getWelvilinNotificationsCount();
			}
		}
		catch (Exception e)
		{
			Log.w( "Welvilin", "MUDEXP_00286: Exception: " + e.toString() );
		}
		// Falls back to 0 on any failure, such as getActivity() returning null while the fragment
		// is detached, so the title then shows no count.
		return 0;
	}
	
	/**
	 * The {@link PagerAdapter} holding the status and notification pages. The
	 * {@link #getPageTitle(int)} method controls what is displayed in the {@link MainSlidingTabLayout}.
	 */
	class MainPagerAdapter extends PagerAdapter
	{
		private View mMainStatusView;
		private View mMainNotificationView;
		
		/**
		 * @return the number of pages to display
		 */
		@Override
		public int getCount()
		{
			// Must match the positions handled in getPageTitle() and instantiateItem().
			return 2;
		}
		
		/**
		 * @return true if the value returned from {@link #instantiateItem(ViewGroup, int)} is the same
		 *         object as the {@link View} added to the {@link ViewPager}.
		 */
		@Override
		public boolean isViewFromObject( View i_View, Object i_Object )
		{
			// Each page's key object is its View itself, as returned by instantiateItem().
			return i_Object == i_View;
		}
		
		@Override
		public int getItemPosition( Object i_Object )
		{
			// POSITION_NONE makes every notifyDataSetChanged() destroy and re-instantiate both
			// pages, so the cached views below are re-added rather than kept in place.
			return PagerAdapter.POSITION_NONE;
		}
		
		/**
		 * Return the title of the item at {@code position}. This is important as what this method
		 * returns is what is displayed in the {@link MainSlidingTabLayout}.
		 * <p>
		 * The notification title carries the current notification count when there is any.
		 */
		@Override
		public CharSequence getPageTitle( int i_Position )
		{
			if ( i_Position == 0 )
				return getString( R.string.main_status );
			else if ( i_Position == 1 )
			{
				int notificationCount = getWelvilinNotificationsCount();
				// A count of 3 appends " (3)" to the title; zero or a negative count shows the
				// bare title.
				if ( notificationCount > 0 )
					return getString( R.string.main_notification ) + " (" + notificationCount + ")";
				else
					return getString( R.string.main_notification );
			}
			
			return "Unknown";
		}
		
		/**
		 * Instantiate the {@link View} which should be displayed at {@code position}. The layout is
		 * inflated from the app's resources once and reused afterwards.
		 */
		@Override
		public Object instantiateItem( ViewGroup i_Container, int i_Position )
		{
			// Inflate a new layout from our resources
			
			if ( i_Position == 0 )
			{
				// The cached view can be added again only because destroyItem() removed it from
				// the container; adding a view that still has a parent throws.
				if ( mMainStatusView != null )
				{
					i_Container.addView( mMainStatusView );
					return mMainStatusView;
				}
				
				View view = getActivity().getLayoutInflater().inflate( R.layout.main_status, i_Container, false );
				
				// Add the newly created View to the ViewPager
				i_Container.addView( view );
				
				mMainStatusView = view;
				
				// Return the View
				return view;
			}
			else if ( i_Position == 1 )
			{
				if ( mMainNotificationView != null )
				{
					i_Container.addView( mMainNotificationView );
					return mMainNotificationView;
				}
				
				// Inflate a new layout from our resources
				View view = getActivity().getLayoutInflater().inflate( R.layout.main_notification, i_Container, false );
				
				// Add the newly created View to the ViewPager
				i_Container.addView( view );
				
				mMainNotificationView = view;
				
				// Return the View
				return view;
			}
			
			return null;
		}
		
		/**
		 * Destroy the item from the {@link ViewPager}.
		 */
		@Override
		public void destroyItem( ViewGroup i_Container, int i_Position, Object i_Object )
		{
			i_Container.removeView( (View) i_Object );
		}
		
	}
	
}
