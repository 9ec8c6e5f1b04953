package de.bridarix.ddrbilderquiz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks whether to spend tokens on solving: MODE 0 the whole level, MODE 1 one letter. Yes hands
 * the mode to the activity, which implements GenericSolveDialogListener; no closes the dialog.
 */
public class GenericSolveDialog extends DialogFragment {

	public interface GenericSolveDialogListener {
		void onGenericSolveDialogSolveSomething(DialogFragment dialog, int solveMode);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int mode = getArguments().getInt("MODE");
		String question = mode == 0
				? getString(R.string.solve_level_question, getResources().getInteger(R.integer.TOKENS_LEVEL_SOLVE))
				: getString(R.string.solve_letter_question, getResources().getInteger(R.integer.TOKENS_LETTER_SOLVE));
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_name)
				.setMessage(question)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						((GenericSolveDialogListener) getActivity()).onGenericSolveDialogSolveSomething(GenericSolveDialog.this, mode);
					}
				})
				.setNegativeButton(R.string.no, null)
				.create();
	}
}
