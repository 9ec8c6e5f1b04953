/*
 * Runs one round of a letter-picking picture quiz: it shows a level's image and shuffled letter
 * buttons, the player moves letters into answer slots, and a full correct answer completes the
 * level and loads the next one. Progress, tokens and the half-entered answer live in the
 * "APP_STATE" SharedPreferences; writes go through the editor, and onSharedPreferenceChanged
 * copies them back into the fields, so tokens and currentLevel mostly change through that
 * listener. Tokens pay for hints, single letters or whole answers, and coin packs are bought
 * through an IabHelper callback chain started in onStart and disposed in onStop. Each answer
 * slot's tag holds the button whose letter it shows, and a button's non-null tag marks a letter
 * that was bought.
 */
package de.bridarix.ddrbilderquiz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetailsLight;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.bridarix.ddrbilderquiz.adapters.ProductAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the listener for GenericSolveDialog, whose callback performs the paid letter or
 * level solving.
 */
public class GameActivity extends FragmentActivity implements SharedPreferences.OnSharedPreferenceChangeListener, GenericSolveDialog.GenericSolveDialogListener{

	/**
	 * Used by doHint's dialog builders, whose inner listeners cannot pass this.
	 */
	Context context = this;
	private View gameView;
	private View solveLevelButton;
	private View solveLetterButton;
	private View giveHintButton;
	private View twitterButton;
	/**
	 * Letter buttons and answer slots, looked up by reflection in onCreate; arrays of
	 * MAX_NUM_BUTTON and MAX_NUM_TEXT entries.
	 */
	private Button[] answerButtons;
	private TextView[] answerTexts;
	private TextView levelView;
	private TextView tokensView;
	private ImageView[] imageViews;
	private TextView hintView;
	private Bitmap image;
	private SharedPreferences settings;
	private Typeface fontInfo;
	private Typeface fontInfoItalic;
	/**
	 * The level being played; loadLevelData only replaces it when the new level passes its checks.
	 */
	private Level currentLevelData;
	private Animation shakeAnim;
	private Animation tumbleLRAnim;
	private Animation tumbleRLAnim;
	private TumbleThread tumbleThread;
	private LevelSolvedDialog completedDialogFragment;
	private int currentLevel;
	/**
	 * Mirrors "TOKENS"; onSharedPreferenceChanged and the consume listener are the places that
	 * assign it.
	 */
	private int tokens;
	/**
	 * Total level count from the database; a level number equal to it is the last level.
	 */
	private long levelCount;
	/**
	 * True once the last level was completed; answer clicks then only show a message.
	 */
	private boolean finishMarker;
	private boolean soundIsOn;
	private int counter = 0;
	// Database stuff
	private LevelsDataSource datasource;

	ImageView expandedImageView;
	private int mShortAnimationDuration;

	private SoundPool soundPool;
	private int soundBuchstabe_off;
	private int soundBuchstabe_on;
	private int soundFailsound;
	private int soundSuccesssound;
	private int soundUsehint;
	private int soundZoomin;

	private int soundZoomout;

	private AdView mAdView;

	// in-app billing stuff
	private IabHelper in_app_billing_helper;
	/**
	 * Coin packs offered for sale, each with its sku, title and coin amount; built in
	 * initializeMarketProductData.
	 */
	private List<CoinObject> coin_products_list;
	/**
	 * Packs for which the store returned details; this list feeds the market dialog and its item
	 * positions.
	 */
	private List<SkuDetailsLight> sku_details_list;        
	private IabHelper.OnIabPurchaseFinishedListener purchase_finished_listener;
	private IabHelper.QueryInventoryFinishedListener query_finished_listener;
	private IabHelper.QueryInventoryFinishedListener got_inventory_listener;
	private IabHelper.OnConsumeFinishedListener consume_finished_listener;

	/**
	 * Token prices and rewards plus slot and button counts, read from integer resources in
	 * onCreate.
	 */
	int TOKENS_LEVEL_DONE;
	int TOKENS_LEVEL_SOLVE;
	int TOKENS_SHOW_HINT;
	int TOKENS_LETTER_SOLVE;
	int TOKENS_RATE;

	int MAX_NUM_TEXT;
	int MAX_NUM_BUTTON;

	/* Activity Lifecycle Callbacks */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get constants
		TOKENS_LEVEL_DONE = this.getResources().getInteger(R.integer.TOKENS_LEVEL_DONE);
		// All these values come from resources, so changing a price or count needs no code change
		// here.
		TOKENS_LEVEL_SOLVE = this.getResources().getInteger(R.integer.TOKENS_LEVEL_SOLVE);
		TOKENS_SHOW_HINT = this.getResources().getInteger(R.integer.TOKENS_SHOW_HINT);
		TOKENS_LETTER_SOLVE = this.getResources().getInteger(R.integer.TOKENS_LETTER_SOLVE);
		TOKENS_RATE = this.getResources().getInteger(R.integer.TOKENS_RATE);
		MAX_NUM_TEXT = this.getResources().getInteger(R.integer.MAX_NUM_TEXT);
		MAX_NUM_BUTTON = this.getResources().getInteger(R.integer.MAX_NUM_BUTTON);

