package LorbeVel;

/**
 * Date range named LAST_YEAR: rows give the start of the previous year, metadata the start of the
 * current one.
 */
class LastYearRange extends AbstractSource
{

    public LastYearRange(SettingsProvider2 source) 
    {
        super(source);
    }

    @Override
    public String getName() 
    {
        return "LAST_YEAR";
    }

    @Override
    public ColumnExpression getRows()
    {
        // Steps back one year from now, then truncates to January 1 at midnight; for any day in
        // 2024 this gives 2023-01-01 00:00:00.
        DateTimeValue dto = new DateTimeValue();
        dto.addYears(-1);
        dto = new DateTimeValue(dto.getYear(), 1, 1, 0, 0, 0);
        
        return new ColumnExpression(ValueType.DATETIME, this.source.getDateConverter().convert(dto));
    }

    @Override
    public ColumnExpression getMetadata()
    {
        // The start of the current year, used as the exclusive end of last year.
        DateTimeValue dto = new DateTimeValue();
        dto = new DateTimeValue(dto.getYear(), 1, 1, 0, 0, 0);
        
        return new ColumnExpression(ValueType.DATETIME, this.source.getDateConverter().convert(dto));
    }

}
