/*
 * Wraps a PKCS#11 (Cryptoki) library behind Java methods. Each method puts its arguments into a
 * fresh APIParameters object, calls the matching private native method, and then reads the error
 * code and any results back from that same object. The constructor first checks the library with
 * DllVerifierFacade, then calls startup and load, and keeps the returned instance handle in
 * m_iHandle. Every wrapper pushes that handle as its last argument, so a successfully constructed
 * instance is needed before any other call. After each native call, errorHandler stores the error
 * code for getLastError and throws ckException when the code is non-zero. Calls that return
 * variable-length bytes or ID lists run the native function twice: once to learn the size and once
 * with a buffer of that size.
 */
package com.mimedex.security.pkcs11.ckCore;

import com.mimedex.security.devicemgr.dllverifier.DllVerifierFacade;
import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.objects.ckObject;
import com.mimedex.security.pkcs11.query.ckInfo;
import com.mimedex.security.pkcs11.query.ckMechanism;
import com.mimedex.security.pkcs11.query.ckMechanismInfo;
import com.mimedex.security.pkcs11.query.ckSessionFlags;
import com.mimedex.security.pkcs11.query.ckSessionInfo;
import com.mimedex.security.pkcs11.query.ckSlotInfo;
import com.mimedex.security.pkcs11.query.ckTokenInfo;
import com.mimedex.security.pkcs11.templates.ckObjectTemplate;
import com.mimedex.security.pkcs11.templates.ckTemplate;

import java.io.Serializable;

//+-------------------------------------------------------------------------
//|   Class: NativeCryptoki
//+-------------------------------------------------------------------------
//|   Desc : Cryptoki Core Interface to Token PKCS#11 functions
//|
//|  Calls native code and C++ DLLs
//|
//|
//+-------------------------------------------------------------------------

public class NativeCryptoki implements Serializable
{
    /**
     * Set only by the constructor, from the integer that native load leaves in its parameters. The
     * constructor throws when that value is zero, so any constructed instance holds a non-zero
     * handle.
     */
    private int             m_iHandle;              //handle to the instance (coordinating between JNI and DLL)
    /**
     * Overwritten by every errorHandler call, including with 0 when a call succeeds. Unload and
     * the tolerated FindObjectsFinal case skip errorHandler, so they leave the previous value in
     * place.
     */
    private int             m_ckError;              //error code
    private int             m_OneSessionPointer;    //ptr to allocated session (in case we serve only 1 session)

    /**
     * startup takes no parameters and is called by the constructor before load. Apart from
     * getDllVersion, each other native takes one APIParameters object that serves as both its
     * input and its output.
     */
    private native void     startup();
    private native void     load(APIParameters callinfo);
    private native void     unload(APIParameters callinfo);
    /**
     * C_Initialize and C_Finalize are declared to return int, but their wrappers ignore that value
     * and read the error code from the parameters object, just as the void natives do.
     */
    private native int      C_Initialize(APIParameters callinfo);
    private native int      C_Finalize(APIParameters callInfo);
    private native void     C_WaitForSlotEvent(APIParameters callInfo);
    private native void     C_OpenSession(APIParameters callInfo);
    private native void     C_CloseSession(APIParameters callInfo);
    private native void     C_CloseAllSessions(APIParameters callInfo);
    private native void     C_GetSessionInfo(APIParameters callInfo);
    private native void     C_Login(APIParameters callInfo);
    private native void     C_Logout(APIParameters callInfo);
    private native void     C_FindObjects(APIParameters callInfo);
    private native void     C_FindObjectsFinal(APIParameters callInfo);
    private native void     C_FindObjectsInit(APIParameters callInfo);
    private native void     C_GetAttributeValue(APIParameters callInfo);
    private native void     C_SetAttributeValue(APIParameters callInfo);
    private native void     C_CreateObject(APIParameters callInfo);
    private native void     C_DestroyObject(APIParameters callInfo);
    private native void     C_CopyObject(APIParameters callInfo);
    private native void     C_GetMechanismInfo(APIParameters callInfo);
    private native void     C_GetMechanismList(APIParameters callInfo);
    private native void     C_GetInfo(APIParameters callInfo);
    private native void     C_SetPIN(APIParameters callInfo);
    private native void     C_GetTokenInfo(APIParameters callInfo);
    private native void     C_GetSlotInfo(APIParameters callInfo);
    private native void     C_GetSlotList(APIParameters callInfo);
    private native void     C_Sign(APIParameters callInfo);
    private native void     C_SignInit(APIParameters callInfo);
    private native void     C_SignFinal(APIParameters callInfo);
    private native void     C_SignUpdate(APIParameters callInfo);
    private native void     C_Decrypt(APIParameters callInfo);
    private native void     C_DecryptInit(APIParameters callInfo);
    private native void     C_DecryptFinal(APIParameters callInfo);
    private native void     C_DecryptUpdate(APIParameters callInfo);
    private native void     C_GenerateKeyPair(APIParameters callInfo);
    private native String   getDllVersion();

    //+-------------------------------------------------------------------------
    //|   Constructor. Loads DLL and Initialises.
    //+-------------------------------------------------------------------------
    public NativeCryptoki(String libraryName) throws ckException
    {
        // Ends up holding only the file-name part of libraryName, that is, the text after the last
        // backslash.
        String szTempLibraryName = "";
        
        //verify DLL before loading it
		if (!DllVerifierFacade.verifyDllBeforeLoad(libraryName))
		{
			// Verification runs before startup and load, so a path the verifier rejects reaches
			// neither native call from this constructor.
			throw new ckException("Unable to load Cryptoki DLL - can't verify" + libraryName);
		}

        m_OneSessionPointer = 0;

        //--- startup the DLL

         startup();

        // Use the native load function of this class to load the
        // selected library. The handle that is returned is stored in a member
        // variable and used for subsequent interaction with the
        // PKCS#11 library.
        

        APIParameters ourParams = new APIParameters("Client");
		// load receives three values in push order: the full path, then the bare file name, then
		// the integer 1. No instance handle is pushed, because none exists yet.
		ourParams.pushString(libraryName);
		
 
        // Work out just the dll filename from the full path name
        if (libraryName.lastIndexOf("\\") != -1)
        {
            // Given C:\tokens\p11.dll, this takes the text after the last backslash and yields
            // p11.dll. Only a backslash counts as a separator, so a path written with forward
            // slashes is pushed unchanged in both places.
            szTempLibraryName = libraryName.substring(libraryName.lastIndexOf("\\") + 1);
        }
        else
        {
            szTempLibraryName = libraryName;
        }

		ourParams.pushString(szTempLibraryName);
		ourParams.pushInteger(1);
		
        // call native load

        load(ourParams);

        // Get Handle
        m_iHandle = ourParams.popInteger();

        // A zero handle is the only failure signal checked after load; errorHandler is not
        // consulted for this call. Throwing here keeps any object with a zero handle from ever
        // being returned.
        if (m_iHandle == 0)
        {
            // Loading of dll has failed
            throw new ckException("Unable to load Cryptoki DLL " + libraryName);
        }

        // Starts the recorded error code at 0; the first wrapper call that reaches errorHandler
        // replaces it.
        m_ckError = 0; //no error so far
    }
    
