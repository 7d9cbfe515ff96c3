/*
 * Carries a numeric Cryptoki return code inside an exception and translates between those codes
 * and their CKR_ names. Each constructor records a code (CKR_OK when only a message is given) and
 * builds two texts. One is a short text with the code in hex, handed to the PKCS11Exception
 * constructor. The other is a longer text with the code in decimal, kept in m_errorMsg. getCKRMsg
 * maps a code to its name through a switch, and getCKRValue maps a name back through a
 * case-insensitive chain. The constant table, the switch and the chain therefore have to be kept
 * in step whenever a code is added.
 */
package com.mimedex.security.pkcs11.exceptions;

/**
 * A ckException extends PKCS11Exception
 * It is used to pass CKR_xxx error codes occurred in native Cryptoki functions up to the Java calling level
 *
 */
public class ckException extends PKCS11Exception
{
	/**
	 * CKR_OK is 0; the message-only constructor stores it as the error code, so getErrorCode
	 * returning 0 does not by itself show that a native call produced this exception.
	 */
	public static final int CKR_OK						= 0x00000000;
	/**
	 * Values in this first block run 0x00 to 0x0A with 0x04 left out, so getCKRMsg(4) falls to the
	 * default branch and returns "Unknown Error ( 4 )", and no name maps to 4 in getCKRValue.
	 */
	public static final int CKR_CANCEL					= 0x00000001;
	public static final int CKR_HOST_MEMORY				= 0x00000002;
	public static final int CKR_SLOT_ID_INVALID			= 0x00000003;
	public static final int CKR_GENERAL_ERROR			= 0x00000005;
	public static final int CKR_FUNCTION_FAILED			= 0x00000006;
	public static final int CKR_ARGUMENTS_BAD			= 0x00000007;
	public static final int CKR_NO_EVENT				= 0x00000008;
	public static final int CKR_NEED_TO_CREATE_THREADS	= 0x00000009;
	public static final int CKR_CANT_LOCK				= 0x0000000A;
	
	
	/**
	 * The blocks are spaced by their high hex digit (0x10, 0x20, 0x30, ...). A constant added here
	 * also needs a case in getCKRMsg and a test in getCKRValue, otherwise it is named only one way
	 * or not at all.
	 */
	public static final int CKR_ATTRIBUTE_READ_ONLY		= 0x00000010;
	public static final int CKR_ATTRIBUTE_SENSITIVE		= 0x00000011;
	public static final int CKR_ATTRIBUTE_TYPE_INVALID	= 0x00000012;
	public static final int CKR_ATTRIBUTE_VALUE_INVALID	= 0x00000013;
	
	/**
	 * The data codes (0x20, 0x21) and device codes (0x30 to 0x32) share one group here but are
	 * separate cases in both lookups.
	 */
	public static final int CKR_DATA_INVALID			= 0x00000020;
	public static final int CKR_DATA_LEN_RANGE			= 0x00000021;				
	public static final int CKR_DEVICE_ERROR			= 0x00000030;				
	public static final int CKR_DEVICE_MEMORY			= 0x00000031;
	public static final int CKR_DEVICE_REMOVED			= 0x00000032;									
															
	/**
	 * From here the gaps widen; for example 0x52 and 0x53 are not defined, so getCKRMsg(0x52)
	 * returns "Unknown Error ( 82 )", with the code shown in decimal.
	 */
	public static final int CKR_ENCRYPTED_DATA_INVALID	= 0x00000040;
	public static final int	CKR_ENCRYPTED_DATA_LEN_RANGE= 0x00000041;
	public static final int CKR_FUNCTION_CANCELED		= 0x00000050;
	public static final int CKR_FUNCTION_NOT_PARALLEL	= 0x00000051;
	public static final int CKR_FUNCTION_NOT_SUPPORTED	= 0x00000054;
	public static final int CKR_KEY_HANDLE_INVALID		= 0x00000060;
	public static final int CKR_KEY_SIZE_RANGE			= 0x00000062;
	public static final int CKR_KEY_TYPE_INCONSISTENT	= 0x00000063;
	public static final int CKR_KEY_NOT_NEEDED			= 0x00000064;
	public static final int CKR_KEY_CHANGED				= 0x00000065;
	public static final int CKR_KEY_NEEDED				= 0x00000066;
	public static final int CKR_KEY_INDIGESTIBLE		= 0x00000067;
	public static final int CKR_KEY_FUNCTION_NOT_PERMITTED=0x00000068;
	public static final int CKR_KEY_NOT_WRAPPABLE		= 0x00000069;
	public static final int CKR_KEY_UNEXTRACTABLE		= 0x0000006A;
	public static final int CKR_MECHANISM_INVALID		= 0x00000070;
	public static final int CKR_MECHANISM_PARAM_INVALID	= 0x00000071;
	/**
	 * 0x80 and 0x81 are not defined before this value 0x82 (130), so getCKRMsg(0x80) gives
	 * "Unknown Error ( 128 )".
	 */
	public static final int CKR_OBJECT_HANDLE_INVALID   = 0x00000082;

