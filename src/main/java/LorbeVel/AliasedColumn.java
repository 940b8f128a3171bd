package LorbeVel;

/**
 * Tree node carrying only an alias; it reports itself as not an element.
 */
class AliasedColumn extends TreeNode2 {
   public String alias;

   AliasedColumn(TreeNode2 parent, String alias, int begin, int end) {
      super(parent, null, null, null, begin, end);
      this.alias = alias;
   }

   @Override
   public boolean isElement() {
      return false;
   }
}
