package LorbeVel;

import java.util.Enumeration;

public
class IfStatement implements XmlNode, ThrowingConsumer
{
	/**
	 * The cache is static and keyed by the expression text, so every IfStatement shares a result
	 * for the same text. This holds because the expression is evaluated with no context.
	 */
	private static final LookupCache<String, Boolean> OPERATOR_CACHE = new LookupCache<String, Boolean>( );

	static final ElementKey IF_KEYWORDS = new ElementKey("if", "rsb:if", "api:if", "arc:if");

	private String name = null;
	protected FormatParser attrRef;
	protected String action;
	protected ThrowingConsumer elseStatement;
	protected FormatParser itemRef;
	/**
	 * With no operator attribute given, the statement tests whether the item or attribute exists.
	 */
	protected String operator = "notnull";
	protected FormatParser valueRef;
	protected FormatParser expRef;
	protected Element element;

	public IfStatement( ) {
		this.name = IF_KEYWORDS.getNameForPrefix( "" );
	}

	public IfStatement( Element el) throws ElementException {
		this.element = el;
		this.name = IF_KEYWORDS.getName( this.element );
		this.elseStatement = null;

		Enumeration e = this.element.attributes.elements();

		for( int x=0; e.hasMoreElements(); x++ ) {
			XmlAttribute attr = (XmlAttribute)e.nextElement();
			String attrName = attr.getName();
			String attrValue = attr.getValue();
		
			if(attrName.equalsIgnoreCase("attr")) {
				this.attrRef = new FormatParser( attrValue, this.element );
			}
			else if(attrName.equalsIgnoreCase("value")) {
				this.valueRef = new FormatParser( attrValue, this.element );
			}
			else if(attrName.equalsIgnoreCase("action")) {
				this.action = attrValue;
			}
			else if(attrName.equalsIgnoreCase("item")) {
				this.itemRef = new FormatParser( attrValue, this.element );
			}
			else if(attrName.equalsIgnoreCase("operator")) {
				// Lowercased here so that every comparison below can match lowercase operator
				// names only.
				this.operator = StringUtils.toLowerCase(attrValue);
			}
			else if(attrName.equalsIgnoreCase("exp")) {
				this.expRef = new FormatParser( attrValue, this.element );
			}
			else {
				throw new ElementException(this.name , "Unknown attribute " + attrName + "." , this.element);
			}
		}

		// At least one of attr or exp is required. When both are given, evaluateCondition uses exp
		// and ignores attr.
		if(this.attrRef == null && this.expRef == null) {
			throw new ElementException(this.name , "Attribute 'attr' or 'exp' must be specified for " + this.name + "." , this.element);
		}
	}

	private boolean compareValues( String value1, String value2 ) {
		boolean r = false;

		// The equality operators compare raw strings, so "1.0" and "1" are not equal.
		if(this.operator.equals("equals")) {
			return value1.equals(value2);
		}
		else if(this.operator.equals("equalsignorecase")) {
			return value1.equalsIgnoreCase(value2);
		}
		else if(this.operator.equals("notequals")) {
			return !value1.equals(value2);
		}
		else if(this.operator.equals("notequalsignorecase")) {
			return !value1.equalsIgnoreCase(value2);
		}

		// check for numeric value 
		try {
			double v1 = Double.parseDouble(value1);
			double v2 = Double.parseDouble(value2);

			if(this.operator.equals("lessthan")) {
				if(v1<v2) {
					return true;
				}
			}
			else if(this.operator.equals("greaterthan")) {
				if(v1>v2) {
					return true;
				}
			}
		}
		catch( Exception e ){
			if(this.operator.equals("lessthan")) {
				if(value1.compareTo(value2) < 0 ) {
					return true;
				}
			}
			else if(this.operator.equals("greaterthan")) {
				if(value1.compareTo(value2) > 0 ) {
					return true;
				}
			}
		}

		// false by default
		return r;
	}

	@Override
	public void accept( CallContext2 context) throws ODataException
	{
		context.setLocation( this.element.location );
		context.enter( this );

		try {

			// Children run in order, and the break or continue action is raised only after the
			// whole body has run.
			if(evaluateBranch(context)) 
			{
				Enumeration e = this.element.getChildren().elements();
				while( e.hasMoreElements( ) )
				{
					Element childRsbEl = (Element)e.nextElement();
					ThrowingConsumer child = (ThrowingConsumer)childRsbEl.node;
	
					if( child != null )
						child.accept(context);
				}

				// If specified execute the break or continue
				// operation.
				if(this.action != null) {
					if(this.action.equalsIgnoreCase("break")) {
						throw new BreakException(this.element);
					}
					else if(this.action.equalsIgnoreCase("continue")) {
						throw new ContinueException(this.element);
					}
				}
			}
			else if( this.elseStatement != null )
				this.elseStatement.accept(context);
		}
		catch (ODataException e) {
			// The error is reported to the context and then rethrown unchanged.
			context.onError(this, e);
			throw e;
	  	}
		finally {
			context.exit( this );
		}
	}

	/**
	 * Evaluation of the condition to see if we should proceed with the body of the IfStatement.
	 * The body will get called if this function returns true. 
	 */
	protected boolean evaluateBranch(CallContext2 context) throws ODataException {
		return evaluateCondition(this, context);
	}

