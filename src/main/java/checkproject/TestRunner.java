package checkproject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Führt einen Test durch und überprüft das Ergebnis.
 * 
 */
public class TestRunner {
  /**
   * Maps one in-file to its expected and program output files.
   */
  private Files files;
  private String[] exec;

  /**
   * Counters accumulate over execute and check.
   */
  private int diffCounter = 0;
  private int memErrors = 0;

  /**
   * Created on the first report; getReport returns "" while it is null.
   */
  private StringBuilder sb;
  private boolean successfulRun = false;
  private boolean runOnly = false;

  /**
   * Run-only mode, without comparison. The in-file name comes from the executable, e.g.
   * "/x/prog.exe" gives "prog.in". It is not read, since stdin comes from the console, but it
   * names the memory report.
   */
  public TestRunner(String[] exec) throws IOException {
    this.exec = exec;
    this.files = new Files(new File(Helper.stripExtension(new File(exec[0]).getName()) + ".in" ));
    runOnly = true;
  }
  
  /**
   * Throws IllegalStateException when neither expected stdout nor expected file output exists, so
   * the caller can skip this in-file.
   */
  public TestRunner(String[] exec, File inFile) throws IllegalStateException, IOException {

    this.exec = exec;
    this.files = new Files(inFile);

    if (!files.getExpectedStdout().exists() && !files.getExpectedFileout().exists()) {
      throw new IllegalStateException(String.format("Out-File(s) \"%s\" wurde nicht gefunden", files.getExpectedStdout().getName()));
    }
  }

  /**
   * Gibt die aktuelle Nachricht aus und fügt sie dem aktuellen Bericht hinzu.
   * 
   * @param text Berichtstext
   */
  private void report(String text) {
    Console.out.println(text);

    if (sb == null) {
      sb = new StringBuilder();
    }

    sb.append(text + "\n");
  }

  /**
   * Kodiere die übergebene Zeile, damit fehlende Leerzeichen oder Leerzeilen leichter zu identifizieren sind.
   * 
   * @param text Text, der kodiert werden soll
   * @return Kodierter String
   */
  private String encodeOutput(String text) {
    // The pipes make leading and trailing blanks visible: "a " becomes "|a |" and an empty line
    // becomes "||".
    return "|" + text + "|";
  }

  /**
   * Führt die ausführbare Datei auf der Konsole aus und schreibt die Ausgabe in die STDOUT-Datei. 
   * Sollte die ausführbare Datei nicht in der festgelegten Zeit beendet worden sein, so wird der laufende Prozess beendet
   * und eine Fehlermeldung auf der Konsole ausgegeben.
   */
  public void execute() {
    try {
      ProcessBuilder pb = setupProcessBuilder();
  
      final Process p = pb.start();
      // The whole input is written and stdin closed before the timeout starts counting.
      writeInputStream(p);
      
      int timeoutSeconds = Configuration.getExecTimeout();
      ProcessHelper.waitForProcess(p, timeoutSeconds);

      // Still running after the timeout counts as a failed run.
      if (ProcessHelper.isAlive(p)) {
        successfulRun = false;
        // With the memory check, the started process is drmemory, so the tested program is also
        // killed by its file name.
        p.destroy();

        // versuche Programm zu beenden
        if (Configuration.checkmem())
          ProcessHelper.killProcess(new File(exec[0]).getName());

        Console.out.println(String.format("** ERROR: Prozess wurde nach Erreichen des Timeouts von %d sek abgebrochen", timeoutSeconds));
        return;
      }

      //Prozess wurde erfolgreich beendet
      successfulRun = true;
      return;
    } 
    catch (IOException e) {
      Console.out.println("** ERROR: Prozess kann nicht gestartet werden");
      e.printStackTrace();
    } 
    catch (InterruptedException e) {
      Console.out.println("** ERROR: Prozess wurde unterbrochen");
      e.printStackTrace();
    }

    // Reached only after an exception.
    successfulRun = false;
  }
  

