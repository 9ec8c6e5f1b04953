/*
 * Checks the coin shop from the game screen against a store simulated by IabHelper.OWNED. Tests
 * fill that map before starting the game, and it is cleared after each test so that one test's
 * purchase does not reach the next.
 */
package de.bridarix.ddrbilderquiz;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoinShopTest {

	@After
	public void emptyTheStore() {
		IabHelper.OWNED.clear();
	}

	private static ListView openShop(GameActivity game) {
		game.findViewById(R.id.coinsButton).performClick();
		// The shop is the newest dialog after the coins button is tapped, and its product list is
		// looked up inside that dialog.
		return (ListView) App.latestDialog().findViewById(R.id.listview_products);
	}

	@Test
	public void shopListsTheSixProductsAndCancels() {
		GameActivity game = App.startGame();
		ListView products = openShop(game);
		String[] titles = {"100", "300", "500", "1000", "2500", "5000"};
		assertEquals(6, products.getAdapter().getCount());
		for (int i = 0; i < 6; i++) {
			TextView title = products.getAdapter().getView(i, null, products).findViewById(R.id.product_title);
			assertEquals(titles[i] + " Münzen", title.getText().toString());
		}
		AlertDialog shop = App.latestDialog();
		App.click(shop, BUTTON_NEGATIVE);
		assertFalse(shop.isShowing());
	}

	@Test
	public void buyingAnswersUnpaidAndLeavesTheTokens() {
		GameActivity game = App.startGame();
		ListView products = openShop(game);
		// Taps the third product (500 coins); the shop is expected to close without paying
		// anything.
		products.performItemClick(null, 2, 2);
		App.idle();
		assertFalse(App.latestDialog().isShowing());
		// The default of 100 lets this pass whether TOKENS was never written or was written as the
		// starting 100.
		assertEquals(100, App.prefs().getInt("TOKENS", 100));
		assertEquals("100", ((TextView) game.findViewById(R.id.tokensTextGame)).getText().toString());
	}

	@Test
	public void anOwnedPurchaseIsConsumedAndPaidOutOnTheNextStart() {
		// A 300-coin purchase owned before start is expected to be consumed during start: 100
		// starting tokens plus 300 gives 400, and the owned map ends empty.
		IabHelper.OWNED.put("coins_300", new Purchase("coins_300"));
		GameActivity game = App.startGame();
		assertEquals(400, App.prefs().getInt("TOKENS", 0));
		assertEquals("400", ((TextView) game.findViewById(R.id.tokensTextGame)).getText().toString());
		assertTrue(IabHelper.OWNED.isEmpty());
	}
}
