package LorbeVel;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * The running sum of the products of the deviations from the mean (Welford's update), the base of
 * the variance of a column; the result is DECIMAL for a DECIMAL column, else DOUBLE.
 */
public class ProductAggregate extends WindowFunctionBase {

  public ProductAggregate(FunctionCall descriptor, ColumnSpec column, QueryContext3 context) {
    super(descriptor, column, context);
  }

  @Override
  protected ValueBase valueAt(Target target, int index, boolean create) {
    return target.size() <= index ? new ProductState() : (ValueBase)target.getValue(index);
  }

  @Override
  protected Row finish(ValueBase value, Row input) throws Exception {
    ProductState productState = (ProductState)value;

    long count = productState.getCounter() + 1;

    Row mean = productState.getRow();
    Row row1 = DialectConstants.subtract(input, mean, getScope());
    mean = DialectConstants.add(mean, DialectConstants.divide(row1, count), getScope());
    productState.setRow(mean);
    Row row2 = DialectConstants.subtract(input, mean, getScope());
    Object left = row1.getValue();
    Object right = row2.getValue();
    Row product;
    // Both deltas stay BigDecimal only when both are; otherwise each side is widened to double,
    // and a non-BigDecimal, non-Double value fails the cast.
    if (left instanceof BigDecimal && right instanceof BigDecimal) {
      product = new IndexedValue2(((BigDecimal)left).multiply((BigDecimal)right));
    } else {
      double leftValue = left instanceof BigDecimal ? ((BigDecimal)left).doubleValue() : (Double)left;
      double rightValue = right instanceof BigDecimal ? ((BigDecimal)right).doubleValue() : (Double)right;
      product = new IndexedValue2(leftValue * rightValue);
    }

    // The first product seeds the sum; later products are added to it.
    value.setValue(value.isUnset() ? product.getValue() : DialectConstants.add(value, product, getScope()).getValue());
    value.next();
    return value;
  }

  @Override
  public int getKind() {
    return getColumn() != null && getColumn().getDataType() == Types.DECIMAL ? Types.DECIMAL : Types.DOUBLE;
  }

  protected Object readObject(Row row) {
    return row.getValue();
  }

  protected Object computeSqrt(Row row) {
    if (row.isNull()) {
      return null;
    } else {
      Object value = row.getValue();
      // A BigDecimal result is computed through double, so precision beyond double is lost.
      return value instanceof BigDecimal ? new BigDecimal(Math.sqrt(((BigDecimal)value).doubleValue())) : Math.sqrt((Double)value);
    }
  }
}