  /**
   * Der Inhalt der übergebenen Eingabedatei wird an den Eingabestream des übergebenen Prozesses geschrieben.
   * Beginnt die Eingabedatei mit Kommentarzeilen ('#'), so werden diese als Header ignoriert.
   * Der Header wird durch eine Leerzeile beendet; fehlt diese, wird eine Warnung ausgegeben.
   * 
   * @param p Prozess der ausgeführt wird
   * @throws IOException Fehler beim Lesen der Eingabedatei oder im Prozess
   */
  private void writeInputStream(Process p) throws IOException {
    
    // In run-only mode stdin is inherited from the console, so nothing is written.
    if(runOnly) 
      return;
    
    OutputStream stdin = p.getOutputStream();

    try (FileReader inReader = new FileReader(files.getStdin())) {

      BufferedLineReader in = new BufferedLineReader(inReader);
      PrintWriter stdinWriter = new PrintWriter(stdin);

      String line;
      boolean firstLine = true;
      boolean inHeader = false;

      while ((line = in.readLine()) != null) {
        // A header exists only if the very first line starts with '#'. For example, the lines
        // "#a", "#b", "", "1" send only "1". '#' lines after the first sent line are passed on.
        if(firstLine && line.startsWith("#")){
          inHeader = true;  //öffnen der Header
          firstLine = false;
          continue;
        }

        if(inHeader && line.startsWith("#")) {
          continue;  //weiter im Header
        }          

        if(inHeader && "".equals(line)){
          inHeader = false;  //schliessen des Headers
          continue;
        }

        // The header was not closed by an empty line: the warning is printed and this line is
        // still sent.
        if(inHeader){
          Console.out.println("** WARNING: Der Header der In-Datei wird nicht mit einer Leezeile beendet.");
          inHeader = false;
        }

        stdinWriter.println(line);
        stdinWriter.flush();
        firstLine = false;
      }
      
      stdinWriter.flush();
      // Closing stdin gives the program end of input. Without it, a program reading to the end
      // would wait until the timeout.
      stdinWriter.close();
    }
  }

  /**
   * Erzeuge den Prozess, der die ausführbare Datei starten soll.
   * STDOUT und bei Speicherüberprüfung STDERR werden umgeleitet.
   * 
   * @return ProcessBuilder, der die ausführbare Datei startet
   */
  private ProcessBuilder setupProcessBuilder() {
    
    ProcessBuilder pb = new ProcessBuilder();
    
    if(runOnly)
      pb.inheritIO(); //Inherit all IO: Standardin, Standardout und Standarderror 
    
    if (Configuration.checkmem()) {

      // With the defaults this gives "../DrMemory/bin/drmemory".
      String drMemory = new File(Configuration.getDrMemoryPath(), "/bin/drmemory").getPath();
      File memLogDir = new File(Configuration.getDrMemoryLogPath());

      // The command is the drmemory options, then "--", then the executable with its arguments
      // unchanged.
      List<String> cmds = new ArrayList<>(Arrays.asList(drMemory,
                                                        "-batch",
                                                        "-brief",
                                                        "-prefix_style", "1",
                                                        "-logdir", memLogDir.getPath(),
                                                        "--"));
      Collections.addAll(cmds, exec);

      pb.command(cmds);

      // Created before the start so drmemory can write its logs there.
      if (!memLogDir.exists()){
        memLogDir.mkdirs();
      }

      // stderr carries the drmemory report. check reads it back under the same name.
      pb.redirectError(ProcessBuilder.Redirect.to(new File(Configuration.getCheckmemReportFile(files.getStdin()))));
    } 
    else {
      // Ohne Memory Leak Check wird die ausführbare Datei direkt gestartet
      pb.command(exec);
    }

    // In run-only mode, output stays on the console. Otherwise stdout goes to the program output
    // file compared in check.
    if(!runOnly){
      pb.redirectInput();
      
      // Leite Ausgabe um auf die STDOUT-Datei (Standardausgabe)
      pb.redirectOutput(files.getProgramStdout());      
    }
    
    return pb;
  }

