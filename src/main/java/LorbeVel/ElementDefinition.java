package LorbeVel;

import java.util.HashSet;
import java.util.Set;

/**
 * The schema of one simple EDI data element: its data type (1 identifier/code, 3 alphanumeric,
 * 4 numeric, 5 date, 6 time, ...), the range of its length, whether it must be present, and for a
 * code element the codes it allows.
 */
public class ElementDefinition extends AbstractDataSpec
{
	private int dataType;
	private int minLength;
	private int maxLength;
	private int minOccurs = 1;
	private String label = "";
	private Set<String> codes;

	public ElementDefinition()
	{
		super();
	}

	/** A simple element. */
	@Override
	public int getKind()
	{
		return 1;
	}

	/** A simple element counts as one element. */
	@Override
	public int getCategory()
	{
		return 1;
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public void setType(int dataType)
	{
		setDataType(dataType);
	}

	public int getMinLength()
	{
		return minLength;
	}

	public int getMaxLength()
	{
		return maxLength;
	}

	/** Sets the least length. */
	public void setSize(int minLength)
	{
		this.minLength = minLength;
	}

	public void setLength(int minLength)
	{
		setSize(minLength);
	}

	/** Sets the greatest length. */
	public void setScale(int maxLength)
	{
		this.maxLength = maxLength;
	}

	public void setDigits(int maxLength)
	{
		setScale(maxLength);
	}

	/** The width of the element in a fixed-width segment. */
	public int getLength()
	{
		return getMaxLength();
	}

	/** 0 makes the element optional, 1 (the default) required. */
	public void setMinOccurs(int minOccurs)
	{
		this.minOccurs = minOccurs;
		setPrecision(minOccurs);
	}

	public void setOptions(int minOccurs)
	{
		setMinOccurs(minOccurs);
	}

	public boolean isEmptyAllowed()
	{
		return minOccurs == 0;
	}

	public boolean isNillable()
	{
		return isEmptyAllowed();
	}

	@Override
	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label == null ? "" : label;
	}

	/** An identifier element, whose values are codes. */
	public boolean isCodeElement()
	{
		return dataType == 1;
	}

	/** The codes the element allows; null or empty allows any value. */
	public void setCodes(Set<String> codes)
	{
		this.codes = codes == null ? null : new HashSet<String>(codes);
	}

	/** Whether the value is one of the element's codes; any value where it has none. */
	public boolean isAllowed(String value)
	{
		if (codes == null || codes.isEmpty() || value == null || value.length() == 0)
			return true;
		return codes.contains(value);
	}
}
