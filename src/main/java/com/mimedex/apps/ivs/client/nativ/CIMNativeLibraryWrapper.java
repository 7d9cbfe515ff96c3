package com.mimedex.apps.ivs.client.nativ;

import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;
import com.mimedex.common.util.LUtils;
import com.mimedex.security.util.Base64Coder;

import java.io.File;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wrapper pro nativni knihovnu obsahujici implementaci
 * operaci s privilegii.
 */

public class CIMNativeLibraryWrapper
{

  /**
   * URL adresa overovaneho webu.
   */
  protected static String siteURL = null;

  /**
   * Inicializuje logger pro tuto tridu.
   */
  private static final LLogger logger
                     = LLoggerFactory.getLogger(CIMNativeLibraryWrapper.class);

  protected static String STATUS_ZONE_LOCAL = "Local";
  protected static String STATUS_ZONE_INTRANET = "Intranet";
  protected static String STATUS_ZONE_TRUSTED = "Trusted";
  protected static String STATUS_ZONE_INTERNET = "Internet";
  protected static String STATUS_ZONE_RESTRICTED = "Restricted";

  protected static String STATUS_PROTECTED_OK = "OK";
  protected static String STATUS_PROTECTED_FALSE = "FALSE";
  protected static String STATUS_PROTECTED_INVALID_URL = "INVALID_URL";

  /** Kod status : Protected Mode zapnuty */
  public static  int STATUS_PM_ON = 1;

  /**
   * Kod status : Protected Mode vypnuty a zaroven je URL webu v
   * Trusted Sites..
   */
  public static int STATUS_TRUSTED_OK = 2;

  /**
   * Kod status : zadna moznost operace (nemuze byt vypnuty
   * Protected Mode, ani nelze pridat URL do Trusted Sites).
   */
  public static int STATUS_TRUSTED_NOOK = 3;

  /**
   * Kod status : Chyba pri vyhodnocovani zonoveho statusu.
   */
  public static  int STATUS_PM_FAILED = -1;

  /**
   * Navratovy kod : soubor se zaznamem neexistuje,
   * operace se muze spustit.
   */
   public static final int CHECK_FILE_OK = 0;

   /**
   * Navratovy kod : byla evidovana nedokoncena operace a platnost zaznamu
   * vyprsela, muze se zapsat zaznam o novem pokusu
   * o exekuci.
   */
   public static final int CHECK_FILE_EXPIRED = 1;

   /**
    * Navratovy kod : byla evidovana dokoncena operace, muze se zapsat
    * zaznam o novem pokusu o exekuci.
    */
   public static final int CHECK_FILE_FINISHED = 2;

   /**
   * Navratovy kod : razitko v souboru nelze dekodovat nebo neodpovida
   * datu posledni zmeny souboru.
   */
   public static final int  CHECK_FILE_BADSTAMP = 3;

   /**
   * Navratovy kod : byla evidovana nedokoncena operace a platnost zaznamu
   * nevyprsela, operace se nesmi spustit.
   */
  public static final  int  CHECK_FILE_NOOK = -1;

   public static final String KEYWORD_STARTED  = "STARTED";
   public static final String KEYWORD_FINISHED = "FINISHED";

  /**
   * Jedno z nastaveni testu, ktera se budou v dll testovat.
   */
  public static final String TESTTYPE_PROTECTEDMODE = "protectedModeTst";

  /**
   * Jedno z nastaveni testu, ktera se budou v dll testovat.
   */
  public static final String TESTTYPE_STATIONID = "stationTst";

  /** Formatovani datumu. */
  protected SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");

  public String getStationIDPlain() { return getStationIDPlainNative(); }

  protected native String getStationIDPlainNative();

  /**
   * Vrati informace o nativni knihovne (verze knihovny).
   */
  public native String getDLLVersionInfo (String testType);

