package LorbeVel;

class ParameterList extends ParameterCollection {
	private ColumnMetadata[] items;

	public ParameterList(ColumnMetadata[] items) {
		this.items = items;
	}

	public int size() {
		return items.length;
	}

	public ColumnMetadata get(int index) throws DriverException {
		if ((index > -1) && (index < this.size())) {
			return items[index];
		}

		throw new DriverException(3, Localizer.format(
				"The index '{0}' is out of range.", Integer.valueOf(index)));
	}
}
