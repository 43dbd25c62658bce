/*
 * Holds the version string shown in the banner, for example "2.7.0b".
 */
package checkproject;

public final class Version {
  
  private static final String MODE = "b";
  public static final String CURRENT = "2.7.0" + MODE; 
  
}