  /**
   * Vrati status Protected Mode
   * a kontrola, zda je URL v zone
   * "Trusted Sites".
   * Hodnota siteURL musi byt nastavena pred volanim.
   *
   * @return {@link #STATUS_PM_ON} pokud je zapnuty PM,
   * {@link #STATUS_TRUSTED_OK} pokud je vypnuty a je url v Trusted Sites,
   * {@link #STATUS_PM_FAILED} pokud je URL neplatna,
   * jinak {@link #STATUS_TRUSTED_NOOK}.
   */
  public int  getPMAndZoneStatus ()
  {
    if ( siteURL  == null )
       throw new NullPointerException ( "Trusted Site can't be null." );


    // Volani nativni aplikace.
    String pmInfo = this.isProtectedModeURL( siteURL );
    String zoneInfo = this.getURLZone( siteURL );

    logger.logApp(1, "URL will open in protected mode: " +
                  pmInfo, null);
    logger.logApp(1, "URL is in zone: " +
                  zoneInfo, null);

    int retCode  = STATUS_PM_FAILED;

    if (STATUS_PROTECTED_INVALID_URL.equals( pmInfo ) )
    {
       retCode = STATUS_PM_FAILED;
    }
    // URL neni v Protected modu a je v Trusted Sites
    else if ( (STATUS_PROTECTED_FALSE.equals( pmInfo ) )
            && (STATUS_ZONE_TRUSTED.equals( zoneInfo ) ) )
    {
       retCode = STATUS_TRUSTED_OK;
    }
    else if (STATUS_PROTECTED_OK.equals( pmInfo ) )
    {
      retCode = STATUS_PM_ON;
    }
    else
    {
      retCode = STATUS_TRUSTED_NOOK;
    }

    return retCode;
  }


  /**
   * Zapise info vratene metodou
   * {@link #checkCIMNativeFailureFile}
   * do Loggeru
   */
  protected void logReturnValue ( int retStatus , String fileName ,
      long expiryPeriod )
  {
    String retStr = "CHECK_FILE_OK";
	switch (retStatus)
    {
    	case CHECK_FILE_OK:
    		retStr = "CHECK_FILE_OK";
    		break;

    	case CHECK_FILE_EXPIRED:
    		retStr = "CHECK_FILE_EXPIRED";
    		break;

    	case CHECK_FILE_FINISHED:
    		retStr = "CHECK_FILE_FINISHED";
    		break;

    	case CHECK_FILE_BADSTAMP:
    		retStr = "CHECK_FILE_BADSTAMP";
    		break;

    	case CHECK_FILE_NOOK:
    		retStr = "CHECK_FILE_NOOK";
    		break;
	}

	logger.logApp(2 ,
			"checkCIMNativeFailureFile "
				+ "-> result : "
				+ "{0}. (fileName = {1}, expiry period = {2})",
				new Object[]
				{
					retStr ,
					fileName ,
					String.valueOf (expiryPeriod) ,
				}, null);
  }


  /**
   * Overi zda je mozno zapsat novy zaznam, zda stary
   * jiz neexpiroval atd...
   *
   * @param fileName Soubor, ve kterem jsou resutaty (byly-li) z beziciho
   *        ci minuleho procesu.
   * @param expiryPeriod Pocet milisekund, po kterych
   *                     zaznam vyprsi.
   */
  protected  int  checkCIMNativeFailureFile ( String fileName , long expiryPeriod )
  {
  	// actual file to check and internal data
    File   failureCheckFile = new File( fileName );
    boolean bExists = failureCheckFile.exists();
    if (!bExists)
    {
    	// no check file => can run, return 0 ("OK")
    	logReturnValue(CHECK_FILE_OK, fileName, expiryPeriod);
    	return CHECK_FILE_OK;
    }

    // content of the check file
    String secondLine = "";
    try
    {
    	// load and parse the check file.
        byte[] baload = LUtils.loadMessage(fileName);
        String sync = new String(baload,"ASCII");
        LineNumberReader  lineNumberReader =
        	new LineNumberReader(new StringReader(sync));
        // read stamp coded
        String stamp = lineNumberReader.readLine();
        //read file info 
        secondLine = lineNumberReader.readLine();
        
        // ... decode the stamp...
        Date date = decodeStamp(stamp);

        // Srovnavaji se pouze datumy razitka a posledni zmeny souboru.
        if (!format.format(date).equals(
        	format.format(new Date(
        		failureCheckFile.lastModified()))))
        {
        	logReturnValue(CHECK_FILE_BADSTAMP, fileName, expiryPeriod);
        	return CHECK_FILE_BADSTAMP;
        }

    }
    catch (Exception e)
    {
    	// Decoding of stamp failed.
    	logger.logApp(3 ,
    			"decodeStamp failed" , e);
    	logReturnValue(CHECK_FILE_BADSTAMP, fileName, expiryPeriod);
    	return CHECK_FILE_BADSTAMP;
    }

  // current date
  Date d = new Date();

  // ..and how long was this execution running?
  long deltaTime = d.getTime() - failureCheckFile.lastModified();

  if (deltaTime > expiryPeriod)
  {
	  logReturnValue(CHECK_FILE_EXPIRED, fileName, expiryPeriod);
	  return CHECK_FILE_EXPIRED;
  }

  // If the stamp is fresh, it is necessary to decode the operation keyword
  // that has been written to the file
  try
  {
	  if (secondLine.startsWith(KEYWORD_FINISHED))
	  {
		  logReturnValue(CHECK_FILE_FINISHED, fileName, expiryPeriod);
		  return CHECK_FILE_FINISHED;
	  }
  }
  catch (Throwable t)
  {
	  // Any error in parsing the operation keyword will lead to
	  // a terminating return.
	  logger.logApp(3 , "file parsing failed" , t);
  }

  // Otherwise, situation is not OK, and there is no possibility to proceed.
  // The operation check file is fresh and not finished, a privileged operation
  // with admin permissions can therefore be running.
  logReturnValue(CHECK_FILE_NOOK, fileName, expiryPeriod);
  return CHECK_FILE_NOOK;
}


