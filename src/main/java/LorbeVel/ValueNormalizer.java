package LorbeVel;
class ValueNormalizer {
}