	/**
	 * Values from here up to 0x1A1 (417) all stay far below the int range, so they print the same
	 * under Integer.toHexString and decimal concatenation apart from base.
	 */
	public static final int CKR_OPERATION_ACTIVE		= 0x00000090;
	public static final int CKR_OPERATION_NOT_INITIALIZED=0x00000091;
	public static final int CKR_PIN_INCORRECT			= 0x000000A0;
	public static final int CKR_PIN_INVALID				= 0x000000A1;
	public static final int CKR_PIN_LEN_RANGE			= 0x000000A2;
	public static final int CKR_PIN_EXPIRED				= 0x000000A3;
	public static final int CKR_PIN_LOCKED				= 0x000000A4;
	public static final int CKR_SESSION_CLOSED			= 0x000000B0;
	public static final int CKR_SESSION_COUNT			= 0x000000B1;
	public static final int CKR_SESSION_HANDLE_INVALID	= 0x000000B3;
	public static final int CKR_SESSION_PARALLEL_NOT_SUPPORTED = 0x000000B4;
	public static final int CKR_SESSION_READ_ONLY		= 0x000000B5;
	public static final int CKR_SESSION_EXISTS			= 0x000000B6;
	public static final int CKR_SESSION_READ_ONLY_EXISTS= 0x000000B7;
	public static final int CKR_SESSION_READ_WRITE_SO_EXISTS	= 0x000000B8;
	public static final int CKR_SIGNATURE_INVALID		= 0x000000C0;
	public static final int CKR_SIGNATURE_LEN_RANGE		= 0x000000C1;
	public static final int CKR_TEMPLATE_INCOMPLETE		= 0x000000D0;
	public static final int CKR_TEMPLATE_INCONSISTENT	= 0x000000D1;
	public static final int CKR_TOKEN_NOT_PRESENT		= 0x000000E0;
	public static final int CKR_TOKEN_NOT_RECOGNIZED	= 0x000000E1;
	public static final int CKR_TOKEN_WRITE_PROTECTED	= 0x000000E2;
	public static final int CKR_UNWRAPPING_KEY_HANDLE_INVALID=0x000000F0;
	public static final int CKR_UNWRAPPING_KEY_SIZE_RANGE		=0x000000F1;
	public static final int CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT=0x000000F2;
	public static final int CKR_USER_ALREADY_LOGGED_IN	= 0x00000100;
	public static final int CKR_USER_NOT_LOGGED_IN 		= 0x00000101;
	public static final int CKR_USER_PIN_NOT_INITIALIZED= 0x00000102;
	public static final int CKR_USER_TYPE_INVALID 		= 0x00000103;
	public static final int CKR_USER_ANOTHER_ALREADY_LOGGED_IN=0x00000104;
	public static final int CKR_USER_TOO_MANY_TYPES		= 0x00000105;
	public static final int CKR_WRAPPED_KEY_INVALID		= 0x00000110;
	public static final int CKR_WRAPPED_KEY_LEN_RANGE	= 0x00000112;
	public static final int CKR_WRAPPING_KEY_HANDLE_INVALID=0x00000113;
	public static final int CKR_WRAPPING_KEY_SIZE_RANGE 	=0x00000114;
	public static final int CKR_WRAPPING_KEY_TYPE_INCONSISTENT=0x00000115;
	public static final int CKR_RANDOM_SEED_NOT_SUPPORTED= 0x00000120;
	public static final int CKR_RANDOM_NO_RNG 			= 0x00000121;
	/**
	 * 0x150 is 336 in decimal, which is the number that appears after "PKCS11 Error code: " in
	 * m_errorMsg for this code.
	 */
	public static final int CKR_BUFFER_TOO_SMALL		= 0x00000150;
	public static final int CKR_SAVED_STATE_INVALID		= 0x00000160;
	public static final int CKR_INFORMATION_SENSITIVE	= 0x00000170;
	public static final int CKR_STATE_UNSAVEABLE		= 0x00000180;
	/**
	 * The last two blocks (0x190 and 0x1A0) close the table that getCKRValue mirrors.
	 * CKR_VENDOR_DEFINED, declared below as Integer.MIN_VALUE, is the one constant it has no test
	 * for.
	 */
	public static final int CKR_CRYPTOKI_NOT_INITIALIZED= 0x00000190;
	public static final int CKR_CRYPTOKI_ALREADY_INITIALIZED=0x00000191;
	public static final int CKR_MUTEX_BAD				= 0x000001A0;
	public static final int CKR_MUTEX_NOT_LOCKED		= 0x000001A1;
	
	/* Vendor defined */
	public static final int CKR_VENDOR_DEFINED			= -2147483648;


	// --------------------------- Members -----------------------------

