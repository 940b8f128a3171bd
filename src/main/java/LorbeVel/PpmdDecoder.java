package LorbeVel;

class PpmdDecoder extends DecoderBase {

	private long allocationSize = 0;
	private PpmdModel model;

	public PpmdDecoder(long allocationSize) {
		this.allocationSize = allocationSize;
	}

	@Override
	protected boolean decodeStep() {
		try {
			switch (state) {
			case 0:

				// The 16-bit header packs order in the low 4 bits and allocation in the next 8,
				// each stored minus one.
				int tmp = input.readBits(16);
				if (tmp == -1)
				 {
					throw new SshException(130, "Out of input.");
				}
				int order = (tmp & 0xF) + 1;
				int allocation = ((tmp >> 4) & 0xFF)+1;

				// The order is always at least 1; only a value of 1 is rejected here.
				if (order < 2 || order > 16)
				    throw new SshException(101, "Bad model order.");

                if (allocation < 1 || allocation > 256)
                    throw new SshException(101, "Bad allocation size.");

				model = new PpmdModel(order, allocation);
				// Two units are held back from the requested allocation.
				if(!model.allocate(allocationSize - 2)){
				    throw new SshException(153, "Memory allocation for PPMd failed.");
				}

				// Falls through so that decoding starts in the same step.
				state = 1;

			case 1:
				switch (model.decodeSymbol(input, inputLength)) {
				case 0:
					return false;

				case 1:
					state = 7;
					return true;

				case 2:
					return false;

				default:
					return false;
				}

			case 7:
				return false;

            case 14:
                model.finishDecoding(0);
                model.decodeSymbol(input, inputLength);
                state = 7;
                return true;

			}

			throw new SshException(199, "End of case statement.");
		}
		catch (SshException e) {
			// Code 130 (out of input) means "no progress yet" rather than an error.
			if (e.getCode() == 130)
				return false;
			else
				throw e;
		}
		catch (Exception ex) {
			throw new SshException(101, "Error decoding compressed data.");
		}
	}

    @Override
    public void reset() {
        // State 14 flushes the model and decodes once more before returning to the idle state 7.
        state = 14;
    }


}
