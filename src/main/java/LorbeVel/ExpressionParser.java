package LorbeVel;

import java.math.BigDecimal;

/**
 * A parsed script expression, evaluated against the values of its symbols. The expression
 * language has numbers, quoted strings ('...' or "..."), symbols $1, $2... (the values given to
 * evaluate, the first numbered as the base given to parse), parentheses, the arithmetic
 * operators + - * / %, the comparisons = == != <> < <= > >=, and the logical operators
 * && || ! (or AND, OR, NOT). '+' adds numbers and joins other text. Values are text;
 * comparisons and logical operators give "true" or "false".
 */
abstract class ExpressionParser
{
    /** Position in the text just past this node. */
    private final int end;

    protected ExpressionParser(int end)
    {
        this.end = end;
    }

    /** Position in the text where this node starts. */
    public abstract int getIndex();

    public int getEnd()
    {
        return this.end;
    }

    protected abstract Object evaluate(String symbols[]) throws ParseError;

    public static ExpressionParser parse(String text) throws ParseError
    {
        return parse(text, 1);
    }

    /**
     * Parses the expression; symbol $base stands for the first value given to evaluate.
     */
    public static ExpressionParser parse(String text, int base) throws ParseError
    {
        Reader reader = new Reader(text, base);
        ExpressionParser result = reader.or();
        reader.skipSpace();
        if (reader.pos < text.length())
            throw new ParseError("Unexpected text: " + text.substring(reader.pos), reader.pos + 1);
        return result;
    }

    static String text(Object value)
    {
        if (value instanceof BigDecimal)
        {
            BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
        }
        return value == null ? null : value.toString();
    }

