package LorbeVel;
class EdifactFormat extends FormatHandler {}
