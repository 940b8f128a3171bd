package LorbeVel;

import java.sql.Date;

class DateValueCaster implements ValueCaster {
    @Override // LorbeVel.ValueCaster
    public Object cast(Object obj, Context2 context) throws Exception {
        if (obj == null) {
            return null;
        }
        // The format defaults to yyyy-MM-dd when the context gives none. Any type other than Date
        // or DateTimeValue throws.
        String str = "yyyy-MM-dd";
        if (!StringUtils.isEmpty(context.dateFormat)) {
            str = context.dateFormat;
        }
        if (obj instanceof Date) {
            return new DateTimeValue((Date) obj).format(str, context.timeZone);
        }
        if (obj instanceof DateTimeValue) {
            return ((DateTimeValue) obj).format(str, context.timeZone);
        }
        throw new ODataException("DateValueCast", "The column type() is not the same as the object type(" + obj.getClass().getName() + ")");
    }
}
