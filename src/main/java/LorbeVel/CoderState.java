package LorbeVel;

/**
 * Range and code registers of an LZMA range decoder; reset puts them back to the start of a stream.
 */
class CoderState
{
	int range;
	int code;

	void reset()
	{
		range = -1;
		code = 0;
	}
}
