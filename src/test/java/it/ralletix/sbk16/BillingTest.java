/*
 * Each test launches the game against files served from stubs/server and waits for nativeInitGame.
 * It then drives purchases through Launcher's static methods and waits for the matching line in
 * the engine call log. StandInBillingService is told which products exist and which purchases are
 * owned. For signature checks, ownKey builds a key pair and swaps the Launcher's billing helper
 * for one that verifies with its public key, so purchases signed by sign pass and others are
 * dropped.
 */
package it.ralletix.sbk16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.StandInBillingService;

import it.ralletix.sbk16.host.Host;
import it.ralletix.sbk16.services.InAppBillingInterface;
import it.ralletix.sbk16.util.IabHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

// In-app products through Launcher's static entry points, against the Play Store's billing stand-in.
@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	private Launcher launcher;

	/**
	 * Idling the main looper after init runs whatever the launch posted, so each test starts from
	 * a settled activity.
	 */
	@Before
	public void launch() throws Exception
	{
		Host.install();
		Host.serve(new File("stubs/server"));
		launcher = Host.launch().get();
		await("nativeInitGame()");
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void detailsOfRegisteredItemsReachTheEngine() throws Exception
	{
		// The price is given in micros, 990000, and reaches the engine unchanged.
		StandInBillingService.addProduct("gold", "Gold", "A pile of gold", "EUR", 990000);
		Launcher.addItem("gold", true);
		Launcher.getItemsInfo();
		await("setInfo(gold, Gold, A pile of gold, EUR, 990000)");
	}

	@Test
	public void unpaidPurchaseIsCancelled() throws Exception
	{
		// Cancelling reaches the engine as purchaseCancelled even with null data, since the cancel
		// code is checked first.
		Launcher.purchaseItem("car", false);
		ShadowActivity.IntentSenderRequest request = shadowOf(launcher).getLastIntentSenderRequest();
		shadowOf(launcher).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
		await("purchaseCancelled(car)");
	}

	@Test
	public void ownedNonConsumableIsReportedOnPurchase() throws Exception
	{
		// The item is already owned before the purchase, so the engine hears of it on the attempt,
		// both as a purchase and as a checked non-consumable.
		StandInBillingService.setOwned(purchase("bike"), "unchecked");
		Launcher.purchaseItem("bike", false);
		await("notifyPurchase(bike)");
		assertTrue(Host.engineLog().contains("nonConsumableItemPurchaseChecked(bike)"));
	}

	@Test
	public void restoreConsumesConsumablesAndReportsOthers() throws Exception
	{
		KeyPair keys = ownKey();
		StandInBillingService.setOwned(purchase("fuel"), sign(keys, purchase("fuel")));
		StandInBillingService.setOwned(purchase("track"), sign(keys, purchase("track")));
		Launcher.addItem("fuel", true);
		Launcher.addItem("track", false);
		// With false, the consumable fuel is reported while the non-consumable track is only
		// checked. With true, track is reported too. The items are registered again before the
		// second check.
		Launcher.checkItemsPurchased(false);
		await("notifyPurchase(fuel)");
		assertTrue(Host.engineLog().contains("nonConsumableItemPurchaseChecked(track)"));
		assertFalse(Host.engineLog().contains("notifyPurchase(track)"));
		Launcher.addItem("fuel", true);
		Launcher.addItem("track", false);
		Launcher.checkItemsPurchased(true);
		await("notifyPurchase(track)");
		// An equal first and last index means notifyPurchase(fuel) appears once, so the second
		// check does not report it again.
		assertEquals(Host.engineLog().indexOf("notifyPurchase(fuel)"), Host.engineLog().lastIndexOf("notifyPurchase(fuel)"));
	}

	@Test
	public void purchaseWhoseSignatureFailsIsNotReported() throws Exception
	{
		KeyPair keys = ownKey();
		Launcher.purchaseItem("boat", false);
		ShadowActivity.IntentSenderRequest request = shadowOf(launcher).getLastIntentSenderRequest();
		// The boat result carries boat's JSON with bike's signature, so verification fails and the
		// engine gets the helper's message.
		shadowOf(launcher).callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchase("boat")).putExtra("INAPP_DATA_SIGNATURE", sign(keys, purchase("bike"))));
		await("notifyError(boat, Signature verification failed.)");
		StandInBillingService.setOwned(purchase("kart"), sign(keys, purchase("kart")));
		// van is owned with kart's signature, so the purchase query drops it and only kart is
		// reported.
		StandInBillingService.setOwned(purchase("van"), sign(keys, purchase("kart")));
		Launcher.addItem("kart", false);
		Launcher.addItem("van", false);
		Launcher.checkItemsPurchased(true);
		await("notifyPurchase(kart)");
		// The pattern matches only lines with a bare (boat) or (van), such as notifyPurchase(van).
		// notifyError(boat, ...) has more inside its parentheses and does not match.
		assertFalse(String.join("\n", Host.engineLog()).matches("(?s).*\\((boat|van)\\).*"));
	}

	private static String purchase(String sku)
	{
		// Holds the two fields Purchase reads, plus a purchase state.
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\",\"purchaseState\":0}";
	}

	private static String sign(KeyPair keys, String json) throws Exception
	{
		// Signs with SHA1withRSA over the same bytes that verifiedPurchase checks; NO_WRAP Base64
		// still decodes with Base64.DEFAULT.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(json.getBytes());
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	// The test's own key pair; the launched game's billing helper is swapped for one that checks with its public key.
	private KeyPair ownKey() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		IabHelper helper = new IabHelper(launcher, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		// Idling lets the bind finish, so the helper keeps the service before it is swapped in; a
		// helper without one throws in checkSetup.
		helper.startSetup(result -> {});
		shadowOf(Looper.getMainLooper()).idle();
		Field billing = Launcher.class.getDeclaredField("inAppBillingInterface");
		billing.setAccessible(true);
		Field field = InAppBillingInterface.class.getDeclaredField("mHelper");
		field.setAccessible(true);
		// Replaces mHelper inside the Launcher's inAppBillingInterface, so later purchases are
		// verified with the test key.
		field.set(billing.get(launcher), helper);
		return keys;
	}

	private static void await(String line)
	{
		// Fails with the awaited line as its message when settleUntil's condition is not met
		// within the 20000 limit.
		assertTrue(line, Host.settleUntil(() -> Host.engineLog().contains(line), 20000));
	}
}
