package checkproject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * Konfigurationseinstellungen der Konsolenanwendung.
 * 
 * Beim Start der Anwendung wird der Inhalt der 'properties.txt' eingelesen.
 * Fehlende Einstellungen werden mit den Default-Werten gesetzt.
 * 
 * Alle Einstellungen sind statische Member und können jeder Zeit 
 * nach dem Aufruf von {@link #load(String[])} verwendet werden.
 * 
 */
public class Configuration {

  /**
   * Properties der 'properties.txt' Datei.
   */
  private static Properties props;

  /**
   * Ausführbare Datei.
   */
  private static String[] exec;

  /**
   * Zeige die Hilfe an und beende die Anwendung.
   */
  private static boolean showHelp;
  
  /**
   * Lowercased test names from the command line. Stays null when no arguments are given, which
   * means every in-file is used.
   */
  private static ArrayList<String> testCases;

  /**
   * Ermittelt die ausführbare Datei, die getestet werden soll.
   * Das Ergebnis wird in einem Cache gespeichert.
   * 
   * @return Kommando mit dem Pfadnamen zur ausführbaren Datei an erster Stelle, oder {@code null}
   * @throws IOException Datei kann nicht zugegriffen werden
   */
  public static String[] getExec() throws IOException {
    // A null result is not cached, so each call repeats the search until an executable is found.
    if (exec == null) {
      exec = findExec();
    }
    return exec;
  }

  /**
   * Gibt an, ob die Tests mit Speicherfehlerüberprüfung durchgeführt werden sollen.
   * Default-Wert = NEIN.
   */
  public static boolean checkmem() {
    // Only the exact value "yes" enables the check; "Yes" or "true" leave it off.
    return "yes".equals(props.getProperty("checkmem"));
  }

  /**
   * The name is prefix plus input file name plus ".log". With the default prefix, "test1.in" gives
   * "memoryreport-test1.in.log". The same name is used to write the report and to read it back.
   */
  public static String getCheckmemReportFile(File inFile) {

    String prefix = props.getProperty("checkmemReport");
    if (prefix == null) {
      prefix = "";
    }

    return prefix + inFile.getName() + ".log";
  }

  public static String getDrMemoryLogPath() {
    return props.getProperty("drMemoryLogPath");
  }

  public static String getDrMemoryPath() {
    return props.getProperty("drMemoryPath");
  }

  public static String getTestFilesPath() {
    return props.getProperty("testFilesPath");
  }

  public static boolean isStrictMode() {
    return "yes".equals(props.getProperty("strict")); //'strict' mode: kein allzu kommoder Modus: hier muss jedes Leerzeichen und jede Leezeile stimmen
  }

  public static String getJUnitOutFile() {
    return props.getProperty("junitOutFile");
  }
  
  public static boolean runOnly(){
    return "yes".equals(props.getProperty("runOnly"));
  }

  /**
   * A missing value also ends in NumberFormatException, so any unusable setting falls back to 60
   * seconds.
   */
  public static int getExecTimeout() {
    try {
      return Integer.parseInt(props.getProperty("execTimeout"));
    } 
    catch (NumberFormatException ex) {
      Console.out.println("** WARNING: unable to parse execTimeout setting");
      return 60;
    }
  }
  
  /**
   * Must run before any getter, since they all read props. Help wins over test names: with "-h"
   * present, the other arguments are ignored.
   */
  public static void load(String[] args) {
    
    props = loadProperties();
    
    if (Arrays.stream(args).anyMatch(i -> "--help".equals(i) || "-h".equals(i))){
      showHelp = true;
    } 
    else if (args.length > 0){
      testCases = new ArrayList<>();
      for(String arg : args){
        // Lowercased because the in-file filter compares lowercased file names.
        testCases.add(arg.toLowerCase());
      }
    }
  }

  /**
   * Sucht die ausführbare Datei im aktuellen Verzeichnis sowie in 'bin/debug' und 'bin/Debug'.
   * 
   * @return Kommando mit dem gefundenen Pfad an erster Stelle, oder {@code null}, wenn nichts gefunden wurde
   */
  private static String[] findExec() throws IOException {

    Console.out.println("Suche ausführbare Datei:");

    String execString = props.getProperty("exec");
    // Split on single spaces, with the program name first. For example, "prog -v 3" gives the
    // command ["prog", "-v", "3"].
    String[] exec = execString.split(" "); //Programmname kommt an erste Stelle

    String linuxExecToSearch = exec[0];
    // An absolute path is used as given, without checking that it exists.
    if(new File(linuxExecToSearch).isAbsolute()){
      Console.out.println(String.format("** INFO: Ausführbare Datei gefunden: \"%s\"", exec[0]));      
      return exec;
    }
    
    String windowsExecToSearch = String.format("%s.exe", linuxExecToSearch);

    // Searched in this order; the first directory with a match wins.
    File[] execPaths = { new File("."), new File("bin", "debug"), new File("bin", "Debug") }; 

    for (File execPath : execPaths) {
      if (execPath.exists()) {

        // Within a directory the plain name is tried before the ".exe" name, both ignoring case.
        for (String execToSearch : new String[]{ linuxExecToSearch, windowsExecToSearch }) {
          Console.out.println(String.format("  %s\\%s", execPath, execToSearch));
          
          for (File candidate : execPath.listFiles()) {
            String candidateName = candidate.getName();
            if (candidateName.equalsIgnoreCase(execToSearch)) {
              String result = candidate.getCanonicalPath();
              Console.out.println(String.format("** INFO: Ausführbare Datei gefunden: \"%s\"", result));
              // Only the program name is replaced by the canonical path; the arguments stay.
              exec[0] = result;
              return exec;
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Lädt alle Einstellungen aus der properties.txt und setzt die Defaultwerte.
   * 
   * @return Geladene Einstellungen
   */
  private static Properties loadProperties() {

    // Setzt Default-Werte
    Properties props = new Properties();
    
    // The default for exec is the name of the current working directory, e.g. "/home/u/prog" gives
    // "prog".
    String currentDir = new File(System.getProperty("user.dir")).getName();
    // Precedence: properties.txt first, then a -D system property, then the built-in default.
    props.put("exec", System.getProperty("exec", currentDir));
    props.put("strict", System.getProperty("strict", "no"));
    props.put("checkmem", System.getProperty("checkmem", "no"));
    props.put("checkmemReport", System.getProperty("checkmemReport", "memoryreport-"));
    props.put("drMemoryPath", System.getProperty("drMemoryPath", "../DrMemory/"));
    props.put("drMemoryLogPath", System.getProperty("drMemoryLogPath", "./memorylog/"));
    props.put("junitOutFile", System.getProperty("junitOutFile", ""));
    props.put("execTimeout", System.getProperty("execTimeout", "60"));
    props.put("testFilesPath", System.getProperty("testFilesPath", "."));
    props.put("runOnly", System.getProperty("runOnly", "no"));

    // Einstellungen aus der properties.txt laden
    try (FileInputStream in = new FileInputStream("properties.txt")) {
      props.load(in);
      // Lists the effective settings on standard output.
      props.list(System.out);
    } 
    catch (FileNotFoundException e) {
      // 'properties.txt' ist optional
      System.out.println("** WARNING: properties.txt not found");
    } 
    catch (IOException e) {
      // Other read errors keep the defaults plus whatever was read before the error.
      e.printStackTrace();
    }

    return props;
  }

  /**
   * Überprüfe, ob die Hilfe anzuzeigen ist.
   * 
   * @return {@code true}, wenn die Hilfe anzuzeigen ist, sonst {@code false}
   */
  public static boolean isShowHelp() {
    return showHelp;
  }

  public static ArrayList<String> getTestCases(){
    return testCases;
  }  
}
