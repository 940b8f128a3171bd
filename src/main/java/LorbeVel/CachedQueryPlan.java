package LorbeVel;

import java.util.List;

public class CachedQueryPlan extends ExplainLogger {

  public CachedQueryPlan(int code, String name, boolean enabled){
    super(code,name,enabled);
  }

  // Renders the plan as HTML and, when an output path is set, also writes it there.
  @Override
  public String describe() {
    String s;
    // Rendering and writing share one lock, so concurrent describe calls on this logger cannot
    // interleave their writes to the same output file.
    synchronized (lock) {
      s = PlanHtml.render(getRoot());
      // An empty output path means the page is only returned and never written to disk.
      if (!StringUtils.isEmpty(label))
        try {
          // Parent directories are created first so that writing to a path in a new folder does
          // not fail.
          StringUtils.prepareFile(label);
          StringUtils.writeFile(s,
              label,false);
        }
        catch (Exception e) {}
    }
    // The HTML is returned even when the file write failed or no output path was set.
    return s;
  }

  public static class PlanHtml {

    public static String render(ExplainLogger.ExplainNode root) {
      StringBuilder buf = new StringBuilder();
      writeHeader(buf);
      buf.append("<h1>EXPLAIN QUERY PLAN</h1>").append("\n");
      buf.append("<div class=\"plan\">").append("\n");
      if (root != null)
        renderNode(buf, root, true);
      writeSummaryBar(buf);
      buf.append("</div>").append("\n");
      // The script follows the plan markup and is written once per page, not once per node.
      writeScript(buf);
      return buf.toString();
    }

    private static void renderNode(StringBuilder buf, ExplainLogger.ExplainNode node,
        boolean isRoot) {
      String type = classify(node);
      String icon = iconLetter(node, type);
      // The type string becomes the node-<type> CSS class, so every value classify returns needs
      // matching rules in writeHeader.
      buf.append("<div class=\"node node-" + type + "\">").append("\n");
      buf.append("  <div class=\"node-header\">").append("\n");
      buf.append("    <div class=\"node-icon\">").append(escape(icon)).append("</div>").append("\n");
      buf.append("    <div class=\"node-title\">").append(escape(nodeName(node))).append("</div>")
          .append("\n");
      String badge = opLabel(node);
      if (!StringUtils.isEmpty(badge))
        buf.append("    <div class=\"node-badge\">").append(escape(badge)).append("</div>")
            .append("\n");
      buf.append("  </div>").append("\n");
      // The pushing level is shown as its own detail line before the regular details.
      if (!StringUtils.isEmpty(node.pushingLevel))
        buf.append("  <div class=\"node-detail\">")
            .append(escape("Pushing_Level"))
            .append(": ").append(escape(node.pushingLevel)).append("</div>").append("\n");
      // Details, extra details and notes all use the same detail style and appear in this order.
      for (int i = 0; i < node.elements.size(); i++)
        buf.append("  <div class=\"node-detail\">").append(escape(node.elements.get(i)))
            .append("</div>")
            .append("\n");
      for (int i = 0; i < node.infos.size(); i++)
        buf.append("  <div class=\"node-detail\">").append(escape(node.infos.get(i)))
            .append("</div>")
            .append("\n");
      for (int i = 0; i < node.actions.size(); i++)
        buf.append("  <div class=\"node-detail\">").append(escape(node.actions.get(i)))
            .append("</div>")
            .append("\n");
      // The exception line is emitted only when there is a message. A missing type prints as empty
      // parentheses.
      if (!StringUtils.isEmpty(node.exceptionText))
        buf.append("  <div class=\"node-detail\">")
            .append(escape("exception"))
            .append(" (")
            .append(escape(node.exceptionType))
            .append("): ").append(escape(node.exceptionText)).append("</div>").append("\n");
      // The metrics container is written only when at least one metric is present, so no empty box
      // appears.
      if (!StringUtils.isEmpty(node.executionTime) || !StringUtils.isEmpty(node.impact)) {
        buf.append("  <div class=\"node-metrics\">").append("\n");
        if (!StringUtils.isEmpty(node.executionTime))
          buf.append("    <span class=\"metric-pill\">Execution: ").append(escape(node.executionTime))
              .append(" ms</span>")
              .append("\n");
        if (!StringUtils.isEmpty(node.impact))
          buf.append("    <span class=\"metric-pill\">Impact: ").append(escape(node.impact))
              .append("</span>")
              .append("\n");
        buf.append("  </div>").append("\n");
      }
      // All unsupported items share one "Unsupported" group styled with the where colours.
      if (!node.warnings.isEmpty()) {
        buf.append("  <div class=\"unsupported-list\">").append("\n");
        buf.append("    <div class=\"unsupported-group\">").append("\n");
        buf.append(
            "      <div class=\"unsupported-group-title group-label-where\">Unsupported</div>")
            .append("\n");
        for (int i = 0; i < node.warnings.size(); i++)
          buf.append("      <span class=\"unsupported-tag tag-where\">")
              .append(escape(node.warnings.get(i)))
              .append("</span>").append("\n");
        buf.append("    </div>").append("\n");
        buf.append("  </div>").append("\n");
      }
      // The SQL block keeps line breaks via pre-wrap in the stylesheet. Escaping leaves the text
      // visible instead of interpreted as markup.
      if (!StringUtils.isEmpty(node.query))
        buf.append("  <div class=\"node-sql\">").append(escape(node.query)).append("</div>")
            .append("\n");
      // Slice viewer markup and the tab script are only useful when at least one slice exists.
      if (!node.slices.isEmpty())
        renderSlices(buf, node.slices);
      buf.append("</div>").append("\n");
      List kids = node.children;
      for (int i = 0; i < kids.size(); i++) {
        // Each node's div is closed before its children are emitted, so the tree is laid out as
        // one vertical chain. A child and all its descendants appear below the parent, each
        // preceded by an arrow. Depth is not shown by nesting.
        buf.append("<div class=\"connector\"><div class=\"arrow-down\"></div></div>").append("\n");
        renderNode(buf, (ExplainLogger.ExplainNode) kids.get(i), false);
      }
    }

