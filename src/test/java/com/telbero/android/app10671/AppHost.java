package com.telbero.android.app10671;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: mvn -q test -Dtest=AppHost -Dcalls=FILE [-Dnfc=on|off|absent] [-Dscreenshot=PNG]
 * [-Dqualifiers=xlarge-land] (a Robolectric device, e.g. a tablet's screen). Launches MainActivity, writes a PNG of the screen (splash included), then runs FILE's lines.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
  @Test
  public void start() throws Exception {
    // Qualifiers must be set before launch so the activity is created with that configuration.
    if (System.getProperty("qualifiers") != null) {
      RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
    }
    // NFC defaults to "on" when -Dnfc is not given.
    Calls calls = new Calls().nfc(System.getProperty("nfc", "on")).launch();
    // Taken before FILE runs, so the image shows the screen as launched.
    calls.screenshot(System.getProperty("screenshot", "target/screen.png"));
    String file = System.getProperty("calls");
    // Without -Dcalls, the run ends after the screenshot.
    if (file != null) {
      for (String line : Files.readAllLines(Paths.get(file))) {
        calls.run(line);
      }
    }
  }
}
