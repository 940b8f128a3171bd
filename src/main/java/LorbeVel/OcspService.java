package LorbeVel;

/**
 * Marker interface; it declares nothing beyond Service.
 */
public interface OcspService extends Service {

}
