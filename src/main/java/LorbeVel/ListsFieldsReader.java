package LorbeVel;

import java.util.Vector;

/**
 * This class provides access to Custom Properties information of SharePoint lists columns. 
 */
public class ListsFieldsReader extends SharePointAuthenticator {
	/**
	 * Raw XML returned from the server for this request.
	 */
	private TextBuffer2 rawEntry = new TextBuffer2();

	private TextBuffer2 libraryName = new TextBuffer2();

	private boolean includeHidden;
	
	/**
	 * count of items in requested list.
	 */
	public int listItemCount;

	/**
	 * Regional language properties for requested field.
	 */
	public int regionalLanguage;

	public int regionalLocale;

	public int regionalCalendarType;

	public int regionalTimeZone;

	public int regionalSortOrder;
	
	/**
	 * Extended descriptions of fields (columns) of requested list.
	 */
	private Vector columnFields = new Vector();
	
	/**
	 * Flag to read list lists.
	 */
	private boolean storeListsList;

	/**
	 * List identifiers.  
	 */
	private StringList listsIds = new StringList();

	/**
	 * List types.
	 */
	private StringList listsTypes = new StringList();

	/**
	 * Base types of lists.
	 */
	private StringList listsBaseTypes = new StringList();

	/**
	 * Titles of lists.
	 */
	private StringList listsTitles = new StringList();

	/**
	 * Texts of descriptions of lists.
	 */
	private StringList listsDescriptions = new StringList();

	/**
	 * Dates of creation of lists.
	 */
	private StringList listsCreated = new StringList();

	/**
	 * Dates of last modifications of lists.
	 */
	private StringList listsModified = new StringList();
	
	/**
	 * Number of items in list. 
	 */
	private StringList listsItemCounts = new StringList();

	/**
	 * Relative path to the default view of list.
	 */
	private StringList listsViewUrls = new StringList();

	/**
	 * Flag to read library list.
	 */
	private boolean storeLibraryList;
	
	/**
	 * Titles of libraries.
	 */
	private StringList libraryTitles = new StringList();

	/**
	 * Texts of descriptions of libraries.
	 */
	private StringList libraryDescriptions = new StringList();

	/**
	 * Dates of creation of libraries.
	 */
	private StringList libraryCreated = new StringList();

	/**
	 * Dates of last modifications of libraries.
	 */
	private StringList libraryModified = new StringList();
	
	/**
	 * Number of items in library. 
	 */
	private StringList libraryItemCounts = new StringList();
	
	@Override
	public void initialize() {
		super.initialize();

		includeHidden = false;

		listItemCount = 0;

		regionalLanguage = 0;
		regionalLocale = 0;
		regionalCalendarType = 0;
		regionalTimeZone = 0;
		regionalSortOrder = 0;

		// The fields are cleared, not reassigned, so they must already be constructed before
		// initialize runs.
		rawEntry.setText("");

		columnFields.clear();

		storeListsList = false;
		
		listsIds.clear();
		listsTypes.clear();
		listsBaseTypes.clear();
		listsTitles.clear();
		listsDescriptions.clear();
		listsCreated.clear();
		listsModified.clear();
		listsItemCounts.clear();
		listsViewUrls.clear();
		
		storeLibraryList = false;
		
		libraryTitles.clear();
		libraryDescriptions.clear();
		libraryCreated.clear();
		libraryModified.clear();
		libraryItemCounts.clear();
	}

