package LorbeVel;
class TypeResolver {
}