	/**
	 * Holds the (human-readable) error message (consisting of the description and the CKR_xxx value)
	 */	
	private String m_errorMsg;
	/**
	 * holds the PKCS#11 ReturnValue
	 */
    private int m_errorCode;

	// ------------------------ Constructors --------------------------

	/**
	 *	Creates a ckException with the default message
	 * 	@param code- CKR_xxx error code
	 */
	public ckException	(
						int code
						)
	{

	  // Integer.toHexString prints the int as unsigned, in lowercase, without leading zeros, so
	  // 0xA0 becomes "0xa0" and CKR_VENDOR_DEFINED (-2147483648) becomes "0x80000000".
	  super("0x"+Integer.toHexString(code));
		// new String on a literal yields an equal string; the prefix is shared by all four
		// constructors.
		m_errorMsg = new String("NativeCryptoki exception occurred: ");
		// Here the code is appended in decimal, so code 0xA0 gives "NativeCryptoki exception
		// occurred: PKCS11 Error code: 160" while the superclass text holds "0xa0".
		m_errorMsg +=("PKCS11 Error code: "+code);
		
		// The raw code is kept unchanged for getErrorCode; no mapping through getCKRMsg happens at
		// construction.
		m_errorCode=code;
	}
	
	/**
	 * Creates a ckException with the given message
	 * @param code - CKR_xxx error code
	 * @param reason - explicit message to be used as description of error 
	 */
	public ckException	(
						int code,
                        String reason
						)
	{
	  // The reason comes first, then a space and the hex code: reason "login failed" with code
	  // 0xA0 gives "login failed 0xa0". A null reason is concatenated as the text "null".
	  super(reason +" 0x"+(Integer.toHexString(code)));
		m_errorMsg = new String("NativeCryptoki exception occurred: ");
		// The reason is appended straight after the prefix's trailing space.
		m_errorMsg +=(reason);
		// This is appended with no separator after the reason, so reason "login failed" with code
		// 160 yields "...occurred: login failedPKCS11 Error code: 160".
		m_errorMsg +=("PKCS11 Error code: "+code);
		
		// As in the other coded constructors, only the int is stored; the name can be derived
		// later with getCKRMsg(getErrorCode()).
		m_errorCode=code;
	}
	
	/**
	 * Creates a ckException with the given message
	 * @param code - CKR_xxx error code
	 * @param at - function name to be used to mark the location of error 
	 * @param reason - explicit message to be used as description of error 
	 */
	public ckException	(
						int code,
                        String at, 
                        String reason
						)
	{
	  // The location is placed last in the superclass text: at "C_Sign", reason "sign failed",
	  // code 6 gives "sign failed 0x6 at C_Sign".
	  super(reason +" 0x"+(Integer.toHexString(code)+" at "+at));
		// In the kept message the location comes first, directly after the prefix, followed by the
		// reason and then the decimal code, all joined without separators.
		m_errorMsg = new String("NativeCryptoki exception occurred: "+at);
		m_errorMsg +=(reason);
		m_errorMsg +=("PKCS11 Error code: "+code);
		
		// Both texts are built before the code is stored; nothing between reads m_errorCode, so
		// the order of these steps does not matter.
		m_errorCode=code;
	}

	/**
	 * Creates a ckException with the given message
	 * @param msg - explicit message to be used as description of error 
	 */
	public ckException (String msg)
	{
	  // The message is handed on unchanged, with no code appended in either hex or decimal form.
	  super(msg);
	  // Unlike the coded constructors, m_errorMsg here carries no "PKCS11 Error code:" part.
	  m_errorMsg = new String("NativeCryptoki exception occurred: "+msg);
		// With no code given, CKR_OK (0) is recorded, which getErrorCode returns and getCKRMsg
		// maps to "CKR_OK".
		m_errorCode=ckException.CKR_OK;
	}

	// ------------------------ Methods -------------------------------

