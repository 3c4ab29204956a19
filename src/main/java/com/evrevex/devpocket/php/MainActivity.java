package com.evrevex.devpocket.php;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends ListActivity implements OnKeyListener
{
	// references to our layout components
	ImageView search;
	EditText searchText;
	ImageView contentBtn;
	ImageView loadAllBtn;
	ImageView aboutBtn;
	TextView tot_rec_text;
	
	// variable declaration
	int tot_rec;
	ProgressDialog progressDialog;
	Boolean loadAll = false;
	
	// variable contains arraylist as a List object where each item has name and url
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	// variable that binds the master layout (main.xml) and ListItem and passes the retrieved values
	ListAdapter adapter;
	
	// references to our shared preferences 
	SharedPreferences appSharedPrefs;
	SharedPreferences.Editor prefsEditor;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The adapter wraps mylist itself, so the rows shown are whatever the background task last
		// handed back. Only the "name" key is displayed, in item_name.
		adapter = new SimpleAdapter(MainActivity.this, mylist, R.layout.list_item, new String[] {"name"}, new int[] {R.id.item_name });		
		
		// initializing our shared preference objects
		appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		prefsEditor = appSharedPrefs.edit();

		// connect to view component
		final ListView lv = getListView();
		lv.setTextFilterEnabled(true);

		// event for when a list item is clicked
		lv.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				@SuppressWarnings("unchecked")
				HashMap<String, String> item = (HashMap<String, String>) lv.getItemAtPosition(position);
				// Every row map carries a "url" key set by the loader. It is handed to
				// WebViewEngine through the shared preferences.
				openURL(item.get("url"));				
			}
		});

		// listen to the search button when it is clicked
		search = findViewById(R.id.search);
		search.setOnClickListener(new OnClickListener()
		{			
			public void onClick(View v)
			{
				// An empty search box never starts a load. The Enter key in onKey follows the same
				// rule.
				if(searchText.getText().toString().length() > 0)
					loadProgressDialog();
				else
					Toast.makeText(MainActivity.this, "Please insert value to search...", Toast.LENGTH_LONG).show();
			}
		});

		// listens to key presses in the search text box
		searchText = findViewById(R.id.search_box);
		searchText.setOnKeyListener(this);

		// This is the button that opens the contents page
		contentBtn = findViewById(R.id.content_btn);
		contentBtn.setOnClickListener(new OnClickListener()
		{			
			public void onClick(View v)
			{
				openURL("index");
			}
		});

		// This is the button that loads all the data
		loadAllBtn = findViewById(R.id.alldat_btn);
		loadAllBtn.setOnClickListener(new OnClickListener()
		{			
			public void onClick(View v)
			{
				// This makes the task skip the filter for one run. onPostExecute resets it, so the
				// next search filters again.
				loadAll = true;
				searchText.setText("");
				loadProgressDialog();
			}
		});
		
		aboutBtn = findViewById(R.id.about_btn);
		aboutBtn.setOnClickListener(new OnClickListener()
		{			
			public void onClick(View v)
			{
				startActivity(new Intent("com.evrevex.devpocket.php.ABOUT"));
			}
		});
		
		tot_rec_text = findViewById(R.id.tot_rec);
	}

	private void loadProgressDialog()
	{
		// The dialog stays up until onPostExecute dismisses it.
		progressDialog = ProgressDialog.show(MainActivity.this, "","Loading...");
		new getListFromXml().execute();
	}	
	
	// this is the thread that does the background execution
	private class getListFromXml extends AsyncTask<Void, Void, Integer>
	{
		// rows of this run; onPostExecute moves them into mylist on the main thread
		ArrayList<HashMap<String, String>> found = new ArrayList<HashMap<String, String>>();

		@Override
		protected Integer doInBackground(Void... params)
		{			
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}	
			// Each run collects into its own list and resets the counter, so results never pile up
			// across searches.
			tot_rec = 0;
			
			InputStream inputStream = getResources().openRawResource(R.raw.temp_laklkjasdiwqkdsjlakxdjflcofujlslajerflfjkshdlfjreh);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			
			try
			{
				// Each line must read name_RRR_url. result[1] exists only when the separator is
				// present.
				while ((line = reader.readLine()) != null)
				{
					HashMap<String, String> map = new HashMap<String, String>(); 
					
					if(loadAll)
					{
						String []result = line.split("_RRR_");
						String name = result[0]; 
						String url = result[1];				
						map.put("name", name);
						map.put("url", url);
						found.add(map);
						tot_rec++;
					}
					else
					{
						// This is a case-insensitive substring match over the whole line, so text
						// in the url part also matches. For example, "ARRAY" matches a line
						// containing "array".
						if(line.toLowerCase().contains(searchText.getText().toString().toLowerCase()))
						{
							String []result = line.split("_RRR_");
							String name = result[0]; 
							String url = result[1];				
							map.put("name", name);
							map.put("url", url);
							found.add(map);
							tot_rec++;
						}
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			try
			{
				inputStream.close();
				reader.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// The result is always 1, and onPostExecute does not use it.
			return 1;				
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			mylist.clear();
			mylist.addAll(found);
			setListAdapter(adapter);
			tot_rec_text.setText("Total found: " + tot_rec);
			loadAll = false;
			progressDialog.dismiss();
			super.onPostExecute(result);
		}
	}
	
	/* this function opens the retrieved URL by storing it in the shared prferences 
	    which will be later used by the WebViewEngine class.
	*/
	private void openURL(String url)
	{
		// commit() writes before returning, so WebViewEngine reads the new url rather than the
		// previous one.
		prefsEditor.putString("url", url);
		prefsEditor.commit();
		startActivity(new Intent("com.evrevex.devpocket.php.WEBVIEWENGINE"));
	}
	
	// function below serves as a key listener for the search box; Enter starts the search
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
		{			
			if(searchText.getText().toString().length() > 0)
				loadProgressDialog();
			else
				Toast.makeText(this, "Please insert value to search...", Toast.LENGTH_LONG).show();			
			// Consuming Enter keeps it from reaching the text box.
			return true;
		}
		return false;
	}
}