    private static void renderSlices(StringBuilder buf, List<String> slices) {
      buf.append("  <div class=\"slice-viewer\">").append("\n");
      buf.append("    <div class=\"slice-tabs\">").append("\n");
      // Tab i and panel i pair up only by position. The script selects a panel by the clicked
      // tab's index, so both loops must walk the list in the same order. Only the first tab and
      // panel start active.
      for (int i = 0; i < slices.size(); i++)
        buf.append("      <button class=\"slice-tab").append(i == 0 ? " active" : "")
            .append("\">Slice ").append(StringUtils.toText(i))
            .append("</button>")
            .append("\n");
      buf.append("    </div>").append("\n");
      for (int i = 0; i < slices.size(); i++)
        buf.append("    <div class=\"slice-panel").append(i == 0 ? " active" : "")
            .append("\">")
            .append(escape(slices.get(i))).append("</div>").append("\n");
      buf.append("  </div>").append("\n");
    }

    // Maps the node description to the CSS category used for its colour scheme.
    private static String classify(ExplainLogger.ExplainNode n) {
      // A null description is treated as empty and classified as info.
      String d = n.name == null ? "" : StringUtils.toLowerCase(n.name);
      if (StringUtils.isEmpty(d))
        return "info";
      // The checks run in order and the first match wins. "pushing join" is classified as push,
      // not client, and "evaluate subquery" as eval, not input.
      if ((d.indexOf("pushing") >= 0) || (d.indexOf("push down") >= 0))
        return "push";
      if ((d.indexOf("evaluation") >= 0) || (d.indexOf("evaluate") >= 0))
        return "eval";
      // The "slice" test already matches "slicing"; both are kept as they stand.
      if ((d.indexOf("sort") >= 0) || (d.indexOf("group") >= 0) || (d.indexOf("slice") >= 0)
          || (d.indexOf("slicing") >= 0) || (d.indexOf("join") >= 0)
          || (d.indexOf("aggregate") >= 0))
        return "client";
      if ((d.indexOf("input") >= 0) || (d.indexOf("subquery") >= 0)
          || (d.indexOf("execute") >= 0)
          || (d.indexOf("entering execmodel") >= 0)
          || (d.indexOf("prepare to execute") >= 0))
        return "input";
      return "info";
    }

