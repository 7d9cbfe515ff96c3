/*
 * Sets the inherited siteURL in a protected constructor and shares one lazily created instance
 * through getInstance. A main method loads the native library from a fixed folder under the user's
 * home, waits for a console line, then prints getPMAndZoneStatus, a timed getStationIDPlainNative
 * result and getDLLVersionInfo.
 */
package cz.kb.pki.client.nativ;

import com.mimedex.apps.ivs.client.nativ.CIMNativeLibraryWrapper;

import java.io.File;

/**
 * Nativní wrapper do dll. Využívá JNI.
 **/
public class CIMNativeLibraryWrapperKB extends CIMNativeLibraryWrapper
{
  private static CIMNativeLibraryWrapperKB instance = null;

  /**
   * Konstruktor třídy
   *
   */
  protected CIMNativeLibraryWrapperKB(){
    siteURL = "https://www.bank-portal.example";
  }

  /**
   * Metodu pro získání instance
   *
   * @return instance
   */
  public static CIMNativeLibraryWrapperKB getInstance(){
    // Only the first call creates the object; later calls return that same one.
    if (instance == null){
      instance = new CIMNativeLibraryWrapperKB();
    }
    return instance;
  }

  /**
   * Ruční test nativní knihovny z domovského adresáře uživatele
   */
  public static void main(String[] args)
  {
    try
    {
      System.out.println("Started");

      // System.mapLibraryName adds the platform form, e.g. CIMNativeLib.dll on Windows or
      // libCIMNativeLib.so on Linux.
      String libPath = System.getProperty("user.home") + File.separator + "kbpki" + File.separator + "nativLib" + File.separator + System.mapLibraryName("CIMNativeLib");

      // The library must load here, before any of the calls below.
      System.load(libPath);
      String stdin = "";
      System.out.print("Press any key");
      byte[] out = new byte[255];
      System.in.read(out);
      System.in.skip(System.in.available());
      for (int i = 0; i < out.length; i++){
        // Line-feed and carriage-return bytes are dropped, as are zero bytes in buffer slots the
        // read left unfilled.
        if (out[i] != 10 && out[i] != 13 && out[i] != 0){
          stdin = stdin + (char)out[i];
        }
      }

    System.out.println("Stautus is " + CIMNativeLibraryWrapperKB.getInstance().getPMAndZoneStatus());
    CIMNativeLibraryWrapperKB test = new CIMNativeLibraryWrapperKB();

      // Elapsed milliseconds cover only the getStationIDPlainNative call.
      long start = System.currentTimeMillis();
      String result = test.getStationIDPlainNative();
      System.out.println("duration: " + (System.currentTimeMillis() - start));

      String versionInfo = test.getDLLVersionInfo(libPath);

      System.out.println(result);
      System.out.println("versionInfo = " + versionInfo);
    } catch (Exception e){
      e.printStackTrace();
    }
  }

}
