/*
 * Launches MainActivity with a launcher intent under Robolectric, waits for the start button to
 * appear, and prints that screen. It then taps the button and builds and prints the activity the
 * tap started. For each activity, print drains the main looper, then dumps its visible views, any
 * showing alert dialogs with their buttons, and the latest toast. Dialog and toast records are
 * cleared between screens, so the second dump shows only what the new activity produced.
 */
package de.bridarix.ddrbilderquiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the launcher does, with Robolectric as its host, and prints what each screen
 * shows: mvn test -Dtest=StartApp. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		View startButton = main.findViewById(R.id.startGameButton);
		// Polls up to 200 times at 50 ms, about ten seconds, idling the main looper so posted work
		// can reveal the button; if it never appears, the run goes on anyway.
		for (int i = 0; i < 200 && startButton.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		print(main);
		startButton.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		System.out.println("tapped startGameButton, started " + next.getComponent().getShortClassName());
		// Forgets the first screen's dialogs so the next print lists only the new activity's.
		ShadowDialog.reset();
		print(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
	}

	private static void print(Activity activity) {
		// Runs pending main-looper tasks first, so dialogs and toasts from posted work are
		// recorded before printing.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
		printViews(activity.getWindow().getDecorView());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				AlertDialog alert = (AlertDialog) dialog;
				System.out.println("dialog: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());
				for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
					Button button = alert.getButton(which);
					if (button != null && button.getVisibility() == View.VISIBLE) {
						System.out.println("  button: " + button.getText());
					}
				}
			}
		}
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			// Cleared so this toast is not printed again for the next screen.
			ShadowToast.reset();
		}
	}

	private static void printViews(View view) {
		// A hidden or gone view is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// App resource ids carry package byte 0x7f in their top eight bits, e.g. 0x7f0a0012 >>> 24
		// is 0x7f; framework ids and views with no id (-1) are not printed.
		if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + " " + view.getClass().getSimpleName() + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printViews(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
