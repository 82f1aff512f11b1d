/*
 * Blog entry form shown as the blog tab of the community screen. The create button refuses empty
 * input. Otherwise it starts `SendBlogTask`, which shows a progress dialog, calls the gateway's
 * `createBlog` off the UI thread, then dismisses the dialog and toasts the outcome. On success it
 * also empties the input.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class CommunityBlogAc extends Activity implements View.OnClickListener
{
	/** Blog text input */
	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community_blog);
		
		input = (EditText)findViewById(R.id.blog_edt);
		
		findViewById(R.id.create_btn).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View _v) 
	{
		switch (_v.getId()) 
		{			
			case R.id.create_btn:
				
				String text;
				
				// Empty input shows a toast and breaks out of the switch, so no task or network
				// call starts.
				if (input.getText() == null || input.length() == 0)
				{
					Toast.makeText(this, R.string.empty_msg, Toast.LENGTH_SHORT).show();
					break;
				}
				
				text = input.getText().toString();
				if (text != null && text.length() > 0)
				{
					new SendBlogTask(text).execute();
				}
				break;

			default:
				break;
		}		
	}
	
	private final class SendBlogTask extends AsyncTask<Void, Void, Boolean> 
	{
		private ProgressDialog m_progress=null;
		
		private String text = "";
		
		/**
		 * A null text is kept as the empty string default.
		 */
		public SendBlogTask(String _blogText)
		{
			if(_blogText!=null)
				this.text = _blogText;
		}
		
		@Override
		protected void onPreExecute()
		{
			m_progress = new ProgressDialog(CommunityBlogAc.this);
			m_progress.setTitle("Übermittle Blogeintrag");
			m_progress.show();
		};
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Perform send action at webservice
	
			return UpmoveApiGateway.getInstance().createBlog(text);
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			//Cancel progress dialog when finished
			m_progress.dismiss();
			
	        if (!result) 
	        {
	        	Toast.makeText(CommunityBlogAc.this, R.string.sending_failed_toast ,Toast.LENGTH_SHORT).show();
			} 
	        else
	        {				
	        	Toast.makeText(CommunityBlogAc.this, "Blogeintrag gesendet" ,Toast.LENGTH_SHORT).show();
	        	
	        	// Clear text from blog label
	        	input.setText("");
			}
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Analytics
		Analytics.view("Community Blog");
	}
}