  /**
   * Überprüfe die beiden Ausgabedateien auf Unterschiede.
   * Die EXPECTED-Datei wird als die richtige angesehen und stellt die Basis für die Überprüfung dar.
   * Findet die Überprüfung einen Unterschied wird der Text in {@code sb} geschrieben. Der Text wird auch auf der Konsole ausgebeben.
   * Am Schluss werden alle gefundenen Unterschiede gezählt und ebenfalls ausgegeben.
   * 
   * @throws FileNotFoundException Eine der Überprüfungsdateien wurde nicht gefunden
   * @throws IOException Fehler beim Lesen der Überprüfungsdateien
   */
  public void check() throws FileNotFoundException, IOException {
    
    // Nothing is compared after a timeout or failed start; isSuccess is false anyway.
    if(!successfulRun) return;
      
    
    File expectedFile, programFile;
    // An expected output file takes precedence, and stdout is then not compared.
    if (files.getExpectedFileout().exists()){
      expectedFile = files.getExpectedFileout();
      programFile = files.getProgramFileout();
      
      if(!programFile.exists()){
        // A missing output file counts as one difference, and the memory check is skipped.
        diffCounter++;
        Console.out.println(String.format("** INFO: Datei '%s' wurde vom Programm nicht erstellt oder in einem anderem Verzeichnis erstellt.",
                                          programFile.getName()));
        return;
      }
    }
    else{
      expectedFile = files.getExpectedStdout();
      programFile = files.getProgramStdout();
    }

    try (FileReader expectedReader = new FileReader(expectedFile);
         FileReader programReader = new FileReader(programFile)) 
    {

      BufferedLineReader expected = new BufferedLineReader(expectedReader);
      BufferedLineReader program = new BufferedLineReader(programReader);

      String expectedLine, programLine;
      // The same flags are used on both sides, so expected and program output are read by the same
      // rules.
      final boolean isStrictMode = Configuration.isStrictMode();

      while (true) {

        // lese nächste Zeile, sollte mehr als eine Leezeile vorkommen, so erhöht sich nur die interne Zeilenanzahl und keine Zeile wird zurückgegeben.  
        expectedLine = Helper.readNonEmptyLine(expected, !isStrictMode, !isStrictMode);
        if (expectedLine == null) break;

        // lese nächste Zeile, sollte mehr als eine Leezeile vorkommen, so erhöht sich nur die interne Zeilenanzahl und keine Zeile wird zurückgegeben.  
        programLine = Helper.readNonEmptyLine(program, !isStrictMode, !isStrictMode);                
        // The program output ended early: each remaining expected line counts as one difference.
        if (programLine == null) {
          diffCounter++;
          report(String.format("exp  %3d: %s", expected.getCurrentLine(), encodeOutput(expectedLine)));
          continue;
        }

        // Vergleiche die beiden Zeilen. Melde den Unterschied wenn dem so ist. In der StrictMode wird auch die Anzahl der Leerzeichen beachtet.
        if (!programLine.equals(expectedLine)) {
          diffCounter++;
          
          report(String.format("exp  %3d: %s", expected.getCurrentLine(), encodeOutput(expectedLine)));
          report(String.format("out  %3d: %s", program.getCurrentLine(), encodeOutput(programLine)));        
        }
      }

      // Noch vorhandene Zeilen der Programmausgabe ausgeben
      while ((programLine = Helper.readNonEmptyLine(program, !isStrictMode, !isStrictMode)) != null) {
        // Each extra program line counts as one difference.
        diffCounter++;
        report(String.format("out     : %s", encodeOutput(programLine)));
      }
             	 
      if (diffCounter > 0) {
        Console.out.println(String.format("** ERROR: %d Unterschiede gefunden", diffCounter));            
      }
      else{
        Console.out.println("**  INFO: 0 Unterschiede gefunden"); 
      }
    }

    if (Configuration.checkmem()){

      // A missing report file throws FileNotFoundException out of check.
      try (FileReader memReader = new FileReader(Configuration.getCheckmemReportFile(files.getStdin()))) {

        BufferedLineReader output = new BufferedLineReader(memReader);
        String memLine;
        
        // Each line starting with "Error #" counts as one memory error.
        while ((memLine = Helper.readNonEmptyLine(output, true, false)) != null)
          if (memLine.startsWith("Error #")) 
            memErrors++;
      }

      if (memErrors > 0) {
        Console.out.println(String.format("** ERROR: %d Speicherfehler gefunden", memErrors));
      }
      else{
        Console.out.println("**  INFO: 0 Speicherfehler gefunden");
      }
    }
  }

  public boolean isSuccess() {
    // Passes only with a completed run, no differences and no memory errors.
    return successfulRun && (diffCounter == 0) && (memErrors == 0);
  }

  public String getName() {
    return files.getBaseFileName();
  }

  public String getReport() {
    return (sb == null) ? "" : sb.toString();
  }
  
}
