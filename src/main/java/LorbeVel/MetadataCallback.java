package LorbeVel;

/**
 * Callback for metadata events. Each method receives parallel arrays and values describing one
 * element.
 */
public interface MetadataCallback {
    void onFlags(String str, int i, boolean[] zArr);

    /**
     * The int and string arrays are parallel per column.
     */
    void onTable(String str, int i, String str2, int[] iArr, String[] strArr, String[] strArr2, String[] strArr3);

    void onItem(String str, int i, String str2);

    void onEntry(String str, int i, String str2);

    void onPair(String str, String str2);

    void onDetail(String str, int i, String str2, String str3);

    void onSegment(String str, String str2, String str3, String str4, String str5, boolean[] zArr, boolean[] zArr2, String[] strArr, String[] strArr2, String str6);

    void onGroup(String str, String str2, String str3, int i, String[] strArr, int[] iArr);

    void onColumns(String str, String str2, String str3, int i, int[] iArr, long[] jArr, String[] strArr, String[] strArr2, int[] iArr2, long[] jArr2, long[] jArr3, long[] jArr4, int[] iArr3, int[] iArr4, String[] strArr3, int[] iArr5);

    /**
     * onRecord and onRecordUpdate share the same signature, so a change to one should be mirrored
     * in the other.
     */
    void onRecord(String str, String str2, String str3, int i, long j, String str4, String str5, int i2, long j2, long j3, long j4, int i3, int i4, String str6, boolean z, int[] iArr);

    void onBlock(String str, String str2, String str3, boolean z, int[] iArr);

    void onRecordUpdate(String str, String str2, String str3, int i, long j, String str4, String str5, int i2, long j2, long j3, long j4, int i3, int i4, String str6, boolean z, int[] iArr);

    void onBlockEnd(String str, String str2, String str3, boolean z, int[] iArr);

    /**
     * Carries the record fields plus extra counts and a string array for a table.
     */
    void onTableDetail(String str, String str2, String str3, int i, int i2, int i3, long j, String str4, String str5, int i4, long j2, long j3, long j4, int i5, int i6, String str6, String[] strArr, boolean z, int[] iArr);

    void onCount(String str, String str2, String str3, long j, int i, int[] iArr);

    void onFlag(String str, String str2, String str3, long j, boolean z, int[] iArr);

    void onSummary(String str, String str2, String str3, String str4, int i, boolean z, int[] iArr);

    void onCheck(String str, String str2, String str3, boolean z, int[] iArr);

    void onNote(String str, String str2, String str3, String str4, int[] iArr);
}