  /**
   * Zapise do souboru zaznam o tom, ze se spustila operace,
   * ktera muze vykonavat opearce umoznene pouze
   * adminustratorovi.
   *
   * @return  Pokud je soubor vytvoren uspesne vraci se true.<br>
   *          Jinak false.
   */
  protected boolean  createCIMFailureCheckFile (String fileName, String testType)
  {
    try
    {
      genCIMCheckFile(testType, fileName, KEYWORD_STARTED);
      return  true;
    }
    catch (Exception e)
    {
      logger.logApp(3 , "createCIMFailureCheckFile failed" , e);
      return  false;
    }
  }

  /**
   * Generates a CIMCheckfile with name from parameter fileName. The file contains
   * the coded timestamp on the first line and the keyword with the test type
   * on the second line.
   *
   * @param testType the type of changes or test type
   * @param fileName name of file
   * @param keyword operation
   * @throws Exception
   */
  
  private void genCIMCheckFile (String testType,String fileName, String keyword) throws Exception {
	  String codedStamp = encodeStamp(new Date());
	 
	  StringBuffer buffer = new StringBuffer(codedStamp).append("\n");	 
	  buffer.append(keyword).append(" - ").append("test=").append(testType);
	  
      LUtils.saveMessage(buffer.toString().getBytes("ASCII"),fileName);
      logger.logApp(2 ,
      new StringBuffer().append(
        "createCIMFailureCheckFile -> the file written succesfully to ").append(
        fileName).toString(), null);	  
  }

  /**
   * Rozhodcu o provedeni operace. Vychazi z existence
   * a stavu souboru definovane pro control Exekuci funkci
   * DLL nastavenych rpo admistratorske pravoa.
   *
   * Pokud zaznam
   * <br>a) neexistuje ..vraci true<br>
   *
   * <br>b) zjistil, ze je datum zaznamu pozdejsi
   *     a presahl limit ... vraci true<br>
   * <br>c) zjistil, ze je datum zaznamu pozdejsi,
   *     ale nepresazuje limit ... vraci false<br>
   * <br>d) zjistil, ze je datum zaznamu starsi nez aktualni<br>
   *        - je BadStamp, vrati true
   *
   * Informace o typu testu se muze brat z
   * {@link #TESTTYPE_PROTECTEDMODE} nebo
   * {@link #TESTTYPE_STATIONID}.
   */
  public boolean  mayRunNativeOperation (String fileName, long expiryPeriod,
     String testType)
  {
    int  retValue = checkCIMNativeFailureFile(fileName, expiryPeriod);

    switch (retValue)
    {
      // stav, nelze provest
      case CHECK_FILE_NOOK:
      {
        logger.logApp(2 , "mayRunNativeOperation -> "
          + "process cannot be started!" , null);
        return false;
      }
      // ve vsech techto pripadech vytvori soubor
      case CHECK_FILE_OK:
      case  CHECK_FILE_EXPIRED:
      case  CHECK_FILE_FINISHED:
      case  CHECK_FILE_BADSTAMP:
      {
        logger.logApp(2 ,
        "mayRunNativeOperation -> process can be started. "
          + "Going to create the check failure file." , null);
        // Vytvoreni soboru, aby nemohl byt bezici proces spusten vicekrat.
        boolean bFileCreated = createCIMFailureCheckFile( fileName, testType );

        if (!bFileCreated)
        {
          logger.logApp(3 ,
            "File could not be created, native operation may not run!", null);
          return  false;
        }
        return true;
      }
      default:
      {
        logger.logApp(2 ,
        "mayRunNativeOperation -> default branch, strange.." , null);
        return true;
      }
    }
  }

