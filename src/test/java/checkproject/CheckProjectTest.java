/*
 * Runs checkproject.Main as a separate JVM inside a fresh exercise folder and checks what it
 * prints, its exit code and, in some tests, the files it writes. Each test first builds the folder
 * with exercise(), then calls run() one or more times. After each call it reads the result from
 * the returned text and from exitCode. The folder may be changed between runs to compare the
 * default and changed behaviour.
 */
package checkproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Startet checkproject wie seine Anwender: als eigenen Prozess in einem Übungsverzeichnis.
 */
public class CheckProjectTest {

  /**
   * Gives each test an empty root folder, so the one newFolder("prog") call per test cannot clash
   * with an earlier test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Written by each run() call and read by the assertions after it; it keeps the previous run's
   * value until run() is called again.
   */
  private int exitCode;

  /**
   * Legt das Übungsverzeichnis "prog" mit dem Skript "prog" als Programm an.
   * 
   * @param program Rumpf des Shell-Skripts
   * @param files abwechselnd Dateiname und Inhalt
   */
  private File exercise(String program, String... files) throws IOException {
    File dir = tmp.newFolder("prog");
    // The script must be executable so the child process can start it directly; write returns the
    // file so the flag can be set in the same statement.
    write(new File(dir, "prog"), "#!/bin/sh\n" + program + "\n").setExecutable(true);
    // files holds name and content pairs, so its length must be even; for example
    // ("t.in","1\n","t.out","1\n") writes files at i=0 and i=2.
    for (int i = 0; i < files.length; i += 2) {
      write(new File(dir, files[i]), files[i + 1]);
    }
    return dir;
  }

