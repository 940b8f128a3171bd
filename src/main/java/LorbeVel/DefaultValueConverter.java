package LorbeVel;
class DefaultValueConverter {
}
