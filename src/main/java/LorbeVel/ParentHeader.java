package LorbeVel;

import java.util.Vector;

/**
 * The header a service header is read within: its attachments are matched by content id.
 */
interface ParentHeader {

	/** The attachments (Attachment items) of the parent's manifest. */
	Vector getAttachments();
}
