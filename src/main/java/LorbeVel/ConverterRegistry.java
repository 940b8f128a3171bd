package LorbeVel;
class ConverterRegistry {
}
