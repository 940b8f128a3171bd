package LorbeVel;

/**
 * 侦听器接口
 **/
public interface ProtocolListener4 {

    /**
     * 记录事件方法
     *
     * @param level    等级
     * @param category 类别
     * @param code     代码
     * @param message  消息内容
     */
    public void logEvent(String level, String category, int code, String message);

    /**
     * 记录消息方法
     *
     * @param level    等级
     * @param category 类别
     * @param message  消息内容
     */
    public void logMessage(String level, String category, String message);

    /**
     * 刷新方法
     */
    public void flush();

    /**
     * 记录警告方法
     *
     * @param level    等级
     * @param category 类别
     * @param code     代码
     * @param message  消息内容
     */
    public void logWarning(String level, String category, int code, String message);

    /**
     * 记录状态方法
     *
     * @param code  代码
     * @param state 状态
     */
    public void logStatus(int code, String state);

    /**
     * 记录属性方法
     *
     * @param name  名称
     * @param value 值
     */
    public void logProperty(String name, String value);

    /**
     * 记录堆栈方法
     *
     * @param level      等级
     * @param category   类别
     * @param message    消息内容
     * @param stackTrace 堆栈
     */
    public void logStackTrace(String level, String category, String message, String stackTrace);

    /**
     * 记录错误日志
     *
     * @param level    等级
     * @param category 类别
     * @param message  消息内容
     */
    public void logError(String level, String category, String message);

    /**
     * 记录跟踪日志
     *
     * @param level    等级
     * @param category 类别
     * @param message  消息内容
     */
    public void logTrace(String level, String category, String message);

    /**
     * 记录行记录方法
     *
     * @param lineRecord 行记录
     */
    public void logLine(String lineRecord);

    /**
     * 记录调试日志
     *
     * @param level    等级
     * @param category 类别
     * @param message  消息内容
     * @param context  上下文
     */
    public void logDebug(String level, String category, String message, String context);

    /**
     * 记录明细方法
     *
     * @param type      类型
     * @param category  类别
     * @param code      代码
     * @param name      名称
     * @param value     值
     * @param context   上下文
     * @param requestId 请求ID
     * @param flags     标志
     */
    public void logRecord(int type, String category, int code, String name, String value,
                          String context, String requestId, int flags);
}
