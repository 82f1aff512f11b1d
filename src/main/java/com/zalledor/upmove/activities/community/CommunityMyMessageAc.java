/*
 * Hosts three tabs: incoming and outgoing message folders, both showing CommunityMyMessageListAc
 * with a different FOLDER extra, and a compose tab showing CommunityMyMessageCreateAc. onCreate
 * builds each tab from its own inflated indicator view and marks the incoming tab as current.
 * onTabChanged keeps m_lastOpenedTabTag up to date and blocks the compose tab when no username is
 * stored. setActiveTab lets the embedded compose activity switch tabs by index after sending.
 */
package com.zalledor.upmove.activities.community;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.helper.SettingsHelper;

public class CommunityMyMessageAc extends TabActivity implements TabHost.OnTabChangeListener{
    
    private static final String TAB_INCOMING = "incoming";
    private static final String TAB_OUTGOING = "outgoing";
    private static final String TAB_CREATE   = "create";
    
    private TabHost m_folderTabHost = null;
    /**
     * Tag of the last tab the user was allowed to stay on; the compose guard switches back to it.
     */
    private String  m_lastOpenedTabTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_community_my_message);
               
        m_folderTabHost = (TabHost)findViewById(android.R.id.tabhost);            
        m_folderTabHost.setup();

        TabHost.TabSpec tabSpec;
        // adds the incoming tab
        tabSpec = m_folderTabHost.newTabSpec(TAB_INCOMING);       
        // Each tab inflates a fresh indicator because one view instance can have only one parent.
        RelativeLayout tabIndicatorLayout = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.vi_tab_indicator, null);
        TextView indicator = (TextView)tabIndicatorLayout.findViewById(R.id.indicator_txt);
        indicator.setText(R.string.folder_incoming_msg);
        tabSpec.setIndicator(tabIndicatorLayout);
        Intent intent = new Intent(this, CommunityMyMessageListAc.class);
        // The folder is passed as the enum constant's name, which the list activity turns back
        // into FOLDER with valueOf.
        intent.putExtra(CommunityMyMessageListAc.FOLDER_EXTRA, CommunityMyMessageListAc.FOLDER.INCOMING.name());
        tabSpec.setContent(intent);        
        m_folderTabHost.addTab(tabSpec);
        // Makes incoming the first tab shown and seeds the fallback tag, so a blocked compose tap
        // goes back to incoming.
        m_folderTabHost.setCurrentTabByTag(tabSpec.getTag());
        m_lastOpenedTabTag = tabSpec.getTag();
        
        // adds the outgoing tab
        tabIndicatorLayout = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.vi_tab_indicator, null);
        indicator = (TextView)tabIndicatorLayout.findViewById(R.id.indicator_txt);
        indicator.setText(R.string.folder_outgoing_msg);
        tabSpec = m_folderTabHost.newTabSpec(TAB_OUTGOING).setIndicator(tabIndicatorLayout);
        intent = new Intent(this, CommunityMyMessageListAc.class);
        intent.putExtra(CommunityMyMessageListAc.FOLDER_EXTRA, CommunityMyMessageListAc.FOLDER.OUTGOING.name());
        tabSpec.setContent(intent);    
        m_folderTabHost.addTab(tabSpec);
        
        // adds the create-new-message tab
        tabIndicatorLayout = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.vi_tab_indicator, null);
        indicator = (TextView)tabIndicatorLayout.findViewById(R.id.indicator_txt);
        indicator.setText(R.string.folder_new_msg);
        tabSpec = m_folderTabHost.newTabSpec(TAB_CREATE).setIndicator(tabIndicatorLayout);
        intent = new Intent(this, CommunityMyMessageCreateAc.class);
        tabSpec.setContent(intent);
        m_folderTabHost.addTab(tabSpec);
        
        TabWidget tabWidget = m_folderTabHost.getTabWidget();
        // Gives every indicator the selector background. This has to run after all three tabs are
        // added, because the loop covers only the children present at that point.
        for (int i=0; i < tabWidget.getChildCount(); i++) {
            tabWidget.getChildAt(i).setBackgroundResource(R.drawable.sel_tab);
        }
        
        // The listener is registered last, so the setCurrentTabByTag call above does not reach
        // onTabChanged.
        m_folderTabHost.setOnTabChangedListener(this);
    }
    
    /**
     * Indexes at or above the tab count are ignored. With three tabs, only 0 to 2 take effect.
     */
    protected void setActiveTab(int _index){
        if(_index < m_folderTabHost.getTabWidget().getTabCount())
            m_folderTabHost.setCurrentTab(_index);
    }

    @Override
    public void onTabChanged(String _tabID) { 
        this.getSharedPreferences("com.zalledor.upmove", Context.MODE_PRIVATE);
        // A null username means not logged in. Switching back with setCurrentTabByTag calls this
        // method again with the earlier tag, which takes the else branch and records that tag
        // again.
        if(_tabID.equals(TAB_CREATE)){
            // check if user is logged in
            if(SettingsHelper.getUsername(this) == null){
                Toast.makeText(this, R.string.login_necessary_toast, Toast.LENGTH_LONG).show();
                m_folderTabHost.setCurrentTabByTag(m_lastOpenedTabTag);
            }
            else
                m_lastOpenedTabTag = m_folderTabHost.getCurrentTabTag();
        }else
            m_lastOpenedTabTag = m_folderTabHost.getCurrentTabTag();
    }  
}
