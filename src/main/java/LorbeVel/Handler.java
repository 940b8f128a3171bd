package LorbeVel;

/**
 * A value transformer that can be switched on or off and chooses which join items it applies to.
 */
interface Handler {
   void setEnabled(boolean enabled) throws Exception;

   boolean isEnabled() throws Exception;

   String transform(String value) throws Exception;

   boolean accepts(JoinItem item);
}
