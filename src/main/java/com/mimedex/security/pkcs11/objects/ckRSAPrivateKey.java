/*
 * RSA private key that sets its key type to CKK_RSA and performs decryption and signing through
 * m_ck on the owning session. Single-shot decrypt and sign hold m_mutex only for their own
 * init-plus-operation pair. Multi-part signing holds the mutex from signInit through signFinal and
 * tracks the operation with m_bOperationInProgress. The required order is signInit, then zero or
 * more signUpdate calls, then signFinal. While a multi-part operation is active, decrypt, sign and
 * a second signInit are rejected with CKR_OPERATION_ACTIVE.
 */
package com.mimedex.security.pkcs11.objects;

import com.mimedex.security.pkcs11.ckCore.ckKeyType;
import com.mimedex.security.pkcs11.ckCore.ckSession;
import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.query.ckMechanism;

import java.io.Serializable;

public class ckRSAPrivateKey extends ckPrivateKey
  implements Serializable
{
  public ckRSAPrivateKey(ckSession _session)
  {
    super(_session);
    this.m_iKeyType = ckKeyType.CKK_RSA;
  }

  public ckRSAPrivateKey(ckSession _session, int _handle)
  {
    super(_session, _handle);
    this.m_iKeyType = ckKeyType.CKK_RSA;
  }

  /**
   * Both checks run before locking, so an invalid object or an active multi-part operation fails
   * without touching the mutex. DecryptInit and Decrypt run as one pair under the lock.
   */
  public byte[] decrypt(ckMechanism _mechanism, byte[] _encryptedData)
    throws ckException
  {
    if (!this.m_bValidObject) {
      throw new ckException(ckException.CKR_OBJECT_HANDLE_INVALID, "object not initialised.");
    }

    if (this.m_bOperationInProgress) {
      throw new ckException(ckException.CKR_OPERATION_ACTIVE, "operation already active.");
    }
    this.m_mutex.lock();
    byte[] decryptedData = null;
    try
    {
      this.m_ck.DecryptInit(this.m_session, _mechanism, this);
      decryptedData = this.m_ck.Decrypt(this.m_session, _encryptedData);
    }
    catch (ckException ce) {
      // The lock is released before rethrowing, so a failed decrypt leaves the key usable for the
      // next call.
      this.m_mutex.unlock();
      throw ce;
    }
    this.m_mutex.unlock();
    return decryptedData;
  }

  /**
   * Same single-shot pattern as decrypt: SignInit and Sign run under the lock, which is released
   * on success and on ckException.
   */
  public byte[] sign(ckMechanism _mechanism, byte[] _signedData)
    throws ckException
  {
    if (!this.m_bValidObject) {
      throw new ckException(ckException.CKR_OBJECT_HANDLE_INVALID, "object not initialised.");
    }

    if (this.m_bOperationInProgress) {
      throw new ckException(ckException.CKR_OPERATION_ACTIVE, "operation already active.");
    }
    this.m_mutex.lock();
    byte[] signature = null;
    try
    {
      this.m_ck.SignInit(this.m_session, _mechanism, this);
      signature = this.m_ck.Sign(this.m_session, _signedData);
    }
    catch (ckException ce) {
      this.m_mutex.unlock();
      throw ce;
    }
    this.m_mutex.unlock();
    return signature;
  }

  /**
   * Completes the multi-part signature and returns it. The in-progress flag is cleared and the
   * lock released whether SignFinal succeeds or fails, so a new signInit can follow either way.
   */
  public byte[] signFinal()
    throws ckException
  {
    if (!this.m_bValidObject) {
      this.m_mutex.unlock();
      throw new ckException(ckException.CKR_OBJECT_HANDLE_INVALID, "object not initialised.");
    }

    if (!this.m_bOperationInProgress) {
      this.m_mutex.unlock();
      throw new ckException(144, "operation not active.");
    }

    byte[] signature = null;
    try
    {
      signature = this.m_ck.SignFinal(this.m_session);
      this.m_bOperationInProgress = false;
    }
    catch (ckException ce)
    {
      this.m_bOperationInProgress = false;
      this.m_mutex.unlock();
      throw ce;
    }
    this.m_mutex.unlock();
    return signature;
  }

  /**
   * Starts a multi-part signature and marks the operation active only after SignInit succeeds. If
   * SignInit fails, the flag stays false and the lock is released.
   */
  public void signInit(ckMechanism _mechanism)
    throws ckException
  {
    if (!this.m_bValidObject) {
      throw new ckException(ckException.CKR_OBJECT_HANDLE_INVALID, "object not initialised.");
    }

    if (this.m_bOperationInProgress) {
      throw new ckException(ckException.CKR_OPERATION_ACTIVE, "operation already active.");
    }

    // the lock stays held until signFinal or a failing signUpdate releases it
    this.m_mutex.lock();
    try
    {
      this.m_ck.SignInit(this.m_session, _mechanism, this);
      this.m_bOperationInProgress = true;
    }
    catch (ckException ce)
    {
      this.m_bOperationInProgress = false;
      this.m_mutex.unlock();
      throw ce;
    }
  }

  /**
   * Feeds one chunk into the active signature. A successful call keeps the lock held and the flag
   * set for more updates or signFinal. A failure clears the flag and releases the lock, so signing
   * must restart with signInit.
   */
  public void signUpdate(byte[] _data)
    throws ckException
  {
    if (!this.m_bValidObject) {
      this.m_mutex.unlock();
      throw new ckException(ckException.CKR_OBJECT_HANDLE_INVALID, "object not initialised.");
    }

    if (!this.m_bOperationInProgress) {
      this.m_mutex.unlock();
      throw new ckException(144, "operation not active.");
    }
    try
    {
      this.m_ck.SignUpdate(this.m_session, _data);
    }
    catch (ckException ce)
    {
      this.m_bOperationInProgress = false;
      this.m_mutex.unlock();
      throw ce;
    }
  }
}
