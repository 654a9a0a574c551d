/*
 * Tests that malformed licence content is refused by LicenseManager.main, LicenseUtil.checkLicense
 * and License.getInstance. The content is base64 of fields joined by "~", either passed directly
 * or written to a temporary file. assertInvalid passes only on a LicenseException whose error is
 * INVALID_LICENSE.
 */
package com.sydador.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

/**
 * Only refusals can be seen here: no valid licence exists for the tests.
 */
public class LicenseTest {

  private static File licenceFile(String text) throws Exception {
    File file = File.createTempFile("licence", ".dat");
    // The file is removed when the JVM exits, since the code under test may still refer to it.
    file.deleteOnExit();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
    return file;
  }

  private static String base64(String text) {
    // The MIME encoder breaks long output into lines, so the longer licence text contains line
    // breaks.
    return Base64.getMimeEncoder().encodeToString(text.getBytes(StandardCharsets.US_ASCII));
  }

  private static void assertInvalid(Runnable run) {
    try {
      run.run();
      fail("accepted a licence that is not valid");
    } catch (LicenseException e) {
      assertEquals(LicenseError.INVALID_LICENSE, e.getError());
    }
  }

  @Test
  public void theCommandRefusesFilesWithoutAValidLicence() throws Exception {
    String[] contents = {
        "this is not a licence at all, just some text %&",
        base64("group~1000~lic~key"),
        // six fields, but nothing that decrypts
        base64("group~1000~" + base64("licence") + "~" + base64("private") + "~" + base64("public") + "~" + base64("salt!!!!")),
    };
    for (String content : contents) {
      File file = licenceFile(content);
      assertInvalid(() -> LicenseManager.main(new String[] {file.getPath()}));
    }
  }

  @Test
  public void checkLicenseRefusesAnInvalidFile() throws Exception {
    LicenseUtil.setLicenseFile(licenceFile(base64("a~b~c")));
    try {
      LicenseUtil.checkLicense("sydador.wsqparse");
      fail("checkLicense passed");
    } catch (LicenseException expected) {
    } finally {
      // The licence file is set back to null in finally so that this setting does not reach later
      // tests.
      LicenseUtil.setLicenseFile(null);
    }
  }

  @Test
  public void aLicenceNeedsSixFields() {
    // Five fields are refused, and so are six fields when the second is "many" rather than a
    // number.
    assertInvalid(() -> License.getInstance(base64("1~2~3~4~5")));
    assertInvalid(() -> License.getInstance(base64("group~many~3~4~5~6")));
  }
}
