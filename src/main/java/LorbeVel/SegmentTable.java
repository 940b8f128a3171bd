package LorbeVel;
class SegmentTable {}
