/*
 * Carries one command's arguments and results as a serializable bundle: an optional command name,
 * a last-in-first-out stack of typed values, and an integer error code. One side pushes values
 * through the typed push methods and the other pops them with the matching pop methods in reverse
 * order. Byte and int arrays are wrapped in small holder objects before being pushed, and
 * unwrapped when popped.
 */
package com.mimedex.security.pkcs11.ckCore;

import com.mimedex.security.pkcs11.query.ckInfo;
import com.mimedex.security.pkcs11.query.ckMechanism;
import com.mimedex.security.pkcs11.query.ckMechanismInfo;
import com.mimedex.security.pkcs11.query.ckSessionInfo;
import com.mimedex.security.pkcs11.query.ckSlotInfo;
import com.mimedex.security.pkcs11.query.ckTokenInfo;
import com.mimedex.security.pkcs11.templates.ckTemplate;

import java.io.Serializable;
import java.util.Stack;

public class APIParameters implements Serializable
{
  class ByteArray implements Serializable
  {
    public byte[] array;  // A chunk of bytes starting at array[0]
  }
  class IntArray implements Serializable
  {
    public int[] array;   // A chunk of integers starting at array[0]
  }

  /**
   * Every pop removes the top entry and casts it, so values must be popped in reverse push order.
   * For example, pushInteger(5) then pushString("a") requires popString before popInteger. A type
   * mismatch throws ClassCastException, and popping an empty stack throws EmptyStackException.
   */
  private Stack m_parameter;
  /**
   * Starts at zero, which errorOccured treats as success; any other value counts as an error.
   */
  private int m_errorCode;
  private String m_command;


  /**
   * Leaves the command null.
   */
  public APIParameters()
  {
     m_parameter = new Stack();
  }

  public APIParameters(String command)
  {
    m_command = command;
    m_parameter = new Stack();
  }

  public boolean errorOccured()
  {
    return (m_errorCode != 0);
  }

  public String getCommand()
  {
    return m_command;
  }

  public int getErrorCode()
  {
    return m_errorCode;
  }

  public boolean isError(int errorCode)
  {
    return (m_errorCode == errorCode);
  }

  public boolean popBoolean()
  {
    return ((Boolean)m_parameter.pop()).booleanValue();
  }

  public byte[] popByteArray()
  {
    // Only an entry pushed by pushByteArray passes this cast; a null array pushed there comes back
    // as null.
    return ((ByteArray)m_parameter.pop()).array;
  }

  public ckInfo popInfo()
  {
    return (ckInfo)m_parameter.pop();
  }

  public int[] popIntArray()
  {
    return ((IntArray)m_parameter.pop()).array;
  }

  public int popInteger()
  {
    return ((Integer)m_parameter.pop()).intValue();
  }

  public ckMechanism popMechanism()
  {
    return (ckMechanism)m_parameter.pop();
  }

  public ckMechanismInfo popMechanismInfo()
  {
    return (ckMechanismInfo)m_parameter.pop();
  }

  public ckSessionInfo popSessionInfo()
  {
    return (ckSessionInfo)m_parameter.pop();
  }

  public ckSlotInfo popSlotInfo()
  {
    return (ckSlotInfo)m_parameter.pop();
  }

  public String popString()
  {
    return (String)m_parameter.pop();
  }

  public ckTemplate popTemplate()
  {
    return (ckTemplate)m_parameter.pop();
  }

  public ckTokenInfo popTokenInfo()
  {
    return (ckTokenInfo)m_parameter.pop();
  }

  public void pushBoolean(boolean value)
  {
    m_parameter.push(new Boolean(value));
  }

  public void pushByteArray(byte[] value)
  {
    ByteArray b = new ByteArray();
    // The caller's array is stored by reference, not copied, so later changes to it are seen by
    // whoever pops it.
    b.array = value;
    m_parameter.push(b);
  }

	public void pushInfo(ckInfo value)
  {
    m_parameter.push(value);
  }

  public void pushIntArray(int[] value)
  {
    IntArray ia = new IntArray();
    ia.array = value;
    m_parameter.push(ia);
  }

	public void pushInteger(int value)
  {
    m_parameter.push(new Integer(value));
  }

	public void pushMechanism(ckMechanism value)
  {
    m_parameter.push(value);
  }

	public void pushMechanismInfo(ckMechanismInfo value)
  {
    m_parameter.push(value);
  }

	public void pushSessionInfo(ckSessionInfo value)
  {
    m_parameter.push(value);
  }

	public void pushSlotInfo(ckSlotInfo value)
  {
    m_parameter.push(value);
  }

  public void pushString(String value)
  {
    m_parameter.push(value);
  }

	public void pushTemplate(ckTemplate value)
  {
    m_parameter.push(value);
  }

	public void pushTokenInfo(ckTokenInfo value)
  {
    m_parameter.push(value);
  }

  public void setErrorCode(int errorCode)
  {
    m_errorCode = errorCode;
  }
}
