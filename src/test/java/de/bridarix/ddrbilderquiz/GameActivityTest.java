/*
 * Drives the game screen through App as a player would, and checks what it shows and what it
 * writes to the APP_STATE preferences: level number, tokens, letter buttons, answer slots, dialogs
 * and the tweet intent. Levels are read from the loaded table by devid, and preferences are seeded
 * before a start to put the game at a chosen level. The token numbers follow from a start of 100:
 * a solved level adds 5, solving a whole level costs 60, one letter 30 and a hint 20.
 */
package de.bridarix.ddrbilderquiz;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/**
	 * Slots are found by resource name, from answerText_0 up to answerText_13; the tests read
	 * fourteen of them.
	 */
	private static TextView slot(GameActivity game, int i) {
		return game.findViewById(App.idOf("answerText_" + i));
	}

	private static String text(GameActivity game, int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	/**
	 * Looks up the dialog of the fragment shown under this tag, so the tests depend on the tags
	 * level_solved, solve_level and solve_letter.
	 */
	private static AlertDialog fragmentDialog(GameActivity game, String tag) {
		return (AlertDialog) ((DialogFragment) game.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** The level number of the first level whose answer matches, after the levels are loaded. */
	private static int devIdOf(String regex) {
		// Starting the main screen first runs the level load, so the table is filled before it is
		// searched.
		App.startMain();
		// Searches downward from level 6, so the highest-numbered matching level is returned.
		int devId = 6;
		while (!App.level(devId).getAnswer().matches(regex)) {
			devId--;
		}
		return devId;
	}

	@Test
	public void showsTheCurrentLevelAndPassesOverAFinishedOne() {
		// Two answers hold a space, so the later one is never level 1.
		int spaced = devIdOf(".* .*");
		// Marking every level up to spaced - 1 as both counted and finished puts the game on a
		// finished level; the game is expected to pass over it to spaced.
		App.prefs().edit().putInt("LEVEL_COUNT", spaced - 1).putInt("LEVEL_FINISHED", spaced - 1).commit();
		GameActivity game = App.startGame();
		Level level = App.level(spaced);

		assertEquals(String.valueOf(spaced), text(game, R.id.levelCountTextGame));
		// The advance is stored as well as shown: LEVEL_COUNT becomes spaced.
		assertEquals(spaced, App.prefs().getInt("LEVEL_COUNT", 0));
		assertEquals(level.getCategory(), text(game, R.id.categoryText));
		assertEquals("100", text(game, R.id.tokensTextGame));
		// The twelve letter buttons must show exactly the level's letters in some order, so both
		// sides are sorted before they are compared.
		char[] shown = new char[12];
		for (int i = 0; i < 12; i++) {
			shown[i] = App.letter(game, i).getText().charAt(0);
		}
		char[] letters = level.getLetters().toCharArray();
		Arrays.sort(shown);
		Arrays.sort(letters);
		assertEquals(new String(letters), new String(shown));
		String answer = level.getAnswer();
		for (int i = 0; i < 14; i++) {
			// Slot rule: past the answer's end a slot is GONE, at a space it is INVISIBLE so the
			// gap keeps its width, and otherwise it is VISIBLE; for AMPEL MANN, slots 0-4 and 6-9
			// are visible, 5 is invisible and 10-13 are gone.
			int expected = i >= answer.length() ? View.GONE : answer.charAt(i) == ' ' ? View.INVISIBLE : View.VISIBLE;
			assertEquals(expected, slot(game, i).getVisibility());
		}
		View image = game.findViewById(R.id.imageView_0);
		// The first picture must have a real size and must lie within the left half of its parent.
		assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
		assertTrue(image.getRight() <= ((View) image.getParent()).getWidth() / 2);
	}

	@Test
	public void aGridMadeInCodeTakesAChildWithoutParamsAndLaysItOut() {
		// A grid built in code rather than from XML must take an ImageView added without layout
		// params and give it a nonzero size inside a 200 by 100 box.
		MyGridLayout grid = new MyGridLayout(App.startGame());
		ImageView image = new ImageView(grid.getContext());
		image.setImageResource(R.drawable.dummy);
		grid.addView(image);
		grid.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		grid.layout(0, 0, 200, 100);
		assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
	}

	@Test
	public void twoLevelsWithMissingPicturesBothShowAUsableDummy() {
		App.startMain();
		ContentValues missing = new ContentValues();
		missing.put("image1", "images/missing.png");
		// Points image1 of levels 1 and 2 at a missing asset, so both the first level and the one
		// shown after solving it fall back to the dummy picture.
		new MySQLiteHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().update("levels", missing, "devid <= ?", new String[] {"2"});
		GameActivity game = App.startGame();
		App.type(game, App.level(1).getAnswer());
		assertEquals("2", text(game, R.id.levelCountTextGame));
		// Showing the dummy a second time, for level 2, must not leave a recycled bitmap on
		// screen.
		assertFalse(((BitmapDrawable) ((ImageView) game.findViewById(R.id.imageView_0)).getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void lettersFillTheSlotsAndAWrongAnswerShakes() {
		GameActivity game = App.startGame();
		// Spaces are removed so that indexes follow the order in which letters are typed.
		String answer = App.level(1).getAnswer().replace(" ", "");
		App.type(game, answer.substring(0, 2));
		assertEquals(answer.substring(0, 1), slot(game, 0).getText().toString());
		TextView second = slot(game, 1);
		assertEquals(answer.substring(1, 2), second.getText().toString());
		// Tapping a filled slot is expected to clear it and give its letter back, so slot 0 shows
		// an underscore again and all twelve buttons are visible.
		second.performClick();
		slot(game, 0).performClick();
		assertEquals("_", slot(game, 0).getText().toString());
		for (int i = 0; i < 12; i++) {
			assertEquals(View.VISIBLE, App.letter(game, i).getVisibility());
		}

		// Typing the letters rotated by one, so that ABC becomes BCA, fills every slot in the
		// wrong order; expected are one shake animation on the slot row, no finished level and no
		// advance.
		App.type(game, answer.substring(1) + answer.charAt(0));
		assertEquals(1, shadowOf((View) game.findViewById(R.id.textViewsLayout)).getAnimations().size());
		assertEquals(0, App.prefs().getInt("LEVEL_FINISHED", 0));
		assertEquals("1", text(game, R.id.levelCountTextGame));
	}

	@Test
	public void theRightAnswerCompletesTheLevelUntilTheLastOne() {
		GameActivity game = App.startGame();
		// Solving level 1 adds 5 tokens (100 to 105), marks it finished, shows the level_solved
		// dialog and moves on to level 2.
		App.type(game, App.level(1).getAnswer());
		assertEquals(1, App.prefs().getInt("LEVEL_FINISHED", 0));
		assertEquals(105, App.prefs().getInt("TOKENS", 0));
		assertTrue(fragmentDialog(game, "level_solved").isShowing());
		assertEquals("2", text(game, R.id.levelCountTextGame));
		assertEquals(App.level(2).getCategory(), text(game, R.id.categoryText));

		// Count 6 with 5 finished puts the game on the last level; after it is solved, a further
		// letter tap is expected to show the no-more-levels dialog rather than a level 7.
		App.prefs().edit().putInt("LEVEL_COUNT", 6).putInt("LEVEL_FINISHED", 5).commit();
		game = App.startGame();
		App.type(game, App.level(6).getAnswer());
		assertEquals(6, App.prefs().getInt("LEVEL_FINISHED", 0));
		App.letter(game, 0).performClick();
		assertTrue(App.dialog(R.string.no_more_levels_left).isShowing());
	}

	@Test
	public void solveLevelWantsTokensThenCompletesTheLevel() {
		App.prefs().edit().putInt("TOKENS", 10).commit();
		GameActivity game = App.startGame();
		// With only 10 tokens, solving gives the not-enough dialog, and its yes button is expected
		// to open the market dialog.
		game.findViewById(R.id.solveLevelButton).performClick();
		App.click(App.dialog(R.string.not_enough_tokens_solve), BUTTON_POSITIVE);
		assertEquals(game.getString(R.string.market_dialog_title), shadowOf(App.latestDialog()).getTitle());

		App.prefs().edit().putInt("TOKENS", 100).commit();
		game.findViewById(R.id.solveLevelButton).performClick();
		// The DialogFragment is shown through a fragment transaction, so the looper must run
		// before the dialog can be looked up.
		App.idle();
		App.click(fragmentDialog(game, "solve_level"), BUTTON_POSITIVE);
		// 100 - 60 = 40 tokens after buying the whole level.
		assertEquals(40, App.prefs().getInt("TOKENS", 0));
		assertEquals(1, App.prefs().getInt("LEVEL_FINISHED", 0));
		assertTrue(fragmentDialog(game, "level_solved").isShowing());
	}

	@Test
	public void solveLetterPlacesALockedGreenLetter() {
		GameActivity game = App.startGame();
		String answer = App.level(1).getAnswer();
		game.findViewById(R.id.solveLetterButton).performClick();
		App.idle();
		App.click(fragmentDialog(game, "solve_letter"), BUTTON_POSITIVE);
		assertEquals(70, App.prefs().getInt("TOKENS", 0));
		int placed = 0;
		// Skips slots that are still empty or that stand for a space; the first slot holding a
		// letter is where the bought letter is expected.
		while ("_".equals(slot(game, placed).getText().toString()) || answer.charAt(placed) == ' ') {
			placed++;
		}
		TextView slot = slot(game, placed);
		assertEquals(String.valueOf(answer.charAt(placed)), slot.getText().toString());
		// A bought letter is shown green in the bold condensed italic font; Typefaces returns the
		// same cached instance, so the comparison holds.
		assertEquals(game.getResources().getColor(R.color.green), slot.getCurrentTextColor());
		assertEquals(Typefaces.get(game, "fonts/Roboto-BoldCondensedItalic.ttf"), slot.getTypeface());
		// Tapping a bought letter must not remove it, unlike a typed one.
		slot.performClick();
		assertEquals(String.valueOf(answer.charAt(placed)), slot.getText().toString());
	}

	@Test
	public void hintShowsTheLevelsHintForTokens() {
		GameActivity game = App.startGame();
		game.findViewById(R.id.giveHintButton).performClick();
		// The first dialog asks and the second shows the level's hint; 100 - 20 = 80 tokens, and
		// the hint button is hidden afterwards.
		App.click(App.dialog(R.string.show_hint), BUTTON_POSITIVE);
		App.click(App.dialog(App.level(1).getHint()), BUTTON_POSITIVE);
		assertEquals(80, App.prefs().getInt("TOKENS", 0));
		assertEquals(View.GONE, game.findViewById(R.id.giveHintButton).getVisibility());
	}

	@Test
	public void tweetTellsTheLevelSoFar() {
		GameActivity game = App.startGame();
		Level level = App.level(1);
		App.type(game, level.getAnswer().substring(0, 1));
		game.findViewById(R.id.twitterButton).performClick();
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The tweet is the text query parameter of the opened link; any plus is turned into %2B
		// first so that it stays a plus rather than being read as a space.
		String tweet = Uri.parse(intent.getDataString().replace("+", "%2B")).getQueryParameter("text");
		StringBuilder letters = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			letters.append(App.letter(game, i).getText());
		}
		// Expected progress: the one typed letter, then an underscore for each open letter and a
		// space for each space; the letter count leaves spaces out.
		StringBuilder soFar = new StringBuilder(level.getAnswer().substring(0, 1));
		for (int i = 1; i < level.getAnswer().length(); i++) {
			soFar.append(level.getAnswer().charAt(i) == ' ' ? ' ' : '_');
		}
		assertEquals(game.getString(R.string.twitter_text, level.getCategory(), level.getAnswer().replace(" ", "").length(),
				letters, soFar, "https://www.example.com/bilderquiz/" + level.getId() + ".png"), tweet);
	}

	@Test
	public void comingBackRestoresPlacedAndBoughtLetters() {
		ActivityController<GameActivity> controller = App.game();
		GameActivity game = controller.get();
		game.findViewById(R.id.solveLetterButton).performClick();
		App.idle();
		App.click(fragmentDialog(game, "solve_letter"), BUTTON_POSITIVE);
		// After the bought letter, button 0 may already be hidden, so button 1's letter is typed
		// in that case.
		App.type(game, App.letter(game, 0).isShown() ? App.letter(game, 0).getText().toString() : App.letter(game, 1).getText().toString());
		String[] slots = new String[14];
		int[] colors = new int[14];
		for (int i = 0; i < 14; i++) {
			slots[i] = slot(game, i).getText().toString();
			colors[i] = slot(game, i).getCurrentTextColor();
		}
		controller.pause().stop().destroy();

		// A fresh GameActivity started with no intent must show the same fourteen slot texts and
		// colors, so the placed and bought letters must outlive the destroyed instance.
		GameActivity again = Robolectric.buildActivity(GameActivity.class).setup().get();
		for (int i = 0; i < 14; i++) {
			assertEquals(slots[i], slot(again, i).getText().toString());
			assertEquals(colors[i], slot(again, i).getCurrentTextColor());
		}
	}

	@Test
	public void solvedDialogOfALevelWithAnAddOpensItsLink() {
		int withAdd = devIdOf("SANDMANN");
		// Seeding LEVEL_COUNT at the SANDMANN level opens it directly; its solved dialog must end
		// with the add text, and the neutral button must open the add link.
		App.prefs().edit().putInt("LEVEL_COUNT", withAdd).commit();
		GameActivity game = App.startGame();
		App.type(game, "SANDMANN");
		AlertDialog solved = fragmentDialog(game, "level_solved");
		assertTrue(shadowOf(solved).getMessage().toString().endsWith("Mehr über den Sandmann bei unserem Partner."));
		App.click(solved, BUTTON_NEUTRAL);
		assertEquals("https://www.example.com/sandmann", shadowOf(game).getNextStartedActivity().getDataString());
	}
}
