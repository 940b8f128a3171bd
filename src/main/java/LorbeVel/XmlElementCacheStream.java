package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Buffers each row element and its descendants in a CachedElement tree, then turns cached rows
 * into output rows in batches once the top-level cache holds enough of them.
 */
public class XmlElementCacheStream extends XmlStreamBase
{
    protected int maxDepth = 0;
    private int nestingLimit = 1;
    protected boolean expandElements = true;

    protected int flushThreshold = 100;
    protected boolean trackPaths = false;
    protected XmlStreamState streamState = new XmlStreamState();
    private boolean newlineBetweenValues = true;

    protected CachedElement cache = new CachedElement(true);
    private Hashtable<String, String> collapsedPaths = new Hashtable<String, String>();
    private boolean nullOnEmpty = false;
    private Hashtable<String, String> pathAliases = new Hashtable<String, String>();
    protected int recordCount = 0;

    public XmlElementCacheStream(ConfigSession serviceConfig) throws ODataException
    {
        super(serviceConfig);
        rowBuilder.setBuffered(true);
    }

    @Override
    public void finish() throws ODataException
    {
        if (autoDetectRows && rowBuilder.hasRowPath())
        {
            // In auto-detect mode beginElement pushed a "/" child for the document root, so step
            // back to its parent before the final flush or the rows under it would not be reached.
            if (this.cache.getParent() != null)
            {
                this.cache = this.cache.getParent();
            }
        }
        flushCache(true);
        this.cache.close();
        super.finish();
    }

    @Override
    public Hashtable<String, String> getAttributeMap() throws ODataException
    {
        return this.rowBuilder.getAttributes();
    }

    @Override
    public Hashtable<String, String> getCollapsedPaths() throws ODataException
    {
        return this.collapsedPaths;
    }

    @Override
    public Hashtable<String, String> getPathAliases() throws ODataException
    {
        return this.pathAliases;
    }

	public void setMaxDepth(int value)
    {
        this.maxDepth = value;
    }

    public void setExpandElements(boolean value)
    {
        this.expandElements = value;
    }

    public void setTrackPaths(boolean value)
    {
        this.trackPaths = value;
    }

    @Override
    public void readElementMap(Hashtable elementMap) throws ODataException
    {
        throw ErrorFactory2.toException(new DataSourceException(ErrorCategory.DATA_SOURCE, "ElementMap is not available here.  Please use XmlStream, XmlStreamIndexed or XmlStreamAggregates"));
    }

    @Override
    public void beginElement(String uri, String localName, String name, boolean isEmpty)
    {
        if (this.pendingError != null)
        {
            return;
        }
        // With no row path yet, the first element of the document gets a "/" cache child to
        // collect rows under.
        if (this.autoDetectRows && !rowBuilder.hasRowPath() && this.currentPath.length() == 0)
        {
            this.cache = this.cache.addChild("/", "");
        }

        String trackedPath = null;
        String sourceNamespaceUri = null;

        if (this.trackPaths)
        {
            // The path is read before super.beginElement, which is where currentPath grows to
            // include this element.
            trackedPath = this.currentPath.toString();
            sourceNamespaceUri = this.pathAliases.containsKey(trackedPath) ? this.pathAliases.get(trackedPath) : trackedPath;
        }

        super.beginElement(uri, localName, name, isEmpty);

        if (this.trackPaths)
        {
            // Maps the new element path to the alias path built from the parent's alias plus the
            // local name, so each level inherits the aliasing of its ancestors.
            this.pathAliases.put(trackedPath + "/" + this.elementName, sourceNamespaceUri + "/" + localName);
        }

        if (!rowBuilder.hasRowPath())
        {
            return;
        }

        try
        {
            // An element exactly at the row path starts a new cached row and becomes the current
            // cache; deeper elements are added as nodes of that row.
            if (this.currentPath.toString().equals(this.rowBuilder.getRowPath().toString()))
            {
                this.cache = this.cache.addChild(this.currentPath.toString(), this.elementName);
            }
            else if (!isEmpty || StringUtils.isNullOrEmpty(this.lastText))
            {
                this.cache.addNode(this.currentPath.toString(), this.elementName);
            }

            if (this.includeAttributes)
            {
                int attributeCount = this.attributes.getLength();
                for (int attributeIndex = 0; attributeIndex < attributeCount; attributeIndex++)
                {
                    this.cache.addAttribute(this.attributes.getName(attributeIndex), this.attributes.getValue(attributeIndex));
                }
            }
        }
        catch (Exception ex)
        {
            this.pendingError = ex;
        }
    }