	/**
	 * Returns the name of a CKR_xxx error code
	 *
	 * @param ckr - CKR_xxx value to be mapped
	 *
	 * @return String - human-readable error code of CKR_xxx as string
	 * 
	 */
	public static String getCKRMsg(int ckr)
	{
	  // Every branch, the default included, overwrites s, so the empty initial value is never
	  // returned.
	  String s = "";
	  // The switch needs each case label to be a distinct compile-time constant, which the static
	  // final int fields above are; two constants with the same value would stop the class from
	  // compiling.
	  switch(ckr)
	  {
	    
		// Each case returns exactly the constant's own identifier, so for every name listed here
		// getCKRValue(getCKRMsg(code)) gives back code.
		case CKR_OK:								s = "CKR_OK";
													break;
		case CKR_CANCEL:							s = "CKR_CANCEL";
													break;
		case CKR_HOST_MEMORY:						s = "CKR_HOST_MEMORY";
													break;
		case CKR_SLOT_ID_INVALID:					s = "CKR_SLOT_ID_INVALID";
													break;
        case CKR_GENERAL_ERROR:						s = "CKR_GENERAL_ERROR";
													break;
		case CKR_FUNCTION_FAILED:					s = "CKR_FUNCTION_FAILED";
													break;
		case CKR_ARGUMENTS_BAD:						s = "CKR_ARGUMENTS_BAD";
													break;
		case CKR_NO_EVENT:							s = "CKR_NO_EVENT";
													break;
        case CKR_NEED_TO_CREATE_THREADS:			s = "CKR_NEED_TO_CREATE_THREADS";
													break;
        case CKR_CANT_LOCK:							s = "CKR_CANT_LOCK";
													break;
		case CKR_ATTRIBUTE_READ_ONLY:				s = "CKR_ATTRIBUTE_READ_ONLY";
													break;
		case CKR_ATTRIBUTE_SENSITIVE:				s = "CKR_ATTRIBUTE_SENSITIVE";
													break;
		case CKR_ATTRIBUTE_TYPE_INVALID:			s = "CKR_ATTRIBUTE_TYPE_INVALID";
													break;
        case CKR_ATTRIBUTE_VALUE_INVALID:			s = "CKR_ATTRIBUTE_VALUE_INVALID";
													break;
		case CKR_DATA_INVALID:						s = "CKR_DATA_INVALID";
													break;
		case CKR_DATA_LEN_RANGE:					s = "CKR_DATA_LEN_RANGE";
													break;
		case CKR_DEVICE_ERROR:						s = "CKR_DEVICE_ERROR";
													break;
		case CKR_DEVICE_MEMORY:						s = "CKR_DEVICE_MEMORY";
													break;
        case CKR_DEVICE_REMOVED:					s = "CKR_DEVICE_REMOVED";
													break;
        case CKR_ENCRYPTED_DATA_INVALID:			s = "CKR_ENCRYPTED_DATA_INVALID";
													break;
		case CKR_ENCRYPTED_DATA_LEN_RANGE:			s = "CKR_ENCRYPTED_DATA_LEN_RANGE";
													break;
		case CKR_FUNCTION_CANCELED:					s = "CKR_FUNCTION_CANCELED";
													break;
		case CKR_FUNCTION_NOT_PARALLEL:				s = "CKR_FUNCTION_NOT_PARALLEL";
													break;
		case CKR_FUNCTION_NOT_SUPPORTED:			s = "CKR_FUNCTION_NOT_SUPPORTED";
													break;
		case CKR_KEY_HANDLE_INVALID:				s = "CKR_KEY_HANDLE_INVALID";
													break;
        case CKR_KEY_SIZE_RANGE:					s = "CKR_KEY_SIZE_RANGE";
													break;
        case CKR_KEY_TYPE_INCONSISTENT:				s = "CKR_KEY_TYPE_INCONSISTENT";
													break;
        case CKR_KEY_NOT_NEEDED:					s = "CKR_KEY_NOT_NEEDED";
													break;
        case CKR_KEY_CHANGED:						s = "CKR_KEY_CHANGED";
													break;
		case CKR_KEY_NEEDED:						s = "CKR_KEY_NEEDED";
													break;
        case CKR_KEY_INDIGESTIBLE:					s = "CKR_KEY_INDIGESTIBLE";
													break;
        case CKR_KEY_FUNCTION_NOT_PERMITTED:		s = "CKR_KEY_FUNCTION_NOT_PERMITTED";
													break;
        case CKR_KEY_NOT_WRAPPABLE:					s = "CKR_KEY_NOT_WRAPPABLE";
													break;
		case CKR_KEY_UNEXTRACTABLE:					s = "CKR_KEY_UNEXTRACTABLE";
													break;
		case CKR_MECHANISM_INVALID:					s = "CKR_MECHANISM_INVALID";
													break;
		case CKR_MECHANISM_PARAM_INVALID:			s = "CKR_MECHANISM_PARAM_INVALID";
													break;
        case CKR_OBJECT_HANDLE_INVALID:				s = "CKR_OBJECT_HANDLE_INVALID";
													break;
		case CKR_OPERATION_ACTIVE:					s = "CKR_OPERATION_ACTIVE";
													break;
		case CKR_OPERATION_NOT_INITIALIZED:			s = "CKR_OPERATION_NOT_INITIALIZED";
													break;
        case CKR_PIN_INCORRECT:						s = "CKR_PIN_INCORRECT";
													break;
        case CKR_PIN_INVALID:						s = "CKR_PIN_INVALID";
													break;
        case CKR_PIN_LEN_RANGE:						s = "CKR_PIN_LEN_RANGE";
													break;
		case CKR_PIN_EXPIRED:						s = "CKR_PIN_EXPIRED";
													break;
		case CKR_PIN_LOCKED:						s = "CKR_PIN_LOCKED";
													break;
		case CKR_SESSION_CLOSED:					s = "CKR_SESSION_CLOSED";
													break;
        case CKR_SESSION_COUNT:						s = "CKR_SESSION_COUNT";
													break;
        case CKR_SESSION_HANDLE_INVALID:			s = "CKR_SESSION_HANDLE_INVALID";
													break;
        case CKR_SESSION_PARALLEL_NOT_SUPPORTED:	s = "CKR_SESSION_PARALLEL_NOT_SUPPORTED";
													break;
        case CKR_SESSION_READ_ONLY:					s = "CKR_SESSION_READ_ONLY";
													break;
		case CKR_SESSION_EXISTS:					s = "CKR_SESSION_EXISTS";
													break;
		case CKR_SESSION_READ_ONLY_EXISTS:			s = "CKR_SESSION_READ_ONLY_EXISTS";
													break;
		case CKR_SESSION_READ_WRITE_SO_EXISTS:	    s = "CKR_SESSION_READ_WRITE_SO_EXISTS";
													break;
        case CKR_SIGNATURE_INVALID:					s = "CKR_SIGNATURE_INVALID";
													break;
        case CKR_SIGNATURE_LEN_RANGE:				s = "CKR_SIGNATURE_LEN_RANGE";
													break;
        case CKR_TEMPLATE_INCOMPLETE:				s = "CKR_TEMPLATE_INCOMPLETE";
													break;
		case CKR_TEMPLATE_INCONSISTENT:				s = "CKR_TEMPLATE_INCONSISTENT";
													break;
		case CKR_TOKEN_NOT_PRESENT:					s = "CKR_TOKEN_NOT_PRESENT";
													break;
		case CKR_TOKEN_NOT_RECOGNIZED:				s = "CKR_TOKEN_NOT_RECOGNIZED";
													break;
        case CKR_TOKEN_WRITE_PROTECTED:				s = "CKR_TOKEN_WRITE_PROTECTED";
													break;
        case CKR_UNWRAPPING_KEY_HANDLE_INVALID:		s = "CKR_UNWRAPPING_KEY_HANDLE_INVALID";
													break;
        case CKR_UNWRAPPING_KEY_SIZE_RANGE:			s = "CKR_UNWRAPPING_KEY_SIZE_RANGE";
													break;
        case CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT:	s = "CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT";
													break;
		case CKR_USER_ALREADY_LOGGED_IN:			s = "CKR_USER_ALREADY_LOGGED_IN";
													break;
		case CKR_USER_NOT_LOGGED_IN:				s = "CKR_USER_NOT_LOGGED_IN";
													break;
		case CKR_USER_PIN_NOT_INITIALIZED:			s = "CKR_USER_PIN_NOT_INITIALIZED";
													break;
		case CKR_USER_TYPE_INVALID:					s = "CKR_USER_TYPE_INVALID";
													break;
        case CKR_USER_ANOTHER_ALREADY_LOGGED_IN:	s = "CKR_USER_ANOTHER_ALREADY_LOGGED_IN";
													break;
        case CKR_USER_TOO_MANY_TYPES:				s = "CKR_USER_TOO_MANY_TYPES";
													break;
        case CKR_WRAPPED_KEY_INVALID:				s = "CKR_WRAPPED_KEY_INVALID";
													break;
        case CKR_WRAPPED_KEY_LEN_RANGE:				s = "CKR_WRAPPED_KEY_LEN_RANGE";
													break;
		case CKR_WRAPPING_KEY_HANDLE_INVALID:		s = "CKR_WRAPPING_KEY_HANDLE_INVALID";
													break;
		case CKR_WRAPPING_KEY_SIZE_RANGE:			s = "CKR_WRAPPING_KEY_SIZE_RANGE";
													break;
		case CKR_WRAPPING_KEY_TYPE_INCONSISTENT:	s = "CKR_WRAPPING_KEY_TYPE_INCONSISTENT";
													break;
        case CKR_RANDOM_SEED_NOT_SUPPORTED:			s = "CKR_RANDOM_SEED_NOT_SUPPORTED";
													break;
        case CKR_RANDOM_NO_RNG:						s = "CKR_RANDOM_NO_RNG";
													break;
		case CKR_BUFFER_TOO_SMALL:					s = "CKR_BUFFER_TOO_SMALL";
													break;
        case CKR_SAVED_STATE_INVALID:				s = "CKR_SAVED_STATE_INVALID";
													break;
		case CKR_INFORMATION_SENSITIVE:				s = "CKR_INFORMATION_SENSITIVE";
													break;
		case CKR_STATE_UNSAVEABLE:					s = "CKR_STATE_UNSAVEABLE";
													break;
        case CKR_CRYPTOKI_NOT_INITIALIZED:			s = "CKR_CRYPTOKI_NOT_INITIALIZED";
													break;
        case CKR_CRYPTOKI_ALREADY_INITIALIZED:		s = "CKR_CRYPTOKI_ALREADY_INITIALIZED";
													break;
        case CKR_MUTEX_BAD:							s = "CKR_MUTEX_BAD";
													break;
        case CKR_MUTEX_NOT_LOCKED:					s = "CKR_MUTEX_NOT_LOCKED";
													break;
		// This matches only the exact value Integer.MIN_VALUE; a code such as 0x80000001 is not
		// caught here and goes to the default.
		case CKR_VENDOR_DEFINED:					s = "CKR_VENDOR_DEFINED";
													break;
        // Unlisted codes are shown in signed decimal inside the text, so 0x80000001 becomes
        // "Unknown Error ( -2147483647 )". This string never matches any name in getCKRValue.
        default: 									s = "Unknown Error ( "+ckr+" )";
													break;
	  }
	  // A single return after the switch keeps every path, known or unknown, ending in a non-null
	  // string.
	  return s;
	}

