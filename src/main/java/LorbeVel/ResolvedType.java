package LorbeVel;
class ResolvedType {
}
