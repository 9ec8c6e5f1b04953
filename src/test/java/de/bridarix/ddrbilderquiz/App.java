package de.bridarix.ddrbilderquiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Drives the app as a user does: starts its screens and taps through them. */
final class App {

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("APP_STATE", 0);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the start screen as the launcher does, with its level load run to its end. */
	static MainActivity startMain() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	/** Starts the start screen, taps its start button and opens the game as that tap asked. */
	static ActivityController<GameActivity> game() {
		MainActivity main = startMain();
		main.findViewById(R.id.startGameButton).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
		idle();
		return game;
	}

	static GameActivity startGame() {
		return game().get();
	}

	/** The dialog on screen that shows this message, or null. */
	static AlertDialog dialog(CharSequence message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog
					&& message.toString().equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	static AlertDialog dialog(int message) {
		return dialog(RuntimeEnvironment.getApplication().getString(message));
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static Level level(int devId) {
		LevelsDataSource levels = new LevelsDataSource(RuntimeEnvironment.getApplication());
		levels.openRO();
		Level level = levels.getDevLevel(devId);
		levels.close();
		return level;
	}

	/** Taps the letter buttons that spell these letters; spaces are passed over. */
	static void type(GameActivity game, String letters) {
		for (char letter : letters.replace(" ", "").toCharArray()) {
			for (int i = 0; ; i++) {
				Button button = letter(game, i);
				if (button.isShown() && button.getText().toString().equals(String.valueOf(letter))) {
					button.performClick();
					break;
				}
			}
		}
		idle();
	}

	static Button letter(GameActivity game, int i) {
		return game.findViewById(idOf("answerButton_" + i));
	}

	static int idOf(String name) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "de.bridarix.ddrbilderquiz");
	}
}
