package LorbeVel;
class X12Format extends FormatHandler {}