    @Override
    public void endElement(String uri, String localName, String name, boolean isEmpty)
    {
        if (this.pendingError != null)
        {
            return;
        }

        try
        {
            if (rowBuilder.hasRowPath())
            {
                // Text directly inside the row element is kept as a node named by the local name
                // with any prefix before ':' removed.
                if (this.textBuffer.length() > 0 && this.currentPath.toString().equals(this.rowBuilder.getRowPath().toString()))
                {
                    this.cache.addNode(this.currentPath.toString(), (localName.indexOf(":") > 0 ? localName.substring(localName.indexOf(":") + 1) : localName));
                }

                if (!isEmpty || StringUtils.isNullOrEmpty(this.lastText))
                {
                    // A nil element yields null only when nullOnEmpty is set; otherwise it stores
                    // the buffered text, which may be empty.
                    this.cache.setValue(this.currentPath.toString(), this.nullOnEmpty && this.nilElement ? null : this.textBuffer.toString());
                }

				// Leaving the row element pops back to the parent cache, pairing with the addChild
				// in beginElement.
				if (this.currentPath.toString().equals(rowBuilder.getRowPath().toString()))
                {
                    this.cache = this.cache.getParent();
                }
            }

            super.endElement(uri, localName, name, isEmpty);
        }
        catch (Exception ex)
        {
            this.pendingError = ex;
        }
    }

    @Override
    protected void onText(String text) throws ODataException
    {
    }

    @Override
    protected void onComment(String uri, String localName, String name, boolean isEmpty) throws ODataException
    {
    }

	@Override
    protected void onEndDocument() throws ODataException
    {
    }

    @Override
    protected void flushPending() throws ODataException
    {
        flushCache(false);
    }

    protected void flushCache(boolean force) throws ODataException
    {
		// Unless forced, flushes only at the top-level cache holding at least flushThreshold rows
		// (100 by default), so a row still being built is never emitted half-finished.
		if (!force && !(this.cache.getParent() == null && this.cache.hasChildren() && this.cache.getChildren().size() >= this.flushThreshold)) return;

		// recordCount is reset per flush, so it counts only rows emitted by this flush.
		this.recordCount = 0;
		if (cache.hasChildren())
		{
			Vector cachedRows = cache.getChildren();
			for (int rowIndex = 0; rowIndex < cachedRows.size(); ++rowIndex)
			{
				processCacheEntry((CachedElement)cachedRows.get(rowIndex));
			}
		}
        this.cache.clear();
	}

	/**
	 * Emits one row for the entry, then recurses into child entries before ending it, so nested
	 * rows are processed inside the parent's startRow/endRow pair.
	 */
	protected void processCacheEntry(CachedElement entry) throws ODataException
    {
        this.rowBuilder.startRow(entry.getPath());
        Hashtable nodeTypes = entry.getNodeTypes();

        Hashtable nodeCounters = new Hashtable();
        Hashtable<String, StringBuilder> stringBuilders = new Hashtable<String, StringBuilder>();

        emitAttributeAnnotations(entry.getPath(), entry.getRootNode());

        for (int rowIndex = 0; rowIndex < entry.getNodeCount(); ++rowIndex)
        {
            processNode(entry.getNode(rowIndex), nodeTypes, nodeCounters, stringBuilders, 0);
		}

        // Repeated values gathered into builders are written only after all nodes, so each path
        // gets one joined value.
        if (stringBuilders.size() > 0)
        {
            Enumeration pendingKeys = stringBuilders.keys();
            while (pendingKeys.hasMoreElements())
            {
				String pendingPath = (String)pendingKeys.nextElement();
                this.addAttribute(pendingPath, stringBuilders.get(pendingPath).toString());
            }
        }

        if (entry.hasChildren())
        {
            Vector childEntries = entry.getChildren();
            for (int childIndex = 0; childIndex < childEntries.size(); childIndex++)
            {
                processCacheEntry((CachedElement)childEntries.get(childIndex));
            }
        }

        if (rowBuilder.hasValues())
        {
            this.recordCount++;
        }

        this.rowBuilder.endRow();
        super.flushPending();
    }

    private void processNode(CachedNode node, Hashtable<String, Integer> nodeTypes, Hashtable<String, Integer> nodeCounters, Hashtable<String, StringBuilder> stringBuilders, int depth) throws ODataException
    {
		this.processNodeAtPath(node.getPath(), node, nodeTypes, nodeCounters, stringBuilders, depth);
    }

