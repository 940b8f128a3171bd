package LorbeVel;
class RowSettings {
}
