/*
 * Checks how the start screen fills the levels table from the levels XML. On first start the load
 * runs as a background task, with the start button hidden and a progress view shown until it ends;
 * later starts load only when the stored LEVEL_DB_VERSION is older. Also checks the rows
 * themselves, and that emptying the table restarts the devid numbering.
 */
package de.bridarix.ddrbilderquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LevelsTest {

	@Test
	public void firstStartLoadsEveryLevelInTheBackground() {
		List<Runnable> background = new ArrayList<Runnable>();
		// Background tasks are collected instead of run, so the screen can be checked in mid-load
		// and the task then run by hand.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.startGameButton).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.loadDataProgress).getVisibility());
		assertEquals(0, App.prefs().getInt("LEVEL_DB_VERSION", 0));

		// Runs the one queued load, then idles the looper so its result reaches the main thread.
		background.get(0).run();
		App.idle();
		assertEquals(1, App.prefs().getInt("LEVEL_DB_VERSION", 0));
		assertEquals(View.VISIBLE, main.findViewById(R.id.startGameButton).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.loadDataProgress).getVisibility());
		assertEquals(main.getString(R.string.db_load_complete), ShadowToast.getTextOfLatestToast());
		List<String> answers = new ArrayList<String>();
		for (int devId = 1; devId <= 6; devId++) {
			Level level = App.level(devId);
			answers.add(level.getAnswer());
			// Each level's twelve letters begin with its answer letters, spaces removed, and the
			// remaining letters fill it up to twelve.
			String letters = level.getAnswer().replace(" ", "");
			assertEquals(12, level.getLetters().length());
			assertTrue(level.getLetters().startsWith(letters));
		}
		assertTrue(answers.contains("AMPEL MANN"));
		// Exactly six rows: devid 7 has none.
		assertNull(App.level(7));
	}

	@Test
	public void laterStartsLoadOnlyForANewerVersion() {
		App.startMain();
		// GAME_STATE is set to a marker so that a reload can be seen clearing it.
		App.prefs().edit().putString("GAME_STATE", "{}").putInt("LEVEL_FINISHED", 6).commit();
		ShadowToast.reset();

		// Same version: nothing is loaded, the rows are counted, so every level counts as finished.
		MainActivity main = App.startMain();
		assertEquals(0, ShadowToast.shownToastCount());
		main.findViewById(R.id.startGameButton).performClick();
		assertTrue(App.dialog(R.string.no_more_levels_left).isShowing());
		assertEquals("{}", App.prefs().getString("GAME_STATE", null));

		// Dropping the stored version to 0 forces a reload: one toast, GAME_STATE emptied, version
		// 1 again, and still six rows rather than twelve.
		App.prefs().edit().putInt("LEVEL_DB_VERSION", 0).commit();
		App.startMain();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("", App.prefs().getString("GAME_STATE", null));
		assertEquals(1, App.prefs().getInt("LEVEL_DB_VERSION", 0));
		assertNull(App.level(7));
	}

	@Test
	public void deleteAllLevelsRestartsTheNumbering() {
		App.startMain();
		LevelsDataSource levels = new LevelsDataSource(RuntimeEnvironment.getApplication());
		levels.open();
		// After deleteAllLevels and a reload, the rows are expected to be numbered from 1 to 6
		// again.
		levels.deleteAllLevels();
		assertEquals(0, levels.getLevelsCount());
		levels.loadFile(RuntimeEnvironment.getApplication().getResources().getXml(R.xml.levels));
		assertEquals(6, levels.getLevelsCount());
		levels.close();
		assertNotNull(App.level(1));
		assertNull(App.level(7));
	}
}
