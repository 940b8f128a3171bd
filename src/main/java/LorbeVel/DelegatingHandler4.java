package LorbeVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * An {@link AttributeItem} that forwards every call to the element of its context.
 */
public class DelegatingHandler4 extends AttributeItem {

  /**
   * The context whose element receives the calls.
   */
  private CallContext2 container = null;

  /**
   * Not read anywhere in this class. Every call goes straight to the target.
   */
  String normalizer = "_";

  /**
   * Constructs a forwarding element for the given context.
   * 
   * @param context
   *        the context to forward to.
   */
  public DelegatingHandler4(final CallContext2 context) {
    // The context is stored without a null check, so a null context fails only at the first
    // forwarded call.
    this.container = context;
  }

  /**
   * {@inheritDoc}
   *
   * @see AttributeItem#putExtraAttribute(String, String)
   */
  @Override
  public void putExtraAttribute(String name, String val) {
    // Forwarding methods add no checks or caching. Return values and exceptions come straight from
    // the target, so mutable collections returned by the getters are whatever the target hands
    // out.
    this.container.getTarget().putExtraAttribute(name, val);
  }

  /**
   * {@inheritDoc}
   *
   * @see AttributeItem#addChild(AttributeItem)
   */
  @Override
  public void addChild(AttributeItem elt) {
    this.container.getTarget().addChild(elt);
  }

  @Override
  public void setAttribute(String name, String value) throws ODataException {
    this.container.getTarget().setAttribute(name, value);
  }

  @Override
  public void restrictTo(String setting) throws ODataException {
    this.container.getTarget().restrictTo(setting);
  }

  @Override
  public void clearChildren() {
    this.container.getTarget().clearChildren();
  }

  @Override
  public AttributeItem subset(String name,
                              boolean normalize) throws ODataException {
    return this.container.getTarget().subset(name, normalize);
  }

  @Override
  public void mergeFrom(AttributeItem source,
                        boolean copyChildren) throws ODataException {
    this.container.getTarget().mergeFrom(source, copyChildren);
  }

  @Override
  public String getValue(String name,
                         boolean checkForkids) throws ODataException {
    return this.container.getTarget().getValue(name, checkForkids);
  }

  @Override
  public String getValue(String key,
                         boolean checkForkids,
                         int index) throws ODataException {
    return this.container.getTarget().getValue(key, checkForkids, index);
  }

  @Override
  public int countValues(String name,
                         boolean checkForkids) throws ODataException {
    return this.container.getTarget().countValues(name, checkForkids);
  }

  @Override
  public Vector getValues(String name,
                          boolean checkForkids) {
    return this.container.getTarget().getValues(name, checkForkids);
  }

  @Override
  public String getFirstValue(String name,
                              boolean checkForkids) {
    return this.container.getTarget().getFirstValue(name, checkForkids);
  }

  @Override
  public ArrayList getChildren() {
    return this.container.getTarget().getChildren();
  }

  @Override
  public String getAttribute(String name) {
    return this.container.getTarget().getAttribute(name);
  }

  @Override
  public HashMap getAttributeMap() {
    return this.container.getTarget().getAttributeMap();
  }

  @Override
  public Vector matchNames(String name,
                           boolean checkForkids) {
    return this.container.getTarget().matchNames(name, checkForkids);
  }

  @Override
  public void removeAttribute(String rawName,
                              String rawValue) throws ODataException {
    this.container.getTarget().removeAttribute(rawName, rawValue);
  }

  @Override
  public boolean trySetValue(String name,
                             String value) {
    return this.container.getTarget().trySetValue(name, value);
  }

  @Override
  public void addAttribute(String name,
                           String value) throws ODataException {
    this.container.getTarget().addAttribute(name, value);
  }

  @Override
  public void putAttribute(String key,
                           String val) {
    this.container.getTarget().putAttribute(key, val);
  }

  @Override
  public void putValues(String name,
                        Vector values) {
    this.container.getTarget().putValues(name, values);
  }
}
