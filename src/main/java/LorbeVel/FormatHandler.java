package LorbeVel;
abstract class FormatHandler implements ResponseHandler2 {}
