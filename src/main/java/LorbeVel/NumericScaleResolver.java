package LorbeVel;

class NumericScaleResolver extends ScaleResolverBase {
    private FormatSpec cachedInfo;

    NumericScaleResolver() {
    }

    @Override
    public Object readScale(ColumnType colInfo, ResultSet2 metadata) throws Exception {
        Integer scale;
        int dataTypeValue = -1;
        int reportedScale = -1;
        // Metadata columns are looked up by name, so either may be absent; each then keeps its
        // default of -1.
        ColumnArrayMetadata mdInfo = new ColumnArrayMetadata(metadata.getMetadata());
        int dataTypeIndex = mdInfo.indexOf("DataType", null);
        if (dataTypeIndex > -1) {
            dataTypeValue = ((Integer) metadata.getValue(dataTypeIndex, 4)).intValue();
        }
        int scaleIndex = mdInfo.indexOf("NumericScale", null);
        if (scaleIndex > -1) {
            // An unparseable NumericScale reads as -1, the same as a missing one.
            reportedScale = StringUtils.parseIntOrDefault((String) metadata.getValue(scaleIndex, 12), -1);
        }
        // A scale is computed only when one was reported or the type name is supported; otherwise
        // the result is null whatever the data type.
        if (reportedScale > -1 || isSupportedType(colInfo.getTypeName())) {
            switch (dataTypeValue) {
                case -6:
                case -5:
                case 4:
                case 5:
                    scale = 0;
                    break;
                case 2:
                case 3:
                case 6:
                case 8:
                    // This can still be -1 when the type is supported but no scale was reported.
                    scale = reportedScale;
                    break;
                case 92:
                case 93:
                    scale = reportedScale;
                    break;
                default:
                    scale = null;
                    break;
            }
            return scale;
        }
        return null;
    }

    @Override
    public FormatSpec getColumnInfo(ColumnType colInfo) throws Exception {
        // Computed once from the first column passed in; later calls return it unchanged even for
        // a different column.
        if (this.cachedInfo == null) {
            int[] info = TypeInfoUtil.getTypeInfo(colInfo.getTypeName(), 4, null, null, null, false);
            this.cachedInfo = new FormatSpec(4, info[0], info[1], info[2]);
        }
        return this.cachedInfo;
    }
}
