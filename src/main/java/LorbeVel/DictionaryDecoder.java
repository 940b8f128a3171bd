package LorbeVel;

class DictionaryDecoder extends BlockCipherMode2 {

	private int[] symbolTable = new int[64];
	private int symbolCount = 10;

	DictionaryDecoder(final byte[] table, final byte[] keyData, final int mockType,
			final int mockStyle, final int rootConnection) {
		super(keyData, 16, 16, mockType, mockStyle, rootConnection);
		int[] indexes = new int[64];
		// Returns the number of entries used in symbolTable, and encryptBlock passes it on.
		symbolCount = BlockCipherCore.expandKey(table, 0, table.length,
				symbolTable, indexes);
		keySet = true;
		ready = true;
	}

	@Override
	protected void encryptBlock() throws Exception {
		BlockCipherCore.encryptBlock(block, symbolTable, symbolCount);
	}

}
