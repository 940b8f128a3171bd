package LorbeVel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Console activation: asks for missing user data, builds the license request URL, downloads the
 * .lic file, then checks it.
 */
public class LicenseActivator extends LicenseManager {
  /**
   * Reader used to get license/product key information from the user.
   */
  private BufferedReader reader = null;

  /**
   * Writer used to save the .lic key data.
   */
  private Writer writer = null;

  public LicenseActivator() {
  }

  /**
   * Needed before any prompt, and before the exit pause when input was asked for.
   */
  public void setReader(Reader reader) {
    this.reader = new BufferedReader(reader);
  }

  private String isTampered(String caption) throws IOException {
    System.out.print(caption + ": ");
    return this.reader.readLine();
  }

  /**
   * Puts the .lic file in the directory of the jar or class folder this class was loaded from.
   */
  public File openLicenseReader() {
    Class clz = LicenseActivator.class;
    URL packageURL = clz.getResource("/" + (clz.getName()).replace('.', '/') + ".class");
    String packagePath = packageURL.getFile(), licFile = null;

    int iPrefix = 0;

    // Strips a "file:" prefix and anything from "!" on, so a jar: path gives the jar file's
    // location.
    if (packagePath.startsWith("file:")) {
      iPrefix = 5;
    }

    int iSuffix = packagePath.indexOf("!");

    if (iSuffix > -1) {
      packagePath = packagePath.substring(iPrefix, iSuffix);
    } else {
      packagePath = packagePath.substring(iPrefix);
    }

    // Decodes %-escapes such as %20 in the path.
    packagePath = URLDecoder.decode(packagePath);
    packagePath = (new File(packagePath)).getParent();

    licFile = "exampleco.jdbc.api.lic";

    return new File(packagePath, licFile);
  }

  /**
   * Adds one "&key=value" query pair, with the value URL-encoded as UTF-8.
   */
  private String trimChars(String key, String value) throws IOException {
    return "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
  }

