package LorbeVel;

import java.util.Vector;

/**
 * Adapts a CallContext2 to ConfigSession. The secondary item backs property reads. The writable
 * input item is the row that save pushes. The output item serves as defaults and as fetch
 * settings.
 */
public class OperationContext implements ConfigSession {
    private TreeVisitor callback = null;
    private CallContext2 context = null;
    private FeedItemWrapper secondaryItem = null;
    private FeedItemWrapper inputItem = null;
    private FeedItemWrapper outputItem = null;
    private final Handlers handlers = new Handlers();

    /** The visitors that, after the call's callback, get each item the operation pushes. */
    public static class Handlers {
        private final Vector<TreeVisitor> visitors = new Vector<TreeVisitor>();

        public void addHandler(TreeVisitor visitor) {
            visitors.add(visitor);
        }

        /** The handlers added, in the order they were added. */
        java.util.List<TreeVisitor> getHandlers() {
            return visitors;
        }
    }

    /**
     * Each item is wrapped only when the context has it. Methods that read a missing one throw
     * NullPointerException.
     */
    public OperationContext(CallContext2 context) {
        this.context = context;

        AttributeItem input = context.getInputItem();
        if(input != null) {
            inputItem = new FeedItemWrapper(input);
            inputItem.setWritable(true);
        }

        AttributeItem secondary = context.getSecondaryItem();
        if(secondary != null) {
            secondaryItem = new FeedItemWrapper(secondary);
        }

        AttributeItem output = context.getOutputItem();
        if(output != null) {
            outputItem = new FeedItemWrapper(output);
            outputItem.setWritable(true);
        }

        callback = context.getCallback();
    }

    /**
     * inputItem and outputItem must be non-null because setWritable is called on both.
     */
    public OperationContext(CallContext2 context, FeedItemWrapper secondaryItem, FeedItemWrapper inputItem, FeedItemWrapper outputItem, TreeVisitor callback) {
        this.context = context;

        this.inputItem = inputItem;
        this.inputItem.setWritable(true);

        this.secondaryItem = secondaryItem;

        this.outputItem = outputItem;
        this.outputItem.setWritable(true);

        this.callback = callback;
    }

    @Override
    public String getProperty(String propertyName) throws ODataException {
        return secondaryItem.getValue(propertyName);
    }

    @Override
    public String getPropertyOr(String propertyName, int multi) throws ODataException {
        return secondaryItem.getValue(propertyName, multi);
    }

    @Override
    public int getIntProperty(String name) throws ODataException {
        // Returns how many values the name has, not a number parsed from a value.
        return secondaryItem.countValues(name);
    }

    @Override
    public Parameters getConfig() {
        return secondaryItem;
    }

    /** The operation's input, which the operation may add to (its settings as it runs them). */
    @Override
    public Parameters getProperties() {
        // Builds a new wrapper over the context's secondary item on every call. Returns null when
        // there is no secondary item.
        return secondaryItem == null ? null : new FeedItemWrapper(context.getSecondaryItem(), true);
    }

    @Override
    public Parameters getDefaults() {
        return outputItem;
    }

    @Override
    public Parameters getSettings() {
        return inputItem;
    }

    @Override
    public Parameters getRootConfig() {
        // A fresh empty writable item each call. Nothing keeps it, so writes are lost between
        // calls.
        AttributeItem item = new AttributeItem();
        FeedItemWrapper wrapper = new FeedItemWrapper(item);
        wrapper.setWritable(true);
        return wrapper;
    }

    @Override
    public String getRawProperty(String propertyName) throws ODataException {
        if(propertyName == null) {
            return null;
        }
        return secondaryItem.getValue(propertyName);
    }

    @Override
    public void save() throws ODataException {
        // At least one receiver is required: the callback or a handler.
        if(callback == null && handlers.visitors.isEmpty()) {
            throw new ODataException("rsb:push", "Callback can't be null.");
        }

        try {
            AttributeItem shallowCopy = inputItem.getItem();
            // With options.copyItems the receivers get a copy from AttributeItem.copy instead of
            // the live row. The callback runs first, then handlers in the order added, all with
            // the same instance.
            if(context.options.copyItems)
                shallowCopy = LorbeVel.AttributeItem.copy(shallowCopy, true);
            if(callback != null)
                callback.visit(context, shallowCopy);
            for(TreeVisitor visitor : handlers.visitors)
                visitor.visit(context, shallowCopy);
        } finally {
            // Runs in finally, so remove("*") on the row happens even when a visitor throws.
            setFeedPrefix("*");
        }
    }

