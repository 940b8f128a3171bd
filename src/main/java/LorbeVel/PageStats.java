package LorbeVel;

/**
 * Parameter set holding an int value at index 0 and long values at indexes 1 to 4.
 */
class PageStats extends ParamBase {

    /**
     * Index 0 holds the count as an int and reads as 0 when missing.
     */
    public int getCount() {
        return this.toInt(this.getParameter(0), 0);
    }

    //region Getters

    public long getFirstValue() {
        return this.toLong(this.getParameter(1), 0L);
    }

    public long getSecondValue() {
        return this.toLong(this.getParameter(2), 0L);
    }

    public long getThirdValue() {
        return this.toLong(this.getParameter(3), 0L);
    }

    public long getFourthValue() {
        // The fourth value reads as -1 when missing, unlike the other values, which read as 0.
        return this.toLong(this.getParameter(4), -1L);
    }

    //endregion

    //region Setters

    public void setFirstValue(long value) {
        this.setParameter(this.fromLong(value), 1);
    }

    public void setSecondValue(long value) {
        this.setParameter(this.fromLong(value), 2);
    }

    public void setThirdValue(long value) {
        this.setParameter(this.fromLong(value), 3);
    }

    public void setFourthValue(long value) {
        this.setParameter(this.fromLong(value), 4);
    }

    //endregion

    public PageStats() {
        // The id and flags are set at construction, so each instance starts with the same
        // parameter set type and flags.
        this.setId(this.createId(17L));
        this.setFlags(192);
    }
}
