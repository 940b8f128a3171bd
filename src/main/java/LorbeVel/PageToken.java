package LorbeVel;

/**
 * The page a query is asked to resume at (its "rows@next" parameter), in the forms the paging of
 * QueryFeedHandler writes: empty for the first page, "CLIENTPAGE=offset:limit" for a client side
 * page, "CUSTOM:..." for a page of a custom pager, "rabbithole=link[|link...]" for links found
 * inside the rows, an http(s) URL for the service's next page link; anything else is a token the
 * service gave, sent back as URL parameters.
 */
final class PageToken {
	private final String token;
	private final PagingType type;
	private int offset = 0;
	private int limit = -1;

	PageToken(String token) {
		this.token = token == null ? "" : token.trim();
		String lower = this.token.toLowerCase();
		if (this.token.isEmpty()) {
			type = PagingType.NULL;
		} else if (this.token.startsWith("CLIENTPAGE=") && this.token.indexOf(':') > 0) {
			int colon = this.token.indexOf(':');
			offset = StringUtils.toInt(this.token.substring("CLIENTPAGE=".length(), colon), 0);
			limit = StringUtils.toInt(this.token.substring(colon + 1), -1);
			type = PagingType.LIMIT_OFFSET;
		} else if (this.token.startsWith("CUSTOM:")) {
			type = PagingType.CUSTOM;
		} else if (this.token.startsWith("rabbithole=")) {
			type = PagingType.RABBIT_HOLE;
		} else if (lower.startsWith("http://") || lower.startsWith("https://")) {
			type = PagingType.NEXT_URL;
		} else {
			type = PagingType.TOKEN;
		}
	}

	PagingType getType() {
		return type;
	}

	/** The first row of a client page. */
	int getOffset() {
		return offset;
	}

	/** The rows of a client page; -1 when not given. */
	int getLimit() {
		return limit;
	}

	/** The token; for links found inside the rows, the links without their "rabbithole=" prefix. */
	@Override
	public String toString() {
		return type == PagingType.RABBIT_HOLE ? token.substring("rabbithole=".length()) : token;
	}
}
