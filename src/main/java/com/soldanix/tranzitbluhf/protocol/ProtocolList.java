/*
 * Holds the command ids and two text labels of the frame protocol used with the connected device;
 * MyBroadcastReceiver matches incoming frame ids against these byte values and sends requests with
 * them.
 */
package com.soldanix.tranzitbluhf.protocol;

public class ProtocolList {
	public static final String ACK_CMD = "ACK_CMD";
	public static final String ERROR_CMD = "ERROR_CMD";
	public static final byte ERROR = 0x00;
	public static final byte ACK = 0x01;
	public static final byte HW_VERSION = 0x02;
	public static final byte SW_VERSION = 0x03;
	public static final byte FM_SET = 0x04;
	public static final byte SET_NAME = 0x05;
	public static final byte NEXT_TRACK = 0x06;
	public static final byte PREV_TRACK = 0x07;
	public static final byte START_VR = 0x08;
	public static final byte STOP_VR = 0x09;
	public static final byte START = 0x11;
	public static final byte VAL_FAIL = 0x22;
	public static final byte CAR_MODEL = 0x23;
	public static final byte SMS = 0x24;
	public static final byte EnterPM = 0x25;
	public static final byte ClearPDL = 0x27;
	public static final byte FMRead = 0x28;
	public static final byte ADCREAD_DEF = 0x29;
	public static final byte ADCREAD_SKP = 0x30;
	public static final byte ADCREAD_SKM = 0x31;
	public static final byte ADCREAD_MD_ACT = 0x32;
	public static final byte ADCREAD_MD_INC = 0x33;
	/**
	 * Listed out of numeric order: NAMEREAD is 0x37, after SERIAL_NO at 0x35 and clearADC at 0x36,
	 * so check the hex values, not the position, before adding a new id.
	 */
	public static final byte NAMEREAD = 0x37;
	public static final byte SERIAL_NO = 0x35;
	public static final byte clearADC = 0x36;
	public static final byte FMREADCFM = 0x38;
	public static final byte LEARNING_MODE = 0x39;
}
