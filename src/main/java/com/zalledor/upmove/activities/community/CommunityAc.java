/*
 * Tabbed community screen that hosts six activities, one per tab, with the forum tab selected at
 * start. `m_lastOpenedTabTag` remembers the last tab the user was allowed to open. When the blog
 * tab is chosen without a stored username, a toast appears and the host switches back to that
 * remembered tab. Every allowed change also scrolls the horizontal tab strip so the chosen tab
 * comes into view. A `Menu` is created with the standalone flag from the gateway.
 */
package com.zalledor.upmove.activities.community;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.helper.SettingsHelper;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.utilities.Menu;

public final class CommunityAc extends TabActivity implements TabHost.OnTabChangeListener
{
	/** DEBUG */
	private static final String TAG = CommunityAc.class.getSimpleName();
	
	/** Tab widget */
	private TabWidget m_tabWidget = null;
	
	/** Scroll bar for tabs */
	private HorizontalScrollView m_scrollView;
	
	/** Tab host */
	private TabHost m_tabHost = null;
	
	/** Tag of the last tab that was allowed to open */
	private String m_lastOpenedTabTag;
	
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_community);
        
        // Remove default window transition effect
        this.getWindow().setWindowAnimations(0);
        
        m_tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A `TabHost` obtained with `findViewById` must have `setup()` called before any `addTab`.
        m_tabHost.setup();
                
        // [community] 
        RelativeLayout community_indicator = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.vi_tab_indicator, null);
        ((TextView) community_indicator.findViewById(R.id.indicator_txt)).setText("Community");
        TabHost.TabSpec tabSpec = m_tabHost.newTabSpec("community");
        tabSpec.setIndicator(community_indicator);
		// Tab content is an `Intent`, so each tab runs the named activity inside this host.
		tabSpec.setContent(new Intent(this, CommunityMsgListAc.class));
		m_tabHost.addTab(tabSpec);
			
		// [forum] 
        RelativeLayout forum_indicator = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.vi_tab_indicator, null);
        ((TextView) forum_indicator.findViewById(R.id.indicator_txt)).setText("Forum");
        tabSpec = m_tabHost.newTabSpec("forum").setIndicator(forum_indicator);
		tabSpec.setContent(new Intent(this, CommunityForumListAc.class));
		m_tabHost.addTab(tabSpec);
		
		// Set open tab to be shown
		m_tabHost.setCurrentTabByTag(tabSpec.getTag());
		m_lastOpenedTabTag = tabSpec.getTag();
		
        // [events] 
        RelativeLayout event_indicator = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.vi_tab_indicator, null);
        ((TextView) event_indicator.findViewById(R.id.indicator_txt)).setText("Event");
        tabSpec = m_tabHost.newTabSpec("event").setIndicator(event_indicator);
		tabSpec.setContent(new Intent(this, CommunityEventListAc.class));
		m_tabHost.addTab(tabSpec);
		
        // [onTour] 
        RelativeLayout ontour_indicator = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.vi_tab_indicator, null);
        ((TextView) ontour_indicator.findViewById(R.id.indicator_txt)).setText("OnTour");
        tabSpec = m_tabHost.newTabSpec("onTour").setIndicator(ontour_indicator);
		tabSpec.setContent(new Intent(this, CommunityOnTourListAc.class));
		m_tabHost.addTab(tabSpec);
		
        // [msg] 
        RelativeLayout msg_indicator = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.vi_tab_indicator, null);
        ((TextView) msg_indicator.findViewById(R.id.indicator_txt)).setText("Msg");
        tabSpec = m_tabHost.newTabSpec("msg").setIndicator(msg_indicator);
		tabSpec.setContent(new Intent(this, CommunityMyMessageAc.class));
		m_tabHost.addTab(tabSpec);
		
        // [blogs] 
        RelativeLayout blog_indicator = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.vi_tab_indicator, null);
        ((TextView) blog_indicator.findViewById(R.id.indicator_txt)).setText("Blog");
        tabSpec = m_tabHost.newTabSpec("blog").setIndicator(blog_indicator);
		tabSpec.setContent(new Intent(this, CommunityBlogAc.class));
		m_tabHost.addTab(tabSpec);
				
		// Setup tab listener and backgrounds 
		m_tabHost.setOnTabChangedListener(this);
		m_tabWidget = m_tabHost.getTabWidget();
		// The widget has one child per added tab, six here, and each one gets the same selector
		// background.
		for (int j = 0; j < m_tabWidget.getChildCount(); j++)
		{
			m_tabWidget.getChildAt(j).setBackgroundResource(R.drawable.sel_tab);
		}
		
		m_scrollView = (HorizontalScrollView)findViewById(R.id.tab_scrollvw);
		
		// Analytics
		Analytics.view("Community");
		
		new Menu(this, UpmoveApiGateway.getInstance().isActivityLogStandalone());
	}
    
	@Override 
	protected void onDestroy() 
	{
		Log.w(TAG, "[onDestroy]");
		
		super.onDestroy();
	}

	/**
	 * Blocks the blog tab for users who are not logged in, otherwise scrolls the tab bar to the selected tab
	 */
	@Override
	public void onTabChanged(String _tabID) 
	{
		getSharedPreferences("com.zalledor.upmove", MODE_PRIVATE);
		
		// A null username counts as not logged in. Switching back to the remembered tag fires
		// `onTabChanged` again with that tag, which takes the else branch and scrolls to it.
		if (_tabID.equals("blog") && SettingsHelper.getUsername(this) == null)
		{
			Toast.makeText(this, R.string.login_necessary_toast, Toast.LENGTH_LONG).show();
			m_tabHost.setCurrentTabByTag(m_lastOpenedTabTag);
		}
		else
		{
			m_lastOpenedTabTag = m_tabHost.getCurrentTabTag();
			
			final int tabIndex = m_tabHost.getCurrentTab();
			View tab = m_tabWidget.getChildTabViewAt(tabIndex);
			final int tabSize = tab.getWidth();
			
			// Scrolls so the tab before the chosen one sits at the left edge, assuming equal tab
			// widths. For example, index 3 with 120 px tabs gives x = (3 − 1) × 120 = 240.
			m_scrollView.scrollTo((tabIndex-1)*tabSize, m_scrollView.getScrollY());
		}
	}
}