  private static File write(File file, String text) throws IOException {
    // Creates the file or overwrites it, which lets a test add properties.txt after a first run.
    java.nio.file.Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private static String read(File file) throws IOException {
    return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Startet checkproject in {@code dir}; seine Eingabe ist die Datei "eingabe", falls vorhanden.
   * 
   * @return Ausgabe von checkproject; der Rückgabewert steht in {@link #exitCode}
   */
  private String run(File dir, String... args) throws Exception {
    // Uses the java binary of the running JVM, and target/classes resolved against the test's
    // working directory, so the main classes must already be compiled there.
    List<String> cmd = new ArrayList<>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", new File("target/classes").getAbsolutePath(), "checkproject.Main"));
    cmd.addAll(Arrays.asList(args));
    File log = tmp.newFile();
    // Standard error is merged into the same log, so the assertions also see anything printed to
    // stderr.
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log);
    File input = new File(dir, "eingabe");
    if (input.exists()) {
      pb.redirectInput(input);
    }
    // Blocks with no time limit until checkproject exits.
    exitCode = pb.start().waitFor();
    return read(log);
  }

  @Test
  public void helpPrintsUsage() throws Exception {
    String out = run(exercise("cat"), "--help");
    assertTrue(out, out.contains("Verwendung"));
    assertEquals(0, exitCode);
  }

  @Test
  public void reportsDifferencesAndCountsFailures() throws Exception {
    String out = run(exercise("cat", "t1.in", "1\n", "t1.out", "1\n", "t2.in", "\n2\n", "t2.out", "3\n"));
    assertTrue(out, out.contains("exp    1: |3|"));
    assertTrue(out, out.contains("out    2: |2|"));
    assertTrue(out, out.contains("1 von 2 Tests erfolgreich"));
    assertEquals(1, exitCode);
  }

  @Test
  public void testNamedOnCommandLineRunsAlone() throws Exception {
    // "T1" differs in case from t1.in but still selects that test alone, so the failing t2 is
    // never run and the exit code is 0.
    String out = run(exercise("cat", "t1.in", "1\n", "t1.out", "1\n", "t2.in", "2\n", "t2.out", "3\n"), "T1");
    assertFalse(out, out.contains("t2.in"));
    assertTrue(out, out.contains("1 von 1 Tests erfolgreich"));
    assertEquals(0, exitCode);
  }

  @Test
  public void strictModeCountsBlankLinesAndSpaces() throws Exception {
    // Without strict mode, the trailing space in "a " and the blank line are ignored and the test
    // passes.
    File dir = exercise("cat", "t.in", "a \n\nb\n", "t.out", "a\nb\n");
    run(dir);
    assertEquals(0, exitCode);

    write(new File(dir, "properties.txt"), "strict=yes\n");
    String out = run(dir);
    assertTrue(out, out.contains("out    1: |a |"));
    assertEquals(1, exitCode);
  }

  @Test
  public void headerOfInFileIsNotFed() throws Exception {
    run(exercise("cat", "t.in", "# Kopf\n# Zeile 2\n\n5\n", "t.out", "5\n"));
    assertEquals(0, exitCode);
  }

  @Test
  public void fileoutIsComparedWithTxt() throws Exception {
    // The script always writes to a.txt, so the b test never gets its b.txt.
    String out = run(exercise("cat > a.txt", "a.in", "x\n", "a.fileout", "x\n", "b.in", "x\n", "b.fileout", "x\n"));
    assertTrue(out, out.contains("'b.txt' wurde vom Programm nicht erstellt"));
    assertTrue(out, out.contains("1 von 2 Tests erfolgreich"));
    assertEquals(1, exitCode);
  }

  @Test
  public void programIsFoundByFolderNameInBinDebug() throws Exception {
    File dir = exercise("cat", "t.in", "1\n", "t.out", "1\n");
    assertTrue(new File(dir, "bin/debug").mkdirs());
    assertTrue(new File(dir, "prog").renameTo(new File(dir, "bin/debug/prog")));
    String out = run(dir);
    assertTrue(out, out.contains("bin/debug/prog\""));
    assertEquals(0, exitCode);
  }

  @Test
  public void timeoutEndsProgramAndFailsTest() throws Exception {
    // exec replaces the shell with sleep, so ending the started process ends the sleep as well.
    String out = run(exercise("exec sleep 30", "t.in", "1\n", "t.out", "1\n", "properties.txt", "execTimeout=1\n"));
    assertTrue(out, out.contains("Timeouts von 1 sek abgebrochen"));
    assertTrue(out, out.contains("0 von 1 Tests erfolgreich"));
    assertEquals(1, exitCode);
  }

  @Test
  public void junitOutFileHoldsFailedTest() throws Exception {
    File dir = exercise("cat", "t1.in", "1\n", "t1.out", "1\n", "t2.in", "<2>\n", "t2.out", "3\n",
                        "properties.txt", "junitOutFile=ergebnis.xml\n");
    run(dir);
    String xml = read(new File(dir, "ergebnis.xml"));
    // The expected suite name is the junitOutFile name without its extension: "ergebnis.xml"
    // becomes "ergebnis".
    assertTrue(xml, xml.contains("failures=\"1\" hostname=\"empty\" name=\"ergebnis\""));
    assertTrue(xml, xml.contains("name=\"t2\" time=\"0.0\">\n        <failure"));
    assertTrue(xml, xml.contains("|&lt;2&gt;|"));
  }

  @Test
  public void runOnlyUsesOwnInputAndOutput() throws Exception {
    String out = run(exercise("cat", "eingabe", "hallo\n", "properties.txt", "runOnly=yes\n"));
    assertTrue(out, out.contains("hallo"));
    assertEquals(0, exitCode);
  }

  @Test
  public void missingFilesAndProgram() throws Exception {
    File dir = exercise("cat", "t.in", "1\n");
    String out = run(dir);
    // A .in file without a matching .out file is only warned about and not counted as a test.
    assertTrue(out, out.contains("WARNING: Out-File(s) \"t.out\" wurde nicht gefunden"));
    assertTrue(out, out.contains("0 von 0 Tests erfolgreich"));

    assertTrue(new File(dir, "prog").delete());
    run(dir);
    // After the program is removed, the exit code is 255; with no .in file left, it is 253.
    assertEquals(255, exitCode);

    assertTrue(new File(dir, "t.in").delete());
    run(dir);
    assertEquals(253, exitCode);
  }

  @Test
  public void checkmemFindsMemoryErrors() throws Exception {
    // The script body is empty because gcc replaces prog with a compiled binary; drMemoryPath
    // points to a stub below the test's working directory.
    File dir = exercise("", "t.in", "", "t.out", "ok\n", "prog.c", "#include <stdio.h>\n#include <stdlib.h>\n"
        + "int main(void) { char *p = malloc(4); p[N] = 0; puts(\"ok\"); FREE; return 0; }\n",
        "properties.txt", "checkmem=yes\ndrMemoryPath=" + new File("stubs/DrMemory").getAbsolutePath() + "\n");
    // N=4 writes one byte past the 4-byte block and an empty FREE leaks it, which gives the two
    // expected errors; gcc must be installed.
    assertEquals(0, new ProcessBuilder("gcc", "-DN=4", "-DFREE=", "-o", "prog", "prog.c").directory(dir).start().waitFor());
    String out = run(dir);
    assertTrue(out, out.contains("0 Unterschiede gefunden"));
    assertTrue(out, out.contains("2 Speicherfehler gefunden"));
    assertEquals(1, exitCode);
    String report = read(new File(dir, "memoryreport-t.in.log"));
    assertTrue(report, report.contains("Error #1: Invalid write of size 1"));
    assertTrue(report, report.contains("Error #2: 4 bytes in 1 blocks are definitely lost"));

    // N=3 stays inside the block and free(p) releases it, so this run is expected to succeed.
    assertEquals(0, new ProcessBuilder("gcc", "-DN=3", "-DFREE=free(p)", "-o", "prog", "prog.c").directory(dir).start().waitFor());
    run(dir);
    assertEquals(0, exitCode);
  }
}
