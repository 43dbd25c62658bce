/*
 * Prints a banner and the working directory, then reads the arguments through Configuration.load.
 * From there it either prints usage and stops, hands over to TestController.runOnly, or runs the
 * tests and exits with their result. A CheckProjectException ends the process with its own return
 * code.
 */
package checkproject;

public class Main {

  /**
   * Einsprungspunkt der Anwendung.
   */
  public static void main(String[] args) {

    Console.init();

    Console.out.println(String.format("checkproject v%s", Version.CURRENT));
    Console.out.println("=============================");
    Console.out.println("Kontrolle der Uebungen");
    Console.out.println();

    // Informiere über das aktuelle Verzeichnis 
    Console.out.println(String.format("Das aktuelle Verzeichnis ist: \"%s\"", System.getProperty("user.dir")));

    // Konfiguration einlesen
    Configuration.load(args);

    // Hilfe anzeigen und beenden
    if (Configuration.isShowHelp()) {
      Console.out.println();
      Console.out.println("** Verwendung:");
      Console.out.println("checkproject [-h | --help] {infile1 infile2 ...}");
      Console.out.println();
      Console.out.println("-h | --help\t\tZeigt diese Hilfe");
      Console.out.println("infile1 ...\t\tJedes weitere Argument wird als in-Datei (ohne .in Erweiterung) gewertet. Nur diese in-Dateien werden zu den Tests herangezogen.");
      
      // Help ends here, before any test is started.
      return;
    }

    // The runOnly branch calls no System.exit, so main simply returns there.
    try{
      //Run only and then end or do the tests
      
      if(Configuration.runOnly())
        TestController.runOnly();
      else{
        // Tests durchführen
        int result = TestController.startTests();

        //Anwendung mit Fehlercode beenden
        System.exit(result);
      }        
    }
    catch(CheckProjectException cpex){
      Console.out.println("** ERROR: " + cpex.getMessage());
      System.exit(cpex.getRetCode());
    }
    catch(Exception ex){
      // Any other exception ends the process with the fixed code 252.
      Console.out.println("** ERROR: Unexpected exception: " + ex);
      System.exit(252);
    }

  }
}
