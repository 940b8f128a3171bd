package LorbeVel;

import java.util.Vector;

/**
 * One bracketed part of a format string, as FormatParser reads it: "[item.name | f1 | f2(p)]"
 * formats the values of attribute name of the item (the current item when none is given) with
 * the formatter chain, and "[ns.function(p) | f1]" (type 1) calls a function and formats its
 * result.
 */
class FormatterItem
{
    /** 1 for a function call; otherwise the attribute of an item is formatted. */
    int type;
    /** The attribute name, or the (namespace-qualified) function name. */
    FormatParser target;
    /** The name of the item, or null for the current item. */
    FormatParser item;
    Vector<ValueFormatter> formatters = new Vector<ValueFormatter>();

    String evaluate(CallContext2 ec, Element context) throws ODataException
    {
        String name = this.target.evaluate(ec);
        // Without a formatter of its own the value is formatted by the default formatter.
        ValueFormatter first = this.formatters.isEmpty() ? new ValueFormatter(context, name) : this.formatters.elementAt(0);
        String value;
        if (this.type == 1)
        {
            int dot = name.lastIndexOf('.');
            value = first.invokeStatic(ec, dot < 0 ? null : name.substring(0, dot),
                    name.substring(dot + 1));
        }
        else
        {
            AttributeItem fi = this.item == null ? ec.getItem() : ec.getItem(this.item.evaluate(ec));
            if (fi == null)
            {
                throw new ElementException("rsb:format", "No item found to format the attribute " + name + ".", context);
            }
            value = first.evaluate(ec, fi, false, name, 2);
        }
        for (int i = 1; i < this.formatters.size(); i++)
        {
            value = this.formatters.elementAt(i).evaluateValue(ec, value);
        }
        return value;
    }
}
