/*
 * Main menu screen. On start it brings the level database up to the version of the bundled XML,
 * counts the levels, may ask for a rating or for another app, and wires the web and store buttons.
 * The preferences file APP_STATE holds the shared state: the sound setting, the level database
 * version, the progress keys LEVEL_COUNT and LEVEL_FINISHED, tokens, rating counters and dialog
 * opt-outs. When the XML is newer, levels load on a background task while a progress bar replaces
 * the start button. The level count and stored version are set only when that task finishes.
 * Starting a game first checks whether every level is finished and, if so, offers a reset.
 */
package de.bridarix.ddrbilderquiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

public class MainActivity extends Activity {

    private ProgressBar progressLoadLevel;
	private SharedPreferences settings;
	private ImageButton showGameButton;
	/**
	 * Number of stored levels. It is set in checkForDBUpdate when no load is needed, or when the
	 * background load finishes, and stays 0 until then.
	 */
	private long levelCount;
	/**
	 * Each listener method reuses this field, so afterwards it refers to the last button wired.
	 */
	private ImageButton imageButton;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ToggleButton sound=(ToggleButton)findViewById(R.id.soundToggleButton);
		showGameButton=(ImageButton)findViewById(R.id.startGameButton);
		progressLoadLevel=(ProgressBar)findViewById(R.id.loadDataProgress);
		settings = getSharedPreferences("APP_STATE", MODE_PRIVATE);
		sound.setChecked(settings.getBoolean("SOUND_ON", true));
		checkForDBUpdate();
		checkForRating(); 
		
