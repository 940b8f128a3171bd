package LorbeVel;

class FileResource
    implements RequestSender {
    private String key;
    private String resourceName;
    private String resourceType;
    private RequestSender delegate = null;

    public FileResource(String resourceName, String resourceType)
        throws ODataException {
        this.resourceName = resourceName;
        this.resourceType = resourceType;
        // The key joins the first and last part of the resource name with a dot, and the sender is
        // looked up by that key.
        this.key = NameUtil.getFirstPart(resourceName) + "." +
            NameUtil.getLastPart(resourceName);
    }

    public boolean isResolved() {
        return delegate != null;
    }

    /**
     * Must run before getRequest or send, which use delegate without a null check.
     */
    public void resolve(CallContext2 context)
        throws ODataException {
        delegate = context.getRequestSender(key);
        applyBaseUri(context, delegate, resourceType, resourceName);
    }

    @Override
    public ScriptBlock getRequest() {
        return delegate.getRequest();
    }

    @Override
    public void send(CallContext2 context)
        throws ODataException {
        delegate.send(context);
    }

    public static void applyBaseUri(CallContext2 context, RequestSender requestSender, String uriBase, String uri) {
        // Resolve the base uri and path.
        try {
            // On success the base becomes the resolved path up to its last slash: for example
            // "/x/y/z" gives base "/x/y". A path with no slash, or only a leading one, gives an
            // empty base.
            uri = ItemUtils.normalizePath(ItemUtils.resolvePath(context, uriBase, uri));
            int lastSlash = uri.lastIndexOf('/');
            if (lastSlash > 0)
                uriBase = uri.substring(0, lastSlash);
            else
                uriBase = "";
        } catch (Exception e) {
            // Keep the given values if the path cannot be resolved.
        }

        requestSender.getRequest().setDescription(uriBase);
        requestSender.getRequest().setPath(uri);
    }
}
