/*
 * Edits a server's name and URL and saves it as the single default server in the local Servers
 * table. onResume fills the fields from StaticDatas.curServer. login writes the row and returns
 * RESULT_OK. When a child started with REQUEST_SERVER returns, onActivityResult reloads the
 * default row into StaticDatas.curServer and closes this screen if one exists.
 */
package com.belrinex.kantech2in1.login;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.belrinex.kantech2in1.R;
import com.belrinex.kantech2in1.StaticDatas;
import com.belrinex.kantech2in1.objects.KTServer;
import com.belrinex.kantech2in1.utils.DBAdapter;
import com.belrinex.kantech2in1.utils.Utils;

public class ServerActivity extends Activity
{	
	EditText editName;
	EditText editUrl;	
	public static final int REQUEST_SERVER = 0;

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        Utils.setScreenOrientation(StaticDatas.isTabletDevice, ServerActivity.this);
        
        setContentView(R.layout.server_view);
        editName = (EditText)findViewById(R.id.et_name);
        editUrl = (EditText)findViewById(R.id.et_url);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(StaticDatas.curServer != null)
		{
			editName.setText(StaticDatas.curServer.getServerName());
			editUrl.setText(StaticDatas.curServer.getUrl());
		}
	}
	
	public void login(View v)
	{
		boolean result = true;
		
		DBAdapter db = DBAdapter.getInstance(this.getApplicationContext());
		
		ContentValues value = new ContentValues();
		
		db.open(1);
		
		ContentValues temp = new ContentValues();
		// Clearing isDefault on every row and then deleting any row with the same URL leaves
		// exactly one default and no duplicate URL once the insert succeeds.
		temp.put("isDefault", 0);
		
		db.updateEntry("Servers", temp, null);
		// sqlEscapeString quotes the text, so a URL containing a quote still forms a valid literal
		// in the where clause.
		db.deleteEntry("Servers", "url="+DatabaseUtils.sqlEscapeString(editUrl.getText().toString()));
		
		value.put("name", editName.getText().toString());
		value.put("url", editUrl.getText().toString());
		value.put("isDefault", 1);
		
		// An insertEntry result of 0 counts as failure: the screen stays open and no result is
		// set.
		if(db.insertEntry("Servers", value)==0)
			result = false;
		
		db.close();
		
		if(result)
		{	
			setResult(RESULT_OK);
			finish();
		}
	}
	
	public void backClicked(View v)
	{
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    if (requestCode == REQUEST_SERVER) 
	    {
	    	DBAdapter db = DBAdapter.getInstance(getApplicationContext());
	    	db.open(0);
	    	
	        // Only the default row is wanted; columns 0 and 1 are read as name and url.
	        Cursor cTemp = db.searchEntry(true, "Servers", null, "isDefault=1", null, null, null, null, null);
	        
	        db.close();
	        
	        if(cTemp.getCount() > 0)
	        {
	        	StaticDatas.curServer = new KTServer();
	        	StaticDatas.curServer.setIsDefault(1);
	        	StaticDatas.curServer.setServerName(cTemp.getString(0));
	        	StaticDatas.curServer.setUrl(cTemp.getString(1));
	        }
	        else
	        {
	        	StaticDatas.curServer = null;
	        }
	        
	        cTemp.close();
	        
	        if(cTemp.getCount() > 0)
			{	
				setResult(RESULT_OK);
				finish();
			}
	        else
	        {
	        	// With no default server left, the fields are cleared so a new one can be entered.
	        	editName.setText("");
				editUrl.setText("");
    		}
	    }
	}
}
