package LorbeVel;
class PrecisionResolver {
}
