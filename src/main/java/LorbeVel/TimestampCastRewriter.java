package LorbeVel;

/**
 * TIMESTAMP 函数的重写器：<code>TIMESTAMP(a)</code> 改写为
 * <code>CAST(a, 'timestamp')</code>；有两个参数时，先用空格将两个参数
 * <code>CONCAT</code> 在一起，再转换为 timestamp。
 */
final class TimestampCastRewriter implements
                                 Rewriter {

    /**
     * 空格函数参数
     */
    private static final ColumnExpression spaceOperand = new
            ColumnExpression(
            new LiteralValue(ValueType.STRING, " "));

    /**
     * 时间戳类型参数
     */
    private static final ColumnExpression timestampLiteral = new
            ColumnExpression(
            new LiteralValue(ValueType.STRING, "timestamp"));

    /** {@inheritDoc} */
    @Override
    public Expression2 plan(
            final Expression2 sourceExpr)
            throws Exception {
        // Returns the input unchanged if it is not TIMESTAMP. The cast below assumes supports()
        // was checked first.
        if (!StringUtils.namesEqual("TIMESTAMP", sourceExpr.getName())) {
            return sourceExpr;
        }

        FunctionExpression source = (FunctionExpression)sourceExpr;
        ColumnList params;
        ColumnList newParams = new ColumnList();

        // Example: TIMESTAMP(d, t) becomes CAST(CONCAT(d, ' ', t), 'timestamp').
        if (2 == source.getArguments().size()) {

            // 首先拼接在一起，然后我们再强制转换为时间戳
            //
            params = new ColumnList();
            params.add(source.getArguments().get(0));
            params.add(spaceOperand);
            params.add(source.getArguments().get(1));
            newParams.add(new FunctionExpression("CONCAT", params));
        } else {

            // 其他情况直接使用未更改的源参数
            //
            newParams.addAll(source.getArguments());
        }

        // The same static literal instance is reused by every rewritten expression.
        newParams.add(timestampLiteral);

        // Keeps the original expression's alias on the CAST.
        return new FunctionExpression("CAST", source.getAlias(), newParams);
    }

    /** {@inheritDoc} */
    @Override
    public boolean supports(
            final Expression2 sourceExpr) {
        if (!(sourceExpr instanceof
              FunctionExpression)) {
            return false;
        }

        // 查找带有一个或两个参数的TIMESTAMP函数
        //
        FunctionExpression source =
                (FunctionExpression)sourceExpr;
        // Only one or two arguments qualify. Any other count is left unrewritten.
        return StringUtils.namesEqual("TIMESTAMP",
                                  source.getName()) &&
               (1 == source.getArguments().size() ||
                2 == source.getArguments().size());
    }
}
