package LorbeVel;

public class ServerDetector {
    /**
     * Returns false when there is no host context. A missing SERVER_SOFTWARE variable also
     * gives false.
     */
    static boolean isWorkstationHost() {
        HostContext ctx = HostContextProvider.current();
        
        String hostName = "Bluefin Workstation Host";
        if (ctx != null) {
            String software = ctx.getServerVariables().getValue("SERVER_SOFTWARE");
            if (software != null && software.startsWith(hostName)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Unlisted feature ids, including 6 and 11, are reported as unsupported.
     */
    static boolean isSupported(int featureId) {
        boolean result = false;
        int index = 0;
        
        switch(featureId) {
            // Feature 1 is off on the workstation host and feature 9 is only on there.
            case 1:
                if (isWorkstationHost()) {
                    result = false;
                }
                else {
                    result = true;
                }
                break;
            case 2:
                result = true;
                break;
            case 3:
                result = true;
                break;
            case 4:
                result = true;
                break;
            case 5:
                result = true;
                break;
            case 7:
                result = true;
                break;
            case 8:
                result = true;
                break;
            case 9:
                if (isWorkstationHost()) {
                    result = true;
                }   
                else {
                    result = false;
                }
                break;
            case 10:
                result = true;
                break;
            case 12:
                result = true;
                break;
            default:
                break;
        }
        
        return result;
    }
}
