package LorbeVel;

/**
 * Wraps text at the owner's line length, or at the section's total size while one is set.
 */
public class LineWrapper extends SegmentTable
{
  private int lineLength;
  private int wrapWidth;
  private FormatHandler owner;

  public LineWrapper(FormatHandler owner)
  {
    this.owner = owner;
    this.lineLength = this.owner.getLineLength();
    this.wrapWidth = -1;
  }

  @Override
  public void setSection(DataSection section)
  {
    super.setSection(section);
    if (section != null)
    {
      // The width holds only until the next segment ends, because endSegment puts it back to -1.
      this.wrapWidth = section.getTotalSize();
    }
  }

  @Override
  public void finish()
    throws SshException
  {
    // A single line that is still open gets a trailing newline before the base class finishes.
    if ((getLineCount() == 1) && (getColumn() > 0))
    {
      addChar('\n');
    }
    super.finish();
  }

  @Override
  protected boolean isSegmentEnd(char input)
  {
    if (this.wrapWidth > 0)
    {
      return getColumn() == this.wrapWidth;
    }
    return super.isSegmentEnd(input);
  }

  @Override
  protected boolean isDelimiter(char input)
  {
    // Never treats a character as a delimiter, so only column counts end segments.
    return false;
  }

  @Override
  protected void appendChar(InputSource row, char input)
  {
    super.appendChar(row, input);
    // Ends the segment once the column reaches the line length, for example column 76 when
    // lineLength is 76.
    if (getColumn() == this.lineLength)
    {
      endSegment(row, false);
    }
  }

  @Override
  protected void endSegment(InputSource row, boolean last)
  {
    this.wrapWidth = -1;
    super.endSegment(row, last);
  }

  @Override
  protected void addChar(char input)
  {
    super.addChar(input);
    if (this.owner != null)
    {
      if (getHandler() == null)
      {
        // After the second character the owner receives the buffer and becomes the handler, so
        // this runs only once.
        if (getColumn() == 2)
        {
          this.owner.handleSegment(getBuffer());
          setHandler(this.owner);
        }
      }
    }
  }
}
