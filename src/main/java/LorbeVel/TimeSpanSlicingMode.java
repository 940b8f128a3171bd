package LorbeVel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Time-span slicing state: the start and end slices matching from/to labels, and restrictions
 * already applied.
 */
public class TimeSpanSlicingMode extends SlicingStrategy {

  private long timeSpanSeconds;
  private String fromValue;
  private String toValue;
  private List<QuerySlice> startSlices = new ArrayList<QuerySlice>();
  private List<QuerySlice> endSlices = new ArrayList<QuerySlice>();
  private TableName column;
  private DateTimeValue startTime;
  private DateTimeValue endTime;
  private HashSet<Expression2> restrictions = new HashSet<Expression2>();

  /**
   * @param timeSpanSeconds length of one slice
   * @param fromValue the column that starts a row's span
   * @param toValue the column that ends a row's span
   */
  public TimeSpanSlicingMode(long timeSpanSeconds, String fromValue, String toValue) {
    // Time-span slices always run as soon as they are built.
    super(SlicingStrategy.SlicingType.TimeSpan, true);
    this.timeSpanSeconds = timeSpanSeconds;
    this.fromValue = fromValue;
    this.toValue = toValue;
  }


  @Override
  protected void checkSlicingType(SlicingStrategy.SlicingType type) {

    // Any other slicing type is rejected at runtime.
    if ( type != SlicingStrategy.SlicingType.TimeSpan )
      throw new RuntimeException("Slicing type should be Restriction.TimeSpan.");
  }

  /**
   * A slice is kept only when its boundary label matches the from value (start) or the to value
   * (end), case-insensitively; every start/end pair is then relinked.
   */
  void addSlice( QuerySlice slice, boolean isStart ) {

    if ( isStart && QueryUtils.equalsIgnoreCase(getFromValue(), slice.getBoundary().getLabel()) )
      startSlices.add(slice);

    if ( !isStart && QueryUtils.equalsIgnoreCase(getToValue(), slice.getBoundary().getLabel()) )
      endSlices.add(slice);

    for( QuerySlice start: startSlices )
      for( QuerySlice end: endSlices ) {
        // Each start slice and each end slice point to the same pair; with several matches the
        // last end slice wins.
        start.setStartSlice(start);
        start.setEndSlice(end);
        end.setStartSlice(start);
        end.setEndSlice(end);
      }
  }

  void setColumn( TableName value ) {

    column = value;
  }

  TableName getColumn() { return column; }

  boolean hasStartSlices() { return !startSlices.isEmpty(); }

  boolean hasEndSlices() { return !endSlices.isEmpty(); }

  DateTimeValue getStartTime() { return startTime; }

  DateTimeValue getEndTime() { return endTime; }

  void addRestriction( Expression2 value ) { restrictions.add(value); }

  boolean hasRestriction( Expression2 value ) { return restrictions.contains(value); }

  public long getTimeSpanSeconds() { return timeSpanSeconds; }

  public String getFromValue() { return fromValue; }

  public String getToValue() { return toValue; }

  @Override
  public String toString() {

    return "<SlicingMode:" + SlicingStrategy.SlicingType.TimeSpan + "(" + timeSpanSeconds + " s, " + fromValue + "/" + toValue + ")>";
  }

}
