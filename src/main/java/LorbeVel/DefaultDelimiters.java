package LorbeVel;
class DefaultDelimiters extends FormatHandler {}
