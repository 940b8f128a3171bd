package LorbeVel;

import java.util.Vector;

public class JsonSumFunction extends AbstractFunction {
  public JsonSumFunction() {
    super("JSON_SUM", 8, 2, 2);
  }
  
  /**
  * Evaluates the function with the specified eval context and returns the sum of the selected values.
  * @param ctx Eval Context to evaluate the function
  * @param expr Argument list to evaluate.
  * @return returns the sum of all non-null node values, or null if there are none.
  */
  @Override
  public Object evaluate(AbstractContext ctx, Object[] expr) throws Exception {
    // The sum is null, not 0, when there are no non-null values, so an all-null selection stays
    // distinguishable from a real zero total.
    if (!this.checkArgsAndNulls(expr, true)) {
      return null;
    }
    
    Vector children = evaluateJsonPath(expr);
    Double sumVal = null;
    
    double sum = 0;
    for (Object jsonVal : children) {
      if (jsonVal != null) {
        // Every selected value must be a string; a non-numeric one raises a function error that
        // names the value.
        String val = (String) jsonVal;
        try {
          sum += Double.parseDouble(val);
        } catch (Exception ex) {
          throw ErrorMessages4.createError("Function", ErrorMessages4.format("The value {0} is not a numeric.", new Object[]{val}), new Object[0]);
        }
        sumVal = sum;
      }
    }
    return sumVal;
  }
  
  public static Vector evaluateJsonPath(Object[] expr) throws Exception {
    // With no document argument the result is an empty vector, which the sum turns into null.
    if (expr.length == 0 || expr[0] == null) {
      return new Vector();
    }
    
    try {      
      JsonSource json;
      
      if (expr[0] instanceof JsonSource) {
        json = (JsonSource)expr[0];
      }
      else {
        json = new JsonSource(null);
        json.setCaching(true);
        json.addOption("CacheContent=False");
        json.addOption("FireEventsOnBrackets=True");
        json.addOption("StringProcessingOptions=1");
        json.setSource(expr[0].toString());
      }
      
      String jsonPath = "";
      if (expr.length >= 2) {
        jsonPath = ArgUtil.asString(expr[1], "");
      }
      
      int jsonPathCnt = 0;
      
      // A path not starting with "/" is treated as zero-based, so the positions in brackets are
      // shifted by one before comparing.
      if (!jsonPath.startsWith("/")) {
        jsonPathCnt = 1;
      }
      
      // A leading "$" is dropped, so "$.a.b" and ".a.b" both map to "/json/a/b".
      if (jsonPath.startsWith("$")) {
        jsonPath = jsonPath.substring(1);
      }
      
      StringBuffer jsonPathBuf = new StringBuffer();
      StringBuffer jsonPathEndBuf = new StringBuffer();
      
      String path = "";
      
      jsonPathBuf.append("/json/");
      
      int pos1 = jsonPath.indexOf("[");
      int pos2 = jsonPath.indexOf("]");
      
      boolean hasBraces = ((pos1 != -1) && (pos2 != -1));
      
      // Only the first "[" and "]" are used. For "a[1..3].b", the prefix is "/json/a/", the suffix
      // is "/b" and the selector is "1..3".
      if (hasBraces) {
        String part1 = jsonPath.substring(0, pos1).replace('.', '/');
        
        jsonPathBuf.append(part1);
        
        if (!part1.endsWith("/") && part1.length() > 0) {
          jsonPathBuf.append("/");
        }
        String part2 = jsonPath.substring(pos2 + 1).replace('.', '/');
        
        if (!part2.startsWith("/") && part2.length() > 0) {
          jsonPathEndBuf.append("/");
        }
        
        jsonPathEndBuf.append(part2);
        
        path = jsonPath.substring(pos1 + 1, pos2);
      }
      else {
        String part = jsonPath.replace('.', '/');
        
        if (part.startsWith("/")) {
          jsonPathBuf.append(part.substring(1));
        }
        else {
          jsonPathBuf.append(part);
        }
      }
      
      boolean selectAll = false;
      boolean range = false;
      int start = -1;
      int last = -1;
      
      try
      {
        if (path.length() > 0)
        {
          int index = path.indexOf("..");
          if (index > -1)
          {
            range = true;
            
            // An open range such as "2.." leaves the end at -1, which the match below treats as
            // having no upper bound.
            start = StringUtils.toInt(path.substring(0, index), -1);
            
            last = StringUtils.toInt(path.substring(index + 2), -1);
          }
          else if (path.equalsIgnoreCase("x")) {
            selectAll = true;
          } else {
            start = StringUtils.toInt(path, -1);
          }
        } else {
          selectAll = true;
        }
      } catch (Exception ex) {
        throw ErrorMessages4.createError("Function", ErrorMessages4.format("Invalid path :{0}, {1}.", new Object[] { jsonPath, ErrorFormat.formatException(ex) }), new Object[0]);
      }
      
      Vector nodes = new Vector();
      
      if (hasBraces) {
        if (json.exists(jsonPathBuf.toString())) {
          json.open(jsonPathBuf.toString());
          
          String nodeValue = null;
          // Type 5 is skipped here and yields null elsewhere, so no values are read from it.
          if (json.getType() != 5) {
            int count = json.getCount();
            for (int i = 0; i < count; i++) {
              int pos = i;
              if (jsonPathCnt == 0) {
                pos = i + 1;
              }
              
              boolean found = false;
              if (range) {
                if ((pos >= start) && ((pos <= last) || (last == -1))) {
                  found = true;
                }
              }
              else if (selectAll) {
                found = true;
              } else if (pos == start) {
                found = true;
              }
              
              if (found)
              {
                // Element paths are one-based, so the index is i + 1.
                String posPath = jsonPathBuf.toString() + "[" + (i + 1) + "]" + jsonPathEndBuf.toString();
                

                nodeValue = null;
                if (json.exists(posPath))
                {
                  json.open(posPath);
                  if (json.getType() != 5) {
                    nodeValue = json.getValue();
                  }
                }
                // A missing or type-5 element adds null, which keeps each entry lined up with its
                // position.
                nodes.add(nodeValue);
              }
            }
          }
        }
        

      }
      else if (json.exists(jsonPathBuf.toString())) {
        json.open(jsonPathBuf.toString());
        // Type 1 adds one entry per element, type 5 adds a single null, and any other type adds
        // its own value.
        switch (json.getType())
        {
        case 1: 
          String nodeValue = null;
          int count = json.getCount();
          for (int i = 0; i < count; i++) {
            nodeValue = null;
            if (json.getTypeAt(i) != 5) {
              nodeValue = json.getValueAt(i);
            }
            nodes.add(nodeValue);
          }
          break;
        case 5: 
          nodes.add(null);
          break;
        default: 
          nodes.add(json.getValue());
        }
      }
      else {
        // A path that does not exist still yields one null entry, not an empty vector.
        nodes.add(null);
      }
      return nodes;
    } catch (Exception ex) {
      throw ErrorMessages4.createError("Function", ErrorFormat.formatException(ex), new Object[0]);
    }
  }
}