    /**
     * Description keywords are checked before the category. A "subquery" node gets S even though
     * classify puts it in input, and "sort" gets G although its category is client.
     */
    private static String iconLetter(ExplainLogger.ExplainNode n, String type) {
      String d = n.name == null ? "" : StringUtils.toLowerCase(n.name);
      if (d.indexOf("subquery") >= 0)
        return "S";
      // "slic" matches both "slice" and "slicing".
      if (d.indexOf("slic") >= 0)
        return "H";
      if (d.indexOf("join") >= 0)
        return "J";
      if ((d.indexOf("sort") >= 0) || (d.indexOf("group") >= 0))
        return "G";
      // Only reached when none of the earlier keywords match. "join result" shows J, not R.
      if (d.indexOf("result") >= 0)
        return "R";
      if ("eval".equals(type))
        return "E";
      if ("push".equals(type))
        return "P";
      if ("input".equals(type))
        return "Q";
      if ("client".equals(type))
        return "C";
      // Info nodes, and any type not listed here, fall back to "*".
      return "*";
    }

    private static String nodeName(ExplainLogger.ExplainNode n) {
      // Nodes without a description are titled "op".
      return !StringUtils.isEmpty(n.name) ? n.name : "op";
    }

    private static String opLabel(ExplainLogger.ExplainNode n) {
      // An opId of "7" yields the badge "Op #7". An empty opId yields "", which suppresses the
      // badge div.
      return !StringUtils.isEmpty(n.id) ? "Op #" + n.id : "";
    }

    /**
     * Every piece of node text passes through here before being inserted into the page. Null
     * becomes an empty string, so missing fields render as blank text rather than failing.
     */
    private static String escape(String raw) {
      return StringUtils.escapeHtml(raw == null ? "" : raw);
    }

    /**
     * The legend lists the four coloured categories. Info nodes have no entry.
     */
    private static void writeSummaryBar(StringBuilder buf) {
      buf.append("<div class=\"summary-bar\">").append("\n");
      buf.append(
          "  <div class=\"summary-item\"><div class=\"summary-dot dot-input\"></div> Input Query</div>")
          .append("\n");
      buf.append(
          "  <div class=\"summary-item\"><div class=\"summary-dot dot-eval\"></div> Evaluation</div>")
          .append("\n");
      buf.append(
          "  <div class=\"summary-item\"><div class=\"summary-dot dot-push\"></div> Pushed to Server</div>")
          .append("\n");
      buf.append(
          "  <div class=\"summary-item\"><div class=\"summary-dot dot-client\"></div> Client-Side</div>")
          .append("\n");
      buf.append("</div>").append("\n");
    }

