package LorbeVel;

import java.util.ArrayList;
import java.util.List;

public final class Expression extends TableRef implements CopyableObject, Visitable
{
    public static final class Builder
    {
        private String name;
        private String alias = null;
        private SpecPair namespace = null;
        private String prefix = null;
        private String suffix = null;
        private Join predicate = null;
        private Expression parent = null;
        private AbstractLoadStatement subQuery = null;
        private JoinItem location = null;
        private BatchEntry step = null;
        private String[] parts = null;
        private int index = -1;
        private Position position = null;
        private CopyableObject operand = null;

        public Builder(String name) {
            this.name = name;
        }

        public Builder(String prefix, String suffix, String name) {
            this.prefix = prefix;
            this.suffix = suffix;
            this.name = name;
        }

        public Builder(final Expression expression) {
            this.name = expression.getName();
            this.alias = expression.getAlias();
            this.namespace = expression.getNamespace();
            this.prefix = expression.getPrefix();
            this.suffix = expression.getSuffix();
            this.predicate = expression.getPredicate();
            this.parent = expression.getParent();
            this.subQuery = expression.getSubQuery();
            this.location = expression.getLocation();
            this.step = expression.getStep();
            this.parts = expression.getParts();
            this.index = expression.index;
            this.position = expression.position;
            this.operand = expression.operand;
        }

