package LorbeVel;

/**
 * What the OData evaluator found for a query it could push completely: the completion status and
 * the feed URL the query runs against. Left on the statement handle under ODATAEVALUATIONRESULT.
 */
public class ODataEvaluationResult {
    private final CompletionStatus status;
    private final String url;

    private ODataEvaluationResult(CompletionStatus status, String url) {
        this.status = status;
        this.url = url;
    }

    public CompletionStatus getStatus() {
        return this.status;
    }

    public String getUrl() {
        return this.url;
    }

    public static class Builder {
        private CompletionStatus status;
        private String url;

        public Builder withStatus(CompletionStatus status) {
            this.status = status;
            return this;
        }

        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }

        public ODataEvaluationResult build() {
            return new ODataEvaluationResult(this.status, this.url);
        }
    }
}
