package checkproject;

import java.io.File;

/**
 * Die Dateien eines Tests, die alle neben der in-Datei NAME.in liegen.
 */
public class Files {

  private final File inFile;
  private final String baseFileName;

  /**
   * @param inFile in-Datei des Tests (muss nicht existieren)
   */
  public Files(File inFile) {
    this.inFile = inFile;
    // Computed once, so all sibling files share the in-file's name up to its last dot.
    this.baseFileName = Helper.stripExtension(inFile.getName());
  }

  private File sibling(String extension) {
    // For a bare file name getParentFile is null, and File then resolves the sibling against the
    // working directory.
    return new File(inFile.getParentFile(), baseFileName + extension);
  }

  /** @return NAME.in: Eingabe für das Programm */
  public File getStdin() {
    return inFile;
  }

  /** @return NAME */
  public String getBaseFileName() {
    return baseFileName;
  }

  /** @return NAME.out: erwartete Ausgabe */
  public File getExpectedStdout() {
    return sibling(".out");
  }

  /** @return NAME.stdout: Ausgabe des Programms */
  public File getProgramStdout() {
    return sibling(".stdout");
  }

  /** @return NAME.fileout: erwarteter Inhalt der Datei, die das Programm schreibt */
  public File getExpectedFileout() {
    return sibling(".fileout");
  }

  /** @return NAME.txt: Datei, die das Programm schreibt */
  public File getProgramFileout() {
    return sibling(".txt");
  }
}
