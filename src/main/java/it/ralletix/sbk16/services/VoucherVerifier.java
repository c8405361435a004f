package it.ralletix.sbk16.services;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import it.ralletix.sbk16.Launcher;

/**
 * Bridge between the native game code and the voucher dialogs. The engine checks the typed codes itself,
 * with the key that getPrivateKey hands it.
 */
public class VoucherVerifier {

	// Key the engine checks vouchers with
	private static final String PRIVATE_KEY = "YOUR_VOUCHER_PRIVATE_KEY";

	// Activity that shows the dialogs
	private Launcher mGame = null;

	public VoucherVerifier(Launcher gameActivity) {
		mGame = gameActivity;
	}

	public String getPrivateKey() {
		return PRIVATE_KEY;
	}

	// Asks for a code; the typed code goes to the engine when the user confirms
	public void showVoucherRequest(final String title, final String message) {
		mGame.runOnUiThread(new Runnable() {
			public void run() {
				final EditText input = new EditText(mGame);
				new AlertDialog.Builder(mGame)
					.setTitle(title)
					.setMessage(message)
					.setView(input)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							notifyVoucherCode(input.getText().toString());
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
			}
		});
	}

	public void showVoucherError(final String title, final String message) {
		mGame.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mGame)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			}
		});
	}

	// Native methods
	public static native void notifyVoucherCode(String code);
}
