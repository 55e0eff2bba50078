/*
 * Holds cards from folders under stubs/cards to a Robolectric NFC adapter and checks the card-side
 * reports of CardCommunicationHandler and the files it reads. setUp enables NFC, creates an
 * activity, stores it in Cardlink's static field and records each callback as a string. scan
 * starts the handler's NFC scan and then dispatches the folder card as a discovered tag. tearDown
 * closes the handler, removes the card and clears the field.
 */
package de.sellero.health.service.cardlink.sdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import de.dranovia.ti.cardreader.provider.nfc.entities.FolderCard;
import de.sellero.health.service.cardlink.sdk.card.CommandApdu;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The scan's card side: a card held to the phone, through NfcHandlerAndroid and CardCommunicationHandler. */
@RunWith(RobolectricTestRunner.class)
public class CardScanTest {
  /**
   * Synchronized because APDU answers can arrive on another thread while the test reads the list.
   */
  private final List<String> events = Collections.synchronizedList(new ArrayList<>());
  private CardCommunicationHandler card;
  private NfcAdapter adapter;

  @Before
  public void setUp() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_NFC, true);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    adapter = NfcAdapter.getDefaultAdapter(activity);
    shadowOf(adapter).setEnabled(true);
    setActivity(activity);
    // Each callback is recorded as its method name, followed by the second argument when there are
    // arguments; an APDU answer with id "3" is recorded as "onApduResponse 3".
    card = new CardCommunicationHandler((ICardCommunicationCallback) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {ICardCommunicationCallback.class},
        (proxy, method, args) -> events.add(method.getName() + (args == null ? "" : " " + args[1])) ? null : null));
  }

  @After
  public void tearDown() throws Exception {
    // The handler is closed before the card is removed and the activity cleared, so no scan is
    // left on the next test's adapter.
    card.close(false);
    FolderCard.remove();
    setActivity(null);
  }

  private static void setActivity(Activity activity) throws Exception {
    // The static field is set by reflection, and tearDown sets it to null so the next test does
    // not keep this activity.
    Field field = Cardlink.class.getDeclaredField("activity");
    field.setAccessible(true);
    field.set(null, activity);
  }

  private void scan(String folder, String can) {
    card.getNfcHandler().startScan(can);
    // The scan is started before the tag is dispatched, so the handler is listening when the card
    // arrives.
    shadowOf(adapter).dispatchTagDiscovered(FolderCard.hold(new File("stubs/cards/" + folder)));
  }

  @Test
  public void healthCardGivesTrustedChannelAndItsFilesUntilRemoved() throws Exception {
    scan("sample", "123123");
    // The reports are asserted right after the dispatch returns, so they must arrive within that
    // call.
    assertEquals(asList("onCardDetected", "onTrustedChannelEstablished"), events);
    // readGdo gives base64 of the card's EF.GDO bytes, compared here with the file itself.
    assertArrayEquals(Files.readAllBytes(Paths.get("stubs/cards/sample/EF.GDO")),
        Base64.getDecoder().decode(card.readGdo()));
    assertEquals("Musterstraße", UtilsKt.extractStreet(card.readPersonalData()));
    assertEquals("20240101", UtilsKt.extractVB(card.readInsuredData()));

    FolderCard.remove();
    // After removal onCardRemoved is the third report, and readGdo gives an empty string instead
    // of failing.
    assertEquals("onCardRemoved", events.get(2));
    assertEquals("", card.readGdo());
  }

  /** APDUs from the server in quick succession reach the card one after the other, in order. */
  @Test
  public void serverApdusAreAnsweredInTheOrderSent() throws Exception {
    scan("sample", "123123");
    List<String> sent = new ArrayList<>(asList("onCardDetected", "onTrustedChannelEstablished"));
    for (int i = 1; i <= 20; i++) {
      // Sends the same command twenty times with ids "1" to "20", without waiting for any answer.
      card.sendCommandApduAsync(new CommandApdu(0, 0xb0, 0x84, 0, null, 65536), "" + i);
      sent.add("onApduResponse " + i);
    }
    // Waits up to 5 s until as many reports as expected have arrived, then compares the whole
    // list, so order is checked as well as count.
    for (long end = System.currentTimeMillis() + 5_000; events.size() < sent.size() && System.currentTimeMillis() < end; ) {
      Thread.sleep(10);
    }
    assertEquals(sent, events);
  }

  @Test
  public void otherCardIsNoHealthCard() {
    // The smcb-sample card is detected but is reported as no health card, and nothing further
    // follows.
    scan("smcb-sample", "123123");
    assertEquals(asList("onCardDetected", "onNotHealthCard"), events);
  }

  @Test
  public void wrongCanFailsAuthentication() {
    // 654321 is not the card's CAN of 123123, so authentication fails right after detection.
    scan("sample", "654321");
    assertEquals(asList("onCardDetected", "onAuthenticationFailed"), events);
  }
}
