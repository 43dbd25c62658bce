package checkproject;

import java.io.IOException;

public class ProcessHelper {
  
  /**
   * Wartet bis zum Ende eines Prozesses bzw. nach für die angegebene Zeit. 
   * Ein negativer Timeoutwert funktioniert wie timeoutSeconds = 0.
   * 
   * @param p Prozess der untersucht werden soll
   * @param timeoutSeconds Timeout in Sekunden
   * @throws InterruptedException Warten wurde unterbrochen
   */
  public static void waitForProcess(Process p, int timeoutSeconds) 
    throws InterruptedException
  {
    // Polls every 10 ms. The long literal keeps the product from overflowing int, e.g. 60 s gives
    // 60000 ms. A zero or negative timeout puts finish in the past, so the loop returns at once.
    long now = System.currentTimeMillis();
    long finish = now + (timeoutSeconds * 1000L);
    
    while(isAlive(p) && (System.currentTimeMillis() < finish))
      Thread.sleep(10);
  }

  /**
   * Überprüfe ob der Prozess noch läuft.
   * 
   * @param p Prozess der untrersucht wird
   * @return {@code true} Prozess läuft noch, sonst {@code false}
   */
  public static boolean isAlive(Process p) {
    // exitValue throws IllegalThreadStateException as long as the process has not ended.
    try {
      p.exitValue();
      return false;
    }
    catch(IllegalThreadStateException e) {
      return true;
    }
  }

  /**
   * Beendet Instanzen des Programms, dessen Dateiname angegeben wird
   * (Windows: taskkill /F, sonst killall für Prozesse älter als 1 Minute).
   * Ein Fehler wird auf die Console geschrieben, wenn das Programm nicht beendet werden konnte.
   * 
   * @param processName Name des Prozesses (nur Dateiname ohne Pfad)
   */
  public static void killProcess(String processName) {
    try {
      Process p;
      if (Helper.isWindows()){        
        p = new ProcessBuilder()
          .inheritIO()
          .command("taskkill", "/F", "/IM", processName)
          .start();
      }
      else{
        // Only instances running longer than one minute are killed.
        p = new ProcessBuilder()
          .inheritIO()
          .command("killall", "--older-than", "1m", processName)
          .start();
      }
      // Waits until the kill command itself has ended.
      p.waitFor();
    } 
    catch (IOException|InterruptedException e) {
      Console.out.println("** WARNING: Prozess konnte nicht beendet werden.\n" + e);
    }
  }  
}
