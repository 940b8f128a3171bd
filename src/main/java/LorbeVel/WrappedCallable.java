package LorbeVel;

class WrappedCallable extends BufferedRows implements RowReceiver {
  private String name;
  private ColumnSpec[] params;

  /**
   * Registers itself with the source, so invocations through the source add rows here.
   */
  WrappedCallable(BatchSource source) {
    super(source, source.getConverter(), true);
    source.addListener(this);
  }

  /**
   * Copies each source parameter with this callable's name in place of the original, so the params
   * stay null until setName is called.
   */
  private void prepareParams() throws Exception {
    ColumnSpec[] p = ((BatchSource) getSource()).getParams();
    this.params = new ColumnSpec[p.length];
    for (int x = 0; x < p.length; x++) {
      ColumnSpec spec = p[x];
      ColumnSpec info = ColumnSpec.copyWithValues(spec.getId(), spec.getTable(), this.name, spec.getColumn(), spec.getRemarks(), spec);

      this.params[x] = info;
    }
  }

  @Override
  public ColumnSpec[] getParams() {
    return this.params;
  }

  @Override
  public boolean isValid() throws Exception {
    BatchSource sourceCallable = (BatchSource)getSource();
    return sourceCallable.isValid();
  }

  @Override
  public void receive(Object[] row) {
    super.addRow(row);
  }

  @Override
  public void prepare(String n) throws Exception {
    this.name = n;
    prepareParams();
  }
}
