package LorbeVel;

class Default128Config extends BaseSupport
{
   public Default128Config()
   {
      // 0x80 is 128, the size this configuration always starts with.
      size = 0x80;
   }
}
