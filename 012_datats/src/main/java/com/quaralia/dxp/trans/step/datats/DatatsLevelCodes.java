package com.quaralia.dxp.trans.step.datats;

/**
 * Severity levels ordered by status 0 to 3. The status also indexes datatsLevelDescriptions, so
 * the constants and that array must stay in the same order.
 */
public enum DatatsLevelCodes {
    SUCCESS(0, "成功"), WARN(1, "警告"), ERROR(2, "错误"), SERIOUS(3, "严重错误");

    private static Class<?> PKG = DatatsLevelCodes.class;

    public static final String[] datatsLevelDescriptions = { "成功", "警告", "错误", "严重错误" };

    private int status;
    private String code;

    DatatsLevelCodes(int status, String code) {
        this.status = status;
        this.code = code;
    }

    public int getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return datatsLevelDescriptions[status];
    }

    /**
     * Matches on the Chinese label. An unknown or null code falls back to SUCCESS instead of
     * failing.
     */
    public static DatatsLevelCodes getLevelForCode(String code) {
        for (DatatsLevelCodes level : DatatsLevelCodes.values()) {
            if (level.getCode().equals(code)) {
                return level;
            }
        }
        return SUCCESS;
    }

    /**
     * 
     * @param filterTransStatus
     *            the highest status that is still visible
     * @return true if this status is not above the indicated status
     */
    public boolean isVisible(DatatsLevelCodes filterTransStatus) {
        // A lower status means less severe. For example, with the filter at ERROR (2), SUCCESS,
        // WARN and ERROR are visible, but SERIOUS (3) is not.
        return getStatus() <= filterTransStatus.getStatus();
    }

    /**
     * Is the flow status success
     */
    public boolean isSuccess() {
        return status == SUCCESS.status;
    }

    /**
     * Is the flow status alarm
     */
    public boolean isWarn() {
        return status == WARN.status;
    }

    /**
     * Is the flow status an error
     */
    public boolean isError() {
        return status == ERROR.status;
    }

    /**
     * Is the flow status a serious error
     */
    public boolean isSerious() {
        return status == SERIOUS.status;
    }

    /**
     * @return the datatsLevelDescriptions
     */
    public static String[] getDatatsLevelDescriptions() {
        return datatsLevelDescriptions;
    }
}