	/**
	 * Looks up a named entry in the field XML's Customization/ArrayOfProperty and copies its Value
	 * into value. The value is cleared only when the array is absent; if the name is not found,
	 * value keeps its earlier contents.
	 */
	private void readFieldProperty(ListField field, String name, 
			TextBuffer2 value) {
		DbWrapper buffer = new DbWrapper(null, this);
		TextBuffer2 xmlPath = new TextBuffer2();
		
		xmlPath.setText("/Field/Customization/ArrayOfProperty");
		buffer.setOptionB(true);
		buffer.setDirectory(field.getXml());

		if (!buffer.isReserved(xmlPath.getText())) {
			value.clear();
			return;
		}
		
		buffer.setPattern(xmlPath.getText());
		int pc = buffer.getIndexCount();
		
		xmlPath.append("/Property");
		int xidx = xmlPath.length();

		// Search for field name to read.
		int j = 1;
		for(; j <= pc; j++) {
			xmlPath.setLength(xidx);
			xmlPath.append("[");
			xmlPath.appendInt(j);
			xmlPath.append("]");
			xmlPath.append("/Name");			

			buffer.setPattern(xmlPath.getText());
			String contents = buffer.unquoteName("XContents");
			if (compareText(contents, name) == 0) {
				break;
			}
		}
		
		// j <= pc means the loop ended at a match; running to the end leaves value unchanged.
		if (j <= pc) {
			xmlPath.setLength(xidx);
			xmlPath.append("[");
			xmlPath.appendInt(j);
			xmlPath.append("]");
			xmlPath.append("/Value");
			
			buffer.setPattern(xmlPath.getText());
			String value2 = buffer.unquoteName("XContents");
			value.setText(value2);
		}
	}
	