  /**
   * Smaze soubor ppripraveny pro evidovani
   * o tom, ze technologicka operace byla zapocata.
   * Nelze-li soubor smazat, prepise jej zaznamem
   * s priznakem finished.
   */
  public boolean  removeCIMFailureCheckFile (String fileName, String testType)
  {
    File   failureCheckFile = new File( fileName );

    if ( failureCheckFile.exists() )
    {
      boolean bDelStatus = failureCheckFile.delete();

      if (!bDelStatus)
      {
        // Pokus o upraveni stavu v souboru (nelze-li smazat, pak aspon
        // zmenit priznak finished).
        logger.logApp(3 , "removeCIMFailureCheckFile -> "
          + "file could not be deleted (file {0}), trying to update its content",
          new Object[] {fileName}, null);

        try
        {
          genCIMCheckFile(testType, fileName, KEYWORD_FINISHED);
          return  true;
        }
        catch ( Throwable t)
        {
          // file update failed, cannot do!
          logger.logApp(3 , "removeCIMFailureCheckFile -> "
              + "file could not be updated (file {0}), giving up.",
           new Object[] {fileName}, t);
        }
        return false;
      }
      else
      {
          logger.logApp(2 , "removeCIMFailureCheckFile -> "
            + "file {0} successfully deleted.", new Object[] {fileName}, null);
          return true;
      }
    }
    else
    {
      // Nebude mazat, soubor neexistuje.
      logger.logApp(2 , "removeCIMFailureCheckFile -> "
        + "file {0} does not exist, cannot be deleted.", new Object[] {fileName},
       null);
    }

    return  true;
  }


  /**
   * Funkce, ktera zjednodusene zakodovava datum (s formatem
   * konkretni instance indikacni tridy, ktera generuje hlavicku).
   * Konkretne, v bytovem poli daneho stringu invertuje vsechny bity
   * (XOR 0xff) a vysledek zakoduje do Base64.
   */
  protected String encodeStamp (Date stamp)
    throws Exception
  {
    String  strDate = format.format(stamp);
    byte[] inputBytes = strDate.getBytes();
    byte[] xorredBytes = new byte [inputBytes.length];

    // Inverze vsech bitu kazdeho bajtu.
    for (int k=0; k<inputBytes.length; k++)
    {
      int b = inputBytes[k];
      b = b ^ 0xff;
      xorredBytes[k] = (byte)b;
    }

      return    new String(Base64Coder.encode(xorredBytes),"ASCII").replaceAll("\r\n","");
    }

  /**
   * Viz popis funkce encodeStamp.
   */
  protected Date decodeStamp (String stamp) throws Exception
  {
    byte[] debasedBytes = Base64Coder.decode(stamp.getBytes("ASCII"));
    byte[] dexorredBlock = new byte[debasedBytes.length];

    for(int k = 0; k < dexorredBlock.length; k++)
    {
      int b = debasedBytes[k];
      b = b ^ 0xff;
      dexorredBlock[k] = (byte) b;
    }

    return format.parse(new String(dexorredBlock, "ASCII"));
  }

  /**
   * Getter for the trusted site URL address
   */
  public String getSiteURL()
  {
     return siteURL;
  }

  /**
   * Vrati informaci o tom, zda je URL v ochranne zone
   * Protected Mode.
   */
  protected native String isProtectedModeURL ( String sTrustedSiteURL );

  /**
   * Vrati hondotu zony, do ktere patri pozadovana URL.
   */
  protected native String getURLZone ( String sTrustedSiteURL );


  /**
   * Vrati informace o nativni knihovne (verze knihovny).
   */
  public String getDLLVersionInfo ()
  {
    return  getDLLVersionInfo( null );
  }
}
