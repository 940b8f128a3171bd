package LorbeVel;

/**
 * Interface to access the configuration data and other parameters
 * of a core's Session or Client.
 */

public interface ConfigSession {

    /**
     * Returns a config param set that contains any properties that are
     * specific to the current session/client.
     */
    Parameters getConfig();

    /**
     * Returns a config param set that contains the settings of the current
     * connection.
     */
    Parameters getSettings();

    /**
     * Returns a config param set that contains the default
     * settings associated with this configuration.
     */
    Parameters getDefaults();

    /**
     * Returns the number of values the given core config QName has.
     * @param  name  the qname property to lookup (e.g. "config:myProp")
     * @return the number of values of the property
     * @throws ODataException if an error occurs
     */
    int getIntProperty(String name) 
        throws ODataException;

    /**
     * Returns the string value of the given core config QName.
     * @param  name  the qname of the property to lookup (e.g. "config:myProp")
     * @return the value of the property
     * @throws ODataException if an error occurs
     */
    String getProperty(String name) 
        throws ODataException;

    /**
     * Returns the string value of the given core config QName.
     * @param  name  the qname of the property to lookup (e.g. "config:myProp")
     * @return the value of the property
     * @throws ODataException if an error occurs
     */
    String getPropertyOr(String name, int defaultValue) 
        throws ODataException;
    
    /**
     * Sets the string value of the given core config QName.
     * @param  name  the qname of the property to set (e.g. "config:myProp")
     * @throws ODataException if an error occurs
     */
    void setProperty(String name, String value) 
        throws ODataException;

    /**
     * Sets the string value of the given list core config QName entry.
     * @param  name  the qname of the list property to set (e.g. "config:myProp#1")
     * @throws ODataException if an error occurs
     */
    public void setPropertyAt(String name, String value, int location) 
        throws ODataException;

    /**
     * Gets the root core config parameter set.
     * @return the root core config param set
     */
    public Parameters getRootConfig();

    /**
     * Saves the core config param set.
     * @throws ODataException if an error occurs
     */
    public void save()
        throws ODataException;

    /**
     * Sets the value of the given local core config QName property.
     * @param  propName  the local qname of the core config property to set
     *                   (e.g. "myProp")
     * @param  propValue the value to give the property
     * @throws ODataException if an error occurs
     */
    public void setPropertyValue(String propName, String propValue)
        throws ODataException;

    /**
     * Returns the value of the given local core config QName property.
     * @param  propName  the local qname of the core config property
     * (e.g. "myProp")
     * @return the property value
     * @throws ODataException if an error occurs
     */
    public String getRawProperty(String propName)
        throws ODataException;

    /**
     * Removes a given local core config QName property.
     * @param  propName  the local qname of the core config property
     * (e.g. "myProp")
     * @throws ODataException if an error occurs
     */
    public void removeProperty(String propName)
        throws ODataException;

    /**
     * Adds a new local core config QName entry to the specified list property.
     * @param  propName  the local qname of the core config property list
     *                   (e.g. "myProp")
     * @param  props     the new entry parameters.
     * @param  format    the sorting order for list properties.
     * @param  settings  the settings that were used to open the connection.
     * @param  defaults  the default settings associated with this connection.
     * @throws ODataException if an error occurs
     */
    public void addEntry(final String propName,
                         final Parameters props,
                         final RequestConfigurer format,
                         final Parameters settings,
                         final Parameters defaults)
        throws ODataException;

    /**
     * Lists all the local core config QName list entries for a given list
     * property.
     * @param  propName the local qname of the core config property list
     *                  (e.g. "myProp")
     * @param config   the config param set.
     * @return an array of entries that exist for the property list.
     * @throws ODataException if an error occurs
     */
    public Parameters[] listEntries(String propName, Parameters config)
        throws ODataException;

    /**
     * Lists all the local core config QName list entries for a given list
     * property.
     * @param  propName  the local qname of the core config property list
     *                   (e.g. "myProp")
     * @param config   the relative config params.
     * @param settings  the relative settings params.
     * @return an array of entries that exist for the property list.
     * @throws ODataException if an error occurs
     */
    public Parameters[] listEntriesIn(String propName,
                                      Parameters config,
                                      Parameters settings)
        throws ODataException;

