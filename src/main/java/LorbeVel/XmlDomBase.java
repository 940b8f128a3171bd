package LorbeVel;

import java.util.Vector;

/**
 * Base for components that expose an XML document through string-named properties; all reads and
 * writes go through the xpath writer, while auxXpath is only reset here.
 */
public abstract class XmlDomBase extends ComponentBase {
   private TextBuffer3 numberParser = new TextBuffer3();
   protected XmlOutputWriter2 auxXpath;
   protected XmlOutputWriter2 xpath;
   protected boolean preserveWhitespace;

   public XmlDomBase(Object owner, Object config) {
      super(owner, config);
      this.auxXpath = new XmlOutputWriter2(owner, config);
      this.xpath = new XmlOutputWriter2(owner, config);
      // reset runs before preserveWhitespace is assigned, so the first configuration always uses
      // the field's default of false.
      this.reset();
      this.preserveWhitespace = false;
   }

   /**
    * Clears the auxiliary writer, reapplies options to the main writer and clears the number
    * parser, in that order.
    */
   protected void reset() {
      this.resetAuxXpath();
      this.configureOptions();
      this.numberParser.clear();
   }

   public Vector getChildren() {
      return this.xpath.c();
   }

   public int getChildCount() {
      return this.xpath.b();
   }

   public String getElement() {
      return this.xpath.d();
   }

   public String getParent() {
      return this.xpath.e();
   }

   public String getPath() {
      return this.xpath.f();
   }

   public void setPath(String path) {
      this.xpath.l(path);
   }

   public String getSubTree() {
      return this.xpath.g();
   }

   public String getText() {
      return this.xpath.h();
   }

   public void b() {
      super.b();
      this.reset();
   }

   /**
    * Property dispatcher: when isValueless() is true the property's current value is returned; otherwise a
    * setter runs and "" is returned.
    */
   protected String a(ParameterToken attribute) throws SshException {
      if (attribute.nameEquals("XChildCount")) {
         if (attribute.isValueless()) {
            return "" + this.getChildCount();
         }
      } else if (attribute.nameEquals("XChildName")) {
         if (attribute.isValueless()) {
            int index = attribute.getIndex();
            // An index outside 0..childCount-1 falls through and yields "" instead of throwing.
            if (index >= 0 && index < this.getChildCount()) {
               return ((JsonPathNode)this.getChildren().get(index)).d();
            }
         }
      } else if (attribute.nameEquals("XChildXText")) {
         if (attribute.isValueless()) {
            int index = attribute.getIndex();
            if (index >= 0 && index < this.getChildCount()) {
               return ((JsonPathNode)this.getChildren().get(index)).l();
            }
         }
      } else if (attribute.nameEquals("XElement")) {
         if (attribute.isValueless()) {
            return this.getElement();
         }
      } else if (attribute.nameEquals("XParent")) {
         if (attribute.isValueless()) {
            return this.getParent();
         }
      } else if (attribute.nameEquals("XPath")) {
         if (attribute.isValueless()) {
            return this.getPath();
         }

         // Setting XPath moves the current node; the getters above all read relative to it.
         this.setPath(attribute.getRawValue());
      } else if (attribute.nameEquals("XSubTree")) {
         if (attribute.isValueless()) {
            return this.getSubTree();
         }
      } else if (attribute.nameEquals("XText")) {
         if (attribute.isValueless()) {
            return this.getText();
         }
      } else if (attribute.nameEquals("XMLPreserveWhitespace")) {
         if (attribute.isValueless()) {
            return this.preserveWhitespace ? "True" : "False";
         }

         boolean value = attribute.asBoolean();
         // Takes effect only on the next configureOptions call, that is, the next reset or load.
         this.preserveWhitespace = value;
      } else {
         // Names not handled here go to the superclass; ResetBuilderAndParser is a write-only
         // action.
         if (!attribute.nameEquals("ResetBuilderAndParser")) {
            return super.a(attribute);
         }

         this.reset();
      }

      return "";
   }

   /**
    * Options are reapplied before every load, so a whitespace change made since the last load
    * applies; empty input leaves the writer cleared.
    */
   protected void b(TextBuffer3 input) {
      this.configureOptions();
      if (input.length() != 0) {
         this.xpath.a(input.getText());
         this.xpath.k();
      }
   }

   void resetAuxXpath() {
      this.auxXpath.j();
      this.auxXpath.a(true);
   }

   void configureOptions() {
      this.xpath.j();
      this.xpath.a(true);
      // ResolveXPathOnSet=False leaves resolving a path to the later read rather than to setPath.
      this.xpath.config("StringProcessingOptions=1");
      if (this.preserveWhitespace) {
         this.xpath.config("PreserveWhitespace=true");
      } else {
         this.xpath.config("PreserveWhitespace=false");
      }

      this.xpath.config("ResolveXPathOnSet=False");
   }

   /**
    * True only when the current text compares as 0 against "true" through t.
    */
   boolean isTrue() {
      return this.t("true", this.getText()) == 0;
   }

   int getIntValue() {
      // Reuses one parser, so these number reads must not run concurrently on one instance.
      this.numberParser.setText(this.getText());
      return this.numberParser.toInt();
   }

   long getLongValue() {
      this.numberParser.setText(this.getText());
      return this.numberParser.toLong();
   }

   void setIndexedPath(String path, int index) {
      this.setIndexedPathWithSuffix(path, index, "");
   }

   /**
    * Example: ("/a", 2, "/b") selects "/a/[2]/b".
    */
   void setIndexedPathWithSuffix(String path, int index, String suffix) {
      this.setPath(path + "/[" + index + "]" + suffix);
   }

   boolean existsPath(String path) {
      return this.xpath.q(path);
   }

   boolean existsPathPair(String path, String suffix) {
      return this.existsPath(path + suffix);
   }

   /**
    * Returns false and leaves the path unchanged when nothing matches; on a match the saved path
    * is restored after the query runs.
    */
   boolean selectInto(String path, String query, TextBuffer3 target) {
      String savedPath = this.xpath.f();
      if (!this.hasMatch(path)) {
         return false;
      } else {
         target.setText(this.xpath.s(query));
         this.xpath.l(savedPath);
         // An empty query result counts as a miss.
         return target.length() > 0;
      }
   }

   boolean readInto(String path, TextBuffer3 target) {
      String savedPath = this.xpath.f();
      if (!this.hasMatch(path)) {
         return false;
      } else {
         target.setText(this.xpath.h());
         this.xpath.l(savedPath);
         return true;
      }
   }

   boolean hasMatch(String path) {
      return this.xpath.r(path);
   }

   boolean hasMatchPair(String path, String suffix) {
      return this.hasMatch(path + suffix);
   }
}
