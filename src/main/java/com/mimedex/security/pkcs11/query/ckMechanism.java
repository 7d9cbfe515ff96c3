package com.mimedex.security.pkcs11.query;

import com.mimedex.security.pkcs11.parameter.ckParameter;

/**
 * Mechanism type with parameter
 */
public class ckMechanism implements java.io.Serializable {

	private int JNI_mechanism;
	private ckParameter JNI_parameter;
/**
 * Constructor for ckMechanism.
 * @param type the <code>MECHANISM_TYPE</code>.
 * @param param the <code>ckParameter</code> associated with the 
 * <code>MECHANISM_TYPE</code>.
 */
public ckMechanism(int type, ckParameter param)
{
	JNI_mechanism = type;
	JNI_parameter = param;
}
/**
 * Returns the <code>MECHANISM_TYPE</code>.
 * @return int
 */
public int type() {
	return JNI_mechanism;
}
/**
 * Sets the mechanism type.
 * @param type <code>MECHANISM_TYPE</code>.
 */
public void type(int type)
{
	JNI_mechanism = type;
}
/**
 * Returns the associated parameter.
 */
public ckParameter getCkParameter() {
	return JNI_parameter;
}
}
