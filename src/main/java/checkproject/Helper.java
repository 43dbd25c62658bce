package checkproject;

import java.io.IOException;

/**
 * Hilfsfunktionen.
 */
public class Helper {

  /**
   * @return {@code true}, wenn die Anwendung unter Windows läuft
   */
  public static boolean isWindows() {
    return System.getProperty("os.name").toLowerCase().startsWith("windows");
  }

  /**
   * Entfernt die Erweiterung eines Dateinamens ("test1.in" wird "test1").
   * 
   * @param fileName Dateiname
   * @return Dateiname ohne Erweiterung, bzw. unverändert, wenn er keine hat
   */
  public static String stripExtension(String fileName) {
    int dot = fileName.lastIndexOf('.');
    // Only the last extension is dropped: "a.b.in" gives "a.b". A name without a dot stays whole,
    // and ".in" gives the empty string.
    return (dot < 0) ? fileName : fileName.substring(0, dot);
  }

  public static boolean isNullOrEmpty(String text) {
    return text == null || text.isEmpty();
  }

  /**
   * Maskiert die Sonderzeichen von XML (&amp;, &lt;, &gt;, &quot; und &apos;).
   * 
   * @param text Text, der maskiert werden soll
   * @return Maskierter Text
   */
  public static String xmlEscapeText(String text) {
    // The ampersand must be replaced first, or the entities added afterwards would be escaped
    // again: "<" would become "&amp;lt;".
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
               .replace("\"", "&quot;").replace("'", "&apos;");
  }

  /**
   * Liest die nächste Zeile.
   * 
   * @param reader Quelle
   * @param skipEmptyLines Leere Zeilen überspringen; dabei erhöht sich nur die Zeilenanzahl des Readers
   * @param trim Leerzeichen am Anfang und Ende der Zeile entfernen
   * @return Nächste Zeile, oder {@code null} am Ende
   * @throws IOException Fehler beim Lesen
   */
  public static String readNonEmptyLine(BufferedLineReader reader, boolean skipEmptyLines, boolean trim)
    throws IOException
  {
    String line;
    do {
      line = reader.readLine();
      if (line != null && trim)
        line = line.trim();
    } while (skipEmptyLines && line != null && line.isEmpty());

    return line;
  }
}
