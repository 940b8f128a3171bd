package LorbeVel;

/**
 * Passes each row through without change.
 */
public class IdentityRowProcessor extends BaseRowProcessor {

	public IdentityRowProcessor(ProcessorContext ctx, ColumnSpec col, QueryContext3 query) {
		super(ctx, col, query);
	}

	@Override
	protected Row processRow(ValueBase base, Row parents) throws Exception {
		return base;
	}

}
