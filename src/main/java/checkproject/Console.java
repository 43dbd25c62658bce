package checkproject;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Ausgabe der Anwendung auf der Konsole.
 */
public class Console {

  /**
   * Standardausgabe in UTF-8; wird durch {@link #init()} gesetzt.
   */
  public static PrintStream out;

  /**
   * Setzt {@link #out} auf die Standardausgabe in UTF-8 mit automatischem Flush.
   */
  public static void init() {
    try {
      // Writes straight to file descriptor 1 in UTF-8 rather than the platform encoding; true
      // flushes on every println.
      out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      // UTF-8 is a required charset on every Java platform, so this fallback is not expected to
      // run.
      out = System.out;
    }
  }
}
