package com.mimedex.apps.ivs.client.devmgr;

/**
 * Instance of this class is being returned by {@link PKCS11DeviceMgr#getSlotWithCard(String, int)}
 *
 */
public class SlotInfo
{

	/**
	 * Crate new instance. Params are initialized to NO_SLOT and NO_READER_NAME
	 */
	public SlotInfo()
	{
		this(NO_READER_NAME, NO_SLOT);
	}
	
	/**	
	 * Create new instance.
	 * @param readerName Name of reader
	 * @param slot if MORE_COMPLIANT_CARDS is set, number of inserted compliant cards is bigger than 1.
	 * If NO_SLOT is set, no card was inserted into reader.
	 * Any other number is interpreted like a slot number with compliant card inserted.
	 * Note, that this says nothing about actual card type.
	 */
	public SlotInfo(String readerName, int slot)
	{
		this.readerName = readerName;
		this.slot = slot;
	}
	
	/** Check, whether card was detected.
	 * @return true, if one card was detected. Otherwise returns false.
	 */
	public boolean cardDetected()
	{
		return ((slot != NO_SLOT) && (slot != MORE_COMPLIANT_CARDS) && (slot >= 0));
	}
	
	/** Get reader name. */
	public String getReaderName()
	{
		return readerName;
	}
	
	/** Get slot number. */
	public int getSlot()
	{
		return slot;
	}
	
	/**
	 * Slot number. Set only in case that only 1 compliant card is inserted.
	 */
	public int slot = NO_SLOT;
	private String readerName = NO_READER_NAME;
	
	public static final int NO_SLOT = -1;
	public static final int MORE_COMPLIANT_CARDS = -2;
	public static final String NO_READER_NAME = null;
}