		addListenerOnButtonadapps();
		addListenerOnButtonmoreapps(); 
		addListenerOnButtonfacebook();
		addListenerOnButtontwitter();
		checkForNextApp();
	}

	public void addListenerOnButtonfacebook() {
		 
		// A tap opens a fixed web page through an ACTION_VIEW intent.
		imageButton = (ImageButton) findViewById(R.id.imageButtonfacebook);
		imageButton.setOnClickListener(new View.OnClickListener() {
		 
		@Override
		public void onClick(View arg0) {						
		      	 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleStudio"));
	    	     startActivity(browserIntent);

		}
      });
	}

	public void addListenerOnButtontwitter() {
		 
		imageButton = (ImageButton) findViewById(R.id.imageButtontwitter);
		imageButton.setOnClickListener(new View.OnClickListener() {
		 
		@Override
		public void onClick(View arg0) {						
		     	 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleStudio"));
	    	     startActivity(browserIntent);

		}
      });
	}
	
	public void addListenerOnButtonmoreapps() {
		 
		imageButton = (ImageButton) findViewById(R.id.imageButtonmoreapps);
		imageButton.setOnClickListener(new View.OnClickListener() {
		 
		@Override
		public void onClick(View arg0) {						
		      	 // The market scheme needs a store app. Without one, startActivity throws
		      	 // ActivityNotFoundException, which is caught, so the tap does nothing.
		      	 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleStudio"));
	    	     try {
	    	    	 startActivity(browserIntent);
	    	     } catch (ActivityNotFoundException e) {
	    	     }

		}
      });
	}
	
	public void addListenerOnButtonadapps() {
		 
		imageButton = (ImageButton) findViewById(R.id.imageButtonadapps);
		imageButton.setOnClickListener(new View.OnClickListener() {
		 
		@Override
		public void onClick(View arg0) {						
		      	 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.quizpremium"));
	    	     startActivity(browserIntent);

		}
      });
	}
	
	private void checkForDBUpdate() {
		// The stored version is 0 before any load. Only a newer XML version triggers a reload; an
		// equal or older one just counts the stored levels read-only.
		int actVersion=settings.getInt("LEVEL_DB_VERSION", 0);
		// getXMLVersion consumes and closes this parser; loadDefaultData obtains its own.
		int newVersion=LevelsDataSource.getXMLVersion(this.getResources().getXml(R.xml.levels));
		if (newVersion>actVersion)
		{
			// The load runs asynchronously, so the preference edits below are committed before it
			// finishes.
			loadDefaultData(newVersion);
			SharedPreferences.Editor e = settings.edit();
			int levelFinished=settings.getInt("LEVEL_FINISHED", 0);
			int levelCount=settings.getInt("LEVEL_COUNT", 1);
			// Bonus tokens go only to players moving from an earlier stored version to XML version
			// 1; a first install has actVersion 0 and gets none. The bonus is added to
			// INITIAL_TOKENS when no token count is stored.
			if (actVersion>0 && newVersion==1)
			{
				e.putInt("TOKENS", 
						settings.getInt("TOKENS",this.getResources().getInteger(R.integer.INITIAL_TOKENS))+
						this.getResources().getInteger(R.integer.TOKENS_UPDATE_BONUS_6));	
			}
			// If the player has finished every unlocked level and fewer levels are unlocked than
			// the count in the field, one more level is unlocked.
			if ((levelCount==levelFinished)&&(levelCount<this.levelCount))
			{
				e.putInt("LEVEL_COUNT", levelCount+1);
			}
			// Each reload clears the saved game state and the finish marker.
			e.putString("GAME_STATE", "");
			e.putBoolean("finish_marker", false);
			e.commit();
		}else  {
			LevelsDataSource dataSource = new LevelsDataSource(this);
			dataSource.openRO();
			this.levelCount=dataSource.getLevelsCount();
			dataSource.close();
		}
	}	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		System.gc();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The imprint item opens its screen, and the item is still passed on to the superclass.
		if (item.getItemId() == R.id.imprintMenu)
		{
			doShowImprint(item);
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	public void doShowSettings(MenuItem item)
	{
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
		return;
	}
	
	public void doShowImprint(MenuItem item) {
		Intent intent = new Intent(this, ImprintActivity.class);
		startActivity(intent);
		return;
	}
	
	private void loadDefaultData(final int newVersion) {
		XmlResourceParser parser = this.getResources().getXml(R.xml.levels);
		// The data source is opened writable on the UI thread and stays open until onPostExecute
		// closes it.
		final LevelsDataSource dataSource = new LevelsDataSource(this);
		progressLoadLevel.setVisibility(View.VISIBLE);
		showGameButton.setVisibility(View.INVISIBLE);
		dataSource.open();
		
		AsyncTask<XmlResourceParser, Void, Void> task=new AsyncTask<XmlResourceParser, Void, Void>()
		{
		    @Override
		    protected Void doInBackground(XmlResourceParser... values)
		    {
		    	// Parsing and inserting run off the UI thread.
		    	dataSource.loadFile(values[0]);
		        return null;
		    }
		    @Override
		    protected void onPostExecute(Void value)
		    {
		    	// onPostExecute runs on the UI thread, so the views can be changed here.
		    	showGameButton.setVisibility(View.VISIBLE);
				progressLoadLevel.setVisibility(View.INVISIBLE);
				levelCount=dataSource.getLevelsCount();
				dataSource.close();
				// The version is stored only now, so a load that never finished runs again on the
				// next start.
				settings.edit().putInt("LEVEL_DB_VERSION", newVersion).commit();
				Toast.makeText(getApplicationContext(), getString(R.string.db_load_complete), Toast.LENGTH_SHORT).show();
		    }
		}; 
		task.execute(parser);		
	}

	public void doStartGame(View view)
	{
		doStartGameOld(view);
	}
	
	public void doStartGameOld(View view) {
		int levelFinished=settings.getInt("LEVEL_FINISHED", 0);
		// levelCount comes from the database and LEVEL_FINISHED from preferences. When they match,
		// every level is done, and the player is asked whether to start over.
		if (levelCount==levelFinished)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(getString(R.string.app_name)).setMessage(R.string.no_more_levels_left)
	        		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {                
                        public void onClick(DialogInterface dialog, int which) {
        					// Starting over sets progress back to the first level, clears the
        					// saved state, then opens the game.
        					SharedPreferences.Editor e = settings.edit();
        					e.putInt("LEVEL_FINISHED", 0);
        					e.putInt("LEVEL_COUNT", 1);
        					e.putString("GAME_STATE", "");
        					e.putBoolean("finish_marker", false);
        					e.commit();
        					Intent intent = new Intent(MainActivity.this, GameActivity.class);
				        	startActivity(intent);
        					dialog.dismiss();
                        }
	        		})
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
                        }
                    });
	        AlertDialog alert = builder.create();
	        alert.show();
		}else{
			Intent intent = new Intent(this, GameActivity.class);
        	startActivity(intent);
		}
	}

	public void doToggleSound(View view) {
		
		// The view must be a ToggleButton; its new checked state is saved as the sound setting.
		ToggleButton tb=(ToggleButton)view;
		SharedPreferences.Editor e = settings.edit();
		e.putBoolean("SOUND_ON", tb.isChecked());
		e.commit();
	}
	
	private void checkForRating()
	{
		// The launch_count preference starts at LAUNCHES_UNTIL_PROMPT and drops by one each
		// launch; date_firstlaunch holds the time after which a prompt is allowed. For example,
		// with 3 the stored counts run 2, 1, 0, so the third launch prompts if the delay has
		// passed. Only the launch on which the count is exactly 0 can prompt.
		int SECONDS_UNTIL_PROMPT = getResources().getInteger(R.integer.SECONDS_UNTIL_PROMPT);
		int LAUNCHES_UNTIL_PROMPT = getResources().getInteger(R.integer.LAUNCHES_UNTIL_PROMPT);
		// Set once the user picks yes or no in the rating dialog.
		if( settings.getBoolean("dontshowagain", false) ) { return ; }
		
		SharedPreferences.Editor e = settings.edit();
		long launch_count = settings.getLong("launch_count", LAUNCHES_UNTIL_PROMPT) - 1;
		e.putLong("launch_count", launch_count);
		
		long date_firstLaunch = settings.getLong("date_firstlaunch", 0);
		long now = System.currentTimeMillis();
		// On the first launch the stored value becomes now plus the delay. The local
		// date_firstLaunch stays 0, so the time check below passes on that launch.
		if (date_firstLaunch==0) {
			e.putLong("date_firstlaunch", now+SECONDS_UNTIL_PROMPT*1000L);
		}
		e.commit();
		
		if (launch_count==0 && now>=date_firstLaunch)
		{
			showRateDialog();
		}
	}

	private void showRateDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name)).setMessage(getString(R.string.want_to_rate))
        		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {                
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                        // The bonus is granted and the prompt switched off even when no store app
                        // handles the intent.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
                		int oldValue=settings.getInt("TOKENS", getResources().getInteger(R.integer.INITIAL_TOKENS));
						int addBonus=getResources().getInteger(R.integer.TOKENS_RATE);
						SharedPreferences.Editor e = settings.edit();
    					e.putBoolean("dontshowagain", true);
    			        e.putInt("TOKENS",oldValue+addBonus);
    			        e.commit();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(this.getString(R.string.later), new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
						// "Later" restarts both the launch countdown and the delay.
						SharedPreferences.Editor e = settings.edit();
						int SECONDS_UNTIL_PROMPT = getResources().getInteger(R.integer.SECONDS_UNTIL_PROMPT);
						int LAUNCHES_UNTIL_PROMPT = getResources().getInteger(R.integer.LAUNCHES_UNTIL_PROMPT);
						long now = System.currentTimeMillis();
						e.putLong("launch_count", LAUNCHES_UNTIL_PROMPT);
						e.putLong("date_firstlaunch", now+SECONDS_UNTIL_PROMPT*1000L);
						e.commit();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor e = settings.edit();
					    e.putBoolean("dontshowagain", true);
					    e.commit();
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	private void checkForNextApp()
	{
		// The dialog appears only when the other app is not installed and the user has not
		// declined it for good.
		if (!isAppInstalled(getString(R.string.next_app_id_2)))
		{
			if( settings.getBoolean("PREF_NEVER_ASK_FOR_NEXT_APP", false) ) { return ; }
			showAppDialog();
		}
	}
	
	private boolean isAppInstalled(String appName)
	{  
	   PackageManager pm = getPackageManager();
	   boolean app_installed = false;
	   try
	   {
	      // getPackageInfo throws NameNotFoundException when the package is absent, which marks it
	      // as not installed.
	      pm.getPackageInfo(appName,PackageManager.GET_ACTIVITIES);
	      app_installed = true;
	   }
	   catch (PackageManager.NameNotFoundException e)
	   {
	      app_installed = false;
	   }
	    return app_installed ;
	}
	
	private void showAppDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name)).setMessage(getString(R.string.want_next_app))
        		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {                
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.next_app_id_2)));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(this.getString(R.string.later), new DialogInterface.OnClickListener() {
                   @Override
					public void onClick(DialogInterface dialog, int which) {
						settings.edit();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining stores the opt-out that checkForNextApp reads.
						SharedPreferences.Editor e = settings.edit();
					    e.putBoolean("PREF_NEVER_ASK_FOR_NEXT_APP", true);
					    e.commit();
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
}
