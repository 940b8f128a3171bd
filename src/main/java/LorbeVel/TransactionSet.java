package LorbeVel;

/**
 * The schema of one EDI transaction set (X12) or message (EDIFACT): its standard, version code
 * (X12 "00401", EDIFACT "D96A") and transaction set code ("850", "ORDERS"). Its first child is the
 * header segment; the rest are its segments and loops in order.
 */
public class TransactionSet extends ElementTableImpl
{
	private final String standard;
	private final String versionCode;
	private final String transactionSetCode;

	public TransactionSet(String standard, String versionCode, String transactionSetCode)
	{
		super(2, transactionSetCode);
		this.standard = standard;
		this.versionCode = versionCode;
		this.transactionSetCode = transactionSetCode;
	}

	public String getStandard()
	{
		return standard;
	}

	public String getVersionCode()
	{
		return versionCode;
	}

	public String getVersion()
	{
		return getVersionCode();
	}

	public String getTransactionSetCode()
	{
		return transactionSetCode;
	}

	/** The segment definition at index among the direct children, or null. */
	public DataSection getDefinition(int index)
	{
		ElementTableImpl child = getChild(index);
		return child instanceof DataSection ? (DataSection) child : null;
	}

	/** The tag of the segment definition at index among the direct children, or null. */
	public String getSegmentTag(int index)
	{
		DataSection section = getDefinition(index);
		return section == null ? null : section.getDisplayText();
	}

	/** The segment definition with the tag, searched through all loops in order, or null. */
	public DataSection getSection(String tag)
	{
		return findSection(this, tag);
	}

	private static DataSection findSection(ElementTableImpl node, String tag)
	{
		for (int i = 0; i < node.getChildCount(); i++) {
			ElementTableImpl child = node.getChild(i);
			if (child instanceof DataSection) {
				if (tag != null && tag.equals(child.getDisplayText()))
					return (DataSection) child;
			} else if (child != null) {
				DataSection found = findSection(child, tag);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
