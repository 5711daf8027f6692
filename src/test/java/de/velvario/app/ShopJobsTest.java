/*
 * Drives the shop flow end to end under Robolectric. Each test opens the shop from the main
 * screen's drawer, solves the captcha and fills the steps, checking views, dialogs and started
 * intents along the way. Requests go to a server started once for the class. disconnect swaps
 * HttpRequest's connection factory so that every request throws, and reconnect, which also runs
 * after each test, puts the default back. The app answers on background threads, so every wait
 * goes through the polling await, which idles the main looper between checks.
 */
package de.velvario.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.velvario.app.gui.MainActivity;
import de.velvario.app.gui.ShopActivity;
import de.velvario.app.gui.ShopAgbActivity;
import de.velvario.app.gui.ShopStep1Fragment;
import de.velvario.app.gui.ShopStep2Fragment;
import de.velvario.app.gui.ShopStep3Fragment;
import de.velvario.app.gui.ShopStep4Fragment;
import de.velvario.app.gui.ShopStep5Fragment;
import de.velvario.stubs.ShopBackend;
import de.velvario.stubs.StandInServer;

/** The shop jobs, each started from the main screen's shop item, against the shop stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

	/**
	 * Written with spaces, as a user types it; stepDetails checks that the field shows it
	 * unchanged after recreation.
	 */
	private static final String IBAN = "DE89 3704 0044 0532 0130 00";

	/**
	 * Kept so tests can recreate the activity as on a rotation; shop must then be reassigned from
	 * recreate().get(), because the old instance is gone.
	 */
	private ActivityController<ShopActivity> controller;
	private ShopActivity shop;

	@BeforeClass
	public static void startServer() {
		// Runs once per class, so all tests share the server and the captcha state that
		// ShopBackend reports.
		StandInServer.start();
	}

	@After
	public void reconnect() {
		// Restores the default factory even when a test fails after disconnect, so the next test
		// has the network again; errors also calls it directly to go back online mid-test.
		HttpRequest.setConnectionFactory(HttpRequest.ConnectionFactory.DEFAULT);
	}

	/** Every request of the shop fails as with a lost connection. */
	private static void disconnect() {
		// HttpRequest keeps the factory statically, so this reaches requests from every thread
		// until reconnect runs.
		HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
			public HttpURLConnection create(URL url) throws IOException {
				throw new ConnectException("Netz weg");
			}

			// Both overloads throw, so requests fail with or without a proxy; "Netz weg" is the
			// message that errors later finds in the failure dialog.
			public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
				throw new ConnectException("Netz weg");
			}
		});
	}

	@Test
	public void order() throws Exception {
		toSummary();
		assertEquals("Herr", text(R.id.summary_sallutation));
		assertEquals("Muster", text(R.id.summary_name));
		assertEquals("Hauptstraße", text(R.id.summary_street));
		assertEquals("Bank mit BLZ 37040044", text(R.id.summary_bankname));
		assertEquals("max@mail.example", text(R.id.summary_email));
		// Read from a string resource, so the check follows the resource and not a fixed amount.
		String price = shop.getString(R.string.price_july_2016);
		assertTrue(text(R.id.textView2).contains(price) && text(R.id.submit).contains(price));
		((CheckBox) shop.findViewById(R.id.summary_agb)).setChecked(true);
		// The terms box is checked first; errors shows that submitting with it unchecked only
		// brings up the terms popup.
		submit(ShopStep5Fragment.class);
		assertTrue(text(R.id.fragment_shop_step_5_content).contains(price));
		// On step 5 the same submit id finishes the activity instead of sending again.
		shop.findViewById(R.id.submit).performClick();
		assertTrue(shop.isFinishing());
	}

	@Test
	public void errors() throws Exception {
		// Going offline before opening makes the first captcha load fail; the image button is then
		// enabled again and the progress bar is hidden.
		disconnect();
		openShop();
		View image = shop.findViewById(R.id.imageButton);
		await(image::isEnabled);
		assertEquals("no captcha: a tap on the image loads one", View.GONE,
				shop.findViewById(R.id.captcha_progressBar).getVisibility());
		reconnect();
		image.performClick();
		// lost is a correct code, but it is sent while offline; the test then waits for the image
		// button to be enabled again, so a fresh captcha must be loaded.
		String lost = awaitCaptcha();
		disconnect();
		solveCaptcha(lost);
		await(image::isEnabled);
		reconnect();
		image.performClick();
		String first = awaitCaptcha();
		// A wrong code must show the error and bring a new captcha, so second differs from first
		// and only second is accepted.
		solveCaptcha("falsch");
		awaitError("Sicherheitscode ist falsch");
		String second = awaitCaptcha();
		assertNotEquals(first, second);
		solveCaptcha(second);
		await(ShopStep1Fragment.class);
		fillStep1();
		// An empty first name and an impossible date (31 February) are sent together; the error
		// must name both problems.
		type(R.id.shop_step1_firstname, "");
		type(R.id.shop_step1_dateofbirth, "31.02.1980");
		shop.findViewById(R.id.submit).performClick();
		awaitError("Vornamen");
		assertTrue(text(R.id.error).contains("TT.MM.JJJJ"));
		fillStep1();
		submit(ShopStep2Fragment.class);
		// "1011" has four digits, so the five-digit postcode rule rejects it and the flow stays on
		// step 2.
		address(R.id.fragment_shop_step2_primary_address_container, "Hauptstraße", "7", "1011", "Berlin");
		shop.findViewById(R.id.submit).performClick();
		awaitError("fünfstellig");
		assertTrue(current() instanceof ShopStep2Fragment);
		address(R.id.fragment_shop_step2_primary_address_container, "Hauptstraße", "7", "10115", "Berlin");
		View plus = shop.findViewById(R.id.fragment_shop_step_2_button_add_2ndAddressField);
		// The first tap shows the second address block, and the second tap at 146 hides it again.
		plus.performClick();
		address(R.id.fragment_shop_step2_secondary_address_container, "Zweite Gasse", "", "", "");
		plus.performClick();
		// The hidden second address is not sent, so its missing fields are no error.
		submit(ShopStep3Fragment.class);
		fillStep3();
		type(R.id.shop_mail_address_confirmation, "moritz@mail.example");
		shop.findViewById(R.id.submit).performClick();
		awaitError("stimmen nicht überein");
		type(R.id.shop_mail_address_confirmation, "max@mail.example");
		submit(ShopStep4Fragment.class);
		shop.findViewById(R.id.submit).performClick();
		assertEquals(shop.getString(R.string.agb_popup), dialogMessage());
		((CheckBox) shop.findViewById(R.id.summary_agb)).setChecked(true);
		// Sending the summary offline replaces the terms popup with a dialog holding the exception
		// message; the await below waits until the message changes.
		disconnect();
		shop.findViewById(R.id.submit).performClick();
		await(() -> !shop.getString(R.string.agb_popup).equals(dialogMessage()));
		assertTrue(dialogMessage().contains("Netz weg"));
		// Checked after the failure dialog has appeared, so the overlay must be hidden on failure
		// too, not only on success.
		assertEquals("the step can be sent again", View.GONE,
				shop.findViewById(R.id.shop_loading_overlay).getVisibility());
		reconnect();
		// Online again, the same summary goes through to step 5.
		submit(ShopStep5Fragment.class);
		// Turned after the order: back leaves the shop and leads to no second order.
		shop = controller.recreate().get();
		shop.onBackPressed();
		assertTrue(shop.isFinishing());
	}

	@Test
	public void stepDetails() throws Exception {
		openShop();
		solveCaptcha(awaitCaptcha());
		await(ShopStep1Fragment.class);
		fillStep1();
		((Spinner) shop.findViewById(R.id.spinner)).setSelection(1);
		((View) shop.findViewById(R.id.shop_step1_maidennames).getParent()).findViewWithTag(
				shop.getString(R.string.shop_step1_former_names)).performClick();
		assertEquals(shop.getString(R.string.shop_step1_former_names_help), dialogMessage());
		assertEquals(shop.getString(R.string.shop_step1_former_names),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		submit(ShopStep2Fragment.class);
		// The two add buttons reveal the extra address blocks, so the secondary, tertiary and
		// quaternary containers can be filled.
		shop.findViewById(R.id.fragment_shop_step_2_button_add_2ndAddressField).performClick();
		shop.findViewById(R.id.fragment_shop_step_2_button_add_3rdAddressField).performClick();
		address(R.id.fragment_shop_step2_primary_address_container, "Hauptstraße", "7", "10115", "Berlin");
		address(R.id.fragment_shop_step2_secondary_address_container, "Zweite Gasse", "2", "20095", "Hamburg");
		address(R.id.fragment_shop_step2_tertiary_address_container, "Dritter Weg", "3", "80331", "München");
		address(R.id.fragment_shop_step2_quaternary_address_container, "Vierter Ring", "4", "50667", "Köln");
		submit(ShopStep3Fragment.class);

		TextView iban = (TextView) shop.findViewById(R.id.fragment_shop_step_3_iban);
		View check = shop.findViewById(R.id.fragment_shop_step_3_iban_check_iv);
		// The IBAN check runs on focus change: focus the field, type, then move focus to the mail
		// field.
		iban.requestFocus();
		// This number is expected to be rejected, so the error must name it invalid and the check
		// icon must stay hidden.
		type(R.id.fragment_shop_step_3_iban, "DE00370400440532013000");
		shop.findViewById(R.id.shop_mail_address).requestFocus();
		awaitError("ungültig");
		assertNotEquals(View.VISIBLE, check.getVisibility());
		iban.requestFocus();
		type(R.id.fragment_shop_step_3_iban, IBAN);
		shop.findViewById(R.id.shop_mail_address).requestFocus();
		await(() -> check.getVisibility() == View.VISIBLE);
		// For a valid IBAN, the BIC field shows the bank line that the summary later repeats.
		assertEquals("Bank mit BLZ 37040044", text(R.id.fragment_shop_step_3_bic));

		shop.findViewById(R.id.ibanImageButton).performClick();
		// The dialog can only be reached through the private field ibanInfoDialog, so renaming
		// that field breaks this test.
		Field field = ShopStep3Fragment.class.getDeclaredField("ibanInfoDialog");
		field.setAccessible(true);
		Dialog ibanInfo = (Dialog) field.get(current());
		WebView web = (WebView) ibanInfo.findViewById(R.id.webview);
		assertEquals(DebugVelvario.getIbanInfoUrl(), shadowOf(web).getLastLoadedUrl());
		// Progress 100 acts as a finished page load; the dialog must still be showing after it.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertTrue(ibanInfo.isShowing());
		ibanInfo.dismiss();

		// Turned, say: the new activity keeps the data of the steps.
		shop = controller.recreate().get();
		// After recreation, back from step 3 leads to the captcha again; once a new captcha is
		// solved, step 1 and the later steps must show the kept data.
		shop.onBackPressed();
		solveCaptcha(awaitCaptcha());
		await(ShopStep1Fragment.class);
		assertEquals("Frau", ((Spinner) shop.findViewById(R.id.spinner)).getSelectedItem().toString());
		submit(ShopStep2Fragment.class);
		assertEquals(View.VISIBLE, shop.findViewById(R.id.fragment_shop_step2_2ndAddressField).getVisibility());
		assertEquals(View.VISIBLE, shop.findViewById(R.id.fragment_shop_step2_3rdAddressField).getVisibility());
		assertEquals("Zweite Gasse", addressField(R.id.fragment_shop_step2_secondary_address_container));
		assertEquals("Dritter Weg", addressField(R.id.fragment_shop_step2_tertiary_address_container));
		assertEquals("Vierter Ring", addressField(R.id.fragment_shop_step2_quaternary_address_container));
		submit(ShopStep3Fragment.class);
		assertEquals(IBAN, text(R.id.fragment_shop_step_3_iban));

		// Rollback returns to step 1 with the data kept, as the last name shows.
		shop.findViewById(R.id.shop_rollback).performClick();
		await(ShopStep1Fragment.class);
		assertEquals("Muster", text(R.id.shop_step1_lastname));
		// Quick exit must leave with RESULT_CANCELED and finish the activity.
		shop.findViewById(R.id.shop_quickexit).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(shop).getResultCode());
		assertTrue(shop.isFinishing());
	}

	@Test
	public void shopAgb() throws Exception {
		toSummary();
		// Robolectric records the started intent without starting it, so the terms activity is
		// built by hand from that intent.
		shop.findViewById(R.id.summary_agb_text).performClick();
		Intent intent = shadowOf(shop).getNextStartedActivity();
		ShopAgbActivity agb = Robolectric.buildActivity(ShopAgbActivity.class, intent).setup().get();
		WebView web = (WebView) agb.findViewById(R.id.webView);
		assertEquals(agb.getString(R.string.agb_agb_shop), shadowOf(web).getLastLoadedUrl());

		// Share must offer a chooser that wraps a PDF stream pointing at a file copy of the asset.
		shadowOf(agb).clickMenuItem(R.id.menu_item_share);
		Intent chooser = shadowOf(agb).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", share.getType());
		File copy = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// available() is taken as the full size; asserting that read returned that many bytes
		// makes a short read fail instead of comparing a partly filled buffer.
		try (InputStream asset = agb.getAssets().open("agbMai16.PDF")) {
			byte[] expected = new byte[asset.available()];
			assertEquals(expected.length, asset.read(expected));
			assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
		}
		// The copy is overwritten with one byte; a second share must reuse the file, so its length
		// stays 1.
		Files.write(copy.toPath(), new byte[] { 1 });
		shadowOf(agb).clickMenuItem(R.id.menu_item_share);
		assertNotNull(shadowOf(agb).getNextStartedActivity());
		assertEquals("copied once only", 1, copy.length());
	}

	/** Taps the shop item of the left drawer and opens the shop with the intent it starts. */
	private void openShop() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView navigation = (ListView) main.findViewById(R.id.drawer_left_lv_navigation);
		// Position 3 of the drawer list is the shop item; getView builds that row so
		// performItemClick has a view, and the id argument is also 3.
		navigation.performItemClick(navigation.getAdapter().getView(3, null, navigation), 3, 3);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs the activity through create, start and resume, so its views and first
		// fragment exist before the test uses them.
		controller = Robolectric.buildActivity(ShopActivity.class, intent).setup();
		shop = controller.get();
	}

	/** Captcha and steps 1 to 3 with good data, up to the summary. */
	private void toSummary() throws Exception {
		openShop();
		solveCaptcha(awaitCaptcha());
		await(ShopStep1Fragment.class);
		fillStep1();
		submit(ShopStep2Fragment.class);
		address(R.id.fragment_shop_step2_primary_address_container, "Hauptstraße", "7", "10115", "Berlin");
		submit(ShopStep3Fragment.class);
		fillStep3();
		submit(ShopStep4Fragment.class);
	}

	/** Waits for the captcha image; gives the code it shows, read off as a user would. */
	private String awaitCaptcha() throws Exception {
		// captcha_input is null until the captcha view is attached; an enabled field means the
		// captcha has loaded.
		await(() -> shop.findViewById(R.id.captcha_input) != null && shop.findViewById(R.id.captcha_input).isEnabled());
		// The code comes from ShopBackend rather than from the image.
		return ShopBackend.currentCaptchaCode();
	}

	private void solveCaptcha(String code) {
		type(R.id.captcha_input, code);
		shop.findViewById(R.id.submit).performClick();
	}

	private void fillStep1() {
		type(R.id.shop_step1_firstname, "Max");
		type(R.id.shop_step1_lastname, "Muster");
		type(R.id.shop_step1_dateofbirth, "01.02.1980");
	}

	private void fillStep3() {
		type(R.id.fragment_shop_step_3_iban, IBAN);
		type(R.id.shop_mail_address, "max@mail.example");
		type(R.id.shop_mail_address_confirmation, "max@mail.example");
		((CheckBox) shop.findViewById(R.id.fragment_shop_step_3_checkbox)).setChecked(true);
	}

	private void address(int container, String street, String number, String postcode, String city) {
		View block = shop.findViewById(container);
		((TextView) block.findViewById(R.id.shop_address_street)).setText(street);
		((TextView) block.findViewById(R.id.shop_address_house_number)).setText(number);
		((TextView) block.findViewById(R.id.shop_address_postal_code)).setText(postcode);
		((TextView) block.findViewById(R.id.shop_address_city)).setText(city);
	}

	private String addressField(int container) {
		return ((TextView) shop.findViewById(container).findViewById(R.id.shop_address_street)).getText().toString();
	}

	private void submit(Class<? extends Fragment> next) throws Exception {
		shop.findViewById(R.id.submit).performClick();
		// Waits for the next step, not just for the click, because submitting can go through the
		// server on a background thread.
		await(next);
	}

	private void await(Class<? extends Fragment> step) throws Exception {
		// Requires isResumed as well as the type, so the step's views are in place before the test
		// types into them.
		await(() -> step.isInstance(current()) && current().isResumed());
	}

	private void awaitError(String part) throws Exception {
		// Both conditions are needed: the error view can be visible with an older message while
		// the new answer is still pending.
		await(() -> shop.findViewById(R.id.error).getVisibility() == View.VISIBLE && text(R.id.error).contains(part));
	}

	/** Lets the app's background threads answer and runs what they post to the main thread. */
	private static void await(BooleanSupplier done) throws Exception {
		// At most 500 rounds of 20 ms, about 10 seconds, before the final assert fails. The
		// condition is checked before each sleep, so a condition that is already true returns
		// without idling.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private Fragment current() {
		return shop.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private String dialogMessage() {
		// Idling first lets a dialog posted to the main thread appear; the method returns null
		// when no dialog is showing.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
	}

	/**
	 * setText sets the text directly with no key events; text watchers still fire, but focus does
	 * not move.
	 */
	private void type(int id, String text) {
		((TextView) shop.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) shop.findViewById(id)).getText().toString();
	}
}
