/*
 * Shows a ServerDetailFragment in the server_detail_v container after setting the screen
 * orientation from the tablet flag. When the fragment manager already holds a fragment there, as
 * after recreation, that fragment is reused and given setContent(null). Otherwise a new fragment
 * is added, so only one is ever placed in the container.
 */
package com.belrinex.kantech2in1;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrinex.kantech2in1.utils.Utils;

public class ServerDetailActivity extends FragmentActivity{

	private ServerDetailFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setScreenOrientation(StaticDatas.isTabletDevice,this);
        setContentView(R.layout.server_detail_layout);
        // Check if the fragment is already there
        FragmentManager fm = getSupportFragmentManager();
        fragment = (ServerDetailFragment) fm.findFragmentById(R.id.server_detail_v);
        if (fragment != null)
        	fragment.setContent(null);
        if (fragment == null) {
        	FragmentTransaction ft = fm.beginTransaction();
        	ft.add(R.id.server_detail_v, new ServerDetailFragment());
        	ft.commit();
        }
    }
    
    /**
     * Callback for hosts that need to hear when a server changes.
     */
    public interface ServerDetailFragmentListener{
  		public void OnServerChanged();     
  	}
}