    /**
     * Gets an attribute of the current session.
     * @param name the name of the attribute.
     */
	public Object getAttribute(final String name);

    /**
     * Sets an attribute of the current session; a null value removes it.
     * @param name the name of the attribute.
     * @param value the value of the attribute.
     */
	public void setAttribute(final String name, final Object value);

    /**
     * Runs the named operation with the given items; its items go to visitor.
     * @throws ODataException if an error occurs
     */
    public void invoke(String operation, Parameters input, TreeVisitor visitor, Parameters row, Parameters settings)
        throws ODataException;

    /**
     * Adds a new entry to a given list property.
     * @param item   an instance of one of the provided list property
     *               type classes.
     * @throws ODataException if an error occurs
     */
    public void addItem(Authenticator item)
        throws ODataException;

    /**
     * Adds a new entry to a given list property.
     * @param item   an instance of one of the provided list property
     *               type classes.
     * @param param  the parameters to use for the entry.
     * @throws ODataException if an error occurs
     */
    void addItemTo(Authenticator item, Parameters param)
        throws ODataException;

    /**
     * Adds a new entry to a given list property.
     * @param item   an instance of one of the provided list property
     *               type classes.
     * @param config   the relative config param set.
     * @param settings the relative settings.
     * @throws ODataException if an error occurs
     */
    void addItemWith(Authenticator item, Parameters config, RequestConfigurer settings)
        throws ODataException;

    /**
     * Lists all the properties of the given property type for a given list
     * property.
     * @param item an instance of one of the provided list property type
     *             classes.
     * @param config the config param set.
     * @return an array of entries that exist for the property list.
     * @throws ODataException if an error occurs
     */
    Parameters[] listItems(Authenticator item, Parameters config)
        throws ODataException;

    /**
     * Loads an object from the given URI path name.
     * @param uri    a string value to load the object from
     * @return the Object that was loaded
     * @throws ODataException if an error occurs
     */
    public Object getObject(String uri)
        throws ODataException;

    /**
     * Sets an object at the given URI path name.
     * @param value    the object to set
     * @param uri    the URI where to store the object
     * @throws ODataException if an error occurs
     */
    public void setObject(String uri, Object value)
        throws ODataException;

    /**
     * Finds an item within a list property of the given property type.
     * @param item an instance of one of the provided list property type
     *             classes.
     * @param config the config param set.
     * @return the entry.
     * @throws ODataException if an error occurs
     */
    RowReader findItem(Authenticator item, Parameters config)
        throws ODataException;

    /** Sets a value of the row being written: {@link #setProperty(String, String)}. */
    default void writeAttribute(String name, String value) throws ODataException {
        setProperty(name, value);
    }

    /** Pushes a message row with the given title and description: {@link #setPropertyValue(String, String)}. */
    default void addMessage(String title, String description) throws ODataException {
        setPropertyValue(title, description);
    }

    /** Keeps an object under id for this session: {@link #setObject(String, Object)}. */
    default void put(String id, Object value) throws ODataException {
        setObject(id, value);
    }

    /** The value of a config property: {@link #getProperty(String)}. */
    default String getValue(String name) throws ODataException {
        return getProperty(name);
    }

    /** The value at the given index of a config list property: {@link #getPropertyOr(String, int)}. */
    default String getValueAt(String name, int index) throws ODataException {
        return getPropertyOr(name, index);
    }

    /** The number of values of a config property: {@link #getIntProperty(String)}. */
    default int count(String name) throws ODataException {
        return getIntProperty(name);
    }

    /** An input of the operation: {@link #getProperty(String)}. */
    default String getInput(String name) throws ODataException {
        return getProperty(name);
    }

    /** The value at the given index of an input: {@link #getPropertyOr(String, int)}. */
    default String getInputAt(String name, int index) throws ODataException {
        return getPropertyOr(name, index);
    }

