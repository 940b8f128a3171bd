package LorbeVel;

/**
 * Body format used from OData 4 on: like JsonFormat, but the entry id is written as an
 * escaped URI (it also goes into the Atom &lt;id&gt; element).
 */
class AtomFormat extends JsonFormat {

  @Override
  String formatValue(String id) {
    return StringUtils.isNullOrEmpty(id) ? id : StringUtils.escapeXml(id);
  }
}
