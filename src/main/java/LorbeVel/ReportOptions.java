package LorbeVel;

import java.io.InputStream;
import java.util.Vector;

public class ReportOptions extends SharePointAuthenticator
{
	private Vector           rows            = new Vector();
	private Provider        source          = null;
	private boolean         flag          = false;
	private Property filter          = new Property();
	private Property        fields          = new Property();
	private Property           ids             = new Property();
	private Property         scope           = new Property();
	private Property         rawEntry        = new Property();
	private Property         rowLimit        = new Property();
	private Property         subfolder       = new Property();
	private Property        queryOptions    = new Property();
	private Property          search           = new Property();
	private Property          viewId          = new Property();
	private boolean         returnItems     ;
	private boolean         moderate        ;
	private boolean         expandRecurrence;
	private boolean         includeUnspecifiedFields;
	private boolean         includeFieldsWithViewId;
	private boolean         continueOnError    ;
	private boolean         escapeXml    ;
	private boolean	        useRawTagNames;
	private boolean        allowLocalFile;
	private boolean        dateInUtc;
	
	private InputStream inputStream   = null;


	public ReportOptions(Object sObjectDescribe)
	{
		this(sObjectDescribe, null);
	}


	public ReportOptions(Object sObjectDescribe, Object fields)
	{
		super(fields);

		// The describe object is kept only when it is a Provider; otherwise source stays null.
		if (sObjectDescribe instanceof Provider)
			this.source = (Provider)sObjectDescribe;

		// initialize also resets every option below to its default.
		this.initialize();
	}

	
	@Override
	public void initialize()
	{
		// String options reset to empty strings, not null, so the queries in applySetting return
		// "" until a value is set.
		super.initialize();

		search.setValue("");
		filter.setValue("");
		fields.setValue("");
		ids.setValue("");
		scope.setValue("");
		rawEntry.setValue("");
		rowLimit.setValue("");
		subfolder.setValue("");
		queryOptions.setValue("");
		rows.clear();
		viewId.setValue("");
		
		// Defaults: items are returned, unspecified fields are included, errors do not stop
		// processing, and raw tag names are used; the other flags start off.
		returnItems = true;
		moderate = false;
		expandRecurrence = false;
		includeUnspecifiedFields = true;
		includeFieldsWithViewId = false;
		continueOnError = true;
		escapeXml = false;
		useRawTagNames = true;
		allowLocalFile = false;
		dateInUtc = false;

		inputStream = null;
	}


	@Override
	public String executeRequest(String request)
			throws ODataException
	{
		return applySetting(new ParameterToken(request));
	}

	@Override
	protected String applySetting(ParameterToken request) throws ODataException
	{
        // Each option either answers a query with its current value or takes the request value; a
        // set returns "". Unknown names fall through to the base class.
        if (request.is("RowLimit"))
        {
			if (request.isQuery())
				return rowLimit.getValue();

			rowLimit.setValue(request.getString());
        }
        else if (request.is("RawEntry"))
		{
			if (request.isQuery())
				return rawEntry.getValue();

			rawEntry.setValue(request.getString());
		}
        else if (request.is("Subfolder"))
		{
			if (request.isQuery())
				return subfolder.getValue();

			subfolder.setValue(request.getString());
		}
		else if (request.is("ExpandRecurrence"))
		{
			if (request.isQuery())
				return String.valueOf(expandRecurrence);

			expandRecurrence = request.getBoolean();
		}
		else if (request.is("IncludeUnspecifiedFields"))
		{
			if (request.isQuery())
				return String.valueOf(includeUnspecifiedFields);

			includeUnspecifiedFields = request.getBoolean();
		}
		else if (request.is("Scope"))
		{
			if (request.isQuery())
				return scope.getValue();

			scope.setValue(request.getString());
		}
		else if (request.is("QueryOptions"))
		{
			if (request.isQuery())
				return queryOptions.getValue();

			queryOptions.setValue(request.getString());
		}
		else if (request.is("ViewId"))
		{
			if (request.isQuery())
				return viewId.getValue();

			viewId.setValue(request.getString());
		}
		else if (request.is("ReturnItems"))
		{
			if (request.isQuery())
				return String.valueOf(returnItems);

			returnItems = request.getBoolean();
		}
		else if (request.is("Moderate"))
		{
			if (request.isQuery())
				return String.valueOf(moderate);

			moderate = request.getBoolean();
		}
		else if (request.is("IncludeFieldsWithViewId"))
		{
			if (request.isQuery())
				return String.valueOf(includeFieldsWithViewId);

			includeFieldsWithViewId = request.getBoolean();
		}
		else if (request.is("continueonerror"))
		{
			if (request.isQuery())
				return String.valueOf(continueOnError);

			continueOnError = request.getBoolean();
		}		
		else if (request.is("EscapeXML"))
		{
			if (request.isQuery())
				return String.valueOf(escapeXml);

			escapeXml = request.getBoolean();
		}		
		else if (request.is("UseRawTagNames"))
		{
			if (request.isQuery())
				return String.valueOf(useRawTagNames);

			useRawTagNames = request.getBoolean();		
		}
		else if (request.is("AllowLocalFile"))
		{
			if (request.isQuery())
				return String.valueOf(allowLocalFile);

			allowLocalFile = request.getBoolean();
		}
		else if (request.is("DateInUtc"))
		{
			if (request.isQuery())
				return String.valueOf(dateInUtc);

			dateInUtc = request.getBoolean();
		}
		else
			return super.applySetting(request);

		return "";
	}

	
}
