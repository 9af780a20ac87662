/* Stand-in for the jXchange CDO 1.21 client class org.jxchange.client.cdo121.JXCdoEnum, written for this project from its callers (util/exchange/cdo). CDO over DCOM cannot be had here: the stand-in reads the same on-disk mailboxes as the jec stand-in. */
package org.jxchange.client.cdo121;

/**
 * The CDO constants the code uses.
 */
public class JXCdoEnum {

	private JXCdoEnum() {
	}

	/** MAPI property tags. */
	public static class ActMsgPropTags {
		/** The message's transport headers (PR_TRANSPORT_MESSAGE_HEADERS, a string). */
		public static final Integer ActMsgPR_TRANSPORT_MESSAGE_HEADERS = Integer.valueOf(0x007D001E);
	}

	/** Field value types (the VARIANT types). */
	public static class CdoFieldType {
		public static final Integer CdoEmpty = Integer.valueOf(0);
		public static final Integer CdoNull = Integer.valueOf(1);
		public static final Integer CdoInteger = Integer.valueOf(2);
		public static final Integer CdoLong = Integer.valueOf(3);
		public static final Integer CdoSingle = Integer.valueOf(4);
		public static final Integer CdoDouble = Integer.valueOf(5);
		public static final Integer CdoCurrency = Integer.valueOf(6);
		public static final Integer CdoDate = Integer.valueOf(7);
		public static final Integer CdoString = Integer.valueOf(8);
		public static final Integer CdoBoolean = Integer.valueOf(11);
		public static final Integer CdoDataObject = Integer.valueOf(13);
		public static final Integer CdoBlob = Integer.valueOf(65);
		public static final Integer CdoArray = Integer.valueOf(8192);
	}

	/** Attachment types. */
	public static class CdoAttachmentType {
		public static final Integer CdoFileData = Integer.valueOf(1);
		public static final Integer CdoFileLink = Integer.valueOf(2);
		public static final Integer CdoOle = Integer.valueOf(3);
		public static final Integer CdoEmbeddedMessage = Integer.valueOf(4);
	}
}