    /** The number of values of an input: {@link #getIntProperty(String)}. */
    default int getInputCount(String name) throws ODataException {
        return getIntProperty(name);
    }

    /** The value of a config property: {@link #getProperty(String)}. */
    default String getString(String name) throws ODataException {
        return getProperty(name);
    }

    /** The value of a parameter of the operation: {@link #getProperty(String)}. */
    default String getParameter(String name) throws ODataException {
        return getProperty(name);
    }

    /** The item (row) being read: {@link #getSettings()}. */
    default Parameters getItem() {
        return getSettings();
    }

    /** The config param set: {@link #getConfig()}. */
    default Parameters getItems() {
        return getConfig();
    }

    /** The config param set: {@link #getConfig()}. */
    default Parameters getProperties() {
        return getConfig();
    }

    /** A new, empty, writable param set: {@link #getRootConfig()}. */
    default Parameters newParameters() {
        return getRootConfig();
    }

    /** A new, empty, writable param set: {@link #getRootConfig()}. */
    default Parameters createParameters() {
        return getRootConfig();
    }

    /** Sets a value of the row to push: {@link #setProperty(String, String)}. */
    default void setOutput(String name, String value) throws ODataException {
        setProperty(name, value);
    }

    /** Sets a value of the row to push: {@link #setProperty(String, String)}. */
    default void setValue(String name, String value) throws ODataException {
        setProperty(name, value);
    }

    /** Pushes the current row: {@link #save()}. */
    default void pushRow() throws ODataException {
        save();
    }

    /** Pushes the current row: {@link #save()}. */
    default void commitRow() throws ODataException {
        save();
    }

    /** Pushes the current row: {@link #save()}. */
    default void flush() throws ODataException {
        save();
    }

    /** Runs an operation over the given config: {@link #listItems(Authenticator, Parameters)}. */
    default Parameters[] execute(Authenticator item, Parameters config) throws ODataException {
        return listItems(item, config);
    }

    /** Runs an operation, its rows going through settings: {@link #addItemWith}. */
    default void execute(Authenticator item, Parameters config, RequestConfigurer settings) throws ODataException {
        addItemWith(item, config, settings);
    }

    /** Runs an operation, its rows going through settings: {@link #addItemWith}. */
    default void executeStreaming(Authenticator item, Parameters config, RequestConfigurer settings) throws ODataException {
        addItemWith(item, config, settings);
    }

    /** Runs an operation, its rows going through settings: {@link #addItemWith}. */
    default void runQuery(Authenticator item, Parameters config, RequestConfigurer settings) throws ODataException {
        addItemWith(item, config, settings);
    }

    /** A reader over the rows of an operation: {@link #findItem(Authenticator, Parameters)}. */
    default RowReader createReader(Authenticator item, Parameters config) throws ODataException {
        return findItem(item, config);
    }

    /** Adds a new entry to a list property with the given parameters: {@link #addItemTo}. */
    default void addItem(Authenticator item, Parameters param) throws ODataException {
        addItemTo(item, param);
    }

    /** The param set of the operation's output, the row {@link #save()} pushes: {@link #getSettings()}. */
    default Parameters getOutput() {
        return getSettings();
    }

    /** A setting of the current connection, from {@link #getSettings()}. */
    default String getSetting(String name) throws ODataException {
        return getSettings().getValue(name);
    }

    /** Runs an operation, its rows going through settings: {@link #addItemWith}. */
    default void process(Authenticator item, Parameters config, RequestConfigurer settings) throws ODataException {
        addItemWith(item, config, settings);
    }

    /** Runs an operation, its rows going through settings: {@link #addItemWith}. */
    default void submit(Authenticator item, Parameters config, RequestConfigurer settings) throws ODataException {
        addItemWith(item, config, settings);
    }

    /** A reader over the rows of an operation: {@link #findItem(Authenticator, Parameters)}. */
    default RowReader openReader(Authenticator item, Parameters config) throws ODataException {
        return findItem(item, config);
    }
}
