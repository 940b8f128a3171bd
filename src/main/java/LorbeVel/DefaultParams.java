package LorbeVel;

/**
 * ParamsBase configured with its DEFAULT setting.
 */
class DefaultParams extends ParamsBase
{
  public DefaultParams()
  {
    super(DEFAULT);
  }
}
