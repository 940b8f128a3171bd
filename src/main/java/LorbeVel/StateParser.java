package LorbeVel;

/**
 * Byte-driven state machine: each process call receives exactly the bytes last requested through
 * expect.
 */
class StateParser extends ChunkedParser
{
	int len = 0;
	int state = 100;

	ByteBuffer3 scratch = new ByteBuffer3();

	static final int FILLER1 = 100;
	static final int FILLER2 = 110;
	static final int CC = 120;
	static final int DD = 130;
	static final int EE = 131;
	static final int FF = 140;
	static final int GG = 150;
	static final int HH = 160;



	public StateParser()
	{
		// The first 3 bytes are skipped; then a 1-byte flags value is read and 6 more bytes are
		// skipped.
		expect(3);
		state = FILLER1;
	}


	@Override
	public void process(byte data[], int where, int length)
	{
		switch (state)
		{
			case FILLER1:
			{
				state = FILLER2;
				expect(1);
				break;
			}

			case FILLER2:
			{
				// Stored as a signed byte; only the bit tests below use it, in the order 0x4, 0x8,
				// 0x10, 0x2.
				len = data[where];

				state = CC;
				expect(6);
				break;
			}

			case CC:
			{
				if ((len & 0x4) != 0)
				{
					state = DD;
					expect(2);
				}
				else if ((len & 0x8) != 0)
				{
					state = FF;
					expect(1);
				}
				else if ((len & 0x10) != 0)
				{
					state = GG;
					expect(1);
				}
				else if ((len & 0x2) != 0)
				{
					state = HH;
					expect(2);
				}
				else
				{
					// expect(0) ends the parse once no flagged section remains.
					expect(0);
				}
				break;
			}

			case DD:
			{
				// Little-endian 16-bit length, for example bytes 0x10 0x01 give 272.
				int extensionsLength = (data[where] & 0xff) | ((data[where + 1] & 0xff) << 8);

				if (extensionsLength > 0)
				{
					state = EE;
					expect(extensionsLength);
				}
				else if ((len & 0x8) != 0)
				{
					state = FF;
					expect(1);
				}
				else if ((len & 0x10) != 0)
				{
					state = GG;
					expect(1);
				}
				else if ((len & 0x2) != 0)
				{
					state = HH;
					expect(2);
				}
				else
				{
					expect(0);
				}
				break;
			}

			case EE:
			{
				expect(0);

				if ((len & 0x8) != 0)
				{
					state = FF;
					expect(1);
				}
				else if ((len & 0x10) != 0)
				{
					state = GG;
					expect(1);
				}
				else if ((len & 0x2) != 0)
				{
					state = HH;
					expect(2);
				}
				else
				{
					expect(0);
				}
				break;
			}

			case FF:
			{
				byte nul = (byte) (data[where] & 0xff);

				// Reads one byte at a time until a zero byte ends the field.
				if (nul == 0)
				{
					if ((len & 0x10) != 0)
					{
						state = GG;
						expect(1);
					}
					else if ((len & 0x2) != 0)
					{
						state = HH;
						expect(2);
					}
					else
					{
						expect(0);
					}
				}
				else
				{
					// stay on the same state.
				}
				break;
			}

			case GG:
			{
				byte nul = (byte) (data[where] & 0xff);

				if (nul == 0)
				{
					if ((len & 0x2) != 0)
					{
						state = HH;
						expect(2);
					}
					else
					{
						expect(0);
					}
				}
				else
				{
					// stay on the same state.
				}
				break;
			}

			case HH:
			{
				expect(0);
				break;
			}
		}

		return;
	}


}