    @Override
    public void setPropertyValue(String s, String s1) throws ODataException {
        // Sets rss:title and rss:description, then pushes the row at once.
        inputItem.setValue("rss:title", s);
        inputItem.setValue("rss:description", s1);
        save();
    }

    @Override
    public void setProperty(String name, String value) throws ODataException {
        inputItem.setValue(name, value);
    }

    @Override
    public void setPropertyAt(String name, String value, int index) throws ODataException {
        inputItem.setValueAt(name, value, index);
    }

    @Override
    public Object getAttribute(String name) {
        return context.getAttribute(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        context.setValue(name, value);
    }

    @Override
    public void invoke(String operation, Parameters input, TreeVisitor visitor, Parameters row, Parameters settings) throws ODataException {
        context.invoke(operation, itemOf(input), visitor, itemOf(row), itemOf(settings));
    }

    private static AttributeItem itemOf(Parameters p) {
        // A non-null Parameters must be a FeedItemWrapper, or the cast throws ClassCastException.
        return p == null ? null : ((FeedItemWrapper) p).getItem();
    }

    @Override
    public Object getObject(String id) throws ODataException {
        return context.getObject(id);
    }

    @Override
    public void setObject(String id, Object object) throws ODataException {
        context.setObject(id, object);
    }

    @Override
    public RowReader findItem(Authenticator filter, Parameters options) throws ODataException {
        return new ResultSetIterable(this, filter, options);
    }

    @Override
    public void removeProperty(String name) throws ODataException {
        if(name == null) {
            throw new ODataException("rsb:call", "The operation must be specified.");
        }
        // Calls the operation named by name with no input, visitor, row or settings.
        context.call(name, null, null, null, null);
    }

    @Override
    public void addItem(Authenticator feedFilter) throws ODataException {
        if(feedFilter == null) {
            throw new ODataException("rsb:call", "The operation must be specified.");
        }
        context.call(feedFilter, null, null, null, null);
    }

    @Override
    public void addItemTo(Authenticator feedFilter, Parameters input) throws ODataException {
        addItemTo(null, feedFilter, input);
    }

    /**
     * A null input becomes an empty item. When both a name and a filter are given, the named
     * operation is used.
     */
    public void addItemTo(String namedOperation, Authenticator feedFilter, Parameters input) throws ODataException {
        AttributeItem inputAttrs = null;
        if(namedOperation == null && feedFilter == null) {
            throw new ODataException("rsb:call", "The operation must be specified.");
        }

        if(input == null) {
            input = new FeedItemWrapper(new AttributeItem());
        }

        if(!(input instanceof FeedItemWrapper)) {
            throw new ODataException("rsb:call", "The input item used with the call is not a valid Feedcore item.");
        }

        FeedItemWrapper inputWrapper = (FeedItemWrapper) input;

        if(namedOperation != null) {
            context.call(namedOperation, inputWrapper.getItem(), null, null, null);
        } else {
            context.call(feedFilter, inputWrapper.getItem(), null, null, null);
        }
    }

    @Override
    public void addItemWith(Authenticator feedFilter, Parameters input, RequestConfigurer configurer) throws ODataException {
        addItemWith(null, feedFilter, input, configurer);
    }

    public void addItemWith(String namedOperation, Authenticator feedFilter, Parameters input, RequestConfigurer configurer) throws ODataException {
        AttributeItem inputAttrs = null;
        Object streamHandler = null;
        if(namedOperation == null && feedFilter == null) {
            throw new ODataException("rsb:call", "The operation must be specified.");
        }

        if(input == null) {
            input = new FeedItemWrapper(new AttributeItem());
        }

        if(!(input instanceof FeedItemWrapper)) {
            throw new ODataException("rsb:call", "The input item used with the call is not a valid Feedcore item.");
        }

        FeedItemWrapper inputWrapper = (FeedItemWrapper) input;

        // The configurer receives the operation's pushes through this adapter.
        StreamHandlerAdapter streamhr = new StreamHandlerAdapter(configurer);
        // The operation writes its rows into this operation's row, which the configurer pushes.
        AttributeItem row = inputItem == null ? null : inputItem.getItem();

        if(namedOperation != null) {
            context.call(namedOperation, inputWrapper.getItem(), streamhr, row, null);
        } else {
            context.call(feedFilter, inputWrapper.getItem(), streamhr, row, null);
        }
    }

    @Override
    public void addEntry(String namedOperation, Parameters input, RequestConfigurer configurer, Parameters entrySettings, Parameters settings) throws ODataException {
        addEntryWith(namedOperation, null, input, configurer, entrySettings, settings);
    }

    /**
     * The called operation writes into entrySettings and settings. Both must be writable, and null
     * ones are replaced by fresh writable items.
     */
    public void addEntryWith(String namedOperation, Authenticator feedFilter, Parameters input, RequestConfigurer configurer, Parameters entrySettings, Parameters settings) throws ODataException {
        AttributeItem inputAttrs = null;
        AttributeItem entrySettingsAttrs;
        AttributeItem settingsAttrs;
        if(namedOperation == null) {
            throw new ODataException("rsb:call", "The operation must be specified.");
        }

        if(input == null) {
            input = new FeedItemWrapper(new AttributeItem());
        }

        if(entrySettings == null) {
            entrySettings = new FeedItemWrapper(new AttributeItem());
            ((FeedItemWrapper) entrySettings).setWritable(true);
        }

        if(settings == null) {
            settings = new FeedItemWrapper(new AttributeItem());
            ((FeedItemWrapper) settings).setWritable(true);
        }

        if(!(input instanceof FeedItemWrapper)) {
            throw new ODataException("rsb:call", "The input item used with the call is not a valid Feedcore item.");
        }

        FeedItemWrapper inputWrapper = (FeedItemWrapper) input;

        if(!(entrySettings instanceof FeedItemWrapper)) {
            throw new ODataException("rsb:call", "The input item used with the call is not a valid Feedcore item.");
        }

        FeedItemWrapper entrySettingsWrapper = (FeedItemWrapper) entrySettings;

        if(!(settings instanceof FeedItemWrapper)) {
            throw new ODataException("rsb:call", "The input item used with the call is not a valid Feedcore item.");
        }

        FeedItemWrapper settingsWrapper = (FeedItemWrapper) settings;

        if(!entrySettingsWrapper.isWritable()) {
            throw new ODataException("rsb:call", "Input item cannot be used as an output item for another operation.");
        }

        if(!settingsWrapper.isWritable()) {
            throw new ODataException("rsb:call", "Input item cannot be used as an output item for another operation.");
        }

        StreamHandlerAdapter streamhr = null;
        streamhr = new StreamHandlerAdapter(configurer);

        if(namedOperation != null) {
            context.call(namedOperation, inputWrapper.getItem(), streamhr, entrySettingsWrapper.getItem(), settingsWrapper.getItem());
        } else {
            context.call(feedFilter, inputWrapper.getItem(), streamhr, entrySettingsWrapper.getItem(), settingsWrapper.getItem());
        }
    }

    public void setFeedPrefix(String prefix) throws ODataException {
        inputItem.remove(prefix);
    }

    /**
     * The live handler set; handlers added here affect every later save.
     */
    public Handlers getHandlerChain() {
        return handlers;
    }

    public CallContext2 getContext() {
        return context;
    }

    @Override
    public Parameters[] listEntries(String pattern, Parameters input) throws ODataException {
        // The script on top of context.scriptStack, cast to String, names the feed's source.
        return fetchItems(new CachedFeed(context, (String)context.scriptStack.peek(), pattern), input, null);
    }

    @Override
    public Parameters[] listEntriesIn(String pattern, Parameters input, Parameters entrySettings) throws ODataException {
        return fetchItems(new CachedFeed(context, (String)context.scriptStack.peek(), pattern), input, entrySettings);
    }

    @Override
    public Parameters[] listItems(Authenticator filter, Parameters input) throws ODataException {
        return fetchItems(new CachedFeed(context, (String)context.scriptStack.peek(), filter), input, null);
    }

    /**
     * input and entrySettings must be FeedItemWrapper instances. The output item, when present,
     * supplies the settings. Results keep the order context.fetch returns them in.
     */
    private Parameters[] fetchItems(CachedFeed feed, Parameters input, Parameters entrySettings) throws ODataException {
        AttributeItem inputAttrs = null;
        if(input != null) {
            inputAttrs = ((FeedItemWrapper)input).getItem();
        }

        AttributeItem entrySettingsAttrs = null;
        if(entrySettings != null) {
            entrySettingsAttrs = ((FeedItemWrapper)entrySettings).getItem();
        }

        AttributeItem settingsAttrs = null;
        if(outputItem != null) {
            settingsAttrs = outputItem.getItem();
        }

        Vector response = context.fetch(feed, inputAttrs, entrySettingsAttrs, settingsAttrs);

        Parameters[] retval = new Parameters[response.size()];
        for(int i = 0; i < response.size(); i++) {
            retval[i] = new FeedItemWrapper((AttributeItem) response.get(i));
        }

        return retval;
    }
}
