package cz.kb.ivs.common;

/**
 * Konstanty pouzivane v CIM: shared-key a hash fake stationID.
 *
 */
public interface  CIMConst {
	    String SH_KEY_SEGMENT = "SH_KEY_PLACEHOLDER";
	    String FAKE_STATIONID_HASH = "cb66c993ecaf11512bcc5de3084f7a646fd4b387";
	}
