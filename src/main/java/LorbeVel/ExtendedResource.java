package LorbeVel;

public interface ExtendedResource extends ConfigBase {
}