	@Override
	protected String handleProperty(ParameterToken request)
	throws ODataException {
		if (request.matches("LibraryName")) {
			if (request.isGetter()) {
				return libraryName.getText();
			}
			libraryName.setText(request.getValue());
		} else if (request.matches("RawEntry")) {
			if (request.isGetter()) {
				return rawEntry.getText();
			}
			rawEntry.setText(request.getValue());
		} else if (request.matches("IncludeHidden")) {
			if (request.isGetter()) {
				return includeHidden + "";
			}
			includeHidden = request.getBooleanValue();
		} else if (request.matches("ColumnHidden")) {
			int idx = request.getIndex();
			// A getter with a bad index returns "", while a setter with a bad index throws.
			if (idx < 0 || idx >= columnFields.size()) {
				if (request.isGetter()) {
					return "";
				}
				throw ErrorMessages2.createException("Index out of bounds.");
			}
			ListField field = (ListField)columnFields.get(idx); 
			if (request.isGetter()) {
				return field.isHidden() + "";
			}
			field.setHidden(request.getBooleanValue());
			return "";
		} else if (request.matches("ListFields.SspId")) {
			if (request.isGetter()) {
				int idx = request.getIndex();
				if (idx < 0 || idx >= columnFields.size()) {
					return "";
				}
				
				ListField field = (ListField)columnFields.get(idx);
				
				TextBuffer2 value = new TextBuffer2();
				readFieldProperty(field, "SspId", value);
				
				return value.getText();
			}
		} else if (request.matches("ListFields.TermSetId")) {
			if (request.isGetter()) {
				int idx = request.getIndex();
				if (idx < 0 || idx >= columnFields.size()) {
					return "";
				}
				
				ListField field = (ListField)columnFields.get(idx);
				
				TextBuffer2 value = new TextBuffer2();
				readFieldProperty(field, "TermSetId", value);
				
				return value.getText();
			}			
		} else if (request.matches("ListFields.AnchorId")) {
			
			int idx = request.getIndex();
			if (idx < 0 || idx >= columnFields.size()) {
				return "";
			}
			
			ListField field = (ListField)columnFields.get(idx);
			
			TextBuffer2 value = new TextBuffer2();
			readFieldProperty(field, "AnchorId", value);
			
			return value.getText();

		} else if (request.matches("ListItemCount")) {
			// Count and regional values are read-only here; set requests fall through and return
			// "" with no effect.
			if (request.isGetter()) {
				return listItemCount + "";
			}
		} else if (request.matches("ListRegionalLanguage")) {
			if (request.isGetter()) {
				return regionalLanguage + "";
			}
		} else if (request.matches("ListRegionalLocale")) {
			if (request.isGetter()) {
				return regionalLocale + "";
			}
		} else if (request.matches("ListRegionalCalendarType")) {
			if (request.isGetter()) {
				return regionalCalendarType + "";
			}
		} else if (request.matches("ListRegionalTimeZone")) {
			if (request.isGetter()) {
				return regionalTimeZone + "";
			}
		} else if (request.matches("ListRegionalSortOrder")) {
			if (request.isGetter()) {
				return regionalSortOrder + "";
			}
		} else if (request.matches("StoreListsList")) {
			if (request.isGetter()) {
				return storeListsList + "";
			}
			storeListsList = request.getBooleanValue();
		} else if (request.matches("ListsCount")) {
			if (request.isGetter()) {
				return listsIds.size() + "";
			}
		} else if (request.matches("ListsId")) {
			if (request.isGetter()) {
				int idx = request.getIndex();
				if (idx < 0 || idx >= listsIds.size()) {
					return "";
				}
				return listsIds.get(idx);
			}
		} else if (request.matches("ListsListType")) {
			if (request.isGetter()) {
				int idx = request.getIndex();
				if (idx < 0 || idx >= listsTypes.size()) {
					return "";
				}
				return listsTypes.getInt(idx) + "";
			}
		} else if (request.matches("ListsListBaseType")) {
			if (request.isGetter()) {
				int idx = request.getIndex();
				if (idx < 0 || idx >= listsBaseTypes.size()) {
					return "";
				}
				return listsBaseTypes.getInt(idx) + "";
			}
		} else if (request.matches("ListsTitle")) {
			if (request.isGetter()) {
				int idx = request.getIndex();
				if (idx < 0 || idx >= listsTitles.size()) {
					return "";
				}
				return listsTitles.get(idx);
			}
		} else if (request.matches("ListsDescription")) {
			if (request.isGetter()) {
				int idx = request.getIndex();
				if (idx < 0 || idx >= listsDescriptions.size()) {
					return "";
				}
				return listsDescriptions.get(idx);
			}
		} else if (request.matches("ListsCreated")) {
			if (request.isGetter()) {
				int idx = request.getIndex();
				if (idx < 0 || idx >= listsCreated.size()) {
					return "";
				}
				return listsCreated.get(idx);
			}
		} else if (request.matches("ListsModified")) {
			if (request.isGetter()) {
				int idx = request.getIndex();
				if (idx < 0 || idx >= listsModified.size()) {
					return "";
				}
				return listsModified.get(idx);
			}
		} else if (request.matches("ListsItemCount")) {
			if (request.isGetter()) {
				int idx = request.getIndex();
				if (idx < 0 || idx >= listsItemCounts.size()) {
					return "";
				}
				return listsItemCounts.getInt(idx) + "";
			}
		} else if (request.matches("ListsViewURL")) {
			if (request.isGetter()) {
				int idx = request.getIndex();
				if (idx < 0 || idx >= listsViewUrls.size()) {
					return "";
				}
				return listsViewUrls.get(idx);
			}
		} else if (request.matches("StoreLibraryList")) {
			if (request.isGetter()) {
				return storeLibraryList + "";
			}
			storeLibraryList = request.getBooleanValue();
		} else if (request.matches("LibraryCount")) {
			if (request.isGetter()) {
				return libraryTitles.size() + "";
			}
		} else if (request.matches("LibraryTitle")) {
			if (request.isGetter()) {
				int idx = request.getIndex();
				if (idx < 0 || idx >= libraryTitles.size()) {
					return "";
				}
				return libraryTitles.get(idx);
			}
		} else if (request.matches("LibraryDescription")) {
			if (request.isGetter()) {
				int idx = request.getIndex();
				if (idx < 0 || idx >= libraryDescriptions.size()) {
					return "";
				}
				return libraryDescriptions.get(idx);
			}
		} else if (request.matches("LibraryCreated")) {
			if (request.isGetter()) {
				int idx = request.getIndex();
				if (idx < 0 || idx >= libraryCreated.size()) {
					return "";
				}
				return libraryCreated.get(idx);
			}
		} else if (request.matches("LibraryModified")) {
			if (request.isGetter()) {
				int idx = request.getIndex();
				if (idx < 0 || idx >= libraryModified.size()) {
					return "";
				}
				return libraryModified.get(idx);
			}
		} else if (request.matches("LibraryItemCount")) {
			if (request.isGetter()) {
				int idx = request.getIndex();
				if (idx < 0 || idx >= libraryItemCounts.size()) {
					return "";
				}
				return libraryItemCounts.getInt(idx) + "";
			}
		}		
		else {
			// Only names not recognised above reach the base class.
			return super.handleProperty(request);
		}
		return "";
	}
}
