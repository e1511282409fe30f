package com.solbedor.gtdsmaacoandroid.util;

/**
 * Java inlines static final constants into the classes that use them, so a change needs those
 * classes rebuilt. defaultCountryCode is not final and can change at runtime.
 */
public class Settings {
	
	// Logging Tag Constant 
	public static final String TAG = "AWU";
	
	/** <b>Web Data Specific Properties</b> **/
	
	// Web Request Agent Identification Strings 
	public static final String webRequestAgentBaseString = "GoTime Repair Android (java 1.4)";

	
	// Web Authentication Specific Parameter(s)
	public static final String[] webRequestReAuthTriggerPrefixAry = {
            "No Authorization Token Found for IP", // EN Message Trigger
            "Aucun jeton d'autorisation trouv\ufffde pour IP", // FR Message Trigger
            "No Authorization Token Found for App", // EN Message Trigger
            "Aucun jeton d'autorisation trouv\ufffds pour", // FR Message Trigger
            "Your Authorization Token Has Expired", // EN Message Trigger
            "Votre jeton d'autorisation a expir\ufffd" // FR Message Trigger
    };
	public static final int webAuthTryCount = 3;
	
	/** <b>Camera Specific Properties</b> **/
	
	
	// Photo Request Specific Parameter(s)
	public static final int photoTargetWidth = 1024;
	public static final int photoTargetHeight = 960;
	public static final int photoCompressionLevel = 75; 
	
	/** <b>Internationalization Specific Properties</b> **/
	
	public static String defaultCountryCode = "US";
	/**
	 * Fixed, unlike the mutable defaultCountryCode above.
	 */
	public static final String defaultLanguageLocale = "en";
	
	/** <b>Service Specific Properties</b> **/
	
	// Web Service Target(s) ( DEVELOPMENT / PRODUCTION )
	public static final boolean development = false;
	
}
