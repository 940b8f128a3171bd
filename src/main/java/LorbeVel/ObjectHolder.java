package LorbeVel;

/**
 * The base gets null as its first argument; streams are ResourceStreams over this holder.
 */
class ObjectHolder extends BatchRequestBuilder {
	public ObjectHolder(Object batch) {
		super(null, batch);
	}

	@Override
	protected DataStreamBase createStream() {
		return new ResourceStream(false, this);
	}
}
