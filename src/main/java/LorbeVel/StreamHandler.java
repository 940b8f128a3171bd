package LorbeVel;

import java.util.Map;

/**
 * Callbacks for streamed markup: text content and element events with their attributes.
 */
public interface StreamHandler
  {
  public void onText(String text) throws Exception;
  public void onElement(String namespace,int eventType,String tagName,String prefix, Map<String,String> attributes) throws Exception;
  }
