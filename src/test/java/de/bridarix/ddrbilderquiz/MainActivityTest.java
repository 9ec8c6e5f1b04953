/*
 * Checks the start screen: the sound toggle, the start button's question about starting over after
 * the last level, the rating and next-app prompts counted over starts, the link buttons and the
 * options menu. Each check starts MainActivity through App and reads back the APP_STATE
 * preferences or the next activity that was started.
 */
package de.bridarix.ddrbilderquiz;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static String started(MainActivity main) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Reports a started activity as the class name for an explicit intent, as the data URI for
		// a view intent, or as null when nothing was started; each call consumes one start.
		return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
	}

	@Test
	public void soundToggleIsStoredAndShownOnTheNextStart() {
		MainActivity main = App.startMain();
		main.findViewById(R.id.soundToggleButton).performClick();
		// Toggling writes SOUND_ON false at once, and a new start shows the toggle unchecked.
		assertFalse(App.prefs().getBoolean("SOUND_ON", true));
		assertFalse(((ToggleButton) App.startMain().findViewById(R.id.soundToggleButton)).isChecked());
	}

	@Test
	public void startGameStartsOverOnlyWhenAskedAfterTheLastLevel() {
		MainActivity main = App.startMain();
		main.findViewById(R.id.startGameButton).performClick();
		assertEquals(GameActivity.class.getName(), started(main));

		// All six levels are counted and finished, so the start button asks whether to start over.
		App.prefs().edit().putInt("LEVEL_FINISHED", 6).putInt("LEVEL_COUNT", 6).putString("GAME_STATE", "{}").commit();
		main.findViewById(R.id.startGameButton).performClick();
		// No keeps progress and starts nothing.
		App.click(App.dialog(R.string.no_more_levels_left), BUTTON_NEGATIVE);
		assertNull(started(main));
		assertEquals(6, App.prefs().getInt("LEVEL_FINISHED", 0));

		main.findViewById(R.id.startGameButton).performClick();
		// Yes opens the game and resets progress: finished 0, level 1, GAME_STATE emptied.
		App.click(App.dialog(R.string.no_more_levels_left), BUTTON_POSITIVE);
		assertEquals(GameActivity.class.getName(), started(main));
		assertEquals(0, App.prefs().getInt("LEVEL_FINISHED", -1));
		assertEquals(1, App.prefs().getInt("LEVEL_COUNT", -1));
		assertEquals("", App.prefs().getString("GAME_STATE", null));
	}

	private static void startFourTimes() {
		// Four starts without a rating prompt; date_firstlaunch is then set to 1 so that the wait
		// since the first launch has passed and the fifth start can ask.
		for (int start = 1; start <= 4; start++) {
			App.startMain();
			assertNull(App.dialog(R.string.want_to_rate));
		}
		assertTrue(App.prefs().getLong("date_firstlaunch", 0) > System.currentTimeMillis() + 86000L * 1000);
		// The waiting time since the first start has passed.
		App.prefs().edit().putLong("date_firstlaunch", 1).commit();
	}

	@Test
	public void ratingOnTheFifthStartOpensTheMarketAndPays() {
		startFourTimes();
		MainActivity main = App.startMain();
		App.click(App.dialog(R.string.want_to_rate), BUTTON_POSITIVE);
		// Yes opens this package's store page and pays 50 tokens, 100 to 150.
		assertEquals("market://details?id=de.bridarix.ddrbilderquiz", started(main));
		assertEquals(150, App.prefs().getInt("TOKENS", 0));
	}

	@Test
	public void ratingLaterCountsTheStartsAgainAndNoNeverAsksAgain() {
		startFourTimes();
		App.startMain();
		// Later counts the starts again, so four more starts pass without a prompt before it comes
		// back.
		App.click(App.dialog(R.string.want_to_rate), BUTTON_NEUTRAL);
		startFourTimes();
		App.startMain();
		// No ends the rating prompt: a later start, even with launch_count set to 1, shows no
		// prompt.
		App.click(App.dialog(R.string.want_to_rate), BUTTON_NEGATIVE);
		App.prefs().edit().putLong("launch_count", 1).commit();
		App.startMain();
		assertNull(App.dialog(R.string.want_to_rate));
	}

	@Test
	public void nextAppPromptOpensItsPageUntilNo() {
		MainActivity main = App.startMain();
		// The next-app prompt shows on the first two starts; yes opens its store page, and no
		// stops it for the starts that follow.
		App.click(App.dialog(R.string.want_next_app), BUTTON_POSITIVE);
		assertEquals("market://details?id=com.example.bilderquiz2", started(main));
		App.startMain();
		App.click(App.dialog(R.string.want_next_app), BUTTON_NEGATIVE);
		App.startMain();
		App.startMain();
		assertNull(App.dialog(R.string.want_next_app));
	}

	@Test
	public void linkButtonsOpenTheirPages() {
		MainActivity main = App.startMain();
		main.findViewById(R.id.imageButtonfacebook).performClick();
		assertEquals("https://www.facebook.com/ExampleStudio", started(main));
		main.findViewById(R.id.imageButtontwitter).performClick();
		assertEquals("https://twitter.com/ExampleStudio", started(main));
		main.findViewById(R.id.imageButtonmoreapps).performClick();
		assertEquals("market://search?q=pub:ExampleStudio", started(main));
		main.findViewById(R.id.imageButtonadapps).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.example.quizpremium", started(main));
	}

	@Test
	public void menuOpensSettingsAndImprint() {
		MainActivity main = App.startMain();
		// Menu items are run through the window's options panel, as a tap in the menu would run
		// them.
		main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.settingsMenu, 0);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		PreferenceActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		ListView list = screen.getListView();
		// Tapping the first preference flips SOUND_ON from its default of true to false.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertFalse(App.prefs().getBoolean("SOUND_ON", true));

		main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.imprintMenu, 0);
		Intent imprint = shadowOf(main).getNextStartedActivity();
		assertEquals(ImprintActivity.class.getName(), imprint.getComponent().getClassName());
		// The TextView that ImprintActivity builds is the first child of its content root.
		ViewGroup content = Robolectric.buildActivity(ImprintActivity.class, imprint).setup().get().findViewById(android.R.id.content);
		assertEquals(main.getString(R.string.imprint), ((TextView) content.getChildAt(0)).getText().toString());
	}
}
