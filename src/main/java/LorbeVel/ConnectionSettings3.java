package LorbeVel;

/**
 * One JSON member of a JOSE header: name (left), value (right) and its JSON type (limit).
 */
class ConnectionSettings3 {
    private String leftSetting = "";
    private String rightSetting = "";
    private int limit;

    String getLeftSetting() { return this.leftSetting; }
    void setLeftSetting(String name) { this.leftSetting = name; }
    String getRightSetting() { return this.rightSetting; }
    void setRightSetting(String value) { this.rightSetting = value; }
    int getLimit() { return this.limit; }
    void setLimit(int type) { this.limit = type; }
}
