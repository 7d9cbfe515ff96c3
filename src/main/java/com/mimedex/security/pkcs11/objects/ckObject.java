package com.mimedex.security.pkcs11.objects;

import com.mimedex.security.pkcs11.ckCore.NativeCryptoki;
import com.mimedex.security.pkcs11.ckCore.ckSession;
import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.templates.ckObjectTemplate;
import com.mimedex.security.pkcs11.utils.Mutex;

import java.io.Serializable;

/**
 * An object on the token, reached through a session by its handle.
 */
public abstract class ckObject
  implements Serializable, ckObjectConstants
{
  protected ckSession m_session;
  protected NativeCryptoki m_ck;
  protected int m_iHandle;
  protected int m_iObjClass = CKO_UNDEFINED;
  protected boolean m_bValidObject = false;
  protected boolean m_bOperationInProgress = false;
  protected Mutex m_mutex = new Mutex();

  protected ckObject(ckSession _session)
  {
    setSession(_session);
  }

  protected ckObject(ckSession _session, int _handle)
  {
    this(_session);
    this.m_iHandle = _handle;
    this.m_bValidObject = true;
  }

  /**
   * Destroys the object on the token.
   */
  public void destroy()
    throws ckException
  {
    this.m_ck.DestroyObject(this.m_session, this);
    this.m_bValidObject = false;
  }

  /**
   * Reads the values of the attributes present in the template from the token into the template.
   */
  public void getAttributes(ckObjectTemplate _template)
    throws ckException
  {
    this.m_ck.GetAttributeValue(this.m_session, this, _template);
  }

  public ckSession getSession()
  {
    return this.m_session;
  }

  /**
   * Returns the PKCS#11 object handle.
   */
  public int handle()
  {
    return this.m_iHandle;
  }

  /**
   * Binds the object to another session (of the same token).
   */
  public void setSession(ckSession _session)
  {
    this.m_session = _session;
    this.m_ck = _session.getNativeCryptoki();
  }
}