    private static void writeHeader(StringBuilder buf) {
      buf.append("<!DOCTYPE html>").append("\n");
      buf.append(
          "<html lang=\"en\"><head><meta charset=\"UTF-8\"><title>EXPLAIN Query Plan</title>")
          .append("\n");
      buf.append("<style>").append("\n");
      buf.append(
          "* { box-sizing: border-box; margin: 0; padding: 0; }\n"
              + "body { font-family: 'Segoe UI', system-ui, -apple-system, sans-serif; background: #1a1a2e; color: #e0e0e0; padding: 32px; min-height: 100vh; }\n"
              + "h1 { font-size: 18px; font-weight: 600; color: #8892b0; margin-bottom: 24px; letter-spacing: 0.5px; }\n"
              + ".plan { display: flex; flex-direction: column; align-items: center; gap: 0; }\n"
              + ".connector { display: flex; flex-direction: column; align-items: center; gap: 0; }\n"
              + ".arrow-down { width: 2px; height: 28px; background: #4a5568; position: relative; }\n"
              + ".arrow-down::after { content: ''; position: absolute; bottom: -6px; left: 50%; transform: translateX(-50%); border-left: 6px solid transparent; border-right: 6px solid transparent; border-top: 7px solid #4a5568; }\n"
              + ".node { border-radius: 8px; padding: 16px 20px; min-width: 480px; max-width: 720px; position: relative; }\n"
              + ".node-header { display: flex; align-items: center; gap: 10px; margin-bottom: 8px; }\n"
              + ".node-icon { width: 28px; height: 28px; border-radius: 6px; display: flex; align-items: center; justify-content: center; font-size: 14px; flex-shrink: 0; }\n"
              + ".node-title { font-size: 14px; font-weight: 600; }\n"
              + ".node-badge { font-size: 10px; padding: 2px 8px; border-radius: 10px; font-weight: 600; margin-left: auto; white-space: nowrap; }\n"
              + ".node-sql { font-family: 'Cascadia Code', 'Fira Code', 'Consolas', monospace; font-size: 12px; line-height: 1.6; padding: 10px 14px; border-radius: 6px; margin-top: 8px; overflow-x: auto; white-space: pre-wrap; word-break: break-word; }\n"
              + ".node-detail { font-size: 12px; margin-top: 6px; line-height: 1.5; }\n"
              + ".node-metrics { margin-top: 8px; display: flex; gap: 8px; flex-wrap: wrap; }\n"
              + ".metric-pill { font-size: 10px; letter-spacing: 0.3px; text-transform: uppercase; padding: 3px 8px; border-radius: 10px; border: 1px solid rgba(255,255,255,0.18); background: rgba(255,255,255,0.06); color: #d0d8ec; white-space: nowrap; }\n"
              + ".node-input { background: #16213e; border: 1.5px solid #2a4a7f; }\n"
              + ".node-input .node-icon { background: #2a4a7f; color: #7eb8ff; }\n"
              + ".node-input .node-title { color: #7eb8ff; }\n"
              + ".node-input .node-sql { background: #0d1a33; color: #a8cfff; }\n"
              + ".node-input .node-badge { background: #2a4a7f33; color: #7eb8ff; border: 1px solid #2a4a7f; }\n"
              + ".node-eval { background: #1e1a2e; border: 1.5px solid #5b4a8a; }\n"
              + ".node-eval .node-icon { background: #5b4a8a; color: #c4b5fd; }\n"
              + ".node-eval .node-title { color: #c4b5fd; }\n"
              + ".node-eval .node-sql { background: #150f24; color: #c4b5fd; }\n"
              + ".node-eval .node-badge { background: #5b4a8a33; color: #c4b5fd; border: 1px solid #5b4a8a; }\n"
              + ".node-push { background: #0f2922; border: 1.5px solid #1a6b4a; }\n"
              + ".node-push .node-icon { background: #1a6b4a; color: #6ee7a8; }\n"
              + ".node-push .node-title { color: #6ee7a8; }\n"
              + ".node-push .node-sql { background: #0a1f19; color: #a3e8c4; }\n"
              + ".node-push .node-badge { background: #1a6b4a33; color: #6ee7a8; border: 1px solid #1a6b4a; }\n"
              + ".node-client { background: #2a1a0f; border: 1.5px solid #8b5e34; }\n"
              + ".node-client .node-icon { background: #8b5e34; color: #fbbf6e; }\n"
              + ".node-client .node-title { color: #fbbf6e; }\n"
              + ".node-client .node-sql { background: #1f150a; color: #f0d6a8; }\n"
              + ".node-client .node-badge { background: #8b5e3433; color: #fbbf6e; border: 1px solid #8b5e34; }\n"
              + ".node-info { background: #1a1f2e; border: 1.5px solid #3a4560; }\n"
              + ".node-info .node-icon { background: #3a4560; color: #8892b0; }\n"
              + ".node-info .node-title { color: #8892b0; }\n"
              + ".node-info .node-sql { background: #141825; color: #8892b0; }\n"
              + ".node-info .node-badge { background: #3a456033; color: #8892b0; border: 1px solid #3a4560; }\n"
              + ".unsupported-list { margin-top: 8px; }\n"
              + ".unsupported-group { margin-bottom: 8px; }\n"
              + ".unsupported-group-title { font-size: 11px; font-weight: 600; text-transform: uppercase; letter-spacing: 0.5px; margin-bottom: 4px; }\n"
              + ".unsupported-tag { display: inline-block; font-family: 'Cascadia Code', 'Fira Code', 'Consolas', monospace; font-size: 11px; padding: 3px 8px; border-radius: 4px; margin: 2px 4px 2px 0; }\n"
              + ".tag-where { background: #3b2a1a; color: #f0c674; border: 1px solid #6b4e2a; }\n"
              + ".group-label-where { color: #f0c674; }\n"
              + ".slice-viewer { margin-top: 10px; width: 100%; }\n"
              + ".slice-tabs { display: flex; gap: 2px; flex-wrap: wrap; margin-bottom: 0; }\n"
              + ".slice-tab { background: transparent; border: 1px solid #5a3a1a; border-bottom: none; border-radius: 4px 4px 0 0; padding: 4px 10px; color: #8b5e34; font-family: 'Cascadia Code', 'Fira Code', 'Consolas', monospace; font-size: 10px; cursor: pointer; }\n"
              + ".slice-tab.active { background: #1f150a; color: #fbbf6e; border-color: #8b5e34; }\n"
              + ".slice-panel { display: none; font-family: 'Cascadia Code', 'Fira Code', 'Consolas', monospace; font-size: 12px; line-height: 1.6; padding: 10px 14px; border-radius: 0 6px 6px 6px; background: #1f150a; color: #f0d6a8; border: 1px solid #8b5e34; white-space: pre-wrap; word-break: break-word; overflow-x: auto; }\n"
              + ".slice-panel.active { display: block; }\n"
              + ".summary-bar { display: flex; gap: 16px; margin-top: 32px; padding: 14px 20px; background: #16213e; border: 1px solid #2a3a5e; border-radius: 8px; min-width: 480px; max-width: 720px; justify-content: center; flex-wrap: wrap; }\n"
              + ".summary-item { display: flex; align-items: center; gap: 6px; font-size: 12px; }\n"
              + ".summary-dot { width: 10px; height: 10px; border-radius: 50%; }\n"
              + ".dot-input { background: #7eb8ff; }\n"
              + ".dot-eval { background: #c4b5fd; }\n"
              + ".dot-push { background: #6ee7a8; }\n"
              + ".dot-client { background: #fbbf6e; }");
      // The stylesheet text ends without a newline, so one is added before closing the style
      // block.
      buf.append("\n");
      buf.append("</style></head><body>").append("\n");
    }