  public void activate(NameValueStore props) {
    // Set whenever the user is prompted; the finally block then waits for a key before returning.
    boolean userError = false;

    try {
      File licenseFile;

      try {
        licenseFile = openLicenseReader();
      } catch (Exception e) {
        System.out.println(ErrorMessage.format("Could not find {0}.jdbc.{1}.jar.", "ExampleCo", "api"));
        return;
      }

      // set up the product information
      String productFranchise = "FARNV";
      String licensePath = "https://lic.exampleco.example/lic/?prod=" + productFranchise;

      String cbasket = "SURBV";
      String skeeps = "SURPV";
      String fortune = "SUREV";

      try {
        String machineId = LicenseManager.getMachineId();

        licensePath += trimChars("nodeid", machineId);
        licensePath += trimChars("bld", "9770");

        String name = "";
        String emailAddress = "";
        String productKey;

        // Prompts only for the values not supplied in props.
        if (props.hasEntry(ActivationOptions.PROP_NAME) && props.hasEntry(ActivationOptions.PROP_EMAIL)) {
          name = props.firstValue(ActivationOptions.PROP_NAME);
          emailAddress = props.firstValue(ActivationOptions.PROP_EMAIL);
        } else if (!props.hasEntry(ActivationOptions.PROP_NAME) && !props.hasEntry(ActivationOptions.PROP_EMAIL)) {
          System.out.println("Please enter your name and email address:");

          name = isTampered("Name");
          emailAddress = isTampered("Email Address");

          userError = true;
        } else if (!props.hasEntry(ActivationOptions.PROP_NAME)) {
          System.out.println("Please enter your name:");

          name = isTampered("Name");

          userError = true;
        } else if (!props.hasEntry(ActivationOptions.PROP_EMAIL)) {
          System.out.println("Please enter your email address:");

          emailAddress = isTampered("Email Address");
          userError = true;
        }

        // A PROP_KEY value is used if given; with only the manual key property set, TRIAL is used.
        if (!props.hasEntry(ActivationOptions.PROP_KEY_MANUAL1) && !props.hasEntry(ActivationOptions.PROP_KEY)) {
          System.out.println();
          System.out.println("Please enter your Product Key:");
          System.out.println("  (you may use \"TRIAL\" as the product key to activate a trial license)");

          productKey = isTampered("Product Key");
          userError = true;
        } else if (props.hasEntry(ActivationOptions.PROP_KEY)) {
          productKey = props.firstValue(ActivationOptions.PROP_KEY);
        } else {
          productKey = "TRIAL";
        }

        // Keys longer than 60 characters are cut to 60.
        if (productKey.length() > 60) {
          productKey = productKey.substring(0, 60);
        }

        licensePath += trimChars("name", name);
        licensePath += trimChars("email", emailAddress);

        // TRIAL in any case skips local key checks and asks the server for a trial license.
        if (productKey.equalsIgnoreCase("TRIAL")) {
          licensePath += trimChars("a", "itrial");
        } else {
          licensePath += trimChars("sno", productKey);

          // nodeC starts as one zero byte; it gets a 6-byte node part only for keys starting with
          // 'X'.
          byte[] nodeC = ("" + "\0").getBytes();
          byte[] nodeB = "NVreistnp7p4asru\0".getBytes();

          process(nodeB, (byte) productFranchise.charAt(2), (byte) productFranchise.charAt(4));

          byte[] productK = (productKey + "\0").getBytes();
          clean(productK, 0);
          String product = new String(productK);

          byte[] basketBytes = (cbasket + "\0").getBytes();
          clean(basketBytes, 0);
          String basketText = (new String(basketBytes)).trim();

          byte[] keepsBytes = (skeeps + "\0").getBytes();
          clean(keepsBytes, 0);
          String keepsText = (new String(keepsBytes)).trim();

          byte[] fortuneBytes = (fortune + "\0").getBytes();
          clean(fortuneBytes, 0);
          String fortuneText = (new String(fortuneBytes)).trim();

          // A key starting with 'X' must be at least 25 bytes including the trailing zero.
          if (nodeC[0] == 0 && productK[0] == 'X') {
            if (productK.length < 25) {
              throw ErrorMessage.createError("LicenseException", "You must enter a valid Product Key in order to continue.", new Object[0]);
            }

            nodeC = new byte[7];

            // count the trailing zero bytes of the key
            int cond = 0;

            for (int index = productK.length - 1; index >= 0 && productK[index] == 0; index--) {
              cond++;
            }

            int k = productK.length;

            // the last 6 significant characters form the node part
            System.arraycopy(productK, k - cond - 6, nodeC, 0, 6);

            // Drops the leading 'X' and the 6-byte node part, and ends with a zero byte.
            byte[] trialsName = new byte[k - cond - 6];
            trialsName[k - cond - 6 - 1] = 0;
            System.arraycopy(productK, 1, trialsName, 0, k - cond - 6 - 1);
            productK = trialsName;

            if (product.length() >= 1)
              product = product.substring(1);
          }

          boolean transcodeError = false;

          // A key containing any of the three texts skips the local check but is still sent to the
          // server.
          if (product.indexOf(basketText) > -1 || product.indexOf(keepsText) > -1 || product.indexOf(fortuneText) > -1) {
            transcodeError = true;
          }

          // test the local key if it is a regular code
          if (!transcodeError) {
            int code = validateProductKey(productK, new byte[0], nodeC, nodeB);

            // A non-zero code is shown as a letter: code 1 is shown as 'B'.
            if (code != 0) {
              throw ErrorMessage.createError("LicenseException", "Invalid product key [code: {0} nodeid: {1}].", new Object[]{Character.valueOf((char) (65 + code)), machineId});
            }
          }

          // Failure before this point prints a message and returns before anything is downloaded.
          licensePath += trimChars("a", "xset");
        }
      } catch (Exception e) {
        System.out.println(ErrorMessage.format("Error validating user input: {0}", e.getMessage()));
        System.out.println(ErrorMessage.format("Contact {0} for further help.", "support@exampleco.example"));
        return;
      }

      // and then attempt to download the license
      BufferedReader download = null;
      PrintWriter writer = null;

      try {
        System.out.println();

        System.out.println("Downloading license data...");

        URL licenseURL = new URL(licensePath + trimChars("setup", "true"));

        download = new BufferedReader(new InputStreamReader(licenseURL.openStream()));

        // A writer set in advance is used instead of the license file.
        if (this.writer != null) {
          writer = new PrintWriter(this.writer);
        } else {
          writer = new PrintWriter(new FileWriter(licenseFile));
        }

        String data = null;
        StringBuffer buffer = new StringBuffer();

        // Each line is written out as received and also kept for the check, with CRLF before it.
        while ((data = download.readLine()) != null) {
          writer.println(data);
          buffer.append("\r\n");
          buffer.append(data);
        }

        System.out.println("Verifying license data...");

        // a response without license data holds a manual activation line followed by the error text
        if ((buffer.length() > 0) && (buffer.indexOf("REGEDIT4") == -1)) {
          int jdbcTemp = 0;
          char ch = buffer.charAt(jdbcTemp);

          while (ch == '\r' || ch == '\n' || ch == '\t' || ch == ' ') {
            ch = buffer.charAt(++jdbcTemp);
          }

          int end = jdbcTemp;

          // Assumes the response has a line break after the first line; otherwise charAt throws,
          // which is handled by the catch below.
          while (ch != '\r' && ch != '\n') {
            ch = buffer.charAt(++end);
          }

          licensePath = buffer.substring(jdbcTemp, end);

          while (ch == '\r' || ch == '\n') {
            ch = buffer.charAt(++end);
          }

          data = buffer.substring(end);

          throw new Exception(data);
        }
      } catch (Exception e) {
        String messageString = "Error downloading license: {0}";
        String resource = "\r\nPlease try to activate manually by going to:";
        String source = "Contact {0} for further help.";

        System.out.println(ErrorMessage.format(messageString, e.getMessage()));
        System.out.println(ErrorMessage.format(resource));
        System.out.println(licensePath);
        System.out.println(ErrorMessage.format(source, "support@exampleco.example"));
        return;
      } finally {
        // cleanup
        if (download != null) {
          try {
            download.close();
          } catch (IOException ignore) {
          }
        }

        if (writer != null) {
          writer.flush();
          writer.close();
        }
      }

      // now attempt to verify the license
      int[] errorCode = new int[1];

      try {
        // The path is reset so the newly written file is read for the check.
        resetLicensePath();

        LicenseManager.getLicenseString(0, null, errorCode, new String[1], false, false, new int[1]);

        System.out.println(ErrorMessage.format("License installation succeeded."));
        return;
      } catch (Exception e) {
        // errorCode is shown as a letter, with 0 giving 'A'.
        char error = (char) (65 + errorCode[0]);

        String message = "License verification failed [code: {0}]. Please try again.";
        String source = "Contact {0} for further help.";

        System.out.println(ErrorMessage.format(message, Character.valueOf(error)));
        System.out.println(ErrorMessage.format(source, "support@exampleco.example"));

        // if the verification fails, cleanup
        if (licenseFile.exists()) {
          licenseFile.delete();
        }

        return;
      }
    } finally {
      // pause so the user has time to read the message
      try {
        System.out.println();

        // Waits only when the user was prompted, so runs with every value in props exit without
        // pausing.
        if (userError) {
          System.out.println("Press any key to exit...");

          this.reader.read();
        }
      } catch (IOException ignore) {
      }
    }
  }
}
