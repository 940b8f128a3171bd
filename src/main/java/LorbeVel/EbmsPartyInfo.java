package LorbeVel;

import java.util.Vector;

/**
 * Holds name/value pairs in two parallel Vectors that must keep the same length.
 */
public class EbmsPartyInfo extends AddressBase {
	private Vector names = new Vector();
	private Vector values = new Vector();
	private String namespace = "";

	public EbmsPartyInfo() {
	}

	/**
	 * true selects the initiator namespace, false the responder namespace.
	 */
	public EbmsPartyInfo(boolean x) {
		namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/";
		namespace += (x ? "initiator" : "responder");
	}

	public String getFirstName() {
		if (names.size() > 0) {
			// Throws ClassCastException if a non-String element was stored.
			return ((String) names.get(0));
		}
		return ("");
	}

	public void add(String key, String value) {
		names.add(key);
		values.add(value);
	}

	public String getFirstValue() {
		if (values.size() > 0) {
			return ((String) values.get(0));
		}
		return ("");
	}

	public String getNamespace() {
		return (namespace);
	}

	public void setNamespace(String value) {
		namespace = value;
	}

	public int size() {
		return (names.size());
	}

	public void resize(int len) {
		// Growing the Vectors pads both with null elements, so getName and getValue can then
		// return null, not "".
		names.setSize(len);
		values.setSize(len);
	}

	public String getName(int i) {
		String result = "";
		// An index outside the range gives "" and does not throw.
		if ((i >= 0) && (i < names.size())) {
			result = (String) names.get(i);
		}
		return (result);
	}

	public void setName(int i, String address) {
		// Writes outside the current size are ignored; call resize first to make room.
		if ((i >= 0) && (i < names.size())) {
			names.setElementAt(address, i);
		}
	}

	public String getValue(int i) {
		String result = "";
		if ((i >= 0) && (i < values.size())) {
			result = (String) values.get(i);
		}
		return (result);
	}

	public void setValue(int i, String value) {
		if ((i >= 0) && (i < values.size())) {
			values.setElementAt(value, i);
		}
	}

	public void clear() {
		names.clear();
		values.clear();
		namespace = "";
	}
}
