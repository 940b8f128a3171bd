package LorbeVel;

/**
 * Returns its input unchanged and ignores the context.
 */
class IdentityTransform implements ValueTransformer
{
  @Override
  public Object transform(Object input, Context2 context) throws Exception
  {
    return input;
  }
}
