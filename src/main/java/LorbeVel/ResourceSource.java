package LorbeVel;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Loads a request source from a location whose scheme prefix picks the reader, then runs it as a
 * child of the calling context.
 */
public class ResourceSource implements DataSource, RowListener {
    private String path = null;
    private String location = "";
    protected SourceReader reader;
    protected Vector results = new Vector();
    private DataSource parentSource = null;
    private CallContext2 context = null;
    private AttributeItem inputs = null;
    private AttributeItem header = null;
    private AttributeItem scope = null;
    protected AttributeItem root = new AttributeItem();
    private boolean rollback = false;

    public ResourceSource(CallContext2 ctx, String location, String encoding) throws ConnectorException {
        boolean resource = false;
        boolean jar = false;
        boolean compiled = false;
        boolean db = false;
        boolean spreadsheet = false;
        // A known prefix is stripped before the path is resolved; a location with none is used as
        // it is.
        if (location.startsWith("resource://")) {
            this.location = location.substring("resource://".length());
            resource = true;
        } else if (location.startsWith("jar://")) {
            this.location = location.substring("jar://".length());
            jar = true;
        } else if (location.startsWith("compiled://")) {
            this.location = location.substring("compiled://".length());
            compiled = true;
        } else if (location.startsWith("database://")) {
            this.location = location.substring("database://".length());
            db = true;
        } else if (location.startsWith("template://")) {
            this.location = location.substring("template://".length());
            spreadsheet = true;
        } else {
            this.location = location;
        }

        path = PathUtil.resolve(this.location, root);
        if (!spreadsheet && path != null && (path.endsWith(".xlsx") || path.endsWith(".xltx"))) {
            spreadsheet = true;
        }

        if (compiled) {
            reader = new TemplateReader(path, encoding);
        } else if (db) {
            reader = new FileReader2((String) null);
            ((FileReader2) reader).load(null, path, PathUtil.resolveContext(ctx, this.location), null, null);
        } else if (spreadsheet) {
            InputStream is = null;
            // A stream from the context is used first; if there is none, the spreadsheet is opened
            // from the path.
            if (ctx != null) {
                is = ctx.openStream(path);
            }

            if (is != null) {
                reader = new SpreadsheetReader(path, (new File(path)).getParent());
                ((SpreadsheetReader) reader).load(is);
            } else {
                reader = new SpreadsheetReader(path, encoding);
                ((SpreadsheetReader) reader).open();
            }
        } else if (jar) {
            reader = new FileReader2((String) null);
            ((FileReader2) reader).strict = false;
            ((FileReader2) reader).load(null, path, PathUtil.toJarUrl(path), null, null);
        } else if (!resource) {
            // For plain paths the order is: text from the context, then an existing file, then a
            // named resource of kind 5, and last a file open that fails if nothing exists.
            String contents = ctx == null ? null : ctx.readText(path);
            if (contents != null) {
                String dir = (new File(path)).getParent();
                reader = new FileReader2((String) null);
                ((FileReader2) reader).load(dir, path, contents, null, null);
            } else if (path.length() > 0 && (new File(path)).exists()) {
                reader = PathUtil.isDefaultEncoding(encoding) ? new FileReader2(path) : new FileReader2(path, encoding);
                ((FileReader2) reader).open();
            } else {
                String name = PathUtil.toFileName(path);
                if (ctx != null && ctx.getResources().lookup(NameUtil.getBaseName(name) + "." + NameUtil.getExtension(name), 5) != null) {
                    reader = new TemplateReader(name, encoding);
                } else {
                    reader = PathUtil.isDefaultEncoding(encoding) ? new FileReader2(path) : new FileReader2(path, encoding);
                    ((FileReader2) reader).open();
                }
            }
        } else {
            reader = new FileReader2((String) null);
            ((FileReader2) reader).load(null, path, PathUtil.toResourcePath(path), null, null);
        }

    }

    public ResourceSource(CallContext2 ctx, String location) throws ConnectorException {
        this(ctx, location, (String) null);
    }

    @Override
    public void handle(CallContext2 pctx, boolean ech) throws ConnectorException {
        this.resolveTemplate(pctx);
        OutputStream oldOut = null;
        OutputStream out = null;
        scope = pctx.getInput();
        inputs = pctx.getInputs();
        parentSource = pctx.getParentSource();
        header = pctx.getHeader();
        context = pctx;
        // The request pushed here is always popped in the finally block, even when send throws.
        this.context.session.stack.push(reader.getRequest());
        if (ech) {
            oldOut = pctx.output;
            out = pctx.getOutput();
        }

        CallContext2 cctx = this.context.createChild(this, oldOut, out);
        cctx.session = this.context.session;

        String key;
        // Session-named values are copied into the child only when they are non-null in the
        // parent.
        for (int i = 0; i < cctx.session.names.size(); ++i) {
            key = (String) this.context.session.names.get(i);
            if (this.context.values.get(key) != null) {
                cctx.values.put(key, this.context.values.get(key));
            }
        }

        AttributeItem inputElem = cctx.getOrCreateElement("_input");
        inputElem.addChild(root);
        inputElem.addChild(inputs);
        cctx.initialize();
        cctx.input = pctx.input;
        results = new Vector();

        try {
            reader.send(cctx);
            if (results != null && results.size() > 0) {
                AbstractCache cache = reader.getRequest().getCache();
                cache.readCache(pctx, results);
            }
        } finally {
            // rollback is set by visit, so the context is rolled back only when at least one row
            // was produced.
            if (rollback) {
                this.context.rollback();
            }

            this.context.session.stack.pop();
            // The child's output is handed back to the parent only when a redirect was set up
            // earlier.
            if (ech) {
                pctx.output = cctx.output;
                pctx.setOutput(cctx.getOutput());
            }

        }

    }

    @Override
    public void visit(CallContext2 ctx, AttributeItem elem) throws ConnectorException {
        // The scope is widened before the row is merged and again after the parent visit, so each
        // row starts unrestricted.
        scope.restrictTo((String) null);
        scope.mergeFrom(elem, false);
        AttributeItem body = ctx.getBody();
        AttributeItem head = ctx.getHeader();
        if (body != head) {
            body.addChild(head);
        }

        context.setResult(body);
        rollback = true;
        parentSource.visit(context, scope);
        scope.restrictTo((String) null);
        if (reader.getRequest() != null && reader.getRequest().getCache() != null) {
            AbstractCache cache = reader.getRequest().getCache();
            if (!cache.isCached() && cache.useRss) {
                // The header goes into the cache results once, ahead of the first row.
                if (results.size() == 0) {
                    results.add(AttributeItem.deepCopy(header, false));
                }

                results.add(AttributeItem.deepCopy(elem, false));
            }
        }

    }

    /**
     * A template reader is resolved once, on first use, against the calling context.
     */
    private void resolveTemplate(CallContext2 pctx) throws ConnectorException {
        if (reader instanceof TemplateReader) {
            TemplateReader treader = (TemplateReader) reader;
            if (!treader.isResolved()) {
                treader.resolve(pctx);
            }
        }

    }
}
