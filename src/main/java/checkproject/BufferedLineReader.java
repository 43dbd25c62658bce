package checkproject;

import java.io.LineNumberReader;
import java.io.Reader;

/**
 * Liest zeilenweise und merkt sich die Nummer der zuletzt gelesenen Zeile.
 */
public class BufferedLineReader extends LineNumberReader {

  public BufferedLineReader(Reader in) {
    super(in);
  }

  /**
   * @return Nummer der zuletzt gelesenen Zeile (beginnend bei 1)
   */
  public int getCurrentLine() {
    // Counts line terminators read so far: 0 before the first readLine, 1 after it.
    return getLineNumber();
  }
}