    //+-------------------------------------------------------------------------
    //|   Response: C_Initialise.
    //+-------------------------------------------------------------------------
    public boolean Initialize(boolean blnThreaded) throws ckException
    {
		// C_Initialize (CK_VOID_PTR pInitArgs)
        APIParameters ourParams = new APIParameters("C_Initialize");
        boolean rval = false;

        // The threading flag goes in first and the instance handle last. Every wrapper in this
        // class follows this order, with m_iHandle pushed last.
        ourParams.pushBoolean(blnThreaded);
        ourParams.pushInteger(m_iHandle);

        C_Initialize(ourParams);
		errorHandler(ourParams, "NativeCryptoki.Initialize-","Unable to initialise Cryptoki.");         

		// The boolean is popped only after errorHandler passes. When the error code is non-zero
		// the method throws, and the result is never read.
		rval = ourParams.popBoolean();
        return rval;
    }

    //+-------------------------------------------------------------------------
    //|   Response: C_Finalize.
    //+-------------------------------------------------------------------------
    public void Finalize() throws ckException
    {
		// C_Finalize (CK_VOID_PTR pReserved)
		APIParameters ourParams = new APIParameters("C_Finalize");

		// C_Finalize gets no arguments other than the instance handle. A non-zero code raises
		// ckException, which leaves the caller to decide whether to Unload anyway.
		ourParams.pushInteger(m_iHandle);

        C_Finalize(ourParams);
		errorHandler(ourParams, "NativeCryptoki.Finalize-", "Unable to finalize Cryptoki.");
    }


	//+-------------------------------------------------------------------------
    //|   Response: C_WaitForSlotEvent.
    //+-------------------------------------------------------------------------
    public int WaitForSlotEvent(int dwFlags) throws ckException
    {
		// C_WaitForSlotEvent(CK_FLAGS flags, CK_SLOTID_PTR pSlot, CK_VOID_PTR pRserved)
		APIParameters ourParams = new APIParameters("C_WaitForSlotEvent");

		// dwFlags is passed through to the native call as it is, with no checking or mapping here.
		ourParams.pushInteger(dwFlags);
        ourParams.pushInteger(m_iHandle);

        C_WaitForSlotEvent(ourParams);
		errorHandler(ourParams, "NativeCryptoki.WaitForSlotEvent-", "Error durring waiting for slot event.");

        // Returns the integer the native call leaves after a successful wait; in the C signature
        // shown this is the slot written through pSlot.
        return ourParams.popInteger();
    }
    
    //+-------------------------------------------------------------------------
	//|   Response: unload
    //+-------------------------------------------------------------------------
    public void Unload()
    {
		// Unload never calls errorHandler, so it throws no ckException and does not update
		// m_ckError. m_iHandle also keeps its old value after the library is unloaded.
		APIParameters ourParams = new APIParameters("unload");
		ourParams.pushInteger(m_iHandle);
		unload(ourParams);
    }