		// The layout must be set before any findViewById below.
		setContentView(R.layout.activity_game);

		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		// get SharedPreferences
		settings = getSharedPreferences("APP_STATE", MODE_PRIVATE);
		settings.registerOnSharedPreferenceChangeListener(this);
		// The level number stored by loadLevelData; starts at 1 on a fresh install.
		currentLevel = settings.getInt("LEVEL_COUNT", 1);
		tokens = settings.getInt("TOKENS", this.getResources().getInteger(R.integer.INITIAL_TOKENS));
		soundIsOn = settings.getBoolean("SOUND_ON", true);

		// open DB
		datasource = new LevelsDataSource(this);
		// The database is opened only for these two reads and closed right after.
		datasource.openRO();

		// check games current level
		currentLevelData = this.datasource.getDevLevel(currentLevel);
		levelCount = this.datasource.getLevelsCount();

		if (currentLevelData == null) {
			this.finish();
		}

		datasource.close();

		fontInfo = Typefaces.get(this, "fonts/Roboto-BoldCondensed.ttf");
		fontInfoItalic = Typefaces.get(this, "fonts/Roboto-BoldCondensedItalic.ttf");

		shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);

		tumbleLRAnim = AnimationUtils.loadAnimation(this, R.anim.tumble_lr);
		tumbleRLAnim = AnimationUtils.loadAnimation(this, R.anim.tumble_rl);

		gameView = findViewById(R.id.game_view);
		giveHintButton = findViewById(R.id.giveHintButton);
		solveLevelButton = findViewById(R.id.solveLevelButton);
		solveLetterButton = findViewById(R.id.solveLetterButton);
		twitterButton = findViewById(R.id.twitterButton);

		try {
			// Resolves the generated R.id class so ids named answerButton_0, answerButton_1, … can
			// be found by string.
			Class<?> cl = Class.forName("de.bridarix.ddrbilderquiz.R$id");

			// init necessary
			String fieldName;
			Field field;

			// init buttons
			answerButtons = new Button[MAX_NUM_BUTTON];
			answerTexts = new TextView[MAX_NUM_TEXT];

			for (int i = 0; i < MAX_NUM_BUTTON; i++) {
				// reflect buttons
				fieldName = "answerButton_"+i;
				// Looks up the static id field by name; getInt(null) reads its value because the
				// field is static.
				field = cl.getField(fieldName);
				answerButtons[i] = (Button)findViewById(field.getInt(null));
				answerButtons[i].setTypeface(fontInfo);
			}

			for (int i = 0; i < MAX_NUM_TEXT; i++) {
				// reflect texts
				fieldName = "answerText_"+i;
				field = cl.getField(fieldName);
				answerTexts[i] = (TextView)findViewById(field.getInt(null));
				answerTexts[i].setTypeface(fontInfo);
			}

			// The game uses a single image per level; the same constant appears in loadLevelData
			// and onDestroy.
			final int numImages = 1;

			imageViews = new ImageView[numImages];

			for (int i = 0; i < numImages; i++) {
				// reflect image view
				fieldName = "imageView_"+i;
				field = cl.getField(fieldName);
				imageViews[i] = (ImageView)findViewById(field.getInt(null));
			}

		} catch (ClassNotFoundException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}

		levelView = (TextView)findViewById(R.id.levelCountTextGame);
		tokensView = (TextView)findViewById(R.id.tokensTextGame);

		// skip to the next level if the current one was already finished
		int lastFinishedLevel = settings.getInt("LEVEL_FINISHED", 0);
		// If the stored level was already solved and more levels exist, the stale attempt is
		// cleared and play moves on; e.g. LEVEL_COUNT 5 and LEVEL_FINISHED 5 with 20 levels loads
		// level 6.
		if(currentLevel == lastFinishedLevel && currentLevel < levelCount) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("GAME_STATE", "");
			editor.commit();

			currentLevel++;
		}

		// Fills buttons and slots with fresh letters; onResume may then overwrite them with the
		// stored attempt.
		loadLevelData(currentLevel);

		this.levelView.setText(String.format("%d", currentLevel));
		this.tokensView.setText(String.format("%d", tokens));

		// Retrieve and cache the system's default "short" animation time.
		mShortAnimationDuration = getResources().getInteger(
				android.R.integer.config_shortAnimTime);

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// At most two sounds play at once on the music stream, which the volume keys also control.
		this.soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);

		this.soundBuchstabe_off = soundPool.load(this, R.raw.buchstabe_off, 1);
		this.soundBuchstabe_on = soundPool.load(this, R.raw.buchstabe_on, 1);
		this.soundFailsound = soundPool.load(this, R.raw.failsound, 1);
		this.soundSuccesssound = soundPool.load(this, R.raw.successsound, 1);
		this.soundUsehint = soundPool.load(this, R.raw.usehint, 1);
		this.soundZoomin = soundPool.load(this, R.raw.zoomin, 1);
		this.soundZoomout = soundPool.load(this, R.raw.zoomout, 1);
	}

	@Override
	public void onStart() {
		super.onStart(); 

		// A new helper is made on every start because onStop disposes the previous one.
		in_app_billing_helper = new IabHelper(this, getResources().getString(R.string.private_key));

		// init async listeners
		this.initializeIabHelperCallbacks();

		// The product list must be filled before any inventory callback iterates it.
		this.initializeMarketProductData();
		this.loadMarketData();
	}

	@Override 
	public void onResume() {
		super.onResume();

		// Read here because levelCompleted may have changed it while the activity was away.
		finishMarker = settings.getBoolean("finish_marker", false);
		// load games current state, if already played
		String jsonString = settings.getString("GAME_STATE", "");
		// An empty string means there is no stored attempt, e.g. after a level was completed or
		// skipped.
		if(!"".equals(jsonString)) {
			try{
				JSONObject jsonObj = new JSONObject(jsonString);

				JSONArray buttonState = jsonObj.getJSONArray("buttonState");
				JSONArray textState = jsonObj.getJSONArray("textState");
				JSONArray buyState = jsonObj.getJSONArray("buyState");

				for(int i = 0; i < MAX_NUM_BUTTON; i++) {
					// Restores the letters in the same button order that onPause wrote them.
					answerButtons[i].setText(buttonState.getString(i));

					// A stored true marks a bought letter; the tag is left as set by loadLevelData
					// otherwise.
					if(buyState.getBoolean(i)){
						answerButtons[i].setTag(buyState.getBoolean(i));
					}
				}

				for(int i = 0; i < MAX_NUM_TEXT; i++) {
					// Each entry is the view id of the button that filled the slot, or 0 for an
					// empty slot.
					int btnId = textState.getInt(i);
					if(btnId != 0){
						Button t = (Button) this.findViewById(btnId);
						answerTexts[i].setText(t.getText());
						answerTexts[i].setTag(t);

						// Slots filled by a bought letter keep their green italic look.
						if(t.getTag() != null){
							answerTexts[i].setTextColor(this.getResources().getColor(R.color.green));
							answerTexts[i].setTypeface(fontInfoItalic);
						}

						// The button's letter is now in a slot, so it is hidden from the choices.
						t.setVisibility(View.INVISIBLE);
					}
				}
			}catch(JSONException jsonEx) {
				// no usable stored state present, ignore
			} catch (NullPointerException ex) {
				// no usable stored state present, ignore
			}
		}
		// A new thread per resume; onPause stops the previous one.
		tumbleThread = new TumbleThread();
		tumbleThread.start();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stopping only sets a flag, so the thread ends after its current wait.
		if(tumbleThread.isAlive()) {
			tumbleThread.stopIt();
		}

		// store state
		try {
			JSONArray textState = new JSONArray();
			JSONArray buttonState = new JSONArray();
			JSONArray buyState = new JSONArray();

			// Button texts are stored because the shuffled order is not reproducible.
			for(int i = 0; i < MAX_NUM_BUTTON; i++){
				buttonState.put(i, answerButtons[i].getText());
				// Stores true for a bought letter, false otherwise.
				buyState.put(i, answerButtons[i].getTag() != null);
			}

			for(int i = 0; i < MAX_NUM_TEXT; i++) {
				Object t = answerTexts[i].getTag();
				if(t == null){
					textState.put(i, 0);
				} else {
					// Stores the source button's id so onResume can find the button again with
					// findViewById.
					textState.put(i, ((Button)t).getId());
				}
			}

			JSONObject jsonObj = new JSONObject();
			jsonObj.put("textState", textState);
			jsonObj.put("buttonState", buttonState);
			jsonObj.put("buyState", buyState);

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("GAME_STATE", jsonObj.toString());
			// commit writes synchronously, so the state is on disk before the activity may be
			// killed.
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Ends the billing service connection; onStart builds a new helper.
		in_app_billing_helper.dispose();
	}

	/**
	 * Loads a level from the database and rebuilds the board for it; a level that is missing or
	 * whose letter string is not exactly MAX_NUM_BUTTON long is ignored and the current board
	 * stays.
	 */
	private void loadLevelData(int levelToLoad) {
		this.datasource.openRO();
		Level levelData = this.datasource.getDevLevel(levelToLoad);
		this.datasource.close();

		if(levelData == null) return;
		if(levelData.getLetters().length() != MAX_NUM_BUTTON) return;

		this.currentLevel = levelToLoad;
		SharedPreferences.Editor editor = settings.edit();
		// Writing LEVEL_COUNT also triggers onSharedPreferenceChanged, which updates currentLevel
		// and the level label.
		editor.putInt("LEVEL_COUNT", currentLevel);
		editor.commit();

		currentLevelData = levelData;

		final int numImages = 1;

		// load images
		for (int i = 0; i < numImages; i++) {
			// The previous bitmap is detached and recycled before the next image is set.
			Drawable d = imageViews[i].getDrawable();
			if(d != null) {
				imageViews[i].setImageDrawable(null);
				d.setCallback(null);
				((BitmapDrawable)d).getBitmap().recycle();
			}
			// Image names come from the level data and are read from the assets folder.
			imageViews[i].setImageDrawable(loadImageFromAssets(currentLevelData.getImages()[i]));
			imageViews[i].postInvalidate();
		}

		System.gc();

		this.giveHintButton.setVisibility(View.VISIBLE);
		((TextView)this.findViewById(R.id.categoryText)).setText(currentLevelData.getCategory());
		// init single characters of current level
		List<CharSequence> letters = new ArrayList<CharSequence>(MAX_NUM_BUTTON);

		for(int i = 0; i < MAX_NUM_BUTTON; i++) {
			try {
				letters.add(this.currentLevelData.getLetters().subSequence(i, i+1));
			} catch (IndexOutOfBoundsException ex) {
				// ran out of characters early, fill with Z
				letters.add("Z");
			}
		}

		Collections.shuffle(letters);

		// add letters to buttons
		for(int i = 0; i < MAX_NUM_BUTTON; i++) {
			answerButtons[i].setVisibility(View.VISIBLE);
			answerButtons[i].setText(letters.get(i));
			// Clears any bought mark from the previous level.
			answerButtons[i].setTag(null);
		}

		//create big enough text boxes
		int j = 0;
		// The answer must be at most MAX_NUM_TEXT characters long, since each character takes one
		// slot.
		for(j = 0; j < currentLevelData.getAnswer().length(); j++) {
			answerTexts[j].setTypeface(fontInfo);
			answerTexts[j].setTextColor(this.getResources().getColor(android.R.color.primary_text_dark));

			// Spaces keep a " " text and become INVISIBLE, not GONE, so checkForFinish still
			// counts them; e.g. "AB C" gives slots "_", "_", " ", "_".
			if(currentLevelData.getAnswer().charAt(j) == ' '){
				answerTexts[j].setText(" ");
				answerTexts[j].setVisibility(View.INVISIBLE);
			}else{
				answerTexts[j].setText("_");
				answerTexts[j].setVisibility(View.VISIBLE);
			}

			answerTexts[j].setTag(null);
		}

		// mark all other texts as "not needed"
		for(; j < MAX_NUM_TEXT; j++) {
			answerTexts[j].setText(" ");
			answerTexts[j].setTypeface(fontInfo);
			answerTexts[j].setTextColor(this.getResources().getColor(android.R.color.primary_text_dark));

			answerTexts[j].setVisibility(View.GONE);
			answerTexts[j].setTag(null);
		}
	}

	/* Billing */
	private void initializeIabHelperCallbacks() {       
		/* This listener is called when a purchase flow has finished. */
		purchase_finished_listener = new IabHelper.OnIabPurchaseFinishedListener() {
			// A successful purchase leads to an inventory query so the new item can be consumed.
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (result.isFailure()) return;

				/* Load inventory, calls got_inventory_listener upon finishing */
				in_app_billing_helper.queryInventoryAsync(got_inventory_listener);
			}
		};

		// Final step of the chain: collects store details for each known pack into
		// sku_details_list.
		query_finished_listener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {

				if (result.isFailure()) return;

				// Clearing first keeps repeated queries from adding duplicate entries.
				GameActivity.this.sku_details_list.clear();           // Clear old products list
				/* For each product we entered in the products list, check and see if we have details. */
				for (int i = 0; i< GameActivity.this.coin_products_list.size(); i++) {    
					if (inv.hasDetails(GameActivity.this.coin_products_list.get(i).getSku())) {

						/* We have details, let's add them to the list. */
						String sku = GameActivity.this.coin_products_list.get(i).getSku();
						// The displayed title comes from the resources, the type, price and
						// description from the store.
						GameActivity.this.sku_details_list.add(new SkuDetailsLight(sku,
								inv.getSkuDetails(sku).getType(),
								inv.getSkuDetails(sku).getPrice(),
								GameActivity.this.coin_products_list.get(i).getTitle(),
								inv.getSkuDetails(sku).getDescription()));
					}
				}                    
			}
		};

		/* This listener is called when we requested an inventory list. */
		got_inventory_listener = new IabHelper.QueryInventoryFinishedListener() {
			// Consumes one owned pack at a time; only when none is left does it ask for product
			// details.
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {

				/* Ignore on failure */
				if (result.isFailure()) return;

				/* We have the inventory, check if we have any unconsumed items. */
				for (final CoinObject coinObject: GameActivity.this.coin_products_list) {
					if (inv.hasPurchase(coinObject.getSku())) {
						GameActivity.this.in_app_billing_helper.consumeAsync(inv.getPurchase(coinObject.getSku()),
								GameActivity.this.consume_finished_listener);
						// The consume listener queries again, so any further owned packs are
						// handled one by one.
						return;
					}
				}

				/* Load the product data, calls query_finished_listener when finished. */
				List<String> skuList = new ArrayList<String> ();

				for (final CoinObject coinObject : GameActivity.this.coin_products_list) {
					skuList.add(coinObject.getSku());
				}

				// The true argument asks the store for details of the listed skus as well.
				GameActivity.this.in_app_billing_helper.queryInventoryAsync(true, skuList, query_finished_listener);
			}
		};             

		/* This listener is called when we consume an item. */
		consume_finished_listener = new IabHelper.OnConsumeFinishedListener() {
			// Credits the coins of a consumed pack and then looks for more owned packs.
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				/* We purchased something, add the product count to their account. */
				if (result.isSuccess()) {

					int productCoins = 0;

					for (final CoinObject coinsObject : GameActivity.this.coin_products_list) {
						if (coinsObject.getSku().equals(purchase.getSku())) {
							// A sku not in the product list yields 0 coins.
							productCoins = coinsObject.getCoinsAsInt();
						}
					}

					// add the bought coins to the token amount
					GameActivity.this.tokens = GameActivity.this.tokens + productCoins;

					// store it in the shared preferences
					SharedPreferences.Editor editor = GameActivity.this.settings.edit();
					editor.putInt("TOKENS", tokens);
					editor.commit();

					tokensView.setText(""+tokens);

					/* Reload the inventory. There may be more. */
					GameActivity.this.in_app_billing_helper.queryInventoryAsync(got_inventory_listener);
				}
			}
		};
	}

	/**
	 * Builds the fixed list of six coin packs from string resources; getCoinsAsInt later reads the
	 * amount string.
	 */
	private void initializeMarketProductData() {

		// init product list        
		coin_products_list = new ArrayList<CoinObject>();
		coin_products_list.add(new CoinObject(
				this.getResources().getString(R.string.coins_100_sku),
				this.getResources().getString(R.string.coins_100_title),
				this.getResources().getString(R.string.coins_100)));
		coin_products_list.add(new CoinObject(
				this.getResources().getString(R.string.coins_300_sku),
				this.getResources().getString(R.string.coins_300_title),
				this.getResources().getString(R.string.coins_300)));
		coin_products_list.add(new CoinObject(
				this.getResources().getString(R.string.coins_500_sku),
				this.getResources().getString(R.string.coins_500_title),
				this.getResources().getString(R.string.coins_500)));
		coin_products_list.add(new CoinObject(
				this.getResources().getString(R.string.coins_1000_sku),
				this.getResources().getString(R.string.coins_1000_title),
				this.getResources().getString(R.string.coins_1000)));
		coin_products_list.add(new CoinObject(
				this.getResources().getString(R.string.coins_2500_sku),
				this.getResources().getString(R.string.coins_2500_title),
				this.getResources().getString(R.string.coins_2500)));
		coin_products_list.add(new CoinObject(
				this.getResources().getString(R.string.coins_5000_sku),
				this.getResources().getString(R.string.coins_5000_title),
				this.getResources().getString(R.string.coins_5000)));


		sku_details_list = new ArrayList<SkuDetailsLight>();
	}

	private void loadMarketData() {
		// Setup runs asynchronously; only on success does the inventory chain start.
		in_app_billing_helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d(GameActivity.this.getResources().getString(R.string.app_name), "Problem setting up In-app Billing: " + result);
				} else {
					in_app_billing_helper.queryInventoryAsync(got_inventory_listener);
				}
			}
		});
	}

	private void buyProduct(String sku) {
		// The same request code reaches onActivityResult, where the helper claims the result.
		int rc_request = 10001;   // request code for the purchase flow

		in_app_billing_helper.launchPurchaseFlow(this, sku, rc_request, 
				purchase_finished_listener, null);
	}

	/**
	 * Moves the clicked letter into the first empty slot of the answer and then checks the answer.
	 */
	public void doAnswerButtonClick(View v) {

		if(finishMarker) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.no_more_levels_left);

			AlertDialog congratsMessage = builder.create();
			congratsMessage.show();

			return;
		}

		// get first empty slot for answer character
		int firstEmptyAnswerPos = -1;
		int i;
		// Stops at the first GONE slot, the end of the answer; " " slots for spaces are passed
		// over since they are not "_".
		for (i = 0; i < MAX_NUM_TEXT; i++) {
			if(answerTexts[i].getVisibility() == View.GONE) {
				break;
			}
			if("_".equals(answerTexts[i].getText())) {
				firstEmptyAnswerPos = i;
				break;
			}
		}

		// With every slot filled the letter stays on its button, but the answer is still checked.
		if(firstEmptyAnswerPos >= 0) {
			answerTexts[i].setText(((Button) v).getText());
			answerTexts[i].setTag(v);
			v.setVisibility(View.INVISIBLE);

			playSound(this.soundBuchstabe_on);
		}

		checkForFinish();
	}

	/**
	 * Reads the slots from the left up to the first empty or unused one and compares that text
	 * with the answer once it reaches full length.
	 */
	private void checkForFinish() {
		// check if all answer characters are entered
		StringBuffer answer = new StringBuffer(MAX_NUM_TEXT);
		for(int i = 0; i < MAX_NUM_TEXT; i++){
			// Spaces are appended as " ", so "AB C" filled as A, B, space, C gives "AB C" and
			// matches.
			if(answerTexts[i].getVisibility() == View.GONE || "_".equals(answerTexts[i].getText())) {
				break;
			}
			answer.append(answerTexts[i].getText());
		}

		// A shorter string means letters are still missing, so nothing happens yet.
		if(answer.toString().length() == currentLevelData.getAnswer().length()) {
			// all letters entered
			if(answer.toString().equals(currentLevelData.getAnswer())) {
				// correct, level completed
				this.levelCompleted(false);
			} else {
				// try again
				findViewById(R.id.textViewsLayout).startAnimation(shakeAnim);
				playSound(this.soundFailsound);
			}
		}
	}

	/**
	 * Records the level as done, credits TOKENS_LEVEL_DONE, shows the result dialog and loads the
	 * next level if there is one.
	 */
	private void levelCompleted(boolean boughtAnswer) {
		// level cleared!
		// modify shared_preferences
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("LEVEL_FINISHED", currentLevel);
		// Based on the tokens field; the listener then updates the field from this value.
		editor.putInt("TOKENS", tokens+TOKENS_LEVEL_DONE);
		// remove current tries
		editor.putString("GAME_STATE", "");
		// Only completing the final level sets the flag, e.g. level 20 of 20.
		finishMarker = currentLevel == levelCount;
		editor.putBoolean("finish_marker", finishMarker);
		editor.commit();

		playSound(this.soundSuccesssound);

		// show level completed dialog

		completedDialogFragment = new LevelSolvedDialog();
		Bundle data = new Bundle();

		// Passes the answer and any extra text, logo and link of the level to the dialog.
		data.putString("ANSWER", currentLevelData.getAnswer());
		data.putBoolean("FINISH", finishMarker);
		data.putBoolean("BOUGHT", boughtAnswer);
		data.putBoolean("HAS_ADD", currentLevelData.hasAdd());
		if(currentLevelData.hasAdd()){
			data.putString("ADD_TEXT", currentLevelData.getAddText());
			data.putString("ADD_LOGO", currentLevelData.getAddLogo());
			data.putString("ADD_LINK", currentLevelData.getAddLink());
		}

		completedDialogFragment.setArguments(data);
		completedDialogFragment.show(this.getSupportFragmentManager(), "level_solved");			

		if(currentLevel < levelCount) {
			// The next level is loaded behind the dialog; on the last level the board stays as it
			// is.
			loadLevelData(currentLevel + 1);			
		}
	}

	/**
	 * Returns the letter of a clicked slot to its button and empties the slot.
	 */
	public void doAnswerTextClick(View v) {
		TextView answer = (TextView)v;

		if(finishMarker) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.no_more_levels_left);

			AlertDialog congratsMessage = builder.create();
			congratsMessage.show();

			return;
		}

		// An empty slot has nothing to return.
		if("_".equals(answer.getText())) return;

		Object buttonObj = answer.getTag();
		if(buttonObj instanceof Button){
			Button button = (Button)buttonObj;
			// A bought letter, whose button has a tag, cannot be removed.
			if(button.getTag() != null)	return;

			answer.setTextColor(this.getResources().getColor(android.R.color.primary_text_dark));

			button.setVisibility(View.VISIBLE);
			answer.setText("_");
			answer.setTag(null);

			playSound(this.soundBuchstabe_off);
		}
	}

	/**
	 * Offers to solve the whole level if enough tokens are left, otherwise leads to the coin
	 * market.
	 */
	public void doSolveLevel(View v) {

		if(tokens < TOKENS_LEVEL_SOLVE) {
			// ask for buying tokens
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error)
			.setMessage(R.string.not_enough_tokens_solve);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					loadAndShowMarketDialog();
					dialog.dismiss();
					// dialog not visible anymore
				}
			});

			AlertDialog errorDialog = builder.create();
			errorDialog.show();
		} else {
			DialogFragment solveLevelDialog = new GenericSolveDialog();

			Bundle bundle = new Bundle();
			// mode 0: solve the whole level
			bundle.putInt("MODE", 0);
			solveLevelDialog.setArguments(bundle);

			solveLevelDialog.show(this.getSupportFragmentManager(), "solve_level");
		}
	}

	/**
	 * Same flow as doSolveLevel, for a single letter at the TOKENS_LETTER_SOLVE price.
	 */
	public void doSolveLetter(View v) {
		if(tokens < TOKENS_LETTER_SOLVE) {
			// ask for buying tokens
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error)
			.setMessage(R.string.not_enough_tokens_letter);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					loadAndShowMarketDialog();
					dialog.dismiss();
					// dialog not visible anymore
				}
			});

			AlertDialog errorDialog = builder.create();
			errorDialog.show();
		} else {
			DialogFragment solveLevelDialog = new GenericSolveDialog();

			Bundle bundle = new Bundle();
			// mode 1: solve a single letter
			bundle.putInt("MODE", 1);
			solveLevelDialog.setArguments(bundle);

			solveLevelDialog.show(this.getSupportFragmentManager(), "solve_letter");
		}
	}

	/**
	 * Asks for confirmation, then shows the level's hint; the price is taken when the hint
	 * dialog's thanks button is pressed.
	 */
	public void doHint(View v) {
		if(tokens < TOKENS_SHOW_HINT) {
			// ask for buying tokens
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error)
			.setMessage(R.string.not_enough_tokens_hint);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					loadAndShowMarketDialog();
					dialog.dismiss();
					// dialog not visible anymore
				}
			});

			AlertDialog errorDialog = builder.create();
			errorDialog.show();
		} else {
			// give message that token was decreased and show hint
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.hint_dialog_title_1);
			builder.setMessage(R.string.show_hint)
			.setCancelable(false)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					AlertDialog.Builder builderNext = new AlertDialog.Builder(context);
					builderNext.setTitle(R.string.hint_dialog_title_2);
					builderNext.setMessage(currentLevelData.getHint())
					.setCancelable(false)
					.setPositiveButton(R.string.show_hint_thanks, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// substract token amount, if player payed for hint
							SharedPreferences.Editor editor = settings.edit();
							// Only the stored value is changed; onSharedPreferenceChanged brings
							// the field and label up to date.
							editor.putInt("TOKENS", tokens-TOKENS_SHOW_HINT);
							editor.commit();

							// we are done, automatically dismiss dialog
						}
					});
					AlertDialog showHintText = builderNext.create();
					showHintText.show();

					// The hint button stays hidden for this level; loadLevelData shows it again
					// for the next.
					giveHintButton.setVisibility(View.GONE);
				}
			}).setNegativeButton("Nein Danke", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog showHintDialog = builder.create();
			showHintDialog.show();
		}
	}

	public void doBuyCoins(View v) {
		loadAndShowMarketDialog();
	}

	/**
	 * Shows the coin packs for which store details have arrived; before the details query finishes
	 * the list is empty.
	 */
	public void loadAndShowMarketDialog() { 
		LayoutInflater inflater = getLayoutInflater();            
		View view = inflater.inflate(R.layout.dialog_market, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.market_dialog_title);
		builder.setView(view);

		ListView productsListView = (ListView) view.findViewById(R.id.listview_products);
		productsListView.setAdapter(new ProductAdapter(this, R.layout.item_product, sku_details_list));

		builder.setNegativeButton(getResources().getString(R.string.market_dialog_cancel), 
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		final Dialog dialog = builder.create();

		productsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position indexes sku_details_list, the same list the adapter shows.
				buyProduct (sku_details_list.get(position).getSku());
				dialog.dismiss();                       
			}
		});             
		dialog.show();
	}

	/**
	 * Opens a tweet composer in the browser with the category, the answer length without spaces,
	 * the letter buttons, the current slot contents and a picture link for the level.
	 */
	public void doTwitter(View v) {
		StringBuffer answerText = new StringBuffer(MAX_NUM_TEXT);
		// Slots are read up to the answer length, so empty ones appear as "_"; letters already
		// used still appear in the button list because only visibility changes.
		for(int i = 0; i < currentLevelData.getAnswer().length(); i++){
			answerText.append(answerTexts[i].getText());
		}

		StringBuffer letterText = new StringBuffer(MAX_NUM_BUTTON);
		for(int i = 0; i < MAX_NUM_BUTTON; i++){
			letterText.append(answerButtons[i].getText());
		}

		// Spaces are removed before counting, so "AB C" gives length 3.
		String twitterText = this.getString(R.string.twitter_text, currentLevelData.getCategory(), currentLevelData.getAnswer().replace(" ", "").length(), letterText.toString(), answerText.toString(), this.getString(R.string.fb_picture, currentLevelData.getId()));

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/intent/tweet?text="+Uri.encode(twitterText)));
		startActivity(browserIntent);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		if (key.equals("LEVEL_COUNT")) {
			currentLevel = settings.getInt("LEVEL_COUNT", 1);
			levelView.setText(""+currentLevel);
		}else if (key.equals("TOKENS")) {
			// Falls back to 0 here, unlike onCreate, which uses INITIAL_TOKENS.
			tokens = settings.getInt("TOKENS", 0);
			tokensView.setText(""+tokens);
		} else if(key.equals("finish_marker")) {
			finishMarker = settings.getBoolean("finish_marker", false);
		} else if(key.equals("SOUND_ON")) {
			soundIsOn = settings.getBoolean("SOUND_ON", true);
		}
	}

	/*
	 * internal class for tumbling animation of buttons
	 */
	private final class TumbleThread extends Thread {
		boolean stopped = false;	

		@Override
		public void run() {
			Random rnd = new Random();
			try{
				while(!stopped) {
					synchronized (this) {
						// Nothing calls notify, so the wait only times out after 3000 to 5999 ms.
						wait(3000 + rnd.nextInt(3000));

						// Views may only be animated on the UI thread.
						GameActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								solveLetterButton.startAnimation(tumbleLRAnim);
								solveLevelButton.startAnimation(tumbleRLAnim);
								giveHintButton.startAnimation(tumbleRLAnim);
								twitterButton.startAnimation(tumbleRLAnim);
							}
						});
					}
				}
			} catch (InterruptedException e) {
			}
		}

		/**
		 * Takes effect after the current wait, so one more animation can run after onPause.
		 */
		public void stopIt() {
			stopped = true;
		}
	}

	/**
	 * Plays a loaded sound at the current music volume unless sound is turned off.
	 */
	private void playSound(int sound) {
		if(!soundIsOn) return;

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Scales to 0..1 as SoundPool needs, e.g. volume 7 of 15 gives about 0.47.
		float volume = actualVolume / maxVolume;

		soundPool.play(sound, volume, volume, 1, 0, 1.0f);
	}

	/*
	 *  Loads a drawable from the assets, falls back to the dummy image
	 */
	private Drawable loadImageFromAssets(String fileName) {
		InputStream istr;
		Drawable drawable;
		try {
			istr = getAssets().open(fileName);
			drawable = Drawable.createFromStream(istr, fileName);
			istr.close();
		} catch (IOException e) {
			drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.dummy));
		}
		return drawable;
	}

	@Override
	public void onGenericSolveDialogSolveSomething(DialogFragment dialog, int solveMode) {
		// buy answer for level
		if(solveMode == 0) {
			SharedPreferences.Editor editor = settings.edit();
			// Taking TOKENS_LEVEL_DONE off as well cancels the reward levelCompleted adds; e.g.
			// 100 tokens, price 30, reward 10: this writes 60, the listener sets tokens to 60, and
			// levelCompleted writes 70.
			editor.putInt("TOKENS", tokens-TOKENS_LEVEL_SOLVE-TOKENS_LEVEL_DONE);
			editor.commit();

			playSound(this.soundUsehint);

			levelCompleted(true);
		} else if(solveMode == 1) {
			// buy answer for next possible letter
			List<Integer> possibleSlotsEmpty = new ArrayList<Integer>(MAX_NUM_TEXT);
			List<Integer> possibleSlotsWrong = new ArrayList<Integer>(MAX_NUM_TEXT);

			String answer = currentLevelData.getAnswer();

			// check which text box needs to be filled in next
			for(int i = 0; i < answer.length(); i++) {
				if("_".equals(answerTexts[i].getText())) {
					possibleSlotsEmpty.add(i);
				} else if(answer.charAt(i) != answerTexts[i].getText().charAt(0)) {
					possibleSlotsWrong.add(i);
				}
			}

			// every possible missing letters are here
			int possibleSlot = -1;
			// Empty slots are preferred; a wrong slot is only chosen once none are empty, each
			// picked at random.
			if(possibleSlotsEmpty.size() > 0) {
				Collections.shuffle(possibleSlotsEmpty);
				possibleSlot = possibleSlotsEmpty.get(0);
			} else if(possibleSlotsWrong.size() > 0) {
				Collections.shuffle(possibleSlotsWrong);
				possibleSlot = possibleSlotsWrong.get(0);
			}

			// if we now have a slot number, look what we actually need
			int i;
			if(possibleSlot != -1) {
				TextView fillTextView = answerTexts[possibleSlot];
				String neededLetter = answer.substring(possibleSlot, possibleSlot+1);

				// check if letter is still in buttons
				for(i = 0; i < MAX_NUM_BUTTON; i++) {
					if(answerButtons[i].getVisibility() == View.VISIBLE && neededLetter.equals(answerButtons[i].getText())) {
						break;
					}
				}
				// and set data

				if(i < MAX_NUM_BUTTON) {
					// letter needed is in a button, so mark that
					if(answerTexts[possibleSlot].getTag() != null) {
						// A wrong letter in the slot has its button shown again before the slot is
						// taken over.
						Button oldMapping = (Button)answerTexts[possibleSlot].getTag();
						oldMapping.setVisibility(View.VISIBLE);
					}

					answerButtons[i].setVisibility(View.INVISIBLE);
					// Tagging the button marks the letter as bought, which locks it in
					// doAnswerTextClick and is saved as buyState.
					answerButtons[i].setTag(true);
					fillTextView.setTag(answerButtons[i]);
					fillTextView.setText(neededLetter);
					fillTextView.setTypeface(fontInfoItalic);
					fillTextView.setTextColor(this.getResources().getColor(R.color.green));
				} else {
					// check if letter is in another text view but at wrong position
					for(i = 0; i < MAX_NUM_TEXT; i++) {
						if(answerTexts[i].getText().equals(neededLetter)){
							if(answerTexts[i].getText().charAt(0) != answer.charAt(i)) {
								// wrong position, make swap
								break;
							}
						}
					}

					if(i < MAX_NUM_TEXT) {
						// letter to swap is in text view, so mark that
						Button correctButton = (Button)answerTexts[i].getTag();

						// Swap: the other slot gets the chosen slot's letter and button, the
						// chosen slot gets the needed letter and its button; in the "CAT" case
						// slot 2 becomes "T" and slot 1 "A".
						answerTexts[i].setTag(fillTextView.getTag());
						answerTexts[i].setText(fillTextView.getText());
						correctButton.setTag(true);

						fillTextView.setTag(correctButton);
						fillTextView.setText(neededLetter);
						fillTextView.setTypeface(fontInfoItalic);
						fillTextView.setTextColor(this.getResources().getColor(R.color.green));
					}
				}

				playSound(this.soundUsehint);

				// The charge applies whenever a slot was chosen, whichever branch placed the
				// letter.
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("TOKENS", tokens-TOKENS_LETTER_SOLVE);
				editor.commit();
				// The bought letter may complete the answer, e.g. the last empty slot.
				checkForFinish();
			}
		}
	}

	/**
	 * In-App Billing Callbacks
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// The helper handles the result of the purchase flow; other results go to the default
		// handling.
		if (!in_app_billing_helper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);            
		}
	}

	/**
	 * Clean up functions
	 */

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the loaded sounds; playSound must not run after this.
		soundPool.release();
		// Clean up the ImageView's callbacks
		final int numImages = 1;

		for (int i = 0; i < numImages; i++) {
			Drawable d = imageViews[i].getDrawable();
			// Recycles the level image bitmap so its memory is freed with the activity.
			if(d instanceof BitmapDrawable) {
				imageViews[i].setImageDrawable(null);
				d.setCallback(null);
				((BitmapDrawable)d).getBitmap().recycle();
			}
		}

		System.gc();
	}
}