    protected void processNodeAtPath(String currentPath, CachedNode node, Hashtable<String, Integer> nodeTypes, Hashtable<String, Integer> nodeCounters, Hashtable<String, StringBuilder> stringBuilders, int depth) throws ODataException
    {
        // Kind -1 (path absent from nodeTypes) matches no branch and the node is skipped.
        int nodeKind = nodeTypes.containsKey(node.getPath()) ? nodeTypes.get(node.getPath()).intValue() : -1;

        if (nodeKind == 0)
        {
            // Only a value whose path length equals the row path carries its element name as a
            // type.
            if(this.rowBuilder.hasRowPath() && this.rowBuilder.getRowPath().length() == currentPath.length())
            {
				this.addAttributeWithType(currentPath, node.getName(), node.getText());
			}
            else
            {
				this.addAttribute(currentPath, node.getText());
			}

            this.emitAttributeAnnotations(currentPath, node);
        }
        else if (nodeKind == 1)
        {
            if (this.expandElements)
            {
				this.emitAttributeAnnotations(currentPath, node);

                if (node.hasChildren())
                {
                    for (CachedNode childNode : node.getChildren())
                    {
						this.processNodeAtPath(currentPath + "/" + childNode.getName(), childNode, nodeTypes, nodeCounters, stringBuilders, depth);
                    }
                }
            }
            else
            {
				// With expansion off, the element is flattened to its text and its path recorded
				// as collapsed.
				this.collapsedPaths.put(currentPath, "");
				this.addAttribute(currentPath, node.getText());
			}
        }
        else if (nodeKind == 2)
        {
            this.collapsedPaths.put(currentPath, "");

            if (!stringBuilders.containsKey(currentPath))
            {
                stringBuilders.put(currentPath, new StringBuilder());
            }

            StringBuilder builder = stringBuilders.get(currentPath);

            // Repeated values are joined with CRLF; for example "a" then "b" gives "a\r\nb".
            if (this.newlineBetweenValues && builder.length() > 0)
            {
                builder.append("\r\n");
            }

            builder.append(node.getText());

            // Indexed copies such as path[0], path[1] are also emitted only when maxDepth is
            // non-zero and nesting is under nestingLimit (1), so only the first repeated level is
            // indexed.
            if (this.isDepthLimited() && depth < this.nestingLimit)
            {
                int ordinal = 0;

                if (!nodeCounters.containsKey(currentPath))
                {
                    nodeCounters.put(currentPath, ordinal);
                }
                else
                {
					ordinal = nodeCounters.get(currentPath) + 1;
                    nodeCounters.put(currentPath, ordinal);
                }

                // A negative maxDepth means no cap; with maxDepth 2 only ordinals 0 and 1 are
                // emitted.
                if (this.maxDepth < 0 || ordinal < this.maxDepth)
                {
                    String nestedPath = currentPath + "[" + ordinal + "]";

                    if (!node.hasChildren())
                    {
						this.addAttribute(nestedPath, (String)node.getValues().get(0));
						this.emitAttributeAnnotations(nestedPath, node);
					}
                    else
                    {
						if (!this.expandElements)
                        {
							this.collapsedPaths.put(nestedPath, "");
							this.addAttribute(nestedPath, node.getText());
						}
						else
                        {
							this.emitAttributeAnnotations(nestedPath, node);
							for (CachedNode childNode : node.getChildren())
                            {
								this.processNodeAtPath(nestedPath + "/" + childNode.getName(), childNode, nodeTypes, nodeCounters, stringBuilders, depth + 1);
							}
						}
					}
				}
			}
		}
	}

    protected void addAttribute(String path, String value) throws ODataException
    {
        this.rowBuilder.addValue(path, value);
    }

    protected void addAttributeWithType(String path, String typeName, String value) throws ODataException
	{
		this.rowBuilder.addTypedValue(path, typeName, value);
	}

	/**
	 * Each element attribute becomes a value at "path@name"; nothing is emitted unless
	 * includeAttributes is set.
	 */
	protected void emitAttributeAnnotations(String path, CachedNode node) throws ODataException
    {
        if (!this.includeAttributes || !node.hasAttributes())
        {
            return;
        }

        int annotationCount = node.getAttributeNames().size();
        for (int annotationIndex = 0; annotationIndex < annotationCount; annotationIndex++)
        {
			String annotationName = (String)node.getAttributeNames().get(annotationIndex);
			String annotationValue = (String)node.getAttributeValues().get(annotationIndex);
			this.addAttribute(path + "@" + annotationName, annotationValue);
        }
	}

    private boolean isDepthLimited()
    {
        return maxDepth != 0;
    }

}