    //+-------------------------------------------------------------------------
	//|   Response: C_OpenSession
    //+-------------------------------------------------------------------------
    public int OpenSession(int slotID,ckSessionFlags sessionFlags) throws ckException
    {
	    // C_OpenSession (CK_SLOT_ID slotID,
	    //				CK_FLAGS flags,
        //				CK_SESSION_HANDLE_PTR phSession)


        APIParameters ourParams = new APIParameters("C_OpenSession");
		ourParams.pushInteger(slotID);
        // The flags object is reduced to its int value before crossing into native code. The
        // native side only ever sees a plain integer.
        ourParams.pushInteger(sessionFlags.intValue());
        ourParams.pushInteger(m_iHandle);

        C_OpenSession(ourParams);
		// The popped session handle is returned as a raw int rather than a ckSession. It is read
		// only after errorHandler has confirmed a zero error code.
		errorHandler(ourParams, "NativeCryptoki.OpenSession-", "Unable to open a session with the token.");
         
        //get the session ptr
        return ourParams.popInteger();
    }

//+-------------------------------------------------------------------------
	//|   Response: C_CloseSession
    //+-------------------------------------------------------------------------
    public void CloseSession(ckSession dwSession) throws ckException
    {
	    // C_CloseSession (CK_SESSION_HANDLE_PTR phSession)

        APIParameters ourParams = new APIParameters("C_CloseSession");
        // Only the integer from ckSession.handle() is sent, so the ckSession object itself is not
        // changed by closing.
        ourParams.pushInteger(dwSession.handle());
        ourParams.pushInteger(m_iHandle);

        C_CloseSession(ourParams);
		errorHandler(ourParams, "NativeCryptoki.CloseSession-", "Unable to close session.");
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_GetSessionInfo
    //+-------------------------------------------------------------------------
    public ckSessionInfo GetSessionInfo(ckSession dwSession) throws ckException
    {
	    // C_GetSessionInfo (CK_SESSION_HANDLE hSession,
	    //					CK_SESSION_INFO_PTR pInfo);

        APIParameters ourParams = new APIParameters("C_GetSessionInfo");

        // An empty info object is pushed first so the native call has a place to write into. It
        // goes in before the session handle and instance handle.
        ckSessionInfo DummyInfo = new ckSessionInfo();

		ourParams.pushSessionInfo(DummyInfo);

		ourParams.pushInteger(dwSession.handle());
        ourParams.pushInteger(m_iHandle);

		C_GetSessionInfo(ourParams);
		errorHandler(ourParams, "NativeCryptoki.GetSessionInfo-", "Unable to retrieve session information.");

        // The result is whatever popSessionInfo yields after a successful call, which is not
        // necessarily the same object that was pushed.
        return (ourParams.popSessionInfo());
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_CloseAllSessions
    //+-------------------------------------------------------------------------
    public void CloseAllSessions(int slotID) throws ckException
    {
    	// C_CloseAllSessions (CK_SLOT_ID)

		APIParameters ourParams = new APIParameters("C_CloseAllSessions");
		// Works by slot ID rather than by session, so every session on that slot is targeted.
		ourParams.pushInteger(slotID);
        ourParams.pushInteger(m_iHandle);

		C_CloseAllSessions(ourParams);
		errorHandler(ourParams, "NativeCryptoki.CloseAllSessions-", "Unable to close all sessions.");
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_Login
    //+-------------------------------------------------------------------------
    public void Login(ckSession dwSession,
						    int                             userType,
							String					        csPIN) throws ckException
    {
	    // C_Login (CK_SESSION_HANDLE hSession,
		//     					   CK_USER_TYPE userType,
		//	  				       CK_UTF8CHAR_PTR pPin,
		//						   CK_ULONG ulPinLen);
		APIParameters ourParams = new APIParameters("C_Login");

	    ourParams.pushInteger(dwSession.handle());
        ourParams.pushInteger(userType);

		// A null PIN is turned into an empty string, so pushString never receives null from this
		// method. This lets the call go ahead without a PIN.
		if (csPIN == null || csPIN.equals(""))
			csPIN = "";

		// The PIN goes between the user type and the instance handle. userType is passed as a raw
		// int with no checking here.
		ourParams.pushString(csPIN);
        ourParams.pushInteger(m_iHandle);

		C_Login(ourParams);
		errorHandler(ourParams, "NativeCryptoki.Login-", "Unable to login to token.");
	}

	//+-------------------------------------------------------------------------
	//|   Response: C_Logout
    //+-------------------------------------------------------------------------
    public void Logout(ckSession dwSession) throws ckException
    {
	    // C_Logout (CK_SESSION_HANDLE hSession);

		APIParameters ourParams = new APIParameters("C_Logout");
		// Only the session handle and the instance handle are pushed; no user type is needed to
		// log out.
		ourParams.pushInteger(dwSession.handle());
        ourParams.pushInteger(m_iHandle);

		C_Logout(ourParams);
		errorHandler(ourParams, "NativeCryptoki.Logout-", "Error occurred while trying to logout of token.");
	}

	//+-------------------------------------------------------------------------
	//|   Response: C_FindObjects
    //+-------------------------------------------------------------------------
    public int[] FindObjects(ckSession dwSession,
							       int                     iCount) throws ckException
    {
	    // C_FindObjects (CK_SESSION_HANDLE hSession,
	    //			      CK_OBJECT_HANDLE_PTR phObject,
	    //			      CK_ULONG ulMaxObjectCount,
	    //			      CK_ULONG_PTR pulObjectCount)

        int[] iHandles = new int[iCount];

        // By this point iCount has already sized iHandles. A negative iCount throws
        // NegativeArraySizeException on that earlier line, before any native call is made.
        APIParameters ourParams = new APIParameters("C_FindObjects");

        ourParams.pushInteger(dwSession.handle());

        // The pre-sized array and iCount are both pushed, so the native call gets a buffer and the
        // maximum number of handles it may return.
        ourParams.pushIntArray(iHandles);
        ourParams.pushInteger(iCount);
        ourParams.pushInteger(m_iHandle);

        C_FindObjects(ourParams);
		errorHandler(ourParams, "NativeCryptoki.FindObjects-", "Error occurred during operation to find objects.");

        // The returned count is popped before the array. Its value decides whether the array is
        // popped at all.
        int iRetCount = ourParams.popInteger();

        //if returned count = 0 then just return null - caller checks for this
        // although should still HAVE to call FindObjectsFinal
        if (iRetCount == 0)
            return null;

        // The array is returned exactly as popped, without being cut down to iRetCount. This
        // differs from the byte results, which pass through resizeBuffer.
        int[] iRetHandles = ourParams.popIntArray();

        return iRetHandles;
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_FindObjectsFinal
    //+-------------------------------------------------------------------------
    public void FindObjectsFinal(ckSession dwSession) throws ckException
    {
		// C_FindObjectsFinal (CK_SESSION_HANDLE hSession)

		APIParameters ourParams = new APIParameters("C_FindObjectsFinal");

		ourParams.pushInteger(dwSession.handle());
        ourParams.pushInteger(m_iHandle);

		C_FindObjectsFinal(ourParams);
        // The error code is checked before errorHandler, so for this one code the method returns
        // without setting m_ckError. Any other non-zero code still throws.
        if (ourParams.getErrorCode() == ckException.CKR_FUNCTION_NOT_SUPPORTED)
        {
            return; // CKR_FUNCTION_NOT_SUPPORTED is tolerated here and treated as success
        }
        errorHandler(ourParams, "NativeCryptoki.FindObjectsFinal-", "Error occurred during operation to find objects.");
    }


	//+-------------------------------------------------------------------------
	//|   Response: C_FindObjectsInit
    //+-------------------------------------------------------------------------
    public void FindObjectsInit(ckSession dwSession,
								ckObjectTemplate Template) throws ckException
    {
		// C_FindObjectsInit (CK_SESSION_HANDLE hSession,
		//					  CK_ATTRIBUTE_PTR pTemplate,
		//					  CK_ULONG ulCount);
    
		APIParameters ourParams = new APIParameters("C_FindObjectsInit");

		ourParams.pushInteger(dwSession.handle());

		// The raw ckTemplate inside the object template is pushed, not the wrapper object.
		ourParams.pushTemplate(Template.getTemplate());
        ourParams.pushInteger(m_iHandle);

		C_FindObjectsInit(ourParams);
		errorHandler(ourParams, "NativeCryptoki.FindObjectsInit-", "Error occurred during operation to find objects.");
    }

    //+-------------------------------------------------------------------------
    //| Response: C_CopyObject
    //+-------------------------------------------------------------------------
    public int CopyObject(  ckSession dwSession,
                            ckObject dwObject,
                            ckObjectTemplate Template) throws ckException
    {
        // C_CopyObject(CK_SESSION_HANDLE hSession,
        //                      CK_OBJECT_HANDLE hObject,
        //                      CK_ATTRIBUTE_PTR pTemplate,
        //                      CK_ULONG ulCount,
        //                      CK_OBJECT_HANDLE_PTR phNewObject)

        APIParameters ourParams = new APIParameters("C_CopyObject");

        ourParams.pushInteger(dwSession.handle());
        // The source object is identified by its handle. The template pushed after it carries the
        // attributes given to the new copy.
        ourParams.pushInteger(dwObject.handle());
		ourParams.pushTemplate(Template.getTemplate());
        ourParams.pushInteger(m_iHandle);

        C_CopyObject(ourParams);
		errorHandler(ourParams, "NativeCryptoki.CopyObject-", "Error occurred while trying copy object.");

        // Returns the new object's handle as a plain int, read only when the native call reported
        // no error.
        return ourParams.popInteger();
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_CreateObject
    //+-------------------------------------------------------------------------
    public int CreateObject(  ckSession dwSession, ckObjectTemplate Template) throws ckException
    {
		// C_CreateObject( CK_SESSION_HANDLE hSession,
		//				   CK_ATTRIBUTE_PTR pTemplate,
		//				   CK_ULONG ulCount,
		//				   CK_OBJECT_HANDLE_PTR phObject)
        APIParameters ourParams = new APIParameters("C_CreateObject");


        ourParams.pushInteger(dwSession.handle());
		// Only the template describes the new object; there is no object handle to copy from.
		ourParams.pushTemplate(Template.getTemplate());
        ourParams.pushInteger(m_iHandle);

		C_CreateObject(ourParams);
		errorHandler(ourParams, "NativeCryptoki.CreateObject-", "Error occurred while trying create an object.");

        // The popped value is the handle of the created object, returned as an int rather than a
        // ckObject.
        return ourParams.popInteger();
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_GetAttributeValue
    //+-------------------------------------------------------------------------
    public void GetAttributeValue( ckSession dwSession,
                                                ckObject dwObject,
												ckObjectTemplate Template) throws ckException
    {
        // Unwraps the ckObject to its handle and hands off to the int overload, so both overloads
        // share a single code path.
        GetAttributeValue(dwSession, dwObject.handle(), Template);
    }

    public void GetAttributeValue( ckSession dwSession,
                                                int dwHandle,
												ckObjectTemplate Template) throws ckException
    {
		// C_GetAttributeValue( CK_SESSION_HANDLE hSession,
        //	  			  					 CK_OBJECT_HANDLE hObject,
		//							       	 CK_ATTRIBUTE_PTR pTemplate,
		//									 CK_ULONG ulCount)

        ckTemplate InnerTemplate = null;

        APIParameters ourParams = new APIParameters("C_GetAttributeValue");

        ourParams.pushInteger(dwSession.handle());
        ourParams.pushInteger(dwHandle);
		// The caller's template is pushed so the native call knows which attributes to fetch.
		ourParams.pushTemplate(Template.getTemplate());
        ourParams.pushInteger(m_iHandle);

        C_GetAttributeValue(ourParams);
		errorHandler(ourParams, "NativeCryptoki.GetAttributeValue-", "Error occurred while trying to get object attributes.");

        // The filled-in template is popped only after errorHandler passes. On an error, the
        // caller's template is left as it was.
        InnerTemplate = ourParams.popTemplate();

		// The result is written back into the caller's own object template and nothing is
		// returned, so callers must read their Template after the call.
		Template.setTemplate(InnerTemplate);
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_SetAttributeValue
    //+-------------------------------------------------------------------------
    public void SetAttributeValue( ckSession dwSession,
                                                ckObject dwObject,
												ckObjectTemplate Template) throws ckException
    {
		// C_SetAttributeValue( CK_SESSION_HANDLE hSession,
        //	  			  					 CK_OBJECT_HANDLE hObject,
		//							       	 CK_ATTRIBUTE_PTR pTemplate,
		//									 CK_ULONG ulCount)
    
    	APIParameters ourParams = new APIParameters("C_SetAttributeValue");

		ourParams.pushInteger(dwSession.handle());
		ourParams.pushInteger(dwObject.handle());

		// Unlike GetAttributeValue, nothing is popped afterwards, so the caller's template is not
		// replaced.
		ourParams.pushTemplate(Template.getTemplate());
	    ourParams.pushInteger(m_iHandle);

        C_SetAttributeValue(ourParams);
		errorHandler(ourParams, "NativeCryptoki.SetAttributeValue-", "Error occurred while trying to set object attributes.");
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_DestroyObject
    //+-------------------------------------------------------------------------
    public void DestroyObject( ckSession dwSession, ckObject dwObject) throws ckException
    {
		// C_DestroyObject (CK_SESSION_HANDLE hSession,
		//CK_OBJECT_HANDLE hObject)

		APIParameters ourParams = new APIParameters("C_DestroyObject");

		ourParams.pushInteger(dwSession.handle());
		// The object is identified only by its handle; the ckObject passed in is not changed or
		// marked as destroyed.
		ourParams.pushInteger(dwObject.handle());
        ourParams.pushInteger(m_iHandle);


        C_DestroyObject(ourParams);
		errorHandler(ourParams, "NativeCryptoki.DestroyObject-", "Error occurred while trying to destroy object.");
    }

    //+-------------------------------------------------------------------------
    //| Response: C_SetPIN
    //+-------------------------------------------------------------------------
    public void SetPIN(ckSession dwSession, String szOldPIN, String szNewPIN) throws ckException
    {
      	//  C_SetPIN (CK_SESSION_HANDLE hSession,
        //                CK_UTF8CHAR_PTR   pOldPin,
        //                CK_ULONG          ulOldLen,
        //                CK_UTF8CHAR_PTR   pNewPin,
        //                CK_ULONG          ulNewLen);

        APIParameters ourParams = new APIParameters("C_SetPIN");

		ourParams.pushInteger(dwSession.handle());

        // Pushes the old PIN, then the new PIN. Unlike Login, this method does not turn null into
        // an empty string.
        ourParams.pushString(szOldPIN);
        ourParams.pushString(szNewPIN);
        ourParams.pushInteger(m_iHandle);


        C_SetPIN(ourParams);
		errorHandler(ourParams, "NativeCryptoki.SetPIN", "Unable to set pin.");
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_Sign
    //+-------------------------------------------------------------------------
    public byte[] Sign(ckSession dwSession, byte[] pData) throws ckException
    {
    	//  C_Sign (CK_SESSION_HANDLE hSession,
        //			CK_BYTE_PTR pData,
		//          CK_ULONG ulDataLen,
	    //          CK_BYTE_PTR pSignature
	    //          CK_ULONG_PTR pulSignatureLen);

		int iSigLen = 0;
        // Starts as null so the first native call gets no output buffer; that call only reports
        // the needed length.
        byte[] pSig = null;

        //---- 1st call gets length of signature
        APIParameters ourParams = new APIParameters("C_Sign");

        ourParams.pushInteger(dwSession.handle());

        ourParams.pushByteArray(pData);

        // Pushing the null buffer is how the first pass asks for the length alone.
        ourParams.pushByteArray(pSig);
        ourParams.pushInteger(m_iHandle);

        C_Sign(ourParams);
        errorHandler(ourParams, "NativeCryptoki.Sign : 1-" , "Error during signing operation.");

        // This length sizes the buffer for the second pass. For example, a popped 256 allocates
        // 256 bytes.
        iSigLen = ourParams.popInteger();

        //----- 2nd call gets actual signature

        pSig = new byte[iSigLen];

        // The second pass re-pushes the same session, data and handle onto the same parameters
        // object, now with the allocated buffer.
        ourParams.pushInteger(dwSession.handle());

        ourParams.pushByteArray(pData);

        ourParams.pushByteArray(pSig);
        ourParams.pushInteger(m_iHandle);


        // The second native call runs even when the first pass reported zero length; in that case
        // it gets a zero-length buffer and its error code is still checked.
        C_Sign(ourParams);
        errorHandler(ourParams, "NativeCryptoki.Sign : 2-", "Error during signing operation.");

        // This zero test uses the length from the first pass, not the second. A signature of zero
        // length therefore comes back as null, not as an empty array.
        if (iSigLen == 0)
            return null;

        // The second pass's length is popped before the buffer. This is the count of bytes that
        // are actually valid.
        iSigLen = ourParams.popInteger();
        byte[] pRetSig = ourParams.popByteArray();

        // Trims the buffer down to the reported length. For example, a 256-byte buffer with a
        // reported 128 gives a new 128-byte array.
        return resizeBuffer(pRetSig, iSigLen);
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_SignFinal
    //+-------------------------------------------------------------------------
    public byte[] SignFinal(ckSession dwSession) throws ckException
    {
    	//  C_SignFinal (CK_SESSION_HANDLE hSession,
	    //          CK_BYTE_PTR pSignature
	    //          CK_ULONG_PTR pulSignatureLen);

		int iSigLen = 0;
        // A null buffer on the first call asks the native side for the final signature length
        // only.
        byte[] pSig = null;

        //---- 1st call gets length of signature
        APIParameters ourParams = new APIParameters("C_SignFinal");
        ourParams.pushInteger(dwSession.handle());

        ourParams.pushByteArray(pSig);
        ourParams.pushInteger(m_iHandle);

        C_SignFinal(ourParams);
        errorHandler(ourParams, "NativeCryptoki.SignFinal : 1-", "Error during signing operation."); 

        // For example, a popped 128 leads to a 128-byte buffer being allocated for the second
        // call.
        iSigLen = ourParams.popInteger();

        //----- 2nd call gets actual signature

        pSig = new byte[iSigLen];

        ourParams.pushInteger(dwSession.handle());
        ourParams.pushByteArray(pSig);
        ourParams.pushInteger(m_iHandle);


        // The same parameters object is reused for the second pass, after the first call's length
        // has been popped.
        C_SignFinal(ourParams);
        errorHandler(ourParams, "NativeCryptoki.SignFinal : 2-", "Error during signing operation.");

        // Compares the first-pass length, so a zero-length signature returns null even though the
        // second call has already run.
        if (iSigLen == 0)
            return null;

        iSigLen = ourParams.popInteger();

        byte[] pRetSig = ourParams.popByteArray();

        // Returns either a trimmed copy or the popped array itself, depending on whether the array
        // is longer than the reported length.
        return resizeBuffer(pRetSig, iSigLen);
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_SignInit
    //+-------------------------------------------------------------------------
    public void SignInit(ckSession dwSession,
						 ckMechanism Mech,
						 ckObject dwObjectHandle) throws ckException
    {
    	// C_SignInit (CK_SESSION_HANDLE hSession,
		//				CK_MECHANISM_PTR pMechanism,
		//				CK_OBJECT_HANDLE hKey);

		APIParameters ourParams = new APIParameters("C_SignInit");
        ourParams.pushInteger(dwSession.handle());
        // The mechanism object goes between the session handle and the key handle; the key is sent
        // only as its integer handle.
        ourParams.pushMechanism(Mech);
        ourParams.pushInteger(dwObjectHandle.handle());
        ourParams.pushInteger(m_iHandle);

		C_SignInit(ourParams);
		errorHandler(ourParams, "NativeCryptoki.SignInit-", "Error during signing operation.");
    }


	//+-------------------------------------------------------------------------
	//|   Response: C_SignUpdate
    //+-------------------------------------------------------------------------
    public void SignUpdate(ckSession dwSession,byte[] pInputData) throws ckException
    {
    	// C_SignUpdate(CK_SESSION_HANDLE hSession,
		//				CK_BYTE_PTR pData,
		//				CK_ULONG ulDataLen);

		APIParameters ourParams = new APIParameters("C_SignUpdate");
		ourParams.pushInteger(dwSession.handle());
		// Each chunk is pushed as a byte array; this method returns nothing because the signature
		// comes from SignFinal.
		ourParams.pushByteArray(pInputData);
        ourParams.pushInteger(m_iHandle);

		C_SignUpdate(ourParams);
		errorHandler(ourParams, "NativeCryptoki.SignUpdate-", "Error during signing operation.");
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_Decrypt
    //+-------------------------------------------------------------------------
    public byte[] Decrypt(ckSession dwSession, byte[] pData) throws ckException
    {
		// C_Decrypt (CK_SESSION_HANDLE Session,
		//				CK_BYTE_PTR pData,
		//				CK_ULONG ulDataLen,
		//				CK_BYTE_PTR pRetBuf,
		//				CK_ULONG_PTR pulRetDataLen);


		int iReturnedDataLen = 0;
        // Starts as null so the first decrypt call returns only the length of the plaintext.
        byte pReturnedData[] = null;

         //----- call once to get data length
        APIParameters ourParams = new APIParameters("C_Decrypt");

		ourParams.pushInteger(dwSession.handle());

        ourParams.pushByteArray(pData);

        // A null output buffer marks this as the length-query pass.
        ourParams.pushByteArray(pReturnedData);
        ourParams.pushInteger(m_iHandle);

        C_Decrypt(ourParams);
        errorHandler(ourParams, "NativeCryptoki.Decrypt : 1-",  "Error during decryption operation.");

        // The popped length sizes the output buffer. For example, a popped 64 allocates a 64-byte
        // array for the second call.
        iReturnedDataLen = ourParams.popInteger();

        //---- 2nd call gets the actual decrypted data
        pReturnedData = new byte[iReturnedDataLen];
		ourParams.pushInteger(dwSession.handle());

        ourParams.pushByteArray(pData);

        // The ciphertext is pushed again with the newly allocated buffer for the second pass.
        ourParams.pushByteArray(pReturnedData);
        ourParams.pushInteger(m_iHandle);


        C_Decrypt(ourParams);
        errorHandler(ourParams, "NativeCryptoki.Decrypt : 2-", "Error during decryption operation.");

        // Uses the first-pass length, so an empty result comes back as null after both native
        // calls have run.
        if (iReturnedDataLen == 0)
            return null;

        iReturnedDataLen = ourParams.popInteger();
        pReturnedData = ourParams.popByteArray();

        // The second-pass length may be smaller than the buffer. resizeBuffer then returns a copy
        // of just the leading bytes.
        return resizeBuffer(pReturnedData, iReturnedDataLen);
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_DecryptFinal
    //+-------------------------------------------------------------------------
    public byte[] DecryptFinal(ckSession dwSession) throws ckException
    {
		// C_DecryptFinal (CK_SESSION_HANDLE Session,
		//				CK_BYTE_PTR pLastPart,
		//				CK_ULONG_PTR pulLastPartLen);


		int iReturnedDataLen = 0;
        // No input data is pushed here; the only byte array is the null buffer for the length
        // query.
        byte pReturnedData[] = null;

         //----- call once to get data length
        APIParameters ourParams = new APIParameters("C_DecryptFinal");

		ourParams.pushInteger(dwSession.handle());

        ourParams.pushByteArray(pReturnedData);
        ourParams.pushInteger(m_iHandle);

        C_DecryptFinal(ourParams);
        errorHandler(ourParams, "NativeCryptoki.DecryptFinal : 1-", "Error during decryption operation.");

        // For example, a popped 16 allocates 16 bytes for the final block on the second call.
        iReturnedDataLen = ourParams.popInteger();

        //---- 2nd call gets the actual decrypted data
        pReturnedData = new byte[iReturnedDataLen];
		ourParams.pushInteger(dwSession.handle());

        ourParams.pushByteArray(pReturnedData);
        ourParams.pushInteger(m_iHandle);


        C_DecryptFinal(ourParams);
        errorHandler(ourParams, "NativeCryptoki.DecryptFinal : 2-", "Error during decryption operation.");

        // A first-pass length of zero means there is no final part, and the method returns null.
        if (iReturnedDataLen == 0)
            return null;

        iReturnedDataLen = ourParams.popInteger();
        pReturnedData = ourParams.popByteArray();

        // Returns the final part cut to the length reported by the second call.
        return resizeBuffer(pReturnedData, iReturnedDataLen);
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_DecryptInit
    //+-------------------------------------------------------------------------
    public void DecryptInit(ckSession dwSession,
						ckMechanism Mech,
						ckObject dwObjectHandle) throws ckException
    {
		// C_DecryptInit (CK_SESSION_HANDLE hSession,
		//CK_MECHANISM_PTR pMechanism,
		//CK_OBJECT_HANDLE hKey);

        APIParameters ourParams = new APIParameters("C_DecryptInit");
		ourParams.pushInteger(dwSession.handle());

		// The mechanism is pushed as an object; the key goes after it as its integer handle,
		// followed by the instance handle.
		ourParams.pushMechanism(Mech);

		ourParams.pushInteger(dwObjectHandle.handle());
        ourParams.pushInteger(m_iHandle);


		C_DecryptInit(ourParams);
		errorHandler(ourParams, "NativeCryptoki.DecryptInit-", "Error during decryption operation.");
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_DecryptUpdate
    //+-------------------------------------------------------------------------
    public byte[] DecryptUpdate(ckSession dwSession, byte[] pEncryptedPart) throws ckException
    {
		// C_DecryptUpdate (CK_SESSION_HANDLE hSession,
		//					CK_BYTE_PTR pEncryptedPart,
		//					CK_ULONG ulEncryptedPartLen,
		//					CK_BYTE_PTR pPart,
		//					CK_ULONG_PTR pulPartLen);

       	//--- works like Sign, call once to get data length, then alloc ret buffer and
		//	  then call to get actual ret data

        int iReturnedDataLen = 0;
        byte pReturnedData[] = null;

         //----- call once to get data length
        APIParameters ourParams = new APIParameters("C_DecryptUpdate");

		ourParams.pushInteger(dwSession.handle());

        ourParams.pushByteArray(pEncryptedPart);

        // A null buffer on this first pass asks only for the size of this chunk's output.
        ourParams.pushByteArray(pReturnedData);
        ourParams.pushInteger(m_iHandle);

        C_DecryptUpdate(ourParams);
        errorHandler(ourParams, "NativeCryptoki.DecryptUpdate : 1-", "Error during decryption operation.");

        iReturnedDataLen = ourParams.popInteger();

        //---- 2nd call gets the actual decrypted data
        pReturnedData = new byte[iReturnedDataLen];
		ourParams.pushInteger(dwSession.handle());

        ourParams.pushByteArray(pEncryptedPart);

        ourParams.pushByteArray(pReturnedData);
        ourParams.pushInteger(m_iHandle);


        C_DecryptUpdate(ourParams);
        errorHandler(ourParams, "NativeCryptoki.DecryptUpdate : 2-", "Error during decryption operation.");

        // An update that produces no output yet returns null rather than an empty array, because
        // the check uses the first-pass length.
        if (iReturnedDataLen == 0)
            return null;

        iReturnedDataLen = ourParams.popInteger();
        pReturnedData = ourParams.popByteArray();

        // Output from each update is trimmed on its own; any joining of chunks is left to the
        // caller.
        return resizeBuffer(pReturnedData, iReturnedDataLen);
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_GetInfo
    //+-------------------------------------------------------------------------
    public ckInfo GetInfo() throws ckException
    {
    	// C_GetInfo (CK_INFO_PTR pInfo)

        APIParameters ourParams = new APIParameters("C_GetInfo");

        // A fresh ckInfo is pushed as the place for the native call to fill; there are no other
        // inputs besides the instance handle.
        ckInfo OutInfo = new ckInfo();

        ourParams.pushInfo(OutInfo);
        ourParams.pushInteger(m_iHandle);
		C_GetInfo(ourParams);
		errorHandler(ourParams, "NativeCryptoki.GetInfo", "Unable to retrieve Cryptoki information.");

        // The value popped after a successful call is what is returned.
        return ourParams.popInfo();
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_GetMechanismInfo
    //+-------------------------------------------------------------------------
    public ckMechanismInfo GetMechanismInfo(int slotID,
										int Mech) throws ckException
    {
		// C_GetMechanismInfo (CK_SLOT_ID slotID,
	    //						CK_MECHANISM_TYPE type,
	    //						CK_MECHANISM_INFO_PTR pInfo);

		APIParameters ourParams = new APIParameters("C_GetMechanismInfo");

        ourParams.pushInteger(slotID);
        ourParams.pushInteger(Mech);
        // The info object is built with the mechanism type it describes, and is pushed after the
        // slot and mechanism integers.
        ckMechanismInfo MechInfo= new ckMechanismInfo(Mech);

	    ourParams.pushMechanismInfo(MechInfo);
        ourParams.pushInteger(m_iHandle);
		C_GetMechanismInfo(ourParams);
		errorHandler(ourParams, "NativeCryptoki.GetMechanismInfo-", "Unable to retrieve mechanism information from token.");

        return ourParams.popMechanismInfo();
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_GetMechanismList
    //+-------------------------------------------------------------------------
    public int[] GetMechanismList(int slotID) throws ckException
    {
		// C_GetMechanismList (CK_SLOT_ID slotID,
	    //						CK_MECHANISM_TYPE_PTR pMechanismList,
	    //						CK_ULONG_PTR pulCount);

        int[] iList = null;

        APIParameters ourParams = new APIParameters("C_GetMechanismList");

        ourParams.pushInteger(slotID);
        // A null list on the first call asks only for the number of mechanisms.
        ourParams.pushIntArray(iList);
        ourParams.pushInteger(m_iHandle);

		C_GetMechanismList(ourParams);
		errorHandler(ourParams, "NativeCryptoki.GetMechanismList : 1-", "Unable to retrieve mechanisms from token.");

        // For example, a popped 12 allocates a 12-element list for the second call.
        int iCount = ourParams.popInteger();

        // A count of zero gives an empty array, not null, so callers of this method never receive
        // null from a successful call.
        iList = new int[iCount];

        ourParams.pushInteger(slotID);
        ourParams.pushIntArray(iList);
        ourParams.pushInteger(m_iHandle);

		C_GetMechanismList(ourParams);
		errorHandler(ourParams, "NativeCryptoki.GetMechanismList : 2-", "Unable to retrieve mechanisms from token.");
        // Nothing is popped after the second call; the method returns the array it allocated and
        // pushed.
        return iList;
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_GetSlotInfo
    //+-------------------------------------------------------------------------
    public ckSlotInfo GetSlotInfo(int SlotID) throws ckException
    {
    	//C_GetSlotInfo (CK_SLOT_ID slotID,
		//					CK_SLOT_INFO_PTR pInfo);

		APIParameters ourParams = new APIParameters("C_GetSlotInfo");

        ourParams.pushInteger(SlotID);
        ckSlotInfo SlotInfo;
        SlotInfo = new ckSlotInfo();
		// The empty slot info follows the slot ID and comes before the instance handle in push
		// order.
		ourParams.pushSlotInfo(SlotInfo);

        ourParams.pushInteger(m_iHandle);

		C_GetSlotInfo(ourParams);
		errorHandler(ourParams, "NativeCryptoki.GetSlotInfo-", "Unable to retrieve slot information.");

        return ourParams.popSlotInfo();
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_GetSlotList
    //+-------------------------------------------------------------------------
    public int[] GetSlotList(boolean TokenPresent) throws ckException
    {
		// C_GetSlotList (CK_BBOOL tokenPresent,
        //					   CK_SLOT_ID_PTR pSlotList,
        //                     CK_ULONG_PTR pulCount);

        int[] iList = null;

        APIParameters ourParams = new APIParameters("C_GetSlotList");

        // TokenPresent is pushed on both passes, so both calls count and list the same set of
        // slots.
        ourParams.pushBoolean(TokenPresent);
        ourParams.pushIntArray(iList);
        ourParams.pushInteger(m_iHandle);

		C_GetSlotList(ourParams);
		errorHandler(ourParams, "NativeCryptoki.GetSlotList : 1-", "Unable to retrieve list of slots.");

        // This count sizes the second call's array. For example, a popped 3 allocates room for
        // three slot IDs.
        int iCount = ourParams.popInteger();

        iList = new int[iCount];

        ourParams.pushBoolean(TokenPresent);
        ourParams.pushIntArray(iList);
        ourParams.pushInteger(m_iHandle);

		C_GetSlotList(ourParams);
		errorHandler(ourParams, "NativeCryptoki.GetSlotList : 2-", "Unable to retrieve list of slots.");
        // As with GetMechanismList, the allocated array is returned without popping anything after
        // the second call, and an empty list is a zero-length array.
        return iList;
    }

	//+-------------------------------------------------------------------------
	//|   Response: C_GetTokenInfo
    //+-------------------------------------------------------------------------
    public ckTokenInfo GetTokenInfo(int SlotID) throws ckException
    {
		// C_GetTokenInfo (CK_SLOT_ID slotID,
        //					CK_TOKEN_INFO_PTR pInfo);

		APIParameters ourParams = new APIParameters("C_GetTokenInfo");

        ourParams.pushInteger(SlotID);
        // A new ckTokenInfo is pushed between the slot ID and the instance handle as the place for
        // the native call to write into.
        ckTokenInfo TokenInfo = new ckTokenInfo();
		ourParams.pushTokenInfo(TokenInfo);
        ourParams.pushInteger(m_iHandle);

		C_GetTokenInfo(ourParams);
		errorHandler(ourParams, "NativeCryptoki.GetTokenInfo-", "Unable to retrieve token information.");

        return ourParams.popTokenInfo();
    }

    //+-------------------------------------------------------------------------
    //| Response: C_GenerateKeyPair
    //+-------------------------------------------------------------------------
    public int[] GenerateKeyPair(ckSession dwSession, ckMechanism dwMech, ckObjectTemplate PubKeyTemplate, ckObjectTemplate PrvKeyTemplate) throws ckException
    {

       // CK_DECLARE_FUNCTION(CK_RV, C_GenerateKeyPair)(
       //     CK_SESSION_HANDLE hSession,
       //     CK_MECHANISM_PTR pMechanism,
       //     CK_ATTRIBUTE_PTR pPublicKeyTemplate,
       //     CK_ULONG ulPublicKeyAttributeCount,
       //     CK_ATTRIBUTE_PTR pPrivateKeyTemplate,
       //     CK_ULONG ulPrivateKeyAttributeCount,
       //     CK_OBJECT_HANDLE_PTR phPublicKey,
       //     CK_OBJECT_HANDLE_PTR phPrivateKey
       // );

        int pub, priv;

        // Holds the two key handles in a fixed order: private key at index 0, public key at index
        // 1.
        int[] ints = new int[2];

        APIParameters ourParams = new APIParameters("C_GenerateKeyPair");

        ourParams.pushInteger(dwSession.handle());
        ourParams.pushMechanism(dwMech);

        // The public-key template is pushed before the private-key template, matching the
        // parameter order of the C signature.
        ourParams.pushTemplate(PubKeyTemplate.getTemplate());

        ourParams.pushTemplate(PrvKeyTemplate.getTemplate());

        ourParams.pushInteger(m_iHandle);

		C_GenerateKeyPair(ourParams);
		errorHandler(ourParams, "NativeCryptoki.GenerateKeyPair-", "Error during a key-pair generation operation.");

        // The public handle is popped first and the private handle second; this order is then
        // reversed when the array is filled.
        pub = ourParams.popInteger();
        priv = ourParams.popInteger();

        // Swaps the popped order, so callers always get the private key at index 0 even though it
        // was popped second.
        ints[0] = priv; //Private
        ints[1] = pub; //Public

        return ints;
    }

    //--- when we aquired a buffer, send in the maximum buffer we needed,
	//	  once actual length of buffer is known, we need to dish out a
	//	  buffer of the real length - this method does this.
    private byte[] resizeBuffer(byte[] input, int iActualOutputSize)
    {
        byte[] pRet = null;

        // Copies only when the buffer is longer than the reported size. For example, 256 bytes
        // with a size of 200 gives a new 200-byte array holding the first 200 bytes.
        if (input.length > iActualOutputSize)
        {
            pRet = new byte[iActualOutputSize];
            System.arraycopy(input,0,pRet,0,iActualOutputSize);
        }
        else
        {
            // When the buffer is not longer than the reported size, the same array object is
            // returned with no copy.
            pRet = input;
        }

        return pRet;
    }
    

    //--- throws a correctly descriptive ckException
	public void errorHandler(APIParameters ourParams, String Context) throws ckException
	{
		// The code is stored before the test, so a successful call resets m_ckError to 0.
		m_ckError = ourParams.getErrorCode();	
		
		if ( m_ckError != 0 )//if it's zero no  exception is created
			throw new ckException(m_ckError,Context);
	
	}

	/**
	 * This is the overload the wrappers use. It stores the code the same way and builds the
	 * message from both parts.
	 */
	public void errorHandler(APIParameters ourParams, String Context,String Message ) throws ckException
	{
		m_ckError = ourParams.getErrorCode();	
		
		// The context and message are joined with no separator. For example,
		// "NativeCryptoki.Login-" and "Unable to login to token." become
		// "NativeCryptoki.Login-Unable to login to token."
		if ( m_ckError != 0 )//if it's zero no  exception is created
			throw new ckException(m_ckError,(Context + Message));
	}
    
// Returns the C++ DLL handle that's been allocated to this instance
    public int getHandle()
    {
        // Returns the non-zero handle taken from load in the constructor; Unload does not clear
        // it.
        return m_iHandle;
    }

	// Returns the error code of the last call
    public int getLastError()
    {
        // Returns the code from the most recent errorHandler call. Unload and a FindObjectsFinal
        // that ends on CKR_FUNCTION_NOT_SUPPORTED do not change it.
        return m_ckError;
    }

}
