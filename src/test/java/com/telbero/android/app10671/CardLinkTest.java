/*
 * Runs whole card-link sessions from JavaScript lines against a CardlinkServer that is started
 * once for the class, then checks what the bridge log records. Each test resets the shared server
 * settings and the log, launches the app through calls, and then waits on log lines. The helpers
 * next, event, state and error read those lines in order through the seen cursor, while until
 * polls a condition and idles calls between checks. Later tests open the socket directly or go
 * through the keystore variant over mutual TLS. After each test the SDK is shut down, any card is
 * taken away and the log hook is removed.
 */
package com.telbero.android.app10671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;

import cardlink.server.CardlinkServer;
import cardlink.server.Settings;
import com.facebook.react.bridge.BridgeLog;
import de.dranovia.ti.cardreader.provider.nfc.entities.FolderCard;
import de.dranovia.ti.openhealthcard.events.request.RequestPaceKeyEvent;
import de.sellero.health.service.cardlink.sdk.Cardlink;
import de.sellero.health.service.cardlink.sdk.CardlinkInternal;
import de.sellero.health.service.cardlink.sdk.Credentials;
import de.sellero.health.service.cardlink.sdk.Log;
import de.sellero.health.service.cardlink.sdk.LogLevel;
import de.sellero.health.service.cardlink.sdk.websocket.IWebSocketCallback;
import de.sellero.health.service.cardlink.sdk.websocket.WebSocketHandler;
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** CardLink sessions through SharpmindCardLinkModule (and the SDK's keystore call) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardLinkTest {
  /**
   * The trailing dot lets MODULE + "method(...)" form a call, and log lines read "[promise] " +
   * MODULE + "method resolve ...".
   */
  private static final String MODULE = "SharpmindCardLinkModule.";
  private static final String URL = "https://localhost:28443/";
  /**
   * The same SMS request line is used by every test that needs the SMS step; the code it produces
   * is read back from the server by smsCode.
   */
  private static final String SMS = MODULE + "requestSmsToken(\"+4915112345678\", \"Pharmacy\", \"Code {code}\", \"New code {code}\")";
  /**
   * Shared by all tests, so launch resets every setting a test may change before the next test
   * runs.
   */
  private static CardlinkServer server;
  @Rule public final TestName test = new TestName();
  private Calls calls;
  /**
   * Index of the first bridge log line that next has not yet consumed; JUnit makes a new instance
   * per test, so it starts at 0 just as launch empties the log.
   */
  private int seen;

  @BeforeClass
  public static void startServer() {
    Settings settings = new Settings();
    // 28443 matches URL and the plain WebSocket tests; 28444 is the mutual-TLS port used by the
    // keystore tests.
    settings.setPort(28443);
    settings.setMtlsPort(28444);
    server = new CardlinkServer(settings).start();
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Before
  public void launch() throws Exception {
    // A previous test may have turned SMS off, changed the code or asked for no prescriptions, so
    // the defaults are set again here.
    server.getSettings().setSms(true);
    server.getSettings().setSmsCode("424242");
    server.getSettings().setNoPrescriptions(false);
    // Cleared so smsCode waits for this test's SMS and not for one sent earlier.
    server.setLastSmsCode(null);
    // Emptied so that index 0 is the first line of this test, as seen assumes.
    BridgeLog.LINES.clear();
    // the app's NFC service is made at launch, with or without an adapter
    calls = new Calls().nfc(test.getMethodName().startsWith("nfcAbsent") ? "absent" : "on").launch();
  }

  @After
  public void close() {
    // The SDK is shut down before the card is removed and calls are closed, so that no session
    // outlives the test; clearing ShadowLog.stream undoes the cardErrors hook.
    Cardlink.shutdown();
    FolderCard.remove();
    ShadowLog.stream = null;
    calls.close();
  }

  /**
   * Only suits calls whose promise settles while the line runs, because the reply is whatever log
   * line is last; for example setSettings gives "[promise] <module>.setSettings resolve true".
   * With an empty log it returns "".
   */
  private String js(String line) {
    calls.run(line);
    return BridgeLog.LINES.isEmpty() ? "" : BridgeLog.LINES.get(BridgeLog.LINES.size() - 1);
  }

  /** The auth-token session's WebSocket opens after the SMS step, with no report of its own. */
  private void socketOpen() throws InterruptedException {
    // Reads the SDK's internal handler directly and allows it up to 10 s, because no bridge line
    // marks this step.
    until("the WebSocket", () -> CardlinkInternal.INSTANCE.getCardlinkServerCommunicationHandler()
        .getWebSocketHandler().getState() == WebSocketHandler.State.CONNECTED, 10_000);
  }

  private void until(String what, BooleanSupplier done, long ms) throws InterruptedException {
    // Checks first and sleeps 20 ms between tries, so a condition that is already true returns at
    // once without idling.
    for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); Thread.sleep(20)) {
      // On timeout the message carries every bridge line so far, which shows where the session
      // stopped.
      assertTrue("timed out waiting for " + what + ": " + BridgeLog.LINES, System.currentTimeMillis() < end);
      // Runs pending app work between checks, because many reports only reach the log once it has
      // run.
      calls.idle();
    }
  }

  /** The next line (after those already awaited) starting with prefix; its rest. */
  private String next(String prefix, long ms) throws InterruptedException {
    // Locks the log while scanning it, since other threads append to it; the scan starts at seen
    // so lines already consumed are never matched again.
    until(prefix, () -> {
      synchronized (BridgeLog.LINES) {
        for (int i = seen; i < BridgeLog.LINES.size(); i++) {
          if (BridgeLog.LINES.get(i).startsWith(prefix)) return true;
        }
        return false;
      }
    }, ms);
    while (!BridgeLog.LINES.get(seen).startsWith(prefix)) seen++;
    // Lines that do not match before the hit are consumed too: with a state event at seen and a
    // promise line after it, next("[promise] ") returns the promise's rest, and a later
    // event("onStateChanged") no longer finds that event.
    return BridgeLog.LINES.get(seen++).substring(prefix.length());
  }

  private JSONObject event(String name) throws Exception {
    // The trailing space after the name keeps one event from matching another whose name only
    // starts the same way; the rest of the line must be JSON.
    return new JSONObject(next("[event] " + name + " ", 10_000));
  }

  private void state(String state) throws Exception {
    // Consumes state events until newState matches, skipping any in between; each read may take up
    // to 10 s, so a state that never comes fails inside next.
    while (!event("onStateChanged").getString("newState").equals(state)) { }
  }

  private void error(String name, String expectedAction, long ms) throws Exception {
    JSONObject error = new JSONObject(next("[event] onError ", ms));
    // Both values are compared as one string, so a failure shows the actual name and action
    // together.
    assertEquals(name + " " + expectedAction, error.getString("name") + " " + error.getString("expectedAction"));
  }

  /** startScan, then the card held once the scan listens for cards. */
  private void scan(String can, String card) throws InterruptedException {
    js(MODULE + "startScan(\"" + can + "\")");
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(calls.app);
    // The card is held only once the SDK has subscribed to RequestPaceKeyEvent and the adapter is
    // in reader mode, the two signs that the scan is listening.
    until("the scan", () -> EventBus.getDefault().hasSubscriberForEvent(RequestPaceKeyEvent.class)
        && shadowOf(adapter).isInReaderMode(), 5_000);
    js("card.hold(\"stubs/cards/" + card + "\")");
  }

  /** The code the server "sent" by SMS, once sent. */
  private String smsCode() throws InterruptedException {
    // Waits for the code the server recorded; launch clears it, so a null means no SMS has been
    // sent yet.
    until("the SMS", () -> server.getLastSmsCode() != null, 10_000);
    return server.getLastSmsCode();
  }

  private List<String> states() throws Exception {
    List<String> states = new ArrayList<>();
    // Copies the log before iterating so appends from other threads don't disturb the loop; seen
    // is ignored here, so every state change of the test is listed.
    for (String line : new ArrayList<>(BridgeLog.LINES)) {
      if (line.startsWith("[event] onStateChanged ")) {
        // 23 is the length of "[event] onStateChanged ", with 7 for "[event]", 14 for the name and
        // two spaces.
        states.add(new JSONObject(line.substring(23)).getString("newState"));
      }
    }
    return states;
  }

  @Test
  public void authTokenSessionVerifiesTheSmsScansTheCardAndDeliversThePrescriptions() throws Exception {
    assertEquals("[promise] " + MODULE + "setSettings resolve true", js(MODULE + "setSettings({\"smsEnabled\": true, \"debug\": true})"));
    assertEquals("[promise] " + MODULE + "isNfcEnabled resolve true", js(MODULE + "isNfcEnabled()"));
    // The promise of initializeCardLinkSession settles later, so it is read through next instead
    // of the last line that js returns.
    js(MODULE + "initializeCardLinkSession(\"" + URL + "\", \"token\")");
    assertEquals("resolve true", next("[promise] " + MODULE + "initializeCardLinkSession ", 5_000));
    state("CONNECTED_TO_CARDLINK_SERVER");
    js(SMS);
    state("WAITING_FOR_SMS_TOKEN");
    js(MODULE + "verifySmsToken(\"" + smsCode() + "\")");
    state("VERIFIED_SMS_TOKEN");
    // The scan starts only once the socket is connected; before that the card data would have no
    // open socket to go out on.
    socketOpen();
    scan("123123", "sample");
    assertTrue(event("onPrescriptionTokens").getString("tokens").contains("<Task><id value=\"160.000.000.000.001.01\"/>"));
    assertTrue(event("onPrescriptionBundles").getJSONArray("bundles").getString(0).contains("Ibuprofen"));
    assertEquals("[promise] " + MODULE + "getCurrentState resolve \"FETCHED_PRESCRIPTIONS\"", js(MODULE + "getCurrentState()"));
    js(MODULE + "stopScan()");
    js(MODULE + "shutdown()");
    state("UNINITIALIZED");
    // Every state appears once and in this order, from the first connect to the shutdown.
    assertEquals(List.of("CONNECTING_TO_CARDLINK_SERVER", "CONNECTED_TO_CARDLINK_SERVER", "REQUESTING_SMS_TOKEN",
        "WAITING_FOR_SMS_TOKEN", "VERIFYING_SMS_TOKEN", "VERIFIED_SMS_TOKEN", "WAITING_FOR_CARD", "CARD_DETECTED",
        "TRUSTED_CHANNEL_ESTABLISHED", "READING_INITIAL_CARD_DATA", "SENDING_INITIAL_CARD_DATA_TO_CARDLINK",
        "AUTHENTICATING_WITH_TI_CONNECTOR", "FETCHING_PRESCRIPTIONS", "FETCHED_PRESCRIPTIONS", "UNINITIALIZED"), states());
  }

  @Test
  public void wrongSmsCodeFailsAndWithSmsDisabledTheSdkVerifiesItself() throws Exception {
    js(MODULE + "initializeCardLinkSession(\"" + URL + "\", \"token\")");
    js(SMS);
    state("WAITING_FOR_SMS_TOKEN");
    // 000000 differs from the server's code 424242 set in launch, so verification fails and asks
    // for a new verifySmsToken.
    js(MODULE + "verifySmsToken(\"000000\")");
    error("SMS_TOKEN_VERIFICATION_FAILED", "VERIFY_SMS_TOKEN", 10_000);
    // the SDK's bypass verifies with 123456 when the app has SMS off and the server still wants a code
    server.getSettings().setSmsCode("123456");
    // With the app's SMS switched off, the same request goes straight on to VERIFIED_SMS_TOKEN
    // without a verifySmsToken call.
    js(MODULE + "setSettings({\"smsEnabled\": false})");
    js(SMS);
    state("VERIFIED_SMS_TOKEN");
  }

  @Test
  public void cardErrors() throws Exception {
    // The debug log level makes the SDK print the "GDO: " line that the hook below waits for.
    js(MODULE + "setSettings({\"debug\": true, \"logLevel\": \"debug\"})");
    js(MODULE + "initializeCardLinkSession(\"" + URL + "\", \"token\")");
    // the card is taken away while its data are read, right after EF.GDO (the SDK's debug log tells when)
    ShadowLog.stream = new PrintStream(System.out) {
      @Override public void println(String line) {
        // Reacts only to the first "GDO: " line, since the hook unhooks itself; later log lines go
        // nowhere.
        if (line.contains("GDO: ") && ShadowLog.stream == this) {
          ShadowLog.stream = null;
          Thread checker = new Thread(FolderCard::remove); // the card checker's own thread
          // The card is removed on another thread and joined, so the reading thread carries on
          // only after the card is gone.
          checker.start();
          try {
            checker.join();
          } catch (InterruptedException e) {
            throw new IllegalStateException(e);
          }
        }
      }
    };
    scan("123123", "sample");
    error("CARD_REMOVED", "START_SCAN", 5_000);
    // A CAN with a letter fails as INVALID_CAN before any card is needed.
    js(MODULE + "startScan(\"12a456\")");
    error("INVALID_CAN", "START_SCAN", 5_000);
    // 654321 is not the card's CAN of 123123, so the card rejects it as WRONG_CAN.
    scan("654321", "sample");
    error("WRONG_CAN", "START_SCAN", 5_000);
    // The smcb-sample card answers the scan but is rejected as NOT_HEALTH_CARD.
    scan("123123", "smcb-sample");
    error("NOT_HEALTH_CARD", "START_SCAN", 5_000);
  }

  @Test
  public void unreachableServerAndNfcOff() throws Exception {
    // Nothing listens on port 1, so the connect fails; the SMS request is sent anyway and the
    // error still asks for INITIALIZE.
    js(MODULE + "initializeCardLinkSession(\"https://localhost:1/\", \"token\")");
    js(SMS);
    error("FAILED_TO_CONNECT_TO_CARDLINK_SERVER", "INITIALIZE", 10_000);
    // NFC is switched off on the running app, so isNfcEnabled and startScan both see the change.
    calls.nfc("off");
    assertEquals("[promise] " + MODULE + "isNfcEnabled resolve false", js(MODULE + "isNfcEnabled()"));
    js(MODULE + "startScan(\"123123\")");
    error("NFC_NOT_ENABLED", "START_SCAN", 5_000);
  }

  @Test
  public void nfcAbsent() throws Exception {
    // The test name starts with "nfcAbsent", so launch built the app without an adapter.
    assertEquals("[promise] " + MODULE + "isNfcHardwareAvailable resolve false", js(MODULE + "isNfcHardwareAvailable()"));
    js(MODULE + "initializeCardLinkSession(\"https://localhost:1/\", \"token\")");
    js(MODULE + "startScan(\"123123\")");
    error("NFC_HARDWARE_NOT_SUPPORTED", "SHUTDOWN", 5_000);
  }

  @Test
  public void noPrescriptionsWithinFifteenSecondsEndTheScan() throws Exception {
    // With server SMS off the session verifies without a code, and with no prescriptions the scan
    // stalls at FETCHING_PRESCRIPTIONS.
    server.getSettings().setSms(false);
    server.getSettings().setNoPrescriptions(true);
    js(MODULE + "initializeCardLinkSession(\"" + URL + "\", \"token\")");
    js(SMS);
    state("VERIFIED_SMS_TOKEN");
    socketOpen();
    scan("123123", "sample");
    state("FETCHING_PRESCRIPTIONS");
    // The 20 s wait leaves room for the SDK's own wait for prescriptions to run out.
    error("GENERAL_ERROR", "START_SCAN", 20_000);
  }

  /** A message sent as the session closes (after sendMessage's state check) is dropped, not thrown. */
  @Test
  public void messageSentAsTheSessionClosesIsDropped() throws Exception {
    List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    // Exceptions thrown on any thread are collected instead of ending the run; the old handler is
    // restored in finally.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    // Debug logging is on so that the SDK's log reaches ShadowLog, where the wait below looks for
    // "Could not send".
    Log.Companion.setDebug(true);
    Log.Companion.setLogLevel(LogLevel.ERROR);
    try {
      // The callback proxy answers null to every method, so this test ignores all socket reports.
      WebSocketHandler socket = new WebSocketHandler((IWebSocketCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {IWebSocketCallback.class}, (proxy, method, args) -> null), Credentials.Companion.withAuthToken("token"));
      socket.connect("wss://localhost:28443/v1/");
      until("the WebSocket", () -> socket.getState() == WebSocketHandler.State.CONNECTED, 10_000);
      DefaultClientWebSocketSession session = socket.getSession();
      // The outgoing channel is closed before disconnecting, so the kept session can no longer
      // send.
      session.getOutgoing().close(null); // the session is closed, as after the server's close
      socket.disconnect();
      until("the close", () -> socket.getState() == WebSocketHandler.State.DISCONNECTED, 10_000);
      // sendMessage's state check passed just before
      socket.setSession(session);
      socket.setState(WebSocketHandler.State.CONNECTED);
      socket.sendMessage("[]");
      // The wait ends on either outcome, the logged drop or an uncaught exception, so the
      // assertion below decides between them.
      until("the dropped message", () -> ShadowLog.getLogsForTag(socket.getTag()).stream()
          .anyMatch(log -> log.msg.startsWith("Could not send")) || !uncaught.isEmpty(), 5_000);
      assertEquals(List.of(), uncaught);
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before);
      Log.Companion.setDebug(false);
    }
  }

  /** The integrator's call; the scan is started first, as the SDK reads its truststore through the activity. */
  @Test
  public void keystoreSessionOverMutualTls() throws Exception {
    js(MODULE + "startScan(\"123123\")");
    // Uses the mutual-TLS port with the base64 client keystore and its password "cardlink"; the
    // promise-less reports appear as "[cardlink]" lines.
    js("Cardlink.initialize(\"wss://localhost:28444/\", \"stubs/server/client.p12.b64\", \"cardlink\")");
    next("[cardlink] onStateChanged CONNECTED_TO_CARDLINK_SERVER", 10_000);
    js(SMS);
    next("[cardlink] onStateChanged WAITING_FOR_SMS_TOKEN", 10_000);
    js(MODULE + "verifySmsToken(\"" + smsCode() + "\")");
    next("[cardlink] onStateChanged VERIFIED_SMS_TOKEN", 10_000);
    // The scan started at the top is already listening, so the card is held at once.
    js("card.hold(\"stubs/cards/sample\")");
    assertTrue(next("[cardlink] onPrescriptionTokens ", 10_000).contains("<total value=\"1\"/>"));
    assertTrue(next("[cardlink] onPrescriptionBundles ", 10_000).contains("Ibuprofen"));
  }

  @Test
  public void keystoreSessionWithWrongPasswordOrUnreachableServerFails() throws Exception {
    js(MODULE + "startScan(\"123123\")");
    js("Cardlink.initialize(\"wss://localhost:28444/\", \"stubs/server/client.p12.b64\", \"wrong\")");
    // A wrong keystore password fails the connect, and the message mentions the password.
    assertTrue(next("[cardlink] onError ", 10_000).matches("FAILED_TO_CONNECT_TO_CARDLINK_SERVER .*password.* INITIALIZE"));
    // A correct keystore on port 1, where nothing listens, fails with the same error.
    js("Cardlink.initialize(\"wss://localhost:1/\", \"stubs/server/client.p12.b64\", \"cardlink\")");
    assertTrue(next("[cardlink] onError ", 10_000).matches("FAILED_TO_CONNECT_TO_CARDLINK_SERVER .* INITIALIZE"));
  }
}
