package LorbeVel;

/**
 * Collects table references from an expression tree into the shared list, and the filter decides
 * what is added and what is searched.
 */
final class TableReferenceCollector implements NodeVisitor2 {
  private final ColumnList<Expression> tables;
  private final TableFilter            filter;

  public TableReferenceCollector(ColumnList<Expression> tables, TableFilter filter) {
    this.tables = tables;
    this.filter = filter;
  }

  @Override
  public void visit(Expression item) throws ODataException {
    if (item.hasSubQuery()) {
      // A node can both be added and searched inside, so both checks run independently.
      if (filter.accepts(item, TableSourceKind.NestedQuery)) {
        tables.add(filter.resolve(item, TableSourceKind.NestedQuery));
      }

      if (filter.searchesInside(item, TableSourceKind.NestedQuery)) {
        // Sub-query is on the table collection chain to search inside the query
        AbstractLoadStatement q = item.getSubQuery();

        ColumnList<Expression> list = new ColumnList<Expression>();
        // Nested results go to a separate list first, so a failure partway through adds nothing to
        // the outer list.
        TableReferenceCollector collector = new TableReferenceCollector(list, filter);

        try {
          q.accept(collector);
        } catch (Exception ex) {
          throw ExceptionWrapper.wrap(ex, new DataSourceException(ErrorCategory.SQL, StringUtils.messageOf(ex)));
        }

        tables.addAll(list);
      }
    }

    else if (item.hasParent()) {
      if (filter.accepts(item, TableSourceKind.NestedJoin)) {
        tables.add(filter.resolve(item, TableSourceKind.NestedJoin));
      }

      if (filter.searchesInside(item, TableSourceKind.NestedJoin)) {
        Expression parent = item.getParent();

        ColumnList<Expression> list = new ColumnList<Expression>();
        TableReferenceCollector collector = new TableReferenceCollector(list, filter);

        try {
          parent.accept(collector);
        } catch (Exception ex) {
          throw ExceptionWrapper.wrap(ex, new DataSourceException(ErrorCategory.SQL, StringUtils.messageOf(ex)));
        }

        tables.addAll(list);
      }
    }

    else {
      // Plain names without a namespace count as tables; namespaced names count only as
      // table-valued functions.
      if (!item.hasNamespace() && filter.accepts(item, TableSourceKind.SimpleTable)) {
        tables.add(filter.resolve(item, TableSourceKind.SimpleTable));
      }

      // Table-valued function references
      if (item.hasNamespace() && filter.accepts(item, TableSourceKind.TVF)) {
        tables.add(filter.resolve(item, TableSourceKind.TVF));
      }
    }

    if (item.hasPredicate()) {
      Condition condition = item.getPredicate().getCondition();
      visit(condition);
    }

    if (item.getStep() != null) {
      // A pivot is recorded under the item's alias, not its name.
      Expression pivot = Expression.create(item.getAlias());

      if (filter.accepts(pivot, TableSourceKind.Pivot)) {
        tables.add(filter.resolve(pivot, TableSourceKind.Pivot));
      }
    }

    // Every joined table is offered to the filter as a simple table, whatever its own shape.
    for (JoinItem join = item.getLocation(); join != null; join = join.getNext()) {
      Expression table = join.toExpression();
      if (filter.accepts(table, TableSourceKind.SimpleTable)) {
        tables.add(filter.resolve(table, TableSourceKind.SimpleTable));
      }
    }
  }

  @Override
  public void visit(AbstractDatabaseCatalog node) throws ODataException {
  }

  @Override
  public void visit(Column column) throws ODataException {
  }

  @Override
  public void visit(Condition cond) throws ODataException {
    if (cond instanceof ExistsCondition) {
      AbstractLoadStatement q = ((ExistsCondition)cond).getQuery();
      // A throwaway sub-query expression is built only so the filter can decide whether to
      // descend.
      boolean exists = filter.searchesInside(Expression.subQueryBuilder(q).build(), TableSourceKind.NestedQuery);

      if (!exists) {
        return;
      }

      try {
        // Unlike the item case, this visitor is reused, so the tables it finds go straight into
        // the shared list.
        q.accept(this);
      } catch (Exception ex) {
        throw ExceptionWrapper.wrap(ex, new DataSourceException(ErrorCategory.SQL, StringUtils.messageOf(ex)));
      }
    }

    else if (cond instanceof ConstantPredicate) {
      AbstractLoadStatement q = ((ConstantPredicate)cond).getQuery();
      boolean exists = filter.searchesInside(Expression.subQueryBuilder(q).build(), TableSourceKind.NestedQuery);

      if (!exists) {
        return;
      }

      try {
        q.accept(this);
      } catch (Exception ex) {
        throw ExceptionWrapper.wrap(ex, new DataSourceException(ErrorCategory.SQL, StringUtils.messageOf(ex)));
      }
    }
  }

  @Override
  public void visit(VisitableEntry entry) throws ODataException {
    String name = entry.getName();
    // The loop runs backward because matched entries are removed and re-appended, and a forward
    // loop would revisit them.
    for (int i = tables.size() - 1; i >= 0; i--) {
      Expression table = tables.get(i);

      // Update the list with new Expression object
      if (StringUtils.equalsIgnoreCase(table.getName(), name)) {
        tables.removeAt(i);

        // Inject the entry options into table name expression object
        Expression item = Expression.builder(table.getName())
                                  .setSubQuery(entry.getOptions())
                                  .setAlias(table.getAlias())
                                  .build();

        tables.add(item);
      }
    }
  }
}