	/** 
	 * Returns the code value for a CKR_xxx name given
	 * 
	 * @param name - name to map to code value 
	 * 
	 * @return code value
	 */
	public static int getCKRValue(String name)
	{
		
		// Calling equalsIgnoreCase on name means a null argument throws NullPointerException at
		// this first test. Case is ignored, so "ckr_ok" and "Ckr_Ok" both return 0.
		if (name.equalsIgnoreCase("CKR_OK"))return CKR_OK;
		// The names are all distinct, so the order of these tests affects only how many
		// comparisons run before a hit, not which value is returned.
		if (name.equalsIgnoreCase("CKR_CANCEL"))return CKR_CANCEL;
		if (name.equalsIgnoreCase("CKR_HOST_MEMORY"))return CKR_HOST_MEMORY;							
		if (name.equalsIgnoreCase("CKR_SLOT_ID_INVALID"))return CKR_SLOT_ID_INVALID;	
		if (name.equalsIgnoreCase("CKR_GENERAL_ERROR"))return CKR_GENERAL_ERROR;					
		if (name.equalsIgnoreCase("CKR_FUNCTION_FAILED"))return CKR_FUNCTION_FAILED;					
		if (name.equalsIgnoreCase("CKR_ARGUMENTS_BAD"))return CKR_ARGUMENTS_BAD;	
		if (name.equalsIgnoreCase("CKR_NO_EVENT"))return CKR_NO_EVENT;							
		if (name.equalsIgnoreCase("CKR_NEED_TO_CREATE_THREADS"))return CKR_NEED_TO_CREATE_THREADS;	
		if (name.equalsIgnoreCase("CKR_CANT_LOCK"))return CKR_CANT_LOCK;	
		
		
		// No trimming is done, so " CKR_ATTRIBUTE_READ_ONLY" with a leading space matches nothing
		// and the method ends at the -1 below.
		if (name.equalsIgnoreCase("CKR_ATTRIBUTE_READ_ONLY"))return CKR_ATTRIBUTE_READ_ONLY;
		if (name.equalsIgnoreCase("CKR_ATTRIBUTE_SENSITIVE"))return CKR_ATTRIBUTE_SENSITIVE;
		if (name.equalsIgnoreCase("CKR_ATTRIBUTE_TYPE_INVALID"))return CKR_ATTRIBUTE_TYPE_INVALID;
		if (name.equalsIgnoreCase("CKR_ATTRIBUTE_VALUE_INVALID"))return CKR_ATTRIBUTE_VALUE_INVALID;
		
		if (name.equalsIgnoreCase("CKR_DATA_INVALID"))return CKR_DATA_INVALID;			
		if (name.equalsIgnoreCase("CKR_DATA_LEN_RANGE"))return CKR_DATA_LEN_RANGE;			
		if (name.equalsIgnoreCase("CKR_DEVICE_ERROR"))return CKR_DEVICE_ERROR;			
		if (name.equalsIgnoreCase("CKR_DEVICE_MEMORY"))return CKR_DEVICE_MEMORY;
		if (name.equalsIgnoreCase("CKR_DEVICE_REMOVED"))return CKR_DEVICE_REMOVED;				
														
		// Each test compares the full name, so a prefix such as "CKR_ENCRYPTED_DATA" matches
		// neither of the two longer names that start with it.
		if (name.equalsIgnoreCase("CKR_ENCRYPTED_DATA_INVALID"))return CKR_ENCRYPTED_DATA_INVALID;	
		if (name.equalsIgnoreCase("CKR_ENCRYPTED_DATA_LEN_RANGE"))return CKR_ENCRYPTED_DATA_LEN_RANGE;
		if (name.equalsIgnoreCase("CKR_FUNCTION_CANCELED"))return CKR_FUNCTION_CANCELED;		
		if (name.equalsIgnoreCase("CKR_FUNCTION_NOT_PARALLEL"))return CKR_FUNCTION_NOT_PARALLEL;	
		if (name.equalsIgnoreCase("CKR_FUNCTION_NOT_SUPPORTED"))return CKR_FUNCTION_NOT_SUPPORTED;	
		if (name.equalsIgnoreCase("CKR_KEY_HANDLE_INVALID"))return CKR_KEY_HANDLE_INVALID;		
		if (name.equalsIgnoreCase("CKR_KEY_SIZE_RANGE"))return CKR_KEY_SIZE_RANGE;			
		if (name.equalsIgnoreCase("CKR_KEY_TYPE_INCONSISTENT"))return CKR_KEY_TYPE_INCONSISTENT;	
		if (name.equalsIgnoreCase("CKR_KEY_NOT_NEEDED"))return CKR_KEY_NOT_NEEDED;			
		if (name.equalsIgnoreCase("CKR_KEY_CHANGED"))return CKR_KEY_CHANGED;				
		if (name.equalsIgnoreCase("CKR_KEY_NEEDED"))return CKR_KEY_NEEDED;				
		if (name.equalsIgnoreCase("CKR_KEY_INDIGESTIBLE"))return CKR_KEY_INDIGESTIBLE;		
		if (name.equalsIgnoreCase("CKR_KEY_FUNCTION_NOT_PERMITTED"))return CKR_KEY_FUNCTION_NOT_PERMITTED;
		if (name.equalsIgnoreCase("CKR_KEY_NOT_WRAPPABLE"))return CKR_KEY_NOT_WRAPPABLE;		
		if (name.equalsIgnoreCase("CKR_KEY_UNEXTRACTABLE"))return CKR_KEY_UNEXTRACTABLE;		
		if (name.equalsIgnoreCase("CKR_MECHANISM_INVALID"))return CKR_MECHANISM_INVALID;		
		if (name.equalsIgnoreCase("CKR_MECHANISM_PARAM_INVALID"))return CKR_MECHANISM_PARAM_INVALID;	
		if (name.equalsIgnoreCase("CKR_OBJECT_HANDLE_INVALID"))return CKR_OBJECT_HANDLE_INVALID;   

		// This block mirrors the constant declarations in the same order, which keeps a missing
		// entry easy to spot when a code is added.
		if (name.equalsIgnoreCase("CKR_OPERATION_ACTIVE"))return CKR_OPERATION_ACTIVE;			
		if (name.equalsIgnoreCase("CKR_OPERATION_NOT_INITIALIZED"))return CKR_OPERATION_NOT_INITIALIZED;
		if (name.equalsIgnoreCase("CKR_PIN_INCORRECT"))return CKR_PIN_INCORRECT;			
		if (name.equalsIgnoreCase("CKR_PIN_INVALID"))return CKR_PIN_INVALID;				
		if (name.equalsIgnoreCase("CKR_PIN_LEN_RANGE"))return CKR_PIN_LEN_RANGE;			
		if (name.equalsIgnoreCase("CKR_PIN_EXPIRED"))return CKR_PIN_EXPIRED;				
		if (name.equalsIgnoreCase("CKR_PIN_LOCKED"))return CKR_PIN_LOCKED;				
		if (name.equalsIgnoreCase("CKR_SESSION_CLOSED"))return CKR_SESSION_CLOSED;			
		if (name.equalsIgnoreCase("CKR_SESSION_COUNT"))return CKR_SESSION_COUNT;			
		if (name.equalsIgnoreCase("CKR_SESSION_HANDLE_INVALID"))return CKR_SESSION_HANDLE_INVALID;	
		if (name.equalsIgnoreCase("CKR_SESSION_PARALLEL_NOT_SUPPORTED"))return CKR_SESSION_PARALLEL_NOT_SUPPORTED;
		if (name.equalsIgnoreCase("CKR_SESSION_READ_ONLY"))return CKR_SESSION_READ_ONLY;		
		if (name.equalsIgnoreCase("CKR_SESSION_EXISTS"))return CKR_SESSION_EXISTS;			
		if (name.equalsIgnoreCase("CKR_SESSION_READ_ONLY_EXISTS"))return CKR_SESSION_READ_ONLY_EXISTS;
		if (name.equalsIgnoreCase("CKR_SESSION_READ_WRITE_SO_EXISTS"))return CKR_SESSION_READ_WRITE_SO_EXISTS;
		if (name.equalsIgnoreCase("CKR_SIGNATURE_INVALID"))return CKR_SIGNATURE_INVALID;		
		if (name.equalsIgnoreCase("CKR_SIGNATURE_LEN_RANGE"))return CKR_SIGNATURE_LEN_RANGE;	
		if (name.equalsIgnoreCase("CKR_TEMPLATE_INCOMPLETE"))return CKR_TEMPLATE_INCOMPLETE;	
		if (name.equalsIgnoreCase("CKR_TEMPLATE_INCONSISTENT"))return CKR_TEMPLATE_INCONSISTENT;
		if (name.equalsIgnoreCase("CKR_TOKEN_NOT_PRESENT"))return CKR_TOKEN_NOT_PRESENT;		
		if (name.equalsIgnoreCase("CKR_TOKEN_NOT_RECOGNIZED"))return CKR_TOKEN_NOT_RECOGNIZED;	
		if (name.equalsIgnoreCase("CKR_TOKEN_WRITE_PROTECTED"))return CKR_TOKEN_WRITE_PROTECTED;	
		if (name.equalsIgnoreCase("CKR_UNWRAPPING_KEY_HANDLE_INVALID"))return CKR_UNWRAPPING_KEY_HANDLE_INVALID;
		if (name.equalsIgnoreCase("CKR_UNWRAPPING_KEY_SIZE_RANGE"))return CKR_UNWRAPPING_KEY_SIZE_RANGE;	
		if (name.equalsIgnoreCase("CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT"))return CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT;
		if (name.equalsIgnoreCase("CKR_USER_ALREADY_LOGGED_IN"))return CKR_USER_ALREADY_LOGGED_IN;	
		if (name.equalsIgnoreCase("CKR_USER_NOT_LOGGED_IN"))return CKR_USER_NOT_LOGGED_IN; 	
		if (name.equalsIgnoreCase("CKR_USER_PIN_NOT_INITIALIZED"))return CKR_USER_PIN_NOT_INITIALIZED;
		if (name.equalsIgnoreCase("CKR_USER_TYPE_INVALID"))return CKR_USER_TYPE_INVALID; 		
		if (name.equalsIgnoreCase("CKR_USER_ANOTHER_ALREADY_LOGGED_IN"))return CKR_USER_ANOTHER_ALREADY_LOGGED_IN;
		if (name.equalsIgnoreCase("CKR_USER_TOO_MANY_TYPES"))return CKR_USER_TOO_MANY_TYPES;	
		if (name.equalsIgnoreCase("CKR_WRAPPED_KEY_INVALID"))return CKR_WRAPPED_KEY_INVALID;	
		if (name.equalsIgnoreCase("CKR_WRAPPED_KEY_LEN_RANGE"))return CKR_WRAPPED_KEY_LEN_RANGE;
		if (name.equalsIgnoreCase("CKR_WRAPPING_KEY_HANDLE_INVALID"))return CKR_WRAPPING_KEY_HANDLE_INVALID;
		if (name.equalsIgnoreCase("CKR_WRAPPING_KEY_SIZE_RANGE"))return CKR_WRAPPING_KEY_SIZE_RANGE;	
		if (name.equalsIgnoreCase("CKR_WRAPPING_KEY_TYPE_INCONSISTENT"))return CKR_WRAPPING_KEY_TYPE_INCONSISTENT;
		if (name.equalsIgnoreCase("CKR_RANDOM_SEED_NOT_SUPPORTED"))return CKR_RANDOM_SEED_NOT_SUPPORTED;
		if (name.equalsIgnoreCase("CKR_RANDOM_NO_RNG"))return CKR_RANDOM_NO_RNG;			
		if (name.equalsIgnoreCase("CKR_BUFFER_TOO_SMALL"))return CKR_BUFFER_TOO_SMALL;			
		if (name.equalsIgnoreCase("CKR_SAVED_STATE_INVALID"))return CKR_SAVED_STATE_INVALID;	
		// A name that is not tested here still reaches the -1 below. This includes
		// "CKR_VENDOR_DEFINED", which getCKRMsg does produce.
		if (name.equalsIgnoreCase("CKR_INFORMATION_SENSITIVE"))return CKR_INFORMATION_SENSITIVE;	
		if (name.equalsIgnoreCase("CKR_STATE_UNSAVEABLE"))return CKR_STATE_UNSAVEABLE;		
		if (name.equalsIgnoreCase("CKR_CRYPTOKI_NOT_INITIALIZED"))return CKR_CRYPTOKI_NOT_INITIALIZED;
		if (name.equalsIgnoreCase("CKR_CRYPTOKI_ALREADY_INITIALIZED"))return CKR_CRYPTOKI_ALREADY_INITIALIZED;
		if (name.equalsIgnoreCase("CKR_MUTEX_BAD"))return CKR_MUTEX_BAD;				
		if (name.equalsIgnoreCase("CKR_MUTEX_NOT_LOCKED"))return CKR_MUTEX_NOT_LOCKED;			

		// -1 equals none of the constants (all of them are non-negative except Integer.MIN_VALUE),
		// so a caller can compare against -1 to detect an unknown name.
		return -1;
	}
	
    /**
     * Returns the error code
     */
      public int getErrorCode()
    {
	// Returns the code exactly as given to a coded constructor, or 0 for the message-only one.
	// Pass it to getCKRMsg to get the readable name.
	return m_errorCode;
    }
  
      /**
       * Returns the error message
       */
    public String getErrorMsg()
    {
	// Returns the longer text built at construction, with any code in decimal, as opposed to the
	// hex form passed to PKCS11Exception.
	return m_errorMsg;
    }

}
