package checkproject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class TestController {

  /**
   * Runs every selected in-file and returns the number of failed tests, which becomes the exit
   * code.
   */
  public static int startTests() throws IOException, CheckProjectException {

    Console.out.println();
    Console.out.println("Starte Tests");
    Console.out.println("------------");
    
    // Verwende alle In-Dateien aus dem Testverzeichnis, ggf. beschränkt auf die angegebenen Testfälle
    File[] listOfFiles = new File(Configuration.getTestFilesPath()).listFiles((File file) -> { 
        
        String fileName = file.getName().toLowerCase();
        String name = Helper.stripExtension(fileName);
        // The lowercased base name is matched against the test names, so an argument "Test1"
        // selects both "test1.in" and "TEST1.IN".
        return fileName.endsWith(".in") && (Configuration.getTestCases() == null || Configuration.getTestCases().contains(name));
    });

    // listFiles returns null when the test directory does not exist or is not a directory.
    if (listOfFiles == null || listOfFiles.length == 0) 
      throw new CheckProjectException(253, "Es wurden keine in-Dateien gefunden");

    // Ermittle ausführbare Datei
    String[] exec = Configuration.getExec();
    // The executable is looked up only after in-files were found, so a missing test directory is
    // reported first.
    if (exec == null)
      throw new CheckProjectException(255, "Ausführbare Datei wurde nicht gefunden");

    Console.out.println();

    List<TestRunner> tests = new LinkedList<>();
    int failed = 0;
    // Sorted by path, so tests run and are listed in a fixed order.
    Arrays.sort(listOfFiles);

    for (File inFile : listOfFiles) {

      Console.out.println(String.format("Teste mit \"%s\"", inFile.getName()));
      Console.out.println("------------------------------");

      try {
        // TestRunner erzeugen
        TestRunner tester = new TestRunner(exec, inFile);
        // Added only after the constructor succeeds. An in-file without expected output is skipped
        // with a warning and counts neither as run nor as failed.
        tests.add(tester);

        // Tests ausführen und vergleichen
        tester.execute();
        tester.check();

        if (!tester.isSuccess()) {
          // Timeouts and start failures count here too, since isSuccess needs a completed run.
          failed++;
        }
      } 
      catch (IllegalStateException isex) {
        Console.out.println(String.format("** WARNING: %s", isex.getMessage()));
      }

      Console.out.println();
    }

    // Erzeuge JUnit-Ergebnisdatei
    exportJUnitResult(tests, failed);

    // Gib Zusammenfassung aus
    int total = tests.size();
    // Skipped in-files are not part of total.
    int success = total - failed;

    Console.out.println();
    Console.out.println("------------- Zusammenfassung -------------");

    for (TestRunner t : tests) {
      Console.out.println(String.format("%6s - %s", t.isSuccess() ? "ok" : "FEHLER", t.getName()));
    }

    Console.out.println();
    Console.out.println("************************************");
    Console.out.println(String.format("** %d von %d Tests erfolgreich", success, total));
    Console.out.println("************************************");
    
    return failed;
  }

  public static void runOnly() throws IOException, CheckProjectException{
    Console.out.println();
    Console.out.println("Run Program");
    Console.out.println("------------");

    // Ermittle ausführbare Datei
    String[] exec = Configuration.getExec();
    if (exec == null){
      throw new CheckProjectException(255, "Ausführbare Datei wurde nicht gefunden");
    }
    
    Console.out.println();

    try {
      // TestRunner erzeugen
      TestRunner tester = new TestRunner(exec);
      tester.execute();
    } 
    catch (IllegalStateException isex) {
      Console.out.println(String.format("** WARNING: %s", isex.getMessage()));
    }      
    
    Console.out.println();
  }
  
  /**
   * Exportiere die Ergebnisse der Tests in einer XML-Datei, die von JUnit importiert werden kann.
   * 
   * @param tests Durchgeführte Tests
   * @param failed Anzahl der fehlgeschlagenen Tests
   * @throws IOException Datei kann nicht geöffnet werden oder Schreiboperation fehlgeschlagen
   */
  private static void exportJUnitResult(List<TestRunner> tests, int failed) throws IOException {

    String outFileName = Configuration.getJUnitOutFile();

    // The JUnit file is written only when junitOutFile is set; the default is empty.
    if (!Helper.isNullOrEmpty(outFileName)) {
      
      // The file name without extension names the suite and is the classname of every test case,
      // e.g. "result.xml" gives "result".
      String name = Helper.stripExtension(new File(outFileName).getName());

      try (BufferedWriter junitOut = new BufferedWriter(new FileWriter(outFileName))){
        junitOut.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"); 
        // errors, skipped, hostname, time and timestamp are fixed values; only failures, name and
        // tests vary.
        junitOut.write(String.format("<testsuite errors=\"0\" failures=\"%d\" hostname=\"empty\" name=\"%s\" skipped=\"0\" tests=\"%d\" time=\"1\" timestamp=\"2014-01-01T08:00:00\">\n",
                                     failed,                     // %d 
                                     name,                        // %s
                                     tests.size()));              // %d
        for(TestRunner t : tests){
          junitOut.write(String.format("    <testcase classname=\"%s\" name=\"%s\" time=\"0.0\">\n",
                                        name, 
                                        Helper.xmlEscapeText(t.getName())
                                        ));
          if (!t.isSuccess()) {

            junitOut.write("        <failure message=\"expected output is different\" type=\"junit.framework.AssertionFailedError\">\n");
            // Escaped because the report holds program output.
            junitOut.write(Helper.xmlEscapeText(t.getReport()));
            junitOut.write("        </failure>\n");
          }
          junitOut.write("    </testcase>\n");
        }
        junitOut.write("    <system-out><![CDATA[]]></system-out>\n");
        junitOut.write("    <system-err><![CDATA[]]></system-err>\n");
        junitOut.write("</testsuite>");        
      }
    }
  }
    
}
