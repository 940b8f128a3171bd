package LorbeVel;

class WrappedCallable extends BufferedRows implements Invocable {
  private String name;
  private ColumnSpec[] params;

  /**
   * Registers itself with the source, so invocations through the source add rows here.
   */
  WrappedCallable(SourceCallable source) {
    super(source, source.getDescriptor(), true);
    source.setInvocable(this);
  }

  /**
   * Copies each source parameter with this callable's name in place of the original, so the params
   * stay null until setName is called.
   */
  private void prepareParams() throws Exception {
    ColumnSpec[] p = getSource().getParams();
    this.params = new ColumnSpec[p.length];
    for (int x = 0; x < p.length; x++) {
      ColumnSpec spec = p[x];
      ColumnSpec info = ColumnSpec.copyWithValues(spec.getId(), spec.getTable(), this.name, spec.getColumn(), spec.getTypeInfo(), spec);

      this.params[x] = info;
    }
  }

  @Override
  public ColumnSpec[] getParams() {
    return this.params;
  }

  @Override
  public boolean isValid() throws Exception {
    SourceCallable sourceCallable = (SourceCallable)getSource();
    return sourceCallable.isValid();
  }

  @Override
  public void invoke(Object[] row) {
    super.addRow(row);
  }

  @Override
  public void setName(String n) throws Exception {
    this.name = n;
    prepareParams();
  }
}