	/**
	 * The static helper that can be also used by derived classes.
	 */
	public static boolean evaluateCondition(IfStatement ifStatement, CallContext2 context) throws ODataException {
		boolean r = false;

		if(ifStatement.expRef != null) {
			String value1 = ifStatement.expRef.evaluate(context);
			// A null or empty expression evaluates to false and is not cached.
			if ( !StringUtils.isNullOrEmpty( value1 ) )
			{
				Boolean[] rref = new Boolean[1];
				rref[0] = Boolean.valueOf(r);

				if ( IfStatement.OPERATOR_CACHE.tryGet( value1, rref ) )
					return rref[ 0 ];
	
				ExpressionParser parsedExpression = null;
				try {
					parsedExpression = ExpressionParser.parse(value1, 1);
				} catch (ParseError e) {
					throw new ElementException(ifStatement.getName(),
						"Cannot parse expression: " + value1 + ". Error: " + StringUtils.errorMessage(e), ifStatement.element);
				}
	
				if(parsedExpression != null) {
					String value2 = null;
					try {
						value2 = ExpressionParser.text(parsedExpression.evaluate( null ));
					} catch (ParseError e) {
						throw new ElementException(ifStatement.getName(),
							"Failed to eval expression: " + value1 + ". Error: " + StringUtils.errorMessage(e), ifStatement.element);
					}

					// If it does not understand the value2
					// ...just check against null.
					r = StringUtils.parseBoolean(value2, !StringUtils.isNullOrEmpty( value2 ));
					IfStatement.OPERATOR_CACHE.put( value1, Boolean.valueOf(r) );
				}
			}
		}
		else {
			AttributeItem item = null;
			String attrKey = null;
    
			if(ifStatement.itemRef != null) {
				item = context.getItem(ifStatement.itemRef.evaluate( context ));
			}	
	
			if(ifStatement.attrRef != null) {
				int i = -1;

				// The "item.attr" form splits at the first dot and overrides the item attribute,
				// e.g. "order.total" gives item "order" and attribute "total".
				if((i = ifStatement.attrRef.evaluate( context ).indexOf('.')) != -1) 
				{
					item = context.getItem(ifStatement.attrRef.evaluate( context ).substring(0, i));
					attrKey = ifStatement.attrRef.evaluate( context ).substring(i + 1);
				} 
				else 
				{
					attrKey = ifStatement.attrRef.evaluate( context );
	
					// With no dot and no item attribute, the current item is used.
					if( ifStatement.itemRef == null )
						item = context.getCurrentItem( );
				}
			}
    
			// For a missing item, only null, notnull and hasvalue are answered. Every other
			// operator throws.
			if( item == null )
			{
				if(ifStatement.operator.equals("null")) 
					r = true;
				else if(ifStatement.operator.equals("hasvalue")) 
					r = false;
				else if(ifStatement.operator.equals("notnull")) 
					r = false;
				else {
					String msg = "";
					if(ifStatement.itemRef != null) {
						msg = "Item " + ifStatement.itemRef.evaluate( context );
					}
					else if(ifStatement.attrRef != null) {
						msg = "Attribute " + ifStatement.attrRef.evaluate( context );
					} 
	
					throw new ElementException(ifStatement.getName(), msg + " does not exist, only null and notnull operators can be evaluated.", ifStatement.element);
				}
			}
			else if(attrKey != null) 
			{
				String attrValue = null;

				int count = item.countValues( attrKey );
	
				String value2 = null;
				if(ifStatement.valueRef != null) {
					value2 = ifStatement.valueRef.evaluate( context );
				}

				// When a value is given, every operator goes through compareValues, where null,
				// notnull and hasvalue match nothing and so yield false.
				if(count > 0 && value2 != null ) {
					attrValue = item.getValue(attrKey);
					r = ifStatement.compareValues(attrValue, value2);
				} else if(ifStatement.operator.equals("null")) {
					if(count == 0) r = true;
				} else if(ifStatement.operator.equals("notnull")) {
					if(count > 0) r = true;
				} else if(ifStatement.operator.equals("hasvalue")) {
					attrValue = item.getValue( attrKey );
					if(attrValue != null && !attrValue.equals( "" ) ) r = true;
				} else {
					// Any comparison operator that reaches this branch throws.
					if(count > 1) {
						throw new ElementException(ifStatement.getName(), "The attribute '" + attrKey + "' has more than one value. It cannot be compared with a single value.", ifStatement.element);
					} else if(attrValue == null) {
						if(attrKey != null) {
							throw new ElementException(ifStatement.getName(), "The attribute '" + attrKey + "' does not exist.", ifStatement.element);
						} else {
							throw new ElementException(ifStatement.getName(), "The value '" + ifStatement.valueRef + "' against which the attribute '" + attrKey + "' was being compared evaluates to null.", ifStatement.element);
						}
					}
				}
	
			} 
			else if(ifStatement.operator.equals("notnull")) 
			{
				r = true;
			} 
			else if(ifStatement.operator.equals("null")) 
			{
				r = false;
			} 
			else 
			{
				throw new ElementException(ifStatement.getName(), "Only null and notnull operators can be evaluated on items, attribute must be specifed for other operators." , ifStatement.element);
			}
		}

		return r;
	}

	/** Takes an else branch child as the statement to run when the condition is false. */
	@Override
	public void addChild( Element child )
	{
		// Only FallbackRule children become the else branch. They are removed from the children so
		// that the body loop in accept never runs them.
		if(child.node instanceof FallbackRule) 
		{
			this.element.removeChild(child);
			this.elseStatement = (FallbackRule)child.node;
		}
	}

	public String getName( )
	{
		return this.name;
	}
}