    private static void writeScript(StringBuilder buf) {
      buf.append("<script>").append("\n");
      // One listener on the whole document serves every slice tab on the page, so tabs need no
      // per-element wiring.
      buf.append("document.addEventListener('click', function(e){").append("\n");
      buf.append("  if (!e.target.classList.contains('slice-tab')) return;").append("\n");
      // Lookups are scoped to the enclosing viewer, so several nodes with slices switch their tabs
      // independently.
      buf.append("  var viewer = e.target.closest('.slice-viewer');").append("\n");
      buf.append("  var tabs = viewer.querySelectorAll('.slice-tab');").append("\n");
      buf.append("  var panels = viewer.querySelectorAll('.slice-panel');").append("\n");
      // The index is the tab's position among this viewer's tabs, matching the order in which
      // renderSlices wrote them.
      buf.append("  var idx = Array.prototype.indexOf.call(tabs, e.target);").append("\n");
      buf.append(
          "  tabs.forEach(function(t,i){ t.classList.toggle('active', i===idx); });")
          .append("\n");
      buf.append(
          "  panels.forEach(function(p,i){ p.classList.toggle('active', i===idx); });")
          .append("\n");
      buf.append("});").append("\n");
      buf.append("</script>").append("\n");
      // The body and html are closed here, so this must be the last thing appended to the page.
      buf.append("</body></html>").append("\n");
    }
  }
}
