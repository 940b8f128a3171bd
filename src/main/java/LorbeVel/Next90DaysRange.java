package LorbeVel;

class Next90DaysRange extends AbstractSource {
	
  public Next90DaysRange(SettingsProvider2 cc) {
    super(cc);
  }

  public String getName() {
    return "NEXT_90_DAYS";
  }

  public Literal getRows() {
    DateTimeValue dateTimeValue = new DateTimeValue();
    // Rebuilding from year, month and day drops the time, so the value is midnight today.
    dateTimeValue = new DateTimeValue(dateTimeValue.getYear(),dateTimeValue.getMonth(),
    		dateTimeValue.getDay(),0,0,0);
        return new Literal(ValueType.DATETIME,
                source.getDateConverter().convert(dateTimeValue));
  }
  
  public Literal getMetadata() {
	DateTimeValue dateTimeValue = new DateTimeValue();
	// The 90 days are added before truncation; a call at 15:30 on day 1 yields midnight of day 91.
	dateTimeValue.addDays(90);
	dateTimeValue = new DateTimeValue(dateTimeValue.getYear(),dateTimeValue.getMonth(),
    		dateTimeValue.getDay(),0,0,0);
	return new Literal(ValueType.DATETIME,
		source.getDateConverter().convert(dateTimeValue));
  }//getMetadata


}
