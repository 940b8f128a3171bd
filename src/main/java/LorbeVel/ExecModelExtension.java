package LorbeVel;

/**
 * Stand-in: ExecModel registers eighteen extensions on its connection when it is built; their
 * behaviour is not in this tree. Each is a named marker the connection keeps as a registered
 * service (under its class name), so a lookup of it by type finds it.
 */
public class ExecModelExtension {
}

class ExecModelExtensionAlpha extends ExecModelExtension {}
class ExecModelExtensionBeta extends ExecModelExtension {}
class ExecModelExtensionGamma extends ExecModelExtension {}
class ExecModelExtensionDelta extends ExecModelExtension {}
class ExecModelExtensionEpsilon extends ExecModelExtension {}
class ExecModelExtensionZeta extends ExecModelExtension {}
class ExecModelExtensionEta extends ExecModelExtension {}
class ExecModelExtensionTheta extends ExecModelExtension {}
class ExecModelExtensionIota extends ExecModelExtension {}
class ExecModelExtensionKappa extends ExecModelExtension {}
class ExecModelExtensionLambda extends ExecModelExtension {}
class ExecModelExtensionMu extends ExecModelExtension {}
class ExecModelExtensionNu extends ExecModelExtension {}
class ExecModelExtensionXi extends ExecModelExtension {}
class ExecModelExtensionOmicron extends ExecModelExtension {}
class ExecModelExtensionPi extends ExecModelExtension {}
class ExecModelExtensionRho extends ExecModelExtension {}
class ExecModelExtensionSigma extends ExecModelExtension {}
