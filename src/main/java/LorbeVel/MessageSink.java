package LorbeVel;

/**
 * Callback contract for reported codes, items, warnings and ranges; parameter meanings are defined
 * by the implementers.
 */
public interface MessageSink extends BaseCallback
{

	void reportCode(int tag, String field2);

	void reportItem(String field1, int field2, String field3);

	void reportWarning(int field1, String field2);

	void reportNotice(int field1, String field2);

	void reportCount(String field1, int field2);

	void reportPair(int field1, String field2, String field3);

	void reportSpan(String field1, int field2, String field3, int field4, String field5, int[] field6);

	void reportRange(String field1, int field2, String field3, int field4, String field5);

	void reportDetail(String field1, int field2, String field3, int field4, String field5, int field6, int field7);
}


/* EOF */
