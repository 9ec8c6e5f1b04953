package de.bridarix.ddrbilderquiz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the solved level's ANSWER, the reward unless the answer was BOUGHT, a word when every level
 * is done (FINISH) and, with HAS_ADD, the add's text and logo and a button that opens its link.
 */
public class LevelSolvedDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle data = getArguments();
		StringBuilder message = new StringBuilder(data.getString("ANSWER"));
		if (!data.getBoolean("BOUGHT")) {
			message.append("\n").append(getString(R.string.level_solved_reward, getResources().getInteger(R.integer.TOKENS_LEVEL_DONE)));
		}
		if (data.getBoolean("FINISH")) {
			message.append("\n").append(getString(R.string.level_solved_finish));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.level_solved_title)
				.setPositiveButton(R.string.ok, null);
		if (data.getBoolean("HAS_ADD")) {
			message.append("\n\n").append(data.getString("ADD_TEXT"));
			try {
				InputStream logo = getActivity().getAssets().open(data.getString("ADD_LOGO"));
				builder.setIcon(Drawable.createFromStream(logo, null));
				logo.close();
			} catch (IOException e) {
				// no logo, the text stands alone
			}
			final String link = data.getString("ADD_LINK");
			builder.setNeutralButton(R.string.add_open, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				}
			});
		}
		return builder.setMessage(message).create();
	}
}