    static BigDecimal number(Object value)
    {
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        try
        {
            return value == null ? null : new BigDecimal(value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    static boolean truth(Object value)
    {
        String s = text(value);
        return s != null && !s.isEmpty() && !s.equalsIgnoreCase("false") && !s.equals("0");
    }

    /** Recursive-descent reader of the expression text. */
    private static final class Reader
    {
        final String text;
        final int base;
        int pos;

        Reader(String text, int base)
        {
            this.text = text == null ? "" : text;
            this.base = base;
        }

        void skipSpace()
        {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
                pos++;
        }

        boolean take(String token)
        {
            skipSpace();
            if (!text.startsWith(token, pos))
                return false;
            boolean word = Character.isLetter(token.charAt(0));
            if (word && pos + token.length() < text.length() && Character.isLetterOrDigit(text.charAt(pos + token.length())))
                return false;
            pos += token.length();
            return true;
        }

        boolean takeWord(String word)
        {
            skipSpace();
            if (!text.regionMatches(true, pos, word, 0, word.length()))
                return false;
            int after = pos + word.length();
            if (after < text.length() && Character.isLetterOrDigit(text.charAt(after)))
                return false;
            pos = after;
            return true;
        }

        ExpressionParser or() throws ParseError
        {
            ExpressionParser left = and();
            while (take("||") || takeWord("OR"))
                left = new Operation(left, "||", and(), pos);
            return left;
        }

        ExpressionParser and() throws ParseError
        {
            ExpressionParser left = comparison();
            while (take("&&") || takeWord("AND"))
                left = new Operation(left, "&&", comparison(), pos);
            return left;
        }

        ExpressionParser comparison() throws ParseError
        {
            ExpressionParser left = sum();
            String[] operators = { "==", "!=", "<>", "<=", ">=", "=", "<", ">" };
            for (String op : operators)
                if (take(op))
                    return new Operation(left, op, sum(), pos);
            return left;
        }

        ExpressionParser sum() throws ParseError
        {
            ExpressionParser left = product();
            while (true)
            {
                if (take("+"))
                    left = new Operation(left, "+", product(), pos);
                else if (take("-"))
                    left = new Operation(left, "-", product(), pos);
                else
                    return left;
            }
        }

        ExpressionParser product() throws ParseError
        {
            ExpressionParser left = unary();
            while (true)
            {
                if (take("*"))
                    left = new Operation(left, "*", unary(), pos);
                else if (take("/"))
                    left = new Operation(left, "/", unary(), pos);
                else if (take("%"))
                    left = new Operation(left, "%", unary(), pos);
                else
                    return left;
            }
        }

        ExpressionParser unary() throws ParseError
        {
            int start = pos;
            if (take("!") || takeWord("NOT"))
                return new Operation(null, "!", unary(), pos);
            if (take("-"))
                return new Operation(new StringConstant(start, "0", pos), "-", unary(), pos);
            return primary();
        }

        ExpressionParser primary() throws ParseError
        {
            skipSpace();
            if (pos >= text.length())
                throw new ParseError("Unexpected end of expression.", pos + 1);
            int start = pos;
            char c = text.charAt(pos);
            if (c == '(')
            {
                pos++;
                ExpressionParser inner = or();
                if (!take(")"))
                    throw new ParseError("')' expected.", pos + 1);
                return inner;
            }
            if (c == '\'' || c == '"')
            {
                StringBuilder value = new StringBuilder();
                pos++;
                while (true)
                {
                    if (pos >= text.length())
                        throw new ParseError("Unterminated string.", start + 1);
                    char ch = text.charAt(pos++);
                    if (ch == c)
                    {
                        if (pos < text.length() && text.charAt(pos) == c)
                        {
                            value.append(c);
                            pos++;
                            continue;
                        }
                        break;
                    }
                    value.append(ch);
                }
                return new StringConstant(start, value.toString(), pos);
            }
            if (c == '$')
            {
                pos++;
                int digits = pos;
                while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                    pos++;
                if (digits == pos)
                    throw new ParseError("Symbol number expected after '$'.", pos + 1);
                return new Symbol(start, Integer.parseInt(text.substring(digits, pos)) - base, pos);
            }
            if (Character.isDigit(c) || c == '.')
            {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                    pos++;
                String number = text.substring(start, pos);
                if (number(number) == null)
                    throw new ParseError("Invalid number: " + number, start + 1);
                return new StringConstant(start, number, pos);
            }
            if (Character.isLetter(c))
            {
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
                    pos++;
                String word = text.substring(start, pos);
                if (word.equalsIgnoreCase("true") || word.equalsIgnoreCase("false"))
                    return new StringConstant(start, word.toLowerCase(), pos);
                throw new ParseError("Unknown name: " + word, start + 1);
            }
            throw new ParseError("Unexpected character: " + c, start + 1);
        }
    }

    /** The value of a symbol ($n). */
    private static final class Symbol extends ExpressionParser
    {
        private final int index;
        private final int offset;

        Symbol(int index, int offset, int end)
        {
            super(end);
            this.index = index;
            this.offset = offset;
        }

        @Override
        public int getIndex()
        {
            return this.index;
        }

        @Override
        protected Object evaluate(String[] symbols) throws ParseError
        {
            if (symbols == null || this.offset < 0 || this.offset >= symbols.length)
                throw new ParseError("No value for the symbol.", this.index + 1);
            return symbols[this.offset];
        }
    }

    /** A unary (left is null) or binary operation. */
    private static final class Operation extends ExpressionParser
    {
        private final ExpressionParser left;
        private final String operator;
        private final ExpressionParser right;

        Operation(ExpressionParser left, String operator, ExpressionParser right, int end)
        {
            super(end);
            this.left = left;
            this.operator = operator;
            this.right = right;
        }

        @Override
        public int getIndex()
        {
            return this.left != null ? this.left.getIndex() : this.right.getIndex();
        }

        @Override
        protected Object evaluate(String[] symbols) throws ParseError
        {
            if (this.left == null)
                return String.valueOf(!truth(this.right.evaluate(symbols)));
            Object a = this.left.evaluate(symbols);
            if (this.operator.equals("&&"))
                return String.valueOf(truth(a) && truth(this.right.evaluate(symbols)));
            if (this.operator.equals("||"))
                return String.valueOf(truth(a) || truth(this.right.evaluate(symbols)));
            Object b = this.right.evaluate(symbols);
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            switch (this.operator)
            {
                case "+":
                    return x != null && y != null ? text(x.add(y)) : text(a) + text(b);
                case "-":
                case "*":
                case "/":
                case "%":
                    if (x == null || y == null)
                        throw new ParseError("Numbers expected for '" + this.operator + "'.", getIndex() + 1);
                    if ((this.operator.equals("/") || this.operator.equals("%")) && y.signum() == 0)
                        throw new ParseError("Division by zero.", getIndex() + 1);
                    switch (this.operator)
                    {
                        case "-": return text(x.subtract(y));
                        case "*": return text(x.multiply(y));
                        case "/": return text(x.divide(y, java.math.MathContext.DECIMAL64));
                        default: return text(x.remainder(y));
                    }
                default:
                    int c = x != null && y != null ? x.compareTo(y) : String.valueOf(text(a)).compareTo(String.valueOf(text(b)));
                    switch (this.operator)
                    {
                        case "=":
                        case "==": return String.valueOf(c == 0);
                        case "!=":
                        case "<>": return String.valueOf(c != 0);
                        case "<": return String.valueOf(c < 0);
                        case "<=": return String.valueOf(c <= 0);
                        case ">": return String.valueOf(c > 0);
                        default: return String.valueOf(c >= 0);
                    }
            }
        }
    }
}