        public Builder(final Expression expression, final Position position) {
            this.name = expression.getName();
            this.alias = expression.getAlias();
            this.namespace = expression.getNamespace();
            this.prefix = expression.getPrefix();
            this.suffix = expression.getSuffix();
            this.predicate = expression.getPredicate();
            this.parent = expression.getParent();
            this.subQuery = expression.getSubQuery();
            this.location = expression.getLocation();
            this.step = expression.getStep();
            this.parts = expression.getParts();
            this.index = expression.index;
            this.operand = expression.operand;
            this.position = position;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setAlias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder setNamespace(SpecPair namespace) {
            this.namespace = namespace;
            return this;
        }

        public Builder setPrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder setSuffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        public Builder setPredicate(Join predicate) {
            this.predicate = predicate;
            return this;
        }

        public Builder setParent(Expression parent) {
            this.parent = parent;
            return this;
        }

        public Builder setSubQuery(AbstractLoadStatement subQuery) {
            this.subQuery = subQuery;
            return this;
        }

        public Builder setLocation(JoinItem location) {
            this.location = location;
            return this;
        }

        public Builder setStep(BatchEntry step) {
            this.step = step;
            return this;
        }

        public Builder setParts(String[] parts) {
            this.parts = parts;
            return this;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public Builder setPosition(Position position) {
            this.position = position;
            return this;
        }

        public Builder setOperand(CopyableObject operand) {
            this.operand = operand;
            return this;
        }

        public Expression build() {
            if (this.parts == null) {
                this.parts = new String[]{this.prefix, this.suffix, this.name};
            }
            else {
                this.parts = this.parts.clone();
                this.prefix = StringUtils.firstNonNull(this.prefix, this.parts[0]);
                this.parts[0] = this.prefix;
                this.suffix = StringUtils.firstNonNull(this.suffix, this.parts[1]);
                this.parts[1] = this.suffix;
                this.parts[2] = this.name;
            }
            if (this.alias == null) {
                this.alias = this.name;
            }
            return new Expression(this);
        }

    }

    public static final class JoinBuilder
    {
        private String alias = null;
        private final Expression parent;

        public JoinBuilder(final Expression parent) {
            this.parent = parent;
        }

        public JoinBuilder setAlias(String alias) {
            this.alias = alias;
            return this;
        }

        public Expression build() {
            return new Builder("NESTED_JOIN").setAlias(this.alias).setParent(this.parent).build();
        }

    }

    public static final class QueryBuilder
    {
        private String alias = null;
        private final AbstractLoadStatement subQuery;

        public QueryBuilder(final AbstractLoadStatement subQuery) {
            this.subQuery = subQuery;
        }

        public QueryBuilder setAlias(String alias) {
            this.alias = alias;
            return this;
        }

        public Expression build() {
            return new Builder("NESTED_QUERY").setAlias(this.alias).setSubQuery(this.subQuery).build();
        }

    }

    private final String prefix;
    private final String suffix;
    private final String name;
    private final String alias;
    private final Join predicate;
    private final Expression parent;
    private final AbstractLoadStatement subQuery;
    private final SpecPair namespace;
    private final JoinItem location;
    private final BatchEntry step;
    private final String[] parts;
    private int index;
    private Position position;
    private CopyableObject operand;

    public static Expression create(String alias) {
        return new Builder("____").setAlias(alias).build();
    }

    private Expression(final Builder builder) {
        this.parts = builder.parts;
        this.prefix = builder.prefix;
        this.suffix = builder.suffix;
        this.name = builder.name;
        this.alias = builder.alias;
        this.namespace = builder.namespace;
        this.predicate = builder.predicate;
        this.parent = builder.parent;
        this.subQuery = builder.subQuery;
        this.location = builder.location;
        this.step = builder.step;
        this.index = builder.index;
        this.position = builder.position;
        this.operand = builder.operand;
    }

    @Override
    public Object clone() {
        return new Builder(this.name)
                .setParts(this.parts)
                .setAlias(this.alias)
                .setPredicate(this.predicate != null ? ((Join) this.predicate.clone()) : null)
                .setParent(this.parent != null ? ((Expression) this.parent.clone()) : null)
                .setSubQuery(this.subQuery != null ? ((AbstractLoadStatement) this.subQuery.clone()) : null)
                .setNamespace(this.namespace)
                .setLocation(this.location)
                .setStep(this.step)
                .setPosition(this.position)
                .setOperand(this.operand != null ? ((CopyableObject)this.operand.clone()) : null)
                .build();
    }

    public String getPrefix() {
        return this.prefix;
    }

    public String getSuffix() {
        return this.suffix;
    }

    public String getName() {
        return this.name;
    }

    public String getAlias() {
        return this.alias;
    }

    public Join getPredicate() {
        return this.predicate;
    }

    public Expression getParent() {
        return this.parent;
    }

    public AbstractLoadStatement getSubQuery() {
        return this.subQuery;
    }

    public SpecPair getNamespace() {
        return this.namespace;
    }

    public String getPath() {
        return getPath('\u0000');
    }

    public String getPath(char quoteCharacter) {
        return getPath(quoteCharacter, quoteCharacter);
    }

    public String getPath(char quoteBegin, char quoteEnd) {
        if (prefix == null && suffix == null) {
            return wrapName(quoteBegin, quoteEnd);
        }

        final List<String> components = new ArrayList<>();

        for (int i = 0; i < parts.length; i++) {
            if(parts[i] != null) {
                final StringBuilder str = new StringBuilder();

                if (!StringUtils.isEmpty(parts[i])) {
                    if (quoteBegin != '\u0000') {
                        str.append(quoteBegin);
                    }
                    str.append(parts[i]);
                    if (quoteEnd != '\u0000') {
                        str.append(quoteEnd);
                    }
                }

                if(i < 3) {
                    components.add(str.toString());
                }
                else {
                    components.add(i - 3, str.toString());
                }
            }
        }

        return StringUtils.join(".", components);
    }

    private String wrapName(char quoteBegin, char quoteEnd) {
        if (quoteBegin != '\u0000') {
            return quoteBegin + this.name + quoteEnd;
        }
        else {
            return this.name;
        }
    }

    public String getDisplayName() {
        String displayName = this.getName();
        if (SysVarUtils.isSystemVariable(displayName) || this.alias == null) {
            // do nothing
        }
        else {
            displayName = this.alias;
        }
        return displayName;
    }

    public String[] getParts() {
        return this.parts;
    }

    public Expression getRoot() {
        if (this.parent != null) {
            return this.parent.getRoot();
        }
        if (this.subQuery != null) {
            final Expression outputVariable = this.subQuery.getFrom();
            if (outputVariable != null) {
                return outputVariable.getRoot();
            }
        }
        return this;
    }

    public JoinItem getLocation() {
        return this.location;
    }

    public BatchEntry getStep() {
        return this.step;
    }

    public Position getPosition() {
        return this.position;
    }

    /** A source whose position is marked for a merge join (Position.enabled). */
    @Override
    public boolean isReusable() {
        return this.position != null && this.position.enabled;
    }

    public void accept(final NodeVisitor2 visitor) throws Exception {
        visitor.visit(this);
    }

    public boolean hasSubQuery() {
        return subQuery != null;
    }

    public boolean hasParent() {
        return parent != null;
    }

    public boolean hasNamespace() {
        return namespace != null;
    }

    public boolean isSimple() {
        return !hasSubQuery() && !hasParent() && !hasPredicate();
    }

    public boolean isAnonymous() {
        return StringUtils.areEqual(name, "____");
    }

    public boolean hasPredicate() {
        return getPredicate() != null;
    }

    public boolean hasLocation() {
        return location != null;
    }

    public boolean hasDistinctAlias() {
        return (getName() == null && getAlias() != null) || (getName() != null && getAlias() != null && !getName().equals(getAlias()));
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static Builder builderFrom(final Expression expression) {
        return new Builder(expression);
    }

    public static Builder builderFrom(final Expression expression, final Position position) {
        return new Builder(expression, position);
    }

    public static Builder builder(String prefix, String suffix, String name) {
        return new Builder(prefix, suffix, name);
    }

    public static QueryBuilder subQueryBuilder(final AbstractLoadStatement subQuery) {
        return new QueryBuilder(subQuery);
    }

    public static JoinBuilder joinBuilder(final Expression parent) {
        return new JoinBuilder(parent);
    }

}
