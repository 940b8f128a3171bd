package LorbeVel;

/**
 * A MySQL executable comment (one starting with "!"), which clients send as a statement of its
 * own: accepted and answered with OK.
 */
final class CommentDirectiveStatement extends NoOpStatement {
	public CommentDirectiveStatement(String text) {
		super(null, text);
	}

	@Override
	public Object clone() {
		CommentDirectiveStatement copy = new CommentDirectiveStatement(getText());
		copy.copyFrom(this);
		return copy;
	}
}
